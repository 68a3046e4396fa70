/*
 * Holds the main screen's state as private MutableStateFlow fields, each published read-only
 * through asStateFlow, so only this class writes them and screens just observe. The audio helpers
 * are lazy and are built on first use from the application context. openMeetingByName works in
 * three steps: it switches to the meetings tab, refreshes the meeting list in viewModelScope, and
 * then passes the raw name and the current list to MeetingOpenPlan.decide. That decision either
 * opens a meeting by id or shows a note instead. A failed fetch only adds a note; the decision
 * still runs against whatever list is already held.
 */
package com.echo.contact.ui

import android.app.Application
import androidx.lifecycle.viewModelScope
import com.echo.contact.audio.EchoTtsPlayer
import com.echo.contact.audio.MeetingAudio
import com.echo.contact.audio.MeetingAudioPlayer
import com.echo.contact.audio.SpeechInput
import com.echo.contact.audio.SystemTts
import com.echo.contact.audio.TtsRoute
import com.echo.contact.data.dto.CommandItem
import com.echo.contact.data.dto.CommandSessionResponse
import com.echo.contact.data.dto.DailyReviewState
import com.echo.contact.data.dto.DailyReviewSummary
import com.echo.contact.data.dto.MeetingDetail
import com.echo.contact.data.dto.MeetingItem
import com.echo.contact.data.dto.ReviewDay
import com.echo.contact.data.dto.ReviewHistoryDetail
import com.echo.contact.data.dto.StatusResponse
import com.echo.contact.data.dto.TranscribeProgress
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import com.echo.contact.service.SpeakPrefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import com.echo.contact.data.BackendTts
import com.echo.contact.data.EchoApi
import com.echo.contact.data.dto.TtsRequest
import com.echo.contact.service.SpeechText
import java.io.File
import com.echo.contact.service.MeetingMicService
import java.io.IOException
import com.echo.contact.data.ApiClient
import com.echo.contact.data.MeetingAudioFetcher
import com.echo.contact.data.dto.DailyReviewSubmitRequest
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import com.echo.contact.service.ListenState
import com.echo.contact.audio.Recorder
import com.echo.contact.data.dto.CommandRequest
import com.echo.contact.data.dto.CommandResponse
import com.echo.contact.data.dto.EventItem
import com.echo.contact.service.AppPrefs
import com.echo.contact.service.EventNotify
import retrofit2.HttpException
import android.Manifest
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.echo.contact.audio.InputDevices
import com.echo.contact.data.PairStore
import kotlin.jvm.internal.Ref

/**
 * View model behind the main screen. It holds the observable state for
 * tabs, status, speech, meetings, audio and daily review, and opens a
 * meeting found by name.
 */
class MainViewModel(app: Application) : BaseViewModel(app) {

    /**
     * Timing and size limits kept together in one place; names ending in MS are milliseconds.
     * MEETING_LOOKUP_LIMIT sets how many meetings openMeetingByName asks the server for.
     */
    private companion object {
        const val COMMAND_HEAD_EVERY_TICKS = 6
        const val FINISH_GRACE_MS = 2500L
        const val MEETING_LOOKUP_LIMIT = 50
        const val POLL_INTERVAL_MS = 1500L
        const val POLL_LIMIT = 30
        const val RESULT_TIMEOUT_MS = 330_000L
        const val SESSION_LIMIT_MS = 15_000L
        const val SILENT_MIC_MS = 3_000L
    }

    // ---- background jobs and counters ----
    private var _eventsBusy = false
    /**
     * Job handles start null, meaning no background work is running yet.
     */
    private var audioJob: Job? = null
    private var commandHeadTick = 0
    /**
     * Sequence counters start at zero.
     */
    private var meetingOpenSeq = 0L
    private var pollJob: Job? = null
    private var recognizeJob: Job? = null
    private var recordReviewRound = false
    private var recordTicker: Job? = null
    private var roundSeq = 0L
    /**
     * Counts status failures in a row; it starts at zero.
     */
    private var statusFailStreak = 0

    // ---- navigation ----
    private val _tab = MutableStateFlow(START_TAB.ordinal)
    /**
     * The tab is published as an enum ordinal (an Int), starting from START_TAB.ordinal.
     */
    val tab: StateFlow<Int> = _tab.asStateFlow()
    /**
     * Null means no meeting open request is pending.
     */
    private val _meetingOpen = MutableStateFlow<MeetingOpenRequest?>(null)
    val meetingOpen: StateFlow<MeetingOpenRequest?> = _meetingOpen.asStateFlow()

    /**
     * An index outside ECHO_TABS.indices is ignored. For example, -1 or ECHO_TABS.size leaves the
     * current tab unchanged. openMeetingByName writes _tab directly and does not go through this
     * check.
     */
    fun selectTab(index: Int) { if (index in ECHO_TABS.indices) _tab.value = index }

    // ---- home: status ----
    private val _status = MutableStateFlow<StatusResponse?>(null)
    val status: StateFlow<StatusResponse?> = _status.asStateFlow()
    /**
     * Three states: null until a connection result is known, then true or false.
     */
    private val _connected = MutableStateFlow<Boolean?>(null)
    val connected: StateFlow<Boolean?> = _connected.asStateFlow()
    private val _statusError = MutableStateFlow<String?>(null)
    val statusError: StateFlow<String?> = _statusError.asStateFlow()

    // ---- commands page ----
    private val _commands = MutableStateFlow<List<CommandItem>>(emptyList())
    val commands: StateFlow<List<CommandItem>> = _commands.asStateFlow()
    private val _commandsHasMore = MutableStateFlow(false)
    val commandsHasMore: StateFlow<Boolean> = _commandsHasMore.asStateFlow()
    /**
     * Starts as a limit of 30 with an empty query.
     */
    private var lastLimit: Int = 30
    private var lastQuery: String = ""

    // ---- chat command + read-back ----
    private val _submit = MutableStateFlow(SubmitState())
    /**
     * Starts from a default SubmitState rather than null, so observers always get a value.
     */
    val submit: StateFlow<SubmitState> = _submit.asStateFlow()

    // Base URL of the server.
    private val _baseUrl = MutableStateFlow("")
    val baseUrl: StateFlow<String> = _baseUrl.asStateFlow()

    /** System TTS availability text. */
    private val _systemTtsInfo = MutableStateFlow("正在初始化系统朗读…")
    val systemTtsInfo: StateFlow<String> = _systemTtsInfo.asStateFlow()

    /** Whether TTS is currently speaking. */
    internal val _speaking = MutableStateFlow(false)
    val speaking: StateFlow<Boolean> = _speaking.asStateFlow()

    /** Transient note about the last speak. */
    internal val _speakNote = MutableStateFlow<String?>(null)
    val speakNote: StateFlow<String?> = _speakNote.asStateFlow()

    /**
     * Created on first access, not when the view model is built. getApplication() supplies the
     * Application context, so no Activity reference is held here.
     */
    private val systemTts by lazy { SystemTts(getApplication()) }

    /**
     * Lazy like systemTts and built from the same application context.
     */
    internal val echoPlayer by lazy { EchoTtsPlayer(getApplication()) }

    /** Which TTS channel the last speak used (null = none yet). */
    private val _ttsRoute = MutableStateFlow<TtsRoute?>(null)
    val ttsRoute: StateFlow<TtsRoute?> = _ttsRoute.asStateFlow()

    // ---- mic dictation ----
    private val speechInput by lazy { SpeechInput(getApplication()) }
    private val _recognizing = MutableStateFlow(false)
    val recognizing: StateFlow<Boolean> = _recognizing.asStateFlow()
    private val _partialText = MutableStateFlow("")
    val partialText: StateFlow<String> = _partialText.asStateFlow()
    /**
     * The partial and final text both start empty, so observers never see null.
     */
    private val _finalText = MutableStateFlow("")
    val finalText: StateFlow<String> = _finalText.asStateFlow()
    /** Recognition failure note (null = none). */
    private val _recognizeNote = MutableStateFlow<String?>(null)
    val recognizeNote: StateFlow<String?> = _recognizeNote.asStateFlow()
    /** Live recognition state text. */
    private val _recognizeState = MutableStateFlow("")
    val recognizeState: StateFlow<String> = _recognizeState.asStateFlow()

    /** Speech recognition availability text. */
    private val _speechInfo = MutableStateFlow("")
    val speechInfo: StateFlow<String> = _speechInfo.asStateFlow()

    /** The fixed sample sentence. */
    val sampleSentence =
        "你好，我是 ECHO。现在是晚上八点二十，明天北京多云，最高十八度。"

    // ---- meetings ----
    private val _meetings = MutableStateFlow<List<MeetingItem>>(emptyList())
    val meetings: StateFlow<List<MeetingItem>> = _meetings.asStateFlow()
    private val _meetingsNote = MutableStateFlow<String?>(null)
    val meetingsNote: StateFlow<String?> = _meetingsNote.asStateFlow()
    /**
     * Maps a String key to its TranscribeProgress; starts as an empty map.
     */
    private val _transcribe = MutableStateFlow<Map<String, TranscribeProgress>>(emptyMap())
    val transcribe: StateFlow<Map<String, TranscribeProgress>> = _transcribe.asStateFlow()
    private val _meetingDetail = MutableStateFlow<MeetingDetail?>(null)
    val meetingDetail: StateFlow<MeetingDetail?> = _meetingDetail.asStateFlow()
    private val _meetingDetailLoading = MutableStateFlow(false)
    val meetingDetailLoading: StateFlow<Boolean> = _meetingDetailLoading.asStateFlow()
    private val _meetingDetailNote = MutableStateFlow<String?>(null)
    val meetingDetailNote: StateFlow<String?> = _meetingDetailNote.asStateFlow()
    /**
     * A pair of two strings, or null when no file is held.
     */
    private val _meetingFile = MutableStateFlow<Pair<String, String>?>(null)
    val meetingFile: StateFlow<Pair<String, String>?> = _meetingFile.asStateFlow()

    // ---- meeting audio ----
    private val audioPlayer by lazy { MeetingAudioPlayer(getApplication()) }
    /**
     * The segment index starts at 0.
     */
    private val _audioSeg = MutableStateFlow(0)
    val audioSeg: StateFlow<Int> = _audioSeg.asStateFlow()
    private val _audioState = MutableStateFlow("")
    val audioState: StateFlow<String> = _audioState.asStateFlow()
    private val _audioPlaying = MutableStateFlow(false)
    val audioPlaying: StateFlow<Boolean> = _audioPlaying.asStateFlow()
    private val _showRecordingScreen = MutableStateFlow(false)
    val showRecordingScreen: StateFlow<Boolean> = _showRecordingScreen.asStateFlow()

    // ---- daily review ----
    private val _review = MutableStateFlow<DailyReviewState?>(null)
    val review: StateFlow<DailyReviewState?> = _review.asStateFlow()
    private val _reviewSummary = MutableStateFlow<DailyReviewSummary?>(null)
    val reviewSummary: StateFlow<DailyReviewSummary?> = _reviewSummary.asStateFlow()
    private val _reviewNote = MutableStateFlow<String?>(null)
    val reviewNote: StateFlow<String?> = _reviewNote.asStateFlow()
    private val _reviewDays = MutableStateFlow<List<ReviewDay>>(emptyList())
    val reviewDays: StateFlow<List<ReviewDay>> = _reviewDays.asStateFlow()
    private val _reviewDaysNote = MutableStateFlow<String?>(null)
    val reviewDaysNote: StateFlow<String?> = _reviewDaysNote.asStateFlow()
    private val _reviewSubmitting = MutableStateFlow(false)
    val reviewSubmitting: StateFlow<Boolean> = _reviewSubmitting.asStateFlow()
    private val _reviewSubmittingNote = MutableStateFlow<String?>(null)
    val reviewSubmittingNote: StateFlow<String?> = _reviewSubmittingNote.asStateFlow()
    private val _reviewDay = MutableStateFlow<ReviewHistoryDetail?>(null)
    val reviewDay: StateFlow<ReviewHistoryDetail?> = _reviewDay.asStateFlow()
    private val _reviewSession = MutableStateFlow<ReviewSession?>(null)
    val reviewSession: StateFlow<ReviewSession?> = _reviewSession.asStateFlow()
    private val _reviewSessionNote = MutableStateFlow<String?>(null)
    val reviewSessionNote: StateFlow<String?> = _reviewSessionNote.asStateFlow()
    private val _reviewStarting = MutableStateFlow(false)
    val reviewStarting: StateFlow<Boolean> = _reviewStarting.asStateFlow()
    private val _reviewEnded = MutableStateFlow(false)
    val reviewEnded: StateFlow<Boolean> = _reviewEnded.asStateFlow()
    private val _reviewRoundBusy = MutableStateFlow(false)
    val reviewRoundBusy: StateFlow<Boolean> = _reviewRoundBusy.asStateFlow()
    private val _reviewRoundNote = MutableStateFlow<String?>(null)
    val reviewRoundNote: StateFlow<String?> = _reviewRoundNote.asStateFlow()

    // ---- command session ----
    private val _session = MutableStateFlow<CommandSessionResponse?>(null)
    val session: StateFlow<CommandSessionResponse?> = _session.asStateFlow()
    private val _sessionLoading = MutableStateFlow(false)
    val sessionLoading: StateFlow<Boolean> = _sessionLoading.asStateFlow()
    private val _sessionNote = MutableStateFlow<String?>(null)
    val sessionNote: StateFlow<String?> = _sessionNote.asStateFlow()

    // ---- voice recording ----
    private val recorder by lazy { Recorder() }
    private val _recording = MutableStateFlow(false)
    val recording: StateFlow<Boolean> = _recording.asStateFlow()
    private val _recordMs = MutableStateFlow(0L)
    val recordMs: StateFlow<Long> = _recordMs.asStateFlow()
    private val _voiceText = MutableStateFlow("")
    val voiceText: StateFlow<String> = _voiceText.asStateFlow()
    private val _dictateNote = MutableStateFlow<String?>(null)
    val dictateNote: StateFlow<String?> = _dictateNote.asStateFlow()
    /**
     * Starts true.
     */
    private var recordAsCommand = true

    /** Switches to the meetings tab, refreshes the meeting list and opens the
     *  meeting that [raw] names ([MeetingOpenPlan]); otherwise shows the
     *  plan's fallback note. A failed fetch leaves a note and still resolves
     *  against the current list. */
    fun openMeetingByName(raw: String) {
        // Set synchronously before the coroutine starts, so the meetings tab shows while the list
        // is still loading.
        _tab.value = EchoTab.MEETINGS.ordinal
        // Runs in viewModelScope, so this work is cancelled when the view model is cleared.
        viewModelScope.launch {
            try {
                // Asks for at most MEETING_LOOKUP_LIMIT (50) meetings.
                val resp = api().meetings(MEETING_LOOKUP_LIMIT)
                if (resp.isSuccessful) {
                    // The list is replaced only when both the body and items are non-null. A null
                    // body or null items keeps the old list. An empty items list does replace it.
                    resp.body()?.let { it.items?.let { items -> _meetings.value = items } }
                } else _meetingsNote.value = "拉会议列表失败：${parseError(resp)}"
            } catch (e: CancellationException) {
                throw e // cleared view model: no decision
            } catch (e: Exception) {
                // Other exceptions are caught here and shown as a note. Because the catch does not
                // return, control still falls through to the decision below.
                _meetingsNote.value = "拉会议列表失败：${e.message}"
            }
            // Decides using whatever _meetings holds now. If the fetch failed, that is the list
            // from before, which may be empty, so MeetingOpenPlan.decide may return Fallback.
            when (val plan = MeetingOpenPlan.decide(raw, _meetings.value)) {
                is MeetingOpenPlan.Open -> {
                    // Clears any earlier note, including a fetch-failure note set just above,
                    // because a match was found.
                    _meetingsNote.value = null
                    // Opens the meeting using the id the plan chose, not the raw text that was
                    // passed in.
                    openMeeting(plan.id)
                }
                is MeetingOpenPlan.Fallback -> _meetingsNote.value = plan.message
            }
        }
    }


    /*
     * Holds the UI state for text-to-speech and for one speech-recognition round at a time, all
     * exposed as state flows. `init` must run first: it wires up the system engine's status text,
     * loads the saved endpoint address on the IO dispatcher and then calls `refresh`. For recognition,
     * `startListening` resets the texts, installs the `SpeechInput` callbacks and starts a 15-second
     * timer. The timer can call `finishListening`, which stops the engine, waits 2.5 seconds and falls
     * back to the partial text if no final result arrived. `recognizeJob` holds the single pending
     * timer or wait, and every exit path cancels it first.
     */

    fun init() {
        // The listener is installed before `init` so changes during start-up reach the flow;
        // `describe` is then read once more to set the initial text.
        systemTts.onChanged = { _systemTtsInfo.value = systemTts.describe() }
        systemTts.init()
        _systemTtsInfo.value = systemTts.describe()
        // 先在 IO 线程读出端点地址，再刷新
        viewModelScope.launch {
            val url = withContext(Dispatchers.IO) { PairStore.baseUrl(getApplication()) }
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
                delay(SESSION_LIMIT_MS)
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
            delay(FINISH_GRACE_MS)
            // A callback has already cleared the flag and the status line, so nothing is left to
            // do here.
            if (!_recognizing.value) return@launch // 回调里已经收到结果或出错
            when (
                val outcome = resolveRecognizeOutcome(
                    final = _finalText.value,
                    partial = _partialText.value,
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

    /*
     * Drives two kinds of audio for the UI: reading text aloud and playing segments of meeting
     * recordings, with each outcome exposed as state flows. speak normalizes the text and stops any
     * earlier speech. It then uses the system engine, or writes backend or ECHO API audio to a cache
     * file and hands it to echoPlayer. playMeetingSegment cancels the previous fetch and rebinds the
     * player's state callback to the new segment. It then fetches the audio through a cache-backed
     * fetcher before playing it. api() builds a fresh client from the current base URL on every call.
     */

    // -------- 朗读 --------
    /** 用选定引擎朗读一段文字。System 直接走系统 TTS；ECHO 先试后端合成，拿不到再请求 ECHO 的 tts 接口。 */
    fun speak(text: String, engine: TtsEngine = preferredEngine()) {
        // Whitespace-only or empty text returns before stopSpeaking, so it never interrupts speech
        // that is already playing.
        val t = SpeechText.normalize(text.trim())
        if (t.isEmpty()) return
        // Stopping first keeps the system and ECHO players from talking over each other.
        stopSpeaking()
        _speakNote.value = null
        if (engine == TtsEngine.System) {
            // With no system engine, the note shows its description and _speaking is never set.
            if (!systemTts.available) {
                _speakNote.value = systemTts.describe()
                return
            }
            _speaking.value = true
            systemTts.speak(t) { _speaking.value = false }
            return
        }
        // Set before the coroutine starts, so the UI already shows busy during synthesis and
        // network time.
        _speaking.value = true
        viewModelScope.launch {
            try {
                // A null result means no backend audio, and control falls through to the ECHO tts
                // endpoint.
                val backend = BackendTts.synthesize(getApplication(), t)
                if (backend != null) {
                    val file = withContext(Dispatchers.IO) {
                        // Any mime type containing "pcm" gives tts-out.pcm and everything else
                        // gives tts-out.mp3, so each synthesis overwrites the previous file of the
                        // same kind.
                        val ext = if (backend.mime.contains("pcm")) "pcm" else "mp3"
                        java.io.File(getApplication<Application>().cacheDir, "tts-out.$ext")
                            .also { it.writeBytes(backend.bytes) }
                    }
                    echoPlayer.play(
                        file = file,
                        onFinished = { _speaking.value = false },
                    )
                    _ttsRoute.value = echoPlayer.lastRoute
                    _speakNote.value = "ECHO 后端"
                    return@launch
                }
                val r = api().tts(TtsRequest(t))
                if (r.isSuccessful) {
                    val bytes = r.body()?.bytes()
                    if (bytes != null && bytes.isNotEmpty()) {
                        val mime = r.body()?.contentType()?.toString()
                        val file = withContext(Dispatchers.IO) {
                            // 按 Content-Type 选落盘的扩展名。
                            val ext = if (mime != null && mime.contains("pcm")) "pcm" else "mp3"
                            val f = java.io.File(getApplication<Application>().cacheDir, "tts-out.$ext")
                            f.writeBytes(bytes)
                            f
                        }
                        // When this header is blank, the note stays null from the reset at the top
                        // of speak.
                        val engine = r.headers()["X-Echo-Tts-Engine"].orEmpty()
                        if (engine.isNotBlank()) _speakNote.value = "ECHO 引擎：$engine"
                        echoPlayer.play(
                            file = file,
                            onFinished = { _speaking.value = false },
                        )
                        _ttsRoute.value = echoPlayer.lastRoute
                    } else {
                        _speakNote.value = "ECHO 返回了空音频"
                        _speaking.value = false
                    }
                } else {
                    _speakNote.value = parseError(r)
                    _speaking.value = false
                }
            } catch (e: java.io.IOException) {
                _speakNote.value = "无法连接：${e.message}"
                _speaking.value = false
            } catch (e: Exception) {
                _speakNote.value = "朗读出错：${e.message}"
                _speaking.value = false
            }
        }
    }

    fun stopSpeaking() {
        // Each stop is wrapped separately, so a failure in one player still lets the other stop
        // and the flag reset.
        runCatching { systemTts.stop() }
        runCatching { echoPlayer.stop() }
        _speaking.value = false
    }

    fun clearSpeakNote() { _speakNote.value = null }

    /**
     * Speech is stopped before the engines and the recorder are released, and super.onCleared runs
     * last.
     */
    override fun onCleared() {
        stopSpeaking()
        _reviewRoundBusy.value = false
        runCatching { recorder.cancel() }
        runCatching { systemTts.shutdown() }
        runCatching { speechInput.destroy() }
        super.onCleared()
    }

    internal fun api(): EchoApi {
        val base = _baseUrl.value.ifBlank { ApiClient.DEFAULT_BASE_URL }
        // A new client is built on every call, so a changed base URL takes effect on the next
        // request.
        return ApiClient.create(base)
    }

    fun refresh() {
        checkStatus(); loadCommands(); loadReview(); loadReviewDays(); loadMeetings()
    }

    // ============ 会议/录音录音 ============

    /** 播会议录音的一段：先取音频（有缓存直接用），再交给播放器。 */
    fun playMeetingSegment(mid: Int, seg: Int, total: Int) {
        // Cancelling stops a slow download for an earlier segment from starting playback after the
        // newer request.
        audioJob?.cancel()
        // The callback is replaced on every call, so its labels always use the seg and total of
        // the latest request.
        audioPlayer.onState = { st, msg ->
            _audioPlaying.value = st == MeetingAudioPlayer.State.PLAYING
            _audioState.value = when (st) {
                MeetingAudioPlayer.State.LOADING -> "${MeetingAudio.label(seg, total)} · 正在准备…"
                MeetingAudioPlayer.State.PLAYING -> "${MeetingAudio.label(seg, total)} · 播放中"
                MeetingAudioPlayer.State.PAUSED -> "${MeetingAudio.label(seg, total)} · 已暂停"
                MeetingAudioPlayer.State.DONE -> "${MeetingAudio.label(seg, total)} · 放完了"
                MeetingAudioPlayer.State.ERROR -> msg
                // IDLE keeps whatever text is already shown.
                MeetingAudioPlayer.State.IDLE -> _audioState.value
            }
        }
        audioJob = viewModelScope.launch {
            _audioSeg.value = seg
            _audioState.value = "${MeetingAudio.label(seg, total)} · 正在取音频…"
            // The fetcher uses a meeting-audio subfolder of the cache dir; cached and downloaded
            // files below are played the same way.
            val fetcher = MeetingAudioFetcher(
                api = api(), cacheDir = File(getApplication<Application>().cacheDir, "meeting-audio"),
            )
            val file = when (val out = fetcher.fetch(mid, seg)) {
                is MeetingAudioFetcher.Outcome.Failed -> {
                    // On failure the message replaces the status, the playing flag is cleared, and
                    // the player is never called.
                    _audioState.value = out.message
                    _audioPlaying.value = false
                    return@launch
                }
                is MeetingAudioFetcher.Outcome.Cached -> out.file
                is MeetingAudioFetcher.Outcome.Downloaded -> out.file
            }
            audioPlayer.play(file, seg)
        }
    }

    /** 暂停 ↔ 继续。 */
    fun toggleMeetingAudio() {
        // Decides from the player's own isPlaying, not from _audioPlaying.
        if (audioPlayer.isPlaying) audioPlayer.pause() else audioPlayer.resume()
    }

    /*
     * Holds the screen state for meetings, meeting files, audio playback, the recording screen and
     * daily review, each as a private MutableStateFlow exposed read-only. Loaders launch in
     * viewModelScope, call the API and write either the result or a readable note string, so failures
     * never reach the UI as exceptions. Meeting detail, file view and audio are linked: opening a
     * meeting clears the file view, and closing it stops playback and clears detail, note and file
     * together.
     */

    /**
     * Resets playback to segment 0 with an empty state. With clearCacheFor = 7 it deletes files
     * under cacheDir/meeting-audio whose names start with "meeting-7-seg", which does not match
     * "meeting-71-seg". A missing directory makes listFiles return null and is skipped, and
     * runCatching swallows delete errors.
     */
    fun stopMeetingAudio(clearCacheFor: Int? = null) {
        audioJob?.cancel(); audioPlayer.release()
        _audioPlaying.value = false; _audioSeg.value = 0; _audioState.value = ""
        if (clearCacheFor != null) runCatching {
            File(getApplication<Application>().cacheDir, "meeting-audio")
                .listFiles { f -> f.name.startsWith("meeting-$clearCacheFor-seg") }
                ?.forEach { it.delete() }
        }
    }

    /** 打开会议详情。 */
    fun openMeeting(id: Int) {
        // Flags are reset before launching so the UI shows loading at once; the previous detail is
        // not cleared and stays until the response replaces it.
        _meetingDetailLoading.value = true; _meetingDetailNote.value = null; _meetingFile.value = null
        viewModelScope.launch {
            try {
                val resp = api().meetingDetail(id)
                // A successful response with an empty body sets the detail to null.
                if (resp.isSuccessful) _meetingDetail.value = resp.body()
                else _meetingDetailNote.value = parseError(resp)
            } catch (e: IOException) {
                // IOException is caught before Exception because it is a subclass; reversing the
                // order would hide connection failures under the generic message.
                _meetingDetailNote.value = "无法连接：${e.message}"
            } catch (e: Exception) {
                _meetingDetailNote.value = "读取会议出错：${e.message}"
            }
            // Runs after success or either catch, so loading always ends.
            _meetingDetailLoading.value = false
        }
    }

    fun closeMeeting() {
        // Stops playback without clearing the audio cache.
        stopMeetingAudio()
        _meetingDetail.value = null; _meetingDetailNote.value = null; _meetingFile.value = null
    }

    /** 拉一个文本类文件显示。 */
    fun loadMeetingFile(id: Int, kind: String) {
        _meetingDetailNote.value = null
        viewModelScope.launch {
            try {
                val resp = api().meetingFile(id, kind)
                // return@launch ends only this coroutine.
                if (!resp.isSuccessful) { _meetingDetailNote.value = parseError(resp); return@launch }
                // The body is read as a blocking stream, so it is moved onto the IO dispatcher.
                val text = withContext(Dispatchers.IO) {
                    resp.body()?.string().orEmpty()
                }
                // Blank text gives a note instead; any file already shown is left in place.
                if (text.isBlank()) { _meetingDetailNote.value = "「$kind」是空的"; return@launch }
                _meetingFile.value = kind to text
            } catch (e: IOException) {
                _meetingDetailNote.value = "无法连接：${e.message}"
            } catch (e: Exception) {
                _meetingDetailNote.value = "读取「$kind」出错：${e.message}"
            }
        }
    }

    fun closeMeetingFile() { _meetingFile.value = null }

    /**
     * Two independent requests run in sequence, so a failed meeting list still lets the
     * transcription status load; on failure both keep their previous values.
     */
    fun loadMeetings(limit: Int = 20) {
        viewModelScope.launch {
            try {
                val resp = api().meetings(limit)
                if (resp.isSuccessful) _meetings.value = resp.body()?.items ?: emptyList()
            } catch (_: Exception) { }
            try {
                val t = api().transcribeStatus()
                if (t.isSuccessful) _transcribe.value = t.body() ?: emptyMap()
            } catch (_: Exception) { }
        }
    }

    fun startMeeting() {
        // The recording service is started before the note and screen flag change.
        MeetingMicService.start(getApplication<Application>())
        _meetingsNote.value = "已开始录音"
        _showRecordingScreen.value = true
    }

    fun openRecordingScreen() { _showRecordingScreen.value = true }

    fun closeRecordingScreen() { _showRecordingScreen.value = false }

    // ---------- Daily review ----------
    /** Load review history summaries. */
    fun loadReviewDays(limit: Int = 60) {
        viewModelScope.launch {
            try {
                val resp = api().dailyReviewHistory(limit)
                if (resp.isSuccessful) {
                    // Success clears any earlier note; on failure the previous list is kept.
                    _reviewDays.value = resp.body()?.items ?: emptyList()
                    _reviewDaysNote.value = null
                } else {
                    _reviewDaysNote.value = reviewFailureLine("回顾历史读取失败", parseError(resp))
                }
            } catch (e: Exception) {
                _reviewDaysNote.value = reviewFailureLine("回顾历史读取失败", e.message)
            }
        }
    }

    /*
     * Drives the review page: it opens one day's detail, reads that day's briefs aloud, and turns a
     * recorded dictation into a daily review. All state lives in MutableStateFlows, and failures are
     * written into note flows instead of being thrown. A dictation follows a fixed path: stop the
     * recorder, upload the WAV for transcription, submit the text to the daily review, then refresh
     * the review, the days list and the commands. submitReviewDictation only proceeds while
     * `_recording` is true.
     */

        /**
         * The old failure note is cleared first, so a stale message never sits beside a fresh
         * result. A successful response replaces `_reviewDay` with its body, which opens the day.
         */
        fun openReviewDay(date: String) {
            _reviewDaysNote.value = null
            viewModelScope.launch {
                try {
                    val resp = api().dailyReviewDay(date)
                    if (resp.isSuccessful) {
                        _reviewDay.value = resp.body()
                    } else {
                        _reviewDaysNote.value = reviewFailureLine("打开这一天失败", parseError(resp))
                    }
                } catch (e: IOException) {
                    _reviewDaysNote.value = reviewFailureLine("打开这一天失败", e.message)
                } catch (e: Exception) {
                    // 其他异常也兜住：宁说打不开，不闪退
                    _reviewDaysNote.value = reviewFailureLine("打开这一天失败", e.message)
                }
            }
        }

        /**
         * Setting this to null is what marks the detail view as closed.
         */
        fun closeReviewDay() {
            _reviewDay.value = null
        }

        // 回顾页「听听」：把某天全部 turn 的播报拼起来 TTS 朗读——复用既有 speak
        fun speakReviewDay(date: String) {
            viewModelScope.launch {
                // The already-open detail is reused only when its date matches. Otherwise the day
                // is fetched again, and any exception or error response becomes null.
                val detail = _reviewDay.value?.takeIf { it.date == date } ?: try { api().dailyReviewDay(date).body() } catch (e: Exception) { null }
                // Briefs that are blank are dropped, so a day whose turns all have empty briefs
                // counts as having nothing to read.
                val text = detail?.turns?.mapNotNull { it.brief.ifBlank { null } }.orEmpty()
                if (text.isEmpty()) {
                    _speakNote.value = "$date 没有可念的播报"
                    return@launch
                }
                speak(text.joinToString("\n"))
            }
        }

        // 回顾页口述：停录→转写→交给回顾整理，回执写进 note，有播报就朗读；整理结束后刷新回顾、日子列表和命令。
        // 没在录音时不提交。
        fun submitReviewDictation() {
            _dictateNote.value = null
            // `_recording` is cleared just below, so a second tap lands here instead of stopping
            // the recorder twice.
            if (!_recording.value) {
                _reviewSubmittingNote.value = "没在录音：这次没有提交（可能已经提交过了）"
                return
            }
            recordTicker?.cancel()
            _recording.value = false
            // The elapsed time is read before stop and is used only to word the too-short note
            // when stop returns null.
            val ms = recorder.elapsedMs()
            val wav = recorder.stop()
            if (wav == null) {
                _reviewSubmitting.value = false
                _reviewSubmittingNote.value = recordingTooShortNote(ms)
                return
            }
            _reviewSubmitting.value = true
            _reviewSubmittingNote.value = "正在转写这段口述…"
            viewModelScope.launch {
                // finish clears the busy flag and reloads review data. Transcription failures and
                // empty text skip it, clear the flag themselves, and do no refresh.
                fun finish() {
                    _reviewSubmitting.value = false
                    loadReview()
                    loadReviewDays()
                    loadCommands()
                }
                try {
                    val base = _baseUrl.value.ifBlank { ApiClient.DEFAULT_BASE_URL }
                    // The client is built per call from the current base URL, not from `api()`.
                    val api = ApiClient.create(base, ApiClient.LONG_READ_TIMEOUT_S)
                    val part = MultipartBody.Part.createFormData(
                        "file",
                        "dictation.wav",
                        wav.toRequestBody("audio/wav".toMediaType()),
                    )
                    val stt = api.transcribe(part)
                    if (!stt.isSuccessful) {
                        val msg = parseError(stt)
                        _reviewSubmittingNote.value = msg
                        _reviewSubmitting.value = false
                        // The error is read aloud only for codes that isBusyCode accepts; other
                        // errors stay silent in the note.
                        if (isBusyCode(stt.code())) {
                            speak(msg)
                        }
                        return@launch
                    }
                    val text = (stt.body()?.text ?: "").trim()
                    if (text.isEmpty()) {
                        _reviewSubmittingNote.value = "没识别出文字（太短或没听清？）"
                        _reviewSubmitting.value = false
                        return@launch
                    }
                    _voiceText.value = text
                    _reviewSubmittingNote.value = "转写好了，正在交给回顾整理…（可能要 2–3 分钟）"
                    val resp = api.dailyReviewSubmit(DailyReviewSubmitRequest(text))
                    val r = resp.body()
                    // For an HTTP error, body() is null, so the speak step below does nothing. If
                    // the status is 200 but ok is false and error is blank, the fallback note is
                    // shown and `spoken` is still read aloud if present.
                    if (!resp.isSuccessful) {
                        _reviewSubmittingNote.value = parseError(resp)
                    } else if (r == null || !r.ok) {
                        val err = r?.error.orEmpty()
                        _reviewSubmittingNote.value = err.ifBlank { "回顾没成功（服务端没给原因）" }
                    } else {
                        // Seconds are shown with one decimal, so 12.345 appears as 12.3.
                        _reviewSubmittingNote.value = "整理完成（${String.format("%.1f", r.seconds)} 秒，来源 ${r.source}）"
                        r.spoken.ifBlank { null }?.let { speak(it) }
                    }
                    if (r == null || !r.ok) {
                        r?.spoken?.ifBlank { null }?.let { speak(it) }
                    }
                    // 整理不论成败都刷新回顾、日子列表和命令
                    finish()
                } catch (e: IOException) { // 连不上或等超时了——宁说连不上，不闪退
                    _reviewSubmittingNote.value = "无法连接（或等超时了）：${e.message}"
                    finish()
                } catch (e: Exception) { // 其他异常也兜底，不闪退
                    _reviewSubmittingNote.value = "提交回顾出错：${e.message}"
                    finish()
                }
            }
        }

    /*
     * Holds the main screen's state as StateFlows and drives the daily-review and command-session
     * server calls on viewModelScope. Each action launches a coroutine and writes either the response
     * body or an error line into a matching note flow. Review start and stop both end in loadReview,
     * so review status and summary are refreshed afterwards. Starting a review session copies the
     * current round id from _submit and then clears it.
     */

    /**
     * The catch sits before loadReview, so the refresh runs whether the stop call succeeded,
     * failed or threw.
     */
    fun stopHostReview() { viewModelScope.launch {
        try {
            val resp = api().dailyReviewStop()
            _reviewNote.value = if (resp.isSuccessful)
                reviewStopNote(stoppedFlag(resp.body()))
            else parseError(resp)
        } catch (e: Exception) { _reviewNote.value = "停止出错：${e.message}" }
        loadReview() // 停止后刷新回顾状态
    } }

    fun cancelReviewDictation() = cancelRecording(false)

    /**
     * The old note is cleared before launching so a stale error is not shown next to the new load.
     */
    fun loadSession(cmdId: Int) {
        _sessionLoading.value = true
        _sessionNote.value = null
        viewModelScope.launch {
            try {
                val resp = api().commandSession(cmdId)
                // On failure _session keeps its previous value; only the note changes.
                if (resp.isSuccessful) { _session.value = resp.body() }
                else _sessionNote.value = parseError(resp)
            } catch (e: IOException) { _sessionNote.value = "无法连接：${e.message}" }
            catch (e: Exception) { _sessionNote.value = "读取会话出错：${e.message}" }
            // Both catches fall through to here, so the loading flag is always released.
            _sessionLoading.value = false
        }
    }

    /**
     * Clearing both flows lets the next loadSession start from an empty view.
     */
    fun closeSession() { _session.value = null; _sessionNote.value = null }

    fun loadReview() { viewModelScope.launch {
        try {
            val echoApi = api()
            // 两条都要拿：摘要失败不影响状态的更新
            val st = echoApi.dailyReview()
            // The two requests run one after the other; an IOException in either skips every
            // update below.
            val sum = echoApi.dailyReviewSummary()
            if (st.isSuccessful) _review.value = st.body()
            // A failed summary keeps the old summary and adds no note; only a failed status writes
            // a note.
            if (sum.isSuccessful) _reviewSummary.value = sum.body()
            if (!st.isSuccessful) _reviewNote.value = parseError(st)
        } catch (e: IOException) { _reviewNote.value = "回顾读取失败：${e.message}" }
        catch (_: Exception) {}
    } }

    /** 朗读回顾摘要。 */
    fun speakReview() {
        val s = _reviewSummary.value
        // With no summary loaded yet, nothing is launched.
        if (s == null) { _speakNote.value = "还没读到回顾数据"; return }
        viewModelScope.launch { speakReview(s) }
    }

    /** 开始一场实时回顾会话；已在进行或还没配对时只给提示。 */
    fun startReviewSession() {
        // A start already in flight returns silently, before the live-session and pairing hints
        // are checked.
        if (_reviewStarting.value) return
        // A session counts as live until _reviewEnded is true.
        if (_reviewSession.value != null && !_reviewEnded.value) {
            _reviewSessionNote.value = "这场回顾已经在进行了：按住下面的「按住说话」，或直接打字继续"
            return
        }
        if (_baseUrl.value.isBlank()) {
            _reviewSessionNote.value = "还没连上电脑（没配对）：去「设置 → 连接」填电脑地址并配对 —— 这次没开始回顾"
            return
        }
        _reviewStarting.value = true
        _reviewSessionNote.value = null
        _reviewRoundNote.value = null
        // Round state is reset before the request so a new session begins with no busy flag or
        // round note.
        _reviewRoundBusy.value = false
        viewModelScope.launch {
            try {
                val resp = api().dailyReviewStart()
                val b = resp.body()
                // Checked in order: HTTP failure, then a missing body or ok false, then a blank
                // session id; only the else branch creates a session.
                when {
                    !resp.isSuccessful -> _reviewSessionNote.value =
                        reviewFailureLine("开始回顾失败", parseError(resp))
                    b == null || !b.ok -> _reviewSessionNote.value =
                        reviewFailureLine("开始回顾失败", b?.error)
                    b.sessionId.isBlank() -> _reviewSessionNote.value =
                        reviewFailureLine("开始回顾失败", "服务端没给会话 id")
                    else -> {
                        // Reset first so the live-session check treats this new session as
                        // running.
                        _reviewEnded.value = false
                        _reviewSession.value = ReviewSession(
                            b.sessionId, b.workspace, System.currentTimeMillis(),
                        )
                        // accessOk 缺失（null）不算未就绪，只有明确为 false 才提示
                        val access = b.access
                        // A null accessOk clears the note; only an explicit false sets a warning,
                        // using a placeholder when access is blank.
                        _reviewSessionNote.value =
                            if (b.accessOk == false)
                                "回顾已开始，但电脑那边的权限没准备好：${access.ifBlank { "（服务端没给原因）" }}" +
                                    " —— 整理可能变慢"
                            else null
                        // 清空当前显示的 roundId
                        _submit.value = _submit.value.copy(roundId = 0L)
                        loadReview()
                    }
                }
            } catch (e: IOException) { _reviewSessionNote.value =
                reviewFailureLine("开始回顾失败", "无法连接：${e.message}") }
            catch (e: Exception) { _reviewSessionNote.value =
                reviewFailureLine("开始回顾失败", e.message) }
            // Every branch and catch reaches this line, so a later startReviewSession is never
            // blocked by the first guard.
            _reviewStarting.value = false
        }
    }

    /*
     * Runs a daily review session from the UI, where a round can only be recorded or typed while a
     * session exists and has not been ended. All of the methods share private state flows: the
     * session, its ended flag, a busy flag for the round in flight, the recording flag, and separate
     * notes shown to the user. A spoken round starts with startReviewRound and closes with
     * finishReviewRound, which hands off to finishRecording; a typed round goes through
     * submitReviewText instead. Ending a session, and every typed submit once its coroutine finishes,
     * reloads the review and its list of days.
     */

    /**
     * The guards run in order and the first one that fails sets the note and returns, so a missing
     * session is reported ahead of an already-ended one, and an active recording ahead of a busy
     * round.
     */
    fun endReviewSession() {
        val session = _reviewSession.value
        if (session == null) {
            _reviewSessionNote.value = "没有正在进行的回顾：先点「开始回顾」，再录这一轮"
            return
        }
        if (_reviewEnded.value) {
            _reviewSessionNote.value = "这场回顾已经结束了"
            return
        }
        if (_recording.value) {
            _reviewSessionNote.value = "还在录这一轮：先点「说完了」（这一轮会进这场对话），再结束回顾"
            return
        }
        if (_reviewRoundBusy.value) {
            _reviewSessionNote.value = "这一轮还在整理：等它出结果再结束回顾"
            return
        }
        // Marked ended before the server is told to stop.
        _reviewEnded.value = true
        viewModelScope.launch {
            // Stays null when the stop call returns an error or throws, so reviewEndedLine then
            // gets null in place of a flag read from the response body.
            var stopped: Boolean? = null
            var failure: String? = null
            try {
                val resp = api().dailyReviewStop()
                if (resp.isSuccessful) {
                    stopped = stoppedFlag(resp.body())
                } else {
                    failure = parseError(resp)
                }
            } catch (e: Exception) {
                failure = e.message ?: "无法连接"
            }
            // The ended line is always shown, even after a failure, because the ended flag was set
            // beforehand and is never reset here; any failure text is appended to the same note.
            var line = reviewEndedLine(session.rounds, stopped)
            if (!failure.isNullOrBlank()) {
                line += "；没能通知电脑停止：$failure"
            }
            _reviewSessionNote.value = line
            loadReview()
            loadReviewDays()
        }
    }

    /**
     * Start recording for a review round. Blocked while the previous round is
     * still being processed, or when [reviewRoundGate] refuses.
     */
    fun startReviewRound(): Boolean {
        if (_reviewRoundBusy.value) {
            _reviewRoundNote.value = "上一轮还在整理：等它出结果再说下一轮"
            return false
        }
        // A session counts as active only if it exists and is not yet ended; finishReviewRound and
        // submitReviewText use the same test.
        val inSession = _reviewSession.value != null && !_reviewEnded.value
        val gate = reviewRoundGate(
            inSession = inSession,
            hasPermission = hasMicPermission(),
            alreadyRecording = _recording.value,
            meetingRecording = MeetingMicService.state.value.active,
            listening = listenHoldsMic(ListenState.phase.value),
        )
        if (gate is DictationGate.Blocked) {
            _reviewRoundNote.value = gate.reason
            return false
        }
        // All three notes are cleared only after the gate passes, so a refusal keeps the earlier
        // messages visible.
        _reviewSessionNote.value = null
        _reviewRoundNote.value = null
        _dictateNote.value = null
        val started = startRecording(asCommand = false, reviewRound = true)
        // If the gate passed but recording still would not start, the note is built from the
        // failsafe service and listen phase as read at this moment.
        if (!started) {
            _reviewRoundNote.value = micFailReason(
                meetingRecording = MeetingMicService.state.value.active,
                listening = listenHoldsMic(ListenState.phase.value),
            )
        }
        return started
    }

    /** Close the round and submit the recording. */
    fun finishReviewRound() {
        val inSession = _reviewSession.value != null && !_reviewEnded.value
        if (!inSession) {
            _reviewRoundNote.value = "没有正在进行的回顾：先点「开始回顾」，再录这一轮"
            return
        }
        // Recording is false when no round was started or one is already being submitted, so
        // nothing is sent twice.
        if (!_recording.value) {
            _reviewRoundNote.value = "没在录音：这次没有提交（按住「按住说话」说，或已经在提交了）"
            return
        }
        finishRecording()
    }

    /** A typed round goes through the submit too. */
    fun submitReviewText(text: String) {
        val body = text.trim()
        if (body.isEmpty()) {
            _reviewRoundNote.value = "这一轮是空的：说点什么再发"
            return
        }
        val inSession = _reviewSession.value != null && !_reviewEnded.value
        if (!inSession) {
            _reviewRoundNote.value = "没有正在进行的回顾：先点「开始回顾」，再录这一轮"
            return
        }
        if (_reviewRoundBusy.value) {
            _reviewRoundNote.value = "上一轮还在整理：等它出结果再说下一轮"
            return
        }
        // Busy is set synchronously before launch, so a second tap that arrives before the
        // coroutine runs is refused by the check above.
        _reviewRoundBusy.value = true
        _reviewRoundNote.value = "正在整理这一轮…（通常 2–3 分钟）"
        viewModelScope.launch {
            try {
                // Long timeout: processing a round can take minutes.
                val api = ApiClient.create(
                    _baseUrl.value.ifBlank { ApiClient.DEFAULT_BASE_URL },
                    readTimeoutSeconds = ApiClient.LONG_READ_TIMEOUT_S,
                )
                val resp = api.dailyReviewSubmit(DailyReviewSubmitRequest(body))
                val b = resp.body()
                when {
                    !resp.isSuccessful -> _reviewRoundNote.value = parseError(resp)
                    b == null -> _reviewRoundNote.value = "服务端没给结果：这一轮没有记进回顾"
                    else -> {
                        // Takes the first non-blank of spoken, reply and error; for example, a
                        // blank spoken and a reply of "ok" gives "ok".
                        val echo = b.spoken.ifBlank { b.reply }.ifBlank { b.error }
                        appendReviewTurn(
                            mine = body,
                            echo = echo.ifBlank { "这一轮没成（服务端没给原因）" },
                            failed = !b.ok,
                        )
                        // Speak the reply aloud when there is one.
                        b.spoken.takeIf { it.isNotBlank() }?.let { speak(it) }
                        // The elapsed seconds are shown to one decimal, so 12.34 is shown as 12.3.
                        _reviewRoundNote.value = if (b.ok) {
                            "整理完成（%.1f 秒）".format(b.seconds)
                        } else {
                            b.error.ifBlank { "这一轮没成（原因见上面那条 ECHO）" }
                        }
                    }
                }
            } catch (e: IOException) {
                _reviewRoundNote.value = "无法连接（或等超时了）：${e.message}"
            } catch (e: Exception) {
                _reviewRoundNote.value = "提交这一轮出错：${e.message}"
            }
            // Busy is cleared on every path once the try finishes, which lets the next round or
            // endReviewSession go ahead.
            _reviewRoundBusy.value = false
            loadReview()
            loadReviewDays()
        }
    }

    /*
     * Tracks whether the ECHO server is reachable and runs in-place review rounds, publishing each
     * result to the UI through StateFlows. checkStatus first probes health and only reads the full
     * status through fetchStatusOnce when the probe succeeds. Failed status reads are counted in
     * statusFailStreak, so one stray failure does not mark the link down, while an unreachable probe
     * or a 401 does so at once. A recorded round goes through finishReviewRoundUpload, which uploads
     * the WAV, appends a heard turn to the in-memory session via appendReviewTurn, and then always
     * reloads the review data.
     */

    /**
     * A null wav means the recording was rejected as too short; a round is only uploaded while a
     * session exists and has not ended.
     */
    private fun finishReviewRoundUpload(wav: ByteArray?, recordedMs: Long) {
        if (wav == null) {
            _reviewRoundNote.value = recordingTooShortNote(recordedMs)
            return
        }
        if (_reviewSession.value == null || _reviewEnded.value) {
            _reviewRoundNote.value = "没有正在进行的回顾：先点「开始回顾」，再录这一轮"
            return
        }
        _reviewRoundBusy.value = true
        _reviewRoundNote.value = "正在上传这一轮…"
        viewModelScope.launch {
            try {
                // A blank address falls back to the local default.
                val base = _baseUrl.value.ifBlank { ApiClient.DEFAULT_BASE_URL }
                // 读超时放宽到 960 秒
                val rvApi = ApiClient.create(base, ApiClient.LONG_READ_TIMEOUT_S)
                val rvBody = wav.toRequestBody("audio/wav".toMediaType())
                val resp = rvApi.dailyReviewTurn(rvBody)
                val b = resp.body()
                // A non-2xx reply shows the parsed error and reads it aloud only for busy codes;
                // nothing is appended to the session.
                if (!resp.isSuccessful) {
                    val msg = parseError(resp)
                    _reviewRoundNote.value = msg
                    if (isBusyCode(resp.code())) speak(msg)
                } else if (b == null) {
                    _reviewRoundNote.value = "服务端没给结果：这一轮没有记进回顾"
                } else if (b.text.isBlank()) {
                    // 没听清：不记进回顾，但要有字；有 spoken 时也念出来
                    val note = b.spoken.ifBlank { b.error.ifBlank { "这一轮没听清，再说一次" } }
                    _reviewRoundNote.value = note
                    if (b.spoken.isNotBlank()) speak(b.spoken)
                } else {
                    // 听清了：右列追加两行：我说的、ECHO 说的
                    val echoSaid = when {
                        b.spoken.isNotBlank() -> b.spoken
                        b.reply.isNotBlank() -> b.reply
                        b.error.isNotBlank() -> b.error
                        else -> "这一轮没成（服务端没给原因）"
                    }
                    // The turn is recorded even when ok is false, flagged as failed, because the
                    // text was heard.
                    appendReviewTurn(b.text, echoSaid, failed = !b.ok)
                    // 有 spoken 就念出来
                    if (b.spoken.isNotBlank()) speak(b.spoken)
                    _reviewRoundNote.value =
                        if (b.ok) "整理完成（" + String.format("%.1f", b.seconds) + " 秒）"
                        else b.error.ifBlank { "这一轮没成（原因见上面那条 ECHO）" }
                }
            } catch (e: IOException) {
                // IOException must be caught before Exception, or timeouts would get the generic
                // message.
                _reviewRoundNote.value = "无法连接（或等超时了）：" + e.message
            } catch (e: Exception) {
                _reviewRoundNote.value = "上传这一轮出错：" + e.message
            }
            _reviewRoundBusy.value = false
            // 不管结果如何都刷新一次
            loadReview()
            loadReviewDays()
        }
    }

    /**
     * 把就地回顾的一轮追加进右列（两行：你说的、ECHO 说的）。
     *
     * 只改内存里的会话。
     */
    private fun appendReviewTurn(mine: String, echo: String, failed: Boolean) {
        // With no session or an ended one, the turn is dropped silently.
        val s = _reviewSession.value ?: return
        if (_reviewEnded.value) return
        // A new session object is assigned, so the StateFlow emits the change.
        _reviewSession.value = appendReviewRound(s, nextRoundId(), mine, echo, failed)
    }

    /** 发起一次状态请求，给个结论。 */
    fun checkStatus() {
        viewModelScope.launch {
            var reachable = false
            try {
                val pong = api().health()
                // A non-2xx reply and a thrown exception both count as unreachable.
                if (pong.isSuccessful) reachable = true
            } catch (e: Exception) {
                reachable = false
            }
            if (!reachable) {
                // Unlike noteStatusFailure, a failed probe marks disconnected immediately while
                // still adding to the streak.
                statusFailStreak++
                _connected.value = false
                _statusError.value = "连不上 ECHO：地址不对、不在同一网络，或电脑防火墙没放行 8970"
                return@launch
            }
            fetchStatusOnce()
        }
    }

    /** 真正读一次状态。401 和其它错误分开处理。 */
    private suspend fun fetchStatusOnce() {
        try {
            val resp = api().status()
            val body = resp.body()
            if (resp.isSuccessful && body != null) {
                statusFailStreak = 0
                _status.value = body
                _connected.value = true
                _statusError.value = null
                return
            }
            if (resp.code() == 401) {
                // 401 不等连续失败，直接记为掉线
                statusFailStreak = 2
                _connected.value = false
                _statusError.value = "能连上，但令牌无效或缺失（HTTP 401）：请重新配对一次"
                return
            }
            val e = parseError(resp)
            // The parsed error is only appended when it adds something, e.g. code 500 with "HTTP
            // 500" gives just the code, with "db down" it appends "：db down".
            noteStatusFailure("后端返回 HTTP " + resp.code() + if (e.isNotBlank() && e != "HTTP " + resp.code()) "：" + e else "")
        } catch (e: Exception) {
            noteStatusFailure("读取状态出错：" + e.message)
        }
    }

    private fun noteStatusFailure(msg: String) {
        statusFailStreak++
        if (statusFailStreak >= 2) {
            _connected.value = false
            _statusError.value = msg
        }
    }

    /** 手动点刷新：不等定时器，立刻问一次。 */
    fun refreshStatusNow() {
        // Skips the health probe, so failures here pass only through the streak counting.
        viewModelScope.launch { fetchStatusOnce() }
    }

    /** Stops the meeting that ECHO records on the computer. */
    fun stopMeeting() = meetingControl("结束") { api().meetingStop() }

    /** Pauses the computer's recording, or resumes it when it is paused. */
    fun toggleMeeting() {
        val paused = _status.value?.meeting?.paused == true
        meetingControl(if (paused) "继续" else "暂停") { if (paused) api().meetingResume() else api().meetingPause() }
    }

    private fun meetingControl(what: String, call: suspend () -> retrofit2.Response<CommandResponse>) {
        viewModelScope.launch {
            _meetingsNote.value = try {
                val r = call()
                val b = r.body()
                if (r.isSuccessful && b?.ok == true) null
                else "电脑录音没能$what：${b?.message ?: parseError(r)}"
            } catch (e: Exception) {
                "电脑录音没能$what：${e.message}"
            }
            fetchStatusOnce()
        }
    }

    /*
     * Runs the main screen's periodic refresh, event notifications and command submission. Each tick
     * refreshes status and polls events, and every sixth tick outside Sending re-fetches the command
     * list head using the remembered limit and query. pollEvents reads and advances a cursor persisted
     * through AppPrefs and posts one system notification per event. sendCommand passes a gate, opens a
     * round in Sending, records the newest command id as a floor, submits, and on success starts a
     * watch job for that round, which the next send cancels.
     */

    /**
     * 自动刷新入口。
     *
     * 刷新状态快照与事件流；不在发送中时计数，每 6 个 tick 刷一次指令头。
     */
    fun autoRefreshTick() {
        viewModelScope.launch { fetchStatusOnce() }
        pollEvents()
        // While a submission is in flight the counter is frozen, so the list head is not refetched
        // during sending, though status and events still refresh.
        if (_submit.value.phase == SubmitPhase.Sending) return
        commandHeadTick++
        if (commandHeadTick >= COMMAND_HEAD_EVERY_TICKS) {
            commandHeadTick = 0
            // Example: six ticks outside Sending take the counter 1 through 6, and the sixth
            // resets it and refreshes the head once.
            viewModelScope.launch { refreshCommandHead() }
        }
    }

    /** 按上次的条数与查询重新拉取首页，合并到列表头部并更新是否还有更多。 */
    private suspend fun refreshCommandHead() {
        val fresh = fetchCommands(lastLimit, lastQuery, 0) ?: return
        _commands.value = mergeFreshHead(fresh, _commands.value)
        // A full page hints at more rows: with limit 20, twenty returned rows mean true and twelve
        // mean false.
        _commandsHasMore.value = fresh.size >= lastLimit
    }

    // ── 事件流：游标经 AppPrefs 持久化 + 系统通知 ─────

    /**
     * 轮询一次事件流并逐条经 [EventNotify] 发系统通知。
     * @param wait 传给服务端的长轮询等待时长，默认 0。
     */
    fun pollEvents(wait: Double = 0.0) {
        if (_eventsBusy) return
        _eventsBusy = true
        viewModelScope.launch {
            try {
                val ctx = getApplication<Application>()
                val c = AppPrefs.eventCursor(ctx)
                // c<0 表示尚无游标：以 -1 请求，只记录服务端返回的当前游标。
                val since = if (c < 0) -1L else c
                val resp = api().events(since, wait)
                val data = resp.body()
                if (resp.isSuccessful && data != null) {
                    if (c < 0) {
                        AppPrefs.saveEventCursor(ctx, data.cursor)   // 初始化游标，不回溯历史
                    } else {
                        for (ev in data.items) notifyEvent(ev)
                        // The cursor only moves forward, so a smaller cursor from the server never
                        // rewinds the saved position.
                        if (data.cursor > c) AppPrefs.saveEventCursor(ctx, data.cursor)
                    }
                }
            } catch (_: Exception) {
                // 请求失败或协程取消都在此吞掉，下次再轮询
            }
            _eventsBusy = false
        }
    }

    /** 把一条服务端事件交给 [EventNotify] 格式化，非目标事件（null）直接丢弃。 */
    private fun notifyEvent(ev: EventItem) {
        val text = EventNotify.summarize(ev.type, ev.payload) ?: return
        // The id is folded into Int range for the notification id, for example 2147483648 becomes
        // 1.
        EventNotify.post(getApplication<Application>(), text.first, text.second, (ev.id % Int.MAX_VALUE).toInt())
    }

    // ── 发送指令 + 轮询感知 ────────────

    fun sendCommand(text: String) {
        val content = text.trim()
        // 门控未放行：keepRound 时在当前轮追加提示，否则新建一个失败轮。
        when (val g = sendGate(content, _submit.value.phase, _baseUrl.value.isNotBlank())) {
            is SendGate.Blocked -> {
                _submit.value = if (g.keepRound) {
                    withBlockedNote(_submit.value, g.reason)
                } else {
                    val roundId = nextRoundId()
                    failedRound(roundId, if (content.isBlank()) "（空指令）" else content, g.reason)
                }
                return
            }
            SendGate.Go -> Unit
        }
        // Cancelling here keeps a stale watch from reporting into the new round.
        pollJob?.cancel()
        val roundId = nextRoundId()
        // 立刻进入 Sending，提交结果返回前即可显示本轮。
        _submit.value = startingRound(roundId, content, SubmitPhase.Sending, "正在提交…", System.currentTimeMillis())

        viewModelScope.launch {
            try {
                // 提交前记下当前最新指令 id，作为后续轮询判断新回复的楼层边界
                val maxIdBefore = claimFloorId()
                val resp = api().sendCommand(CommandRequest(content, "mobile"))
                val data = resp.body()
                if (resp.isSuccessful && data?.ok == true) {
                    writeRound(roundId) { it.copy(phase = SubmitPhase.Idle, message = data.message.orEmpty()) }
                    if (!ownsRound(_submit.value, roundId)) return@launch // 本轮已被新一轮取代
                    // Launched inside this coroutine, so it runs in viewModelScope and is tracked
                    // by pollJob for the next cancel.
                    pollJob = launch { awaitResult(content, maxIdBefore, roundId = roundId) }
                } else {
                    val errMessage =
                        if (resp.isSuccessful) data?.message ?: "指令发送失败" else parseError(resp)
                    fail(roundId, errMessage)
                }
            } catch (e: HttpException) {
                fail(roundId, parseHttp(e))
            } catch (e: IOException) {
                fail(roundId, "无法连接：${e.message}")
            } catch (e: Exception) {
                fail(roundId, "发送出错：${e.message}")
            }
        }
    }

    /**
     * 取当前最新的指令 id：本地列表与服务端最新一条中的较大者。
     * 已知未连接时只用本地列表。
     */
    private suspend fun claimFloorId(): Int {
        val live = newestCommandId(_commands.value)
        // 已知断开时不发请求，直接用本地列表
        if (_connected.value == false) return live
        val valid = fetchCommands(limit = 1)
        // A failed fetch (null) counts as 0, leaving the local value; for example, local 41 and
        // server 43 give 43.
        return maxOf(live, if (valid != null) newestCommandId(valid) else 0)
    }

    /*
     * Runs voice capture for three purposes (spoken commands, dictation and review rounds) and reports
     * each outcome in that purpose's own state flow. A start call records the purpose in
     * recordAsCommand and recordReviewRound, opens the recorder and launches a ticker. That purpose
     * flag then decides which note a failure, cancel or finish writes to. Command recordings are
     * uploaded under a round id, and every later write targets that id, so a newer round cannot be
     * overwritten by an older upload.
     */

    /**
     * Returns true without restarting when a recording is already running. The purpose flags are
     * set before the recorder opens, so a failure is reported in the right place.
     */
    fun startRecording(asCommand: Boolean = true, reviewRound: Boolean = false): Boolean {
        if (_recording.value) return true
        recordAsCommand = asCommand
        recordReviewRound = reviewRound
        // 新录就清掉上一段的灰字，别让旧提示留着挡新状态
        _dictateNote.value = null
        // 点录音就是新的一条输入：先把灰字和上一条结果收束掉
        if (asCommand) beginCommandRound()
        // 用首选的输入设备；取不到就交给录音器自己选
        val mic = runCatching { InputDevices.preferredInput(getApplication()) }.getOrNull()
        val ok = recorder.start(mic)
        if (!ok) {
            // 开不了麦就直接说原因，不静默假装在录
            if (reviewRound) {
                _reviewRoundNote.value = "开不了麦克风（被别的应用占着，或设备不给开）：这次没开始录"
            } else if (asCommand) {
                noteCommandMicFailure("开不了麦克风（可能被别的应用占着，或权限没给）：这条没发出去")
            } else {
                _dictateNote.value = "开不了麦克风（被别的应用占着，或设备不给开）：这次没开始录"
            }
            return false
        }
        _recording.value = true
        _recordMs.value = 0L
        // The ticker polls every 100 ms. If elapsedMs() is still 0 after about 30 polls (3
        // seconds), it cancels and reports that no audio ever arrived.
        recordTicker = viewModelScope.launch {
            // 开录 3 秒内一直没收到任何音频，就当麦被占着：停下并把原因说出来
            val openT = System.currentTimeMillis()
            while (_recording.value) {
                val ms = recorder.elapsedMs()
                _recordMs.value = ms
                if (ms <= 0L && System.currentTimeMillis() - openT >= SILENT_MIC_MS) {
                    recorder.cancel()
                    _recording.value = false
                    _recordMs.value = 0L
                    noteRecordFailure("麦克风一个字都没收到（多半被占着）：这次没有录音，已停止")
                    return@launch
                }
                delay(100)
            }
        }
        return true
    }

    // 录音中途失败，按这次录音的用途回到各自的提示
    private fun noteRecordFailure(reason: String) {
        if (recordAsCommand) noteCommandMicFailure(reason)
        else if (recordReviewRound) _reviewRoundNote.value = reason
        else _dictateNote.value = reason
    }

    // 复盘用的按住说话：先过闸门（权限、是否已在录、会议麦、听写占麦），拦下就给出原因
    fun startReviewDictation(): Boolean {
        val decision = dictationGate(hasMicPermission(), _recording.value,
            MeetingMicService.state.value.active,
            listenHoldsMic(ListenState.phase.value))
        if (decision is DictationGate.Blocked) {
            _dictateNote.value = decision.reason
            return false
        }
        _dictateNote.value = null
        // This passes reviewRound as false, so mic failures land in the dictation note. On a
        // failure, the message startRecording wrote is then replaced by micFailReason.
        if (startRecording(asCommand = false)) return true
        // 开录失败：按会议麦和听写的占用情况说明原因
        _dictateNote.value = micFailReason(
            MeetingMicService.state.value.active, listenHoldsMic(ListenState.phase.value))
        return false
    }

    private fun hasMicPermission() = ContextCompat.checkSelfPermission(
        getApplication(), Manifest.permission.RECORD_AUDIO
    ) == PackageManager.PERMISSION_GRANTED

    private fun beginCommandRound() {
        _voiceText.value = ""
        _submit.value = SubmitState()
    }

    /**
     * Opens a fresh failed round with a new id, so any earlier result is not shown as the outcome
     * of this attempt.
     */
    private fun noteCommandMicFailure(reason: String) {
        // 同一句话既进灰字又开新一轮：否则上一轮的结果还以为这次录已发出
        _speakNote.value = reason
        _submit.value = failedRound(nextRoundId(), "（语音）", reason)
    }

    fun finishRecording() {
        // Finishing while idle never touches the recorder. Review rounds get their own note, and
        // otherwise the current submit state only gains a blocked note.
        if (!_recording.value) {
            // 复盘和语音指令各回各自的提示
            if (recordReviewRound) {
                _reviewRoundNote.value = "没在录音：这次没有提交（按住「按住说话」说，或已经在提交了）"
            } else {
                _submit.value = withBlockedNote(_submit.value, 
                    "没在录音：这次没有发出去（可能已经提交过了，看下面的结果）"
                )
            }
            return
        }
        recordTicker?.cancel()
        _recording.value = false
        // The review flag is read and cleared before stopping, so the next recording starts
        // without it whatever path this one takes.
        val reviewRound = recordReviewRound
        recordReviewRound = false
        // The duration is captured before stop() and is also used to explain a null wav.
        val durationMs = recorder.elapsedMs()
        val wav = recorder.stop()
        if (reviewRound) {
            finishReviewRoundUpload(wav, durationMs)
            return
        }
        // 录失败不再伪装发出：没有真 wav 就不上传、不进转圈，原因说人话
        if (wav == null) {
            val note = recordingTooShortNote(durationMs)
            _speakNote.value = note
            _submit.value = failedRound(nextRoundId(), "（语音）", note)
            return
        }
        val round = nextRoundId()
        // The round id is fixed here. Every later write targets it, so a newer round started
        // meanwhile is left alone.
        _submit.value = startingRound(round, "（语音，正在转写…）", SubmitPhase.Sending,
            "正在上传给 ECHO 转写…", System.currentTimeMillis())
        viewModelScope.launch {
            try {
                // Claimed before the upload, this id is passed to awaitResult along with the
                // returned commandId.
                val maxIdBefore = claimFloorId()
                val body = wav.toRequestBody("audio/wav".toMediaType())
                val r = api().voiceCommand(body)
                val b = r.body()
                if (r.isSuccessful && b?.ok == true) {
                    // 转写结果没法当指令用时，只把提示写进这一轮
                    val hearNote = voiceHearNote(b.text)
                    // A non-empty hear note means the transcript cannot be used as a command, so
                    // the round fails with that note and no result is awaited.
                    if (hearNote.isNotEmpty()) {
                        writeRound(round) { it.copy(phase = SubmitPhase.Failed, message = hearNote) }
                        return@launch
                    }
                    val heard = b.text ?: ""
                    _voiceText.value = heard
                    writeRound(round) { it.copy(text = heard, message = b.message ?: it.message) }
                    val now = _submit.value
                    // Returns early if ownsRound reports that the current state no longer belongs
                    // to this round.
                    if (!ownsRound(now, round)) return@launch
                    // 拿到了这一句的 commandId 就传入，让 awaitResult 认准对应的那一条
                    awaitResult(heard, maxIdBefore, b.commandId, round)
                } else {
                    // 忙碌码走 busy，不算失败
                    val msg = if (r.isSuccessful) (b?.message ?: "ECHO 没能处理这段语音") else parseError(r)
                    if (!r.isSuccessful && isBusyCode(r.code())) busy(round, msg, speakIt = true)
                    else fail(round, msg)
                    return@launch
                }
                // 这一轮仍归自己且已完成，就把结果念出来
                val done = _submit.value
                // Speech is produced only when this round still owns the state, has reached Done
                // and has non-blank speak text.
                if (ownsRound(done, round) && done.phase == SubmitPhase.Done && done.speak.isNotBlank()) speak(done.speak)
            } catch (e: HttpException) {
                fail(round, parseHttp(e))
            } catch (e: IOException) {
                fail(round, "无法连接：${e.message}")
            } catch (e: Exception) {
                fail(round, "上传语音出错：${e.message}")
            }
        }
    }

    // 不提交：丢掉这段录音
    fun cancelRecording(asCommand: Boolean = true) {
        recordTicker?.cancel()
        _recording.value = false
        // The review flag is captured before it is cleared, so a non-command cancel still knows
        // which note to use.
        val wasReviewRound = recordReviewRound
        recordReviewRound = false
        recorder.cancel()
        _recordMs.value = 0L
        // A command cancel replaces the whole submit state with a fresh one that carries only the
        // cancel note.
        if (asCommand) _submit.value = SubmitState(blocked = "这次录音取消了，没有发出去")
        else if (wasReviewRound) _reviewRoundNote.value = "这一轮录音取消了，没有提交"
        else _dictateNote.value = "这次录音取消了，没有发出去"
    }

    // 丢掉复盘这一轮的录音，不提交
    fun cancelReviewRound() {
        // Goes to the review-round note only if recordReviewRound is still set, and otherwise to
        // the dictation note.
        cancelRecording(asCommand = false)
    }

    private fun fail(roundId: Long, msg: String) {
        writeRound(roundId) { it.copy(phase = SubmitPhase.Failed, message = msg) }
    }

    // 忙碌出口：不算失败，消息为空时用默认话术，需要时念出来
    private fun busy(roundId: Long, msg: String, speakIt: Boolean = false) {
        // A blank message such as "" falls back to the default text. The round is marked Done
        // rather than Failed.
        val text = msg.ifBlank { "我这边正忙着上一件事，等它完了再说一次。" }
        writeRound(roundId) { it.copy(phase = SubmitPhase.Done, message = text) }
        if (speakIt) speak(text)
    }

    /*
     * Drives the main screen by keeping connection status, command history, the current submission
     * round and review-session state in MutableStateFlows. After a command is submitted, awaitResult
     * polls the command list every 1.5 seconds. Each fetch is merged into the history, and the
     * submitted item is found by id or by text. The item's status is written into the round through
     * applyCommandHit and writeRound. Polling stops on a terminal status, when the round stops owning
     * the submission, or at the deadline. History paging uses the current list length as its offset,
     * and clearSession cancels polling and resets every flow.
     */

    /**
     * 轮询指令列表，直到已提交指令进入终态、本轮不再归属当前提交，或超过截止时间。
     * 超时时把最后一次命中的指令写回本轮状态。
     */
    internal suspend fun awaitResult(s: String, maxIdBefore: Int, targetId: Int? = null, roundId: Long = 0L) {
        // RESULT_TIMEOUT_MS (330,000 ms) gives a wait of five and a half minutes from the first
        // call.
        val deadline = System.currentTimeMillis() + RESULT_TIMEOUT_MS
        val matched = Ref.ObjectRef<CommandItem?>()
        // A roundId of 0 skips every ownership check, while a stale nonzero round returns before
        // any request is made.
        if (roundId != 0L && ownsRound(_submit.value, roundId).not()) return
        var items: List<CommandItem>? = fetchCommands(POLL_LIMIT)
        while (true) {
            items?.let { list ->
                // 合并新拉取的首页到本地列表。
                _commands.value = mergeFreshHead(list, _commands.value)
                // An explicit targetId takes precedence; without it, pickSubmitted looks for the
                // submitted text among items with ids above maxIdBefore.
                val hit = if (targetId != null) list.firstOrNull { it.id == targetId } else pickSubmitted(list, s, maxIdBefore)
                if (hit != null) {
                    // Remembered so that the timeout branch can write back the last command it
                    // saw.
                    matched.element = hit
                    // 终态时结束等待；本轮已不归属当前提交时停止写回。
                    if (applyCommandHit(hit, roundId)) return
                    if (roundId != 0L && ownsRound(_submit.value, roundId).not()) return
                }
            }
            delay(POLL_INTERVAL_MS)
            // The deadline is checked only after the delay, so a poll that starts near the limit
            // still sleeps once before the round is marked as timed out.
            if (System.currentTimeMillis() >= deadline) {
                writeRound(roundId, AwaitResultTimeout(matched))
                break
            }
            // Ownership is checked again after sleeping, because a new submission may have taken
            // the round during the delay.
            if (roundId != 0L && ownsRound(_submit.value, roundId).not()) return
            items = fetchCommands(POLL_LIMIT)
        }
    }

    /** 按指令状态写回本轮提交状态；返回 true 表示已到终态（done/failed）。 */
    private fun applyCommandHit(hit: CommandItem, roundId: Long): Boolean {
        // Only done and failed end the wait. An unrecognised status updates the stored command but
        // keeps the current phase.
        when (hit.status) {
            "failed", "done" -> {
                val failed = hit.status == "failed"
                writeRound(roundId, ApplyCommandHitFinal(failed, hit))
                return true
            }
            "running" -> {
                writeRound(roundId, ApplyCommandHitRunning(hit))
                return false
            }
            "sent" -> {
                writeRound(roundId, ApplyCommandHitQueued(hit))
                return false
            }
            else -> {
                writeRound(roundId) { it.copy(cmdId = hit.id) }
                return false
            }
        }
    }

    /**
     * Returns null on an HTTP error or any exception, so callers can tell a failed fetch, which
     * leaves the list alone, from an empty page.
     */
    private suspend fun fetchCommands(limit: Int, q: String = "", offset: Int = 0): List<CommandItem>? = try {
        val params = mutableMapOf("limit" to limit.toString())
        // Offset and q are sent only when they carry a value, so a first page with no filter sends
        // just limit.
        if (offset > 0) params["offset"] = offset.toString()
        if (q.isNotBlank()) params["q"] = q
        val resp = api().listCommands(params)
        if (resp.isSuccessful) resp.body()?.items else null
    } catch (e: Exception) {
        null
    }

    fun loadCommands(limit: Int = 30, q: String = "") {
        lastQuery = q; lastLimit = limit
        viewModelScope.launch {
            fetchCommands(limit, q, 0)?.let {
                _commands.value = it
                // A full page implies more may exist: with limit 30, 30 items gives true and 12
                // gives false.
                _commandsHasMore.value = it.size >= limit
            }
        }
    }

    /** 历史页「加载更多」：按当前列表长度作 offset 接续分页并合并。 */
    fun loadMoreCommands() {
        if (!_commandsHasMore.value) return
        val limit = lastLimit
        val q = lastQuery
        viewModelScope.launch {
            // The offset is read when the coroutine runs, so 60 loaded items request the page that
            // starts at 60.
            val off = _commands.value.size
            val page = fetchCommands(limit, q, off) ?: return@launch
            _commands.value = mergeCommandPage(_commands.value, page)
            _commandsHasMore.value = page.size >= limit
        }
    }

    /** 清除本地会话与日志（断开）。 */
    fun clearSession() {
        // Polling is cancelled first so that a running awaitResult cannot write into the flows
        // after they are reset.
        pollJob?.cancel()
        PairStore.clear(getApplication())
        _commands.value = emptyList(); _status.value = null; _connected.value = null
        _statusError.value = null; _baseUrl.value = ""
        _submit.value = SubmitState()
        // 重置评审会话状态。
        _reviewSession.value = null; _reviewSessionNote.value = null; _reviewEnded.value = false
        _reviewRoundBusy.value = false; _reviewRoundNote.value = null
    }
}
