package com.echo.contact.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Single source of truth for the ECHO_contact dark palette.
 */
object EchoPalette {
    /** Dark background. */
    val Bg: Color = Color(0xFF0F1117)

    /** Card surface — one step lighter than the background. */
    val Card: Color = Color(0xFF171A23)

    /** Raised surface. */
    val Card2: Color = Color(0xFF1E2230)

    /** hairline borders / dividers. */
    val Border: Color = Color(0xFF2A2F3E)

    /** primary text. */
    val Text: Color = Color(0xFFE6E9F0)

    /** secondary / muted text. */
    val Muted: Color = Color(0xFF8B93A7)

    /** primary accent. */
    val Accent: Color = Color(0xFF4F8CFF)

    /** positive / success. */
    val Green: Color = Color(0xFF3ECF8E)

    /** caution. */
    val Yellow: Color = Color(0xFFE6B84C)

    /** danger / destructive. */
    val Red: Color = Color(0xFFEF5B5B)

    /** pending / running accent. */
    val Purple: Color = Color(0xFFA78BFA)

    /** tinted surface behind error output. */
    val ErrorContainer: Color = Color(0xFF3A1F22)

    // Lower-case names the screens use for the same colours; ink is primary text on the
    // recording screen, background the page colour.
    @get:JvmName("bgAlias") val bg: Color get() = Bg
    val background: Color get() = Bg
    @get:JvmName("cardAlias") val card: Color get() = Card
    @get:JvmName("card2Alias") val card2: Color get() = Card2
    @get:JvmName("borderAlias") val border: Color get() = Border
    @get:JvmName("textAlias") val text: Color get() = Text
    val ink: Color get() = Text
    @get:JvmName("mutedAlias") val muted: Color get() = Muted
    @get:JvmName("accentAlias") val accent: Color get() = Accent
    @get:JvmName("greenAlias") val green: Color get() = Green
    @get:JvmName("yellowAlias") val yellow: Color get() = Yellow
    @get:JvmName("redAlias") val red: Color get() = Red
    @get:JvmName("purpleAlias") val purple: Color get() = Purple
    @get:JvmName("errorContainerAlias") val errorContainer: Color get() = ErrorContainer

    /** Status text colour for a status keyword (case-insensitive). */
    fun statusColor(status: String): Color = when (status.lowercase()) {
        "active", "online", "ok", "done", "ready" -> Green
        "offline", "failed", "error" -> Red
        "paused", "idle", "disabled" -> Yellow
        "pending", "transcribing", "sent", "running" -> Purple
        else -> Muted
    }
}
