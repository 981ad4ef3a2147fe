/*
 * Handles WebView callbacks for a PageListener and filters them first. Only main-frame errors are
 * passed on, HTTP errors only for status 500 and above, and every link navigation is checked with
 * UrlPolicy.decide to either let the WebView load it or block it.
 */
package com.eltevik.app;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class HostWebViewClient extends WebViewClient {
    private final PageListener listener;
    
    public HostWebViewClient(PageListener host) {
        super();
        listener = host;
    }
    
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Started events with a null view are dropped, because the listener needs a WebView.
        if (view != null) {
            listener.onMainFrameStarted(view, url);
        }
    }
    
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        listener.onMainFrameFinished(url);
    }
    
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (request != null && request.isForMainFrame()) {
            // Main-frame errors reporting ERROR_UNKNOWN are ignored, and errors from subresources
            // never reach the listener.
            if (error != null && error.getErrorCode() == WebViewClient.ERROR_UNKNOWN) {
                return;
            }
            listener.onMainFrameLoadFailed();
        }
    }
    
    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
        if (request != null && request.isForMainFrame() && response != null) {
            int statusCode = response.getStatusCode();
            // Only server errors count as a failed page load.
            if (statusCode >= 500) {
                listener.onMainFrameHttpFailed(statusCode);
            }
        }
    }
    
    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        listener.onRendererGone();
        // Returning true tells the WebView that the app handled the renderer crash, so the app
        // process is not killed along with it.
        return true;
    }
    
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri;
        String url;
        // A missing request or URL still goes to UrlPolicy.decide, as a null url.
        if (request != null && (uri = request.getUrl()) != null) {
            url = uri.toString();
        } else {
            url = null;
        }
        UrlPolicy.Decision decision = UrlPolicy.INSTANCE.decide(url);
        if (decision instanceof UrlPolicy.Decision.AllowInWebView) {
            if (view != null) {
                listener.onNavigationAllowed(view, url);
            }
            // Returning false lets the WebView load the URL itself.
            return false;
        }
        listener.onBlockedNavigation(decision);
        // Returning true cancels the load; the listener receives the decision so the host can
        // react to it.
        return true;
    }
}
