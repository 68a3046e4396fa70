/*
 * STAND-INS of the ECHO server's speech recognition, assistant agent and speech synthesis, which
 * can't be had here. Each computes its result from its input and nothing else: recognition reads a
 * WAV's duration and level, the agent restates the command, synthesis makes a WAV tone whose length
 * follows the text.
 */
package com.echo.stub

import com.echo.contact.audio.WavWriter
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt

/** Stand-in speech recognition: silent or unreadable audio is "not heard" (blank text). */
object SpeechRecognitionStandIn {
    /** RMS level of 16-bit samples under which the audio counts as silence. */
    private const val SILENCE = 200.0

    fun recognize(wav: ByteArray): String {
        val (rate, pcm) = pcmOf(wav) ?: return ""
        val samples = pcm.size / 2
        if (samples == 0) return ""
        val buf = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN)
        var sum = 0.0
        repeat(samples) { val v = buf.short.toDouble(); sum += v * v }
        val rms = sqrt(sum / samples)
        if (rms < SILENCE) return ""
        return "听到一段 %.1f 秒的话（音量 %d）".format(samples.toDouble() / rate, rms.toInt())
    }

    /** Sample rate and PCM data of a 16-bit PCM WAV, or null. */
    fun pcmOf(wav: ByteArray): Pair<Int, ByteArray>? {
        if (wav.size < 44 || String(wav, 0, 4, Charsets.US_ASCII) != "RIFF") return null
        val b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        var at = 12
        var rate = 16000
        while (at + 8 <= wav.size) {
            val id = String(wav, at, 4, Charsets.US_ASCII)
            val len = b.getInt(at + 4)
            if (id == "fmt ") rate = b.getInt(at + 12)
            if (id == "data") return rate to wav.copyOfRange(at + 8, minOf(wav.size, at + 8 + len))
            at += 8 + len
        }
        return null
    }
}

/** Stand-in assistant agent: answers by restating what it was asked. */
object AgentStandIn {
    fun reply(text: String): String = "好的，已记下：「${text.trim()}」。"
}

/** Stand-in speech synthesis: a 16 kHz tone, 60 ms per character, 0.3 to 10 s. */
object SpeechSynthesisStandIn {
    fun synthesize(text: String): ByteArray = tone((text.length * 0.06).coerceIn(0.3, 10.0))

    fun tone(seconds: Double, hz: Double = 440.0): ByteArray {
        val n = (16000 * seconds).toInt()
        val pcm = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until n) pcm.putShort((8000 * sin(2 * PI * hz * i / 16000)).toInt().toShort())
        return WavWriter.wrap(pcm.array(), 16000, 1, 16)
    }
}
