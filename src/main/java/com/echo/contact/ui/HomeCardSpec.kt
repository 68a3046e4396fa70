/*
 * Describes one home card as homeCards builds it: its text, target tab, buttons and link label.
 */
package com.echo.contact.ui

data class HomeCardSpec(
    val kind: HomeCardKind,
    val title: String,
    val subtitle: String,
    val tab: EchoTab,
    val buttons: List<HomeCardButton>,
    val linkLabel: String,
)
