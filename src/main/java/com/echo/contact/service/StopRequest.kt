/*
 * Carries the clientId and meetingId for a stop call, which default to empty and zero.
 */
package com.echo.contact.service

data class StopRequest(
    val clientId: String = "",
    val meetingId: Int = 0,
)
