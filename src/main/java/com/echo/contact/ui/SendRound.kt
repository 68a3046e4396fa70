/*
 * Pure helpers for one send round. sendGate decides whether a keyboard or voice send may start.
 * startingRound and failedRound build fresh SubmitState values tagged with a roundId. applyRound
 * lets a later result change the state only while that roundId is still current, so a late result
 * from an older round is dropped. newestCommandId gives the id baseline before a send.
 */
package com.echo.contact.ui

import com.echo.contact.data.dto.CommandItem

const val NOTE_EMPTY_TEXT = "没有文字可发：先打一句，或者点「说一句」"
const val NOTE_MIC_UNAVAILABLE = "开不了麦克风（可能被别的应用占着，或权限没给）：这条没发出去"
const val NOTE_NOT_PAIRED = "还没连上电脑（没配对）：去「设置 → 连接」填电脑地址并配对，这条没发出去"
const val NOTE_NO_HEARING = "没听清（电脑没识别出文字）：这条没发出去，再说一次"
const val NOTE_SEND_BUSY = "上一条还在等电脑回话，这条没发出去（等它回来再发，或点右上角刷新）"

/** 发出口（键盘上屏 / 开麦说话）统一门禁：依次查空文本、未配对、上一条仍在发送。 */
fun sendGate(
    text: String,
    phase: SubmitPhase,
    paired: Boolean,
): SendGate =
    when {
        // Checks run in this order, so blank text reports the empty-text note even when the device
        // is not paired or a send is busy.
        text.isBlank() ->
            SendGate.Blocked(NOTE_EMPTY_TEXT, false)
        !paired ->
            SendGate.Blocked(NOTE_NOT_PAIRED, false)
        // Only Sending blocks here, so Accepted and Running fall through to Go. This is the only
        // Blocked result whose second argument is true.
        phase == SubmitPhase.Sending ->
            // 上一条还在等电脑回话：不发第二条
            SendGate.Blocked(NOTE_SEND_BUSY, true)
        else -> SendGate.Go
    }

/** 录音太短、没发出去时的说明，带上实际录到的秒数。 */
fun recordingTooShortNote(recordedMs: Long): String =
    "没录到声音（只录到 ${"%.1f".format(recordedMs.coerceAtLeast(0L) / 1000.0)} 秒）：" +
        "这条没发出去，请再说一遍（说完点「说完了」）"

/** [recognized] 是电脑端识别出的文字：没识别出文字时返回说明，否则返回空串。 */
fun voiceHearNote(recognized: String?): String =
    if (recognized.isNullOrBlank()) {
        "没听清（电脑没识别出文字）：这条没发出去，再说一次"
    } else {
        ""
    }

/** [current] 是否仍属于第 [roundId] 轮发送。 */
fun ownsRound(current: SubmitState, roundId: Long): Boolean = current.roundId == roundId

/** 只在 [current] 仍属于第 [roundId] 轮时应用 [next]，否则原样返回，免得旧一轮的结果盖掉新一轮。 */
fun applyRound(current: SubmitState, roundId: Long, next: (SubmitState) -> SubmitState): SubmitState =
    if (ownsRound(current, roundId)) next(current) else current

/** 新一轮发送的初始状态。 */
fun startingRound(
    roundId: Long,
    text: String,
    phase: SubmitPhase,
    message: String,
    startedAt: Long = 0L,
): SubmitState =
    SubmitState(
        text = text,
        phase = phase,
        message = message,
        reply = "",
        speak = "",
        error = "",
        startedAt = startedAt,
        roundId = roundId,
    )

/** 发送失败的状态：[reason] 同时作为提示和错误。 */
fun failedRound(roundId: Long, text: String, reason: String, startedAt: Long = 0L): SubmitState =
    SubmitState(
        text = text,
        phase = SubmitPhase.Failed,
        message = reason,
        reply = "",
        speak = "",
        error = reason,
        startedAt = startedAt,
        roundId = roundId,
    )

/** 只记下入口阻断的原因，其余状态不动。 */
fun withBlockedNote(state: SubmitState, reason: String): SubmitState = state.copy(blocked = reason)

/**
 * Failed, Busy and the in-progress phases all hide the reply, so only Done shows it.
 */
fun showsReply(phase: SubmitPhase): Boolean = phase == SubmitPhase.Done

/** 这一轮的标题：没有文字（语音）时显示占位。 */
fun roundHeadline(state: SubmitState): String = state.text.ifBlank { "（语音）" }

/** 列表里最大的命令 id（缺 id 按 0 算），空列表为 0。 */
fun newestCommandId(items: List<CommandItem>): Int = items.maxOfOrNull { it.id ?: 0 } ?: 0
