/*
 * Builds a fresh notification from the service on every call, for sync-foreground code that needs
 * one.
 */
package com.echo.contact.service

import android.app.Notification

/** 同步前台用的通知：取本 Service 的 buildNotification。 */
internal class SyncForegroundNotification(private val service: MeetingMicService): () -> Notification {
    override fun invoke(): Notification {
        return service.buildNotification()
    }
}
