/*
 * Top-level status payload for Gson, holding per-component entries and optional nested statuses
 * for each subsystem. The dshWebUrl, dshWebReason and dshWebReadOnly fields also accept the
 * alternate JSON key spellings listed, so either spelling fills the same property.
 */
package com.echo.contact.data.dto

import com.google.gson.annotations.SerializedName

data class StatusResponse(
    val components: List<StatusComponent> = emptyList(),
    val dsh: DshStatus? = null,
    val agent: AgentStatus? = null,
    val stt: SttStatus? = null,
    val meeting: MeetingStatus? = null,
    val busy: Boolean = false,
    @SerializedName("busyOwner")
    val busyOwner: String? = null,
    @SerializedName("busyPhase")
    val busyPhase: String? = null,
    @SerializedName("startupNotes")
    val startupNotes: List<String> = emptyList(),
    val uptime: Int = 0,
    val version: String = "",
    @SerializedName(value = "dshWebUrl", alternate = ["dsh_web_url", "relayDshUrl", "dshWebPage"])
    val dshWebUrl: String? = null,
    @SerializedName(value = "dshWebReason", alternate = ["dsh_web_reason"])
    val dshWebReason: String? = null,
    @SerializedName(value = "dshWebReadOnly", alternate = ["dsh_web_read_only"])
    val dshWebReadOnly: Boolean? = null
) {
    /**
     * Shows the uptime seconds as their two largest units. For example, 3725 is under 86400, so it
     * gives 3725/3600 = 1 hour and (3725%3600)/60 = 2 minutes. Zero or negative gives an empty
     * string.
     */
    fun uptimeText(): String {
        val s = uptime
        return when {
            s <= 0 -> ""
            s < 60 -> "$s 秒"
            s < 3600 -> "${s / 60} 分 ${s % 60} 秒"
            s < 86400 -> "${s / 3600} 小时 ${(s % 3600) / 60} 分"
            else -> "${s / 86400} 天 ${(s % 86400) / 3600} 小时"
        }
    }
}
