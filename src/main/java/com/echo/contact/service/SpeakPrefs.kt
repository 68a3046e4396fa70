/*
 * Saves the chosen speech engine in private SharedPreferences. Reading and writing both go through
 * normalize, so any stored or given value other than echo counts as the system engine.
 */
package com.echo.contact.service

import android.content.Context

/** 念读引擎的偏好设置，存于 SharedPreferences。 */
object SpeakPrefs {
    const val PREFS = "echo_speak"
    const val KEY_ENGINE = "engine"

    const val ENGINE_SYSTEM = "system"
    const val ENGINE_ECHO = "echo"

    /**
     * Null or unknown values fall back to ENGINE_SYSTEM.
     */
    fun normalize(raw: String?): String = if (raw == ENGINE_ECHO) ENGINE_ECHO else ENGINE_SYSTEM
    fun load(context: Context): String =
        normalize(context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_ENGINE, null))
    fun save(context: Context, engine: String) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_ENGINE, normalize(engine)).apply()
    }

    fun label(engine: String?): String = if (normalize(engine) == ENGINE_ECHO) "ECHO 念" else ""
}
