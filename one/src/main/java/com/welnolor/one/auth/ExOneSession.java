package com.welnolor.one.auth;

import com.welnolor.one.ExOneCallback;
import com.welnolor.one.ExOneException;
import com.welnolor.one.internal.Bg;

/**
 * A convenience wrapper for an authenticated user that <b>transparently refreshes</b> the
 * access token when it expires and supports an async {@link #userinfo()}.
 *
 * <pre>{@code
 * // after a successful exchange:
 * ExOneSession s = new ExOneSession(one, tokens);
 * String name = s.userinfo().getName();
 * // persist the tokens yourself; later:
 * ExOneSession s2 = ExOneSession.restore(one, at, rt, tokenStore);
 * }</pre>
 */
public final class ExOneSession {

  /** Optional persistence hook called whenever tokens are refreshed. */
  public interface Store {
    void save(String accessToken, String refreshToken);
  }

  private final ExOneAuth auth;
  private final Store store;
  private ExOneTokens tokens;

  public ExOneSession(ExOneAuth auth, ExOneTokens tokens) {
    this(auth, tokens, null);
  }

  public ExOneSession(ExOneAuth auth, ExOneTokens tokens, Store store) {
    if (auth == null || tokens == null) {
      throw new IllegalArgumentException("auth and tokens are required");
    }
    this.auth = auth;
    this.tokens = tokens;
    this.store = store;
  }

  /** Restore a session from persisted tokens (e.g. on app start). */
  public static ExOneSession restore(ExOneAuth auth, String accessToken, String refreshToken, Store store) {
    return new ExOneSession(auth, ExOneTokens.restore(accessToken, refreshToken), store);
  }

  /** The current access token, refreshing first if it has expired. */
  public synchronized String accessToken() throws ExOneException {
    // Synchronized so concurrent callers trigger a single refresh and all see the new tokens.
    if (tokens.isExpired()) {
      if (tokens.getRefreshToken() == null) {
        throw new ExOneException(
            "session_expired", 401,
            "Access token expired and no refresh token is available — re-run the sign-in flow.");
      }
      // The new tokens replace the old ones only if refresh succeeds; on failure the old tokens
      // remain and the exception propagates.
      tokens = auth.refresh(tokens.getRefreshToken());
      if (store != null) {
        // Persist after every refresh, since the server may rotate the refresh token.
        store.save(tokens.getAccessToken(), tokens.getRefreshToken());
      }
    }
    return tokens.getAccessToken();
  }

  /** True if a refresh token is available to renew this session. */
  public synchronized boolean canRefresh() {
    return tokens.getRefreshToken() != null;
  }

  /**
   * Fetch the user's claims, refreshing the token first if needed.
   *
   * <p>If the first attempt fails with 401 and a refresh token is available, we refresh
   * <b>once</b> and retry before giving up.
   */
  public ExOneUser userinfo() throws ExOneException {
    try {
      // A token that looked valid locally may still be rejected by the server, which is what the
      // 401 branch handles.
      return auth.userinfo(accessToken());
    } catch (ExOneException e) {
      // Retry exactly once; a second 401 after forceRefresh propagates to the caller.
      if (e.getStatus() == 401 && canRefresh()) {
        forceRefresh();
        // accessToken() will not refresh again here because the freshly issued tokens are not
        // expired.
        return auth.userinfo(accessToken());
      }
      throw e;
    }
  }

  /** Unconditionally exchange a fresh access token (used to recover one the server already rejected). */
  private synchronized void forceRefresh() throws ExOneException {
    if (tokens.getRefreshToken() == null) {
      throw new ExOneException("session_expired", 401, "No refresh token available.");
    }
    tokens = auth.refresh(tokens.getRefreshToken());
    if (store != null) {
      store.save(tokens.getAccessToken(), tokens.getRefreshToken());
    }
  }

  /** {@link #userinfo()} off the caller's thread. */
  public void userinfoAsync(ExOneCallback<ExOneUser> cb) {
    Bg.submit(new Bg.Work<ExOneUser>() {
      public ExOneUser run() throws ExOneException { return userinfo(); }
    }, cb);
  }

  /** Forget the current tokens (e.g. on sign-out). */
  public synchronized void invalidate() {
    // Both tokens become null, so the next accessToken() throws session_expired.
    this.tokens = ExOneTokens.restore(null, null);
  }
}
