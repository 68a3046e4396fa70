/*
 * Checks that FLAC output gets the PCM's sample count written into its STREAMINFO, and that
 * missing or unrecognized encoder output, or empty PCM, yields a WAV fallback with a note saying
 * why.
 */
package com.echo.contact.audio

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SegmentEncodingTest {
    /** fLaC + last STREAMINFO block: 16 kHz, mono, 16 bit, total_samples unknown (0), then a frame byte. */
    private fun flacStream(): ByteArray {
        val info = ByteArray(34)
        info[0] = 0x10; info[2] = 0x10 // min/max block size 4096
        // Per the FLAC STREAMINFO layout, the sample rate sits in the top 20 bits, channels minus
        // one at bit 41 and bits per sample minus one at bit 36 (15, so 16 bit), which leaves the
        // 36-bit sample count at zero.
        val packed = (16000L shl 44) or (0L shl 41) or (15L shl 36)
        for (i in 0 until 8) info[10 + i] = (packed ushr (56 - 8 * i)).toByte()
        for (i in 18 until 34) info[i] = i.toByte() // md5
        return "fLaC".toByteArray() + byteArrayOf(0x80.toByte(), 0, 0, 34) + info + byteArrayOf(0x7f)
    }

    private val pcm = ByteArray(3200) // 1600 mono 16-bit samples

    @Test
    fun flacHeaderIsBackFilledWithTheSegmentsSampleCount() {
        // 3200 bytes of 16-bit mono PCM are 3200 / 2 = 1600 samples, the count the header must
        // carry.
        val out = encodeFlacSegment(pcm, 16000, 1) { flacStream() }
        assertEquals(SegmentFormat.FLAC, out.format)
        val info = FlacStreamInfo.parse(out.bytes)!!
        assertEquals(1600L, info.totalSamples)
        assertEquals(16000, info.sampleRate)
        // The count is written in place, so the size of the encoder's stream is unchanged.
        assertEquals(flacStream().size, out.bytes.size)
    }

    @Test
    fun segmentFallsBackToWavWithTheReason() {
        val noCodec = encodeFlacSegment(pcm, 16000, 1) { null }
        assertEquals(SegmentFormat.WAV, noCodec.format)
        assertEquals(SegmentEncoding.FLAC_UNAVAILABLE, noCodec.note)
        assertEquals("RIFF", String(noCodec.bytes, 0, 4))
        // A 44-byte WAV header plus the 3200 PCM bytes makes 3244.
        assertEquals(44 + pcm.size, noCodec.bytes.size)

        assertEquals(SegmentEncoding.FLAC_NOT_RECOGNIZED, encodeFlacSegment(pcm, 16000, 1) { ByteArray(50) }.note)
        val empty = encodeFlacSegment(ByteArray(0), 16000, 1) { flacStream() }
        assertTrue(empty.fallback)
        assertEquals(FlacHeaderBackfill.NOTE_EMPTY, empty.note)
    }
}
