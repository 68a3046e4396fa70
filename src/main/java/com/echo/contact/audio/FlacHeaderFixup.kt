/*
 * A single-method hook that turns finished FLAC bytes into a FlacHeaderFix.
 * `FlacHeaderBackfill.forPcm` builds one, and NONE returns Ok wrapping the same array.
 */
package com.echo.contact.audio

/**
 * A fixup applied to a completed FLAC segment's bytes. [NONE] is the identity, for a segment
 * nothing needs to patch.
 */
fun interface FlacHeaderFixup {
    fun fix(bytes: ByteArray): FlacHeaderFix

    companion object {
        /** The identity fixup: a segment with nothing to patch passes through untouched. */
        val NONE: FlacHeaderFixup = FlacHeaderFixup { bytes -> FlacHeaderFix.Ok(bytes) }
    }
}
