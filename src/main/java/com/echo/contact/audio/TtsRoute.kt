/*
 * Outcome of routing one ECHO speech playback to the preferred output device.
 */
package com.echo.contact.audio

/**
 * [preferred]: a device was chosen in settings; [deviceLabel]: its label; [applied]: the player
 * accepted the preference; [note]: the sentence shown to the user.
 */
data class TtsRoute(
    val preferred: Boolean,
    val deviceLabel: String,
    val applied: Boolean,
    val note: String,
)
