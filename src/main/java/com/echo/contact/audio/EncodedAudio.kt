/*
 * Holds encoded bytes with the container format they really are. `fallback` is derived on every
 * read rather than stored.
 */
package com.echo.contact.audio

/**
 * Encoded audio: the encoded [bytes] and the container [format] they actually are.
 * [fallback] is true when the format is [SegmentFormat.WAV] and [note] is non-blank.
 */
class EncodedAudio(
    val bytes: ByteArray,
    val format: SegmentFormat,
    val note: String = "",
) {
    val fallback: Boolean get() = format == SegmentFormat.WAV && note.isNotBlank()
}
