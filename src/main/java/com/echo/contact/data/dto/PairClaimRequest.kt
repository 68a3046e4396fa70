/*
 * Pairing-claim body: a required code and a name defaulting to "mobile".
 */
package com.echo.contact.data.dto

data class PairClaimRequest(
    val code: String,
    val name: String = "mobile",
)
