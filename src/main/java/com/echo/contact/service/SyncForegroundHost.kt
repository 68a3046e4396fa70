/*
 * The platform side of one sync session: the foreground notification, the wake and Wi-Fi locks and
 * the finish notification. SyncForeground decides, the host does.
 */
package com.echo.contact.service

interface SyncForegroundHost {
    fun ensureChannel()
    fun startForeground(text: String)
    /** true while a recording already holds the service's foreground. */
    fun recordingForeground(): Boolean
    fun acquireLocks(timeoutMs: Long)
    fun updateForeground(text: String)
    fun extendLocks(timeoutMs: Long)
    fun stopForegroundRemove()
    fun releaseLocks()
    fun postFinish(text: String, notDone: Boolean)
}
