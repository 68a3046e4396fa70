package com.echo.contact.data.dto

import com.google.gson.annotations.SerializedName

/** 转写进度：阶段、分段序号与总数、百分比。 */
data class TranscribeProgress(
    val phase: String = "",
    @SerializedName("seg_index") val segIndex: Int = 0,
    @SerializedName("seg_total") val segTotal: Int = 0,
    val percent: Int = 0,
    val detail: String = "",
    @SerializedName("updated_at") val updatedAt: Double = 0.0,
)
