package com.eltevik.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebResourceRequest;

import androidx.core.content.FileProvider;

import config.AppConfig;

import java.lang.reflect.Field;

import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Plays the WebView engine's part for the tests: starts the app and builds the engine's requests. */
final class Engine {
    private Engine() {}

    /** A fresh start, reading the settings from resources as the first activity of a process does. */
    static ActivityController<MainActivity> start() {
        AppConfig.INSTANCE.setInitialized(false);
        return launch();
    }

    /**
     * Starts the activity with the settings as they stand. FileProvider keeps the roots that it
     * first resolved in a static cache, while Robolectric gives every test new app folders: the
     * cache is emptied first.
     */
    static ActivityController<MainActivity> launch() {
        return launchFrom(null);
    }

    /** As launch, recreated from a saved state when one is given. */
    static ActivityController<MainActivity> launchFrom(Bundle savedState) {
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        return savedState == null ? controller.setup() : controller.setup(savedState);
    }

    /** Runs the main looper until done holds, while the app's worker threads go on; 15 s at most. */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
