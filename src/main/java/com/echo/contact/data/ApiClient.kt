/*
 * Builds Retrofit EchoApi instances over OkHttp and caches them in a concurrent map keyed by
 * normalized base URL plus a timeout profile, which is either the read timeout in seconds or
 * "upload". Each client runs three interceptors in order: bearer injection from the token
 * provider, an E2EInterceptor given a lambda that reads appContext when invoked, and BASIC
 * logging. The token provider is read on every request, so attachTokenProvider also affects
 * clients that are already cached. clearCache drops every instance, so the next create call builds
 * a fresh one.
 */
package com.echo.contact.data

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * [EchoApi] factory. Instances are cached per normalized base URL and timeout
 * profile.
 */
object ApiClient {
    const val DEFAULT_BASE_URL = "http://127.0.0.1:8970"
    const val DEFAULT_READ_TIMEOUT_S = 60
    const val LONG_READ_TIMEOUT_S = 960

    const val DEFAULT_WRITE_TIMEOUT_S = 60
    const val UPLOAD_TIMEOUT_S = 960
    /**
     * Caps the whole upload call, including connect, write and read, at 1200 s, which is longer
     * than the 960 s per-phase read and write limits.
     */
    const val UPLOAD_CALL_TIMEOUT_S = 1200

    @Volatile private var appContext: Context? = null
    @Volatile private var tokenProvider: () -> String? = { null }

    fun attachContext(context: Context) {
        // The application context is stored rather than the caller's context, so this process-wide
        // singleton does not hold a short-lived component.
        appContext = context.applicationContext
    }

    /**
     * 绑定分发 token 的提供者。Interceptor 每次请求实时读它，因此运行期
     * 设置/轮换分发 token 不需要重启或重新创建客户端。返回 null/空 ⇒ 不发送。
     */
    fun attachTokenProvider(provider: () -> String?) {
        tokenProvider = provider
    }

    private val cache = ConcurrentHashMap<String, EchoApi>()

    /** 返回（或创建）一个对 [baseUrl] 生效的 [EchoApi]。末尾的 `/api` 会被去掉。 */
    fun create(
        baseUrl: String,
        readTimeoutSeconds: Int = DEFAULT_READ_TIMEOUT_S,
    ): EchoApi {
        val normalizedBaseUrl = normalizeBaseUrl(baseUrl)
        val cacheKey = "$normalizedBaseUrl|$readTimeoutSeconds"
        cache[cacheKey]?.let { return it }
        val created = build(normalizedBaseUrl, readTimeoutSeconds)
        // If another thread cached an instance between the lookup and this put, that instance is
        // returned and ours is discarded, so each key maps to one shared instance.
        return cache.putIfAbsent(cacheKey, created) ?: created
    }

    fun createForUpload(baseUrl: String): EchoApi {
        val normalizedBaseUrl = normalizeBaseUrl(baseUrl)
        // The literal "upload" suffix cannot collide with the numeric keys used by create.
        val cacheKey = "$normalizedBaseUrl|upload"
        cache[cacheKey]?.let { return it }
        val created = build(
            normalizedBaseUrl = normalizedBaseUrl,
            readTimeoutSeconds = UPLOAD_TIMEOUT_S,
            writeTimeoutSeconds = UPLOAD_TIMEOUT_S,
            callTimeoutSeconds = UPLOAD_CALL_TIMEOUT_S,
        )
        return cache.putIfAbsent(cacheKey, created) ?: created
    }

    fun clearCache() {
        cache.clear()
    }

    private fun build(
        normalizedBaseUrl: String,
        readTimeoutSeconds: Int,
        writeTimeoutSeconds: Int = DEFAULT_WRITE_TIMEOUT_S,
        callTimeoutSeconds: Int = 0,
    ): EchoApi {
        val logging = HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC }
        val client = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(readTimeoutSeconds.toLong(), TimeUnit.SECONDS)
            .writeTimeout(writeTimeoutSeconds.toLong(), TimeUnit.SECONDS)
            .apply {
                if (callTimeoutSeconds > 0) callTimeout(callTimeoutSeconds.toLong(), TimeUnit.SECONDS)
            }
            // 有非空分发 token 时注入 bearer。
            .addInterceptor(Interceptor { chain ->
                val tok = tokenProvider().orEmpty()
                // A null, empty or whitespace token leaves the request unchanged; header()
                // replaces any existing Authorization value.
                val req = if (tok.isNotBlank())
                    chain.request().newBuilder().header("Authorization", "Bearer $tok").build()
                else chain.request()
                chain.proceed(req)
            })
            .addInterceptor(E2EInterceptor { appContext })
            .addInterceptor(logging)
            .build()
        // Retrofit rejects a base URL without a trailing slash, which normalizeBaseUrl always
        // appends.
        return Retrofit.Builder()
            .baseUrl(normalizedBaseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(EchoApi::class.java)
    }

    fun normalizeBaseUrl(raw: String): String {
        var url = raw.trim().trimEnd(*charArrayOf())
        if (url.endsWith("/api")) url = url.removeSuffix("/api")
        return if (url.endsWith("/")) url else "$url/"
    }
}
