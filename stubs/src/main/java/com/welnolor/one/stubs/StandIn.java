/*
 * Stand-in for the sign-in and Data services, on localhost, for the SDK's tests and example.
 * Sign-in is a plain stand-in: one client, one user whose claims come from a JSON file, every
 * authorize request signed in at once. Data is a working replacement that stores in memory.
 */
package com.welnolor.one.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class StandIn {

  private static final Gson GSON = new GsonBuilder()
      .serializeNulls()
      .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
      .create();

  private final String clientId;
  private final String clientSecret;
  private final Map<String, Object> claims;
  private final long expiresIn;
  private final String owner;
  private final Map<String, String> codes = new HashMap<>();           // code -> redirect_uri
  private final Map<String, String> refreshTokens = new HashMap<>();   // refresh -> its access token
  private final Map<String, String> accessTokens = new HashMap<>();    // access -> user|client
  private final Map<String, Map<String, Object>> data = new HashMap<>(); // user|client -> entries

  private StandIn(String clientId, String clientSecret, Map<String, Object> claims, long expiresIn) {
    this.clientId = clientId;
    this.clientSecret = clientSecret;
    this.claims = claims;
    this.expiresIn = expiresIn;
    this.owner = claims.get("sub") + "|" + clientId;
  }

  /** Args: port, client id, client secret, user claims file, expires_in seconds. */
  public static void main(String[] args) throws IOException {
    HttpServer server = start(
        Integer.parseInt(arg(args, 0, "8787")), arg(args, 1, "demo-client"), arg(args, 2, "demo-secret"),
        Paths.get(arg(args, 3, "stubs/user.json")), Long.parseLong(arg(args, 4, "3600")));
    System.out.println("Stand-in on http://localhost:" + server.getAddress().getPort());
  }

  private static String arg(String[] args, int i, String fallback) {
    return args.length > i ? args[i] : fallback;
  }

  /** Starts the stand-in on the loopback address; port 0 takes a free one. */
  @SuppressWarnings("unchecked")
  public static HttpServer start(int port, String clientId, String clientSecret, Path userJson,
      long expiresIn) throws IOException {
    Map<String, Object> claims;
    try (Reader r = Files.newBufferedReader(userJson, StandardCharsets.UTF_8)) {
      claims = GSON.fromJson(r, Map.class);
    }
    StandIn s = new StandIn(clientId, clientSecret, claims, expiresIn);
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/oauth/authorize", s.route(s::authorize));
    server.createContext("/oauth/token", s.route(s::token));
    server.createContext("/oauth/userinfo", s.route(s::userinfo));
    server.createContext("/data", s.route(s::data));
    server.start();
    return server;
  }

  /**
   * What the user's browser does with an authorize URL: opens it, is signed in, and reads the
   * code from the redirect's Location without following it.
   */
  public static String signIn(String authorizeUrl) throws IOException {
    HttpURLConnection c = (HttpURLConnection) new URL(authorizeUrl).openConnection();
    c.setInstanceFollowRedirects(false);
    String location = c.getHeaderField("Location");
    return query(location.substring(location.indexOf('?') + 1)).get("code");
  }

  /** One request at a time; a body that isn't what the SDK sends gets invalid_request. */
  private HttpHandler route(HttpHandler h) {
    return ex -> {
      synchronized (this) {
        try {
          h.handle(ex);
        } catch (RuntimeException e) {
          fail(ex, 400, "invalid_request", String.valueOf(e.getMessage()));
        }
      }
    };
  }

  private void authorize(HttpExchange ex) throws IOException {
    Map<String, String> q = query(ex.getRequestURI().getRawQuery());
    if (!clientId.equals(q.get("client_id"))) {
      fail(ex, 401, "invalid_client", "Unknown client");
      return;
    }
    String redirect = q.get("redirect_uri");
    String code = UUID.randomUUID().toString();
    codes.put(code, redirect);
    ex.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?")
        + "code=" + enc(code) + (q.containsKey("state") ? "&state=" + enc(q.get("state")) : ""));
    ex.sendResponseHeaders(302, -1);
    ex.close();
  }

  private void token(HttpExchange ex) throws IOException {
    Map<String, Object> b = body(ex);
    if (!clientId.equals(b.get("client_id")) || !clientSecret.equals(b.get("client_secret"))) {
      fail(ex, 401, "invalid_client", "Unknown client or wrong secret");
      return;
    }
    String refresh;
    if ("authorization_code".equals(b.get("grant_type"))) {
      String redirect = codes.remove(String.valueOf(b.get("code")));   // a code is used once
      if (redirect == null || !redirect.equals(b.get("redirect_uri"))) {
        fail(ex, 400, "invalid_grant", "Unknown or used code, or another redirect_uri");
        return;
      }
      refresh = UUID.randomUUID().toString();
    } else if ("refresh_token".equals(b.get("grant_type")) && refreshTokens.containsKey(b.get("refresh_token"))) {
      refresh = (String) b.get("refresh_token");
      accessTokens.remove(refreshTokens.get(refresh));
    } else {
      fail(ex, 400, "invalid_grant", "Unknown refresh token or grant type");
      return;
    }
    String access = UUID.randomUUID().toString();
    accessTokens.put(access, owner);
    refreshTokens.put(refresh, access);
    Map<String, Object> res = new LinkedHashMap<>();
    res.put("access_token", access);
    // Refresh tokens are not rotated, so a refresh answer leaves refresh_token out.
    if ("authorization_code".equals(b.get("grant_type"))) res.put("refresh_token", refresh);
    res.put("expires_in", expiresIn);
    res.put("scope", "profile data");
    send(ex, 200, res);
  }

  private void userinfo(HttpExchange ex) throws IOException {
    if (user(ex) != null) send(ex, 200, claims);
  }

  @SuppressWarnings("unchecked")
  private void data(HttpExchange ex) throws IOException {
    String user = user(ex);
    if (user == null) return;
    Map<String, Object> entries = data.computeIfAbsent(user, k -> new LinkedHashMap<>());
    String key = query(ex.getRequestURI().getRawQuery()).get("key");
    Map<String, Object> res = new LinkedHashMap<>();
    switch (ex.getRequestMethod()) {
      case "GET":
        if (key == null) {
          res.put("data", entries);
        } else {
          res.put("key", key);
          res.put("value", entries.get(key));
        }
        break;
      case "PUT":
        entries.putAll((Map<String, Object>) body(ex).get("data"));
        break;
      case "DELETE":
        entries.remove(key);
        break;
      default:
        fail(ex, 405, "method_not_allowed", ex.getRequestMethod());
        return;
    }
    send(ex, 200, res);
  }

  /** The user and client of the request's Bearer token; else answers invalid_token and gives null. */
  private String user(HttpExchange ex) throws IOException {
    String auth = ex.getRequestHeaders().getFirst("Authorization");
    String user = auth != null && auth.startsWith("Bearer ") ? accessTokens.get(auth.substring(7)) : null;
    if (user == null) fail(ex, 401, "invalid_token", "Unknown or expired access token");
    return user;
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> body(HttpExchange ex) throws IOException {
    try (Reader r = new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)) {
      return GSON.fromJson(r, Map.class);
    }
  }

  private static void fail(HttpExchange ex, int status, String code, String description) throws IOException {
    Map<String, Object> res = new LinkedHashMap<>();
    res.put("error", code);
    res.put("error_description", description);
    send(ex, status, res);
  }

  private static void send(HttpExchange ex, int status, Object json) throws IOException {
    byte[] bytes = GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    ex.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(bytes);
    }
  }

  private static Map<String, String> query(String raw) throws IOException {
    Map<String, String> q = new HashMap<>();
    if (raw == null) return q;
    for (String pair : raw.split("&")) {
      int i = pair.indexOf('=');
      if (i > 0) q.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
    }
    return q;
  }

  private static String enc(String s) throws IOException {
    return URLEncoder.encode(s, "UTF-8");
  }
}
