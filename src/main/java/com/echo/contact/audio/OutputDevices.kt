/*
 * Enumerates the phone's audio output devices and turns them into readable labels for the settings
 * screen. list queries AudioManager and orders the results by rank and then by product name.
 * labelFor builds a type label and appends the product name unless matchesKeyword rejects it.
 * preferredOutput and describe match that list against the id saved in AppPrefs, where -1 means
 * follow the system.
 */
package com.echo.contact.audio

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import com.echo.contact.service.AppPrefs

/**
 * 扫这个手机的可用音频输出设备——给设置页选输出设备用。
 */
object OutputDevices {

    /** 产品名含这些词（或为空、过长）时，标签里不再附上产品名。 */
    private val keywords = listOf("扬声器", "喇叭", "音箱", "听筒", "内置", "speaker", "headphone", "earpiece", "built-in", "builtin", "internal")

    fun matchesKeyword(name: String): Boolean {
        val n = name.lowercase()
        // Returns true for an empty name, a name longer than 24 characters, or a name containing
        // any keyword in lowercase form. For example, "Buds 2" returns false and gets appended,
        // while "Built-in Speaker" returns true.
        return n.isEmpty() || name.length > 24 || keywords.any { n.contains(it) }
    }

    /** 这台设备具体是个啥——给 UI 的好认名字。 */
    fun labelFor(type: Int, productName: String): String {
        val kind = when (type) {
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "有线耳机"
            AudioDeviceInfo.TYPE_WIRED_HEADSET -> "有线耳麦"
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "蓝牙通话音频"
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "蓝牙音箱/耳机"
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "手机扬声器"
            AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "手机听筒"
            AudioDeviceInfo.TYPE_USB_HEADSET -> "USB 耳麦"
            AudioDeviceInfo.TYPE_USB_DEVICE -> "USB 音频"
            AudioDeviceInfo.TYPE_HDMI -> "HDMI 音频"
            else -> "其它输出设备"
        }
        val name = productName.trim()
        // For example, TYPE_BLUETOOTH_A2DP with " Buds 2 " gives "蓝牙音箱/耳机（Buds 2）", while an empty
        // product name gives just the type label.
        return if (matchesKeyword(name)) kind else "$kind（$name）"
    }

    /** 列手机上可用的输出设备：按 [rank] 排（扬声器、蓝牙、有线、USB、HDMI、听筒），同类再按名字排。 */
    fun list(context: Context): List<AudioDeviceInfo> {
        val am = audioManager(context) ?: return emptyList()
        return try {
            // Devices of equal rank are ordered by product name, with a null name sorting as an
            // empty string. Any exception from the query yields an empty list.
            am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).filterNotNull()
                .sortedWith(compareBy({ rank(it.type) }, { it.productName?.toString() ?: "" }))
        } catch (_: Exception) {
            emptyList()
        }
    }

    fun labelOf(device: AudioDeviceInfo): String = labelFor(device.type, device.productName?.toString() ?: "")

    /** 用户选的那台还在列表里就返回它；没选（-1，跟随系统）或已不在返回 null。 */
    fun preferredOutput(context: Context): AudioDeviceInfo? =
        AppPrefs.outputDeviceId(context).takeIf { it != -1 }
            ?.let { id -> list(context).firstOrNull { it.id == id } }

    /** 设置页列表下方「现在实际走哪」的说明。 */
    fun describe(context: Context): String {
        val pref = AppPrefs.outputDeviceId(context)
        val all = list(context)
        // def is the lowest-ranked device listed, which is the built-in speaker when one is
        // present. The text below presents it only as the likely system choice.
        val def = all.firstOrNull()
        return when {
            // A saved id that no longer matches any listed device falls through to the fallback
            // message, which names def when the list is not empty.
            pref == -1 -> if (def == null)
                "跟随系统（现在看不到可用输出设备）"
            else "跟随系统（ECHO 念时系统多半会用：${labelOf(def)}）"
            else -> all.firstOrNull { it.id == pref }?.let { "优先用 ${labelOf(it)}" }
                ?: "你选的那支输出设备不在了 —— 已回落到系统默认${def?.let { "（${labelOf(it)}）" } ?: ""}"
        }
    }

    /**
     * Lower numbers sort first in list. Every type not named here gets rank 9 and sorts after the
     * earpiece.
     */
    fun rank(type: Int): Int = when (type) {
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> 0
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> 1
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> 2
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> 3
        AudioDeviceInfo.TYPE_WIRED_HEADSET -> 4
        AudioDeviceInfo.TYPE_USB_DEVICE -> 5
        AudioDeviceInfo.TYPE_USB_HEADSET -> 6
        AudioDeviceInfo.TYPE_HDMI -> 7
        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> 8
        else -> 9
    }

    private fun audioManager(context: Context): AudioManager? =
        context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
}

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
