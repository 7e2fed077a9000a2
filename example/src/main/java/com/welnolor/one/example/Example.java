/*
 * Runs the whole sign-in and Data flow once from the command line, printing each step. It builds
 * an ExOneAuth and plays the browser by reading the authorize redirect's Location itself. It then
 * exchanges the code and wraps the tokens in a session whose store prints what it saves. Last it
 * reads the user and writes, increments, reads, lists and removes entries. Its defaults for base,
 * client id and secret match those of StandIn.main.
 */
package com.welnolor.one.example;

import com.welnolor.one.auth.ExOneAuth;
import com.welnolor.one.auth.ExOneSession;
import com.welnolor.one.auth.ExOneTokens;
import com.welnolor.one.auth.ExOneUser;
import com.welnolor.one.data.ExOneData;

import java.net.HttpURLConnection;
import java.net.URL;

/** Signs in against the services at a base URL, then uses the Data service. Args: base, client id, secret. */
public final class Example {

  public static void main(String[] args) throws Exception {
    String base = args.length > 0 ? args[0] : "http://localhost:8787";
    ExOneAuth auth = ExOneAuth.builder(args.length > 1 ? args[1] : "demo-client")
        .clientSecret(args.length > 2 ? args[2] : "demo-secret")
        .redirectUri("http://localhost/callback")
        .authBase(base)
        .apiBase(base)
        .build();

    // The browser's part: open the authorize URL and read the code off the redirect.
    String url = auth.authorizeUrl(ExOneAuth.newState());
    System.out.println("authorize: " + url);
    HttpURLConnection browser = (HttpURLConnection) new URL(url).openConnection();
    // Without this the connection would follow the 302 to the redirect URI, and the code in
    // Location would be lost.
    browser.setInstanceFollowRedirects(false);
    String location = browser.getHeaderField("Location");
    String code = location.replaceAll(".*[?&]code=([^&]*).*", "$1");
    System.out.println("redirected: " + location);

    ExOneTokens tokens = auth.exchangeCode(code);
    System.out.println("tokens: scope " + tokens.getScope() + ", expires in " + tokens.getExpiresIn() + " s");
    ExOneSession session = new ExOneSession(auth, tokens, new ExOneSession.Store() {
      public void save(String accessToken, String refreshToken) {
        System.out.println("store: saved access " + accessToken + ", refresh " + refreshToken);
      }
    });
    ExOneUser user = session.userinfo();
    System.out.println("user: " + user.getName() + " <" + user.getEmail() + ">, adult " + user.isAdult());

    ExOneData data = new ExOneData(session, base);
    data.write("greeting", "hello");
    System.out.println("write greeting: done");
    // increment gives the new total. Against a fresh StandIn the first run prints 1, and later
    // runs against the same server count up, since remove deletes only greeting.
    System.out.println("increment visits: " + data.increment("visits", 1));
    System.out.println("read greeting: " + data.readString("greeting"));
    System.out.println("list: " + data.list());
    data.remove("greeting");
    System.out.println("remove greeting, list: " + data.list());
  }
}
