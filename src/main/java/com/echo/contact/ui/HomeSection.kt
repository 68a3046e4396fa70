package com.echo.contact.ui

/** 计划中的一段；heightDp 是段占用的高度（dp）。 */
data class HomeSection(val name: String, val heightDp: Float)
