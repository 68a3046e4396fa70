/*
 * Holds two flags, online and skipped, both false unless parsed as true.
 */
package com.echo.contact.data.dto

data class DshStatus(
    val online: Boolean = false,
    val skipped: Boolean = false,
)
