/*
 * Status of one component; Gson reads the JSON key updated_at into updatedAt.
 */
package com.echo.contact.data.dto

import com.google.gson.annotations.SerializedName

data class StatusComponent(
    val name: String = "",
    val status: String = "",
    val detail: String = "",
    val pid: Int = 0,
    @SerializedName("updated_at") val updatedAt: String = ""
)
