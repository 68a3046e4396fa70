/*
 * Keeps at most one retry running at a time with one atomic flag. tryEnter claims it by
 * compare-and-set, and both runners clear it in a finally, so an exception or coroutine
 * cancellation inside the block still frees the slot.
 */
package com.echo.contact.service

import kotlinx.coroutines.delay
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Mutual exclusion so a retry can never run twice at once: a single in-flight
 * flag that callers claim with tryEnter and release with leave, or use through
 * runExclusive / runExclusiveWaiting.
 */
class RetryGuard {
    private val busy = AtomicBoolean(false)

    /**
     * Only a snapshot: another caller may claim or release the slot right after it is read.
     */
    val running: Boolean get() = busy.get()

    /** Try to claim the single retry slot. False = one already in flight. */
    fun tryEnter(): Boolean = busy.compareAndSet(false, true)

    fun leave() { busy.set(false) }

    /** Run [block] only if no other retry is in flight; otherwise skip. */
    suspend fun runExclusive(block: suspend () -> Unit): RetryOutcome {
        if (!tryEnter()) return RetryOutcome.SkippedBusy
        return try {
            block()
            RetryOutcome.Ran
        } finally {
            leave()
        }
    }

    /**
     * Like [runExclusive] but, when contended, waits up to [timeoutMs] for the
     * other retry to finish instead of skipping. SkippedBusy is returned only if
     * the slot does not clear within the wait window. [stepMs] is the poll interval.
     */
    suspend fun runExclusiveWaiting(
        timeoutMs: Long,
        stepMs: Long = 100,
        block: suspend () -> Unit,
    ): RetryOutcome {
        // A negative timeout becomes zero, which allows exactly one claim attempt. With timeoutMs
        // 250 and stepMs 100, attempts happen near 0, 100, 200 and 300 ms, and the last one gives
        // up if the slot is still taken.
        val deadline = System.currentTimeMillis() + timeoutMs.coerceAtLeast(0)
        while (!tryEnter()) {
            if (System.currentTimeMillis() >= deadline) return RetryOutcome.SkippedBusy
            delay(stepMs)
        }
        return try {
            block()
            RetryOutcome.Ran
        } finally {
            leave()
        }
    }
}
