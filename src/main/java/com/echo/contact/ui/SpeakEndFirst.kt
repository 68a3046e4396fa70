/*
 * Callback that clears the model's speaking flag when it runs.
 */
package com.echo.contact.ui

/** 设置 speaking 为 false（第一个回调）。 */
internal class SpeakEndFirst(
    private val model: MainViewModel
) : () -> Unit {

    override fun invoke() {
        model._speaking.value = false
    }
}
