/*
 * Stores and restores the listening tuning in a private SharedPreferences file, keeping the
 * numbers as strings and the full-duplex flag as a boolean. Both load and save pass through
 * clamped(), so values written by save and values read by load are clamped the same way.
 */
package com.echo.contact.service

import android.content.Context

/**
 * Persistence of the [ListenTuning] knobs, backed by SharedPreferences.
 */
object ListenPrefs {
    private const val PREFS = "echo_listen_tuning"
    private const val KEY_THRESHOLD = "silence_threshold"
    private const val KEY_HANGOVER = "hangover_ms"
    private const val KEY_IDLE_MIN = "idle_auto_stop_min"
    private const val KEY_FULL_DUPLEX = "keep_listening_while_speaking"

    /** Load the tuning, falling back to the [ListenTuning] defaults for any missing or malformed key. */
    fun load(context: Context): ListenTuning {
        val sp = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A default-constructed instance supplies the fallback for each field, so a stored
        // hangover of "abc" fails toIntOrNull and yields d.hangoverMs.
        val d = ListenTuning() // default source of truth
        return ListenTuning(
            silenceThreshold = sp.getString(KEY_THRESHOLD, null)?.toDoubleOrNull() ?: d.silenceThreshold,
            hangoverMs = sp.getString(KEY_HANGOVER, null)?.toIntOrNull() ?: d.hangoverMs,
            idleAutoStopMin = sp.getString(KEY_IDLE_MIN, null)?.toIntOrNull() ?: d.idleAutoStopMin,
            keepListeningWhileSpeaking = sp.getBoolean(KEY_FULL_DUPLEX, d.keepListeningWhileSpeaking)
        ).clamped()
    }

    /** Persist the tuning, stored clamped. */
    fun save(context: Context, tuning: ListenTuning) {
        val t = tuning.clamped()
        // apply() writes to disk in the background, but a load right after it in the same process
        // already sees the new values.
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_THRESHOLD, t.silenceThreshold.toString())
            .putString(KEY_HANGOVER, t.hangoverMs.toString())
            .putString(KEY_IDLE_MIN, t.idleAutoStopMin.toString())
            .putBoolean(KEY_FULL_DUPLEX, t.keepListeningWhileSpeaking)
            .apply()
    }
}
