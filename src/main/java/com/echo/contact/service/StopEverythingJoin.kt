/*
 * Cancels the job and suspends until it has fully completed, so its cleanup finishes before the
 * caller continues.
 */
package com.echo.contact.service

import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin

/** Cancel the job and wait for it to finish. */
internal class StopEverythingJoin(
    private val job: Job
) {
    suspend fun run() {
        job.cancelAndJoin()
    }
}
