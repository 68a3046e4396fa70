/*
 * Maps the last TTS route to one status line: never spoken, no preference, accepted preference, or
 * rejected preference.
 */
package com.echo.contact.ui

import com.echo.contact.audio.TtsRoute

/**
 * Human-readable wording for the "last routed TTS" indicator.
 */
object TtsRouteText {
    fun line(route: TtsRoute?): String = when {
        route == null ->
            "上次 ECHO 念：还没念过（念过一次后，这里会如实显示系统有没有接受你选的设备）"
        // Checked before applied, so the applied flag is ignored when no device was preferred.
        !route.preferred ->
            "上次 ECHO 念：没有指定输出设备（那次按系统默认播的）"
        route.applied ->
            "上次 ECHO 念：优先用「${route.deviceLabel}」，系统接受了这个偏好（是否真从它出声由系统定，App 看不到实时路由）"
        else ->
            "上次 ECHO 念：优先用「${route.deviceLabel}」，系统没接受（那次按系统默认播的）"
    }
}
