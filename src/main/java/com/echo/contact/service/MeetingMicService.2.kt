/*
 * Stateless helpers for the phone-mic recorder: they convert buffered samples to seconds and
 * little-endian pcm16 bytes, gauge a frame's level, check a sealed segment's length and word the
 * notification and stop-time retry messages. Every input arrives as an argument, so call order
 * never matters.
 */
package com.echo.contact.service

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * 单段进度 = 缓冲里攒了多少秒。采样率未知或缓冲为空就给 0。
 */
internal fun progressOf(buffer: List<Short>, sampleRate: Int): Double {
    // 48000 samples at 16000 Hz give 3.0 seconds; a zero rate returns 0 rather than dividing by
    // it.
    if (sampleRate <= 0 || buffer.isEmpty()) return 0.0
    return buffer.size.toDouble() / sampleRate
}

/** 同一件事的重载：缓冲用 [PcmBuffer]，直接读 size()。 */
internal fun progressOf(buffer: PcmBuffer, sampleRate: Int): Double {
    if (sampleRate <= 0 || buffer.size() == 0) return 0.0
    return buffer.size().toDouble() / sampleRate
}

/**
 * 正常封段应当正好是 [segmentSeconds] 秒；偏离超过 [toleranceSeconds] 就返回问题描述，
 * 否则返回空串。段长设置无效或段长未知时不判。
 */
internal fun segmentLengthProblem(
    seq: Int,
    seconds: Double,
    segmentSeconds: Int,
    toleranceSeconds: Double = 0.25
): String {
    if (segmentSeconds <= 0) return ""
    if (seconds <= 0.0) return "" // 段长未知：宁漏判不误判
    // Both directions fail: with a 10-second setting, 9.8 s passes (off by 0.2) while 9.6 s or
    // 10.4 s is reported.
    if (abs(seconds - segmentSeconds) <= toleranceSeconds) return ""
    return "第 $seq 段只有 ${"%.2f".format(Locale.US, seconds)} 秒" +
        "（段长设置 $segmentSeconds 秒）：正常封段必须刚好一个段长" +
        "（暂停的零样本也算；只有结束时的尾段允许不足一段）"
}

/** 常驻通知的正文。错误优先，其次是结束/同步说明 */
internal fun notificationText(st: MicState): String = when {
    // Branch order sets priority: while active, a pending-sync note outranks the paused text.
    st.error.isNotBlank() -> st.error
    !st.active -> {
        val done = st.syncNote.ifBlank {
            st.stopNote.ifBlank { "正在把剩下的段传给 ECHO…" }
        }
        "录音已结束 · $done"
    }
    st.syncPending > 0 && st.syncNote.isNotBlank() -> st.syncNote
    st.paused -> "已静音（这段写空白，时长仍在累计）"
    st.syncPending > 0 -> "本机录音中 · 已缓存 ${st.syncPending} 段 · 等联网上传"
    else -> "在录（手机麦克风）· 已传 ${st.sent} 段"
}

/**
 * 结束录音前最后一次补传的结果文案：没有剩下的段就不提，
 * 否则按补传是被占用跳过还是没传完分别说明。
 */
internal fun stopRetryNote(outcome: RetryOutcome, left: Int): String = when {
    // With nothing left, the outcome is ignored.
    left <= 0 -> ""
    outcome == RetryOutcome.SkippedBusy ->
        "结束前的补传被另一轮重传占着，这一次没跑：还有 $left 段留在手机里（下次开录会接着试）"
    else ->
        "结束前的补传没传完：还有 $left 段留在手机里（下次开录会接着试）"
}

/** pcm16 小端：每个采样两字节 */
internal fun toPcmBytes(samples: List<Short>): ByteArray {
    val out = ByteArray(samples.size * 2)
    for ((i, s) in samples.withIndex()) {
        // -2 becomes bytes FE then FF.
        val v = s.toInt()
        out[i * 2] = (v and 0xFF).toByte() // 小端：低字节在前
        out[i * 2 + 1] = ((v shr 8) and 0xFF).toByte()
    }
    return out
}

/** ShortArray 版本，编码方式相同 */
internal fun toPcmBytes(samples: ShortArray): ByteArray {
    val out = ByteArray(samples.size * 2)
    for ((i, v) in samples.withIndex()) {
        val x = v.toInt()
        out[i * 2] = (x and 0xFF).toByte()
        out[i * 2 + 1] = ((x shr 8) and 0xFF).toByte()
    }
    return out
}

/**
 * [PcmBuffer] 版本：交给缓冲自己编码，**不经过 `List<Short>` 装箱**。
 */
internal fun toPcmBytes(buffer: PcmBuffer): ByteArray = buffer.toPcmBytes()

/** 麦克风电平 0f..1f：取前 n 个采样的 RMS * 3 封顶 */
internal fun rms(frame: ShortArray, n: Int): Float {
    // Guards the division by n below.
    if (n <= 0) return 0f
    var peak = 0.0
    for (i in 0 until n) {
        val v = frame[i] / 32768.0
        peak += v * v
    }
    // peak holds a sum of squares; steady samples of 16384 give RMS 0.5, times 3 is 1.5, capped to
    // 1.0.
    return (sqrt(peak / n) * 3f).coerceIn(0.0, 1.0).toFloat()
}

/** 时间戳 HH:mm:ss */
internal fun stamp(now: Long = System.currentTimeMillis()): String =
    SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(now))
