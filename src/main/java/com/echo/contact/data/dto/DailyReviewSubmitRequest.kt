/*
 * Request body that submits review text to the daily review.
 */
package com.echo.contact.data.dto

import com.google.gson.annotations.SerializedName

/**
 * The forceNew flag is sent under the key force_new and defaults to false.
 */
data class DailyReviewSubmitRequest(
    val text: String,
    @SerializedName("force_new") val forceNew: Boolean = false,
)
