/*
 * Turns the callback-based player into a suspending call: await() starts playback of the cached
 * file and resumes when the completion callback fires or when play throws.
 */
package com.echo.contact.service

import com.echo.contact.audio.EchoTtsPlayer
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/** Play an already-cached audio file and complete when playback finishes. */
internal class PlayEchoBytesWait(
    private val player: EchoTtsPlayer,
    private val file: File
) {
    suspend fun await() {
        suspendCancellableCoroutine<Unit> { cont ->
            try {
                player.play(file) {
                    // The isActive check lets only the first resume through, since a second resume
                    // would throw.
                    if (cont.isActive) cont.resume(Unit)
                }
            } catch (_: Throwable) {
                // Playback failed; treat it as finished rather than hang.
                if (cont.isActive) cont.resume(Unit)
            }
        }
    }
}
