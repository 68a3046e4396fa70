/*
 * Gson-parsed reply to a phone meeting start. The meeting id may arrive under either meetingId or
 * id.
 */
package com.echo.contact.data.dto

import com.google.gson.annotations.SerializedName

data class MeetingStartPhoneResponse(
    val ok: Boolean = false,
    val message: String? = null,
    @SerializedName("meetingId") val meetingId: Int? = null,
    val duplicate: Boolean = false,
    val id: Int? = null,
) {
    /** The meeting id, falling back to [id] and then to 0. */
    val effectiveMeetingId: Int
        get() = meetingId ?: id ?: 0
}
