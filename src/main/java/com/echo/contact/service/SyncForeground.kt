/*
 * Handles the foreground notification and locks for one sync session and keeps only the state that
 * decides what to ask the host for. The expected order is begin, then any number of progress
 * calls, then finish. progress does nothing unless the session is active. foregroundOwned decides
 * whether finish removes the foreground, and locksHeld guards releasing so the locks are never
 * released twice.
 */
package com.echo.contact.service

/**
 * The foreground-service / lock lifecycle for one sync session. Every platform call
 * (foreground start/update/stop, lock acquire/extend/release, finish post) goes through
 * [SyncForegroundHost]; this class owns only the decisions and the [active]/[foregroundOwned]/
 * [locksHeld] state.
 */
class SyncForeground(private val host: SyncForegroundHost) {
    var active = false
        private set

    /** true while this session owns the foreground notification; false while a recording owns it. */
    var foregroundOwned = false
        private set

    var locksHeld = false
        private set

    /**
     * Starts at 300,000 ms (five minutes), and begin replaces it.
     */
    var lockTimeoutMs: Long = 5L * 60_000L
        private set

    /** Start a sync session. A second call while [active] is a no-op and returns false. Starts the
     *  foreground, owns it only if the host has no recording foreground, and acquires the locks with a
     *  timeout scaled to [totalBytes]; returns true when the session was started. */
    fun begin(totalSegments: Int, totalBytes: Long): Boolean {
        if (active) return false
        active = true
        lockTimeoutMs = uploadLockTimeoutMs(totalBytes)
        host.ensureChannel()
        host.startForeground(syncBeginText(totalSegments))
        // This is checked after starting the foreground: when a recording already holds it, finish
        // leaves it in place.
        foregroundOwned = !host.recordingForeground()
        host.acquireLocks(lockTimeoutMs)
        locksHeld = true
        return true
    }

    /** Per-step progress: extend the locks to the largest timeout the session has seen, and update the
     *  foreground text — never lowers the timeout as later/smaller files report progress. */
    fun progress(p: SyncProgress) {
        if (!active) return
        // For example, if begin set timeout T from the total bytes, a later file whose own timeout
        // is smaller leaves T unchanged.
        lockTimeoutMs = maxOf(lockTimeoutMs, uploadLockTimeoutMs(p.currentBytes))
        host.updateForeground(syncNotifyText(p))
        host.extendLocks(lockTimeoutMs)
    }

    /** End the session: drop the foreground (only if we own it), release the locks, then post the
     *  finish notification for every end except [SyncEnd.Nothing] and [SyncEnd.Quiet]. */
    fun finish(end: SyncEnd) {
        // Finishing an inactive session still drops any held locks but posts nothing.
        if (!active) { releaseAll(); return }
        active = false
        if (foregroundOwned) {
            host.stopForegroundRemove()
            foregroundOwned = false
        }
        releaseAll()
        if (end !is SyncEnd.Nothing && end !is SyncEnd.Quiet) {
            // The flag is true for Failed and Cancelled.
            host.postFinish(syncFinishText(end), end !is SyncEnd.Done)
        }
    }

    fun releaseAll() {
        // Repeated calls after the first do nothing until begin acquires the locks again.
        if (!locksHeld) return
        locksHeld = false
        host.releaseLocks()
    }
}
