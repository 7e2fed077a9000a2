package com.welnolor.one;

import com.sun.net.httpserver.HttpServer;
import com.welnolor.one.auth.ExOneAuth;
import com.welnolor.one.auth.ExOneTokens;
import com.welnolor.one.stubs.StandIn;

import java.nio.file.Paths;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/** Starts the stand-in on a free port for a test class, with a client of it. */
public abstract class StandInTest {

  protected static HttpServer server;
  protected static String base;
  protected static ExOneAuth auth;

  @BeforeClass
  public static void startStandIn() throws Exception {
    // Port 0 takes a free port. The claims path is relative, so these tests must run from the
    // module folder.
    server = StandIn.start(0, "client-1", "secret-1", Paths.get("../stubs/user.json"), 3600);
    base = "http://localhost:" + server.getAddress().getPort();
    auth = ExOneAuth.builder("client-1").clientSecret("secret-1").redirectUri("app://cb")
        .authBase(base).apiBase(base).build();
  }

  @AfterClass
  public static void stopStandIn() {
    server.stop(0);
  }

  /** Signs in as a user does: authorize URL, the browser's redirect, code exchange. */
  protected static ExOneTokens signIn() throws Exception {
    return auth.exchangeCode(StandIn.signIn(auth.authorizeUrl(ExOneAuth.newState())));
  }

  /** Runs an async call and gives what reached its callback. */
  protected static <T> T await(Consumer<ExOneCallback<T>> call) throws Exception {
    final CompletableFuture<T> result = new CompletableFuture<>();
    call.accept(new ExOneCallback<T>() {
      public void onSuccess(T value) { result.complete(value); }
      public void onError(ExOneException error) { result.completeExceptionally(error); }
    });
    // Gives up after 10 seconds with a TimeoutException. An onError reaches the test wrapped in an
    // ExecutionException.
    return result.get(10, TimeUnit.SECONDS);
  }
}
