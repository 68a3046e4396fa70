/*
 * Holds one pending web address as observable state, which put sets and clear resets to null.
 */
package com.echo.contact.ui

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 待打开的网页地址信号：[put] 置上地址，[clear] 复位。
 */
object DshWebOpen {
    private val _url = MutableStateFlow<String?>(null)
    val url: StateFlow<String?> = _url.asStateFlow()

    fun put(url: String) {
        val u = url.trim()
        // Blank input leaves the current value unchanged, so put("  ") keeps any earlier address.
        if (u.isEmpty()) return
        _url.value = u
    }

    fun clear() {
        _url.value = null
    }
}
