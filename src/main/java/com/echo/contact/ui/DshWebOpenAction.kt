/*
 * Passes the URL to DshWebOpen.put and always reports success.
 */
package com.echo.contact.ui

/** 在浏览器打开：把地址交给 [DshWebOpen]，总是返回 true。 */
internal object DshWebOpenAction: (String) -> Boolean {
    override fun invoke(url: String): Boolean {
        DshWebOpen.put(url)
        return true
    }
}
