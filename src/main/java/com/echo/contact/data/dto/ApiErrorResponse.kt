/*
 * Error body whose detail text may be null.
 */
package com.echo.contact.data.dto

data class ApiErrorResponse(
    val detail: String? = null,
)
