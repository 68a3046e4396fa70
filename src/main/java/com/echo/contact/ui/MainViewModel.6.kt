/*
 * Holds the main screen's state as StateFlows and drives the daily-review and command-session
 * server calls on viewModelScope. Each action launches a coroutine and writes either the response
 * body or an error line into a matching note flow. Review start and stop both end in loadReview,
 * so review status and summary are refreshed afterwards. Starting a review session copies the
 * current round id from _submit and then clears it.
 */
package com.echo.contact.ui

import androidx.lifecycle.viewModelScope
import com.echo.contact.data.dto.CommandSessionResponse
import com.echo.contact.data.dto.DailyReviewState
import com.echo.contact.data.dto.DailyReviewSummary
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MainViewModel : BaseViewModel() {

    /**
     * Its roundId becomes a new ReviewSession's startedAtRound and is reset to empty once a
     * session starts.
     */
    private val _submit = MutableStateFlow(SubmitState())
    private val _baseUrl = MutableStateFlow("")
    internal val _speakNote = MutableStateFlow<String?>(null)
    private val _reviewNote = MutableStateFlow<String?>(null)
    private val _reviewSession = MutableStateFlow<ReviewSession?>(null)
    private val _reviewSessionNote = MutableStateFlow<String?>(null)
    private val _reviewStarting = MutableStateFlow(false)
    private val _reviewEnded = MutableStateFlow(false)
    private val _reviewRoundBusy = MutableStateFlow(false)
    private val _reviewRoundNote = MutableStateFlow<String?>(null)
    private val _session = MutableStateFlow<CommandSessionResponse?>(null)
    val session: StateFlow<CommandSessionResponse?> = _session.asStateFlow()
    private val _sessionLoading = MutableStateFlow(false)
    val sessionLoading: StateFlow<Boolean> = _sessionLoading.asStateFlow()
    private val _sessionNote = MutableStateFlow<String?>(null)
    val sessionNote: StateFlow<String?> = _sessionNote.asStateFlow()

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

    private val _review = MutableStateFlow<DailyReviewState?>(null)
    private val _reviewSummary = MutableStateFlow<DailyReviewSummary?>(null)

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
        viewModelScope.launch { speakReviewAloud(s, this@MainViewModel) }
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
                            startedAtRound = _submit.value.roundId,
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
                        _submit.value = _submit.value.copy(roundId = "")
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

}
