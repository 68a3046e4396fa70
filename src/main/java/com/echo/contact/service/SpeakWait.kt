/*
 * Turns the TTS engine's completion callback into a suspending await(), so a caller continues only
 * once speech has ended.
 */
package com.echo.contact.service

import com.echo.contact.audio.SystemTts
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/** Speak text with the system TTS engine and complete when it finishes. */
internal class SpeakWait(
    private val engine: SystemTts,
    private val spoken: String
) {
    suspend fun await() {
        suspendCancellableCoroutine<Unit> { cont ->
            engine.speak(spoken) {
                // Only the first callback resumes, because a second resume would throw.
                if (cont.isActive) cont.resume(Unit)
            }
        }
    }
}
