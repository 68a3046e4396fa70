/*
 * Chooses full- or half-duplex capture and the matching recording source, and turns on the
 * platform echo canceler for a recording's session. `decide` expects `available()`'s result,
 * `sourceFor` maps the chosen mode, and `attach` returns null on any failure.
 */
package com.echo.contact.audio

import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler

/** Hardware/system echo cancellation negotiation. */
object EchoCancel {
    enum class Mode { FULL_DUPLEX, HALF_DUPLEX }

    /**
     * FULL_DUPLEX needs both flags true. For example, (true, false) and (false, true) both give
     * HALF_DUPLEX.
     */
    fun decide(keepListeningWhileSpeaking: Boolean, aecAvailable: Boolean): Mode =
        if (keepListeningWhileSpeaking && aecAvailable) Mode.FULL_DUPLEX else Mode.HALF_DUPLEX

    fun sourceFor(mode: Mode): Int =
        if (mode == Mode.FULL_DUPLEX) MediaRecorder.AudioSource.VOICE_COMMUNICATION
        else MediaRecorder.AudioSource.VOICE_RECOGNITION

    fun available(): Boolean = runCatching { AcousticEchoCanceler.isAvailable() }.getOrDefault(false)

    fun attach(record: AudioRecord): AcousticEchoCanceler? = runCatching {
        // This is null when `create` returns null or when either call throws, so callers must
        // record without cancellation in that case.
        AcousticEchoCanceler.create(record.audioSessionId)?.apply { setEnabled(true) }
    }.getOrNull()
}
