package R;

import android.webkit.WebView;

/**
 * PopupDetectingWebViewClient 的回调端；返回值用作 shouldOverrideUrlLoading 的结果。
 */
public interface PopupUrlListener {
    boolean onPopupFirstUrl(WebView popupWebView, String url);
}
