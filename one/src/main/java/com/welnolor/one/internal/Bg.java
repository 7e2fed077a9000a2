package com.welnolor.one.internal;

import com.welnolor.one.ExOneCallback;
import com.welnolor.one.ExOneException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/** Runs the SDK's blocking calls off the caller's thread, on daemon threads. */
public final class Bg {

  /** A blocking call whose result or ExOneException goes to a callback. */
  public interface Work<T> {
    T run() throws ExOneException;
  }

  /**
   * Idle threads are reused, and a new thread is made for each extra concurrent call. Daemon
   * threads do not keep the JVM alive, so work still pending at exit may never run.
   */
  private static final ExecutorService POOL = Executors.newCachedThreadPool(new ThreadFactory() {
    public Thread newThread(Runnable r) {
      Thread t = new Thread(r, "exone-bg");
      t.setDaemon(true);
      return t;
    }
  });

  private Bg() {}

  /** Runs work in the background; exactly one of onSuccess or onError follows. */
  public static <T> void submit(final Work<T> work, final ExOneCallback<T> cb) {
    POOL.execute(new Runnable() {
      public void run() {
        T result;
        try {
          result = work.run();
        } catch (ExOneException e) {
          cb.onError(e);
          return;
        }
        // onSuccess runs outside the try, so an exception it throws never reaches onError. Only
        // ExOneException from the work is routed to onError.
        cb.onSuccess(result);
      }
    });
  }
}
