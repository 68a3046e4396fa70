/*
 * Drives the main screen by keeping connection status, command history, the current submission
 * round and review-session state in MutableStateFlows. After a command is submitted, awaitResult
 * polls the command list every 1.5 seconds. Each fetch is merged into the history, and the
 * submitted item is found by id or by text. The item's status is written into the round through
 * applyCommandHit and writeRound. Polling stops on a terminal status, when the round stops owning
 * the submission, or at the deadline. History paging uses the current list length as its offset,
 * and clearSession cancels polling and resets every flow.
 */
package com.echo.contact.ui

import android.app.Application
import androidx.lifecycle.viewModelScope
import com.echo.contact.data.PairStore
import com.echo.contact.data.dto.CommandItem
import com.echo.contact.data.dto.StatusResponse
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * 主屏 ViewModel：持有连接凭证、状态轮询、指令提交与本地指令日志。
 */
class MainViewModel(app: Application) : BaseViewModel(app) {

    private var pollJob: Job? = null
    private val _status = MutableStateFlow<StatusResponse?>(null)
    private val _connected = MutableStateFlow<Boolean?>(null)
    private val _statusError = MutableStateFlow<String?>(null)
    private val _commands = MutableStateFlow<List<CommandItem>>(emptyList())
    private val _submit = MutableStateFlow(SubmitState())
    private val _baseUrl = MutableStateFlow("")
    private val _commandsHasMore = MutableStateFlow(false)
    private val _reviewSession = MutableStateFlow<ReviewSession?>(null)
    private val _reviewSessionNote = MutableStateFlow<String?>(null)
    private val _reviewEnded = MutableStateFlow(false)
    private val _reviewRoundBusy = MutableStateFlow(false)
    private val _reviewRoundNote = MutableStateFlow<String?>(null)

    /**
     * 轮询指令列表，直到已提交指令进入终态、本轮不再归属当前提交，或超过截止时间。
     * 超时时把最后一次命中的指令写回本轮状态。
     */
    private suspend fun awaitResult(s: String, maxIdBefore: Int, targetId: Int? = null, roundId: Long = 0L) {
        // 330_000 ms gives a wait of five and a half minutes from the first call.
        val deadline = System.currentTimeMillis() + 330_000L
        var matched: CommandItem? = null
        // A roundId of 0 skips every ownership check, while a stale nonzero round returns before
        // any request is made.
        if (roundId != 0L && ownsRound(_submit.value, roundId).not()) return
        var items: List<CommandItem>? = fetchCommands(30)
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
                    matched = hit
                    // 终态时结束等待；本轮已不归属当前提交时停止写回。
                    if (applyCommandHit(hit, roundId)) return
                    if (roundId != 0L && ownsRound(_submit.value, roundId).not()) return
                }
            }
            delay(1500)
            // The deadline is checked only after the delay, so a poll that starts near the limit
            // still sleeps once before the round is marked as timed out.
            if (System.currentTimeMillis() >= deadline) {
                writeRound(roundId) { it.copy(phase = "timeout", command = matched ?: it.command) }
                break
            }
            // Ownership is checked again after sleeping, because a new submission may have taken
            // the round during the delay.
            if (roundId != 0L && ownsRound(_submit.value, roundId).not()) return
            items = fetchCommands(30)
        }
    }

    /** 按指令状态写回本轮提交状态；返回 true 表示已到终态（done/failed）。 */
    private fun applyCommandHit(hit: CommandItem, roundId: Long): Boolean {
        // Only done and failed end the wait. An unrecognised status updates the stored command but
        // keeps the current phase.
        when (hit.status) {
            "failed", "done" -> {
                val failed = hit.status == "failed"
                writeRound(roundId) { it.copy(phase = if (failed) "failed" else "done", command = hit) }
                return true
            }
            "running" -> {
                writeRound(roundId) { it.copy(phase = "running", command = hit) }
                return false
            }
            "sent" -> {
                writeRound(roundId) { it.copy(phase = "sent", command = hit) }
                return false
            }
            else -> {
                writeRound(roundId) { it.copy(command = hit) }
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

    // 历史页「加载更多」：记住最近一次过滤/上限，供 loadMoreCommands 接续分页。
    private var lastQuery = ""
    private var lastLimit = 30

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

    private companion object

}
