/*
 * Reads and writes app settings in a private SharedPreferences file, and normalizes values on both
 * load and save so stored or passed-in junk always comes back in range. Device ids collapse any
 * negative to FOLLOW_SYSTEM, segment lengths snap to the nearest allowed choice, and retention
 * days go through OfflineMeetingRetention. Saves use apply, so they are written asynchronously.
 */
package com.echo.contact.service

import android.content.Context
import android.content.SharedPreferences

/**
 * Small persisted settings.
 *
 * 会议/通话音频设备（KEY_INPUT_DEVICE / KEY_OUTPUT_DEVICE）：存「设备 id」
 * （-1 = 自动/系统默认），读写时都经 [normalizeDeviceId] 清洗。
 */
object AppPrefs {
    const val PREFS = "echo_app"
    const val KEY_MEDIA_KEYS = "media_keys"
    const val KEY_OUTPUT_DEVICE = "output_device_id"
    const val KEY_INPUT_DEVICE = "input_device_id"
    const val KEY_AUDIO_RETENTION_DAYS = "offline_audio_retention_days"

    /** Sentinel：自动 / 系统默认。 */
    const val FOLLOW_SYSTEM = -1

    /** 清洗一个原始设备 id：< 0（含 FOLLOW_SYSTEM）⇒ FOLLOW_SYSTEM。 */
    fun normalizeDeviceId(raw: Int): Int = if (raw < 0) FOLLOW_SYSTEM else raw

    /**
     * Uses the application context, so every getter and saver opens the same file no matter which
     * Context the caller passes.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Normalizing on read as well means a stored negative such as -5 still reads back as
     * FOLLOW_SYSTEM.
     */
    fun inputDeviceId(context: Context): Int =
        normalizeDeviceId(prefs(context).getInt(KEY_INPUT_DEVICE, FOLLOW_SYSTEM))

    fun saveInputDeviceId(context: Context, id: Int) =
        prefs(context).edit().putInt(KEY_INPUT_DEVICE, normalizeDeviceId(id)).apply()

    fun outputDeviceId(context: Context): Int =
        normalizeDeviceId(prefs(context).getInt(KEY_OUTPUT_DEVICE, FOLLOW_SYSTEM))

    fun saveOutputDeviceId(context: Context, id: Int) =
        prefs(context).edit().putInt(KEY_OUTPUT_DEVICE, normalizeDeviceId(id)).apply()

    /** Offline meeting audio retention in days (default 7). */
    fun audioRetentionDays(context: Context): Int =
        OfflineMeetingRetention.normalizeDays(prefs(context).getInt(KEY_AUDIO_RETENTION_DAYS, 7))

    fun saveAudioRetentionDays(context: Context, days: Int) =
        prefs(context).edit()
            .putInt(KEY_AUDIO_RETENTION_DAYS, OfflineMeetingRetention.normalizeDays(days))
            .apply()

    /** Media keys setting; default ON. */
    fun mediaKeys(context: Context): Boolean = prefs(context).getBoolean(KEY_MEDIA_KEYS, true)

    fun saveMediaKeys(context: Context, enabled: Boolean) =
        prefs(context).edit().putBoolean(KEY_MEDIA_KEYS, enabled).apply()

    /** Cursor of the last meeting event (-1 = none). */
    fun eventCursor(context: Context): Long = prefs(context).getLong(KEY_EVENT_CURSOR, -1L)

    /**
     * The cursor is stored exactly as given, with none of the normalization the other settings
     * get.
     */
    fun saveEventCursor(context: Context, cursor: Long) =
        prefs(context).edit().putLong(KEY_EVENT_CURSOR, cursor).apply()

    const val KEY_EVENT_CURSOR = "event_cursor"

    /** Segment length choices (seconds). */
    val SEGMENT_SECONDS_CHOICES = intArrayOf(15, 30, 60, 300, 600)
    /**
     * The stored value is in seconds; the default 600 is itself one of the choices, so
     * normalization leaves it unchanged.
     */
    const val KEY_SEGMENT_SECONDS = "meeting_segment_seconds"
    const val DEFAULT_SEGMENT_SECONDS = 600

    /** Snaps [raw] to the nearest of [SEGMENT_SECONDS_CHOICES]. */
    fun normalizeSegmentSeconds(raw: Int): Int =
        SEGMENT_SECONDS_CHOICES.minByOrNull { kotlin.math.abs(it - raw) }
            ?: DEFAULT_SEGMENT_SECONDS

    /**
     * A stored 45 is 15 away from both 30 and 60; minByOrNull keeps the first minimum, so it reads
     * back as 30.
     */
    fun segmentSeconds(context: Context): Int =
        normalizeSegmentSeconds(prefs(context).getInt(KEY_SEGMENT_SECONDS, DEFAULT_SEGMENT_SECONDS))

    fun saveSegmentSeconds(context: Context, seconds: Int) =
        prefs(context).edit().putInt(KEY_SEGMENT_SECONDS, normalizeSegmentSeconds(seconds)).apply()
}
