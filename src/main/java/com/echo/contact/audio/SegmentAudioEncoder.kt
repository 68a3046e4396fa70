/*
 * Declares the single conversion from captured PCM to a segment's encoded audio.
 */
package com.echo.contact.audio

/**
 * Turns captured PCM into the audio bytes for one segment.
 */
interface SegmentAudioEncoder {
    fun encode(pcm: ByteArray): EncodedAudio
}
