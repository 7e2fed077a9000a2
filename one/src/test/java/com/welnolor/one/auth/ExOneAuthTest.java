/*
 * Checks ExOneAuth and ExOneSession against the StandIn server. It covers the authorize URL and
 * builder checks, code exchange and refresh with their rejections, and the claims read by
 * userinfo. It also covers the session's refresh on expiry, its retry after a 401, and expiry
 * without a refresh token. Tests get codes through StandIn.signIn, which opens the authorize URL
 * and reads the code off the redirect. Several tests revoke a session's token on purpose by
 * refreshing with the same refresh token, since StandIn then drops the access token it last issued
 * for it.
 */
package com.welnolor.one.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welnolor.one.ExOneException;
import com.welnolor.one.StandInTest;
import com.welnolor.one.stubs.StandIn;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Jobs 1 to 5 of shared/jobs.md: sign-in and session, against the stand-in on localhost. */
public class ExOneAuthTest extends StandInTest {

  @Test
  public void authorizeUrlCarriesClientRedirectAndState() throws Exception {
    String state = ExOneAuth.newState();
    assertTrue(state.matches("[0-9a-f]{32}"));
    assertEquals(base + "/oauth/authorize?client_id=client-1&redirect_uri=" + URLEncoder.encode("app://cb", "UTF-8")
        + "&state=" + state, auth.authorizeUrl(state));
    try {
      // A builder with no redirectUri is expected to build, but to refuse authorizeUrl.
      ExOneAuth.builder("client-1").authBase(base).build().authorizeUrl(state);
      fail();
    } catch (IllegalStateException expected) {
    }
    for (String id : Arrays.asList(null, "")) {
      try {
        // A null or empty client id must be refused by builder itself, before build.
        ExOneAuth.builder(id);
        fail();
      } catch (IllegalArgumentException expected) {
      }
    }
  }

  @Test
  public void exchangeCodeGivesTokensAndRejectsUnknownCode() throws Exception {
    ExOneTokens tokens = signIn();
    assertNotNull(tokens.getAccessToken());
    assertNotNull(tokens.getRefreshToken());
    // 3600 is the expires_in that StandInTest passes to StandIn.start.
    assertEquals(3600, tokens.getExpiresIn());
    // A null state is allowed; StandIn then leaves state off the redirect.
    final String code = StandIn.signIn(auth.authorizeUrl(null));
    assertNotNull(ExOneAuthTest.<ExOneTokens>await(cb -> auth.exchangeCodeAsync(code, cb)).getAccessToken());
    try {
      // StandIn removes a code when it is exchanged, so the async exchange above has used it up
      // and this call gets invalid_grant with 400.
      auth.exchangeCode(code);   // already used
      fail();
    } catch (ExOneException e) {
      assertEquals("invalid_grant", e.getCode());
      assertEquals(400, e.getStatus());
    }
  }

  @Test(expected = IllegalStateException.class)
  public void exchangeCodeWithoutSecretFailsBeforeAnyRequest() throws Exception {
    // Nothing listens on this base: a request would give network_error instead.
    ExOneAuth.builder("client-1").redirectUri("app://cb").apiBase("http://localhost:1").build().exchangeCode("c");
  }

  @Test
  public void refreshGivesNewTokensAndRejectsUnknownToken() throws Exception {
    ExOneTokens first = signIn();
    ExOneTokens second = auth.refresh(first.getRefreshToken());
    assertNotEquals(first.getAccessToken(), second.getAccessToken());
    // A refresh answer from StandIn has no refresh_token, so this works only because second is
    // expected to carry the refresh token that was passed to refresh.
    ExOneTokens third = ExOneAuthTest.<ExOneTokens>await(cb -> auth.refreshAsync(second.getRefreshToken(), cb));
    assertNotEquals(second.getAccessToken(), third.getAccessToken());
    try {
      auth.refresh("unknown");
      fail();
    } catch (ExOneException e) {
      assertEquals("invalid_grant", e.getCode());
    }
  }

  @Test
  public void userinfoReadsClaimsAndRejectsBadToken() throws Exception {
    final ExOneTokens tokens = signIn();
    ExOneUser u = auth.userinfo(tokens.getAccessToken());
    assertEquals("Jane Doe", u.getName());
    assertEquals("jane@example.com", u.getEmail());
    assertTrue(u.isAdult() && u.isAgeVerified());
    assertEquals("+15550100", u.getPhone());
    assertTrue(u.isPhoneVerified());
    assertEquals("Springfield", u.getAddress().get("city"));
    assertEquals("2 Office Rd", u.getWorkAddress().get("street"));
    assertEquals("jane@work.example.com", u.getWorkEmail());
    assertEquals("US", u.getNationality());
    assertEquals(Arrays.asList("en", "fr"), u.getLanguages());
    assertEquals("user-1", u.getRaw().get("sub"));
    assertEquals("Jane", ExOneAuthTest.<ExOneUser>await(cb -> auth.userinfoAsync(tokens.getAccessToken(), cb)).getFirstName());
    try {
      auth.userinfo("bad");
      fail();
    } catch (ExOneException e) {
      assertEquals("invalid_token", e.getCode());
      assertEquals(401, e.getStatus());
    }
  }

  @Test
  public void sessionRefreshesExpiredTokenAndSavesIt() throws Exception {
    ExOneTokens tokens = signIn();
    final List<String> saved = new ArrayList<>();
    // restore is given no expiry. The test expects the first accessToken call to refresh at once
    // and hand the new access token, with the old refresh token, to the store.
    ExOneSession s = ExOneSession.restore(auth, tokens.getAccessToken(), tokens.getRefreshToken(),
        (at, rt) -> saved.add(at + " " + rt));
    String fresh = s.accessToken();
    assertNotEquals(tokens.getAccessToken(), fresh);
    assertEquals(Arrays.asList(fresh + " " + tokens.getRefreshToken()), saved);   // the refresh token is kept
    assertEquals(fresh, s.accessToken());   // not expired any more: no second refresh
    assertEquals("Jane Doe", s.userinfo().getName());
  }

  @Test
  public void sessionRetriesUserinfoOnceAfter401() throws Exception {
    ExOneTokens tokens = signIn();
    final List<String> saved = new ArrayList<>();
    final ExOneSession s = new ExOneSession(auth, tokens, (at, rt) -> saved.add(at));
    // Refreshing with the session's refresh token makes StandIn drop the access token the session
    // holds. So userinfo first gets 401, then refreshes once, retries and saves one new token.
    auth.refresh(tokens.getRefreshToken());   // the service stops taking the session's access token
    assertEquals("Jane Doe", s.userinfo().getName());
    assertEquals(1, saved.size());
    // After the session's own refresh, StandIn maps the refresh token to the session's new access
    // token. This refresh revokes that token, so the async call must go through the same refresh
    // and retry.
    auth.refresh(tokens.getRefreshToken());
    assertEquals("Jane Doe", ExOneAuthTest.<ExOneUser>await(s::userinfoAsync).getName());
    assertEquals(2, saved.size());
  }

  @Test
  public void sessionWithoutRefreshTokenOrInvalidatedExpires() throws Exception {
    // With no refresh token and a null store the session cannot renew, and accessToken is expected
    // to throw session_expired rather than hand out at.
    ExOneSession noRefresh = ExOneSession.restore(auth, "at", null, null);
    ExOneSession invalidated = new ExOneSession(auth, signIn());
    // invalidate is expected to end the session even though its tokens are still valid on the
    // server.
    invalidated.invalidate();
    for (ExOneSession s : Arrays.asList(noRefresh, invalidated)) {
      try {
        s.accessToken();
        fail();
      } catch (ExOneException e) {
        assertEquals("session_expired", e.getCode());
      }
    }
  }
}
