/*
 * Captures 16 kHz mono 16-bit PCM from a microphone into memory and returns it as WAV. start opens
 * an AudioRecord and starts a daemon thread that appends each read to a shared byte stream while
 * the volatile recording flag stays true. elapsedMs derives the duration from that stream's size.
 * stop and cancel both clear the flag, wait for the thread, then stop and release the recorder,
 * but only stop returns the audio.
 */
package com.echo.contact.audio

import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.ByteArrayOutputStream
import kotlin.concurrent.thread

class Recorder {
    private var record: AudioRecord? = null
    private var worker: Thread? = null
    @Volatile private var recording = false
    private var pcm: ByteArrayOutputStream? = null

    /**
     * Returns true without reopening when already recording, and false when the buffer size query
     * or AudioRecord setup fails; the read buffer is twice the platform minimum.
     */
    fun start(device: AudioDeviceInfo? = null): Boolean {
        if (recording) return true
        val min = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING)
        if (min <= 0) return false
        val buf = min * 2
        val ar = try {
            AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, SAMPLE_RATE, CHANNEL, ENCODING, buf)
        } catch (e: Exception) { return false }
        if (ar.state != AudioRecord.STATE_INITIALIZED) { runCatching { ar.release() }; return false }
        if (device != null) {
            runCatching { ar.setPreferredDevice(device) }
        }
        // Initial capacity is 16000 × 2 × 1 × 8 = 256000 bytes, about eight seconds of audio,
        // before the stream has to grow.
        val out = ByteArrayOutputStream(SAMPLE_RATE * 2 * CHANNELS * 8)
        record = ar; pcm = out; recording = true
        ar.startRecording()
        worker = thread(name = "echo-recorder", isDaemon = true) {
            val chunk = ByteArray(buf)
            // A zero-byte read just retries; a negative count or a thrown error ends the loop.
            while (recording) {
                val n = try { ar.read(chunk, 0, chunk.size) } catch (_: Exception) { -1 }
                if (n > 0) out.write(chunk, 0, n) else if (n < 0) break
            }
        }
        return true
    }

    fun elapsedMs(): Long {
        val bytes = pcm?.size() ?: 0
        // One second of audio is 16000 × 2 × 1 = 32000 bytes, so 64000 bytes gives 2000 ms.
        return (bytes * 1000L) / (SAMPLE_RATE * 2L * CHANNELS)
    }

    /** Stops, returns WAV bytes, releases AudioRecord. */
    fun stop(): ByteArray? {
        if (!recording && record == null) return null
        recording = false
        runCatching { worker?.join(1500) }
        worker = null
        val ar = record; record = null
        runCatching { ar?.stop() }
        runCatching { ar?.release() }
        val data = pcm?.toByteArray() ?: ByteArray(0)
        pcm = null
        // The cutoff is 16000 × 2 × 300 / 1000 = 9600 bytes, so shorter captures yield null
        // instead of WAV.
        if (data.size < SAMPLE_RATE * 2 * 300 / 1000) return null // < ~300ms
        return wrapWav(data, SAMPLE_RATE, CHANNELS, BITS)
    }

    fun cancel() {
        recording = false
        runCatching { worker?.join(500) }
        worker = null
        val ar = record; record = null
        runCatching { ar?.stop() }
        runCatching { ar?.release() }
        pcm = null
    }

    val isRecording get() = recording

    companion object {
        const val SAMPLE_RATE = 16000
        private const val CHANNELS = 1
        private const val BITS = 16
        private const val CHANNEL = AudioFormat.CHANNEL_IN_MONO
        private const val ENCODING = AudioFormat.ENCODING_PCM_16BIT

        // Stateless — delegates to WavWriter.
        fun wrapWav(pcm: ByteArray, sampleRate: Int, channels: Int, bits: Int) =
            WavWriter.wrap(pcm, sampleRate, channels, bits)
    }
}
