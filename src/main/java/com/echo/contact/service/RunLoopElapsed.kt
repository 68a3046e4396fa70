/*
 * Retry-loop clock in wall-clock milliseconds, so it follows system time changes.
 */
package com.echo.contact.service

/** 补传循环用的时钟（ms）：取 wall-clock `System.currentTimeMillis()`。 */
internal object RunLoopElapsed : () -> Long {
    override fun invoke(): Long {
        return System.currentTimeMillis()
    }
}
