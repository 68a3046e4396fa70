/*
 * Writes synthesized speech bytes to a cache file and plays them through one MediaPlayer, routing
 * output to the preferred device before preparing. `play` always stops any earlier player first,
 * so only one playback exists at a time. Completion, a player error and a setup exception each
 * call `onFinished` and then `stop`, which releases the player and clears both fields. Each play
 * records its routing result in `lastRoute`.
 */
package com.echo.contact.audio

import android.content.Context
import android.media.MediaPlayer
import com.echo.contact.service.AppPrefs
import java.io.File

/** TTS file caching and playback. */
class EchoTtsPlayer(private val context: Context) {
    private var player: MediaPlayer? = null
    private var current: File? = null

    /** The last playback's route outcome (see [TtsRoute]); `null` before the first play. */
    var lastRoute: TtsRoute? = null
        private set

    fun cache(bytes: ByteArray, mime: String?): File {
        // Only the mime string decides the extension. For example, "audio/mpeg" gives
        // echo-tts.mp3, while null or an unrecognized type gives echo-tts.bin.
        val extension = when {
            mime?.contains("wav") == true -> "wav"
            mime?.contains("mpeg") == true || mime?.contains("mp3") == true -> "mp3"
            else -> "bin"
        }
        // The file name is fixed for each extension, so each call overwrites the previous file of
        // that type.
        return File(context.cacheDir, "echo-tts.$extension").also { it.writeBytes(bytes) }
    }

    fun play(file: File, onFinished: () -> Unit) {
        stop()
        current = file
        MediaPlayer().also { mp ->
            // Held before setup, so a failing setup's stop() releases this player.
            player = mp
            mp.setOnPreparedListener { it.start() }
            mp.setOnCompletionListener {
                onFinished()
                stop()
            }
            mp.setOnErrorListener { _, _, _ ->
                onFinished()
                stop()
                true
            }
            // `prepareAsync` returns at once and playback begins in the prepared listener, so only
            // synchronous setup failures land in this catch.
            try {
                // Route playback to the preferred output device before preparing.
                applyPreferredOutput(mp)
                mp.setDataSource(file.absolutePath)
                mp.prepareAsync()
            } catch (_: Exception) {
                onFinished()
                stop()
            }
        }
    }

    /**
     * Applies the preferred output device to [mp], since `setPreferredDevice` can reject the
     * request. The outcome is recorded in [lastRoute] ([TtsRoute]).
     */
    private fun applyPreferredOutput(mp: MediaPlayer) {
        // A failure while resolving the device must not abort playback; applied stays false
        // unless the player explicitly accepts the device.
        val pref = try {
            OutputDevices.preferredOutput(context)
        } catch (_: Exception) {
            null
        }
        // `chosen` needs a stored id other than -1 that also resolved to a device. `applied`
        // additionally needs `setPreferredDevice` to return true, and a thrown exception counts as
        // not applied.
        val chosen = AppPrefs.outputDeviceId(context) != -1 && pref != null
        val name = pref?.let { OutputDevices.labelOf(it) }.orEmpty()
        val applied = pref != null && runCatching { mp.setPreferredDevice(pref) }.getOrDefault(false)
        lastRoute = routeOutcome(chosen, name, applied)
    }

    /**
     * This is false when there is no player or when querying the player throws.
     */
    fun isPlaying(): Boolean = runCatching { player?.isPlaying == true }.getOrDefault(false)

    /**
     * Each step is wrapped on its own so that one throwing call does not skip the rest. With no
     * player, this only clears the fields.
     */
    fun stop() {
        player?.let { mp ->
            runCatching { if (mp.isPlaying) mp.stop() }
            runCatching { mp.reset() }
            runCatching { mp.release() }
        }
        player = null
        current = null
    }
}
