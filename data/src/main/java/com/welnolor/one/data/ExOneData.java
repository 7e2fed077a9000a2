package com.welnolor.one.data;

import com.welnolor.one.ExOneCallback;
import com.welnolor.one.ExOneException;
import com.welnolor.one.auth.ExOneSession;
import com.welnolor.one.internal.Api;
import com.welnolor.one.internal.Bg;
import com.welnolor.one.internal.Http;
import com.welnolor.one.internal.Json;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Calls the Data service (generic JSON key–value data per app) using a signed-in user's
 * bearer token. The token comes either from a fixed access token, from a {@link TokenProvider}
 * asked before each call, or from an {@link com.welnolor.one.auth.ExOneSession}.
 *
 * <p>Every call is an HTTPS request to {@code {base}/data} built with the SDK's shared
 * internal Http transport. Problems throw {@link ExOneException}; read helpers return
 * {@code null} when the value is absent or of another type ({@link String}, {@link Long},
 * {@link Double}, {@link Boolean}, {@link Map} with {@link String} keys, {@link List}).
 *
 * <p>The blocking calls should not run on the main thread; the {@code *Async} variants hand
 * the work to the SDK's background runner and report through the callback.
 */
public final class ExOneData {

    /** Supplies an access token before each request. */
    public interface TokenProvider {
        String accessToken();
    }

    /**
     * Default base URL of the data service; override per-instance via the
     * {@code apiBase} constructor argument.
     */
    public static final String DEFAULT_API_BASE = "https://api.contoso.example";

    private final TokenProvider tokens;
    private final ExOneSession session;
    private final String apiBase;

    /** Manual-token usage: pass a bearer access token. */
    public ExOneData(String accessToken) {
        this(accessToken, DEFAULT_API_BASE);
    }

    /** Custom-base manual-token variant. */
    public ExOneData(final String accessToken, String apiBase) {
        // The fixed token is captured once and returned unchanged on every call; it is never
        // refreshed.
        this(new TokenProvider() {
            @Override public String accessToken() {
                return accessToken;
            }
        }, apiBase);
    }

    /** Provider usage: supplies the bearer token per call. */
    public ExOneData(TokenProvider tokens) {
        this(tokens, DEFAULT_API_BASE);
    }

    /** Custom-base provider variant. */
    public ExOneData(TokenProvider tokens, String apiBase) {
        if (tokens == null) {
            throw new IllegalArgumentException("tokens is required");
        }
        this.tokens = tokens;
        this.session = null;
        this.apiBase = trim(apiBase);
    }

    /** Session usage: reads the current token off the {@link ExOneSession} at each call. */
    public ExOneData(ExOneSession session) {
        this(session, DEFAULT_API_BASE);
    }

    /** Custom-base session variant. */
    public ExOneData(ExOneSession session, String apiBase) {
        if (session == null) {
            throw new IllegalArgumentException("session is required");
        }
        this.tokens = null;
        this.session = session;
        this.apiBase = trim(apiBase);
    }

    private static String trim(String u) {
        return u.endsWith("/") ? u.substring(0, u.length() - 1) : u;
    }

    /** All data entries for this app/user as a JSON object (key → value). */
    @SuppressWarnings("unchecked")
    public Map<String, Object> list() throws ExOneException {
        Map<String, Object> res = call("GET", "/data", null);
        Object d = res.get("data");
        // A response without a "data" object yields an empty map, never null.
        return (d instanceof Map) ? (Map<String, Object>)d : Collections.<String, Object>emptyMap();
    }

    /**
     * Read one value by key; {@code null} when absent or JSON {@code null}. Callers
     * coerce as needed.
     */
    public Object read(String key) throws ExOneException {
        Map<String, Object> res = call("GET", "/data?key=" + enc(key), null);
        return res.get("value");
    }

    /** The stored value in string form, {@code null} when absent. */
    public String readString(String key) throws ExOneException {
        Object v = read(key);
        // Any non-null value is turned into text, so numbers, booleans, maps and lists all yield a
        // string rather than null.
        return v == null ? null : String.valueOf(v);
    }

    /** {@code null} unless the stored value is a JSON number. */
    public Long readNumber(String key) throws ExOneException {
        Object v = read(key);
        // Fractional numbers are truncated toward zero, so 3.9 reads as 3.
        return (v instanceof Number) ? ((Number)v).longValue() : null;
    }

    /** {@code null} unless the stored value is a JSON boolean. */
    public Boolean readBoolean(String key) throws ExOneException {
        Object v = read(key);
        return (v instanceof Boolean) ? (Boolean)v : null;
    }

    /** {@code null} unless the stored value is a JSON number. */
    public Double readDouble(String key) throws ExOneException {
        Object v = read(key);
        return (v instanceof Number) ? ((Number)v).doubleValue() : null;
    }

    /** {@code null} unless the stored value is a JSON object. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> readMap(String key) throws ExOneException {
        Object v = read(key);
        return (v instanceof Map) ? (Map<String, Object>)v : null;
    }

    /** {@code null} unless the stored value is a JSON array. */
    @SuppressWarnings("unchecked")
    public List<Object> readList(String key) throws ExOneException {
        Object v = read(key);
        return (v instanceof List) ? (List<Object>)v : null;
    }

    /** Write / upsert a single key. */
    public void write(String key, Object value) throws ExOneException {
        write(Collections.singletonMap(key, value));
    }

    /** Write / upsert one or more entries. */
    public void write(Map<String, ?> entries) throws ExOneException {
        Map<String, Object> payload = new LinkedHashMap<String, Object>();
        // Entries are wrapped under "data", so one PUT upserts every given key in a single
        // request.
        payload.put("data", entries);
        call("PUT", "/data", payload);
    }

    /** Delete a single key. */
    public void remove(String key) throws ExOneException {
        call("DELETE", "/data?key=" + enc(key), null);
    }

    /**
     * Non-atomic counter increment (read-modify-write). Seeds from 0 when absent or
     * non-numeric. Returns the new value.
     */
    public long increment(String key, long by) throws ExOneException {
        // Read and write are two separate requests, so two concurrent increments can both read 5
        // and both write 6, losing one update.
        Object cur = read(key);
        // A missing key, a string or a boolean all seed from 0; a stored 2.7 is truncated to 2
        // before adding.
        long base = (cur instanceof Number) ? ((Number)cur).longValue() : 0L;
        // Plain long addition wraps on overflow: Long.MAX_VALUE plus 1 stores Long.MIN_VALUE.
        long next = base + by;
        write(key, next);
        return next;
    }

    // ── Non-blocking conveniences (run the blocking call through the background runner) ──

    public void listAsync(final ExOneCallback<Map<String, Object>> callback) {
        // The async variants call the same blocking methods, so they share the token checks and
        // error handling; results and failures reach the callback through Bg.
        Bg.submit(new Bg.Work<Map<String, Object>>() {
            @Override public Map<String, Object> run() throws ExOneException {
                return list();
            }
        }, callback);
    }

    public void readAsync(final String key, final ExOneCallback<Object> callback) {
        Bg.submit(new Bg.Work<Object>() {
            @Override public Object run() throws ExOneException {
                return read(key);
            }
        }, callback);
    }

    public void writeAsync(final Map<String, ?> entries, final ExOneCallback<Void> callback) {
        Bg.submit(new Bg.Work<Void>() {
            @Override public Void run() throws ExOneException {
                write(entries);
                return null;
            }
        }, callback);
    }

    public void writeAsync(final String key, final Object value, final ExOneCallback<Void> callback) {
        Bg.submit(new Bg.Work<Void>() {
            @Override public Void run() throws ExOneException {
                write(key, value);
                return null;
            }
        }, callback);
    }

    public void removeAsync(final String key, final ExOneCallback<Void> callback) {
        Bg.submit(new Bg.Work<Void>() {
            @Override public Void run() throws ExOneException {
                remove(key);
                return null;
            }
        }, callback);
    }

    private Map<String, Object> call(String method, String path, Map<String, Object> body)
            throws ExOneException {
        String token;
        // The session is asked on every call rather than once at construction, so a token
        // refreshed on the session is picked up by the next request. Exactly one of session and
        // tokens is non-null, set by the constructors.
        if (session != null) {
            token = session.accessToken();
        } else {
            token = tokens.accessToken();
        }
        // An empty token is rejected here with status 0, before any request is made, so a
        // signed-out session or a provider returning "" fails fast instead of sending "Bearer "
        // with nothing after it.
        if (token == null || token.isEmpty()) {
            throw new ExOneException("invalid_token", 0, "No access token available");
        }
        try {
            return Api.parseOrThrow(Http.request(method, apiBase + path,
                                                 Collections.singletonMap("Authorization", "Bearer " + token),
                                                 body == null ? null : Json.write(body)));
        } catch (IOException e) {
            // Only transport failures are wrapped here; error responses from the service are left
            // to Api.parseOrThrow.
            throw new ExOneException("Could not reach Contoso Cloud: " + e.getMessage(), e);
        }
    }

    /**
     * Keys go into the query string, so reserved characters must be escaped: "a b&c" becomes
     * "a+b%26c".
     */
    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run.
            throw new AssertionError(e);
        }
    }
}
