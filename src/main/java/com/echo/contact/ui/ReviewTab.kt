/*
 * Pure helpers with no I/O or shared state that turn review-screen state into user-facing text and
 * tile or tap decisions. A stop response goes through stoppedFlag, then reviewStopNote. The today
 * button goes through reviewTodayTap, the feature panel through reviewFeatureTiles, and errors
 * through reviewFailureLine.
 */
package com.echo.contact.ui

import com.echo.contact.data.dto.ReviewDay

const val REVIEW_DAY_EMPTY = "这一天没有回顾记录。若是今天：返回后点「开始回顾」开始一场，第一条就会出现在这里。"
const val REVIEW_DAY_OPEN_FAILED = "打开这一天失败"
const val REVIEW_FEATURE_TITLE = "回顾功能"
const val REVIEW_HISTORY_EMPTY = "还没有回顾历史。点「开始回顾」开始一场，这里就会出现第一天。"
const val REVIEW_HISTORY_FAILED = "回顾历史读取失败"
const val REVIEW_HISTORY_TITLE = "历史回顾"
const val REVIEW_MIC_BLOCKED = "开不了麦克风（可能被别的应用占着，或权限没给）：这次没开始录"
const val REVIEW_STOPPED = "已停止主机上的回顾"
const val REVIEW_STOP_NOT_RUNNING = "主机上这场回顾已经不在跑了（没有可停的）"
const val REVIEW_STOP_REQUESTED = "已请求停止主机上的回顾"

/** 失败行:前缀 + 去空白的原因;原因缺失或为空时给一句兜底说明。 */
fun reviewFailureLine(prefix: String, reason: String?): String {
    val trimmed = reason?.trim().orEmpty()
    val fallback = "未知原因（没拿到错误信息）"
    // A null or whitespace-only reason trims to "", so the fallback is used: prefix plus fallback.
    return "$prefix：${trimmed.ifEmpty { fallback }}"
}

// 读停止响应 body 里的 `stopped` 字段;body 缺失或该字段不是布尔值时返回 null。
fun stoppedFlag(body: Map<String, Any?>?): Boolean? =
    (body?.get("stopped") as? Boolean)

/**
 * Null means the body carried no boolean `stopped`, so the note only says a stop was requested.
 */
fun reviewStopNote(stopped: Boolean?): String = when (stopped) {
    true  -> REVIEW_STOPPED
    false -> REVIEW_STOP_NOT_RUNNING
    null  -> REVIEW_STOP_REQUESTED
}

fun reviewTodayTap(today: String, summaryLoaded: Boolean, todayTurns: Int): ReviewTodayTap = when {
    // Checked before the turn count, so an unloaded summary's default zero is never reported as
    // "no review today". OpenDay is returned only when todayTurns ≥ 1.
    !summaryLoaded || today.isBlank() ->
        ReviewTodayTap.Note("还没读到今天的回顾状态：先点「刷新」，或检查与电脑的连接")
    todayTurns <= 0 ->
        ReviewTodayTap.Note("今天还没有回顾：点「开始回顾」开始一场，第一条就会出现在这里")
    else -> ReviewTodayTap.OpenDay(today)
}

/**
 * For example, count=5 and true give "5 轮 · 当天工作日志已存在".
 */
fun reviewDaySubtitle(count: Int, vaultNoteExists: Boolean): String =
    "$count 轮 · ${if (vaultNoteExists) "当天工作日志已存在" else "当天工作日志还没生成"}"

// 只有明确为 false 时才提示;true 或未知时不显示。
fun reviewTurnRegistryNote(registered: Boolean?): String =
    if (registered == false) "这一轮没检测到工作日志更新（技能可能没装，或这次没有可登记的内容）" else ""

fun reviewFeatureTiles(
    running: Boolean, enabled: Boolean, ready: Boolean,
    todayTurns: Int, hasBrief: Boolean, speaking: Boolean,
    todayFailed: Int = 0, summaryLoaded: Boolean = true,
): List<ReviewFeatureTile> {
    // The first match wins, so running outranks disabled or not ready. For example, todayTurns=3
    // and todayFailed=1 give "今天已回顾 3 轮（1 轮失败）". Failures with zero turns fall to the else branch.
    val todayStatus = when {
        running                   -> "进行中"
        !enabled                  -> "未启用"
        !ready                    -> "未就绪"
        !summaryLoaded            -> "还没读到今天的状态"
        todayTurns > 0 && todayFailed > 0 -> "今天已回顾 ${todayTurns} 轮（${todayFailed} 轮失败）"
        todayTurns > 0            -> "今天已回顾 ${todayTurns} 轮"
        else                      -> "今天还没回顾"
    }
    val dictateStatus = "录一段口述，ECHO 转写并整理"
    val dictateEnabled = true
    // 有播报且当前没在念时才能点播报。
    val speakEnabled = hasBrief && !speaking
    val speakStatus = when {
        // hasBrief is checked first, so an existing brief is offered even when summaryLoaded is
        // false.
        hasBrief -> "念今天 / 最近一次的播报"
        !summaryLoaded -> "还没读到播报（点「刷新」）"
        else -> "还没有可念的播报"
    }
    // The order is always TODAY, DICTATE, SPEAK, and the TODAY tile is always enabled.
    return listOf(
        ReviewFeatureTile(ReviewFeature.TODAY, todayStatus, enabled = true),
        ReviewFeatureTile(ReviewFeature.DICTATE, dictateStatus, enabled = dictateEnabled),
        ReviewFeatureTile(ReviewFeature.SPEAK, speakStatus, enabled = speakEnabled),
    )
}

/** 回顾日列按日期倒序。 */
fun reviewDaysDescending(days: List<ReviewDay>): List<ReviewDay> =
    days.sortedByDescending { it.date }
