/*
 * Tracks whether the ECHO server is reachable and runs in-place review rounds, publishing each
 * result to the UI through StateFlows. checkStatus first probes health and only reads the full
 * status through fetchStatusOnce when the probe succeeds. Failed status reads are counted in
 * statusFailStreak, so one stray failure does not mark the link down, while an unreachable probe
 * or a 401 does so at once. A recorded round goes through finishReviewRoundUpload, which uploads
 * the WAV, appends a heard turn to the in-memory session via appendReviewTurn, and then always
 * reloads the review data.
 */
package com.echo.contact.ui

import androidx.lifecycle.viewModelScope
import com.echo.contact.data.ApiClient
import com.echo.contact.data.dto.StatusResponse
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

class MainViewModel : BaseViewModel() {

    private companion object

    /** 当前（最近一次）ECHO 状态快照。 */
    private val _status = MutableStateFlow<StatusResponse?>(null)
    val status: StateFlow<StatusResponse?> = _status.asStateFlow()

    /** 是否连通 ECHO：true=可用；false=不可用；null=未检查/检查中。 */
    private val _connected = MutableStateFlow<Boolean?>(null)

    /** 连不通时的原因（给界面显示）；连通后清空。 */
    private val _statusError = MutableStateFlow<String?>(null)

    /** 服务器地址；为空时上传用本机默认地址。 */
    private val _baseUrl = MutableStateFlow("")

    /**
     * Consecutive failure count, reset to 0 by any successful status read; noteStatusFailure only
     * reports disconnection from 2 on, e.g. 0 → first failure 1 (UI unchanged) → second failure 2
     * (disconnected with message).
     */
    private var statusFailStreak = 0

    /**
     * True only while an upload coroutine runs; it is cleared after the try/catch, so both success
     * and caught errors release it.
     */
    private val _reviewRoundBusy = MutableStateFlow(false)

    private val _reviewRoundNote = MutableStateFlow<String?>(null)

    private val _reviewSession = MutableStateFlow<ReviewSession?>(null)

    private val _reviewEnded = MutableStateFlow(false)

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
                val base = _baseUrl.value.ifBlank { "http://127.0.0.1:8970" }
                // 读超时放宽到 960 秒
                val rvApi = ApiClient.create(base, 960)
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
        _reviewSession.value = s.appendReviewRound(nextRoundId(), mine, echo, failed)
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

}
