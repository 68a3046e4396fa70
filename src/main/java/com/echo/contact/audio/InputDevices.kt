/*
 * Lists the device's audio inputs through AudioManager and sorts them by a fixed type rank, then
 * by product name. It turns each one into a Chinese label for display. preferredInput and describe
 * both read the saved id from AppPrefs, where -1 means follow the system. They match that id
 * against the current list, so a device that has gone away counts as not chosen.
 */
package com.echo.contact.audio

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import com.echo.contact.service.AppPrefs

/** 枚举能用作录音输入的 Device（手机麦 / 蓝牙耳机 / USB / 有线耳麦），排好序，并解读用户选定项。 */
object InputDevices {

    // 类型排序：手机内置 < 蓝牙 < 有线耳麦 < USB 麦克风 < USB 耳麦（其它类型垫底）。
    private fun rank(type: Int): Int = when (type) {
        AudioDeviceInfo.TYPE_BUILTIN_MIC -> 0
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> 1
        AudioDeviceInfo.TYPE_WIRED_HEADSET -> 2
        AudioDeviceInfo.TYPE_USB_DEVICE -> 3
        AudioDeviceInfo.TYPE_USB_HEADSET -> 4
        else -> 9
    }

    // 按类型给出中文标签，产品名合适时附在括号里。
    fun labelFor(type: Int, productName: String): String {
        val kind = when (type) {
            AudioDeviceInfo.TYPE_BUILTIN_MIC -> "手机麦克风"
            AudioDeviceInfo.TYPE_WIRED_HEADSET -> "有线耳麦"
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "蓝牙耳机麦克风"
            AudioDeviceInfo.TYPE_USB_HEADSET -> "USB 耳麦"
            AudioDeviceInfo.TYPE_USB_DEVICE -> "USB 麦克风"
            AudioDeviceInfo.TYPE_TELEPHONY -> "通话麦克风"
            else -> "其它麦克风"
        }
        val pn = productName.trim()
        // 产品名为空、过长、已含类型名或本身就写着麦克风时，只显示类型名。
        val lc = pn.lowercase()
        // Example: "Headset Mic" lowercases to contain "mic", so the label is just the type name,
        // while a short name like "X1" on the built-in mic gives "手机麦克风（X1）".
        val mentionsMic = lc.contains("麦克风") || lc.contains("mic") || lc.contains("microphone")
        val usable = pn.isNotEmpty() && pn.length <= 24 && !pn.contains(kind) && !mentionsMic
        return if (usable) "$kind（$pn）" else kind
    }

    fun list(context: Context): List<AudioDeviceInfo> {
        val am = context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            ?: return emptyList()
        return try {
            // Null entries are dropped, names that are null sort as empty within a rank, and any
            // exception from the query yields an empty list.
            am.getDevices(AudioManager.GET_DEVICES_INPUTS).filterNotNull()
                .sortedWith(compareBy({ rank(it.type) }, { it.productName?.toString().orEmpty() }))
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun labelOf(device: AudioDeviceInfo): String =
        labelFor(device.type, device.productName?.toString().orEmpty())

    // 解析用户选定的 Device；未选（-1，跟随系统）或已不在时返回 null。
    fun preferredInput(context: Context): AudioDeviceInfo? {
        val targetId = AppPrefs.inputDeviceId(context)
        if (targetId == -1) return null
        // The id is matched against a fresh list, so an id saved for a device that is no longer
        // connected finds nothing.
        return list(context).firstOrNull { it.id == targetId }
    }

    /** 给用户看的当前输入设备说明。 */
    fun describe(context: Context): String {
        val id = AppPrefs.inputDeviceId(context)
        val devices = list(context)
        if (id == -1) {
            // The first entry of the ranked list is shown, which is the built-in mic whenever one
            // is present, since it ranks 0.
            val fallback = devices.firstOrNull()
            return if (fallback == null) {
                "跟随系统（现在看不到可用麦克风）"
            } else {
                "跟随系统（系统会选：${labelOf(fallback)}）"
            }
        }
        val bound = devices.firstOrNull { it.id == id }
        return bound?.let { labelOf(it) } ?: "你选的那支麦克风不在了 —— 已回落到系统默认"
    }
}
