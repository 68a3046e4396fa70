/*
 * Bundles four listen settings with defaults, and keeps each numeric setting's bounds in the
 * companion. The constructor does not check ranges, so values stay exactly as given until
 * `clamped` returns a copy with every number forced between its MIN and MAX. `idleAutoStopMs`
 * converts the idle minutes to milliseconds.
 */
package com.echo.contact.service

/**
 * Tunable listen parameters; [clamped] forces every value into its allowed range.
 */
data class ListenTuning(
    val silenceThreshold: Double = DEFAULT_SILENCE_THRESHOLD,
    // Silence duration (ms) that ends a segment.
    val hangoverMs: Int = DEFAULT_HANGOVER_MS,
    // Idle minutes before listening stops automatically.
    val idleAutoStopMin: Int = DEFAULT_IDLE_AUTO_STOP_MIN,
    // Whether to keep capturing while ECHO is speaking.
    val keepListeningWhileSpeaking: Boolean = DEFAULT_KEEP_LISTENING_WHILE_SPEAKING,
) {
    /**
     * Builds a new instance from coerced values, for example hangoverMs 5000 becomes 4000 and
     * silenceThreshold 0.001 becomes 0.004, while the boolean passes through unchanged.
     */
    fun clamped(): ListenTuning = ListenTuning(
        silenceThreshold = silenceThreshold.coerceIn(MIN_SILENCE_THRESHOLD, MAX_SILENCE_THRESHOLD),
        hangoverMs = hangoverMs.coerceIn(MIN_HANGOVER_MS, MAX_HANGOVER_MS),
        idleAutoStopMin = idleAutoStopMin.coerceIn(MIN_IDLE_AUTO_STOP_MIN, MAX_IDLE_AUTO_STOP_MIN),
        keepListeningWhileSpeaking = keepListeningWhileSpeaking,
    )

    /** Idle auto-stop threshold in milliseconds (at least one minute). */
    val idleAutoStopMs: Long
        get() = idleAutoStopMin.coerceAtLeast(1) * 60_000L

    companion object {
        const val MIN_SILENCE_THRESHOLD = 0.004
        const val MAX_SILENCE_THRESHOLD = 0.08
        const val DEFAULT_SILENCE_THRESHOLD = 0.012
        const val MIN_HANGOVER_MS = 600
        const val MAX_HANGOVER_MS = 4_000
        const val DEFAULT_HANGOVER_MS = 1200
        /**
         * With this default, `idleAutoStopMs` gives 20 × 60,000 = 1,200,000 ms.
         */
        const val DEFAULT_IDLE_AUTO_STOP_MIN = 20
        const val MIN_IDLE_AUTO_STOP_MIN = 1
        const val MAX_IDLE_AUTO_STOP_MIN = 120
        const val DEFAULT_KEEP_LISTENING_WHILE_SPEAKING = false
    }
}
