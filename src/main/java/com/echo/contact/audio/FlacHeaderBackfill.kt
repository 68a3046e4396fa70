/*
 * Counts the samples a segment's PCM carried and writes that count into the FLAC STREAMINFO
 * total_samples field. It returns either the patched bytes or one fixed note. `forPcm` wraps the
 * count in a fixup so it runs once encoded bytes exist. `fix` validates the count, parses the
 * header, rewrites it, re-parses, and compares every other field before reporting Ok.
 */
package com.echo.contact.audio

/**
 * Rewrites a FLAC segment's STREAMINFO `total_samples` from the PCM the segment carried, and
 * self-checks the result. Boundaries: an empty segment (0 means "unknown"), a count past the
 * 36-bit ceiling, and bytes that aren't a FLAC header to fix.
 */
object FlacHeaderBackfill {
    /** Bytes per 16-bit PCM sample. */
    const val BYTES_PER_SAMPLE = 2

    const val NOTE_EMPTY = "FLAC 头的总样本数回填不了：这一段一个样本都没有（0 在规范里是「未知」，写它等于没修）"
    const val NOTE_TOO_MANY = "FLAC 头的总样本数回填不了：样本数超过 36 bit 上限（写进去会被截断）"
    const val NOTE_CANNOT_COUNT = "FLAC 头的总样本数回填不了：算不出这一段有多少样本（PCM 不是整帧）"
    const val NOTE_NO_HEADER = "FLAC 头的总样本数回填不了：认不出这个头（第一个 metadata block 不是 STREAMINFO）"
    const val NOTE_SELF_CHECK = "FLAC 头的总样本数回填不了：回填后自检没过（total_samples 与真实样本数不符 / 文件长度变了）"

    /**
     * The PCM's sample count: its byte size divided by the per-frame byte size. `null` when the
     * frame size isn't positive or the PCM isn't a whole number of frames.
     */
    fun samplesOf(
        pcm: ByteArray,
        channelCount: Int,
        bytesPerSample: Int = BYTES_PER_SAMPLE,
    ): Long? {
        // For example, 4,800 bytes of stereo 16-bit PCM gives a frame of 4, so 1,200 samples. With
        // 4,802 bytes there is a remainder, so the result is null.
        val frame = channelCount * bytesPerSample
        if (frame <= 0 || pcm.size % frame != 0) return null
        return (pcm.size / frame).toLong()
    }

    /**
     * Builds a [FlacHeaderFixup] that, given the encoded bytes, rewrites their total sample count
     * to the number of samples in [pcm].
     */
    fun forPcm(
        pcm: ByteArray,
        channelCount: Int,
        bytesPerSample: Int = BYTES_PER_SAMPLE,
    ): FlacHeaderFixup = FlacHeaderFixup { bytes ->
        fix(bytes, samplesOf(pcm, channelCount, bytesPerSample))
    }

    /**
     * Rewrites the header to [totalSamples] and self-checks it. [totalSamples] `null` (or negative)
     * means the range couldn't be counted, so the header is left as it is.
     */
    fun fix(bytes: ByteArray, totalSamples: Long?): FlacHeaderFix {
        // A null here comes from `samplesOf` on a partial frame or a non-positive frame size, so
        // it is reported as uncountable rather than as empty.
        if (totalSamples == null || totalSamples < 0) {
            return FlacHeaderFix.Failed(NOTE_CANNOT_COUNT)
        }
        // 0 is the spec's "unknown"; a segment with no samples has nothing true to write down.
        if (totalSamples == 0L) return FlacHeaderFix.Failed(NOTE_EMPTY)
        // 36-bit ceiling of the total_samples field.
        if (totalSamples > FlacStreamInfo.MAX_TOTAL_SAMPLES) return FlacHeaderFix.Failed(NOTE_TOO_MANY)
        // This parse is the baseline the self-check compares against. Both a failed parse and a
        // refused rewrite map to NOTE_NO_HEADER.
        val before = FlacStreamInfo.parse(bytes) ?: return FlacHeaderFix.Failed(NOTE_NO_HEADER)
        val lengthBefore = bytes.size
        if (!FlacStreamInfo.rewriteTotalSamplesInPlace(bytes, totalSamples)) {
            return FlacHeaderFix.Failed(NOTE_NO_HEADER)
        }
        // Self-check = re-parse, and require the value written to read back AND nothing else
        // that the rewrite must leave untouched to have moved.
        val after = FlacStreamInfo.parse(bytes)
        // The `&&` chain stops at the first mismatch, and any mismatch yields NOTE_SELF_CHECK.
        val consistent = after != null &&
            after.totalSamples == totalSamples &&
            // The in-place rewrite must not change the length.
            bytes.size == lengthBefore &&
            looksLikeFlac(bytes) &&
            // and for every other field the rewrite must leave alone.
            after.sampleRate == before.sampleRate &&
            after.channels == before.channels &&
            after.bitsPerSample == before.bitsPerSample &&
            after.md5Hex == before.md5Hex &&
            after.minBlockSize == before.minBlockSize &&
            after.maxBlockSize == before.maxBlockSize &&
            after.minFrameSize == before.minFrameSize &&
            after.maxFrameSize == before.maxFrameSize
        // Ok carries the same array that was passed in and re-parsed, not a copy.
        return if (consistent) FlacHeaderFix.Ok(bytes) else FlacHeaderFix.Failed(NOTE_SELF_CHECK)
    }
}
