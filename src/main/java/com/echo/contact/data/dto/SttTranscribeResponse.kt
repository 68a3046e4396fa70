package com.echo.contact.data.dto

/** 识别返回 JSON：识别文本、引擎与模型 */
data class SttTranscribeResponse(
    val text: String = "",
    val engine: String = "",
    val model: String = "",
)
