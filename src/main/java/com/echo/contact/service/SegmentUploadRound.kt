/*
 * Holds the outcome of one upload round. The counts and flags are computed from the lists each
 * time they are read.
 */
package com.echo.contact.service

/** 一轮分段上传的汇总。 */
data class SegmentUploadRound(
    val okSeqs: List<Int> = emptyList(),
    val failures: List<SegmentUploadFailure> = emptyList(),
    /** 本轮新的已确认水位（连续前缀；缺口段不进水位）。 */
    val acknowledged: Int = 0,
    /** 本轮跳过、未上传的 seq 列表。 */
    val skippedSeqs: List<Int> = emptyList(),
) {
    val succeeded: Int get() = okSeqs.size
    val failed: Int get() = failures.size
    /** seq 最小的失败段。 */
    val firstFailure: SegmentUploadFailure? get() = failures.minByOrNull { it.seq }
    /** 既没有失败段，也没有跳过的段。 */
    val allSucceeded: Boolean get() = failures.isEmpty() && skippedSeqs.isEmpty()
}
