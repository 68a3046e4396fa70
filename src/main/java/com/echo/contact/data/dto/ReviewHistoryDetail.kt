/*
 * Gson-mapped detail for one date, pairing its ReviewTurn list with the vault fields and an error
 * string; absent keys keep their defaults.
 */
package com.echo.contact.data.dto

import com.google.gson.annotations.SerializedName

data class ReviewHistoryDetail(
    val ok: Boolean = false,
    val date: String = "",
    val turns: List<ReviewTurn> = emptyList(),
    val count: Int = 0,
    val vault: String = "",
    @SerializedName("vaultNote") val vaultNote: String? = null,
    @SerializedName("vaultNoteExists") val vaultNoteExists: Boolean = false,
    val error: String = "",
)
