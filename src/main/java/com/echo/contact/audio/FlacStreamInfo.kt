/*
 * Reads and patches the fixed STREAMINFO block at the start of a FLAC byte array. parse and
 * rewriteTotalSamplesInPlace first pass hasFixedHeader, which checks the size, calls
 * looksLikeFlac, and requires the first metadata block to be type 0 with length 34. After that
 * they use fixed offsets. Numbers are read big-endian by intAt and longAt. The 8 bytes at offset
 * 18 pack sample rate, channels, bits per sample and total samples together.
 */
package com.echo.contact.audio

/**
 * FLAC 头的轻量解析：读出 STREAMINFO 的字段（总采样数、采样率、声道、位深、块/帧大小）和 md5 签名，
 * 并能就地改写总采样数。
 *
 * 字段在字节里从高到低（MSB 优先）从 streaminfo 起点顺序排布，所以直接按字节逐个读就行。
 */
object FlacStreamInfo {

    private const val HEX = "0123456789abcdef"

    /**
     * channels and bitsPerSample hold the decoded counts, i.e. the stored field plus one.
     */
    class Info(
        val totalSamples: Long,
        val sampleRate: Int,
        val channels: Int,
        val bitsPerSample: Int,
        val minBlockSize: Int,
        val maxBlockSize: Int,
        val minFrameSize: Int,
        val maxFrameSize: Int,
        val md5Hex: String
    ) {
        // 总采样数为 0 表示未知。
        val totalSamplesKnown get() = totalSamples != TOTAL_SAMPLES_UNKNOWN
    }

    // ---- FLAC 标记与位布局（FLAC stream spec） ----

    const val MAGIC = "fLaC"
    const val MAGIC_SIZE = 4                           // magic
    const val STREAMINFO_OFFSET = 8                    // stream info 数据的起点
    const val BLOCK_HEADER_OFFSET = 4                  // 第一个元数据块头的位置
    const val STREAMINFO_LENGTH = 0x22                 // 34 bytes
    const val STREAMINFO_BLOCK_TYPE = 0
    /**
     * 4 + 4 + 34 = 42 bytes; the 16 MD5 bytes at 26..41 end exactly here, so every offset parse
     * reads lies inside a buffer that passes hasFixedHeader.
     */
    const val FIXED_HEADER_SIZE = MAGIC_SIZE + BLOCK_HEADER_OFFSET + STREAMINFO_LENGTH
    const val RATE_CH_BPS_TOTAL_OFFSET = 18            // 采样率/声道/位深/总采样数所在的 8 字节
    const val MD5_OFFSET = 26
    const val TOTAL_SAMPLES_BITS = 36
    const val MAX_TOTAL_SAMPLES = (1L shl TOTAL_SAMPLES_BITS) - 1L
    const val TOTAL_SAMPLES_UNKNOWN = 0L

    fun parse(bytes: ByteArray): Info? {
        if (!hasFixedHeader(bytes)) return null
        val packed = longAt(bytes, RATE_CH_BPS_TOTAL_OFFSET)
        // Example: 16,000 Hz mono 16-bit stores 16,000 in the top 20 bits, 0 in the 3 channel bits
        // and 15 in the 5 bit-depth bits, leaving the low 36 bits for total samples.
        return Info(
            totalSamples = packed and MAX_TOTAL_SAMPLES,
            sampleRate = (packed ushr 44 and 0xFFFFF).toInt(),
            channels = (packed ushr 41 and 0x7).toInt() + 1,
            bitsPerSample = (packed ushr TOTAL_SAMPLES_BITS and 0x1F).toInt() + 1,
            minBlockSize = intAt(bytes, STREAMINFO_OFFSET, 2),
            maxBlockSize = intAt(bytes, STREAMINFO_OFFSET + 2, 2),
            minFrameSize = intAt(bytes, STREAMINFO_OFFSET + 4, 3),
            maxFrameSize = intAt(bytes, STREAMINFO_OFFSET + 7, 3),
            md5Hex = hexOf(bytes, MD5_OFFSET, 16)
        )
    }

    /** 就地把 streaminfo 里的 total_samples 换成 [totalSamples]；其余字段（rate/channels/bps）同在这
     *  一个 8 字节容器里，都得保留，所以只换掉 36 位的 total 部分。
     *  [totalSamples] 越界或头不对时返回 false，不改动数据。*/
    fun rewriteTotalSamplesInPlace(bytes: ByteArray, totalSamples: Long): Boolean {
        // Negative counts and anything above 2^36 − 1 are refused before the array is touched.
        if (totalSamples !in 0..MAX_TOTAL_SAMPLES) return false
        if (!hasFixedHeader(bytes)) return false
        val old = longAt(bytes, RATE_CH_BPS_TOTAL_OFFSET)
        // The inverted mask keeps the top 28 bits (20 rate + 3 channels + 5 bit depth) unchanged.
        val knownBits = old and MAX_TOTAL_SAMPLES.inv()
        val new = knownBits or (totalSamples and MAX_TOTAL_SAMPLES)
        putLong(bytes, RATE_CH_BPS_TOTAL_OFFSET, new)
        return true
    }

    // `bytes.size >= FIXED_HEADER_SIZE` 读出来才对。
    fun hasFixedHeader(bytes: ByteArray): Boolean = bytes.size >= FIXED_HEADER_SIZE &&
        looksLikeFlac(bytes) &&
        // first metadata block must be stream info
        (bytes[BLOCK_HEADER_OFFSET].toInt() and 0x7F) == STREAMINFO_BLOCK_TYPE &&
        intAt(bytes, BLOCK_HEADER_OFFSET + 1, 3) == STREAMINFO_LENGTH

    private fun intAt(bytes: ByteArray, offset: Int, size: Int): Int {
        var v = 0
        // Each byte is masked to 0..255 before shifting in, so bytes 0x00 0x00 0x22 give 34 and
        // high bytes never sign-extend.
        for (i in 0 until size) v = (v shl 8) or (bytes[offset + i].toInt() and 0xFF)
        return v
    }

    private fun longAt(bytes: ByteArray, offset: Int): Long {
        var v = 0L
        for (i in 0 until 8) v = (v shl 8) or (bytes[offset + i].toLong() and 0xFF)
        return v
    }

    private fun putLong(bytes: ByteArray, offset: Int, value: Long) {
        // Writes the most significant byte first, the inverse of longAt.
        for (i in 0 until 8) bytes[offset + i] = (value ushr (8 * (7 - i)) and 0xFF).toByte()
    }

    private fun hexOf(bytes: ByteArray, offset: Int, size: Int): String {
        val sb = StringBuilder(size * 2)
        for (i in 0 until size) {
            val b = bytes[offset + i].toInt() and 0xFF
            // High nibble first, lowercase, so the 16 MD5 bytes become a 32-character string.
            sb.append(HEX[b ushr 4]).append(HEX[b and 0xF])
        }
        return sb.toString()
    }
}
