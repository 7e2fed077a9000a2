package com.welnolor.one.auth;

import com.welnolor.one.ExOneCallback;
import com.welnolor.one.ExOneException;
import com.welnolor.one.internal.Api;
import com.welnolor.one.internal.Bg;
import com.welnolor.one.internal.Http;
import com.welnolor.one.internal.Json;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The main SDK entry point: build the authorize URL and exchange codes / refresh tokens.
 *
 * <pre>{@code
 * ExOneAuth one = ExOneAuth.builder("client_x")
 *     .clientSecret(SERVER_SECRET)          // server-side only
 *     .redirectUri("myapp://callback")
 *     .build();
 * String state = ExOneAuth.newState();
 * // open in a browser:
 * String url = one.authorizeUrl(state);
 * }</pre>
 *
 * <p><b>Security:</b> <i>Never</i> ship {@code clientSecret} in a desktop or mobile app — the
 * authorization-code exchange and any client-secret call must run on a backend you control.
 * This class performs them (blocking); use the {@code *Async} variants to run them off the
 * caller's thread.
 */
public final class ExOneAuth {

  public static final String DEFAULT_AUTH_BASE = "https://auth.service.example";
  public static final String DEFAULT_API_BASE = "https://api.service.example";

  private static final SecureRandom RANDOM = new SecureRandom();

  private final String clientId;
  private final String clientSecret;
  private final String redirectUri;
  private final String authBase;
  private final String apiBase;
  private final int connectTimeoutMs;
  private final int readTimeoutMs;

  private ExOneAuth(Builder b) {
    this.clientId = b.clientId;
    this.clientSecret = b.clientSecret;
    this.redirectUri = b.redirectUri;
    this.authBase = trim(b.authBase);
    this.apiBase = trim(b.apiBase);
    this.connectTimeoutMs = b.connectTimeoutMs;
    this.readTimeoutMs = b.readTimeoutMs;
  }

  private static String trim(String base) {
    // Throws NullPointerException if a base was set to null through the builder.
    return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
  }

  /** Start building a client for the given client id. */
  public static Builder builder(String clientId) {
    return new Builder(clientId);
  }

  /** Generate a random OAuth {@code state} value for CSRF protection. */
  public static String newState() {
    // 16 random bytes become 32 lowercase hex characters, e.g. byte 0x0a becomes "0a".
    byte[] b = new byte[16];
    RANDOM.nextBytes(b);
    StringBuilder sb = new StringBuilder(32);
    for (byte x : b) {
      // %02x on a negative byte prints its two's-complement low byte, e.g. -1 becomes "ff", so
      // every byte gives two characters.
      sb.append(String.format("%02x", x));
    }
    return sb.toString();
  }

  /** The {@code /oauth/authorize} URL to open in a browser. */
  public String authorizeUrl(String state) {
    // Checked here rather than in build() so clients that only refresh or call userinfo need no
    // redirect URI.
    if (redirectUri == null) {
      throw new IllegalStateException("redirectUri is required for authorizeUrl()");
    }
    return authBase + "/oauth/authorize"
        + "?client_id=" + enc(clientId)
        + "&redirect_uri=" + enc(redirectUri)
        + (state != null ? "&state=" + enc(state) : "");
  }

  /** Exchange an authorization code for tokens. Requires {@code clientSecret}; call on a backend. */
  public ExOneTokens exchangeCode(String code) throws ExOneException {
    // Fails fast with IllegalStateException before any network call when no secret is configured.
    requireSecret();
    Map<String, Object> body = new LinkedHashMap<>();
    body.put("grant_type", "authorization_code");
    body.put("code", code);
    body.put("client_id", clientId);
    body.put("client_secret", clientSecret);
    // redirect_uri is sent as set on the builder, so it must match the one used in authorizeUrl();
    // it may be null here.
    body.put("redirect_uri", redirectUri);
    return new ExOneTokens(post("/oauth/token", body));
  }

  /** Refresh an expired access token. Requires {@code clientSecret}; call on a backend. */
  public ExOneTokens refresh(String refreshToken) throws ExOneException {
    requireSecret();
    Map<String, Object> body = new LinkedHashMap<>();
    body.put("grant_type", "refresh_token");
    body.put("refresh_token", refreshToken);
    body.put("client_id", clientId);
    body.put("client_secret", clientSecret);
    // No redirect_uri for refresh; LinkedHashMap keeps the JSON field order stable.
    Map<String, Object> res = post("/oauth/token", body);
    // A server that does not rotate refresh tokens leaves refresh_token out; the one sent stays valid.
    if (res.get("refresh_token") == null) res.put("refresh_token", refreshToken);
    return new ExOneTokens(res);
  }

  /** Fetch the user's claims for {@code accessToken} (sent as a Bearer token). */
  public ExOneUser userinfo(String accessToken) throws ExOneException {
    try {
      // userinfo needs no client secret, so it can run in an app with only the access token.
      Http.Response res = Http.request(
          "GET",
          apiBase + "/oauth/userinfo",
          Collections.singletonMap("Authorization", "Bearer " + accessToken),
          null,
          connectTimeoutMs,
          readTimeoutMs);
      return new ExOneUser(Api.parseOrThrow(res));
    } catch (IOException e) {
      throw new ExOneException("Could not reach NovaID: " + e.getMessage(), e);
    }
  }

  // --- async (off the caller's thread) --------------------------------------

  public void exchangeCodeAsync(final String code, ExOneCallback<ExOneTokens> cb) {
    // The Work runs the blocking call; its result or ExOneException is delivered to cb.
    Bg.submit(new Bg.Work<ExOneTokens>() {
      public ExOneTokens run() throws ExOneException { return exchangeCode(code); }
    }, cb);
  }

  public void refreshAsync(final String refreshToken, ExOneCallback<ExOneTokens> cb) {
    Bg.submit(new Bg.Work<ExOneTokens>() {
      public ExOneTokens run() throws ExOneException { return refresh(refreshToken); }
    }, cb);
  }

  public void userinfoAsync(final String accessToken, ExOneCallback<ExOneUser> cb) {
    Bg.submit(new Bg.Work<ExOneUser>() {
      public ExOneUser run() throws ExOneException { return userinfo(accessToken); }
    }, cb);
  }

  // --- internals ------------------------------------------------------------

  private void requireSecret() {
    if (clientSecret == null) {
      throw new IllegalStateException(
          "clientSecret is required for token calls. Never do this inside a mobile/desktop "
              + "app — exchange the code on your backend.");
    }
  }

  private Map<String, Object> post(String path, Map<String, Object> body) throws ExOneException {
    try {
      // Token calls send a JSON body with no extra headers; the client secret travels in the body.
      Http.Response res = Http.request(
          "POST", apiBase + path, null, Json.write(body), connectTimeoutMs, readTimeoutMs);
      return Api.parseOrThrow(res);
    } catch (IOException e) {
      throw new ExOneException("Could not reach NovaID: " + e.getMessage(), e);
    }
  }

  private static String enc(String s) {
    try {
      // UTF-8 is always supported, so the catch cannot be reached in practice.
      return URLEncoder.encode(s, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new AssertionError(e);
    }
  }

  /** Builder for {@link ExOneAuth}. */
  public static final class Builder {
    private final String clientId;
    private String clientSecret;
    private String redirectUri;
    private String authBase = DEFAULT_AUTH_BASE;
    private String apiBase = DEFAULT_API_BASE;
    /**
     * Defaults: 15 s to connect, 20 s to read; timeouts() replaces both together.
     */
    private int connectTimeoutMs = 15000;
    private int readTimeoutMs = 20000;

    Builder(String clientId) {
      // An empty or null client id is rejected at builder creation, before any other setter.
      if (clientId == null || clientId.isEmpty()) {
        throw new IllegalArgumentException("clientId is required");
      }
      this.clientId = clientId;
    }

    public Builder clientSecret(String s) { this.clientSecret = s; return this; }
    public Builder redirectUri(String s) { this.redirectUri = s; return this; }
    public Builder authBase(String s) { this.authBase = s; return this; }
    public Builder apiBase(String s) { this.apiBase = s; return this; }
    public Builder timeouts(int connectMs, int readMs) {
      this.connectTimeoutMs = connectMs;
      this.readTimeoutMs = readMs;
      return this;
    }

    public ExOneAuth build() {
      return new ExOneAuth(this);
    }
  }
}
