/*
 * Gson-mapped reply whose fields all have defaults, so keys missing from the JSON leave ok false
 * and the rest null.
 */
package com.echo.contact.data.dto

import com.google.gson.annotations.SerializedName

data class PairClaimResponse(
    val ok: Boolean = false,
    val token: String? = null,
    @SerializedName("keyId") val keyId: String? = null,
    val name: String? = null,
    @SerializedName("baseUrl") val baseUrl: String? = null,
    val note: String? = null,
)
