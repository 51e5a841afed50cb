package com.galnofen.khuranatravels;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import bookingstub.BookingServer;

/** Starts the stand-in server for a test and lets the screens' requests finish. */
public final class TestSupport {

    private TestSupport() {
    }

    /** A fresh stand-in on a free port; the app's WebService is pointed at it. */
    public static BookingServer startServer() {
        BookingServer server = BookingServer.start(0);
        System.setProperty("webservice.url", server.url());
        return server;
    }

    /** Points the app at a port where nothing listens. */
    public static void noServer() {
        System.setProperty("webservice.url", "http://127.0.0.1:9/Service.asmx");
    }

    /** Runs the main looper until the condition holds (the screens' tasks post their results). */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the activity to start another screen and returns that intent. */
    public static Intent nextStarted(Activity activity) {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }
}
