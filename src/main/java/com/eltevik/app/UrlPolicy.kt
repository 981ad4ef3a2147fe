/*
 * Sorts a URL string into one routing outcome for a WebView host: load it inline, hand it to the
 * browser, start an Alipay QR flow, resolve an intent URI, launch an external app, or block it.
 * decide trims and parses the input, then branches on the lowercased scheme, and for https also on
 * the host checked against the configured list. The helper predicates apply the same host, scheme
 * and package rules for callers that check links separately; nothing here opens or loads anything.
 */
package com.eltevik.app

import config.AppConfig
import android.net.Uri

object UrlPolicy {
    /**
     * 只根据 URL 本身决定去向：
     *   - scheme = https + host ∈ allowedHosts   →  WebView 加载
     *   - scheme = https + host = qr.alipay.com  →  支付宝扫码
     *   - scheme = https（其它 host）/ http      →  系统浏览器处理
     *   - scheme = intent                        →  按 Intent URI 处理
     *   - scheme = alipay/weixin/mqq/...         →  对应 App 接管
     *   - scheme = javascript/data/file/...      →  Block
     */

    const val SCHEME_HTTP = "http"
    const val SCHEME_HTTPS = "https"
    const val SCHEME_INTENT = "intent"

    /** 允许在 WebView 中加载的 host */
    private val allowedHosts: Set<String>
        get() = AppConfig.allowedHosts

    /** 交给外部 App 处理的 scheme */
    val EXTERNAL_APP_SCHEMES: Set<String> =
        setOf("weixin", "alipays", "alipay", "tel", "mailto", "mqq")

    /** 允许作为 Intent 目标的包名白名单 */
    val ALLOWED_INTENT_PACKAGES: Set<String> = setOf(
        "com.eg.android.AlipayGphone", // 支付宝
        "com.tencent.mm",              // 微信
        "com.tencent.mobileqq",        // QQ
    )

    /** 直接拒绝的 scheme */
    private val blockedSchemes: Set<String> = setOf(
        "javascript", "data", "file", "content", "blob", "chrome", "chrome-extension",
    )

    /**
     * Decide where a URL should go. Pure function; caller does the actual open / load / block.
     */
    fun decide(url: String?): Decision {
        // Null and whitespace-only input both become empty and are blocked.
        val raw = url?.trim().orEmpty()
        if (raw.isEmpty()) return Decision.Block("empty-url")

        // about:blank 直接在 WebView 中加载
        if (raw.equals("about:blank", ignoreCase = true)) {
            return Decision.AllowInWebView(raw)
        }

        // A throwing parse becomes a Block rather than an exception for the caller.
        val uri = try { Uri.parse(raw) } catch (_: Exception) {
            return Decision.Block("unparsable-url")
        }

        // A relative string such as "foo/bar" has no scheme and is blocked.
        val scheme = uri.scheme?.lowercase()
            ?: return Decision.Block("missing-scheme")

        // A scheme in neither set, such as "ftp", falls through to an unknown-scheme Block.
        return when (scheme) {
            SCHEME_HTTPS -> {
                // A missing host becomes empty, which isAllowedHost rejects, so such https URLs go
                // to the browser.
                val host = uri.host ?: ""
                // The allow list is checked first, so a listed qr.alipay.com would load in the
                // WebView.
                if (isAllowedHost(host)) Decision.AllowInWebView(raw)
                else if (host.equals(ALIPAY_QR_HOST, ignoreCase = true)) Decision.OpenAlipayQr(raw)
                else Decision.OpenInBrowser(raw)
            }
            SCHEME_HTTP -> Decision.OpenInBrowser(raw)
            SCHEME_INTENT -> Decision.OpenIntentUri(raw)
            in EXTERNAL_APP_SCHEMES -> Decision.OpenExternalApp(raw, scheme)
            in blockedSchemes -> Decision.Block("blocked-scheme:$scheme")
            else -> Decision.Block("unknown-scheme:$scheme")
        }
    }

    private const val ALIPAY_QR_HOST = "qr.alipay.com"

    /** 构造用 alipays:// 打开给定二维码链接的 URL */
    fun alipayScanSchemeUrl(qrUrl: String): String =
        "alipays://platformapi/startapp?saId=10000007&qrcode=${Uri.encode(qrUrl)}"

    fun isBlobUrl(url: String?): Boolean {
        val t = url?.trim().orEmpty()
        return t.startsWith("blob:", ignoreCase = true)
    }

    /**
     * A non-empty package decides alone: com.tencent.mm passes even with scheme "tel". The default
     * scheme is checked only when no package is given.
     */
    fun isAllowedIntentTarget(packageName: String?, defaultScheme: String?): Boolean {
        val pkg = packageName?.trim().orEmpty()
        val scheme = defaultScheme?.trim()?.lowercase().orEmpty()
        return if (pkg.isNotEmpty()) ALLOWED_INTENT_PACKAGES.contains(pkg)
        else scheme == "weixin" || scheme == "alipays" || scheme == "alipay" || scheme == "mqq"
    }

    fun isAllowedHost(host: String?): Boolean {
        if (host.isNullOrEmpty()) return false
        // Only the host is lowercased, so entries in allowedHosts must be lowercase to match.
        return allowedHosts.contains(host.lowercase())
    }

    /**
     * This is a prefix test only; the URL is not parsed.
     */
    fun isHttpUrl(url: String?): Boolean =
        url?.trim()?.startsWith("http://", ignoreCase = true) == true

    fun isHttpsUrl(url: String?): Boolean =
        url?.trim()?.startsWith("https://", ignoreCase = true) == true

    fun isHttpOrHttpsUrl(url: String?): Boolean = isHttpsUrl(url) || isHttpUrl(url)

    /**
     * Null input parses as an empty string and yields a null scheme.
     */
    fun schemeOf(url: String?): String? = try {
        Uri.parse(url?.trim().orEmpty()).scheme?.lowercase()
    } catch (_: Exception) { null }

    /**
     * Block carries a reason label such as "blocked-scheme:data"; every other case carries the
     * trimmed input.
     */
    sealed class Decision {
        data class AllowInWebView(val url: String) : Decision()
        data class OpenExternalApp(val url: String, val scheme: String) : Decision()
        data class OpenIntentUri(val url: String) : Decision()
        data class OpenInBrowser(val url: String) : Decision()
        data class OpenAlipayQr(val url: String) : Decision()
        data class Block(val reason: String) : Decision()
    }
}
