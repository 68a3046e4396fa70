package com.echo.contact.ui

/** 发言前缀 [prefix] 与其后的正文 [body]。 */
data class SpeakerPrefix(val prefix: String, val body: String)
