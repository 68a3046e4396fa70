package com.echo.contact.audio

/**
 * 会议分段音频的编码小工具：判断字节是否为 FLAC、把一段 PCM 交给 [SegmentEncoding] 编码、
 * 按 PCM 大小算编码超时。
 */
fun looksLikeFlac(bytes: ByteArray): Boolean =
    bytes.size >= 4 &&
        bytes[0] == 0x66.toByte() && bytes[1] == 0x4C.toByte() &&
        bytes[2] == 0x61.toByte() && bytes[3] == 0x43.toByte()

/**
 * 用 [raw] 把 PCM 编成 FLAC；备用方案是把 PCM 封成 16 位 WAV；附上按这段 PCM 算的 FLAC 头回填信息。
 */
fun encodeFlacSegment(
    pcm: ByteArray,
    sampleRate: Int,
    channelCount: Int,
    raw: () -> ByteArray?,
): EncodedAudio = SegmentEncoding.encode(
    raw,
    { WavWriter.wrap(pcm, sampleRate, channelCount, 16) },
    FlacHeaderBackfill.forPcm(pcm, channelCount),
)

/**
 * 一段 [pcmBytes] 字节 PCM 给 [encodeFlacSegment] 留多长：至少留 10s，
 * 再按 1 秒/MiB 加上去、封顶 90s。
 */
fun encodeTimeoutMsFor(pcmBytes: Int): Long =
    if (pcmBytes <= 0) FlacSegmentEncoder.ENCODE_TIMEOUT_MS
    else (FlacSegmentEncoder.ENCODE_TIMEOUT_MS + (pcmBytes + 1_048_575) / 1_048_576 * 1_000L).coerceAtMost(90_000L)
