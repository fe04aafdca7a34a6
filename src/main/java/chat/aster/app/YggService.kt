package chat.aster.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/**
 * Foreground service that keeps the mesh connection alive while the app is in
 * the background. It shows a quiet, ongoing notification and does no work of
 * its own.
 */
class YggService : Service() {

    override fun onCreate() {
        super.onCreate()
        ensureChannel()
        // Tapping the notification opens the launcher activity.
        val openApp = Intent(this, MainActivity::class.java).apply {
            action = Intent.ACTION_MAIN
            addCategory(Intent.CATEGORY_LAUNCHER)
        }
        val pi = PendingIntent.getActivity(
            this, 0, openApp,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Ongoing (non-dismissible) notification on the low-importance channel.
        val n = NotificationCompat.Builder(this, CH)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle("")
            .setContentText("Фоновая связь: приём сообщений через меш")
            .setOngoing(true)
            .setContentIntent(pi)
            .build()
        // API 34+ needs an explicit foreground service type.
        if (Build.VERSION.SDK_INT >= 34) {
            ServiceCompat.startForeground(
                this, ID, n,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING
            )
        } else {
            startForeground(ID, n)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onBind(intent: Intent?): IBinder? = null

    private fun ensureChannel() {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val nm = getSystemService(NotificationManager::class.java) ?: return
            val ch = NotificationChannel(
                CH,
                "Фоновая связь",
                NotificationManager.IMPORTANCE_LOW   // quiet: no sound/heads-up
            ).apply {
                description = ""
            }
            nm.createNotificationChannel(ch)
        } catch (_: Exception) {
            // Channel setup is best-effort.
        }
    }

    companion object {
        private const val CH = "aster_fg"
        private const val ID = 7717

        /** Starts the foreground service. */
        @JvmStatic
        fun start(ctx: Context) {
            try {
                val i = Intent(ctx.applicationContext, YggService::class.java)
                ContextCompat.startForegroundService(ctx.applicationContext, i)
            } catch (_: Exception) {
                // Starting the service is best-effort.
            }
        }
    }
}
