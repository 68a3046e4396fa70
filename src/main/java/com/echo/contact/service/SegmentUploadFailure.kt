package com.echo.contact.service

/** 某一段上传失败的信息：seq + 原因 + 说明 + 是否可重试。 */
data class SegmentUploadFailure(
    val seq: Int,
    val failure: SyncFailure,
    val note: String,
    val retryable: Boolean,
)
