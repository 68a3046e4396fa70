/*
 * Each invoke flips the shared expanded flag, reading its current value first.
 */
package com.echo.contact.ui

/** Home 顶部卡片的展开/收起切换。 */
internal class ToggleExpandedAction(private val expandedDelegate: androidx.compose.runtime.MutableState<Boolean>): () -> Unit {
    override fun invoke() {
        expandedDelegate.value = !expandedDelegate.value
    }
}
