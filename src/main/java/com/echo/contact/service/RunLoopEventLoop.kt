/*
 * Wraps the service's event loop in a run() that suspends until that loop returns.
 */
package com.echo.contact.service

/** Run the service's event loop. */
internal class RunLoopEventLoop(
    private val service: ListenService
) {
    suspend fun run() {
        service.eventLoop()
    }
}
