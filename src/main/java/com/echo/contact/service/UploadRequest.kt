/*
 * Holds one audio segment waiting to be uploaded. Equality compares the bytes by content, so two
 * requests carrying identical data are equal.
 */
package com.echo.contact.service

import com.echo.contact.audio.SegmentFormat

/**
 * 一段待传音频 —— 纯数据（无 android 依赖）。入队时带上 clientId，
 * 去重靠 clientId + seq。
 */
data class UploadRequest(
    val clientId: String,
    val seq: Int,
    val startedAt: String,
    val source: String,
    val wav: ByteArray,
    val format: SegmentFormat = SegmentFormat.WAV,
) {
    // ByteArray 须手写 equals/hashCode（默认按引用比较），按内容比较
    override fun equals(other: Any?): Boolean =
        other is UploadRequest && clientId == other.clientId && seq == other.seq &&
            startedAt == other.startedAt && source == other.source && format == other.format &&
            wav.contentEquals(other.wav)
    /**
     * Mixes the fields with factor 31 in the same order `equals` compares them. `contentHashCode`
     * makes arrays with equal content hash alike, which keeps this consistent with `equals`.
     */
    override fun hashCode(): Int =
        (((((clientId.hashCode() * 31 + seq) * 31 + startedAt.hashCode()) * 31 + source.hashCode()) * 31 +
            format.hashCode()) * 31 + wav.contentHashCode())
}
