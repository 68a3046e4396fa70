/*
 * Hands the synthesized bytes to the player's cache, tagged as MPEG audio, and returns the file it
 * produces.
 */
package com.echo.contact.service

import com.echo.contact.audio.EchoTtsPlayer
import java.io.File

/** Cache synthesized audio bytes as an MPEG file for the player. */
internal class EchoBytesCache(
    private val player: EchoTtsPlayer,
    private val bytes: ByteArray
) {
    suspend fun cache(): File = player.cache(bytes, "audio/mpeg")
}
