/*
 * Wraps the platform SpeechRecognizer to run one Chinese free-form dictation session at a time,
 * reporting progress through four optional string callbacks. start() first tears down any earlier
 * recognizer through release(), then builds a new one bound to the shared listener and begins
 * listening. stop() asks the engine to finish and deliver a result, cancel() abandons the session,
 * and release() or destroy() free the recognizer. The listener turns engine events into onState,
 * onPartial, onFinal and onError calls and clears sessionOpen whenever a session ends. services()
 * and uiHandlers() only look up which installed packages can handle speech recognition.
 */
package com.echo.contact.audio

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

class SpeechInput(private val context: Context) {

    var onPartial: ((String) -> Unit)? = null
    var onFinal: ((String) -> Unit)? = null
    var onError: ((String) -> Unit)? = null
    var onState: ((String) -> Unit)? = null

    private var recognizer: SpeechRecognizer? = null
    /**
     * Set true when listening starts or the engine reports ready, and false when a session ends by
     * result, error, cancel or release.
     */
    private var sessionOpen = false

    fun available(): Boolean {
        // A thrown exception during the availability check is reported as unavailable rather than
        // propagated.
        return try { SpeechRecognizer.isRecognitionAvailable(context) } catch (t: Throwable) { false }
    }

    fun services(): List<String> {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        return try {
            @Suppress("DEPRECATION")
            val list = context.packageManager.queryIntentServices(intent, 0)
            // Blank package names are dropped and duplicates removed, so a package exposing
            // several recognition services appears only once.
            list.mapNotNull { it.serviceInfo?.packageName?.ifBlank { null } }.distinct()
        } catch (t: Throwable) { emptyList() }
    }

    fun uiHandlers(): List<String> {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        return try {
            @Suppress("DEPRECATION")
            val list = context.packageManager.queryIntentActivities(intent, 0)
            list.mapNotNull { it.activityInfo?.packageName }.distinct()
        } catch (t: Throwable) { emptyList() }
    }

    fun start(): Boolean {
        if (!available()) {
            onError?.invoke("这台设备没有可用的系统识别服务")
            return false
        }
        // Releasing first keeps at most one recognizer alive, so calling start twice cancels and
        // destroys the earlier session before creating the new one.
        release()
        return try {
            recognizer = SpeechRecognizer.createSpeechRecognizer(context).apply {
                setRecognitionListener(listener)
            }
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN")
                putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                // Up to three candidates may come back, but onResults forwards only the first.
                putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3)
                putExtra("calling_package", context.packageName)
            }
            recognizer?.startListening(intent)
            sessionOpen = true
            true
        } catch (e: Exception) {
            onError?.invoke("启动识别失败：" + e.message)
            false
        }
    }

    /** 停止收音，由引擎给出识别结果 */
    fun stop(): Boolean {
        return try {
            val r = recognizer
            // Calling stop before start or after release reports an error and returns false
            // instead of throwing.
            if (r == null) { onError?.invoke("识别还没开始"); false }
            else { r.stopListening(); true }
        } catch (e: Exception) { onError?.invoke("停止识别失败：" + e.message); false }
    }

    fun cancel() {
        try { recognizer?.cancel() } catch (e: Exception) { onError?.invoke("取消识别失败：" + e.message) }
        // The recognizer object is kept, so a later start or release still destroys it.
        sessionOpen = false
    }

    /** 取消并销毁当前识别会话 */
    fun release() {
        if (recognizer != null) {
            // Each call is guarded separately so that a failing cancel does not skip destroy.
            try { recognizer?.cancel() } catch (t: Throwable) {}
            try { recognizer?.destroy() } catch (t: Throwable) {}
        }
        recognizer = null
        sessionOpen = false
    }

    fun destroy() = release()

    /**
     * Property initializers run during construction, so the listener already exists before any
     * call to start can bind it.
     */
    private val listener = object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) {
            sessionOpen = true
            onState?.invoke("在听…")
        }
        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() { onState?.invoke("识别中…") }

        override fun onError(error: Int) {
            sessionOpen = false
            // 服务忙（错误码8）时释放当前会话
            if (error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY) release()
            // For any other error code, the recognizer stays alive until the next start or
            // release.
            onError?.invoke(describe(error))
        }

        override fun onResults(results: Bundle?) {
            sessionOpen = false
            val list = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION) ?: emptyList<String>()
            // With a missing bundle or an empty list, onFinal still fires, with an empty string.
            onFinal?.invoke(list.firstOrNull().orEmpty())
        }

        override fun onPartialResults(partialResults: Bundle?) {
            val list = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION) ?: emptyList<String>()
            // Blank partial hypotheses are skipped, so onPartial never receives an empty or
            // whitespace-only text.
            list.firstOrNull()?.let { if (it.isNotBlank()) onPartial?.invoke(it) }
        }

        override fun onEvent(eventType: Int, params: Bundle?) {}
    }

    private fun describe(error: Int): String = when (error) {
        SpeechRecognizer.ERROR_AUDIO -> "录音出错（麦克风被占用或权限不足）"
        SpeechRecognizer.ERROR_CLIENT -> "客户端错误（识别被中断）"
        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "缺少录音权限"
        SpeechRecognizer.ERROR_NETWORK -> "识别服务的网络错误（这个引擎需要联网）"
        SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "识别服务网络超时"
        SpeechRecognizer.ERROR_NO_MATCH -> "没听清（没匹配到词），再说一遍试试"
        SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "识别服务忙，稍后再试"
        SpeechRecognizer.ERROR_SERVER -> "识别服务端出错"
        SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "没听到说话（超时）"
        SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED -> "这个引擎不支持中文"
        SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE -> "这个引擎的中文包没装"
        else -> "识别失败（错误码 $error）"
    }
}
