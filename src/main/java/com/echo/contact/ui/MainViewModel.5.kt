/*
 * Drives the review page: it opens one day's detail, reads that day's briefs aloud, and turns a
 * recorded dictation into a daily review. All state lives in MutableStateFlows, and failures are
 * written into note flows instead of being thrown. A dictation follows a fixed path: stop the
 * recorder, upload the WAV for transcription, submit the text to the daily review, then refresh
 * the review, the days list and the commands. submitReviewDictation only proceeds while
 * `_recording` is true.
 */
package com.echo.contact.ui

import androidx.lifecycle.viewModelScope
import com.echo.contact.data.ApiClient
import com.echo.contact.data.dto.DailyReviewSubmitRequest
import com.echo.contact.data.dto.ReviewHistoryDetail
import com.echo.contact.data.dto.TranscribeProgress
import java.io.IOException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

class MainViewModel : BaseViewModel() {
        /**
         * Ticker job that runs while recording; it is cancelled as soon as a dictation is
         * submitted.
         */
        private var recordTicker: Job? = null
        /**
         * A blank value means the dictation upload falls back to the local default address.
         */
        private val _baseUrl = MutableStateFlow("")
        private val _speakNote = MutableStateFlow<String?>(null)
        // 转写进度：按 id 记录
        private val transcribe: StateFlow<Map<String, TranscribeProgress>> = Dialogue.transcribe

        private val _reviewDaysNote = MutableStateFlow<String?>(null) // 失败才说（不 toast）
        private val _reviewSubmitting = MutableStateFlow(false) // 回顾提交中（转写+整理）：正在干活信号
        private val _reviewSubmittingNote = MutableStateFlow<String?>(null) // 提交结果/失败（拟人化字面）

        private val _reviewDay = MutableStateFlow<ReviewHistoryDetail?>(null) // 回顾页打开某天的详情（null 表示没打开）
        private val _recording = MutableStateFlow(false)
        private val _voiceText = MutableStateFlow("")
        private val _dictateNote = MutableStateFlow<String?>(null)

        private companion object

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
                    val base = _baseUrl.value.ifBlank { "http://127.0.0.1:8970" }
                    // The client is built per call from the current base URL, not from `api()`.
                    val api = ApiClient.create(base, 960)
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
    }
