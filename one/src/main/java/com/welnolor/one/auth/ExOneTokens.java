package com.welnolor.one.auth;

import java.util.Map;

/** The result of an authorization-code exchange or refresh. */
public final class ExOneTokens {

  private final String accessToken;
  private final String refreshToken;
  private final long expiresIn;
  private final String scope;
  private final long issuedAtMillis;

  ExOneTokens(Map<String, Object> body) {
    this.accessToken = str(body.get("access_token"));
    this.refreshToken = str(body.get("refresh_token"));
    // A missing or non-numeric expires_in falls back to 3600 seconds.
    this.expiresIn = body.get("expires_in") instanceof Number
        ? ((Number) body.get("expires_in")).longValue() : 3600L;
    this.scope = str(body.get("scope"));
    // Issue time is the local receive time, not the server's.
    this.issuedAtMillis = System.currentTimeMillis();
  }

  /** Tokens rehydrated from your own storage (issue time unknown, so they count as expired). */
  private ExOneTokens(String accessToken, String refreshToken) {
    this.accessToken = accessToken;
    this.refreshToken = refreshToken;
    // expiresIn 0 and issuedAt 0 make isExpired() true at once, forcing a refresh before first
    // use.
    this.expiresIn = 0;
    this.scope = null;
    this.issuedAtMillis = 0;
  }

  /** Rehydrate tokens previously persisted by your app (see {@code ExOneSession.Store}). */
  public static ExOneTokens restore(String accessToken, String refreshToken) {
    return new ExOneTokens(accessToken, refreshToken);
  }

  private static String str(Object o) {
    return o == null ? null : String.valueOf(o);
  }

  public String getAccessToken() { return accessToken; }
  public String getRefreshToken() { return refreshToken; }
  public long getExpiresIn() { return expiresIn; }
  public String getScope() { return scope; }

  /** True if the access token is within 30 seconds of expiry (or unknown). */
  public boolean isExpired() {
    // 30-second safety margin: with expiresIn 3600 the token counts as expired 3570 s after issue.
    // Restored tokens give 0 + (0 - 30) * 1000, always in the past.
    return System.currentTimeMillis() > issuedAtMillis + (expiresIn - 30) * 1000L;
  }
}
