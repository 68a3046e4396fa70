/*
 * Does the same as the first outcome runner: it calls block once and returns.
 */
package com.echo.contact.service

internal suspend fun runOfflineSyncOutcome2(block: suspend () -> Unit) {
    block()
}
