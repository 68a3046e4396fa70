/*
 * Outcome of a click: either switch to a tab or run the action without leaving the current one.
 */
package com.echo.contact.ui

sealed class HomeEffect {
    data class SwitchTab(val tab: EchoTab) : HomeEffect()

    data class Direct(val action: HomeAction) : HomeEffect()
}
