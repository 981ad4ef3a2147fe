/*
 * Builds MainActivity through its full Robolectric lifecycle with setup() and prints what the
 * start screen holds. It reports the URL the WebView last loaded, whether the progress bar and
 * error view are visible, and whether a JavaScript interface is registered under
 * BlobBridge.JS_NAME. It asserts nothing and only reports state.
 */
package com.eltevik.app;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app in Robolectric and prints what its screen holds: mvn test -Dtest=StartScreen */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {
    @Test
    public void show() {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            ShadowWebView web = shadowOf(activity.webView);
            System.out.println("WebView loads:  " + web.getLastLoadedUrl());
            System.out.println("progress bar:   " + shown(activity.findViewById(R.id.progressBar)));
            System.out.println("error view:     " + shown(activity.findViewById(R.id.errorView)));
            System.out.println("page bridge " + BlobBridge.JS_NAME + ": "
                    + (web.getJavascriptInterface(BlobBridge.JS_NAME) != null ? "added" : "not added"));
        }
    }

    /**
     * Only View.VISIBLE counts as shown, so both INVISIBLE and GONE print hidden.
     */
    private static String shown(View view) {
        return view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
