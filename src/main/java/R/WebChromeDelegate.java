package R;

import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.eltevik.app.R;

/**
 * onCreateWindow 先向宿主申请 popup 视窗，再通过 WebViewTransport 把它交给引擎；
 * 拿不到时返回 false，拒绝弹窗。
 */
public final class WebChromeDelegate extends WebChromeClient {
    public final PopupHost host;

    public WebChromeDelegate(PopupHost host) {
        super();
        this.host = host;
    }

    @Override
    public boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // Both a message and a WebViewTransport in its obj are needed; without either there is
        // nowhere to put a new WebView, so the popup is refused before the host is asked.
        Object transport = resultMsg != null ? resultMsg.obj : null;
        WebView.WebViewTransport webViewTransport = transport instanceof WebView.WebViewTransport
                ? (WebView.WebViewTransport) transport : null;
        if (resultMsg == null || webViewTransport == null) {
            return false;
        }
        WebView localPopupWebView = host.obtainPopupWebView();
        if (localPopupWebView == null) {
            return false;
        }
        try {
            // The WebView is set on the transport before sendToTarget, because the message is what
            // carries the transport back.
            webViewTransport.setWebView(localPopupWebView);
            resultMsg.sendToTarget();
            return true;
        } catch (Throwable th) {
            Log.w("ShellChrome", "onCreateWindow failed", th);
            host.discardPopupWebView(localPopupWebView);
            return false;
        }
    }

    @Override
    public void onProgressChanged(WebView webView, int newProgress) {
        host.onProgress(newProgress);
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        if (request != null) {
            request.deny();
        }
    }

    @Override
    public boolean onJsAlert(WebView webView, String url, String message, JsResult result) {
        Context activity = host.activity();
        if (activity == null) {
            if (result != null) {
                result.cancel();
            }
            return true;
        }
        // With an activity but no result, nothing is shown and true is still returned.
        if (result == null) {
            return true;
        }
        // The OK button confirms through kind 2, and back or outside taps cancel through kind 1;
        // the label comes from permission_allow.
        new AlertDialog.Builder(activity).setMessage(message != null ? message : "")
                .setPositiveButton(activity.getString(R.string.permission_allow), new JsResultClickListener(result, 2))
                .setOnCancelListener(new JsResultCancelListener(result, 1)).setCancelable(true).show();
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView webView, String url, String message, JsResult result) {
        Context activity = host.activity();
        if (activity == null) {
            if (result != null) {
                result.cancel();
            }
            return true;
        }
        if (result == null) {
            return true;
        }
        // The positive button confirms and the negative button cancels through kinds 0 and 1;
        // dismissal cancels through JsResultCancelListener kind 0.
        new AlertDialog.Builder(activity).setMessage(message != null ? message : "")
                .setPositiveButton(activity.getString(R.string.permission_allow), new JsResultClickListener(result, 0))
                .setNegativeButton(activity.getString(R.string.permission_deny), new JsResultClickListener(result, 1))
                .setOnCancelListener(new JsResultCancelListener(result, 0)).setCancelable(true).show();
        return true;
    }

    @Override
    public boolean onJsPrompt(WebView webView, String url, String message, String defaultValue, JsPromptResult result) {
        Context activity = host.activity();
        if (activity == null) {
            if (result != null) {
                result.cancel();
            }
            return true;
        }
        if (result == null) {
            return true;
        }
        FrameLayout frameLayout = new FrameLayout(activity);
        // The margin is 20 dp converted to pixels and truncated. At density 2.0 the field gets 40
        // px side margins and 20 px at the top.
        int margin = (int) (20 * activity.getResources().getDisplayMetrics().density);
        EditText editText = new EditText(activity);
        editText.setText(defaultValue != null ? defaultValue : "");
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setSingleLine(true);
        Editable text = editText.getText();
        // Puts the cursor after the default text so typing appends; with empty text it sits at 0.
        editText.setSelection(text != null ? text.length() : 0);
        editText.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(margin, margin / 2, margin, 0);
        frameLayout.addView(editText, layoutParams);
        // The positive button confirms with the field's text, while the negative button and
        // dismissal cancel the JsPromptResult, so every way out settles the prompt.
        new AlertDialog.Builder(activity).setMessage(message != null ? message : "").setView(frameLayout)
                .setPositiveButton(activity.getString(R.string.permission_allow), new JsPromptConfirmListener(result, editText, 0))
                .setNegativeButton(activity.getString(R.string.permission_deny), new JsResultClickListener(result, 3))
                .setOnCancelListener(new JsPromptCancelListener(0, result)).setCancelable(true).show();
        return true;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        // Without a callback nothing can be answered, so the chooser is declined with false.
        if (filePathCallback == null) {
            return false;
        }
        try {
            host.launchFileChooser(fileChooserParams, filePathCallback);
            return true;
        } catch (Throwable th) {
            Log.w("ShellChrome", "launchFileChooser failed", th);
            // When the launch fails, the callback receives null, resolving the pending request as
            // no file chosen, and then false is returned.
            filePathCallback.onReceiveValue(null);
            return false;
        }
    }
}
