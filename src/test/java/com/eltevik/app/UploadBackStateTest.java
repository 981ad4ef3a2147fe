/*
 * Robolectric tests of MainActivity's page file chooser, back navigation, state saving across
 * recreation, renderer-crash recovery and window-inset padding. Before each test a fresh activity
 * is built through Engine.start(). choose() drives the chrome client's onShowFileChooser and
 * clicks a row in the dialog it opens, and answer() feeds a result back to the intent the activity
 * started. Both idle the main looper so posted work runs before the assertions. Page records each
 * value the page callback receives, so tests can check that each request is answered exactly once.
 */
package com.eltevik.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UploadBackStateTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Shadow of the activity, used to take the next intent started for result and to deliver
     * results back to it.
     */
    private ShadowActivity launched;

    @Before
    public void start() {
        controller = Engine.start();
        activity = controller.get();
        launched = shadowOf(activity);
    }

    /** Records every answer that the page's file input receives. */
    private static final class Page implements ValueCallback<Uri[]> {
        /**
         * Holds one entry per onReceiveValue call, and a null entry is a cancelled or empty
         * answer. The list size therefore shows how many times the page was answered.
         */
        final List<Uri[]> answers = new ArrayList<>();

        @Override
        public void onReceiveValue(Uri[] value) {
            answers.add(value);
        }
    }

    /**
     * Only mode and accept types are set; title, filename hint and the default intent are null and
     * capture is off, so the activity must build its own intents from the accept types.
     */
    private static WebChromeClient.FileChooserParams params(int mode, String... accept) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return mode; }
            @Override public String[] getAcceptTypes() { return accept; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    /**
     * Asserts that the client claims the request by returning true. Item is the dialog row to
     * click, where tests use 0 for the camera and 1 for files. A negative item leaves the dialog
     * open so the caller can cancel it or open a second request over it.
     */
    private Page choose(int item, WebChromeClient.FileChooserParams params) {
        Page page = new Page();
        assertTrue(shadowOf(activity.webView).getWebChromeClient().onShowFileChooser(activity.webView, page, params));
        if (item >= 0) {
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
            // Idling lets the click's posted work start the activity for result before the caller
            // reads it.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return page;
    }

    private void answer(ShadowActivity.IntentForResult request, int code, Intent data) {
        // Delivers the result keyed by the original intent, as if the launched activity had
        // finished, so it reaches the matching request.
        launched.receiveResult(request.intent, code, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void filesPickerSendsAcceptedTypesAndReturnsPickedUris() {
        Page page = choose(1, params(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, ".PDF", "image/png", " "));
        ShadowActivity.IntentForResult request = launched.getNextStartedActivityForResult();
        // The started intent wraps the real picker in EXTRA_INTENT, as a chooser intent does.
        Intent picker = request.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("*/*", picker.getType());
        assertArrayEquals(new String[]{"application/pdf", "image/png"}, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        Uri a = Uri.parse("content://docs/a");
        Uri b = Uri.parse("content://docs/b");
        // The data URI is set but must be ignored: when clip data is present, the answer lists the
        // clip items a and b in their order.
        Intent picked = new Intent().setData(Uri.parse("content://docs/ignored"));
        picked.setClipData(new ClipData("files", new String[]{"*/*"}, new ClipData.Item(a)));
        picked.getClipData().addItem(new ClipData.Item(b));
        answer(request, Activity.RESULT_OK, picked);
        assertEquals(1, page.answers.size());
        assertArrayEquals(new Uri[]{a, b}, page.answers.get(0));

        // The bare png accept type resolves to image/png, which becomes the picker type since it
        // is the only one, and single mode turns multiple selection off.
        Page single = choose(1, params(WebChromeClient.FileChooserParams.MODE_OPEN, "png"));
        request = launched.getNextStartedActivityForResult();
        Intent onePicker = request.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", onePicker.getType());
        assertFalse(onePicker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
        answer(request, Activity.RESULT_OK, new Intent().setData(a));
        assertArrayEquals(new Uri[]{a}, single.answers.get(0));

        Page cancelled = choose(1, params(WebChromeClient.FileChooserParams.MODE_OPEN, "*/*", ".pdf"));
        request = launched.getNextStartedActivityForResult();
        assertEquals("*/*", ((Intent) request.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        answer(request, Activity.RESULT_CANCELED, null);
        assertEquals(1, cancelled.answers.size());
        assertNull(cancelled.answers.get(0));
    }

    @Test
    public void cameraHandsOverOnlyAWrittenCapture() throws Exception {
        // Row 0 is the camera; the capture URI must point into the file provider's captures path
        // with a capture_ file name.
        Page page = choose(0, params(WebChromeClient.FileChooserParams.MODE_OPEN, "image/*"));
        ShadowActivity.IntentForResult request = launched.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(output.toString().startsWith("content://com.eltevik.app.fileprovider/captures/capture_"));
        // Writes three bytes to the cache file behind that URI so the capture exists with content.
        // The result intent is null because the camera writes to EXTRA_OUTPUT instead of returning
        // data.
        File capture = new File(new File(activity.getCacheDir(), "captures"), output.getLastPathSegment());
        Files.write(capture.toPath(), new byte[]{1, 2, 3});
        answer(request, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{output}, page.answers.get(0));

        // Here nothing is written to the capture file, so even RESULT_OK must answer null.
        Page empty = choose(0, params(WebChromeClient.FileChooserParams.MODE_OPEN));
        answer(launched.getNextStartedActivityForResult(), Activity.RESULT_OK, null);
        assertNull("nothing was written", empty.answers.get(0));
    }

    @Test
    public void everyRequestIsAnsweredOnceAndLateResultsClearStaleInputs() {
        // The dialog is left open and then cancelled; dismissing it must still answer the page
        // once, with null.
        Page dismissed = choose(-1, params(WebChromeClient.FileChooserParams.MODE_OPEN));
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, dismissed.answers.size());
        assertNull(dismissed.answers.get(0));

        Page old = choose(1, params(WebChromeClient.FileChooserParams.MODE_OPEN));
        ShadowActivity.IntentForResult oldRequest = launched.getNextStartedActivityForResult();
        // Opening a second chooser while the first picker is still out answers the old callback
        // with null straight away.
        Page newer = choose(-1, params(WebChromeClient.FileChooserParams.MODE_OPEN));
        assertEquals(1, old.answers.size());
        assertNull("a newer request answers the old one with null", old.answers.get(0));
        // The late result for the old request must reach neither page: old stays at one answer and
        // newer stays unanswered. The WebView is instead sent a script naming input[type=file].
        answer(oldRequest, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/late")));
        assertEquals(1, old.answers.size());
        assertTrue(newer.answers.isEmpty());
        assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript().contains("input[type=file]"));

        // checkActivities(true) makes starting an activity that no app resolves throw. Choosing
        // the camera row therefore hits the failure path, which shows the capture-failed toast and
        // answers the newer page with null.
        shadowOf(activity.getApplication()).checkActivities(true);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.msg_capture_failed), ShadowToast.getTextOfLatestToast());
        assertEquals("a missing camera app answers null", 1, newer.answers.size());
        assertNull(newer.answers.get(0));
    }

    /**
     * Goes through the dispatcher so the activity's registered back callback handles the press.
     */
    private void back() {
        activity.getOnBackPressedDispatcher().onBackPressed();
    }

    @Test
    public void backGoesBackThenToFallbackThenExitsOnSecondPress() {
        WebView web = activity.webView;
        // Back runs in three stages: WebView history first, then a one-shot fallback URL, then a
        // double press to exit.
        shadowOf(web).setCanGoBack(true);
        back();
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        shadowOf(web).setCanGoBack(false);
        activity.backFallbackUrl = "https://example.com/before-popup";
        back();
        assertEquals("https://example.com/before-popup", shadowOf(web).getLastLoadedUrl());
        assertNull("the fallback loads once", activity.backFallbackUrl);

        back();
        assertEquals(activity.getString(R.string.back_exit_toast), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // Idling 2000 ms lets the exit window expire. The next press only arms it again, and the
        // press after that finishes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertFalse("the exit window has closed", activity.exitArmed);
        back();
        assertFalse(activity.isFinishing());
        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreationKeepsUrlHistoryFallbackAndStorageFlag() {
        WebView web = activity.webView;
        // onPageFinished records the current URL for saved state, and the two history entries make
        // canGoBack true once the state is restored.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://example.com/deep");
        shadowOf(web).pushEntryToHistory("https://example.com/");
        shadowOf(web).pushEntryToHistory("https://example.com/deep");
        activity.backFallbackUrl = "https://example.com/fallback";
        controller.recreate();
        MainActivity again = controller.get();
        assertNotSame(activity, again);
        assertEquals("https://example.com/deep", again.webView.getUrl());
        assertTrue("the back-forward state is restored", again.webView.canGoBack());
        assertEquals("https://example.com/fallback", again.backFallbackUrl);

        // Builds saved state by hand with the keys the activity reads, including a parked blob
        // download. A fresh activity is then launched from it instead of from a recreation.
        Bundle saved = new Bundle();
        saved.putString("hao858.state.url", "https://example.com/x");
        saved.putBoolean("hao858.state.storage.denied", true);
        saved.putString("hao858.state.pending.kind", "BLOB");
        saved.putString("hao858.state.pending.url", "blob:https://example.com/saved");
        saved.putString("hao858.state.pending.mime", "image/png");
        ActivityController<MainActivity> restored = Engine.launchFrom(saved);
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadowOf(restored.get().webView).getLastEvaluatedJavascript();
        // The blob URL appears in the evaluated script with each slash escaped as \/, as in a JSON
        // string literal.
        assertTrue("the parked download runs", script.contains("blob:https:\\/\\/example.com\\/saved"));
        Bundle out = new Bundle();
        // The storage-denied flag read at launch must be written back out on the next save.
        restored.saveInstanceState(out);
        assertTrue(out.getBoolean("hao858.state.storage.denied"));
    }

    @Test
    public void rendererCrashRebuildsAttachedWebViewAndReloads() {
        WebView dead = activity.webView;
        shadowOf(dead).getWebViewClient().onPageFinished(dead, "https://example.com/last");
        // The client must return true for a crashed renderer. It must also destroy the dead
        // WebView and place a new one with the same id in the same container. The new one reloads
        // the last finished URL and gets the clients, JavaScript, the user agent tag and the page
        // bridge again.
        assertTrue(shadowOf(dead).getWebViewClient().onRenderProcessGone(dead, new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        }));
        WebView fresh = activity.webView;
        assertNotSame(dead, fresh);
        assertTrue(shadowOf(dead).wasDestroyCalled());
        assertSame(activity.findViewById(R.id.webContainer), fresh.getParent());
        assertEquals(R.id.webView, fresh.getId());
        assertEquals("https://example.com/last", shadowOf(fresh).getLastLoadedUrl());
        assertTrue(shadowOf(fresh).getWebViewClient() instanceof HostWebViewClient);
        assertEquals("WebChromeDelegate", shadowOf(fresh).getWebChromeClient().getClass().getSimpleName());
        assertTrue(fresh.getSettings().getJavaScriptEnabled());
        assertTrue(fresh.getSettings().getUserAgentString().contains("Hao858App/1.0.0"));
        assertTrue(shadowOf(fresh).getJavascriptInterface(BlobBridge.JS_NAME) != null);
    }

    @Test
    public void insetsPadWebAreaErrorViewAndProgressBar() {
        View root = activity.findViewById(R.id.rootView);
        // System bars are 10/50/20/30 and the keyboard is 400 px. The web container's bottom
        // padding takes the larger ime value, 400, instead of 30.
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(10, 50, 20, 30))
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 400))
                .build();
        ViewCompat.dispatchApplyWindowInsets(root, insets);
        ViewGroup web = activity.findViewById(R.id.webContainer);
        assertArrayEquals(new int[]{10, 50, 20, 400}, padding(web));
        // The error view adds a 32 dp minimum converted to pixels with the screen density. At
        // density 1.0 that is 32, giving padding 42, 82, 52 and 432.
        int min = Math.round(32 * activity.getResources().getDisplayMetrics().density);
        assertArrayEquals(new int[]{min + 10, min + 50, min + 20, min + 400}, padding(activity.findViewById(R.id.errorView)));
        // The progress bar takes the side bars as padding and the top bar as a top margin, which
        // keeps it below the status area.
        View progress = activity.findViewById(R.id.progressBar);
        assertEquals(10, progress.getPaddingLeft());
        assertEquals(20, progress.getPaddingRight());
        assertEquals(50, ((FrameLayout.LayoutParams) progress.getLayoutParams()).topMargin);
    }

    /**
     * The order is left, top, right, bottom, matching the expected arrays.
     */
    private static int[] padding(View view) {
        return new int[]{view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom()};
    }
}
