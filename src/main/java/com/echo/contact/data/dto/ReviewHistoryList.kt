/*
 * Holds the ReviewDay items with total and today; absent keys keep empty defaults.
 */
package com.echo.contact.data.dto

data class ReviewHistoryList(
    val items: List<ReviewDay> = emptyList(),
    val total: Int = 0,
    val today: String = "",
)
