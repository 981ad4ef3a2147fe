package R;

import android.app.Activity;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * WebChromeDelegate 的宿主回调：提供 Activity、popup WebView、加载进度与文件选择器。
 */
public interface PopupHost {
    Activity activity();

    WebView obtainPopupWebView();

    void discardPopupWebView(WebView popupWebView);

    void onProgress(int progress);

    void launchFileChooser(WebChromeClient.FileChooserParams params,
                           ValueCallback<Uri[]> callback);
}
