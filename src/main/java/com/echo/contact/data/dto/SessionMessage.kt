/*
 * One session message, with every field nullable and null by default.
 */
package com.echo.contact.data.dto

data class SessionMessage(
    val role: String? = null,
    val seq: Int? = null,
    val text: String? = null
)
