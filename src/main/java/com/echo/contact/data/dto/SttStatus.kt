/*
 * Lists the loaded models, with a device string and a cuda flag.
 */
package com.echo.contact.data.dto

data class SttStatus(
    val loaded: List<SttLoadedModel> = emptyList(),
    val device: String = "",
    val cuda: Boolean = false
)
