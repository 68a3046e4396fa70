/*
 * The pairing record that every layer reads: the backend address and device token, and after a
 * ticket pairing the end-to-end material (device key pair, the server's public key, the device id)
 * and the TTS relay. Kept in a private SharedPreferences file; reads are safe off the main thread.
 */
package com.echo.contact.data

import android.content.Context
import android.content.SharedPreferences

object PairStore {
    private const val PREFS = "echo_pair"
    private const val KEY_BASE_URL = "base_url"
    private const val KEY_TOKEN = "token"
    private const val KEY_NAME = "name"
    private const val KEY_ECHO_PUBLIC = "echo_public_key"
    private const val KEY_DEVICE_ID = "device_id"
    private const val KEY_DEVICE_PRIVATE = "device_private_key"
    private const val KEY_DEVICE_PUBLIC = "device_public_key"
    // 配对时以 llm* 名义下发的 TTS 中继，由 BackendTts 以 tts* 读取：同一份值。
    private const val KEY_TTS_URL = "tts_url"
    private const val KEY_TTS_TOKEN = "tts_token"
    private const val KEY_TTS_TLS_PIN = "tts_tls_pin"

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun read(context: Context, key: String): String? =
        prefs(context).getString(key, null)?.takeIf { it.isNotBlank() }

    fun baseUrl(context: Context): String? = read(context, KEY_BASE_URL)
    fun token(context: Context): String? = read(context, KEY_TOKEN)
    fun echoPublicKey(context: Context): String? = read(context, KEY_ECHO_PUBLIC)
    fun deviceId(context: Context): String? = read(context, KEY_DEVICE_ID)
    fun devicePrivate(context: Context): String? = read(context, KEY_DEVICE_PRIVATE)
    fun devicePublic(context: Context): String? = read(context, KEY_DEVICE_PUBLIC)
    fun ttsUrl(context: Context): String? = read(context, KEY_TTS_URL)
    fun ttsToken(context: Context): String? = read(context, KEY_TTS_TOKEN)
    fun ttsTlsPin(context: Context): String? = read(context, KEY_TTS_TLS_PIN)

    fun isPaired(context: Context): Boolean = token(context) != null && baseUrl(context) != null

    /** 扫码配对留下了端到端所需的全部材料。 */
    fun e2eReady(context: Context): Boolean =
        isPaired(context) && echoPublicKey(context) != null && deviceId(context) != null &&
            devicePrivate(context) != null && devicePublic(context) != null

    /** 配对码配对：只有地址与 token，清掉以前扫码留下的端到端材料。 */
    fun save(app: Context, baseUrl: String, token: String, name: String) {
        prefs(app).edit().clear()
            .putString(KEY_BASE_URL, baseUrl)
            .putString(KEY_TOKEN, token)
            .putString(KEY_NAME, name)
            .commit()
    }

    fun saveE2E(
        app: Context,
        baseUrl: String,
        token: String,
        name: String,
        echoPublicKey: String,
        deviceId: String,
        devicePrivateKey: String,
        devicePublicKey: String,
        ttsUrl: String,
        ttsToken: String,
        ttsTlsPin: String,
    ) {
        prefs(app).edit().clear()
            .putString(KEY_BASE_URL, baseUrl)
            .putString(KEY_TOKEN, token)
            .putString(KEY_NAME, name)
            .putString(KEY_ECHO_PUBLIC, echoPublicKey)
            .putString(KEY_DEVICE_ID, deviceId)
            .putString(KEY_DEVICE_PRIVATE, devicePrivateKey)
            .putString(KEY_DEVICE_PUBLIC, devicePublicKey)
            .putString(KEY_TTS_URL, ttsUrl)
            .putString(KEY_TTS_TOKEN, ttsToken)
            .putString(KEY_TTS_TLS_PIN, ttsTlsPin)
            .commit()
    }

    fun clear(context: Context) {
        prefs(context).edit().clear().commit()
    }
}
