@file:JvmName("OutputDevicesKt")

package com.echo.contact.audio

/**
 * 按「有没有选输出设备、系统有没有接受这个偏好」给出这次播放的路由结果和给用户看的一句话。
 */
fun routeOutcome(preferred: Boolean, label: String, applied: Boolean): TtsRoute = when {
    // 没选设备：走系统默认。
    !preferred -> TtsRoute(false, "", false,     "这次播的是系统默认输出（没选设备）")
    // 选了，系统接受了偏好。
    applied    -> TtsRoute(true, label, true, "已把你选的「$label」设为偏好；最终走哪支由系统定（蓝牙/听筒尤其常见）")
    // 选了，系统没接受偏好。
    else       -> TtsRoute(true, label, false, "系统没接受「$label」这个偏好，这次按系统默认播（不算错误，下次播放会再试）")
}
