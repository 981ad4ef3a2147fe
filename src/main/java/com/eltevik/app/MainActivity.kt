/*
 * Runs the app's single screen: a full-window WebView browser that loads a configured start page
 * and handles everything the page cannot do itself. MainActivity implements the host interfaces
 * and passes itself into the WebView and chrome clients, the popup client and the back-press
 * callback, which call back into it for progress, errors, navigation decisions, popups and file
 * choosing. Downloads go from the WebView's download listener through a storage-permission gate to
 * either an in-page blob reader that reports through a JavaScript bridge or an https download. A
 * separate thread fetches a version manifest and, after the user agrees, downloads, verifies and
 * installs a new APK. All UI state lives on the main thread; the background threads post results
 * back through mainHandler.
 */
package com.eltevik.app

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.MimeTypeMap
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import browser.BackNavigationCallback
import R.DialogActionListener
import R.DownloadError
import R.DownloadFailure
import R.DownloadFile
import R.DownloadKind
import R.DownloadResult
import R.DownloadSuccess
import R.DownloadUtils
import R.HttpsDownloadTask
import R.JsPromptCancelListener
import R.JsPromptConfirmListener
import R.MainActivityCallback
import R.MainActivityClickListener
import R.MainActivityExitRunnable
import R.MainActivityRunnable
import R.PendingDownload
import R.PopupDetectingWebViewClient
import R.PopupHost
import R.PopupUrlListener
import R.RemoteVersion
import R.WebChromeDelegate
import R.WebViewRunnable

import config.AppConfig

import support.MediaSaver

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

import org.json.JSONObject

/**
 * Owns one current main WebView in webContainer, which can be swapped out. A popup WebView can be
 * promoted to replace it, and after a renderer crash a new one is built. Every field that refers
 * to "the" WebView therefore means whichever view is current at the time of the call.
 */
class MainActivity : AppCompatActivity(), PageListener, PopupHost, PopupUrlListener {

    /**
     * These views come from activity_main.xml and are bound in onCreate right after
     * setContentView, so no method may touch them before that point.
     */
    private lateinit var rootView: View
    private lateinit var webContainer: FrameLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var errorView: View

    /** 当前主 WebView。弹窗被上提后会替换它，旧的延迟销毁。 */
    lateinit var webView: WebView
    /**
     * Main-looper handler used for popup timeouts, deferred WebView destruction, update progress
     * and results posted from worker threads; onDestroy removes every callback queued on it.
     */
    @JvmField val mainHandler = Handler(Looper.getMainLooper())

    /**
     * One bridge instance, created on first use and shared by every WebView; syncJsBridge adds or
     * removes it under the name "Hao858Blob".
     */
    private val blobBridge by lazy { BlobBridge(this) }
    /**
     * Outcome of the last syncJsBridge call, whichever view it was made on. onMainFrameFinished
     * reads it to decide whether to inject the blob click hook.
     */
    private var jsBridgeRegistered = false

    /**
     * URL that retry, renderer recovery and state saving fall back to. loadUrl,
     * onMainFrameFinished, promotePopup and the restore paths update it.
     */
    private var lastUrl = ""
    /**
     * Set to the replaced view's URL when a popup is promoted, and kept across recreation through
     * STATE_BACK_FALLBACK; BackNavigationCallback clears it when it loads it.
     */
    @JvmField var backFallbackUrl: String? = null
    @JvmField var exitArmed = false

    /**
     * Set by either failure callback and cleared when a main-frame load starts or the user taps
     * retry. While it is set, onMainFrameFinished leaves the error page showing.
     */
    private var loadFailed = false

    /**
     * The page's file-chooser callback. Each callback must receive exactly one onReceiveValue
     * call, so every path that drops it answers null first.
     */
    private var pendingFileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Token of the current chooser request. Picker and camera copy it when they launch, and their
     * results are delivered only if the copy still equals this value.
     */
    private var pendingFileRequestToken = NO_FILE_REQUEST
    private var documentPickerToken = NO_FILE_REQUEST
    private var photoCaptureToken = NO_FILE_REQUEST
    /**
     * Absolute path of the capture file handed to the camera app; photoCaptureResult reads it back
     * to check that the file exists and is not empty.
     */
    private var pendingPhotoPath: String? = null
    /**
     * Source of request tokens. It starts at 1, so a real request never gets NO_FILE_REQUEST (0).
     */
    private var fileRequestSeq = 1L

    /**
     * A download parked while the storage permission is requested; it is also saved in the
     * instance state so it survives recreation.
     */
    private var pendingDownload: PendingDownload? = null
    /**
     * Prevents a second permission dialog while one is open. A new download only replaces
     * pendingDownload and is picked up when the result arrives.
     */
    private var storageRequestInFlight = false
    /**
     * Once denied, later downloads on pre-Q devices are refused without asking again; the flag is
     * saved in the instance state.
     */
    private var storageDenied = false

    /** 尚未收到首个 URL 的弹窗；首个 URL 到来时再决定是否上提。 */
    private var pendingPopup: WebView? = null
    /**
     * The timeout runnable posted for pendingPopup, kept so it can be removed when the popup gets
     * its first URL or is discarded.
     */
    private var pendingPopupTimeout: Runnable? = null

    /** 已被替换、等待延迟销毁的旧 WebView。 */
    private val deferredDestroy = arrayListOf<WebView>()

    /**
     * Limits the manifest check to once per activity instance; a recreated activity starts with
     * false and checks again.
     */
    private var updateChecked = false
    /**
     * True from startInAppUpdate until finishInAppUpdate; handleUpdateAction and
     * resumePendingUpdateIfAllowed refuse to start a second download while it is set.
     */
    private var updateDownloading = false
    /**
     * Update parked while the user is sent to the unknown-sources settings page; onResume picks it
     * up once installs are allowed.
     */
    private var pendingUpdate: RemoteVersion? = null

    /**
     * Written by the dialog's cancel button on the main thread and polled by the download thread
     * before each read. The volatile marker makes the write visible to that thread.
     */
    @Volatile
    private var updateCancelled = false
    /**
     * References to the progress dialog and its widgets, so that progress posted from the download
     * thread can update them; dismissUpdateProgress sets all three to null.
     */
    private var updateProgressDialog: AlertDialog? = null
    private var updateProgressBar: ProgressBar? = null
    private var updateStatusText: TextView? = null

    /**
     * The result launchers are registered as field initialisers, that is during construction,
     * because the Activity Result API only allows registration before the activity reaches
     * STARTED.
     */
    private val documentPicker =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), resultCallback(1))
    private val photoCapture =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), resultCallback(2))
    private val storagePermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission(), resultCallback<Boolean>(0))

    /** MainActivityCallback takes any result type; kind 1 and 2 expect ActivityResult, 0 a Boolean. */
    @Suppress("UNCHECKED_CAST")
    private fun <O> resultCallback(kind: Int) = MainActivityCallback(this, kind) as ActivityResultCallback<O>

    override fun onCreate(savedInstanceState: Bundle?) {
        // AppConfig is process-wide, so resources are read only by the first activity instance.
        // Hosts are trimmed, lowercased, and blank entries dropped; toSet merges duplicates, so ["
        // Example.COM ", "", "example.com"] becomes {"example.com"}.
        if (!AppConfig.initialized) {
            AppConfig.startUrl = resources.getString(R.string.hao858_start_url).trim()
            AppConfig.versionManifestUrl = resources.getString(R.string.hao858_version_manifest_url).trim()
            val rawHosts = resources.getStringArray(R.array.hao858_allowed_hosts)
            val hosts =
                rawHosts.map { it.trim().lowercase(Locale.ROOT) }
                    .filter { it.isNotEmpty() }
                    .toSet()
            AppConfig.allowedHosts = hosts
            AppConfig.initialized = true
        }
        // lastUrl gets a usable value before any view or callback exists, so a retry or save that
        // happens early still has a URL.
        val startupUrl = AppConfig.startUrl
        lastUrl = startupUrl

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        rootView = findViewById(R.id.rootView)
        webContainer = findViewById(R.id.webContainer)
        progressBar = findViewById(R.id.progressBar)
        errorView = findViewById(R.id.errorView)

        // With decor fitting switched off, content draws behind the system bars; setupEdgeToEdge
        // then pads the views from the actual insets.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        applySystemBarStyling()

        // The main WebView has to exist before the retry listener, the state-restore branch or
        // loadUrl can use it.
        webView = obtainWebView()
        setupEdgeToEdge()

        // Retry clears loadFailed first, so that the next onMainFrameFinished is allowed to hide
        // the error page.
        findViewById<View>(R.id.retryButton).setOnClickListener {
            loadFailed = false
            hideErrorPage()
            loadUrl(lastUrl)
        }

        CookieManager.getInstance().setAcceptCookie(true)

        setupBackHandling()
        // Removes APKs left in cache/updates by an earlier session before any new update check can
        // produce one.
        cleanOldUpdateFiles()
        checkForUpdateOnce()

        // On a fresh start the start page is loaded. On recreation this branch restores only plain
        // fields; onRestoreInstanceState later restores the WebView history or reloads lastUrl.
        if (savedInstanceState == null) {
            loadUrl(AppConfig.startUrl)
        } else {
            lastUrl = savedInstanceState.getString(STATE_URL) ?: AppConfig.startUrl
            backFallbackUrl = savedInstanceState.getString(STATE_BACK_FALLBACK)
            readPendingDownload(savedInstanceState)?.let { download ->
                pendingDownload = download
                // A download saved in the instance state is posted to a later main-loop message
                // instead of running during onCreate, and then goes through the normal permission
                // gate.
                mainHandler.post(MainActivityExitRunnable(this, 1))
            }
            storageDenied = savedInstanceState.getBoolean(STATE_STORAGE_DENIED, false)
        }
    }

    /**
     * Rebuilds a saved download. It returns null when the kind key is missing, when the saved name
     * no longer matches any DownloadKind, or when the URL is blank; user agent, disposition and
     * MIME type may each stay null.
     */
    private fun readPendingDownload(bundle: Bundle): PendingDownload? {
        val kindName = bundle.getString(STATE_PENDING_KIND) ?: return null
        val kind = DownloadKind.values().firstOrNull { it.name == kindName } ?: return null
        val url = bundle.getString(STATE_PENDING_URL)?.takeIf { it.isNotBlank() } ?: return null
        return PendingDownload(
            kind,
            url,
            bundle.getString(STATE_PENDING_UA),
            bundle.getString(STATE_PENDING_DISPOSITION),
            bundle.getString(STATE_PENDING_MIME)
        )
    }

    /**
     * Writes the same keys that onCreate, readPendingDownload and onRestoreInstanceState read
     * back. The live WebView URL is preferred over lastUrl, and backFallbackUrl is written only
     * when it is set.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putString(STATE_URL, webView.url ?: lastUrl)
        backFallbackUrl?.let { outState.putString(STATE_BACK_FALLBACK, it) }
        outState.putBoolean(STATE_STORAGE_DENIED, storageDenied)

        pendingDownload?.let { download ->
            outState.putString(STATE_PENDING_KIND, download.kind.name)
            outState.putString(STATE_PENDING_URL, download.url)
            outState.putString(STATE_PENDING_UA, download.userAgent)
            outState.putString(STATE_PENDING_DISPOSITION, download.contentDisposition)
            outState.putString(STATE_PENDING_MIME, download.mimeType)
        }

        // The WebView's back-forward state goes into a nested bundle of its own; views built by
        // createWebView have view-hierarchy saving disabled, so this is how their history is kept.
        val webState = Bundle()
        webView.saveState(webState)
        outState.putBundle(STATE_WEBVIEW, webState)
    }

    /**
     * Runs after onCreate's recreation branch. restoreState returns null when it cannot restore,
     * and a missing bundle also gives null; both cases fall back to loading lastUrl.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)

        lastUrl = savedInstanceState.getString(STATE_URL) ?: lastUrl

        val webState = savedInstanceState.getBundle(STATE_WEBVIEW)
        val restored = webState?.let { webView.restoreState(it) }
        if (restored == null) {
            loadUrl(lastUrl)
        } else {
            hideErrorPage()
        }
    }

    /**
     * Resumes the WebView and its timers, then retries a parked update in case the user has just
     * come back from the install-permission settings page.
     */
    override fun onResume() {
        super.onResume()
        webView.onResume()
        webView.resumeTimers()
        resumePendingUpdateIfAllowed()
    }

    /**
     * Cookies are flushed to storage before the WebView is paused. pauseTimers applies to all
     * WebViews in the process, not only this one.
     */
    override fun onPause() {
        CookieManager.getInstance().flush()
        webView.onPause()
        webView.pauseTimers()
        super.onPause()
    }

    /**
     * Queued handler work is removed first, so no popup timeout, deferred destroy, progress update
     * or update result already queued runs against a destroyed activity; the update progress
     * dialog is dismissed. Views still waiting in deferredDestroy lost their queued destroy with
     * that removal, so they are destroyed here directly.
     */
    override fun onDestroy() {
        mainHandler.removeCallbacksAndMessages(null)
        dismissUpdateProgress()
        discardPendingPopup()
        deferredDestroy.forEach { destroyWebView(it) }
        deferredDestroy.clear()
        // A pending file chooser callback is answered with null, so the page is not left waiting
        // for a result that can no longer arrive.
        cancelPendingFileChooser()
        pendingPhotoPath = null
        try {
            if (::webView.isInitialized) {
                webContainer.removeView(webView)
                webView.stopLoading()
                webView.destroy()
            }
        } catch (error: Throwable) {
            Log.w(TAG, "webView cleanup failed", error)
        }
        super.onDestroy()
    }

    // region WebView 构建与配置

    /** 复用 activity_main.xml 自带的主 WebView，没有时再创建。 */
    private fun obtainWebView(): WebView {
        // A WebView declared in the layout keeps its layout id and default save behaviour; it only
        // receives the shared configuration.
        val existing = findViewById<WebView>(R.id.webView)
        if (existing != null) {
            configureWebView(existing)
            return existing
        }
        return createWebView(attach = true)
    }

    /**
     * With attach false the view stays out of the container; popups are added only when
     * promotePopup accepts them. An attached view takes R.id.webView and asks rootView to dispatch
     * insets again.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun createWebView(attach: Boolean): WebView {
        val wv = WebView(this)
        // View-hierarchy saving is switched off for built views; onSaveInstanceState saves their
        // WebView state explicitly instead.
        wv.isSaveEnabled = false
        wv.layoutParams =
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        if (attach) {
            wv.id = R.id.webView
            webContainer.addView(wv)
            ViewCompat.requestApplyInsets(rootView)
        }
        configureWebView(wv)
        return wv
    }

    /**
     * 安全策略：
     * - 不启用文件 / 内容提供者 / 地理位置权限
     * - 关闭文件→文件的访问通道
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView(wv: WebView) {
        // Remote debugging is a process-wide static switch, turned on only when the app is built
        // with FLAG_DEBUGGABLE.
        WebView.setWebContentsDebuggingEnabled(isDebuggableBuild())

        wv.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            // With multiple windows supported, window.open and target=_blank requests go to the
            // WebChromeClient instead of loading in the same view, which is how popups reach
            // obtainPopupWebView.
            setSupportMultipleWindows(true)
            javaScriptCanOpenWindowsAutomatically = true

            // 不允许混合内容。
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

            allowFileAccess = false
            allowContentAccess = false
            @Suppress("DEPRECATION") setAllowFileAccessFromFileURLs(false)
            @Suppress("DEPRECATION") setAllowUniversalAccessFromFileURLs(false)
            setGeolocationEnabled(false)

            mediaPlaybackRequiresUserGesture = false
            useWideViewPort = true
            loadWithOverviewMode = true
            builtInZoomControls = false
            displayZoomControls = false
            // A fixed text zoom of 100 keeps the page layout independent of the system font size
            // setting.
            textZoom = 100
            cacheMode = WebSettings.LOAD_DEFAULT
            // The app's version name is appended to the WebView's default user agent; the change
            // is made once per view, so the suffix appears once.
            userAgentString = "$userAgentString Hao858App/${appVersionName()}"
        }

        // Both clients get this activity as their host. promotePopup installs new instances on the
        // view it promotes, replacing the popup client.
        wv.webViewClient = HostWebViewClient(this)
        wv.webChromeClient = WebChromeDelegate(this)

        // handleDownload 按 URL 方案分发下载。
        wv.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            handleDownload(url, userAgent, contentDisposition, mimeType)
        }

        wv.overScrollMode = View.OVER_SCROLL_NEVER
        wv.isVerticalScrollBarEnabled = true
    }

    /**
     * True when the FLAG_DEBUGGABLE bit is set in this app's ApplicationInfo flags.
     */
    private fun isDebuggableBuild(): Boolean =
        applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

    /**
     * Accepts null and views that are not in the container. The bridge is removed and the clients
     * are replaced before destroy, so late callbacks from a dying view do not reach this activity;
     * any exception is logged, so loops that call this keep going.
     */
    private fun destroyWebView(view: WebView?) {
        if (view == null) return
        try {
            webContainer.removeView(view)
            view.removeJavascriptInterface(BlobBridge.JS_NAME)
            view.stopLoading()
            view.webChromeClient = null
            view.webViewClient = WebViewClient()
            view.destroy()
        } catch (error: Throwable) {
            Log.w(TAG, "destroy webview failed", error)
        }
    }

    // endregion

    // region 网络可观测状态与导航

    fun loadUrl(url: String) {
        // The bridge is synced before loading because an added JavaScript interface only shows up
        // in pages that load after the call.
        lastUrl = url
        syncJsBridge(webView, url)
        webView.loadUrl(url)
    }

    /**
     * 只对允许域名的 https 页面注册 JS 桥；已注册时跳转到 about:blank 仍保留。
     */
    private fun syncJsBridge(view: WebView, targetUrl: String?) {
        // An unparsable URL gives a null host. Rules: an https URL whose host UrlPolicy allows
        // gets the bridge; about:blank keeps a bridge that is already registered; everything else
        // removes it. So moving from an allowed https page to about:blank keeps it, and moving to
        // an http page drops it.
        val targetHost = runCatching { (targetUrl ?: "").toUri().host }.getOrNull()
        val preserveBridgeForBlob =
            jsBridgeRegistered &&
                targetUrl != null &&
                targetUrl.equals("about:blank", ignoreCase = true)
        val shouldRegister =
            (UrlPolicy.isHttpsUrl(targetUrl) && UrlPolicy.isAllowedHost(targetHost)) ||
                preserveBridgeForBlob
        try {
            if (shouldRegister) {
                view.addJavascriptInterface(blobBridge, BlobBridge.JS_NAME)
            } else {
                view.removeJavascriptInterface(BlobBridge.JS_NAME)
            }
            // The flag is updated only after the add or remove succeeds; if that call throws, the
            // flag is reset to false.
            jsBridgeRegistered = shouldRegister
        } catch (error: Throwable) {
            jsBridgeRegistered = false
            Log.w(TAG, "js bridge registration failed", error)
        }
    }

    /**
     * Gives the clients and callbacks that receive this host an Activity to work with.
     */
    override fun activity(): Activity = this

    /**
     * The bar shows for values 0 through 99 and hides at 100 or for any value outside that range.
     */
    override fun onProgress(value: Int) {
        progressBar.progress = value
        progressBar.visibility = if (value in 0..99) View.VISIBLE else View.GONE
    }

    /**
     * A new main-frame load clears the previous failure and checks the bridge against the URL now
     * loading.
     */
    override fun onMainFrameStarted(view: WebView, url: String?) {
        loadFailed = false
        hideErrorPage()
        syncJsBridge(view, url)
    }

    /**
     * Called for navigations that the client lets through, so the bridge state follows the target
     * before the page loads.
     */
    override fun onNavigationAllowed(view: WebView, url: String?) {
        syncJsBridge(view, url)
    }

    /**
     * A blank or null URL leaves lastUrl unchanged. When the load failed, the error page stays up;
     * when no bridge is registered, the blob hook is not injected.
     */
    override fun onMainFrameFinished(url: String?) {
        if (!url.isNullOrBlank()) lastUrl = url
        progressBar.visibility = View.GONE
        if (loadFailed) return
        hideErrorPage()
        if (!jsBridgeRegistered) return
        // 拦截指向 blob: 的链接点击，改由 JS 桥保存。
        val script =
            """
            (function () {
              try {
                if (window.__hao858BlobHook) { return; }
                window.__hao858BlobHook = true;
                ${blobFetchScript()}
                document.addEventListener('click', function (ev) {
                  var node = ev.target;
                  while (node && node.tagName !== 'A') { node = node.parentNode; }
                  if (!node) { return; }
                  var href = node.getAttribute('href') || '';
                  if (href.indexOf('blob:') !== 0) { return; }
                  var name = node.getAttribute('download') || '';
                  ev.preventDefault();
                  ev.stopPropagation();
                  __save(href, name);
                }, true);
              } catch (e) { }
            })();
        """
                .trimIndent()
        // The script runs on the current main WebView, since this callback receives no view.
        webView.evaluateJavascript(script, null)
    }

    /**
     * A network-level failure of the main frame; loadFailed keeps onMainFrameFinished from hiding
     * the error page again.
     */
    override fun onMainFrameLoadFailed() {
        loadFailed = true
        showErrorPage()
    }

    /**
     * An HTTP error status on the main frame is handled like a network failure, and the status
     * code is logged.
     */
    override fun onMainFrameHttpFailed(statusCode: Int) {
        Log.w(TAG, "main frame http error $statusCode")
        loadFailed = true
        showErrorPage()
    }

    /**
     * lastUrl is read before anything else runs. Any pending popup is thrown away, the dead view
     * is destroyed, and a new attached and configured view reloads the page; the old back-forward
     * history is not carried over.
     */
    override fun onRendererGone() {
        Log.w(TAG, "render process gone, rebuilding WebView")
        val url = lastUrl
        discardPendingPopup()
        destroyWebView(webView)
        webView = createWebView(attach = true)
        hideErrorPage()
        loadUrl(url)
    }

    /**
     * The progress bar is hidden along with showing the error view, so it does not stay visible on
     * top of the error.
     */
    private fun showErrorPage() {
        progressBar.visibility = View.GONE
        errorView.visibility = View.VISIBLE
    }

    /**
     * Only hides the error view; loadFailed is left to the callers.
     */
    private fun hideErrorPage() {
        errorView.visibility = View.GONE
    }

    // endregion

    // region 后台 / 多窗口 / 弹窗 / 文件选择

    override fun obtainPopupWebView(): WebView? {
        // Returns null once the activity is finishing or destroyed. Only one popup can be pending,
        // so an earlier one is destroyed first; the new view stays detached and uses
        // PopupDetectingWebViewClient until its first URL arrives.
        if (isFinishing || isDestroyed) return null
        discardPendingPopup()
        val popupView = createWebView(attach = false)
        popupView.webViewClient = PopupDetectingWebViewClient(this)
        pendingPopup = popupView
        // 5 秒内仍未收到首个 URL 的弹窗直接丢弃。
        val timeout = WebViewRunnable(this, popupView, 1)
        pendingPopupTimeout = timeout
        mainHandler.postDelayed(timeout, POPUP_IDLE_TIMEOUT_MS)
        return popupView
    }

    override fun onPopupFirstUrl(view: WebView, url: String?): Boolean {
        // A view that is no longer the pending popup, for example one that already timed out, is
        // destroyed and its URL reported as handled.
        if (pendingPopup !== view) {
            destroyWebView(view)
            return true
        }
        cancelPopupTimeout()
        pendingPopup = null
        // Returns false only when the popup has been promoted and should go on to load the URL. In
        // every other case the view is destroyed, the decision is acted on, and true is returned.
        return when (val decision = UrlPolicy.decide(url)) {
            is UrlPolicy.Decision.AllowInWebView -> {
                promotePopup(view, url)
                false
            }
            else -> {
                destroyWebView(view)
                onBlockedNavigation(decision)
                true
            }
        }
    }

    /**
     * Three cases: the pending popup is discarded together with its timeout, the current main view
     * is left alone, and any other view is destroyed.
     */
    override fun discardPopupWebView(view: WebView) {
        if (pendingPopup === view) {
            discardPendingPopup()
            return
        }
        if (::webView.isInitialized && webView === view) {
            // 永远不会销毁当前的主视图
            return
        }
        destroyWebView(view)
    }

    /**
     * The timeout is cancelled even when no popup is pending, so a stale runnable never survives.
     */
    private fun discardPendingPopup() {
        cancelPopupTimeout()
        val popupView = pendingPopup ?: return
        pendingPopup = null
        destroyWebView(popupView)
    }

    /**
     * Safe to call when nothing is posted; the field is always cleared afterwards.
     */
    private fun cancelPopupTimeout() {
        pendingPopupTimeout?.let { mainHandler.removeCallbacks(it) }
        pendingPopupTimeout = null
    }

    /**
     * 将弹窗 WebView 提升为新的主 WebView；旧的主 WebView 推迟到主线程的下一轮再销毁。
     */
    private fun promotePopup(popupView: WebView, firstUrl: String?) {
        // The old view's URL, or lastUrl when it has none, becomes backFallbackUrl.
        val old = webView

        backFallbackUrl = old.url ?: lastUrl

        // The old view is detached and its bridge removed right away, even though destroy happens
        // later.
        webContainer.removeView(old)
        // 旧页面不再保留 Java 接口。
        old.removeJavascriptInterface(BlobBridge.JS_NAME)
        old.stopLoading()

        // The promoted view takes the main id and main-frame clients, so from now on it reports
        // progress, errors and navigation like any main WebView.
        popupView.id = R.id.webView
        popupView.webViewClient = HostWebViewClient(this)
        popupView.webChromeClient = WebChromeDelegate(this)
        webContainer.addView(popupView)

        webView = popupView
        // The bridge follows the first URL; when that URL is null, the popup's current URL is used
        // instead.
        syncJsBridge(popupView, firstUrl ?: popupView.url)

        if (!firstUrl.isNullOrBlank()) {
            lastUrl = firstUrl
        }

        ViewCompat.requestApplyInsets(rootView)

        // Destruction waits for a later main-loop message, so the call chain that is running now
        // can return first. deferredDestroy lets onDestroy still destroy the view if the activity
        // goes away before that message runs.
        deferredDestroy.add(old)
        mainHandler.post(WebViewRunnable(this, old, 0))
    }

    // endregion

    // region 导航决策与系统集成

    /**
     * UrlPolicy 的决策已经完成分类；这里只负责执行对应副作用。
     */
    override fun onBlockedNavigation(decision: UrlPolicy.Decision) {
        // AllowInWebView and Block need no action here; the other decisions each start an external
        // activity.
        when (decision) {
            // 放行与拦截在此无需额外处理。
            is UrlPolicy.Decision.AllowInWebView,
            is UrlPolicy.Decision.Block -> Unit

            is UrlPolicy.Decision.OpenInBrowser ->
                openExternal(Intent(Intent.ACTION_VIEW, decision.url.toUri()), decision.url)
            is UrlPolicy.Decision.OpenExternalApp ->
                openExternal(externalAppIntent(decision), decision.url)
            is UrlPolicy.Decision.OpenAlipayQr -> openAlipayQr(decision.url)
            is UrlPolicy.Decision.OpenIntentUri -> openIntentUri(decision.url)
        }
    }

    /**
     * tel: opens the dialer with the number filled in rather than placing a call, mailto: opens a
     * send-to composer, and any other scheme gets a browsable VIEW intent; for example "tel:123"
     * becomes ACTION_DIAL on that URI.
     */
    private fun externalAppIntent(decision: UrlPolicy.Decision.OpenExternalApp): Intent {
        val uri = decision.url.toUri()
        return when (decision.scheme) {
            "tel" -> Intent(Intent.ACTION_DIAL, uri)
            "mailto" -> Intent(Intent.ACTION_SENDTO, uri)
            else ->
                Intent(Intent.ACTION_VIEW, uri).apply {
                    addCategory(Intent.CATEGORY_BROWSABLE)
                }
        }
    }

    /**
     * First tries the scheme URL that UrlPolicy.alipayScanSchemeUrl builds from the original. If
     * that launch throws anything, the original URL is opened through openExternal instead, which
     * reports its own failures.
     */
    private fun openAlipayQr(originalUrl: String) {
        val alipayIntent =
            Intent(Intent.ACTION_VIEW, UrlPolicy.alipayScanSchemeUrl(originalUrl).toUri()).apply {
                addCategory(Intent.CATEGORY_BROWSABLE)
            }
        try {
            startActivity(alipayIntent)
        } catch (error: Throwable) {
            // 无法打开支付宝时改用原链接。
            openExternal(
                Intent(Intent.ACTION_VIEW, originalUrl.toUri()).apply {
                    addCategory(Intent.CATEGORY_BROWSABLE)
                },
                originalUrl
            )
        }
    }

    /**
     * A missing handler and any other launch error both log the URL and show the same toast;
     * catching them separately only changes the log message.
     */
    private fun openExternal(intent: Intent, originalUrl: String) {
        try {
            startActivity(intent)
        } catch (error: ActivityNotFoundException) {
            Log.w(TAG, "no activity for $originalUrl", error)
            toast(getString(R.string.msg_no_browser))
        } catch (error: Throwable) {
            Log.w(TAG, "open external failed for $originalUrl", error)
            toast(getString(R.string.msg_no_browser))
        }
    }

    /**
     * An intent: URL that cannot be parsed is logged and ignored.
     */
    private fun openIntentUri(intentUrl: String) {
        val parsed =
            try {
                Intent.parseUri(intentUrl, Intent.URI_INTENT_SCHEME)
            } catch (error: Throwable) {
                Log.w(TAG, "invalid intent uri: $intentUrl", error)
                return
            }
        // Clearing the component and selector means the parsed intent cannot name a target class
        // directly, and the BROWSABLE category restricts it to activities that accept browsable
        // intents.
        parsed.component = null
        parsed.selector = null
        parsed.addCategory(Intent.CATEGORY_BROWSABLE)

        // The fallback extra is read before the target check, but it is used only when the launch
        // itself fails.
        val fallbackUrl = parsed.getStringExtra("browser_fallback_url")

        val targetPackage = parsed.`package`
        val targetScheme = parsed.scheme
        // Intents whose package and scheme are not accepted by UrlPolicy.isAllowedIntentTarget are
        // dropped without opening anything.
        if (!UrlPolicy.isAllowedIntentTarget(targetPackage, targetScheme)) {
            Log.w(TAG, "blocked untrusted intent target pkg=$targetPackage scheme=$targetScheme")
            return
        }

        try {
            startActivity(parsed)
        } catch (error: Throwable) {
            Log.w(TAG, "open intent uri failed: $intentUrl", error)
            // Only an https fallback URL is opened in a browser; otherwise the user gets the
            // no-browser toast.
            if (!fallbackUrl.isNullOrBlank() && UrlPolicy.isHttpsUrl(fallbackUrl)) {
                openExternal(
                    Intent(Intent.ACTION_VIEW, fallbackUrl.toUri()).apply {
                        addCategory(Intent.CATEGORY_BROWSABLE)
                    },
                    fallbackUrl
                )
            } else {
                toast(getString(R.string.msg_no_browser))
            }
        }
    }

    /**
     * The callback is stored before the dialog opens, so cancelling the dialog can answer it with
     * null. Item 0 starts the camera and any other item starts the document picker with the MIME
     * types and multi-select flag taken from the page.
     */
    override fun launchFileChooser(
        params: WebChromeClient.FileChooserParams?,
        callback: ValueCallback<Array<Uri>>
    ) {
        setPendingFileCallback(callback)
        val mimeTypes = normalizeMimeTypes(params?.acceptTypes)
        val allowMultiple = params?.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE

        AlertDialog.Builder(this)
            .setTitle(R.string.ui_upload_title)
            .setItems(
                arrayOf(
                    getString(R.string.ui_upload_camera),
                    getString(R.string.ui_upload_files)
                )
            ) { _, which ->
                if (which == 0) {
                    startCameraCapture()
                } else {
                    startDocumentPicker(mimeTypes, allowMultiple)
                }
            }
            .setOnCancelListener(JsPromptCancelListener(1, this))
            .show()
    }

    /**
     * 把入参里的扩展名与 MIME 规范化后送进系统选择器。
     */
    private fun normalizeMimeTypes(accept: Array<String>?): List<String> {
        if (accept == null) return emptyList()
        val set = linkedSetOf<String>()
        for (raw in accept) {
            val value = raw.trim().lowercase(Locale.ROOT)
            if (value.isEmpty()) continue
            if (value.startsWith(".")) {
                val mapped =
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(value.removePrefix("."))
                if (!mapped.isNullOrBlank()) set.add(mapped)
            } else if (value.contains("/")) {
                set.add(value)
            } else {
                val mapped = MimeTypeMap.getSingleton().getMimeTypeFromExtension(value)
                if (!mapped.isNullOrBlank()) set.add(mapped)
            }
        }
        if (set.contains("*/*") || set.isEmpty()) return emptyList()
        return set.toList()
    }

    private fun startDocumentPicker(mimeTypes: List<String>, allowMultiple: Boolean) {
        val intent =
            Intent(Intent.ACTION_GET_CONTENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = if (mimeTypes.size == 1) mimeTypes.first() else "*/*"
                if (mimeTypes.size > 1) {
                    putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toTypedArray())
                }
                putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple)
            }
        documentPickerToken = pendingFileRequestToken
        try {
            val chooser = Intent.createChooser(intent, getString(R.string.ui_upload_picker))
            documentPicker.launch(chooser)
        } catch (error: ActivityNotFoundException) {
            Log.w(TAG, "no document picker", error)
            documentPickerToken = NO_FILE_REQUEST
            toast(getString(R.string.msg_no_file_picker))
            cancelPendingFileChooser()
        } catch (error: Throwable) {
            Log.w(TAG, "document picker failed", error)
            documentPickerToken = NO_FILE_REQUEST
            cancelPendingFileChooser()
        }
    }

    /**
     * The photo goes to a timestamped file under cache/captures. If the directory cannot be
     * created or no FileProvider URI can be made for it, the request is cancelled and the page
     * gets null.
     */
    private fun startCameraCapture() {
        val outDir = File(cacheDir, "captures")
        if (!outDir.exists() && !outDir.mkdirs()) {
            toast(getString(R.string.msg_capture_failed))
            cancelPendingFileChooser()
            return
        }
        val outFile = File(outDir, "capture_${System.currentTimeMillis()}.jpg")
        pendingPhotoPath = outFile.absolutePath

        val photoUri =
            try {
                FileProvider.getUriForFile(this, fileProviderAuthority(), outFile)
            } catch (error: Throwable) {
                Log.w(TAG, "FileProvider for capture failed", error)
                cancelPendingFileChooser()
                return
            }

        // Read and write grants are set as flags and also attached through ClipData, because the
        // output URI travels in an extra.
        val intent =
            Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                // 同时通过 ClipData 传递 URI 授权。
                clipData = ClipData.newRawUri("capture", photoUri)
            }
        photoCaptureToken = pendingFileRequestToken
        try {
            photoCapture.launch(intent)
        } catch (error: ActivityNotFoundException) {
            Log.w(TAG, "no camera app", error)
            photoCaptureToken = NO_FILE_REQUEST
            pendingPhotoPath = null
            toast(getString(R.string.msg_capture_failed))
            cancelPendingFileChooser()
        } catch (error: Throwable) {
            Log.w(TAG, "camera launch failed", error)
            photoCaptureToken = NO_FILE_REQUEST
            pendingPhotoPath = null
            cancelPendingFileChooser()
        }
    }

    /**
     * The path and token are read and then cleared before anything else. A null callback means the
     * request was superseded or cancelled, so stale file inputs on the page are reset.
     */
    private fun photoCaptureResult(result: ActivityResult) {
        val path = pendingPhotoPath
        val callback = takePendingFileCallback(photoCaptureToken)
        photoCaptureToken = NO_FILE_REQUEST
        pendingPhotoPath = null
        if (callback == null) {
            resetStaleFileInputs()
            return
        }
        val file = path?.let { File(it) }
        // Success requires RESULT_OK and a file that exists with a non-zero length; the URI is
        // then rebuilt from the path, and a failure to build it gives the page null.
        if (result.resultCode == RESULT_OK && file != null && file.exists() && file.length() != 0L) {
            val uri =
                try {
                    FileProvider.getUriForFile(this, fileProviderAuthority(), file)
                } catch (error: Throwable) {
                    Log.w(TAG, "FileProvider uri failed", error)
                    null
                }
            callback.onReceiveValue(uri?.let { arrayOf(it) })
        } else {
            callback.onReceiveValue(null)
        }
    }

    /**
     * Same token hand-off as the camera path. Any non-OK result gives null, and a result with no
     * URIs also gives null instead of an empty array.
     */
    private fun documentPickerResult(result: ActivityResult) {
        val token = documentPickerToken
        documentPickerToken = NO_FILE_REQUEST
        val callback = takePendingFileCallback(token)
        pendingPhotoPath = null
        if (callback == null) {
            resetStaleFileInputs()
            return
        }
        if (result.resultCode != RESULT_OK) {
            callback.onReceiveValue(null)
            return
        }
        val uriList = urisFromIntent(result.data)
        callback.onReceiveValue(if (uriList.isNotEmpty()) uriList.toTypedArray() else null)
    }

    /**
     * ClipData is checked first because multi-selection returns URIs there; null items are
     * skipped, and only when there is no clip is the single data URI used.
     */
    private fun urisFromIntent(intent: Intent?): List<Uri> {
        if (intent == null) return emptyList()
        val clip = intent.clipData
        if (clip != null && clip.itemCount > 0) {
            return buildList(clip.itemCount) {
                for (index in 0 until clip.itemCount) {
                    clip.getItemAt(index)?.uri?.let(::add)
                }
            }
        }
        return intent.data?.let { listOf(it) } ?: emptyList()
    }

    /**
     * Any earlier callback is answered with null, unless it is the same object, and all tokens are
     * reset before the new token is issued. If two requests get tokens 1 and 2, a late result that
     * still carries 1 is then rejected by takePendingFileCallback.
     */
    private fun setPendingFileCallback(callback: ValueCallback<Array<Uri>>) {
        val stale = pendingFileCallback
        pendingFileCallback = null
        pendingFileRequestToken = NO_FILE_REQUEST
        documentPickerToken = NO_FILE_REQUEST
        photoCaptureToken = NO_FILE_REQUEST
        if (stale != null && stale !== callback) {
            try {
                stale.onReceiveValue(null)
            } catch (error: Throwable) {
                Log.w(TAG, "superseded file callback failed", error)
            }
        }

        pendingFileCallback = callback
        pendingFileRequestToken = fileRequestSeq++
    }

    /**
     * Hands over the callback only for a live matching token and clears it at once, so each
     * callback is returned at most once.
     */
    private fun takePendingFileCallback(token: Long): ValueCallback<Array<Uri>>? {
        if (token == NO_FILE_REQUEST || token != pendingFileRequestToken) return null
        val callback = pendingFileCallback
        pendingFileCallback = null
        pendingFileRequestToken = NO_FILE_REQUEST
        return callback
    }

    /**
     * Clears every piece of chooser state before calling the callback, so a callback that throws
     * still leaves the state reset.
     */
    private fun cancelPendingFileChooser() {
        val callback = pendingFileCallback
        pendingFileCallback = null
        pendingFileRequestToken = NO_FILE_REQUEST
        documentPickerToken = NO_FILE_REQUEST
        photoCaptureToken = NO_FILE_REQUEST
        pendingPhotoPath = null
        if (callback != null) {
            try {
                callback.onReceiveValue(null)
            } catch (error: Throwable) {
                Log.w(TAG, "file chooser cancel callback failed", error)
            }
        }
    }

    /**
     * Clears the value of every file input on the current page, so an input tied to an abandoned
     * request can be used again.
     */
    private fun resetStaleFileInputs() {
        try {
            webView.evaluateJavascript(
                "(function(){try{var n=document.querySelectorAll('input[type=file]');" +
                    "for(var i=0;i<n.length;i++){n[i].value='';}}catch(e){}})();",
                null
            )
        } catch (error: Throwable) {
            Log.w(TAG, "reset file inputs failed", error)
        }
    }

    /**
     * Authority used for camera output and update APK URIs; getUriForFile throws when no provider
     * is registered under it, and both callers catch that.
     */
    private fun fileProviderAuthority(): String = "$packageName.fileprovider"

    /**
     * Opens the URL in a new task with a browsable VIEW intent; a failed launch shows a toast that
     * includes the URL.
     */
    private fun fallbackToBrowser(url: String) {
        try {
            startActivity(
                Intent(Intent.ACTION_VIEW, url.toUri()).apply {
                    addCategory(Intent.CATEGORY_BROWSABLE)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            )
        } catch (error: Throwable) {
            Log.w(TAG, "open update url failed", error)
            toast(getString(R.string.msg_update_open_failed, url))
        }
    }

    // endregion

    // region 下载（BLOB + https）

    private fun handleDownload(
        url: String?,
        userAgent: String?,
        contentDisposition: String?,
        mimeType: String?
    ) {
        // The URL is trimmed first. blob: and https URLs become pending downloads behind the
        // storage gate, http URLs are refused with a toast and handed to an external app, and
        // every other scheme only gets a toast.
        val safeUrl = url?.trim().orEmpty()
        when {
            UrlPolicy.isBlobUrl(safeUrl) -> {
                runWithStorageAccess(
                    PendingDownload(DownloadKind.BLOB, safeUrl, userAgent, contentDisposition, mimeType)
                )
            }
            UrlPolicy.isHttpsUrl(safeUrl) -> {
                runWithStorageAccess(
                    PendingDownload(DownloadKind.HTTPS, safeUrl, userAgent, contentDisposition, mimeType)
                )
            }
            UrlPolicy.isHttpUrl(safeUrl) -> {
                toast(getString(R.string.msg_download_blocked_http))
                openExternal(Intent(Intent.ACTION_VIEW, safeUrl.toUri()), safeUrl)
            }
            else -> {
                toast(getString(R.string.msg_download_unsupported_scheme))
            }
        }
    }

    /**
     * Replaces any download still waiting for a permission answer, so only the latest one is
     * started.
     */
    private fun runWithStorageAccess(download: PendingDownload) {
        pendingDownload = download
        consumePendingDownload()
    }

    /**
     * Android 10 以下下载到外部存储需要写外部存储权限。
     */
    private fun consumePendingDownload() {
        val download = pendingDownload ?: return
        // From Android Q onward no permission is needed; otherwise the permission must already be
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || hasStoragePermission()) {
            pendingDownload = null
            storageRequestInFlight = false
            executeDownload(download)
            return
        }
        if (storageDenied) {
            pendingDownload = null
            toast(getString(R.string.msg_download_storage_denied))
            return
        }
        // Only one permission request is launched at a time. If launching it throws, the pending
        // download is dropped and the user is told storage was denied.
        if (!storageRequestInFlight) {
            storageRequestInFlight = true
            try {
                storagePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            } catch (error: Throwable) {
                Log.w(TAG, "storage permission launch failed", error)
                storageRequestInFlight = false
                pendingDownload = null
                toast(getString(R.string.msg_download_storage_denied))
            }
        }
    }

    /**
     * A denial is remembered and drops the pending download. A grant clears the denial and runs
     * the normal gate again, which now finds the permission granted.
     */
    private fun storagePermissionResult(granted: Boolean) {
        storageRequestInFlight = false
        if (!granted) {
            storageDenied = true
            pendingDownload = null
            toast(getString(R.string.msg_download_storage_denied))
            return
        }
        storageDenied = false
        consumePendingDownload()
    }

    private fun hasStoragePermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Picks the route by kind: blob downloads are read inside the page, https downloads are
     * fetched by the app.
     */
    private fun executeDownload(download: PendingDownload) {
        when (download.kind) {
            DownloadKind.BLOB -> startBlobDownload(download)
            DownloadKind.HTTPS -> startHttpsDownload(download)
        }
    }

    /**
     * blob: URL 需在页面内读取；这里注入脚本读取 Blob 字节，再通过 JS 桥发送保存请求。
     */
    private fun startBlobDownload(download: PendingDownload) {
        // The file name is "hao858_" plus the current milliseconds plus an extension derived from
        // the MIME type, so the page's own name is not used.
        val safeName =
            "hao858_" +
                System.currentTimeMillis() +
                MediaSaver.extensionFor(download.mimeType)
        // JSONObject.quote gives quoted, escaped string literals that are also valid JavaScript
        // literals, so the URL and name can be placed straight into the script.
        val urlLiteral = JSONObject.quote(download.url)
        val nameLiteral = JSONObject.quote(safeName)
        val script =
            """
            (function () {
              try {
                ${blobFetchScript()}
                __save($urlLiteral, $nameLiteral);
              } catch (e) { }
            })();
        """
                .trimIndent()
        try {
            webView.evaluateJavascript(script, null)
        } catch (error: Throwable) {
            Log.w(TAG, "blob download script failed", error)
            toast(getString(R.string.msg_blob_download_failed))
        }
    }

    /**
     * Declares __bridge and __save inside whichever wrapper function includes it; both the click
     * hook and startBlobDownload embed it. __save does nothing when the bridge or its saveBase64
     * method is missing; otherwise it fetches the blob, checks the size limit, reads it as a data
     * URL and sends everything after the first comma as base64. Each failure goes back through
     * notify with a code.
     */
    private fun blobFetchScript(): String =
        """
        var __bridge = window[${JSONObject.quote(BlobBridge.JS_NAME)}];
        function __save(src, name) {
          if (!__bridge || typeof __bridge.saveBase64 !== 'function') { return; }
          var limit = 10485760;
          fetch(src).then(function (res) { return res.blob(); }).then(function (blob) {
            if (!blob) { __bridge.notify('BLOB_FETCH_FAILED'); return; }
            if (blob.size > limit) { __bridge.notify('BLOB_TOO_LARGE:' + blob.size); return; }
            var reader = new FileReader();
            reader.onload = function () {
              var text = String(reader.result || '');
              var comma = text.indexOf(',');
              var base64 = comma >= 0 ? text.substring(comma + 1) : '';
              if (!base64) { __bridge.notify('BLOB_READ_FAILED'); return; }
              __bridge.saveBase64(name, blob.type || 'application/octet-stream', base64);
            };
            reader.onerror = function () { __bridge.notify('BLOB_READ_FAILED'); };
            reader.readAsDataURL(blob);
          }).catch(function () { __bridge.notify('BLOB_FETCH_FAILED'); });
        }
        """
            .trimIndent()

    /**
     * Below Android Q the system download manager takes the request and a failure shows a toast.
     * From Q onward the task runs on DownloadUtils.executor and posts its saved or failed result
     * through a main-looper handler. The "started" toast appears before the task begins.
     */
    private fun startHttpsDownload(download: PendingDownload) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            try {
                DownloadUtils.enqueueSystemDownload(
                    this,
                    download.url,
                    download.userAgent,
                    download.contentDisposition,
                    download.mimeType
                )
                toast(getString(R.string.msg_download_started))
                return
            } catch (error: Throwable) {
                Log.w(TAG, "DownloadManager enqueue failed", error)
                toast(getString(R.string.msg_blob_download_failed))
                return
            }
        }
        toast(getString(R.string.msg_download_started))
        // Android 10 及以上在后台线程下载。
        val task =
            HttpsDownloadTask(
                applicationContext,
                download.url,
                download.userAgent,
                download.contentDisposition,
                download.mimeType,
                Handler(Looper.getMainLooper()),
                MainActivityCallback(this, 3)
            )
        DownloadUtils.executor.execute(task)
    }

    // endregion

    // region 应用内更新

    private fun checkForUpdateOnce() {
        // The flag is set before the thread starts. The thread is a daemon, so it does not keep
        // the runtime alive.
        if (updateChecked) return
        updateChecked = true
        Thread(MainActivityExitRunnable(this, 0), "hao858-update-check").apply { isDaemon = true }.start()
    }

    /**
     * 在独立线程上抓取版本清单，失败时只记录日志。
     */
    private fun checkForUpdate() {
        var remote: RemoteVersion? = null
        var connection: HttpURLConnection? = null
        try {
            // A timestamp query parameter together with Cache-Control: no-cache makes every check
            // fetch a fresh manifest.
            val versionUrl = URL("${AppConfig.versionManifestUrl}?t=${System.currentTimeMillis()}")
            connection = versionUrl.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Cache-Control", "no-cache")
            connection.instanceFollowRedirects = true
            // A non-200 status, a network error or a parse failure leaves remote null, and the
            // check then ends without showing anything.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                Log.w("Hao858Update", "manifest http ${connection.responseCode}")
            } else {
                val json = connection.inputStream.bufferedReader().use { it.readText() }
                remote = AppConfig.parseUpdateManifest(json)
            }
        } catch (error: Throwable) {
            Log.w("Hao858Update", "fetch manifest failed", error)
        } finally {
            connection?.disconnect()
        }

        val currentVersionCode = currentVersionCode()
        val target = remote ?: return
        if (target.latestVersionCode <= currentVersionCode) return
        // A forced update needs a positive minSupportedVersionCode above the installed code. With
        // the installed code 5 and a manifest of latestVersionCode 8, minSupportedVersionCode 6, it
        // is forced; with minSupportedVersionCode 0 it never is.
        val forceUpdate =
            target.minSupportedVersionCode > 0 && currentVersionCode < target.minSupportedVersionCode
        // The dialog is posted to the main thread and skipped when the activity is already
        // finishing or destroyed.
        mainHandler.post {
            if (isFinishing || isDestroyed) return@post
            showUpdateDialog(target, forceUpdate)
        }
    }

    /**
     * Empty notes pick the message format without notes. A forced update has no "later" button and
     * cannot be cancelled, so installing is the only way to close it.
     */
    private fun showUpdateDialog(remote: RemoteVersion, forceUpdate: Boolean) {
        val currentVersion = appVersionName()
        val targetName = remote.versionName
        val message =
            if (remote.changelog.isEmpty()) {
                getString(R.string.ui_update_message_no_notes, currentVersion, targetName)
            } else {
                getString(R.string.ui_update_message, currentVersion, targetName, remote.changelog)
            }

        val builder =
            AlertDialog.Builder(this)
                .setTitle(if (forceUpdate) R.string.ui_update_force_title else R.string.ui_update_title)
                .setMessage(message)
                .setPositiveButton(R.string.ui_update_install, MainActivityClickListener(this, remote, 2))
        if (!forceUpdate) {
            builder.setNegativeButton(R.string.ui_update_later, null)
        }
        builder.setCancelable(!forceUpdate).show()
    }

    /**
     * 安装前必须先通过未知来源权限门禁；权限页可能离开应用，因此把更新保存为 pending，等待回到前台后再继续。
     */
    private fun handleUpdateAction(remote: RemoteVersion) {
        // While a download is running, the request only gets a busy toast.
        if (updateDownloading) {
            toast(getString(R.string.msg_update_busy))
            return
        }
        // The update is parked before the permission check, so onResume can continue it after the
        // settings page; when installs are already allowed it is cleared again and the download
        // starts.
        pendingUpdate = remote
        if (!packageManager.canRequestPackageInstalls()) {
            showInstallPermissionDialog()
            return
        }
        pendingUpdate = null
        startInAppUpdate(remote)
    }

    /**
     * Opens the unknown-sources page for this package. If that page cannot be opened, the APK URL
     * goes to the browser instead; cancelling drops the parked update.
     */
    private fun showInstallPermissionDialog() {
        AlertDialog.Builder(this)
            .setTitle(R.string.ui_install_permission_title)
            .setMessage(R.string.ui_install_permission_message)
            .setPositiveButton(R.string.ui_install_permission_settings, DialogActionListener(this, 1))
            .setNegativeButton(R.string.ui_btn_cancel, DialogActionListener(this, 2))
            .setCancelable(true)
            .show()
    }

    /**
     * Continues only when an update is parked, no download is running and installs are now
     * allowed; the start is posted with a short delay.
     */
    private fun resumePendingUpdateIfAllowed() {
        val remote = pendingUpdate ?: return
        if (updateDownloading || !packageManager.canRequestPackageInstalls()) return
        pendingUpdate = null
        mainHandler.postDelayed(MainActivityRunnable(this, remote, 1), 200)
    }

    /**
     * Resets the cancel flag and clears the updates folder before building a dialog that cannot be
     * dismissed. Its cancel button only sets updateCancelled and changes the status text; the
     * download thread notices the flag and reports back through finishInAppUpdate.
     */
    private fun startInAppUpdate(remote: RemoteVersion) {
        updateDownloading = true
        updateCancelled = false
        cleanOldUpdateFiles()

        // 进度对话框：确定式进度条 + 取消按钮
        val layout =
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                val pad = (20 * resources.displayMetrics.density).toInt()
                setPadding(pad, pad, pad, 0)
            }
        val progress =
            ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
                max = 100
                this.progress = 0
                isIndeterminate = false
            }
        val status =
            TextView(this).apply {
                text = getString(R.string.ui_update_preparing)
                val pad = (10 * resources.displayMetrics.density).toInt()
                setPadding(0, pad, 0, 0)
            }
        layout.addView(progress)
        layout.addView(status)
        updateProgressBar = progress
        updateStatusText = status

        updateProgressDialog =
            AlertDialog.Builder(this)
                .setTitle(R.string.ui_update_downloading)
                .setView(layout)
                .setCancelable(false)
                .setNegativeButton(R.string.ui_btn_cancel, JsPromptConfirmListener(this, status, 1))
                .create()
        updateProgressDialog?.show()

        Thread(MainActivityRunnable(this, remote, 0), "hao858-update-download").apply { isDaemon = true }.start()
    }

    /**
     * 后台下载新 APK，并校验大小、哈希与签名。
     */
    private fun downloadUpdate(remote: RemoteVersion) {
        // A non-https APK URL fails as DOWNLOAD without any network access.
        val outcome =
            if (!remote.downloadUrl.startsWith("https://", ignoreCase = true)) {
                DownloadFile(null, DownloadError.DOWNLOAD, 0)
            } else {
                val outDir = File(cacheDir, "updates").apply { mkdirs() }
                // Files are named after the target versionCode; the data is written to a .part
                // file and moves to the final name only after every check has passed.
                val finalFile = File(outDir, "update-${remote.latestVersionCode}.apk")
                val tempFile = File(outDir, "update-${remote.latestVersionCode}.apk.part")
                var downloadOutcome: DownloadFile? = null
                var connection: HttpURLConnection? = null
                try {
                    tempFile.delete()
                    connection = URL(remote.downloadUrl).openConnection() as HttpURLConnection
                    connection.requestMethod = "GET"
                    connection.connectTimeout = 10000
                    connection.readTimeout = 30000
                    connection.instanceFollowRedirects = true
                    // 要求不压缩的传输。
                    connection.setRequestProperty(
                        "Accept",
                        "application/vnd.android.package-archive,*/*"
                    )
                    connection.setRequestProperty("Accept-Encoding", "identity")
                    if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                        Log.w("Hao858Apk", "download http ${connection.responseCode}")
                        downloadOutcome = DownloadFile(null, DownloadError.DOWNLOAD, 0)
                    } else {
                        // A declared length over the cap is rejected before any byte is read.
                        val total = connection.contentLengthLong // -1 表示未知
                        // 上限 64 MiB
                        if (total > 67108864L) {
                            downloadOutcome = DownloadFile(null, DownloadError.TOO_LARGE, 0)
                        } else {
                            val input = connection.inputStream
                            var downloaded = 0L
                            var cancelled = false
                            var oversized = false
                            input.use {
                                tempFile.outputStream().use { out ->
                                    val buf = ByteArray(32 * 1024)
                                    while (true) {
                                        // The cancel flag is checked before every read, so a
                                        // cancel takes effect within one buffer.
                                        if (updateCancelled) {
                                            cancelled = true
                                            break
                                        }
                                        val n = input.read(buf)
                                        if (n <= 0) break
                                        downloaded += n
                                        // The cap is also applied to the bytes actually received,
                                        // which covers unknown or wrong Content-Length values.
                                        if (downloaded > 67108864L) {
                                            oversized = true
                                            break
                                        }
                                        out.write(buf, 0, n)
                                        // Progress is reported only when the length is known. For
                                        // example, 500,000 of 2,000,000 bytes gives 25, clamped to
                                        // 0 through 100.
                                        if (total > 0) {
                                            val percent = (downloaded * 100 / total).toInt()
                                            reportProgress(percent.coerceIn(0, 100))
                                        }
                                    }
                                    out.flush()
                                }
                            }
                            downloadOutcome =
                                when {
                                    cancelled -> {
                                        tempFile.delete()
                                        DownloadFile(null, DownloadError.CANCELLED, 0)
                                    }
                                    oversized -> DownloadFile(null, DownloadError.TOO_LARGE, 0)
                                    downloaded <= 0L -> {
                                        DownloadFile(null, DownloadError.EMPTY_FILE, 0)
                                    }
                                    else -> {
                                        // The expected hash is trimmed and lowercased, and the
                                        // comparison ignores case. A mismatch deletes the
                                        // temporary file and fails as HASH_MISMATCH.
                                        val expectedHash =
                                            remote.sha256
                                                .trim()
                                                .lowercase(Locale.ROOT)
                                        val actualHash =
                                            if (expectedHash.isNotEmpty()) AppConfig.sha256Hex(tempFile) else null
                                        if (
                                            actualHash != null &&
                                                !actualHash.equals(expectedHash, ignoreCase = true)
                                        ) {
                                            Log.w(
                                                "Hao858Apk",
                                                "sha256 mismatch: expect=" +
                                                    expectedHash +
                                                    " actual=" +
                                                    actualHash
                                            )
                                            tempFile.delete()
                                            DownloadFile(null, DownloadError.HASH_MISMATCH, 0)
                                        } else {
                                            // 安装前校验候选包签名与已安装版本一致。
                                            val installedSigner = AppConfig.signerDigest(this, null)
                                            val candidateSigner =
                                                AppConfig.signerDigest(this, tempFile)
                                            if (
                                                installedSigner == null ||
                                                    candidateSigner == null ||
                                                    !installedSigner.equals(
                                                        candidateSigner,
                                                        ignoreCase = true
                                                    )
                                            ) {
                                                Log.w(
                                                    "Hao858Apk",
                                                    "signature mismatch: installed=" +
                                                        installedSigner +
                                                        " candidate=" +
                                                        candidateSigner
                                                )
                                                tempFile.delete()
                                                DownloadFile(
                                                    null,
                                                    DownloadError.SIGNATURE_MISMATCH,
                                                    0
                                                )
                                            } else {
                                                // If the rename fails, the file is copied and the
                                                // source deleted, giving the same final file.
                                                if (!tempFile.renameTo(finalFile)) {
                                                    tempFile.copyTo(finalFile)
                                                    tempFile.delete()
                                                }
                                                reportProgress(100)
                                                DownloadFile(finalFile, null, 0)
                                            }
                                        }
                                    }
                                }
                        }
                    }
                } catch (error: Throwable) {
                    Log.w("Hao858Apk", "download failed", error)
                    tempFile.delete()
                    downloadOutcome = DownloadFile(null, DownloadError.DOWNLOAD, 0)
                } finally {
                    connection?.disconnect()
                }
                // Every branch inside the try, and the catch, assigns downloadOutcome, so it
                // always holds a result here.
                downloadOutcome!!
            }
        // The outcome goes back to the main thread, where the dialog and the install intents are
        // handled.
        mainHandler.post { finishInAppUpdate(remote, outcome) }
    }

    /**
     * Posts to the main thread. Updates are dropped once cancel has been pressed, so the
     * "cancelling" text stays visible.
     */
    private fun reportProgress(percent: Int) {
        mainHandler.post {
            if (updateCancelled) return@post
            updateProgressBar?.progress = percent
            updateStatusText?.text = getString(R.string.ui_update_progress, percent)
        }
    }

    /**
     * The download flag and the progress dialog are cleared first, whatever the outcome.
     */
    private fun finishInAppUpdate(
        remote: RemoteVersion,
        outcome: DownloadFile
    ) {
        updateDownloading = false
        dismissUpdateProgress()
        val file = outcome.file
        if (file != null) {
            updateStatusText?.text = getString(R.string.ui_update_installing)
            val uri =
                try {
                    FileProvider.getUriForFile(this, fileProviderAuthority(), file)
                } catch (error: Throwable) {
                    Log.w("Hao858Apk", "fileprovider uri failed", error)
                    file.delete()
                    showUpdateFailedDialog(remote, null)
                    return
                }
            // ACTION_INSTALL_PACKAGE is tried first and a VIEW with the APK MIME type second. The
            // first launch that does not throw shows a toast and returns; if both fail, the APK is
            // deleted and the failure dialog opens.
            val installers =
                arrayOf(
                    Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
                        data = uri
                        addFlags(
                            Intent.FLAG_GRANT_READ_URI_PERMISSION or
                                Intent.FLAG_ACTIVITY_NEW_TASK
                        )
                    },
                    Intent(Intent.ACTION_VIEW).apply {
                        setDataAndType(uri, "application/vnd.android.package-archive")
                        addFlags(
                            Intent.FLAG_GRANT_READ_URI_PERMISSION or
                                Intent.FLAG_ACTIVITY_NEW_TASK
                        )
                    }
                )
            installers.forEach { install ->
                try {
                    startActivity(install)
                } catch (error: Throwable) {
                    Log.w("Hao858Apk", "install intent failed: ${install.action}", error)
                    return@forEach
                }
                toast(getString(R.string.msg_update_installing))
                return
            }
            file.delete()
            showUpdateFailedDialog(remote, null)
            return
        }

        // A cancelled download shows only a toast, with no failure dialog.
        if (outcome.error == DownloadError.CANCELLED) {
            toast(getString(R.string.msg_update_cancelled))
            return
        }
        showUpdateFailedDialog(remote, outcome.error)
    }

    /**
     * Hash, signature and size failures get their own messages; DOWNLOAD, EMPTY_FILE and a null
     * reason share the generic one. Retry restarts the download straight away, and the browser
     * button opens the APK URL. A result that arrives once the activity is finishing or destroyed
     * shows nothing.
     */
    private fun showUpdateFailedDialog(remote: RemoteVersion, reason: DownloadError?) {
        if (isFinishing || isDestroyed) return
        val message =
            when (reason) {
                DownloadError.HASH_MISMATCH -> getString(R.string.msg_update_hash_mismatch)
                DownloadError.SIGNATURE_MISMATCH ->
                    getString(R.string.msg_update_signature_mismatch)
                DownloadError.TOO_LARGE -> getString(R.string.msg_update_too_large)
                else -> getString(R.string.msg_update_download_failed)
            }
        AlertDialog.Builder(this)
            .setTitle(R.string.ui_update_failed_title)
            .setMessage(message)
            .setPositiveButton(R.string.ui_update_retry, MainActivityClickListener(this, remote, 0))
            .setNeutralButton(R.string.ui_update_browser, MainActivityClickListener(this, remote, 1))
            .setNegativeButton(R.string.ui_btn_cancel, DialogActionListener(this, 0))
            .setCancelable(true)
            .show()
    }

    /**
     * Dismisses only a dialog that is showing and then releases all three references, so later
     * progress posts find null and do nothing.
     */
    private fun dismissUpdateProgress() {
        updateProgressDialog?.takeIf { it.isShowing }?.dismiss()
        updateProgressDialog = null
        updateProgressBar = null
        updateStatusText = null
    }

    /**
     * Creates cache/updates if needed and deletes every entry in it. It runs on each creation and
     * before each download, so at most one update's files exist at a time.
     */
    private fun cleanOldUpdateFiles() {
        try {
            val dir = File(cacheDir, "updates")
            dir.mkdirs()
            dir.listFiles()?.forEach { it.delete() }
        } catch (error: Throwable) {
            Log.w("Hao858Apk", "clean stale apk failed", error)
        }
    }

    /**
     * Uses the flags-object overload from Tiramisu onward; a missing or blank version name, or a
     * failed lookup, gives "1.0.0".
     */
    private fun appVersionName(): String {
        return try {
            val packageInfo =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    packageManager.getPackageInfo(
                        packageName,
                        PackageManager.PackageInfoFlags.of(0)
                    )
                } else {
                    @Suppress("DEPRECATION")
                    packageManager.getPackageInfo(packageName, 0)
                }
            packageInfo.versionName?.takeIf { it.isNotBlank() } ?: "1.0.0"
        } catch (_: PackageManager.NameNotFoundException) {
            "1.0.0"
        }
    }

    /**
     * From Android P onward longVersionCode is narrowed to Int. A failed lookup gives 0, so any
     * positive remote versionCode then counts as newer.
     */
    @Suppress("DEPRECATION")
    private fun currentVersionCode(): Int =
        try {
            val packageInfo: PackageInfo =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    packageManager.getPackageInfo(
                        packageName,
                        PackageManager.PackageInfoFlags.of(0)
                    )
                } else {
                    packageManager.getPackageInfo(packageName, 0)
                }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode.toInt()
            } else {
                packageInfo.versionCode
            }
        } catch (error: PackageManager.NameNotFoundException) {
            Log.w(TAG, "read versionCode failed", error)
            0
        }

    // endregion

    // region 边到边、系统条与状态条

    private fun applySystemBarStyling() {
        // The status bar is transparent over the drawn content, and both bars use dark icons for
        // light backgrounds.
        window.navigationBarColor = ContextCompat.getColor(this, R.color.browser_navigation_bar)
        @Suppress("DEPRECATION")
        window.statusBarColor = Color.TRANSPARENT
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.isAppearanceLightStatusBars = true
        controller.isAppearanceLightNavigationBars = true
    }

    private fun setupEdgeToEdge() {
        // The error page's minimum padding is converted from dp to pixels; 32 dp at density 2.0
        // gives 64 px.
        val minPadding = (ERROR_PAGE_PADDING_DP * resources.displayMetrics.density).toInt()
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { _, insets -> setupEdgeToEdge(minPadding, insets) }
        ViewCompat.requestApplyInsets(rootView)
    }

    /**
     * Returns the insets unchanged after applying them, so child views still receive them.
     */
    private fun setupEdgeToEdge(minPadding: Int, insets: WindowInsetsCompat): WindowInsetsCompat {
        applyInsetsToViews(insets, minPadding)
        return insets
    }

    private fun applyInsetsToViews(insets: WindowInsetsCompat, minPadding: Int) {
        // The bottom edge takes the larger of the system bar and the keyboard insets. With a 48 px
        // bar and an 800 px keyboard it is 800, so the web area shrinks above the keyboard.
        val bars =
            insets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
        val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
        val edges = maxOf(bars.bottom, ime.bottom)
        webContainer.setPadding(bars.left, bars.top, bars.right, edges)
        errorView.setPadding(
            minPadding + bars.left,
            minPadding + bars.top,
            minPadding + bars.right,
            minPadding + edges
        )
        // The progress bar follows the side insets and sits below the status bar; its layout
        // params are reassigned only when the top margin changes, so an unchanged inset does not
        // trigger a new layout.
        progressBar.setPadding(bars.left, progressBar.paddingTop, bars.right, progressBar.paddingBottom)
        (progressBar.layoutParams as? FrameLayout.LayoutParams)?.let { params ->
            if (params.topMargin != bars.top) {
                params.topMargin = bars.top
                progressBar.layoutParams = params
            }
        }
    }

    // endregion

    // region 返回导航

    private fun setupBackHandling() {
        // The callback is tied to this activity's lifecycle, so the dispatcher removes it when the
        // activity is destroyed.
        onBackPressedDispatcher.addCallback(this, BackNavigationCallback(this))
    }

    // endregion

    // region 工具

    fun toast(text: String) {
        // Short toast on this activity; callers must be on the main thread, which is why the
        // update and download code posts its messages first.
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }

    // endregion

    companion object {
        /**
         * The STATE_ keys pair each value written in onSaveInstanceState with the reads in
         * onCreate, readPendingDownload and onRestoreInstanceState. NO_FILE_REQUEST is 0, a value
         * fileRequestSeq never hands out.
         */
        private const val TAG = "Hao858Main"
        const val EXIT_WINDOW_MS = 2000L

        private const val POPUP_IDLE_TIMEOUT_MS = 5000L

        private const val ERROR_PAGE_PADDING_DP = 32f
        private const val NO_FILE_REQUEST = 0L
        private const val STATE_URL = "hao858.state.url"
        private const val STATE_WEBVIEW = "hao858.state.webview"
        private const val STATE_BACK_FALLBACK = "hao858.state.back"
        private const val STATE_STORAGE_DENIED = "hao858.state.storage.denied"
        private const val STATE_PENDING_KIND = "hao858.state.pending.kind"
        private const val STATE_PENDING_URL = "hao858.state.pending.url"
        private const val STATE_PENDING_UA = "hao858.state.pending.ua"
        private const val STATE_PENDING_DISPOSITION = "hao858.state.pending.disposition"
        private const val STATE_PENDING_MIME = "hao858.state.pending.mime"

        /*
         * Static handlers that the R.* listener and runnable classes call, each the body of one of
         * the activity's callbacks; the kind that a class is built with picks the handler.
         */

        @JvmStatic
        fun onDocumentPickerResult(activity: MainActivity, result: ActivityResult) =
            activity.documentPickerResult(result)

        @JvmStatic
        fun onPhotoCaptured(activity: MainActivity, result: ActivityResult) = activity.photoCaptureResult(result)

        @JvmStatic
        fun onStoragePermissionResult(activity: MainActivity, granted: Boolean) =
            activity.storagePermissionResult(granted)

        /** The result of an https download, delivered on the main thread. */
        @JvmStatic
        fun onHttpsDownloadResult(activity: MainActivity, result: DownloadResult): Any {
            with(activity) {
                when (result) {
                    is DownloadSuccess -> toast(getString(R.string.msg_download_saved, result.fileName))
                    is DownloadFailure -> {
                        Log.w(TAG, "https download failed: ${result.reason}")
                        toast(getString(R.string.msg_blob_download_failed))
                    }
                }
            }
            return Unit
        }

        @JvmStatic
        fun onPendingDownloadRestored(activity: MainActivity) = activity.consumePendingDownload()

        /** The popup timeout: a popup that is still pending is discarded. */
        @JvmStatic
        fun onPopupWebViewTimeout(activity: MainActivity, popupView: WebView) =
            with(activity) {
                // The identity check turns a timeout for a popup that has since been replaced,
                // promoted or discarded into a no-op.
                if (pendingPopup === popupView) {
                    pendingPopup = null
                    pendingPopupTimeout = null
                    destroyWebView(popupView)
                }
            }

        /** The deferred destroy of the main WebView that a promoted popup replaced. */
        @JvmStatic
        fun onPromotedPopupDestroy(activity: MainActivity, old: WebView) =
            with(activity) {
                deferredDestroy.remove(old)
                destroyWebView(old)
            }

        @JvmStatic
        fun onFileChooserCancelled(activity: MainActivity, dialog: DialogInterface?) =
            activity.cancelPendingFileChooser()

        @JvmStatic
        fun onCheckForUpdate(activity: MainActivity) = activity.checkForUpdate()

        @JvmStatic
        fun onUpdateDialogConfirmed(activity: MainActivity, remote: RemoteVersion, dialog: DialogInterface?, which: Int) =
            activity.handleUpdateAction(remote)

        /** The install-permission dialog's settings button. */
        @JvmStatic
        fun onInstallPermissionSettingsClicked(activity: MainActivity, dialog: DialogInterface?, which: Int) =
            with(activity) {
                try {
                    startActivity(
                        Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            "package:$packageName".toUri()
                        ).apply {
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                    )
                } catch (error: Throwable) {
                    Log.w("Hao858Apk", "open unknown sources settings failed", error)
                    toast(getString(R.string.msg_install_package_failed))
                    pendingUpdate?.let { fallbackToBrowser(it.downloadUrl) }
                    pendingUpdate = null
                }
            }

        /** The install-permission dialog's cancel button drops the parked update. */
        @JvmStatic
        fun onInstallPermissionCancelled(activity: MainActivity, dialog: DialogInterface?, which: Int) {
            activity.pendingUpdate = null
        }

        @JvmStatic
        fun onResumePendingUpdate(activity: MainActivity, remote: RemoteVersion) = activity.startInAppUpdate(remote)

        /** Runs the update download on its own thread. */
        @JvmStatic
        fun onStartInAppUpdate(activity: MainActivity, remote: RemoteVersion) = activity.downloadUpdate(remote)

        /** The progress dialog's cancel button; the download thread notices the flag. */
        @JvmStatic
        fun onUpdateDownloadCancelled(activity: MainActivity, status: TextView, dialog: DialogInterface?, which: Int) =
            with(activity) {
                updateCancelled = true
                status.text = getString(R.string.ui_update_cancelling)
            }

        @JvmStatic
        fun onUpdateFailedRetry(activity: MainActivity, remote: RemoteVersion, dialog: DialogInterface?, which: Int) =
            activity.startInAppUpdate(remote)

        @JvmStatic
        fun onUpdateFailedOpenInBrowser(
            activity: MainActivity,
            remote: RemoteVersion,
            dialog: DialogInterface?,
            which: Int
        ) = activity.fallbackToBrowser(remote.downloadUrl)

        /** The update-failed dialog's cancel button drops the parked update. */
        @JvmStatic
        fun onUpdateFailedDismissed(activity: MainActivity, dialog: DialogInterface?, which: Int) {
            activity.pendingUpdate = null
        }
    }
}
