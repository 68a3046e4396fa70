/*
 * Turns ECHO's feed events into Android notifications. A finished command reads as its reply; a
 * finished meeting reads as its name, and its notification opens that meeting (MainActivity with
 * the extra echo_open_meeting). Other event types post nothing.
 */
package com.echo.contact.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.echo.contact.MainActivity
import com.echo.contact.R
import java.util.concurrent.ConcurrentHashMap

object EventNotify {
    const val CHANNEL_ID = "echo_events"
    const val EXTRA_OPEN_MEETING = "echo_open_meeting"

    /** Which summaries belong to a meeting, so that [post] can open it. */
    private val meetingOf = ConcurrentHashMap<Pair<String, String>, String>()

    /** (title, text) for an event worth a notification; null for the others. */
    fun summarize(type: String, payload: Map<String, Any?>): Pair<String, String>? {
        fun str(key: String) = payload[key]?.toString()?.trim().orEmpty()
        return when (type) {
            "command.done" -> ("ECHO 回话了" to str("reply").ifBlank { str("text") }).takeIf { it.second.isNotBlank() }
            "meeting.done" -> {
                val name = str("name")
                if (name.isBlank()) null
                else ("会议整理好了" to "「$name」可以看了").also { meetingOf[it] = name }
            }
            else -> null
        }
    }

    fun post(context: Context, title: String, text: String, id: Int) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, "ECHO 消息", NotificationManager.IMPORTANCE_DEFAULT))
        val open = Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        meetingOf.remove(title to text)?.let { open.putExtra(EXTRA_OPEN_MEETING, it) }
        val tap = PendingIntent.getActivity(context, id, open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val n = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
            .setContentIntent(tap)
            .build()
        runCatching { nm.notify(id, n) }
    }
}
