package chat.aster.app

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process
import android.webkit.WebView
import java.io.File

/**
 * Process-level isolation for the eph identity: it lives in its own `:eph` process with its
 * own WebView data directory and SharedPreferences.
 */
object EphProc {
  const val SUFFIX = ":eph"
  /**
   * wipeFiles builds its paths from this name. Changing it would leave data written under the old
   * name.
   */
  const val WEBVIEW_DIR = "eph"
  const val PREFS = "eph_site"

  /**
   * Racing threads may both compute the name. The name is fixed for the process, so either result
   * is correct.
   */
  @Volatile private var cached: String? = null

  /** Pure predicate over a process name (unit-testable without a Context). */
  fun isEphName(process: String?): Boolean = process?.endsWith(SUFFIX) == true

  /** Current process name, cached. */
  fun processName(ctx: Context): String {
    cached?.let { return it }
    // cmdline is NUL-terminated, hence trimEnd. If it cannot be read, the package name is used,
    // which has no ":eph" suffix, so the process counts as main.
    val n = if (Build.VERSION.SDK_INT >= 28) Application.getProcessName()
    else try { File("/proc/self/cmdline").readText().trimEnd('\u0000') }
    catch (_: Throwable) { ctx.packageName }
    cached = n
    return n
  }

  fun isEph(ctx: Context): Boolean = isEphName(processName(ctx))

  /** Main-process gate: true outside `:eph`. */
  fun mainAllowed(ctx: Context): Boolean = !isEph(ctx)

  /** Must run on `:eph` before any WebView use: gives it its own WebView data directory (API 28+). */
  fun init(ctx: Context) {
    // Throws IllegalStateException when called outside :eph.
    check(isEph(ctx)) { "EphProc.init outside $SUFFIX" }
    // This must run before the first WebView in the process. Below API 28 there is no suffix, so
    // WebView data is not separated.
    if (Build.VERSION.SDK_INT >= 28) WebView.setDataDirectorySuffix(WEBVIEW_DIR)
  }

  /**
   * Erase the eph identity: kill every `:eph` process of this app, wait briefly for them to
   * exit, then delete everything eph wrote.
   */
  fun wipe(ctx: Context) {
    val app = ctx.applicationContext
    // Only processes with this app's uid and the ":eph" suffix are targeted. If the lookup fails,
    // nothing is killed or awaited, but the files are still deleted.
    val pids = try {
      val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
      (am.runningAppProcesses ?: emptyList())
        .filter { isEphName(it.processName) && it.uid == Process.myUid() }
        .map { it.pid }
    } catch (_: Throwable) { emptyList() }
    pids.forEach { try { Process.killProcess(it) } catch (_: Throwable) {} }
    // Wait for the processes to exit before deleting their files; give up after ~1s.
    val deadline = System.currentTimeMillis() + 1_000
    // /proc/<pid> disappears when the process exits. The loop polls every 25 ms, and after 1 s
    // deletion proceeds anyway.
    while (pids.any { File("/proc/$it").exists() } && System.currentTimeMillis() < deadline) Thread.sleep(25)
    try { app.deleteSharedPreferences(PREFS) } catch (_: Throwable) {}
    wipeFiles(File(app.applicationInfo.dataDir), app.cacheDir)
  }

  /**
   * Delete the eph process's files: its WebView data and cache directories and its
   * SharedPreferences file with backup. Should run only after the eph process is gone.
   */
  fun wipeFiles(dataDir: File, cacheDir: File) {
    val prefs = File(dataDir, "shared_prefs")
    listOf(
      File(dataDir, "app_webview_$WEBVIEW_DIR"),   // WebView data dir
      File(cacheDir, "WebView/$WEBVIEW_DIR"),       // WebView cache
      File(cacheDir, "webview_$WEBVIEW_DIR"),       // WebView cache
      File(prefs, "$PREFS.xml"),                    // SharedPreferences file
      File(prefs, "$PREFS.xml.bak"),                // ...its backup
    ).forEach { try { it.deleteRecursively() } catch (_: Throwable) {} }
  }
}
