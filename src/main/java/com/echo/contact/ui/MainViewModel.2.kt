/*
 * Holds the UI state for text-to-speech and for one speech-recognition round at a time, all
 * exposed as state flows. `init` must run first: it wires up the system engine's status text,
 * loads the saved endpoint address on the IO dispatcher and then calls `refresh`. For recognition,
 * `startListening` resets the texts, installs the `SpeechInput` callbacks and starts a 15-second
 * timer. The timer can call `finishListening`, which stops the engine, waits 2.5 seconds and falls
 * back to the partial text if no final result arrived. `recognizeJob` holds the single pending
 * timer or wait, and every exit path cancels it first.
 */
package com.echo.contact.ui

import androidx.lifecycle.viewModelScope
import com.echo.contact.audio.EchoTtsPlayer
import com.echo.contact.audio.SpeechInput
import com.echo.contact.audio.SystemTts
import com.echo.contact.audio.TtsRoute
import com.echo.contact.service.SpeakPrefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel : BaseViewModel() {

    private val _submit = MutableStateFlow(SubmitState())

    private val _baseUrl = MutableStateFlow("")
    val commandsHasMore: StateFlow<Boolean>
    private val _systemTtsInfo = MutableStateFlow("")
    val systemTtsInfo: StateFlow<String> = _systemTtsInfo

    // ==================== TTS（播报按钮） ====================
    val speaking: StateFlow<Boolean>
    val speakNote: StateFlow<String>

    /** 系统/Echo 两引擎，首次使用时才创建。 */
    private val systemTts: SystemTts by lazy { SystemTts(getApplication()) }
    internal val echoPlayer: EchoTtsPlayer by lazy { EchoTtsPlayer(getApplication()) }

    val ttsRoute: StateFlow<TtsRoute>

    fun init() {
        // The listener is installed before `init` so changes during start-up reach the flow;
        // `describe` is then read once more to set the initial text.
        systemTts.onChanged = { _systemTtsInfo.value = systemTts.describe() }
        systemTts.init()
        _systemTtsInfo.value = systemTts.describe()
        // 先在 IO 线程读出端点地址，再刷新
        viewModelScope.launch {
            val url = withContext(Dispatchers.IO) { EchoPrefs.getBaseUrl(getApplication()) }
            // A null address is stored as an empty string, so collectors always get a non-null
            // value.
            _baseUrl.value = url ?: ""
            // `refresh` runs only after the address has been written, inside the same coroutine.
            refresh()
        }
    }

    /** 用户在设置里选了 "echo" 时用 Echo 引擎，否则用系统引擎。 */
    fun preferredEngine(): TtsEngine =
        if (SpeakPrefs.load(getApplication()) == "echo") TtsEngine.Echo else TtsEngine.System

    // ==================== 语音识别 ====================

    private val speechInput: SpeechInput by lazy { SpeechInput(getApplication()) }

    /** 识别中的临时结果（partial）。 */
    private val _partialText = MutableStateFlow("")
    val partialText: StateFlow<String> = _partialText

    /** 识别结束后的最终结果（final）。 */
    private val _finalText = MutableStateFlow("")
    val finalText: StateFlow<String> = _finalText

    private val _recognizing = MutableStateFlow(false)
    val recognizing: StateFlow<Boolean> = _recognizing

    private val _recognizeNote = MutableStateFlow<String?>(null)
    val recognizeNote: StateFlow<String?> = _recognizeNote

    /** 识别状态行文字，空=隐藏。 */
    private val _recognizeState = MutableStateFlow("")
    val recognizeState: StateFlow<String> = _recognizeState

    /** 识别超时 / 结束收尾用的协程。 */
    private var recognizeJob: Job? = null

    /** 识别服务与识别界面的注册情况（显示用文字）。 */
    private val _speechInfo = MutableStateFlow("")
    val speechInfo: StateFlow<String> = _speechInfo

    private var roundSeq = 0L

    /** 轮次 ID：单调递增。 */
    private fun nextRoundId(): Long = ++roundSeq

    /** 用 [applyRound] 按轮次守卫更新提交状态。 */
    private fun writeRound(roundId: Long, next: (SubmitState) -> SubmitState) {
        _submit.value = applyRound(_submit.value, roundId) { next(it) }
    }

    /** 重新探测语音识别服务/识别界面注册态。 */
    fun refreshSpeechInfo() {
        val available = speechInput.available()
        val services = speechInput.services()
        val uis = speechInput.uiHandlers()
        // With the service available, services [a] and no UI handlers, this builds "服务可用（a） ｜ 识别界面
        // 0 个".
        _speechInfo.value = buildString {
            append("服务").append(if (available) "可用" else "不可用")
            if (services.isNotEmpty()) append("（").append(services.joinToString("、")).append("）")
            append(" ｜ 识别界面 ").append(uis.size).append(" 个")
            if (uis.isNotEmpty()) append("（").append(uis.joinToString("、")).append("）")
        }
    }

    /** 开始识别；启动成功后 15 秒内没有结果就自动结束。 */
    fun startListening() {
        // Clears the previous round's note and texts so stale results don't show while the new
        // round runs.
        _recognizeNote.value = null
        _partialText.value = ""
        _finalText.value = ""
        refreshSpeechInfo()
        // The callbacks are reassigned on every start and replace those of any earlier round.
        speechInput.onPartial = { _partialText.value = it }
        speechInput.onState = { _recognizeState.value = it }
        speechInput.onFinal = { text ->
            recognizeJob?.cancel()
            _finalText.value = text
            _recognizing.value = false
            _recognizeState.value = ""
        }
        speechInput.onError = { msg ->
            recognizeJob?.cancel()
            _recognizeNote.value = msg
            _recognizing.value = false
            _recognizeState.value = ""
        }
        // The flag reflects only what `start` returned; when it is false, no timeout job is
        // launched.
        _recognizing.value = speechInput.start()
        if (_recognizing.value) {
            // Only one timer may be pending, so any earlier job is cancelled before a new one is
            // stored.
            recognizeJob?.cancel()
            recognizeJob = viewModelScope.launch {
                delay(15_000)
                // It finishes only if still recognizing; `onFinal` and `onError` cancel this job
                // and clear the flag themselves.
                if (_recognizing.value) finishListening("超过 15 秒没有结果，已停下")
            }
        }
    }

    /**
     * 结束识别：停止引擎，稍等最终结果；仍未拿到则退回临时结果。
     * [reason] 不为空时替代默认提示。
     */
    fun finishListening(reason: String? = null) {
        // Does nothing when idle, so a late timeout or a repeated tap after a result has no
        // effect.
        if (!_recognizing.value) return
        _recognizeState.value = "识别中…"
        speechInput.stop()
        recognizeJob?.cancel()
        // Replaces the 15-second timer with the 2.5-second wait, so the timer can no longer fire.
        recognizeJob = viewModelScope.launch {
            delay(2500)
            // A callback has already cleared the flag and the status line, so nothing is left to
            // do here.
            if (!_recognizing.value) return@launch // 回调里已经收到结果或出错
            when (
                val outcome = resolveRecognizeOutcome(
                    finalText = _finalText.value,
                    partialText = _partialText.value,
                )
            ) {
                // No usable text: `reason`, if given, replaces the default note.
                null -> _recognizeNote.value = reason ?: "没拿到结果（没听清？可以再说一遍）"
                else -> {
                    _finalText.value = outcome.text
                    // A note appears only when the partial text was used; a final result gives
                    // none unless one already exists.
                    if (outcome.usedPartial) _recognizeNote.value =
                        reason ?: "引擎没给最终结果，用的是上面那段临时结果"
                }
            }
            speechInput.release()
            _recognizing.value = false
            _recognizeState.value = ""
        }
    }

    /** 取消识别，不取结果。 */
    fun cancelListening() {
        // The pending job is cancelled first so no timer or wait can finish the round after it is
        // cancelled.
        recognizeJob?.cancel()
        speechInput.cancel()
        speechInput.release()
        _recognizing.value = false
        _recognizeState.value = ""
    }

    /** 接受系统识别界面返回的结果。 */
    fun acceptSystemResult(text: String) {
        recognizeJob?.cancel()
        // Whitespace is trimmed; this result overrides anything the engine's callbacks wrote.
        _finalText.value = text.trim()
        _recognizeNote.value = "（来自系统识别界面）"
        _recognizing.value = false
        _recognizeState.value = ""
    }

    /** 示例话。 */
    val sampleSentence: String
}
