package com.sytetec.nuzad;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

import server.BackendServer;

/** Shared steps of the tests: the backend replacement up and empty, and waiting for the app's replies. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Starts the backend replacement (once per JVM) and empties it. */
    public static void freshServer() {
        BackendServer.start();
        BackendServer.reset();
    }

    /**
     * Runs the main looper, 100 ms of its clock at a time, while the server's replies arrive on worker threads,
     * until the condition holds; fails after about ten seconds.
     */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("condition not met in time");
                }
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
