/*
 * Drives two kinds of audio for the UI: reading text aloud and playing segments of meeting
 * recordings, with each outcome exposed as state flows. speak normalizes the text and stops any
 * earlier speech. It then uses the system engine, or writes backend or ECHO API audio to a cache
 * file and hands it to echoPlayer. playMeetingSegment cancels the previous fetch and rebinds the
 * player's state callback to the new segment. It then fetches the audio through a cache-backed
 * fetcher before playing it. api() builds a fresh client from the current base URL on every call.
 */
package com.echo.contact.ui

import android.app.Application
import androidx.lifecycle.viewModelScope
import com.echo.contact.audio.TtsRoute
import com.echo.contact.data.BackendTts
import com.echo.contact.data.EchoApi
import com.echo.contact.data.dto.MeetingItem
import com.echo.contact.data.dto.TtsRequest
import com.echo.contact.service.SpeechText
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(application: Application) : BaseViewModel(application) {

    private companion object

    // -------- 连接设置 --------
    private val _baseUrl = MutableStateFlow("")

    val meetings: StateFlow<List<MeetingItem>> = _meetings

    val meetingsNote: StateFlow<String> = _meetingsNote

    val transcribe: StateFlow<Map<String, com.echo.contact.data.dto.TranscribeProgress>> = _transcribe

    val meetingDetail: StateFlow<com.echo.contact.data.dto.MeetingDetail?> = _meetingDetail

    val meetingDetailLoading: StateFlow<Boolean> = _meetingDetailLoading
    val meetingDetailNote: StateFlow<String> = _meetingDetailNote

    val meetingFile: StateFlow<Pair<String, String>?> = _meetingFile

    /** 录音播放器（懒建）。 */
    private val audioPlayer by lazy { com.echo.contact.audio.MeetingAudioPlayer(application) }
    /** 当前正在播的段号 + 状态文案。 */
    private val _audioSeg = MutableStateFlow(-1)
    val audioSeg: StateFlow<Int> = _audioSeg
    private val _audioState = MutableStateFlow("")
    val audioState: StateFlow<String> = _audioState
    /** 是否正在出声。 */
    private val _audioPlaying = MutableStateFlow(false)
    val audioPlaying: StateFlow<Boolean> = _audioPlaying
    /**
     * Holds the fetch coroutine so that a newer playMeetingSegment call can cancel a fetch still
     * in flight.
     */
    private var audioJob: Job? = null

    /**
     * True from the start of speak until the playback completion callback fires or an error branch
     * clears it.
     */
    internal val _speaking = MutableStateFlow(false)
    internal val _speakNote = MutableStateFlow<String?>(null)

    /**
     * Updated only on the ECHO paths, from echoPlayer.lastRoute right after play is called; the
     * System path leaves it unchanged.
     */
    private val _ttsRoute = MutableStateFlow(TtsRoute.None)

    private val _reviewRoundBusy = MutableStateFlow(false)

    // -------- 朗读 --------
    /** 用选定引擎朗读一段文字。System 直接走系统 TTS；ECHO 先试后端合成，拿不到再请求 ECHO 的 tts 接口。 */
    fun speak(text: String, engine: TtsEngine) {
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
                        val ext = if (backend.mimeType.contains("pcm")) "pcm" else "mp3"
                        java.io.File(getApplication<Application>().cacheDir, "tts-out.$ext")
                            .also { it.writeBytes(backend.audio) }
                    }
                    echoPlayer.play(
                        file = file,
                        onDone = { _speaking.value = false },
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
                            onDone = { _speaking.value = false },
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
        val base = _baseUrl.value.ifBlank { "http://127.0.0.1:8970" }
        // A new client is built on every call, so a changed base URL takes effect on the next
        // request.
        return com.echo.contact.data.ApiClient.create(base)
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
            _audioPlaying.value = st == com.echo.contact.audio.MeetingAudioPlayer.State.PLAYING
            _audioState.value = when (st) {
                com.echo.contact.audio.MeetingAudioPlayer.State.LOADING -> "${com.echo.contact.audio.MeetingAudio.label(seg, total)} · 正在准备…"
                com.echo.contact.audio.MeetingAudioPlayer.State.PLAYING -> "${com.echo.contact.audio.MeetingAudio.label(seg, total)} · 播放中"
                com.echo.contact.audio.MeetingAudioPlayer.State.PAUSED -> "${com.echo.contact.audio.MeetingAudio.label(seg, total)} · 已暂停"
                com.echo.contact.audio.MeetingAudioPlayer.State.DONE -> "${com.echo.contact.audio.MeetingAudio.label(seg, total)} · 放完了"
                com.echo.contact.audio.MeetingAudioPlayer.State.ERROR -> msg
                // IDLE keeps whatever text is already shown.
                com.echo.contact.audio.MeetingAudioPlayer.State.IDLE -> _audioState.value
            }
        }
        audioJob = viewModelScope.launch {
            _audioSeg.value = seg
            _audioState.value = "${com.echo.contact.audio.MeetingAudio.label(seg, total)} · 正在取音频…"
            // The fetcher uses a meeting-audio subfolder of the cache dir; cached and downloaded
            // files below are played the same way.
            val fetcher = com.echo.contact.data.MeetingAudioFetcher(
                api = api(), cacheDir = File(getApplication<Application>().cacheDir, "meeting-audio"),
            )
            val file = when (val out = fetcher.fetch(mid, seg)) {
                is com.echo.contact.data.MeetingAudioFetcher.Outcome.Failed -> {
                    // On failure the message replaces the status, the playing flag is cleared, and
                    // the player is never called.
                    _audioState.value = out.message
                    _audioPlaying.value = false
                    return@launch
                }
                is com.echo.contact.data.MeetingAudioFetcher.Outcome.Cached -> out.file
                is com.echo.contact.data.MeetingAudioFetcher.Outcome.Downloaded -> out.file
            }
            audioPlayer.play(file, seg)
        }
    }

    /** 暂停 ↔ 继续。 */
    fun toggleMeetingAudio() {
        // Decides from the player's own isPlaying, not from _audioPlaying.
        if (audioPlayer.isPlaying) audioPlayer.pause() else audioPlayer.resume()
    }

}
