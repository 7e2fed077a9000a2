package com.welnolor.one.internal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** The SDK's shared HTTP transport, on plain {@link HttpURLConnection}. */
public final class Http {

  /** Same defaults as {@code ExOneAuth.Builder}: 15 s to connect, 20 s to read. */
  private static final int DEFAULT_CONNECT_TIMEOUT_MS = 15000;
  private static final int DEFAULT_READ_TIMEOUT_MS = 20000;

  private Http() {}

  /** A status and body text; error statuses arrive here too, with the error body. */
  public static final class Response {
    public final int status;
    public final String body;

    Response(int status, String body) {
      this.status = status;
      this.body = body;
    }
  }

  /** {@link #request(String, String, Map, String, int, int)} with the default timeouts. */
  public static Response request(String method, String url, Map<String, String> headers, String body)
      throws IOException {
    return request(method, url, headers, body, DEFAULT_CONNECT_TIMEOUT_MS, DEFAULT_READ_TIMEOUT_MS);
  }

  /** Sends one request; a non-null body goes as JSON. Throws IOException only on transport failure. */
  public static Response request(String method, String url, Map<String, String> headers, String body,
      int connectTimeoutMs, int readTimeoutMs) throws IOException {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setRequestMethod(method);
    c.setConnectTimeout(connectTimeoutMs);
    c.setReadTimeout(readTimeoutMs);
    c.setRequestProperty("Accept", "application/json");
    if (headers != null) {
      // Caller headers are set after Accept, so a caller's Accept replaces it. When a body is
      // sent, the Content-Type set below overrides any caller value.
      for (Map.Entry<String, String> h : headers.entrySet()) c.setRequestProperty(h.getKey(), h.getValue());
    }
    if (body != null) {
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      // The body is written as UTF-8 bytes to match the charset declared in Content-Type.
      try (OutputStream out = c.getOutputStream()) {
        out.write(body.getBytes(StandardCharsets.UTF_8));
      }
    }
    int status = c.getResponseCode();
    // Statuses of 400 and up are read from the error stream, since getInputStream throws
    // IOException for them. This lets Api see the error body.
    InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
    return new Response(status, read(in));
  }

  private static String read(InputStream in) throws IOException {
    // getErrorStream can be null when there is no error body. That becomes "", which Api treats as
    // an empty object.
    if (in == null) return "";
    try (InputStream s = in) {
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      byte[] chunk = new byte[4096];
      // The whole body is buffered before decoding, so a multi-byte UTF-8 character split across
      // 4096-byte chunks still decodes correctly.
      for (int n; (n = s.read(chunk)) != -1; ) buf.write(chunk, 0, n);
      return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }
  }
}
