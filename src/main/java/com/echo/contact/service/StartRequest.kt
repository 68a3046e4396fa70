/*
 * Only clientId and startedAt are required; the rest default to "phone", an empty end, zero counts
 * and no pauses.
 */
package com.echo.contact.service

data class StartRequest(
    val clientId: String,
    val startedAt: String,
    val source: String = "phone",
    val endedAt: String = "",
    val segments: Int = 0,
    val acknowledgedSegments: Int = 0,
    val durationSeconds: Double = 0.0,
    val pauses: List<DraftPause> = emptyList(),
)
