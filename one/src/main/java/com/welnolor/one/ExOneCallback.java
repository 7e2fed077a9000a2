package com.welnolor.one;

/** Callback used by every {@code *Async} method. */
public interface ExOneCallback<T> {
  /**
   * Exactly one of onSuccess or onError is expected per call.
   */
  void onSuccess(T result);
  void onError(ExOneException error);
}
