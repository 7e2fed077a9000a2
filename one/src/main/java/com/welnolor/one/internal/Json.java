package com.welnolor.one.internal;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.ToNumberPolicy;

import java.util.Map;

/**
 * JSON on Gson: objects read as {@code Map<String,Object>}, arrays as {@code List}, numbers as
 * Long when whole and Double otherwise.
 */
public final class Json {

  // Nulls are written, so a key written with a null value reaches the service.
  private static final Gson GSON = new GsonBuilder()
      .serializeNulls()
      .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
      .create();

  private Json() {}

  public static String write(Object value) {
    return GSON.toJson(value);
  }

  /** The text as a JSON object, or null when it is not one. */
  @SuppressWarnings("unchecked")
  public static Map<String, Object> parseObject(String text) {
    try {
      // Parsing to Object lets the number policy apply, so 3600 comes back as a Long and 1.5 as a
      // Double.
      Object v = GSON.fromJson(text, Object.class);
      // A top-level array, string or number gives null too, the same as malformed text.
      return v instanceof Map ? (Map<String, Object>) v : null;
    } catch (JsonParseException e) {
      return null;
    }
  }
}
