/*
 * Lets sync-foreground code read the service's current micForeground flag on each call.
 */
package com.echo.contact.service

// 同步前台用：当前是否处于录音前台。
internal class SyncForegroundMicFlag(private val service: MeetingMicService): () -> Boolean {
    override fun invoke(): Boolean {
        return service.micForeground
    }
}
