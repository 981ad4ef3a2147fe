/*
 * Receives the events HostWebViewClient reports: main-frame start, finish and failures, loss of
 * the renderer, and each navigation decision made by UrlPolicy.
 */
package com.eltevik.app;

import android.webkit.WebView;

public abstract interface PageListener {
    
    public abstract void onMainFrameStarted(WebView view, String url);
    
    public abstract void onMainFrameFinished(String url);
    
    public abstract void onMainFrameLoadFailed();
    
    public abstract void onMainFrameHttpFailed(int statusCode);
    
    public abstract void onRendererGone();
    
    public abstract void onNavigationAllowed(WebView view, String url);
    
    public abstract void onBlockedNavigation(UrlPolicy.Decision decision);
}
