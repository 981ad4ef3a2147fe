/*
 * Robolectric tests start MainActivity through Engine and feed its WebViewClient page and error
 * callbacks by hand. They check that the start page loads and that the blob bridge is added or
 * removed as pages start. They also check when the error view shows, hides and retries. The
 * helpers at the end build the error and response objects those callbacks take.
 */
package com.eltevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static com.eltevik.app.Engine.request;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class StartAndPageErrorsTest {
    private MainActivity activity;
    private WebViewClient client;

    @Before
    public void start() {
        activity = Engine.start().get();
        client = shadowOf(activity.webView).getWebViewClient();
    }

    @Test
    public void startLoadsConfiguredPageAndBridgeFollowsAllowedHttpsPages() {
        ShadowWebView web = shadowOf(activity.webView);
        // The start page is the last URL the activity loaded.
        assertEquals("https://example.com/", web.getLastLoadedUrl());
        assertNotNull(web.getJavascriptInterface(BlobBridge.JS_NAME));

        // Starting a foreign host removes the bridge, and the configured host in any letter case
        // adds it back.
        client.onPageStarted(activity.webView, "https://other.org/", null);
        assertNull(web.getJavascriptInterface(BlobBridge.JS_NAME));
        client.onPageStarted(activity.webView, "https://EXAMPLE.com/page", null);
        assertNotNull(web.getJavascriptInterface(BlobBridge.JS_NAME));
        // about:blank changes nothing: it keeps a bridge that is present and adds none when it is
        // absent.
        client.onPageStarted(activity.webView, "about:blank", null);
        assertNotNull("about:blank keeps a registered bridge", web.getJavascriptInterface(BlobBridge.JS_NAME));
        // Plain http on the configured host removes the bridge.
        client.onPageStarted(activity.webView, "http://example.com/", null);
        assertNull(web.getJavascriptInterface(BlobBridge.JS_NAME));
        client.onPageStarted(activity.webView, "about:blank", null);
        assertNull("about:blank does not add a bridge", web.getJavascriptInterface(BlobBridge.JS_NAME));
    }

    @Test
    public void mainFrameFailuresShowErrorViewAndRetryReloadsLastUrl() {
        View errorView = activity.findViewById(R.id.errorView);
        WebView web = activity.webView;
        // Gives retry a finished page URL to reload.
        client.onPageFinished(web, "https://example.com/a");

        // None of these show the error view: a failure on an image request built with false, an
        // HTTP 404 on the page, and an ERROR_UNKNOWN on the page.
        client.onReceivedError(web, request("https://example.com/img.png", false), error(WebViewClient.ERROR_HOST_LOOKUP));
        client.onReceivedHttpError(web, request("https://example.com/a", true), response(404));
        client.onReceivedError(web, request("https://example.com/a", true), error(WebViewClient.ERROR_UNKNOWN));
        assertEquals(View.GONE, errorView.getVisibility());

        // A host-lookup failure on the page request shows the error view, and a later page finish
        // does not hide it.
        client.onReceivedError(web, request("https://example.com/a", true), error(WebViewClient.ERROR_HOST_LOOKUP));
        assertEquals(View.VISIBLE, errorView.getVisibility());
        client.onPageFinished(web, "https://example.com/a");
        assertEquals("a failed load keeps the error page", View.VISIBLE, errorView.getVisibility());

        // Retry hides the error view and reloads the failed page URL.
        activity.findViewById(R.id.retryButton).performClick();
        assertEquals(View.GONE, errorView.getVisibility());
        assertEquals("https://example.com/a", shadowOf(web).getLastLoadedUrl());

        // A 503 on the page shows the error view and hides the progress bar; the next main-frame
        // start hides the error view again.
        client.onReceivedHttpError(web, request("https://example.com/a", true), response(503));
        assertEquals(View.VISIBLE, errorView.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        client.onPageStarted(web, "https://example.com/b", null);
        assertEquals("a new main-frame load hides the error page", View.GONE, errorView.getVisibility());
    }

    private static WebResourceError error(int code) {
        // Returns the given code with a description built from it.
        return new WebResourceError() {
            @Override public int getErrorCode() { return code; }
            @Override public CharSequence getDescription() { return "error " + code; }
        };
    }

    private static WebResourceResponse response(int status) {
        // Carries the status with a reason phrase, and no headers or body stream.
        return new WebResourceResponse("text/html", "utf-8", status, "Status " + status, null, null);
    }
}
