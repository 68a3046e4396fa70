/*
 * Encrypts each request aimed at the paired base URL and decrypts its reply, as an OkHttp
 * interceptor. A chain of gate checks (context, e2e readiness, base URL, host, port and path,
 * excluded routes, stored keys) each sends the request on unchanged when it fails. Past the gates,
 * a session key is derived from the stored device private key, server public key and device id.
 * The method, path, query, two headers and Base64 body are sealed into an envelope and POSTed to
 * base/api/e2e. The reply is opened with the same key and rebuilt into a normal response, so
 * callers see ordinary status codes and bodies.
 */
package com.echo.contact.data

import android.content.Context
import android.util.Log

import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.io.IOException
import java.nio.charset.StandardCharsets
import java.util.Base64
import java.util.UUID

import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.ResponseBody.Companion.toResponseBody

import okio.Buffer

/**
 * 透明端到端封装。
 *
 * 行为：若 PairStore.e2eReady 且本次请求落在当前 baseUrl 下 → 封装发出。
 * 否则（未配对/未就绪、跳过的路由）原样放行。
 *
 * 内层：method/path/query/headers{authorization,content-type}/body(base64) 等字段，
 * 封装后 POST 到 baseUrl/api/e2e，不带 Authorization。
 * 响应同样封装；解开后把状态码/类型/体还原成常规响应，上层不感知。
 */
class E2EInterceptor(private val context: () -> Context?) : Interceptor {

    // 标准（带 "=" 填充）Base64，用于内层 body 的编解码
    private val b64Inner: Base64.Encoder = Base64.getEncoder()
    private val b64InnerDec: Base64.Decoder = Base64.getDecoder()

    override fun intercept(chain: Interceptor.Chain): Response {
        val ctx = context() ?: return chain.proceed(chain.request())
        if (!PairStore.e2eReady(ctx)) return chain.proceed(chain.request())

        val req = chain.request()
        val base = PairStore.baseUrl(ctx)?.trimEnd('/') ?: return chain.proceed(req)

        // 仅拦截落在当前配对 base 下的请求（同主机、同端口）
        // base 当目录：末尾补 "/"，否则 resolve 会吞掉 base 的最后一段路径
        val baseUrl = req.url.resolve("$base/") ?: return chain.proceed(req)
        val basePath = baseUrl.encodedPath.trimEnd('/') + "/"
        if (req.url.host != baseUrl.host || req.url.port != baseUrl.port) return chain.proceed(req)
        if (!req.url.encodedPath.startsWith(basePath)) return chain.proceed(req)
        // Example: request path "/x/api/items" with basePath "/x/" gives innerPath "api/items",
        // with no leading slash.
        val innerPath = req.url.encodedPath.removePrefix(basePath)
        // 空 path（请求打到 base 根）：直接放行
        if (innerPath.isBlank()) return chain.proceed(req)
        // 配对接口与 e2e 自身不封装，直发
        if (innerPath.startsWith("api/pair/") || innerPath == "api/e2e" || innerPath.startsWith("api/e2e/")) {
            return chain.proceed(req)
        }

        val priv = PairStore.devicePrivate(ctx) ?: return chain.proceed(req)
        val serverPub = PairStore.echoPublicKey(ctx) ?: return chain.proceed(req)
        val kid = PairStore.deviceId(ctx) ?: return chain.proceed(req)

        // A key failure throws instead of passing the request through, so nothing goes out
        // unencrypted once e2e is ready.
        val sessionKey = try {
            E2E.sessionKey(E2E.privateFromStorage(priv), serverPub, kid)
        } catch (e: Exception) {
            throw IOException("E2E 会话密钥算不出来，请求没有发出", e) // 不退化为明文
        }

        // ---- 封内层 ----
        val bodyBytes = req.body?.let { body ->
            Buffer().also { body.writeTo(it) }.readByteArray()
        } ?: ByteArray(0)
        // Only these two headers enter the sealed payload; the original Authorization value
        // travels only inside it.
        val hdrs = JsonObject().apply {
            req.header("Authorization")?.let { addProperty("authorization", it) }
            req.body?.contentType()?.let { addProperty("content-type", it.toString()) }
        }
        val inner = JsonObject().apply {
            addProperty("", UUID.randomUUID().toString())
            addProperty("", System.currentTimeMillis() / 1000)
            addProperty("method", req.method)
            addProperty("path", innerPath)
            addProperty("query", req.url.encodedQuery ?: "")
            add("headers", hdrs)
            addProperty("body", if (bodyBytes.isEmpty()) "" else b64Inner.encodeToString(bodyBytes))
        }
        val envelope = E2E.sealEnvelope(sessionKey, inner, kid)

        // ---- 发外层：POST baseUrl/api/e2e，不带 Authorization ----
        val outerUrl = baseUrl.newBuilder().addPathSegments("api/e2e").build()
        // The outer request keeps the original's remaining headers but drops Authorization and
        // replaces the method and body.
        val outerReq = req.newBuilder()
            .url(outerUrl)
            .method("POST", envelope.toString().toRequestBody("application/json".toMediaTypeOrNull()))
            .removeHeader("Authorization")
            .build()

        val resp = chain.proceed(outerReq)
        // An outer failure keeps its status code, and its body is read once here for the log and
        // for the JSON detail, cut to 800 characters.
        if (!resp.isSuccessful) {
            // 外层 HTTP 错误：原样带回状态码并记日志，不再尝试解密
            val body = resp.body?.bytes()?.let { String(it, Charsets.UTF_8) }.orEmpty()
            Log.e("EchoE2E", "outer HTTP ${resp.code}: ${body.take(800)}")
            return resp.newBuilder()
                .code(resp.code)
                .body(errorBody("E2E 外层 HTTP ${resp.code}${body.take(800)}"))
                .build()
        }
        // ---- 解开响应 ----
        return try {
            val rRaw = resp.body?.bytes() ?: ByteArray(0)
            val rEnv = JsonParser.parseString(String(rRaw, StandardCharsets.UTF_8)).asJsonObject
            val rp = E2E.openEnvelope(sessionKey, rEnv)
            // A missing status in the opened payload becomes 502, and a missing body becomes an
            // empty byte array.
            val status = rp.get("status")?.asInt ?: 502
            val ctype = rp.get("contentType")?.asString.orEmpty()
            val bodyB64 = rp.get("body")?.asString.orEmpty()
            // This is the standard Base64 decoder, so malformed text throws
            // IllegalArgumentException and ends up in the catch below.
            val rawBody = b64InnerDec.decode(bodyB64)
            resp.newBuilder()
                .code(status)
                .body(rawBody.toResponseBody(ctype.toMediaTypeOrNull()))
                .build()
        } catch (e: Exception) {
            // 记录异常类与消息，并作为 502 错误体返回
            val digest = "${e.javaClass.simpleName}: ${e.message}"
            Log.e("EchoE2E", digest, e)
            // Any parse, decrypt or decode failure turns into a 502 with the exception class and
            // message as its detail.
            resp.newBuilder()
                .code(502)
                .body(errorBody(digest))
                .build()
        }
    }

    /** 构造一个 JSON 错误体 {"detail": message}。 */
    private fun errorBody(message: String): ResponseBody {
        // Gson escapes the message, so quotes or newlines in it still give valid JSON.
        val j = JsonObject().apply { addProperty("detail", message) }.toString()
        return j.toResponseBody("application/json".toMediaTypeOrNull())
    }
}
