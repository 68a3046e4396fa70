/*
 * Holds one agent's status as read by Gson. Every property has a default, so Kotlin also gives the
 * class a no-argument constructor.
 */
package com.echo.contact.data.dto

import com.google.gson.annotations.SerializedName

data class AgentStatus(
    val name: String = "",
    @SerializedName("displayName") val displayName: String = "",
    @SerializedName("shortName") val shortName: String = "",
    val vendor: String = "",
    val status: String = "",
    val detail: String = "",
    val online: Boolean = false,
)
