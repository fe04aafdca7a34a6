/*
 * Builds and posts a single local notification for new messages, with delayed scheduling and rate
 * limiting. schedule keeps at most one callback pending on the main looper, and due records when
 * it will fire so that a later request cannot push it back. When the callback fires it clears due
 * and calls show, but only if notifications are enabled. show allows one notification per
 * DEDUPE_MS window, creates the channel if needed, and posts under a fixed tag and id.
 */
package chat.aster.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/** Local system notification for new messages. */
object Notif {
    private const val ID = 1
    const val CH = "aster_msg2"
    private const val OLD_CH = "aster_msg"
    private const val TAG = "aster"
    /**
     * A show call within this many milliseconds of the last shown notification is dropped.
     */
    const val DEDUPE_MS = 120_000L
    @Volatile private var lastShown = 0L
    private val main = Handler(Looper.getMainLooper())
    /**
     * Wall-clock time at which the pending callback fires, or 0 when none is pending; guarded by
     * the object's monitor.
     */
    @Volatile private var due = 0L

    fun ensureChannel(ctx: Context) {
        if (Build.VERSION.SDK_INT < 26) return
        try {
            val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
            // An existing channel is left untouched, so its settings and the old channel's
            // deletion apply only when the channel is first created.
            if (nm.getNotificationChannel(CH) != null) return
            val ch = NotificationChannel(CH, "Сообщения", NotificationManager.IMPORTANCE_HIGH)
            ch.description = "Новые сообщения"
            ch.lockscreenVisibility = Notification.VISIBILITY_SECRET
            nm.createNotificationChannel(ch)
            nm.deleteNotificationChannel(OLD_CH)
        } catch (e: Exception) { }
    }

    fun schedule(ctx: Context, title: String?, body: String?, delayMs: Int) {
        val app = ctx.applicationContext
        // Negative delays become 0 and large ones are capped: 500000 gives 120000 ms.
        val d = delayMs.coerceIn(0, 120_000).toLong()
        val at = System.currentTimeMillis() + d
        // An earlier pending notification wins over a later one.
        synchronized(this) { if (due != 0L && due <= at) return; due = at }
        // Only one callback is ever queued because all posts use this object as their token.
        main.removeCallbacksAndMessages(this)
        // due is wall-clock time, but the post uses uptime, so the same delay d is added to each
        // clock.
        main.postAtTime({ synchronized(Notif) { due = 0 }; if (granted(app)) show(app, title, body) }, this,
            SystemClock.uptimeMillis() + d)
    }

    /**
     * Both steps are needed: clearing due alone would leave the callback queued, and removing it
     * alone would make later schedules think one is still pending.
     */
    fun cancelPending() { synchronized(this) { due = 0 }; main.removeCallbacksAndMessages(this) }

    fun granted(ctx: Context): Boolean = try {
        NotificationManagerCompat.from(ctx).areNotificationsEnabled()
    } catch (e: Exception) { false }

    fun show(ctx: Context, title: String?, body: String?) {
        try {
            val now = System.currentTimeMillis()
            synchronized(this) {
                val dt = now - lastShown
                // A negative dt, from the wall clock moving backwards, does not suppress the
                // notification.
                if (dt in 0 until DEDUPE_MS) return
                lastShown = now
            }
            val app = ctx.applicationContext
            ensureChannel(app)
            val t = if (title.isNullOrEmpty()) "Aster" else title
            // A null body shows as empty text; longer bodies are cut to 120 chars.
            val b = (body ?: "").take(120)
            val intent = Intent(app, MainActivity::class.java).apply {
                action = Intent.ACTION_MAIN; addCategory(Intent.CATEGORY_LAUNCHER)
            }
            val pi = PendingIntent.getActivity(app, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val n = NotificationCompat.Builder(app, CH)
                .setSmallIcon(android.R.drawable.stat_notify_chat).setContentTitle(t)
                .setContentText(b).setVisibility(NotificationCompat.VISIBILITY_SECRET)
                .setAutoCancel(true).setContentIntent(pi).build()
            // The fixed tag and id make each new notification replace the previous one.
            NotificationManagerCompat.from(app).notify(TAG, ID, n)
        } catch (e: Exception) { }
    }
}
