/*
 * Holds a meeting speaker's id, label, name and color, each with a default.
 */
package com.echo.contact.data.dto

data class MeetingSpeaker(
    val id: Int = 0,
    val label: String = "",
    val name: String = "",
    val color: String = "",
)
