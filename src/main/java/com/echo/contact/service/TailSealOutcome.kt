package com.echo.contact.service

/**
 * 盘尾封段的结果 —— 纯数据。
 */
data class TailSealOutcome(
    /** 盘尾 body 样本数。0 = 无音频。 */
    val samples: Int,
    /** 盘尾秒数。 */
    val seconds: Double,
    /** 封好的段；null = 没有。 */
    val seal: SegmentSeal? = null,
    /** 是否作为章尾上传。 */
    val isTail: Boolean = false,
    /** 诊断说明（空 = 无）。 */
    val note: String = "",
    /** 错误文本（空 = 无错误）。 */
    val error: String = "",
) {
    /** true = 盘尾无音频。 */
    val noAudio: Boolean get() = samples <= 0
}
