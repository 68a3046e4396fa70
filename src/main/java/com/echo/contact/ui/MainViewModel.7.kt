/*
 * Runs a daily review session from the UI, where a round can only be recorded or typed while a
 * session exists and has not been ended. All of the methods share private state flows: the
 * session, its ended flag, a busy flag for the round in flight, the recording flag, and separate
 * notes shown to the user. A spoken round starts with startReviewRound and closes with
 * finishReviewRound, which hands off to finishRecording; a typed round goes through
 * submitReviewText instead. Ending a session, and every typed submit once its coroutine finishes,
 * reloads the review and its list of days.
 */
package com.echo.contact.ui

import androidx.lifecycle.viewModelScope
import com.echo.contact.data.ApiClient
import com.echo.contact.data.dto.DailyReviewSubmitRequest
import com.echo.contact.service.ListenState
import com.echo.contact.service.MeetingMicService
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel : BaseViewModel() {
    private val _baseUrl = MutableStateFlow("")
    private val _reviewSession = MutableStateFlow<ReviewSession?>(null)
    private val _reviewSessionNote = MutableStateFlow<String?>(null)
    private val _reviewEnded = MutableStateFlow(false)
    /**
     * True from the moment a typed round is submitted until its response or exception is handled;
     * while set, it blocks new rounds and blocks ending the session.
     */
    private val _reviewRoundBusy = MutableStateFlow(false)
    private val _reviewRoundNote = MutableStateFlow<String?>(null)
    private val _recording = MutableStateFlow(false)
    private val _dictateNote = MutableStateFlow<String?>(null)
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
            recording = _recording.value,
            failsafeRunning = MeetingMicService.state.value.active,
            listenHoldsMic = listenHoldsMic(ListenState.phase.value),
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
                failsafeRunning = MeetingMicService.state.value.active,
                listenHoldsMic = listenHoldsMic(ListenState.phase.value),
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
                    _baseUrl.value.ifBlank { "http://127.0.0.1:8970" },
                    timeoutSec = 960,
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
}
