package com.echo.contact.service

/** 探活结果：状态码（可为 null）+ 结果摘要 */
data class ProbeResult(val code: Int?, val detail: String = "")
