package com.welnolor.one;

/**
 * Thrown when a sign-in service call fails.
 *
 * <p>{@link #getCode()} carries an error code, e.g. {@code access_revoked},
 * {@code session_expired}, {@code network_error}.
 * {@link #getStatus()} carries the HTTP status (0 for network failures).
 */
public class ExOneException extends Exception {

  private final String code;
  private final int status;

  /**
   * Service-reported failure; status is the HTTP status of the response.
   */
  public ExOneException(String code, int status, String message) {
    super(message);
    this.code = code;
    this.status = status;
  }

  /**
   * Transport failures: code is always network_error and status 0, since no HTTP response exists.
   */
  public ExOneException(String message, Throwable cause) {
    super(message, cause);
    this.code = "network_error";
    this.status = 0;
  }

  public String getCode() { return code; }
  public int getStatus() { return status; }

  /** True when the error code is {@code access_revoked}. */
  public boolean isAccessRevoked() { return "access_revoked".equals(code); }
}
