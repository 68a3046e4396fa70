/*
 * Short summary of one meeting for listings: timing, status, a segment count, speaker names and a
 * summary flag, with defaults for absent JSON keys.
 */
package com.echo.contact.data.dto

import com.google.gson.annotations.SerializedName

data class MeetingItem(
    val id: Int = 0,
    val name: String = "",
    val title: String = "",
    @SerializedName("started_at") val startedAt: String = "",
    @SerializedName("ended_at") val endedAt: String = "",
    @SerializedName("duration_seconds") val durationSeconds: Double = 0.0,
    val status: String = "",
    val segments: Int = 0,
    @SerializedName("has_summary") val hasSummary: Boolean = false,
    @SerializedName("speakerNames") val speakerNames: List<String> = emptyList(),
    val transcribing: Boolean = false,
    val error: String = ""
)
