/*
 * Pairs a visible button label with the action its click triggers.
 */
package com.echo.contact.ui

data class HomeCardButton(
    val label: String,
    val action: HomeAction,
)
