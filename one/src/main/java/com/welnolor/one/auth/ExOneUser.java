package com.welnolor.one.auth;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The signed-in user — the claims returned by {@code /oauth/userinfo}.
 *
 * <p>Access fields with the helpers below, or read any claim directly with {@link #getRaw()}:
 *
 * <pre>{@code
 * ExOneUser u = session.userinfo();
 * u.getName();          // "Jane Doe"
 * u.getEmail();
 * u.isAdult();
 * }</pre>
 *
 * <p>Every claim may be absent, so helpers return {@code null} / {@code false} / an empty list
 * rather than throwing. All claims are reachable via {@link #getRaw()}.
 */
public final class ExOneUser {

  private final Map<String, Object> raw;

  ExOneUser(Map<String, Object> raw) {
    this.raw = raw;
  }

  private String str(String key) {
    Object v = raw.get(key);
    return v == null ? null : String.valueOf(v);
  }

  private boolean bool(String key) {
    Object v = raw.get(key);
    // A missing claim gives String.valueOf(null) = "null", which parses as false; a string "true"
    // in any case counts as true.
    return v instanceof Boolean ? (Boolean) v : Boolean.parseBoolean(String.valueOf(v));
  }

  @SuppressWarnings("unchecked")
  private Map<String, Object> map(String key) {
    Object v = raw.get(key);
    // Returns a read-only view, not a copy; a non-map value is treated as absent.
    return v instanceof Map ? Collections.unmodifiableMap((Map<String, Object>) v) : null;
  }

  // --- identity -------------------------------------------------------------

  /** The user's subject identifier ({@code sub}). */
  public String getSub() { return str("sub"); }

  // --- profile --------------------------------------------------------------

  public String getFirstName() { return str("first_name"); }
  public String getLastName() { return str("last_name"); }

  /** Full name — {@code first_name + " " + last_name}, or whichever part is present (null if neither). */
  public String getName() {
    String f = getFirstName(), l = getLastName();
    // Parts are joined with a single space only when both are present.
    if (f == null && l == null) return null;
    if (f == null) return l;
    if (l == null) return f;
    return f + " " + l;
  }

  public String getAvatarUrl() { return str("avatar_url"); }

  // --- email ----------------------------------------------------------------

  public String getEmail() { return str("email"); }

  // --- age / DOB ------------------------------------------------------------

  /** Date of birth, or null when absent. */
  public String getDateOfBirth() { return str("date_of_birth"); }

  /** Age status, e.g. {@code adult_verified} or {@code adult_unverified}; null when absent. */
  public String getAgeStatus() { return str("age_status"); }

  /** True when the user is an (unverified-or-verified) adult, per {@link #getAgeStatus()}. */
  public boolean isAdult() {
    String s = getAgeStatus();
    // Any other or missing age status counts as not adult.
    return "adult_verified".equals(s) || "adult_unverified".equals(s);
  }

  /** True when the user is verified as an adult. */
  public boolean isAgeVerified() { return "adult_verified".equals(getAgeStatus()); }

  // --- phone ----------------------------------------------------------------

  /** Phone number, or null when absent. */
  public String getPhone() { return str("phone"); }

  public boolean isPhoneVerified() { return bool("phone_verified"); }

  // --- personal address -----------------------------------------------------

  /** Personal address as a read-only map, or null when absent. */
  public Map<String, Object> getAddress() { return map("address"); }

  // --- work profile ---------------------------------------------------------

  /** Work address as a read-only map, or null when absent. */
  public Map<String, Object> getWorkAddress() { return map("work_address"); }

  public String getWorkEmail() { return str("work_email"); }

  public String getWorkPhone() { return str("work_phone"); }

  // --- nationality ----------------------------------------------------------

  /** Country of nationality, or null when absent. */
  public String getNationality() { return str("nationality"); }

  /** Country of birth, or null when absent. */
  public String getCountryOfBirth() { return str("country_of_birth"); }

  // --- languages ------------------------------------------------------------

  /** Languages the user speaks. Empty when absent. */
  @SuppressWarnings("unchecked")
  public List<String> getLanguages() {
    Object v = raw.get("languages");
    // A non-list value is treated like an absent claim and yields an empty list.
    if (!(v instanceof List)) return Collections.emptyList();
    List<String> out = new ArrayList<String>();
    // Null entries are dropped; other values are converted with String.valueOf, so numbers become
    // text.
    for (Object o : (List<Object>) v) if (o != null) out.add(String.valueOf(o));
    return Collections.unmodifiableList(out);
  }

  // --- escape hatch ---------------------------------------------------------

  /** Every claim, for anything not exposed as a dedicated getter. */
  public Map<String, Object> getRaw() { return Collections.unmodifiableMap(raw); }
}
