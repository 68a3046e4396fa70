/*
 * The listening pill: a small capsule over other apps that shows the listen strip's words
 * (ListenState.stripOf) while always-listening runs, so that with the phone on another app or in
 * bed the user still sees that ECHO listens and what it is doing. A tap opens MainActivity. When
 * listening ends (OFF or FAILED) the pill removes itself and the service stops.
 */
package com.echo.contact.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.IBinder
import android.provider.Settings
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView
import androidx.compose.ui.graphics.toArgb
import com.echo.contact.MainActivity
import com.echo.contact.ui.theme.EchoPalette
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class ListeningPillService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var pill: TextView? = null
    private val windows get() = getSystemService(Context.WINDOW_SERVICE) as WindowManager

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (pill == null) show()
        return START_NOT_STICKY
    }

    private fun show() {
        val view = TextView(this).apply {
            setTextColor(EchoPalette.Text.toArgb())
            setPadding(36, 18, 36, 18)
            background = GradientDrawable().apply {
                cornerRadius = 999f
                setColor(EchoPalette.Card2.toArgb())
                setStroke(2, EchoPalette.Accent.toArgb())
            }
            setOnClickListener {
                startActivity(Intent(this@ListeningPillService, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT,
        ).apply { gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL; y = 48 }
        windows.addView(view, params)
        pill = view
        scope.launch {
            combine(ListenState.phase, ListenState.detail, ListenState.segments) { phase, detail, segments ->
                ListenState.stripOf(phase, detail, segments)?.takeIf { phase != ListenState.Phase.FAILED }
            }.collect { strip ->
                if (strip == null) { hide(); stopSelf() } else view.text = "${strip.label}  ${strip.text}".trim()
            }
        }
    }

    private fun hide() {
        pill?.let { runCatching { windows.removeView(it) } }
        pill = null
    }

    override fun onDestroy() {
        scope.cancel()
        hide()
        super.onDestroy()
    }
}

/** Starts the listening pill; without the overlay permission opens the system page that grants it. */
fun Context.startListeningPillService() {
    if (Settings.canDrawOverlays(this)) {
        startService(Intent(this, ListeningPillService::class.java))
    } else runCatching {
        startActivity(
            Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
