package com.sytetec.nuzad;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.loopj.android.http.AsyncHttpClient;
import com.sytetec.nuzad.http.HttpPostRequest;
import com.sytetec.nuzad.ui.activity.LoginActivity;
import com.sytetec.nuzad.ui.activity.SplashActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.InterruptedIOException;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import server.BackendServer;

/** Shared steps of the tests: the backend replacement up and empty, and waiting for the app's replies. */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Starts the backend replacement (once per JVM) and empties it. Replies still on their way to the previous
     * test's screens (the app's shared HTTP client outlives a test) are let in first, so that none lands in this one.
     * The HTTP library (android-async-http 1.4.8) keeps one HttpContext for all its requests, so under the tests'
     * many parallel requests one may pick up another's released connection and fail before it is sent
     * ("Connection has been shut down", an InterruptedIOException); the library is let retry that one, or a test
     * would wait in vain for a reply that a race, not the job under test, lost.
     */
    public static void freshServer() {
        AsyncHttpClient.allowRetryExceptionClass(InterruptedIOException.class);
        drainReplies();
        BackendServer.start();
        BackendServer.reset();
    }

    /** Lets the replies still on their way in (the app's shared HTTP client outlives a screen) reach their screens. */
    public static void drainReplies() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) ((AsyncHttpClient) ReflectionHelpers.getStaticField(
                HttpPostRequest.class, "client")).getThreadPool();
        long end = System.currentTimeMillis() + 10000;
        do {
            while (pool.getActiveCount() > 0 && System.currentTimeMillis() < end) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            try {
                shadowOf(Looper.getMainLooper()).idle();
            } catch (RuntimeException e) {
                // a reply to a screen of the previous test, which is gone
            }
            // a reply may have asked for more
        } while (pool.getActiveCount() > 0 && System.currentTimeMillis() < end);
    }

    /**
     * Logs in through the app's own login screen (typing the mobile and password and clicking its button), an
     * account with that role being created on the server first if it has none, and lets the start-up screen it
     * leads to fetch the rest. Returns the intent the start-up screen ends with (MainActivity's).
     */
    public static Intent loginAs(int role, String mobile, String password) {
        if (BackendServer.store().accountByMobile(mobile) == null) {
            BackendServer.store().register(role, mobile, password, role == 1 ? "医生" + mobile.substring(7) : "妈妈" + mobile.substring(7));
        }
        RuntimeEnvironment.getApplication().getSharedPreferences(Constants.APP_SET, Context.MODE_PRIVATE)
                .edit().putBoolean(Constants.AgreePolicy, true).commit();
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edt_mobile)).setText(mobile);
        ((EditText) login.findViewById(R.id.edt_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, next[0]).setup().get();
        waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        // the splash's timer runs on the looper's clock, not the network's: its requests (the IM number, the
        // related doctors) are let in as they would be during the seconds it shows
        drainReplies();
        return next[0];
    }

    /**
     * Runs the main looper, 100 ms of its clock at a time, while the server's replies arrive on worker threads,
     * until the condition holds; fails after about thirty seconds. A condition that throws (a view not filled yet)
     * counts as not met; the last such exception is the failure's cause.
     */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 30000;
        Exception last = null;
        while (true) {
            try {
                if (condition.call()) {
                    return;
                }
            } catch (Exception e) {
                last = e;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time", last);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Waits until the activity starts one of the given class (other starts are passed over). */
    public static Intent nextStarted(final Activity from, final Class<?> cls) {
        final Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent i;
            while ((i = shadowOf(from).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }
}
