/*
 * One navHold result, whose actions belong only to the transition that produced it.
 */
package com.echo.contact.ui

data class NavHoldState(
    val phase: NavHoldPhase = NavHoldPhase.IDLE,
    /** 本次事件产生的副作用（UI 执行）。 */
    val actions: List<NavHoldAction> = emptyList(),
)
