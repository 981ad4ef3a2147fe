package R;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 只观察“首次 URL”：首个 URL 出现时回调宿主一次，之后不再干预。
 */
public final class PopupDetectingWebViewClient extends WebViewClient {
    public final PopupUrlListener host;
    /**
     * Set before the listener runs and not cleared by this class, so later navigations load
     * normally.
     */
    public boolean firstUrlSeen;

    public PopupDetectingWebViewClient(PopupUrlListener host) {
        super();
        this.host = host;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        if (firstUrlSeen || webView == null) {
            return false;
        }
        firstUrlSeen = true;
        Uri uri;
        String url = null;
        // A null request or request URL still uses up the first-URL report, and the listener is
        // given null.
        if (webResourceRequest != null && (uri = webResourceRequest.getUrl()) != null) {
            url = uri.toString();
        }
        return host.onPopupFirstUrl(webView, url);
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        super.onPageStarted(webView, url, favicon);
        if (firstUrlSeen || webView == null) {
            return;
        }
        firstUrlSeen = true;
        // The listener's answer is ignored here because the page load has already started.
        host.onPopupFirstUrl(webView, url);
    }
}
