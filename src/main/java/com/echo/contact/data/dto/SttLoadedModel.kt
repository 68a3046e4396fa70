/*
 * One loaded model entry, given by key, engine and model.
 */
package com.echo.contact.data.dto

data class SttLoadedModel(
    val key: String = "",
    val engine: String = "",
    val model: String = ""
)
