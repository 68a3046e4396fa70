/*
 * Runs the main screen's periodic refresh, event notifications and command submission. Each tick
 * refreshes status and polls events, and every sixth tick outside Sending re-fetches the command
 * list head using the remembered limit and query. pollEvents reads and advances a cursor persisted
 * through AppPrefs and posts one system notification per event. sendCommand passes a gate, opens a
 * round in Sending, records the newest command id as a floor, submits, and on success starts a
 * watch job for that round, which the next send cancels.
 */
package com.echo.contact.ui

import android.app.Application
import androidx.lifecycle.viewModelScope
import com.echo.contact.audio.Recorder
import com.echo.contact.data.dto.CommandItem
import com.echo.contact.data.dto.CommandRequest
import com.echo.contact.data.dto.EventItem
import com.echo.contact.service.AppPrefs
import com.echo.contact.service.EventNotify
import java.io.IOException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import retrofit2.HttpException

// This file shows part of the MainViewModel class. This part covers the periodic
// refresh tick, event polling and notification, sending a command and its round
// bookkeeping, and claiming the next floor id. Members used here but declared elsewhere:
//   private fun nextRoundId(): Long
//   private fun writeRound(roundId: Long, next: (SubmitState) -> SubmitState)
//   fun api(): EchoApi
//   private suspend fun fetchStatusOnce()
//   private fun fail(roundId: Long, msg: String)
//   private suspend fun fetchCommands(limit: Int, q: String? = null, offset: Int = 0): List<CommandItem>?
class MainViewModel(app: Application) : BaseViewModel(app) {

    /**
     * Set before a poll is launched and cleared after it ends, even after a swallowed failure or
     * cancellation, so overlapping ticks skip instead of stacking requests.
     */
    private var _eventsBusy = false
    /**
     * Counts only ticks taken outside Sending and is reset to 0 whenever it reaches 6.
     */
    private var commandHeadTick = 0
    /**
     * Watch job for the latest successful round, cancelled at the start of every send so only one
     * round is watched at a time.
     */
    private var pollJob: Job? = null
    /**
     * Null means connectivity is not yet known; only an explicit false makes claimFloorId skip the
     * server lookup.
     */
    private val _connected = MutableStateFlow<Boolean?>(null)
    private val _commands = MutableStateFlow<List<CommandItem>>(emptyList())
    private val _submit = MutableStateFlow(SubmitState())
    private val _baseUrl = MutableStateFlow("")
    private val _commandsHasMore = MutableStateFlow(false)
    /**
     * Remembered by the list loading and reused by refreshCommandHead, so the head refresh repeats
     * the user's current page size and search.
     */
    private var lastLimit = 0
    private var lastQuery: String? = null

    private val recorder by lazy { Recorder(app) }

    val recording: StateFlow<Boolean> = recorder.recording
    val recordMs: StateFlow<Long> = recorder.recordMs
    val voiceText: StateFlow<String> = recorder.voiceText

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
        if (commandHeadTick >= 6) {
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
                    writeRound(roundId) { it.copy(phase = SubmitPhase.Idle, note = data.message) }
                    if (!ownsRound(_submit.value, roundId)) return@launch // 本轮已被新一轮取代
                    // Launched inside this coroutine, so it runs in viewModelScope and is tracked
                    // by pollJob for the next cancel.
                    pollJob = launch { watchCommandRound(content, maxIdBefore, roundId) }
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
}
