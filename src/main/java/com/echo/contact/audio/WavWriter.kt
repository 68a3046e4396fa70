/*
 * Wraps raw little-endian PCM in a 44-byte RIFF/WAVE header.
 */
package com.echo.contact.audio

import java.nio.ByteBuffer
import java.nio.ByteOrder

object WavWriter {
    fun wrap(pcm: ByteArray, sampleRate: Int, channels: Int, bits: Int): ByteArray {
        val blockAlign = channels * bits / 8
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray(Charsets.US_ASCII))
            putInt(36 + pcm.size)
            put("WAVE".toByteArray(Charsets.US_ASCII))
            put("fmt ".toByteArray(Charsets.US_ASCII))
            putInt(16)
            putShort(1) // PCM
            putShort(channels.toShort())
            putInt(sampleRate)
            putInt(sampleRate * blockAlign)
            putShort(blockAlign.toShort())
            putShort(bits.toShort())
            put("data".toByteArray(Charsets.US_ASCII))
            putInt(pcm.size)
        }
        return header.array() + pcm
    }
}
