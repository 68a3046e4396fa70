/*
 * Reply to a segment call whose count may come in any of three fields, with getters that pick a
 * usable value.
 */
package com.echo.contact.data.dto

import com.google.gson.annotations.SerializedName

/**
 * For example, if segmentCount is null and seqCount is 3, effectiveCount is 3 and segments is
 * never checked; it is null only when all three are absent.
 */
data class MeetingSegmentResponse(
    val ok: Boolean = false,
    val message: String? = null,
    @SerializedName("meetingId")
    val meetingId: Int? = null,
    @SerializedName("segmentCount")
    val segmentCount: Int? = null,
    @SerializedName("seqCount")
    val seqCount: Int? = null,
    val segments: List<Any>? = null,
    @SerializedName("segmentIndex")
    val segmentIndex: Int? = null,
    val duplicate: Boolean = false,
) {
    /** Returns segment count from whichever field the API populated. */
    val effectiveCount: Int?
        get() = segmentCount ?: seqCount ?: segments?.size

    /** Returns meetingId, or 0 if it is absent. */
    val effectiveMeetingId: Int
        get() = meetingId ?: 0
}
