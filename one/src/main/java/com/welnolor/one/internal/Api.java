package com.welnolor.one.internal;

import com.welnolor.one.ExOneException;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Turns a service response into its JSON object, or into an {@link ExOneException}. */
public final class Api {

  private Api() {}

  /**
   * A 2xx body as a JSON object (an empty body gives an empty map); any other status throws
   * with the body's {@code error} code, its {@code error_description} (or {@code message}) and
   * the HTTP status.
   */
  public static Map<String, Object> parseOrThrow(Http.Response res) throws ExOneException {
    // A whitespace-only body counts as empty. A null result from Json.parseObject means a
    // non-object body: that throws on 2xx and becomes an empty map on error statuses.
    Map<String, Object> body = res.body.trim().isEmpty()
        ? new LinkedHashMap<String, Object>() : Json.parseObject(res.body);
    if (res.status >= 200 && res.status < 300) {
      if (body == null) {
        throw new ExOneException("invalid_response", res.status, "Response is not a JSON object");
      }
      return body;
    }
    if (body == null) body = Collections.emptyMap();
    // error_description wins whenever the key is present, even if its value is null; in that case
    // message falls back to "HTTP " plus the status.
    Object message = body.containsKey("error_description") ? body.get("error_description") : body.get("message");
    throw new ExOneException(
        body.get("error") != null ? String.valueOf(body.get("error")) : "http_" + res.status,
        res.status,
        message != null ? String.valueOf(message) : "HTTP " + res.status);
  }
}
