/*
 * Lists the segment containers, each with its id, file extension and MIME type.
 */
package com.echo.contact.audio

/**
 * The container a finished segment is serialised in.
 *
 * [WAV] is the fallback used when the FLAC encoder is unavailable.
 */
enum class SegmentFormat(val id: String, val extension: String, val contentType: String) {
    FLAC("flac", "flac", "audio/flac"),
    WAV("wav", "wav", "audio/wav"),
    ;

    companion object {
        val DEFAULT: SegmentFormat = WAV

        /**
         * Trims and lowercases the input, so " FLAC " maps to FLAC, while null or unknown ids give
         * WAV.
         */
        fun ofId(raw: String?): SegmentFormat {
            val key = raw?.trim()?.lowercase().orEmpty()
            return values().firstOrNull { it.id == key } ?: DEFAULT
        }
    }
}
