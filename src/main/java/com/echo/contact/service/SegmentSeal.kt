package com.echo.contact.service

import com.echo.contact.audio.SegmentFormat

/** Result of sealing the active segment into a draft. */
data class SegmentSeal(
    /** The sealed segment; null if nothing was produced. */
    val draft: MeetingDraft?,
    val seq: Int = 0,
    val format: SegmentFormat = SegmentFormat.WAV,
    val note: String = "",
    /** Why no draft. */
    val error: String = "",
)
