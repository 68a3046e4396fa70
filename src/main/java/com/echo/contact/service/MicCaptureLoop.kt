/*
 * Feeds one audio frame into a PcmBuffer in chunks no longer than a segment and reports when the
 * buffer holds a full segment. It stops there and leaves sealing, and any unwritten samples, to
 * the caller.
 */
package com.echo.contact.service

/**
 * 录音帧循环纯逻辑：把读到的一帧按段长写进缓冲，缓冲收满一段就停下并报可封段。
 */
class MicCaptureLoop(private val samplesPerSegment: Int) {
    init {
        // With zero, each chunk would be empty and the feed loop would never end.
        require(samplesPerSegment > 0) { "每段样本数必须为正：$samplesPerSegment" }
    }

    /**
     * 把一帧的前 [n] 个样本写进 [buffer]；[active] 为 false 时写入等长的静音（零）。
     * 缓冲收满一段即停，返回已写入的样本数及是否收满。
     */
    fun feed(buffer: PcmBuffer, frame: ShortArray, n: Int, active: Boolean): MicFeed {
        var sealed = false
        var fed = 0
        var off = 0
        var left = n
        while (left > 0) {
            // Example: with an empty buffer, 1600 samples per segment and n = 4000, the first
            // chunk of 1600 fills the buffer, so feed returns added 1600 and sealed true.
            val part = minOf(left, samplesPerSegment)
            if (active) buffer.addSamples(frame, off, off + part) else buffer.addZeros(part)
            fed += part
            off += part
            left -= part
            // The check runs after every chunk, so a buffer that already holds samples can fill
            // part way through a frame.
            if (buffer.size >= samplesPerSegment) {   // 收满一段：停下，剩余样本由调用方按 added 处理
                sealed = true
                break
            }
        }
        return MicFeed(fed, sealed)
    }

    /** feed 的结果：本次写入的样本数，以及缓冲是否已收满一段。 */
    data class MicFeed(val added: Int, val sealed: Boolean)
}
