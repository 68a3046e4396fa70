/*
 * Turns samples left over at stop into a final segment and builds the stop message. The List
 * overload converts its samples and defers to the ShortArray version. That version turns them into
 * PCM bytes, calls MeetingRecordSession.seal, and wraps the result; tailStopNote then picks the
 * message from that outcome.
 */
package com.echo.contact.service

/** 结束时把尾部样本封成最后一段（见 [sealFinalTail] 的 ShortArray 版本）。 */
fun sealFinalTail(session: MeetingRecordSession?, samples: List<Short>, sampleRate: Int): TailSealOutcome =
    sealFinalTail(session, samples.toShortArray(), sampleRate)

/**
 * 结束时把不足一段的尾部样本封成最后一段。
 *
 * - session == null（非会议）：只估留存样本数/秒，不封。
 * - 没有样本：不封，提示这次没录到音频。
 * - 其余：交给 [MeetingRecordSession.seal] 封段；封段抛异常时给出错误提示。
 */
fun sealFinalTail(session: MeetingRecordSession?, samples: ShortArray, sampleRate: Int): TailSealOutcome {
    val count = samples.size
    val seconds = TailFlush.secondsOf(count, sampleRate)
    if (session == null) {
        // Without a session, only the count and seconds are reported and nothing is sealed.
        return TailSealOutcome(count, seconds)
    }
    if (!TailFlush.hasAudio(count)) {
        // When TailFlush.hasAudio rejects the count, zero samples and zero seconds are reported
        // and seal is never called.
        return TailSealOutcome(0, 0.0, note = "这次没有录到音频")
    }
    return try {
        // seal reports its own failures in seal.error, and the catch handles only exceptions
        // thrown by conversion or seal.
        val seal = session.seal(toPcmBytes(samples))
        val short = if (TailFlush.isVeryShort(count, sampleRate)) "（很短）" else ""
        TailSealOutcome(
            count,
            seconds,
            seal,
            true,
            if (seal.error.isBlank()) {
                "最后不足一段的 ${TailFlush.secondsText(count, sampleRate)} 秒${short}也留下了（第 ${seal.seq} 段）"
            } else {
                ""
            },
            seal.error,
        )
    } catch (e: Exception) {
        // isTail is true here as on the success path, even though no seal result is attached.
        TailSealOutcome(
            count,
            seconds,
            isTail = true,
            error = "最后不足一段的音频没封存下来（可能真的丢了）：${e.message}",
        )
    }
}

/** 停止录音时给用户的提示：尾段出错优先；会话里一段都没有则说明没录到音频；否则为空。 */
fun tailStopNote(tail: TailSealOutcome, totalSegments: Int, hadSession: Boolean): String =
    if (tail.error.isNotBlank()) {
        // A tail error takes precedence over the no-audio message.
        tail.error
    } else if (hadSession && totalSegments == 0) {
        "这次没有录到音频：一个样本都没录到，所以没有建会议，也不会有转写"
    } else {
        ""
    }
