/*
 * Holds the screen state for meetings, meeting files, audio playback, the recording screen and
 * daily review, each as a private MutableStateFlow exposed read-only. Loaders launch in
 * viewModelScope, call the API and write either the result or a readable note string, so failures
 * never reach the UI as exceptions. Meeting detail, file view and audio are linked: opening a
 * meeting clears the file view, and closing it stops playback and clears detail, note and file
 * together.
 */
package com.echo.contact.ui

import android.app.Application
import androidx.lifecycle.viewModelScope
import com.echo.contact.data.dto.DailyReviewState
import com.echo.contact.data.dto.DailyReviewSummary
import com.echo.contact.data.dto.MeetingDetail
import com.echo.contact.data.dto.MeetingItem
import com.echo.contact.data.dto.ReviewDay
import com.echo.contact.data.dto.ReviewHistoryDetail
import com.echo.contact.data.dto.TranscribeProgress
import com.echo.contact.service.MeetingMicService
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel : BaseViewModel() {
    private val _meetings = MutableStateFlow<List<MeetingItem>>(emptyList())
    val meetings: StateFlow<List<MeetingItem>> = _meetings.asStateFlow()
    private val _meetingsNote = MutableStateFlow<String?>(null)
    /**
     * Transcription progress keyed by string; loadMeetings replaces the whole map on each
     * successful status call.
     */
    private val _transcribe = MutableStateFlow<Map<String, TranscribeProgress>>(emptyMap())
    private val _meetingDetail = MutableStateFlow<MeetingDetail?>(null)
    val meetingDetail: StateFlow<MeetingDetail?> = _meetingDetail.asStateFlow()
    private val _meetingDetailLoading = MutableStateFlow(false)
    private val _meetingDetailNote = MutableStateFlow<String?>(null)
    /**
     * Pair of file kind and its text; null means no file is being shown.
     */
    private val _meetingFile = MutableStateFlow<Pair<String, String>?>(null)
    val meetingFile: StateFlow<Pair<String, String>?> = _meetingFile.asStateFlow()
    /**
     * Current playback coroutine, cancelled by stopMeetingAudio before the player is released.
     */
    private var audioJob: Job? = null
    private val _audioSeg = MutableStateFlow(0)
    private val _audioState = MutableStateFlow("")
    private val _audioPlaying = MutableStateFlow(false)

    private val _showRecordingScreen = MutableStateFlow(false)
    val showRecordingScreen: StateFlow<Boolean> = _showRecordingScreen.asStateFlow()

    // Review flows are assigned in the class's init section.
    val review: StateFlow<DailyReviewState>
    val reviewSummary: StateFlow<DailyReviewSummary?>
    val reviewNote: StateFlow<String?>
    private val _reviewDays = MutableStateFlow<List<ReviewDay>>(emptyList())
    val reviewDays: StateFlow<List<ReviewDay>> = _reviewDays.asStateFlow()
    private val _reviewDaysNote = MutableStateFlow<String?>(null)
    val reviewDaysNote: StateFlow<String?> = _reviewDaysNote.asStateFlow()
    val reviewSubmitting: StateFlow<Boolean>
    val reviewSubmittingNote: StateFlow<String?>
    val reviewDay: StateFlow<ReviewHistoryDetail?>
    val reviewSession: StateFlow<ReviewSession?>
    val reviewSessionNote: StateFlow<String?>
    val reviewStarting: StateFlow<Boolean>
    val reviewEnded: StateFlow<Boolean>
    val reviewRoundBusy: StateFlow<Boolean>
    val reviewRoundNote: StateFlow<String?>

    private companion object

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

}
