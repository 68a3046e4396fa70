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
import com.echo.contact.audio.MeetingAudioPlayer
import com.echo.contact.audio.SpeechInput
import com.echo.contact.audio.SystemTts
import com.echo.contact.audio.TtsRoute
import com.echo.contact.audio.VoiceRecorder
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
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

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
    private val echoPlayer by lazy { EchoTtsPlayer(getApplication()) }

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
    private val recorder by lazy { VoiceRecorder() }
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
                } else _meetingsNote.value = "拉会议列表失败：${resp.parseError()}"
            } catch (e: Exception) {
                // Exceptions are caught here and shown as a note. Because the catch does not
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

}
