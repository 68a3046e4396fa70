/*
 * Result of a backfill: either the bytes to keep, or a note explaining why no usable patch was
 * produced.
 */
package com.echo.contact.audio

/** Outcome of [FlacHeaderBackfill.fix]: rewritten bytes to save, or a static [note]. */
sealed interface FlacHeaderFix {
    class Ok(val bytes: ByteArray) : FlacHeaderFix
    class Failed(val note: String) : FlacHeaderFix
}
