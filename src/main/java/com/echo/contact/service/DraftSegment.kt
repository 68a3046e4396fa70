/*
 * One sealed segment of a meeting draft, as the draft's manifest lists it.
 */
package com.echo.contact.service

import com.echo.contact.audio.SegmentFormat

/** Segment [seq] (1-based) stored as [file], captured from [startedAt], [offsetSeconds] into the meeting. */
data class DraftSegment(
    val seq: Int,
    val file: String,
    val startedAt: String,
    val offsetSeconds: Double = 0.0,
    val durationSeconds: Double = 0.0,
    val format: SegmentFormat = SegmentFormat.DEFAULT,
    val uploaded: Boolean = false,
)
