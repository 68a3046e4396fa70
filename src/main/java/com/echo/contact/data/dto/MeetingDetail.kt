/*
 * Full record of one meeting as read by Gson: timing, status, speakers, transcript lines and flags
 * for which outputs exist. Every parameter has a default, so JSON keys that are absent leave these
 * values rather than null.
 */
package com.echo.contact.data.dto

import com.google.gson.annotations.SerializedName

data class MeetingDetail(
    val id: Int = 0,
    val name: String = "",
    val title: String = "",
    val folder: String = "",
    @SerializedName("started_at") val startedAt: String = "",
    @SerializedName("ended_at") val endedAt: String = "",
    @SerializedName("duration_seconds") val durationSeconds: Double = 0.0,
    val status: String = "",
    val error: String = "",
    val speakers: List<MeetingSpeaker> = emptyList(),
    val lines: List<MeetingLine> = emptyList(),
    @SerializedName("segment_count") val segmentCount: Int = 0,
    @SerializedName("hasTranscript") val hasTranscript: Boolean = false,
    @SerializedName("hasSummary") val hasSummary: Boolean = false,
    @SerializedName("hasSegments") val hasSegments: Boolean = false,
    val transcribing: Boolean = false
)
