/*
 * Picks a segment's bytes. FLAC is used when the encoder returns data that passes looksLikeFlac
 * and the header fixup succeeds. Otherwise the wav callback is invoked and its bytes are tagged
 * WAV, with a note saying why FLAC was dropped.
 */
package com.echo.contact.audio

object SegmentEncoding {
    const val FLAC_UNAVAILABLE = "FLAC 编码器不可用"
    const val FLAC_NOT_RECOGNIZED = "FLAC 编码器给的字节里没有 fLaC 魔数"
    const val FLAC_HEADER_NOT_FIXED = "FLAC 头的总样本数回填不了（不敢发 total_samples=0 的段）"

    fun encode(
        flac: () -> ByteArray?,
        wav: () -> ByteArray,
        fixup: FlacHeaderFixup = FlacHeaderFixup.NONE,
    ): EncodedAudio {
        val flacBytes = try {
            flac()
        } catch (e: Exception) {
            null
        }
        // An encoder that throws is handled the same as one that returns null.
        if (flacBytes == null) {
            return EncodedAudio(wav(), SegmentFormat.WAV, FLAC_UNAVAILABLE)
        }
        if (!looksLikeFlac(flacBytes)) {
            return EncodedAudio(wav(), SegmentFormat.WAV, FLAC_NOT_RECOGNIZED)
        }
        // A fixup that throws is treated like one that declined — ship the WAV, remember why.
        val fixed = try {
            fixup.fix(flacBytes)
        } catch (_: Exception) {
            FlacHeaderFix.Failed(FLAC_HEADER_NOT_FIXED)
        }
        return when (fixed) {
            is FlacHeaderFix.Ok -> EncodedAudio(fixed.bytes, SegmentFormat.FLAC)
            is FlacHeaderFix.Failed ->
                EncodedAudio(wav(), SegmentFormat.WAV, fixed.note.ifBlank { FLAC_HEADER_NOT_FIXED })
        }
    }
}
