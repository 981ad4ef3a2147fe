/*
 * MainActivity's back behaviour on its OnBackPressedDispatcher: the WebView goes back while it
 * can, then the back fallback URL left by a promoted popup loads once, then the first press arms
 * exit for 2000 ms and a second press within that window finishes the activity.
 */
package browser;

import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import R.MainActivityExitRunnable;

import com.eltevik.app.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class BackNavigationCallback extends OnBackPressedCallback {
    public final MainActivity mainActivity;

    public BackNavigationCallback(MainActivity activity) {
        super(true);
        this.mainActivity = activity;
    }

    @Override
    public final void handleOnBackPressed() {
        WebView webView = mainActivity.webView;
        if (webView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("webView");
            throw null;
        } else if (webView.canGoBack()) {
            WebView currentWebView = mainActivity.webView;
            if (currentWebView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("webView");
                throw null;
            }
            currentWebView.goBack();
        } else {
            String fallbackUrl = mainActivity.backFallbackUrl;
            if (fallbackUrl != null) {
                // The fallback URL is cleared before loading, so it is used at most
                // once.
                mainActivity.backFallbackUrl = null;
                mainActivity.loadUrl(fallbackUrl);
            } else if (mainActivity.exitArmed) {
                setEnabled(false);
                mainActivity.finish();
            } else {
                // The first press with nothing to go back to only arms exit, shows a
                // toast and schedules a task on the main handler 2000 ms later.
                mainActivity.exitArmed = true;
                String message = mainActivity.getString(com.eltevik.app.R.string.back_exit_toast);
                Intrinsics.checkNotNullExpressionValue(message, "getString(...)");
                mainActivity.toast(message);
                mainActivity.mainHandler.postDelayed(new MainActivityExitRunnable(mainActivity, 2), MainActivity.EXIT_WINDOW_MS);
            }
        }
    }
}
