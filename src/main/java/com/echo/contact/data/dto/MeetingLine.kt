/*
 * Gson-mapped record of one meeting line, with some JSON keys in snake_case.
 */
package com.echo.contact.data.dto

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so JSON keys that are left out keep those defaults.
 */
data class MeetingLine(
    val id: Int = 0,
    @SerializedName("seg_index")
    val segIndex: Int = 0,
    val start: Double = 0.0,
    val end: Double = 0.0,
    @SerializedName("speaker_label")
    val speakerLabel: String = "",
    val text: String = "",
    val kind: String = "",
)
