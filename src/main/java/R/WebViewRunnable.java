package R;

import android.webkit.WebView;

import com.eltevik.app.MainActivity;

public final class WebViewRunnable implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final WebView webView;

    public WebViewRunnable(MainActivity activity, WebView webView, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.webView = webView;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                MainActivity.onPromotedPopupDestroy(activity, this.webView);
                break;
            default:
                MainActivity.onPopupWebViewTimeout(activity, this.webView);
                break;
        }
    }
}
