/*
 * Turns a count of failed attempts into a retry delay and a retry deadline, and caps how many
 * automatic retries happen; callers keep the count and pass it in.
 */
package com.echo.contact.service

/**
 * Simple exponential retry backoff. Pure delay curve only — the caller decides
 * WHEN to retry and WHEN to give up.
 */
object BackoffPolicy {

    const val BASE_MS = 2_000L
    const val MAX_MS = 300_000L
    const val FACTOR = 2

    /**
     * Delay before retry attempt [attempt] (1-based): ≤ 0 → none, then 2s, 4s, 8s, …
     * doubling and capped at [MAX_MS].
     */
    fun delayMs(attempt: Int): Long {
        if (attempt <= 0) return 0L
        var delay = BASE_MS
        for (i in 1 until attempt) {
            // Stopping once the cap is reached ends the doubling early, so large attempt counts
            // neither overflow nor loop long.
            if (delay >= MAX_MS) break
            delay *= FACTOR
        }
        // Attempt 9 doubles 2000 eight times to 512000, which is clamped here to 300000.
        return if (delay > MAX_MS) MAX_MS else delay
    }

    /** Automatic retries stop after this many consecutive failures. */
    const val MAX_AUTO_ATTEMPTS = 8

    /** False once [attempts] automatic retries have all failed — stop, don't reschedule. */
    fun shouldAutoRetry(attempts: Int): Boolean = attempts < MAX_AUTO_ATTEMPTS

    /**
     * Next auto retry time after [attempts] failed retries, or null when the streak has
     * reached [MAX_AUTO_ATTEMPTS].
     */
    fun nextAttemptAt(nowMs: Long, attempts: Int): Long? {
        if (!shouldAutoRetry(attempts)) return null
        // After 0 failures the next retry is attempt 1, so this returns nowMs + 2000.
        return nowMs + delayMs(attempts + 1)
    }
}
