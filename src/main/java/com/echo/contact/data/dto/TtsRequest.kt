package com.echo.contact.data.dto

/** 朗读请求：文本与可选的 TTS 引擎。 */
data class TtsRequest(
    val text: String,
    val engine: String = "",
)
