/*
 * Holds the user-facing text for a review conversation and the pure functions that build its
 * status lines, add a round and gate recording. appendReviewRound never mutates the session; it
 * returns a copy with two new messages, rounds incremented and lastRoundId replaced.
 * reviewRoundGate checks for a session first, so the no-session message outranks any permission or
 * recording block from dictationGate.
 */
package com.echo.contact.ui

// 回顾对话：文案常量 + 会话的纯逻辑（追加一轮、运行行 / 结束行、录这一轮前的门控）。

/** 「开始回顾」旁的说明小字。 */
const val REVIEW_START_HINT = "和 PC 版一样：点开始 → 一轮轮说或打字 → 结束。录的是这台手机的麦克风，不占电脑那支。"

/** 「开始回顾」按钮。 */
const val REVIEW_START_TITLE = "开始回顾"

/** 回顾进行中时的标题。 */
const val REVIEW_RUNNING_TITLE = "回顾进行中"

/** 刚结束的那一场的标题。 */
const val REVIEW_LAST_TITLE = "刚才那一场"

/** 刚结束的那一场下面的说明。 */
const val REVIEW_LAST_ROUNDS_NOTE = "这几轮已记入回顾历史：在下面的「历史回顾」里按天可见（不再重复进「指令」历史）。"

/** 原话行的说话人。 */
const val REVIEW_SPEAKER_ME = "我"

/** 回复行的说话人。 */
const val REVIEW_SPEAKER_ECHO = "ECHO"

/** 开始失败的起头。 */
const val REVIEW_START_FAILED = "开始回顾失败"

/** 原话 / 回复为空白时显示的占位。 */
private const val REVIEW_EMPTY_MINE = "（这一轮没有可显示的原话）"
/**
 * Used for an empty reply only when the round did not fail; a failed round with no text gets the
 * failure placeholder on the next line instead.
 */
private const val REVIEW_EMPTY_REPLY = "（ECHO 没有回复文本）"
private const val REVIEW_EMPTY_FAILURE = "（这一轮失败了，但没拿到原因）"

/** 运行行：本场轮数 · 今日历史轮数。 */
fun reviewRunningLine(todayRounds: Int, sessionRounds: Int): String =
    "本场 $sessionRounds 轮 · 今日历史 $todayRounds 轮"

/** 退路：不开回顾时改用「车里口述」。 */
const val REVIEW_DICTATE_FALLBACK = "退路：不想开一场回顾时，也可以用上面的「车里口述」录一段（一次性的，不进这场对话）。"

/** 点开始时还没配对电脑。 */
const val REVIEW_NOT_PAIRED = "还没连上电脑（没配对）：去「设置 → 连接」填电脑地址并配对 —— 这次没开始回顾"

/** 录这一轮前的提示（没开回顾 / 没在录 / 已经在进行 / 已经结束 / 这一轮取消）。 */
const val REVIEW_NO_SESSION = "没有正在进行的回顾：先点「开始回顾」，再录这一轮"
const val REVIEW_NOT_RECORDING = "没在录音：这次没有提交（按住「按住说话」说，或已经在提交了）"
const val REVIEW_ALREADY_RUNNING = "这场回顾已经在进行了：按住下面的「按住说话」，或直接打字继续"
const val REVIEW_ALREADY_ENDED = "这场回顾已经结束了"
const val REVIEW_ROUND_CANCELED = "这一轮录音取消了，没有提交"

/** 还在录这一轮就点结束回顾。 */
const val REVIEW_STILL_RECORDING = "还在录这一轮：先点「说完了」（这一轮会进这场对话），再结束回顾"

/** 结束行：本场轮数 + 电脑那边的停止说明。 */
fun reviewEndedLine(rounds: Int, stopped: Boolean?): String =
    "这场回顾已结束：本场 $rounds 轮，已记入「回顾历史」（电脑那边：${reviewStopNote(stopped)}）"

/** 在回顾会话末尾落一轮：追加「我」的原话和 ECHO 的回复两行，轮数加一，记下这一轮的 roundId；
 *  原话 / 回复空白时给可读占位。*/
fun appendReviewRound(
    session: ReviewSession,
    roundId: Long,
    mine: String,
    echo: String,
    failed: Boolean = false,
): ReviewSession {
    // Trimming before ifEmpty means whitespace-only input such as "  " also gets the placeholder.
    val mineText = mine.trim().ifEmpty { REVIEW_EMPTY_MINE }
    val echoText = echo.trim().ifEmpty {
        if (failed) REVIEW_EMPTY_FAILURE else REVIEW_EMPTY_REPLY
    }
    // Messages always grow by exactly two, the "me" line first and then the ECHO line, and only
    // the ECHO line carries failed. For example, a session with 2 rounds and 4 messages becomes 3
    // rounds and 6 messages.
    return session.copy(
        messages = session.messages + ReviewMessage(REVIEW_SPEAKER_ME, mineText) +
            ReviewMessage(REVIEW_SPEAKER_ECHO, echoText, failed = failed),
        rounds = session.rounds + 1,
        lastRoundId = roundId,
    )
}

/** 门控：没开回顾先挡住；开了才走通用的 [dictationGate]。*/
fun reviewRoundGate(
    inSession: Boolean,
    hasPermission: Boolean,
    alreadyRecording: Boolean,
    meetingRecording: Boolean,
    listening: Boolean,
): DictationGate = when {
    // Evaluated first, so without a session, permission and recording state are never consulted.
    !inSession -> DictationGate.Blocked(REVIEW_NO_SESSION)
    else -> dictationGate(hasPermission, alreadyRecording, meetingRecording, listening)
}
