/*
 * SyncForegroundHost on Android. While a recording holds the foreground, the session keeps the
 * recording's notification ([notification]); otherwise it enters the foreground itself with the
 * data-sync type and its own "正在上传会议录音" text. The wake lock times out by itself; the Wi-Fi
 * lock has no timeout, so a job on [scope] releases it when the timeout passes.
 */
package com.echo.contact.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.pm.ServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import com.echo.contact.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SyncForegroundAndroid(
    private val service: Service,
    private val scope: CoroutineScope,
    private val recording: () -> Boolean,
    private val notification: () -> Notification,
    private val notifId: Int,
) : SyncForegroundHost {
    private val nm get() = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null
    private var wifiTimeout: Job? = null

    private fun syncNotification(text: String, ongoing: Boolean = true, title: String = SYNC_NOTIFY_TITLE): Notification =
        NotificationCompat.Builder(service, SYNC_CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(text)
            .setOngoing(ongoing)
            .setAutoCancel(!ongoing)
            .build()

    override fun ensureChannel() {
        nm.createNotificationChannel(
            NotificationChannel(SYNC_CHANNEL_ID, SYNC_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW),
        )
    }

    override fun startForeground(text: String) {
        if (recording()) {
            runCatching { nm.notify(notifId, notification()) }
            return
        }
        val n = syncNotification(text)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            service.startForeground(notifId, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            service.startForeground(notifId, n)
        }
    }

    override fun recordingForeground(): Boolean = recording()

    override fun acquireLocks(timeoutMs: Long) {
        val pm = service.getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = (wakeLock ?: pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, SYNC_WAKE_LOCK_TAG)
            .apply { setReferenceCounted(false) }).apply { acquire(timeoutMs) }
        val wm = service.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        @Suppress("DEPRECATION")
        wifiLock = (wifiLock ?: wm?.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, SYNC_WIFI_LOCK_TAG)
            ?.apply { setReferenceCounted(false) })?.apply { acquire() }
        scheduleWifiRelease(timeoutMs)
    }

    private fun scheduleWifiRelease(timeoutMs: Long) {
        wifiTimeout?.cancel()
        wifiTimeout = scope.launch {
            delay(timeoutMs)
            runCatching { wifiLock?.takeIf { it.isHeld }?.release() }
        }
    }

    override fun updateForeground(text: String) {
        runCatching { nm.notify(notifId, if (recording()) notification() else syncNotification(text)) }
    }

    override fun extendLocks(timeoutMs: Long) {
        wakeLock?.acquire(timeoutMs)
        scheduleWifiRelease(timeoutMs)
    }

    override fun stopForegroundRemove() {
        service.stopForeground(Service.STOP_FOREGROUND_REMOVE)
    }

    override fun releaseLocks() {
        wifiTimeout?.cancel()
        runCatching { wakeLock?.takeIf { it.isHeld }?.release() }
        runCatching { wifiLock?.takeIf { it.isHeld }?.release() }
    }

    override fun postFinish(text: String, notDone: Boolean) {
        val title = if (notDone) "会议录音没传完" else "会议录音已上传"
        runCatching { nm.notify(notifId + 1, syncNotification(text, ongoing = false, title = title)) }
    }
}
