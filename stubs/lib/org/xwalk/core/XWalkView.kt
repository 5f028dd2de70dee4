/*
 * Stand-in for Crosswalk (a web renderer that no registry serves): only the members the app calls.
 * It hands on to the platform android.webkit.WebView that it holds: loads, JavaScript, reload,
 * cache, cookies, and the resource and UI clients, so both web-view variants of the app run the
 * same way; its texture view gives what the web view draws.
 */
package org.xwalk.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.util.AttributeSet
import android.view.TextureView
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import java.io.InputStream
import org.xwalk.core.internal.XWalkViewBridge

open class XWalkView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    /** The platform web view that does the work. */
    val webView = WebView(context)
    val settings = XWalkSettings(webView.settings)
    val url: String? get() = webView.url

    init {
        webView.settings.javaScriptEnabled = true
        addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // where Crosswalk's frames are read from: here, what the web view draws
        addView(object : TextureView(context) {
            override fun getBitmap(width: Int, height: Int): Bitmap =
                Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { webView.draw(Canvas(it)) }
        }, LayoutParams(0, 0))
    }

    fun load(url: String?, content: String?) {
        if (content == null) webView.loadUrl(url ?: "") else webView.loadDataWithBaseURL(url, content, "text/html", "UTF-8", null)
    }

    fun evaluateJavascript(script: String, callback: ValueCallback<String>?) = webView.evaluateJavascript(script, callback)

    /**
     * The mode is ignored and every call is a plain reload, unlike Crosswalk, where
     * RELOAD_IGNORE_CACHE reloads without using the cache.
     */
    fun reload(mode: Int) = webView.reload()

    fun clearCache(includeDiskFiles: Boolean) = webView.clearCache(includeDiskFiles)

    fun onDestroy() = webView.destroy()

    fun setResourceClient(client: XWalkResourceClient) {
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String) = client.shouldOverrideUrlLoading(this@XWalkView, url)
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) = client.onLoadStarted(this@XWalkView, url)
            override fun onPageFinished(view: WebView, url: String) = client.onLoadFinished(this@XWalkView, url)
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
                client.shouldInterceptLoadRequest(this@XWalkView, XWalkWebResourceRequest(request.url))?.response
        }
    }

    fun setUIClient(client: XWalkUIClient) {
        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowCustomView(view: View, callback: CustomViewCallback) = client.onFullscreenToggled(this@XWalkView, true)
            override fun onHideCustomView() = client.onFullscreenToggled(this@XWalkView, false)
        }
    }

    private fun getBridge() = XWalkViewBridge(settings)

    companion object {
        const val RELOAD_NORMAL = 0
    }
}

class XWalkSettings(private val webSettings: WebSettings) {
    var userAgentString: String
        get() = webSettings.userAgentString
        set(value) { webSettings.userAgentString = value }

    fun setCacheMode(mode: Int) { webSettings.cacheMode = mode }
}

class XWalkWebResourceRequest(val url: Uri)

class XWalkWebResourceResponse(val response: WebResourceResponse)

open class XWalkResourceClient(val view: XWalkView) {
    open fun shouldInterceptLoadRequest(view: XWalkView, request: XWalkWebResourceRequest): XWalkWebResourceResponse? = null
    open fun onLoadStarted(view: XWalkView, url: String) {}
    open fun onLoadFinished(view: XWalkView, url: String) {}
    open fun shouldOverrideUrlLoading(view: XWalkView, url: String) = false

    fun createXWalkWebResourceResponse(mimeType: String, encoding: String, data: InputStream) =
        XWalkWebResourceResponse(WebResourceResponse(mimeType, encoding, data))
}

open class XWalkUIClient(val view: XWalkView) {
    open fun onFullscreenToggled(view: XWalkView, enterFullscreen: Boolean) {}
}

class XWalkCookieManager {
    private val cookieManager = CookieManager.getInstance()
    fun setAcceptCookie(accept: Boolean) = cookieManager.setAcceptCookie(accept)
    fun setAcceptFileSchemeCookies(accept: Boolean) = CookieManager.setAcceptFileSchemeCookies(accept)
    fun setCookie(url: String, value: String) = cookieManager.setCookie(url, value)
}
