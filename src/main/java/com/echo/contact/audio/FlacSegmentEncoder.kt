/*
 * Encodes one block of 16-bit PCM bytes to FLAC with the platform MediaCodec and hands the result
 * to encodeFlacSegment along with the sample rate and channel count. The codec work sits in a
 * lambda, so encodeFlac runs only when encodeFlacSegment calls it. encodeFlac owns one codec for
 * the whole call. It feeds the input in byte order and drains the output into a growing buffer. It
 * stops when the codec flags end of stream or the deadline passes.
 */
package com.echo.contact.audio

import android.media.MediaCodec
import android.media.MediaFormat
import java.io.ByteArrayOutputStream

/**
 * [MediaCodec] FLAC encoder for 16-bit PCM bytes: output buffers are collected until the codec flags end of stream.
 * Returns null when the input is empty, the codec fails, or end of stream doesn't arrive before the deadline from
 * [encodeTimeoutMsFor].
 */
class FlacSegmentEncoder(
    private val sampleRate: Int = 16_000,
    private val channelCount: Int = 1,
    private val compressionLevel: Int = DEFAULT_COMPRESSION_LEVEL
) : SegmentAudioEncoder {

    override fun encode(pcm: ByteArray): EncodedAudio = encodeFlacSegment(
        pcm,
        sampleRate,
        channelCount,
        { encodeFlac(pcm) }
    )

    private fun encodeFlac(pcm: ByteArray): ByteArray? {
        if (pcm.isEmpty()) return null
        // codec is declared outside try so the finally block can stop and release it even when
        // configure or start throws.
        var codec: MediaCodec? = null
        return try {
            codec = MediaCodec.createEncoderByType(FLAC_MIME)
            val format = MediaFormat.createAudioFormat(FLAC_MIME, sampleRate, channelCount).apply {
                // If the codec or format rejects the compression-level key, the format simply goes
                // without it and the encode continues.
                runCatching { setInteger(MediaFormat.KEY_FLAC_COMPRESSION_LEVEL, compressionLevel) }
            }
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()

            val scratch = ByteArrayOutputStream(pcm.size / 2 + 64)
            var fedPos = 0
            var eosQueued = false
            val info = MediaCodec.BufferInfo()
            // One absolute deadline covers both feeding and draining; if the end-of-stream output
            // has not arrived by then, finished stays null and null is returned.
            val deadline = System.currentTimeMillis() + encodeTimeoutMsFor(pcm.size)
            var finished: ByteArray? = null

            while (finished == null && System.currentTimeMillis() <= deadline) {
                if (!eosQueued) {
                    val inIdx = codec.dequeueInputBuffer(DEQUEUE_TIMEOUT_US)
                    if (inIdx >= 0) {
                        val inputBuffer = codec.getInputBuffer(inIdx) ?: return null
                        inputBuffer.clear()
                        // Sizes and offsets here are in bytes of the PCM input.
                        val n = minOf(inputBuffer.remaining(), pcm.size - fedPos)
                        if (n > 0) inputBuffer.put(pcm, fedPos, n)
                        // Example: 40,000 bytes with 16,384-byte input buffers go in as 16,384,
                        // 16,384 and 7,232 bytes; only the third reaches pcm.size and carries the
                        // end-of-stream flag, and after it no input is dequeued.
                        val last = fedPos + n >= pcm.size
                        codec.queueInputBuffer(inIdx, 0, n, ptsUsOf(fedPos), if (last) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0)
                        fedPos += n
                        eosQueued = last
                    }
                }
                // Output is polled on every pass, queued input or not, so draining continues after
                // the last input until the flagged output appears.
                val outIdx = codec.dequeueOutputBuffer(info, DEQUEUE_TIMEOUT_US)
                if (outIdx >= 0) {
                    val ob = codec.getOutputBuffer(outIdx)
                    val size = info.size
                    if (ob != null && size > 0) {
                        ob.position(info.offset)
                        ob.limit(info.offset + size)
                        val chunk = ByteArray(size)
                        ob.get(chunk)
                        scratch.write(chunk)
                    }
                    codec.releaseOutputBuffer(outIdx, false)
                    // End of stream: everything the codec produced is in scratch.
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) finished = scratch.toByteArray()
                }
            }

            finished
        } catch (e: Exception) {
            null
        } finally {
            codec?.let {
                // stop and release are wrapped separately so release still runs when stop throws.
                runCatching { it.stop() }
                runCatching { it.release() }
            }
        }
    }

    /**
     * Bytes per second are sampleRate × channelCount × 2. At 16,000 Hz mono that is 32,000, so
     * byte offset 16,000 maps to 500,000 µs. The Long math keeps byteOffset × 1,000,000 from
     * overflowing.
     */
    private fun ptsUsOf(byteOffset: Int): Long =
        byteOffset.toLong() * 1_000_000L / (sampleRate.toLong() * channelCount * 2L)

    companion object {
        const val FLAC_MIME = MediaFormat.MIMETYPE_AUDIO_FLAC
        const val DEFAULT_COMPRESSION_LEVEL = 5
        const val ENCODE_TIMEOUT_MS = 10_000L
        private const val DEQUEUE_TIMEOUT_US = 10_000L
    }
}
