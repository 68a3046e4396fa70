/*
 * Forwards a refresh tap to the held MainViewModel's refresh method.
 */
package com.echo.contact.ui

/** Home 顶部卡片的「刷新」：交给 [MainViewModel.refresh]。 */
internal class HomeRefreshAction(private val vm: MainViewModel): () -> Unit {
    override fun invoke() {
        vm.refresh()
    }
}
