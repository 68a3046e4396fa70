/*
 * Loads approved page requests through OkHttp so they carry an Authorization header, and passes
 * loading state, failures and off-site links to the caller's callbacks. shouldInterceptRequest
 * asks DshWebRequestPolicy whether to attach a token. Only GET/HEAD requests that get a bearer are
 * refetched by fetchWithAuth; every other request is left to WebView. Cookies are copied between
 * CookieManager and each OkHttp call in both directions. Main-frame errors reach onFailure from
 * fetchWithAuth, onReceivedError and onReceivedHttpError.
 */
package com.echo.contact.ui

import android.graphics.Bitmap
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.echo.contact.data.DshWebRequestPolicy
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.ByteArrayInputStream
import java.util.concurrent.TimeUnit

/**
 * WebView 客户端：尝试给同源请求补 Bearer。
 *
 * 只有 GET/HEAD 请求能补：WebView 不交出请求体，其余请求只会收到一条提示。
 */
class DshWebViewClient(
    private val pageUrl: String,
    private val tokenProvider: () -> String?,
    private val onLoading: (Boolean) -> Unit,
    private val onFailure: (DshWebFailure) -> Unit,
    /** 补不了鉴权头或被拒的请求的提示。 */
    private val onNotice: (String) -> Unit,
    /** 链接指向站外时调用。 */
    private val onExternal: (String) -> Unit,
) : WebViewClient() {

    // 代 WebView 发出补了鉴权头的请求；跳转到别的源时不带页面的 Cookie
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .addNetworkInterceptor { chain ->
            val hop = chain.request()
            chain.proceed(if (DshWebRequestPolicy.isSameOrigin(hop.url.toString(), pageUrl)) hop
                else hop.newBuilder().removeHeader("Cookie").build())
        }
        .build()

    /**
     * WebView calls this on a background thread for every resource, so the blocking OkHttp call
     * further down may run here.
     */
    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest,
    ): WebResourceResponse? {
        // A missing URL or method becomes an empty string, so the policy and the method check
        // never see null.
        val url = request.url?.toString().orEmpty()
        val method = request.method.orEmpty()
        val decision = DshWebRequestPolicy.decide(
            url,
            pageUrl,
            tokenProvider(),
        )
        // 记下每条请求是否补了鉴权头
        Log.d("DshWeb", DshWebRequestPolicy.logLine(url, decision))
        // Returning null lets WebView load the request itself, unchanged. This happens when the
        // policy declines or gives no bearer.
        if (!decision.attach) return null
        val bearer = decision.bearer ?: return null

        // 非 GET/HEAD 的请求带请求体，WebView 不交出请求体，没法代发
        if (!method.equals("GET", true) && !method.equals("HEAD", true)) {
            onNotice(
                "页面里有一条非 GET 请求没能补鉴权头（WebView 不交出请求体）。" +
                    "这条会话是只读的，写操作本来也不该从这里走。",
            )
            return null
        }

        // Any exception from the fetch, such as passing the 10 s connect or 60 s read limit, is
        // logged by class name only and becomes null. WebView then loads the request itself
        // without the header.
        return runCatching { fetchWithAuth(url, bearer, request) }
            .onFailure { Log.w("DshWeb", "补头请求失败（${it.javaClass.simpleName}）") }
            .getOrNull()
    }

    private fun fetchWithAuth(
        url: String,
        bearer: String,
        request: WebResourceRequest,
    ): WebResourceResponse {
        val mainFrame = request.isForMainFrame
        // 沿用页面的方法（GET 或 HEAD）——非 GET/HEAD 走不到这里。
        val builder = Request.Builder()
            .url(url)
            .header("Authorization", bearer)
            .method(request.method.uppercase(), null)

        // Only headers named in FORWARDED_REQUEST_HEADERS are copied, matched case-insensitively;
        // absent or blank values are dropped.
        for (name in FORWARDED_REQUEST_HEADERS) {
            val value = request.requestHeaders.entries
                .firstOrNull { it.key.equals(name, true) }
                ?.value
            if (!value.isNullOrBlank()) {
                builder.header(name, value)
            }
        }
        // The OkHttp client has no cookie jar, so the page's cookies come from CookieManager. If
        // that call fails or returns blank, no Cookie header is sent; a redirect to another origin
        // drops it.
        runCatching { CookieManager.getInstance().getCookie(url) }
            .getOrNull()
            ?.takeIf { it.isNotBlank() }
            ?.let { builder.header("Cookie", it) }

        val response = http.newCall(builder.build()).execute()

        // 把 Set-Cookie 交给 CookieManager
        response.headers.values("Set-Cookie").forEach { cookie ->
            runCatching { CookieManager.getInstance().setCookie(url, cookie) }
        }

        val contentType = response.header("Content-Type").orEmpty()
        // Example: "text/html; charset=utf-8" gives "text/html"; a missing Content-Type also falls
        // back to "text/html".
        val mime = contentType.substringBefore(';').trim().ifBlank { "text/html" }

        // 主框架出错交给 onFailure；页面里的请求被拒时给出提示
        if (mainFrame && response.code >= 400) {
            // dshWebHttpFailure may return null, and then nothing is reported. The response is
            // still returned to WebView either way.
            dshWebHttpFailure(response.code, url)
                ?.let(onFailure)
        } else if (!mainFrame && (response.code == 401 || response.code == 403)) {
            onNotice(
                "页面里有请求被 ${response.code} 拒绝：手机上的令牌或这条只读会话可能已失效，" +
                    "回首页刷新状态（必要时重新配对）再重试。",
            )
        }
        val encoding = dshWebCharsetOf(contentType)

        // WebResourceResponse rejects an empty reason phrase, and OkHttp gives one for HTTP/2,
        // hence the "OK" fallback. The body stream is passed on unread, or an empty stream when
        // there is no body.
        return WebResourceResponse(
            mime,
            encoding,
            response.code,
            response.message.ifBlank { "OK" },
            DshWebRequestPolicy.responseHeaders(response.headers.toMap()),
            response.body?.byteStream() ?: ByteArrayInputStream(ByteArray(0)),
        )
    }

    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest,
    ): Boolean {
        val url = request.url?.toString().orEmpty()
        if (url.isEmpty()) return false
        // 同源留在 WebView 里，其余交给 onExternal
        if (DshWebRequestPolicy.isSameOrigin(url, pageUrl)) return false
        // Returning true cancels the WebView navigation once onExternal has the URL. Returning
        // false, as for same-origin or empty URLs, keeps it in the WebView.
        onExternal(url)
        return true
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        onLoading(true)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        onLoading(false)
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError,
    ) {
        // Errors for sub-resources are ignored; only a failed main document reaches onFailure.
        if (!request.isForMainFrame) return
        onFailure(
            dshWebLoadFailure(
                error.errorCode,
                error.description?.toString(),
                request.url?.toString(),
            ),
        )
    }

    // HTTP 错误不会走 onReceivedError，主框架的在这里报
    override fun onReceivedHttpError(
        view: WebView,
        request: WebResourceRequest,
        response: WebResourceResponse,
    ) {
        // Sub-resource HTTP errors are dropped here, just as in onReceivedError.
        if (!request.isForMainFrame) return
        dshWebHttpFailure(response.statusCode, request.url?.toString())
            ?.let(onFailure)
    }
}
