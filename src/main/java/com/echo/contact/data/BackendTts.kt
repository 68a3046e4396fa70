/*
 * Fetches synthesized speech from the paired TTS endpoint. available checks PairStore for a TTS
 * URL, a TTS token and E2E readiness. synthesize repeats that check on the IO dispatcher, loads
 * the device key pair, signs a DPoP proof over the token with E2E, and POSTs the text through a
 * per-call OkHttp client. A missing value, a non-2xx status, an empty body or any exception yields
 * null.
 */
package com.echo.contact.data

import android.content.Context
import com.google.gson.JsonObject
import java.net.URI
import java.security.KeyPair
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.CertificatePinner
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 设备直连后端的**语音合成**。
 *
 *   POST 到配对得到的 ttsUrl，带 Bearer token 与 dpop proof，body 为含 "text" 的 JSON。
 *   响应直接是音频字节。
 *
 * 未配置 / 未配对 / 失败 ⇒ null，由调用方自行回退。
 */
object BackendTts {
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    data class Audio(val mime: String, val bytes: ByteArray)

    /** TTS 是否可用：已配置 ttsUrl 与 ttsToken，且本机 E2E 已就绪。 */
    fun available(context: Context): Boolean =
        !PairStore.ttsUrl(context).isNullOrBlank() &&
            !PairStore.ttsToken(context).isNullOrBlank() &&
            PairStore.e2eReady(context)

    /** 合成 [text] 的音频。无后端 / 未配对 / 失败 ⇒ null。 */
    suspend fun synthesize(context: Context, text: String): Audio? = withContext(Dispatchers.IO) {
        if (!available(context)) return@withContext null
        try {
            // These values are re-read after available(), so one cleared in between produces null
            // instead of a request.
            val token = PairStore.ttsToken(context) ?: return@withContext null
            // The !! depends on available() having just seen a non-blank URL; if that URL is
            // removed concurrently, the exception is caught below and null is returned.
            val base = PairStore.ttsUrl(context)!!.trimEnd(*charArrayOf())
            val device = PairStore.devicePrivate(context) ?: return@withContext null
            val privateKey = E2E.privateFromStorage(device)
            val devicePublic = PairStore.devicePublic(context) ?: return@withContext null
            // The proof uses the stored private key together with the public key decoded from its
            // base64url raw form, and it is bound to the same token sent as the bearer.
            val proof = E2E.dpopProof(
                KeyPair(E2E.publicFromRaw(E2E.unb64u(devicePublic)), privateKey),
                token,
            )
            val body = JsonObject().apply {
                addProperty("text", text)
                addProperty("engine", "")
            }.toString().toRequestBody(jsonType)
            // A new client is built on each call, so the pinner always reflects the currently
            // stored pin; its read timeout is 30 s, not ApiClient's 60 s.
            val builder = OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
            // 仅当 pin 为 sha256/ 形式时，对 ttsUrl 的主机做证书固定。
            val pin = PairStore.ttsTlsPin(context) ?: ""
            // Without a "sha256/" pin, the platform's default certificate validation applies.
            if (pin.startsWith("sha256/")) {
                try {
                    // An unparsable URL or one without a host skips pinning and does not fail the
                    // call.
                    val host = URI(base).host ?: ""
                    if (host.isNotBlank()) builder.certificatePinner(CertificatePinner.Builder().add(host, pin).build())
                } catch (e: Exception) {
                }
            }
            val req = Request.Builder()
                .url(base + "")
                .header("Authorization", "Bearer $token")
                .header("", proof)
                .post(body)
                .build()
            // use() closes the response on every path, including the early null returns.
            builder.build().newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@use null
                val bytes = resp.body?.bytes() ?: return@use null
                if (bytes.isEmpty()) return@use null
                // When the server sends no Content-Type, the audio is labeled "audio/mpeg".
                Audio(resp.header("Content-Type") ?: "audio/mpeg", bytes)
            }
        } catch (e: Exception) {
            // A pin mismatch, a timeout or a key-decoding error also ends up here as null, and the
            // caller falls back.
            null
        }
    }
}
