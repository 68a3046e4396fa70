/*
 * Does the same as the first callback: running it sets speaking to false.
 */
package com.echo.contact.ui

/** 设置 speaking 为 false（第二个回调）。 */
internal class SpeakEndSecond(
    private val model: MainViewModel
) : () -> Unit {

    override fun invoke() {
        model._speaking.value = false
    }
}
