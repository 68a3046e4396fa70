/*
 * Builds the battery-optimization request for the app's own package, turns it into an Intent and
 * starts it. Any launch failure is swallowed by runCatching.
 */
package com.echo.contact.ui

import android.content.Context
import android.content.Intent
import android.net.Uri

/** 电池优化开关的系统设置入口。*/
const val BATTERY_OPTIMIZATIONS_ACTION = "android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS"

/**
 * Example: package "a.b" gives data URI "package:a.b".
 */
fun batterySettingsIntent(packageName: String): BatterySettingsIntent =
    BatterySettingsIntent(BATTERY_OPTIMIZATIONS_ACTION, "package:$packageName")

/** 打开系统电池优化设置；失败时静默忽略。*/
fun openBatteryOptimizations(context: Context) {
    val spec = batterySettingsIntent(context.packageName)
    runCatching {
        // FLAG_ACTIVITY_NEW_TASK allows launching from a context that is not an Activity.
        context.startActivity(
            Intent(spec.action, Uri.parse(spec.dataUri))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
