/*
 * Models the JSON reply when a daily review starts, giving session and workspace IDs from
 * camelCase keys.
 */
package com.echo.contact.data.dto

import com.google.gson.annotations.SerializedName

/**
 * The accessOk field defaults to null rather than false, so an unset value stays distinct from an
 * explicit false.
 */
data class DailyReviewStartResponse(
    val ok: Boolean = false,
    @SerializedName("sessionId") val sessionId: String = "",
    @SerializedName("workspaceId") val workspaceId: String = "",
    val workspace: String = "",
    val access: String = "",
    @SerializedName("accessOk") val accessOk: Boolean? = null,
    val error: String = "",
)
