package chat.aster.app

import android.content.Context
import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Персистентный лог сессий Ygg в SharedPreferences: waypoint'ы (mark),
 * uncaught-исключения со стеком, хвост предыдущей сессии и SHA собственного APK.
 */
object YggDiag {
    private const val PREF = "aster_ygg_diag"
    private const val KEY = "log"
    const val SEP = "--- session "
    /**
     * When the log grows past this, the oldest characters are dropped.
     */
    private const val MAX = 6000 // максимум символов лога, хранится хвост
    @Volatile private var sessionOpened = false
    @Volatile private var legacyPurged = false

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    private fun ts(): String =
        SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(Date())

    fun mark(ctx: Context, s: String) = append(ctx, s, sync = false)

    /** Удаляет файл лога целиком и сбрасывает флаги сессии. */
    fun wipe(ctx: Context) {
        try {
            ctx.applicationContext.deleteSharedPreferences(PREF)
        } catch (_: Exception) {}
        sessionOpened = false
        legacyPurged = false
    }
    // Synchronized: UNCAUGHT-handler и mark() могут звать append() из
    // разных тредов одновременно, а read-modify-write getString→edit без
    // блокировки теряет одну из строк.
    @Synchronized
    private fun append(ctx: Context, s: String, sync: Boolean) {
        try {
            val p = prefs(ctx)
            var cur = p.getString(KEY, "") ?: ""
            // Writes the session header once per process, on the first append after start, wipe or
            // clear.
            if (!sessionOpened) {
                sessionOpened = true
                cur += "$SEP${ts()} ---\n"
            }
            cur += "[${ts()}] $s\n"
            // Trimming from the front can cut away the oldest SEP header. getSession then returns
            // the whole remaining log.
            if (cur.length > MAX) cur = cur.takeLast(MAX)
            val e = p.edit().putString(KEY, cur)
            // Uncaught-exception writes use commit so they reach disk before the process dies;
            // ordinary marks use apply.
            if (sync) e.commit() else e.apply()
            purgeLegacy(ctx)
        } catch (_: Exception) {}
    }

    /**
     * Однократно, как только YggStore разблокирован, удаляет из него старый
     * ключ `log` в фоновом треде.
     */
    private fun purgeLegacy(ctx: Context) {
        if (legacyPurged || !YggStore.isUnlocked()) return
        // The flag is set before the thread runs, so each process attempts the removal once, even
        // if remove fails.
        legacyPurged = true
        val app = ctx.applicationContext
        try {
            Thread({
                try { YggStore.remove(app, KEY) } catch (_: Exception) {}
            }, "ygg-diag-purge")
                .apply { isDaemon = true }.start()
        } catch (_: Exception) {}
    }

    private fun raw(ctx: Context) = try { prefs(ctx).getString(KEY, "") ?: "" } catch (_: Exception) { "" }
    fun get(ctx: Context): String = raw(ctx)

    /** Только текущая сессия = после последнего SEP-маркера. */
    fun getSession(ctx: Context): String {
        val all = raw(ctx)
        val i = all.lastIndexOf(SEP)
        return if (i < 0) all else all.substring(i)
    }

    /**
     * Последние [maxLines] строк предыдущей сессии. Если в текущем процессе
     * mark() ещё не вызывался — предыдущая сессия = последняя в логе;
     * иначе берётся сессия перед последним SEP-маркером.
     */
    fun prevSessionTail(ctx: Context, maxLines: Int): String {
        val all = raw(ctx)
        val last = all.lastIndexOf(SEP)
        if (last < 0) return ""
        // After this process has opened its own session, the last SEP belongs to it, so the one
        // before it is taken. With no earlier SEP, everything before the current header counts.
        val prev = if (!sessionOpened) all.substring(last)
            else { val cut = all.substring(0, last); val i2 = cut.lastIndexOf(SEP); if (i2 >= 0) cut.substring(i2) else cut }
        return prev.trim().lines().takeLast(maxLines).joinToString("\n")
    }

    /** true, если в хвосте пред-сессии есть запись UNCAUGHT-хендлера. */
    fun diedInYgg(prevTail: String): Boolean = prevTail.contains("UNCAUGHT")

    fun clear(ctx: Context) {
        // Resetting sessionOpened makes the next mark write a fresh session header.
        try { prefs(ctx).edit().remove(KEY).apply(); sessionOpened = false } catch (_: Exception) {}
    }

    /**
     * Первые 12 hex-символов SHA-256 установленного APK — для сверки билда
     * на экране; при ошибке «?».
     */
    fun apkSha(ctx: Context): String = try {
        val path = ctx.packageManager.getApplicationInfo(ctx.packageName, 0).sourceDir
        val md = java.security.MessageDigest.getInstance("SHA-256")
        java.io.FileInputStream(path).use { fis ->
            val buf = ByteArray(1 shl 18); var n: Int
            // Reads 256 KiB at a time until read returns -1 at end of file.
            while (fis.read(buf).also { n = it } >= 0) md.update(buf, 0, n)
        }
        // 12 hex characters are the first 6 bytes of the digest.
        md.digest().joinToString("") { "%02x".format(it) }.take(12)
    } catch (_: Exception) { "?" }

    /** Глобальный UNCAUGHT-хендлер: синхронно дописывает исключение и первые
     * 12 строк стека в лог, затем передаёт предыдущему хендлеру. */
    fun installHandler(ctx: Context) {
        val app = ctx.applicationContext
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            try {
                append(app, "UNCAUGHT thread=${t.name} ${e.javaClass.simpleName}: ${e.message}", sync = true)
                val st = e.stackTrace.asList().take(12).joinToString("\n") { "  at $it" }
                append(app, "STACK:\n$st", sync = true)
            } catch (_: Exception) {}
            // Chaining to the previous handler keeps the normal crash behaviour after logging.
            prev?.uncaughtException(t, e)
        }
    }
}
