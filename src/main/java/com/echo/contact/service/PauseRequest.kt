package com.echo.contact.service

/** 暂停片段上报的入参 */
data class PauseRequest(val clientId: String, val pauses: List<DraftPause>)
