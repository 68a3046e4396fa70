/*
 * A function object that fetches the pairing token from PairStore anew on each call.
 */
package com.echo.contact.service

import com.echo.contact.data.PairStore

/** Provide the current pairing token. */
internal class RunLoopTokenProvider(
    private val service: ListenService
) : () -> String? {
    override fun invoke(): String? = PairStore.token(service)
}
