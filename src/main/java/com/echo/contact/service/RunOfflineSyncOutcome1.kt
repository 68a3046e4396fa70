/*
 * Invokes the given suspending block once and adds nothing else.
 */
package com.echo.contact.service

internal suspend fun runOfflineSyncOutcome1(block: suspend () -> Unit) {
    block()
}
