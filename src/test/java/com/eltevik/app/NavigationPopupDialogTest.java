/*
 * Robolectric tests start MainActivity and drive its WebViewClient and WebChromeClient by hand.
 * They check which links stay in the WebView, which go out as intents and which are dropped, and
 * how failed launches fall back. They also cover the UrlPolicy decisions behind this, how
 * window.open popups are adopted or discarded, and how page dialogs and permission requests are
 * answered. Started intents are read from the activity's shadow in launch order, each read
 * consuming one, so a null read proves nothing further was launched. Idling the main looper is
 * what lets posted work such as view destruction and dialog callbacks run.
 */
package com.eltevik.app;

import static com.eltevik.app.Engine.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.time.Duration;

import kotlin.collections.SetsKt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NavigationPopupDialogTest {
    private MainActivity activity;
    /**
     * Queue of activities started by the app; each getNextStartedActivity call pops one.
     */
    private ShadowActivity launched;
    private WebViewClient client;
    private WebChromeClient chrome;

    @Before
    public void start() {
        activity = Engine.start().get();
        launched = shadowOf(activity);
        // Both clients come from the first WebView, and these fields keep pointing at them after a
        // popup replaces that view.
        client = shadowOf(activity.webView).getWebViewClient();
        chrome = shadowOf(activity.webView).getWebChromeClient();
    }

    private boolean route(String url) {
        // True means the app took the link, opening it elsewhere or dropping it; false means the
        // WebView loads it.
        return client.shouldOverrideUrlLoading(activity.webView, request(url, true));
    }

    /** With checkActivities on, only an installed browser handles https links. */
    private void onlyBrowserInstalled() {
        // With activity checks on, starting an intent that no registered activity matches throws
        // ActivityNotFoundException instead of being recorded.
        shadowOf(activity.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("org.browser", "org.browser.Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        // The filter takes https only, so http links, custom schemes and intent targets find no
        // handler.
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    @Test
    public void linksLoadInAppGoOutsideOrAreBlocked() {
        // Starting a page on a host outside the configured one drops the bridge first, so the next
        // assertion shows that routing an allowed link registers it again.
        client.onPageStarted(activity.webView, "https://other.org/", null);
        assertFalse(route("https://example.com/next"));
        assertNull(launched.getNextStartedActivity());
        assertNotNull("the bridge follows an allowed link", shadowOf(activity.webView).getJavascriptInterface(BlobBridge.JS_NAME));

        // A foreign https host, and plain http even on the configured host, go out as viewing
        // intents with the URL unchanged.
        assertTrue(route("https://other.org/x"));
        assertEquals("https://other.org/x", launched.getNextStartedActivity().getDataString());
        assertTrue(route("http://example.com/"));
        Intent view = launched.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://example.com/", view.getDataString());

        assertTrue(route("tel:10086"));
        assertEquals(Intent.ACTION_DIAL, launched.getNextStartedActivity().getAction());
        assertTrue(route("mailto:a@example.com"));
        assertEquals(Intent.ACTION_SENDTO, launched.getNextStartedActivity().getAction());
        // Each listed app scheme launches with the URL as data and the browsable category added.
        for (String app : new String[]{"weixin://dl/scan", "alipay://x", "alipays://x", "mqq://im"}) {
            assertTrue(route(app));
            Intent intent = launched.getNextStartedActivity();
            assertEquals(app, intent.getDataString());
            assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        }

        // The qr link is not opened as is but rewritten through UrlPolicy.alipayScanSchemeUrl
        // before launch.
        assertTrue(route("https://qr.alipay.com/abc"));
        assertEquals(UrlPolicy.INSTANCE.alipayScanSchemeUrl("https://qr.alipay.com/abc"),
                launched.getNextStartedActivity().getDataString());

        // An intent URL is parsed into an Intent that keeps its package but drops the component it
        // names.
        assertTrue(route("intent://scan/#Intent;scheme=weixin;package=com.tencent.mm;component=com.evil/.Steal;end"));
        Intent parsed = launched.getNextStartedActivity();
        assertEquals("com.tencent.mm", parsed.getPackage());
        assertNull("the component is cleared", parsed.getComponent());
        assertTrue(parsed.hasCategory(Intent.CATEGORY_BROWSABLE));
        // A package and scheme outside the permitted targets are still taken from the WebView but
        // open nothing, as the null check after the blocked list proves.
        assertTrue(route("intent://x#Intent;scheme=evil;package=com.evil;end"));

        // Script, data, file, content, blob, internal and ftp schemes, and the empty string, are
        // all swallowed.
        for (String blocked : new String[]{"javascript:alert(1)", "data:text/html,x", "file:///sdcard/a",
                "content://x/y", "blob:https://example.com/1", "chrome://settings", "ftp://example.com/", ""}) {
            assertTrue(route(blocked));
        }
        assertNull("blocked links open nothing", launched.getNextStartedActivity());
    }

    @Test
    public void failedLaunchesFallBackToBrowserOrToast() {
        // From here on only an https browser exists, so every app-scheme launch fails.
        onlyBrowserInstalled();
        // When the rewritten scan-scheme launch fails, the original https link goes to the browser
        // instead.
        assertTrue(route("https://qr.alipay.com/abc"));
        assertEquals("https://qr.alipay.com/abc", launched.getNextStartedActivity().getDataString());

        // The URL-encoded S.browser_fallback_url extra is decoded and opened when the target app
        // is missing.
        assertTrue(route("intent://scan/#Intent;scheme=weixin;package=com.tencent.mm;"
                + "S.browser_fallback_url=https%3A%2F%2Fexample.com%2Fget;end"));
        assertEquals("https://example.com/get", launched.getNextStartedActivity().getDataString());

        // An http fallback is refused, and the no-browser toast is shown instead.
        assertTrue(route("intent://scan/#Intent;scheme=weixin;package=com.tencent.mm;"
                + "S.browser_fallback_url=http%3A%2F%2Fexample.com%2Fget;end"));
        assertNull("only an https fallback opens", launched.getNextStartedActivity());
        assertEquals(activity.getString(R.string.msg_no_browser), ShadowToast.getTextOfLatestToast());

        // Clearing toasts makes the next toast check prove a new toast rather than the one above.
        ShadowToast.reset();
        // An app scheme with no installed handler opens nothing and shows the same toast.
        assertTrue(route("weixin://dl/scan"));
        assertNull(launched.getNextStartedActivity());
        assertEquals(activity.getString(R.string.msg_no_browser), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void policyChecksHostsBeforeAlipayAndIntentTargetsByPackageFirst() {
        // decide trims the URL and compares hosts case-insensitively. An https URL with an empty
        // host goes to the browser, schemes match regardless of case, and text without a scheme is
        // blocked.
        assertTrue(UrlPolicy.INSTANCE.decide(" https://Example.COM/a ") instanceof UrlPolicy.Decision.AllowInWebView);
        assertTrue(UrlPolicy.INSTANCE.decide("https:///nohost") instanceof UrlPolicy.Decision.OpenInBrowser);
        assertTrue(UrlPolicy.INSTANCE.decide("ABOUT:BLANK") instanceof UrlPolicy.Decision.AllowInWebView);
        assertTrue(UrlPolicy.INSTANCE.decide("relative/path") instanceof UrlPolicy.Decision.Block);
        // Allowing the qr host through AppConfig shows that the allowed-host check runs before the
        // qr rewrite.
        config.AppConfig.INSTANCE.setAllowedHosts(SetsKt.setOf("qr.alipay.com"));
        assertTrue("an allowed host loads even where it is alipay's",
                UrlPolicy.INSTANCE.decide("https://qr.alipay.com/x") instanceof UrlPolicy.Decision.AllowInWebView);

        // A known package is accepted whatever the scheme, and an unknown one is refused even with
        // a known scheme, so a non-blank package decides alone. A blank package falls back to the
        // trimmed, case-insensitive scheme, and a null package with https is refused.
        assertTrue(UrlPolicy.INSTANCE.isAllowedIntentTarget("com.tencent.mm", "tel"));
        assertFalse(UrlPolicy.INSTANCE.isAllowedIntentTarget("com.evil", "weixin"));
        assertTrue(UrlPolicy.INSTANCE.isAllowedIntentTarget(" ", " Alipays "));
        assertFalse(UrlPolicy.INSTANCE.isAllowedIntentTarget(null, "https"));
    }

    private WebView openPopup() {
        // Mimics the platform's window.open hand-off: the new WebView must be placed in the
        // transport carried by a Message bound to the main looper.
        WebView.WebViewTransport transport = activity.webView.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        message.obj = transport;
        // The arguments mean not a dialog and a user gesture; true means the app accepted the
        // window.
        assertTrue(chrome.onCreateWindow(activity.webView, false, true, message));
        return transport.getWebView();
    }

    private boolean popupFirstUrl(WebView popup, String url) {
        // Asks the popup's own client, installed by onCreateWindow, about the popup's first
        // navigation.
        return shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, request(url, true));
    }

    @Test
    public void popupWithAllowedUrlReplacesMainWebViewOthersAreRouted() {
        WebView old = activity.webView;
        ViewGroup container = activity.findViewById(R.id.webContainer);

        WebView blocked = openPopup();
        assertNull("a popup stays detached until its first URL", blocked.getParent());
        // A first URL outside the allowed host destroys the popup at once and routes the URL out
        // like any other link.
        assertTrue(popupFirstUrl(blocked, "https://other.org/ad"));
        assertTrue(shadowOf(blocked).wasDestroyCalled());
        assertEquals("https://other.org/ad", launched.getNextStartedActivity().getDataString());

        WebView popup = openPopup();
        // An allowed first URL makes the popup the activity's main WebView in the same container
        // and detaches the old view.
        assertFalse(popupFirstUrl(popup, "https://example.com/popup"));
        assertSame(popup, activity.webView);
        assertSame(container, popup.getParent());
        assertNull(old.getParent());
        // Back navigation falls back to the start page URL.
        assertEquals("https://example.com/", activity.backFallbackUrl);
        assertNotNull(shadowOf(popup).getJavascriptInterface(BlobBridge.JS_NAME));
        assertTrue(shadowOf(popup).getWebViewClient() instanceof HostWebViewClient);
        // Destroying the old view is posted rather than done during the swap, so the view lives
        // until the main looper runs.
        assertFalse(shadowOf(old).wasDestroyCalled());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the old view is destroyed on a later main-loop turn", shadowOf(old).wasDestroyCalled());
    }

    @Test
    public void popupWithoutFirstUrlIsDiscardedAfterFiveSecondsAndOnlyOneWaits() {
        WebView first = openPopup();
        WebView second = openPopup();
        // Only one popup waits at a time, and opening another destroys the waiting one.
        assertTrue("a new popup replaces the pending one", shadowOf(first).wasDestroyCalled());

        // The wait is five seconds: 4900 ms leaves the popup alive, and a further 200 ms, 5100 ms
        // in all, passes the limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertFalse(shadowOf(second).wasDestroyCalled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(shadowOf(second).wasDestroyCalled());
        // The discarded popup's client is reset to a plain WebViewClient, and the popup stays
        // detached.
        assertEquals("a discarded popup no longer reports to the app",
                WebViewClient.class, shadowOf(second).getWebViewClient().getClass());
        assertNull(second.getParent());
    }

    /**
     * Receives the JsResult when the page's dialog is answered, so result holds it for later
     * checks.
     */
    private static final class Answer implements JsResult.ResultReceiver {
        JsResult result;

        @Override
        public void onJsResultComplete(JsResult result) {
            this.result = result;
        }
    }

    private static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(int button) {
        latestDialog().getButton(button).performClick();
        // Idling runs the dialog's posted click and dismiss work before the test reads the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pageDialogsConfirmCancelAndPromptWithText() {
        WebView web = activity.webView;
        Answer alert = new Answer();
        chrome.onJsAlert(web, "https://example.com/", "hello", new JsResult(alert));
        assertEquals("hello", shadowOf(latestDialog()).getMessage());
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(alert.result.getResult());

        JsResult refused = new JsResult(new Answer());
        chrome.onJsConfirm(web, "https://example.com/", "sure?", refused);
        // The negative button of a confirm cancels its result rather than confirming false.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shadowOf(refused).wasCancelled());
        Answer confirmed = new Answer();
        chrome.onJsConfirm(web, "https://example.com/", "sure?", new JsResult(confirmed));
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(confirmed.result.getResult());

        Answer prompt = new Answer();
        chrome.onJsPrompt(web, "https://example.com/", "name?", "def", new JsPromptResult(prompt));
        // The prompt dialog's view is a FrameLayout whose first child is the EditText, prefilled
        // with the page's default text.
        EditText field = (EditText) ((FrameLayout) shadowOf(latestDialog()).getView()).getChildAt(0);
        assertEquals("def", field.getText().toString());
        field.setText("typed");
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("typed", ((JsPromptResult) prompt.result).getStringResult());

        JsPromptResult promptRefused = new JsPromptResult(new Answer());
        // A null default text is accepted, and refusing still cancels the result.
        chrome.onJsPrompt(web, "https://example.com/", "name?", null, promptRefused);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shadowOf(promptRefused).wasCancelled());

        boolean[] denied = {false};
        // A page request for video capture is denied; grant throws, so any grant fails the test.
        chrome.onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse("https://example.com/"); }
            @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
            @Override public void grant(String[] resources) { throw new AssertionError("granted"); }
            @Override public void deny() { denied[0] = true; }
        });
        assertTrue(denied[0]);
    }

    @Test
    public void backOrTapOutsideCancelsEveryPageDialog() {
        WebView web = activity.webView;
        JsResult alert = new JsResult(new Answer());
        chrome.onJsAlert(web, "https://example.com/", "hello", alert);
        // cancel is what a back press or an outside tap triggers, and each dialog's result must
        // end cancelled rather than pending.
        latestDialog().cancel();
        JsResult confirm = new JsResult(new Answer());
        chrome.onJsConfirm(web, "https://example.com/", "sure?", confirm);
        latestDialog().cancel();
        JsPromptResult prompt = new JsPromptResult(new Answer());
        chrome.onJsPrompt(web, "https://example.com/", "name?", "x", prompt);
        latestDialog().cancel();
        // Cancel listeners are posted, so idling runs them before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        for (JsResult result : new JsResult[]{alert, confirm, prompt}) {
            assertTrue(shadowOf(result).wasCancelled());
        }
    }
}
