package com.echo.contact.ui

/** 会话里的一行。说话人「我」= 录的原话，「ECHO」= 回复；`failed` = 这一轮失败了。*/
data class ReviewMessage(
    val speaker: String,
    val text: String,
    val failed: Boolean = false,
)
