package chat.aster.app

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.system.Os
import android.system.OsConstants
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * The updater behind the settings channel.
 *
 * Every verb is handed to ONE daemon worker thread, so the calling thread never runs engine code. At
 * most [MAX_PENDING] verbs may be queued; any further submission is refused at once. Only an actual
 * package replace ([onPackageReplaced]) tells the engine that a new build landed, and [wipe] deletes
 * everything under `files/upd/`.
 */
object AsterUpdater {
  // The updater queue and its submission gate.
  private val exec = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "asternet-upd").apply { isDaemon = true } }
  /**
   * Verbs queued or running, capped at MAX_PENDING.
   */
  private val pending = AtomicInteger()
  // Activity starts are posted to the main thread.
  private val main = Handler(Looper.getMainLooper())
  private const val MAX_PENDING = 16
  // How long wipe() waits for the worker before deleting the directory itself.
  private const val WIPE_WAIT_MS = 10_000L
  @Volatile private var app: Context? = null
  // Built and loaded on the first verb.
  private var engine: UpdEngine? = null
  private const val DIR = "upd"

  // Flush coalescing on the worker thread: the first put of a batch arms one flush FLUSH_MS later,
  // which flushes the whole open batch at once.
  private const val FLUSH_MS = 500L
  /**
   * Worker-thread only; true while one flush is scheduled.
   */
  private var flushArmed = false

  // Set by wipe(); the worker applies it between work items (before the next verb runs), so a put in
  // progress is never torn away. If the worker cannot be reached in time, wipe() deletes the directory
  // itself.
  @Volatile private var wipeRequested = false

  // The current resumed MainActivity, held weakly so a destroyed activity is never pinned.
  @Volatile private var resumed: WeakReference<Activity>? = null
  private var callbacksOn = false

  // Rate limits on elapsedRealtime (monotonic, immune to wall-clock changes): one install start per
  // 10 s, one settings deep-link per 10 s.
  @Volatile private var lastStartAt = 0L      // an install we started ourselves
  @Volatile private var lastSettingsAt = 0L   // a Settings deep-link we started
  // The session we committed and the newest install status. A status for any other session is ignored,
  // so a stale receiver cannot move the state.
  @Volatile private var activeSession = -1
  @Volatile private var activeVersion = ""
  /**
   * One of idle, starting, pending, ok, aborted or failed.
   */
  @Volatile private var installState = "idle"
  @Volatile private var installMsg = ""
  // The SHA-256 of the APK whose install was started; reported to the engine when the install fails.
  @Volatile private var activeSha: String? = null
  // Latched once the session route proved unusable on this device; every later install uses
  // ACTION_VIEW. Reset by wipe().
  @Volatile private var viewFallback = false
  // The notification tap: the nonce it carries, and a one-shot mark read by the next status.
  @Volatile private var tapNonce: String? = null
  @Volatile private var tapPending = false

  /**
   * `true` only on `chat.aster.app` with a non-empty baked key table.
   */
  @JvmStatic
  fun supported(ctx: Context): Boolean =
    ctx.packageName == "chat.aster.app" && NativeRelease.BAKED_TABLE?.keys?.isNotEmpty() == true

  /** The application context, bound once. */
  private fun bind(ctx: Context): Context {
    val a = ctx.applicationContext
    // The first bound context wins; later calls never replace app.
    if (app == null) app = a
    return a
  }

  /**
   * Binds the context and registers the lifecycle callbacks exactly once. A registration failure is
   * swallowed; the callbacks then stay inert and the install paths that need a resumed activity refuse.
   */
  @JvmStatic
  fun init(ctx: Context) {
    val a = bind(ctx)
    synchronized(this) {
      if (callbacksOn) return
      // Marked before registering, so a failed registration is not retried.
      callbacksOn = true
    }
    try {
      (a as? Application)?.registerActivityLifecycleCallbacks(Lifecycle)
    } catch (_: Throwable) {
    }
  }

  /**
   * Enqueues one verb on the worker (never runs engine code on the calling thread) and completes via
   * [reply] with exactly one `(ok, body)`. Returns false, without calling [reply], when the queue is
   * full or the submission is refused.
   */
  @JvmStatic
  fun submit(ctx: Context, t: Int, body: ByteArray, reply: (Boolean, ByteArray) -> Unit): Boolean {
    init(ctx)
    // Increment first, then check: the counter covers queued and running verbs alike, and a
    // refused submission gives its slot back at once.
    if (pending.incrementAndGet() > MAX_PENDING) {
      pending.decrementAndGet()
      return false
    }
    return try {
      exec.execute {
        val r = try {
          handle(t, body)
        } catch (_: IOException) {
          UpdEngine.Reply(false, Jo.err("io"))
        } catch (_: Throwable) {
          UpdEngine.Reply(false, Jo.err("internal"))
        } finally {
          // The slot is released before reply runs, so a reply that submits the next verb already
          // sees the freed slot.
          pending.decrementAndGet()
        }
        try {
          reply(r.ok, r.bytes)
        } catch (_: Throwable) {
        }
      }
      true
    } catch (_: Throwable) {
      // execute was refused (for example a RejectedExecutionException), so the slot taken above is
      // returned.
      pending.decrementAndGet()
      false
    }
  }

  /** One verb's answer (UPD_STATUS..UPD_CLEAR) — runs on the exec thread only. */
  private fun handle(t: Int, body: ByteArray): UpdEngine.Reply {
    // Every verb first applies a pending wipe, so a verb queued before wipe() never runs on the
    // old files.
    app?.let { applyWipe(it) } ?: return UpdEngine.Reply(false, Jo.err("io"))
    val a = app ?: return UpdEngine.Reply(false, Jo.err("io"))
    val e = engine(a)
    when (t) {
      NetFrames.UPD_STATUS -> return e.status(facts(a))
      NetFrames.UPD_OFFER -> return e.offer(body)
      NetFrames.UPD_TABLE -> return e.table(body)
      NetFrames.UPD_PUT -> {
        val r = e.put(body)
        armFlush(e)
        return r
      }
      NetFrames.UPD_FINISH -> {
        // Captured before finish so the notification fires only on the transition into ready, not
        // on a repeated finish.
        val wasReady = e.job?.state == UpdStore.ST_READY
        val r = e.finish()
        // Notify only when the job just became ready and no MainActivity is in the foreground.
        val cur = e.job
        if (r.ok && !wasReady && cur != null && resumedActivity() == null) notifyReady(a, cur.version)
        return r
      }
      NetFrames.UPD_INSTALL -> return install(a, e)
      NetFrames.UPD_CLEAR -> {
        val r = e.clear()
        installState = "idle"
        installMsg = ""
        cancelNotification(a)
        return r
      }
      else -> return UpdEngine.Reply(false, Jo.err("invalid"))
    }
  }

  /** Arms (at most) one flush [FLUSH_MS] out; the armed flush fsyncs whatever batch is open by then. */
  private fun armFlush(e: UpdEngine) {
    // flushArmed is read and written only on the single worker thread (here and in the scheduled
    // task), so it needs no lock.
    if (flushArmed || !e.batchOpen) return
    flushArmed = true
    try {
      exec.schedule({
        // Cleared before flushing, so a flush that throws does not block the next put from arming
        // a new one.
        flushArmed = false
        try {
          // The flush runs only if e is still the engine in use.
          if (engine === e) e.flush()
        } catch (_: Throwable) {
        }
      }, FLUSH_MS, TimeUnit.MILLISECONDS)
    } catch (_: Throwable) {
      // Scheduling was refused: clear the mark so a later put can arm again.
      flushArmed = false
    }
  }

  /** The engine over `files/upd/`, built and loaded on first use. */
  private fun engine(a: Context): UpdEngine {
    // engine is touched only on the worker thread, including from onPackageReplaced and
    // onSessionStatus, which post to exec.
    engine?.let { return it }
    val keys = NativeRelease.BAKED_TABLE
    val e = UpdEngine(
      UpdStore(File(a.filesDir, DIR), keys?.minEpoch ?: NativeRelease.NATIVE_MIN_EPOCH, syncDir = ::fsyncDir),
      AndroidDevice(a),
      keys,
    )
    // Loaded before being published; if load throws, engine stays null and the next verb builds it
    // again.
    e.load()
    engine = e
    return e
  }

  /** The device facts for one status, read fresh on every call. `foreground` is this object's own
   * tracked state. */
  private fun facts(a: Context): Map<String, Any?> {
    val cm = try {
      a.getSystemService(ConnectivityManager::class.java)
    } catch (_: Throwable) {
      null
    }
    val metered = try {
      // Without a ConnectivityManager, the metered fact comes from NetEngine.facts.
      cm?.isActiveNetworkMetered ?: NetEngine.facts.metered
    } catch (_: Throwable) {
      NetEngine.facts.metered
    }
    val saver = try {
      cm != null && cm.restrictBackgroundStatus == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED
    } catch (_: Throwable) {
      false
    }
    val power = try {
      a.getSystemService(PowerManager::class.java)?.isPowerSaveMode == true
    } catch (_: Throwable) {
      false
    }
    val installed = try {
      a.packageManager.getPackageInfo(a.packageName, 0).versionName
    } catch (_: Throwable) {
      null
    }
    // The tray tap rides one status only.
    val tap = tapPending
    tapPending = false
    return linkedMapOf<String, Any?>(
      "name" to installed,
      "canInstall" to canInstall(a),
      "metered" to metered,
      "dataSaver" to saver,
      "powerSave" to power,
      "freeBytes" to a.filesDir.usableSpace,
      "foreground" to (resumedActivity() != null),
      "tap" to tap,
      "install" to Jo().put("state", installState).put("msg", installMsg),
    )
  }

  // The full 64-bit version code (longVersionCode on API 28+), never truncated to Int.
  private fun codeOf(pi: PackageInfo): Long =
    if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode else pi.versionCode.toLong()

  // The SHA-256 hex of the single signer: from SigningInfo on API 28+ when present (null with multiple
  // signers), otherwise from the legacy signatures; null when there is not exactly one signer.
  private fun signerOf(pi: PackageInfo): String? {
    if (Build.VERSION.SDK_INT >= 28) {
      val si = pi.signingInfo
      if (si != null) {
        // Multiple signers yield null, which archiveCheck rejects as signer.
        if (si.hasMultipleSigners()) return null
        return si.apkContentsSigners?.singleOrNull()?.let { NativeRelease.hex(NativeRelease.sha256(it.toByteArray())) }
      }
    }
    return pi.signatures?.singleOrNull()?.let { NativeRelease.hex(NativeRelease.sha256(it.toByteArray())) }
  }

  /**
   * Whether this app may request package installs. Read-only: the legacy setting is queried, never
   * written.
   */
  private fun canInstall(a: Context): Boolean {
    return try {
      if (Build.VERSION.SDK_INT >= 26) a.packageManager.canRequestPackageInstalls()
      else Settings.Secure.getInt(a.contentResolver, Settings.Secure.INSTALL_NON_MARKET_APPS, 0) == 1
    } catch (_: Throwable) {
      false
    }
  }

  private fun ok(o: Jo) = UpdEngine.Reply(true, o.toString())
  private fun err(code: String) = UpdEngine.Reply(false, Jo.err(code))

  /**
   * Starts the install of the verified APK. Gates in order: a resumed MainActivity (else `background`),
   * the 10 s rate limit (else `rate`), the engine's install plan (else its reply verbatim), the install
   * permission (else the settings page, at most once per 10 s, and `perm`). The session route is tried
   * first; once [viewFallback] is latched, every install uses ACTION_VIEW instead.
   */
  private fun install(a: Context, e: UpdEngine): UpdEngine.Reply {
    val act = resumedActivity() ?: return err("background")
    val now = SystemClock.elapsedRealtime()
    // The rate check runs before the plan, but lastStartAt is written only after the permission
    // gate, so a perm refusal does not use up the 10 s install slot.
    if (now - lastStartAt < 10_000L) return err("rate")

    val p = e.installPlan()
    // installPlan answers either a Reply (the refusal passed through verbatim) or a Plan.
    if (p is UpdEngine.Reply) return p
    if (p !is UpdEngine.Plan) return err("internal")
    val plan = p

    if (!canInstall(a)) {
      if (now - lastSettingsAt >= 10_000L) {
        lastSettingsAt = now
        val i = if (Build.VERSION.SDK_INT >= 26) {
          Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${a.packageName}"))
        } else {
          Intent(Settings.ACTION_SECURITY_SETTINGS)
        }
        startFrom(act, i)
      }
      return err("perm")
    }

    // Recorded before either route starts.
    lastStartAt = now
    activeSha = plan.sha256
    activeVersion = plan.version

    if (!viewFallback) {
      val dialog = installViaSession(a, e, plan)
      if (dialog != null) return dialog
      // No usable session route: latched at once so every later install rides ACTION_VIEW instead.
      viewFallback = true
    }
    return installViaView(a, act, e, plan)
  }

  /**
   * The primary route: a `PackageInstaller` session that always requires the user's confirmation.
   * `null` = no session could be created or written (the caller latches [viewFallback]); a reply = the
   * install started or failed, so the fallback must NOT run. An uncommitted session is abandoned.
   */
  private fun installViaSession(a: Context, e: UpdEngine, p: UpdEngine.Plan): UpdEngine.Reply? {
    val installer = a.packageManager.packageInstaller
    // Abandon any session this package still owns.
    try {
      // Leftover sessions of this package are dropped so only the new one is left to commit.
      for (s in installer.mySessions) {
        try {
          installer.abandonSession(s.sessionId)
        } catch (_: Throwable) {
        }
      }
    } catch (_: Throwable) {
    }

    var sid: Int
    var committed = false
    try {
      val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
      params.setAppPackageName(a.packageName)
      params.setSize(p.size)
      if (Build.VERSION.SDK_INT >= 26) params.setInstallReason(PackageManager.INSTALL_REASON_USER)
      // From API 31 the session asks for the user's confirmation explicitly.
      if (Build.VERSION.SDK_INT >= 31) params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED)
      sid = installer.createSession(params)
    } catch (_: Exception) {
      // No session could be created: the caller falls back to ACTION_VIEW.
      return null
    }

    // Stream the APK into the session while hashing it, so the committed bytes are the verified ones.
    try {
      installer.openSession(sid).use { session ->
        val md = MessageDigest.getInstance("SHA-256")
        var total = 0L
        p.file.inputStream().use { input ->
          session.openWrite("base.apk", 0, p.size).use { out ->
            val buf = ByteArray(1 shl 16)
            while (true) {
              val n = input.read(buf)
              if (n < 0) break
              md.update(buf, 0, n)
              out.write(buf, 0, n)
              total += n
            }
            out.flush()
            // The written bytes are synced before the size and hash check and the commit.
            session.fsync(out)
          }
        }
        // total counts the bytes actually read now, not the planned size, so a file that changed
        // after installPlan is caught; the hash covers exactly the bytes written into the session.
        if (total != p.size || NativeRelease.hex(md.digest()) != p.sha256) {
          // A size or hash mismatch demotes the file.
          e.demote()
          return err("hash")
        }

        // The result arrives at UpdStatusReceiver.
        val statusIntent = Intent(a, UpdStatusReceiver::class.java)
          .setAction(ACTION_STATUS).setPackage(a.packageName)
        // From API 31 a PendingIntent must state its mutability; it is mutable here so the
        // platform can add the status extras.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= 31) {
          PendingIntent.FLAG_MUTABLE  // the platform fills EXTRA_INTENT with the system-owned confirm
        } else {
          0
        }
        // The session id is the request code, so each session gets its own PendingIntent.
        val st = PendingIntent.getBroadcast(a, sid, statusIntent, flags)
        // activeSession is set before commit, so a status broadcast that arrives right after
        // commit already matches and is not dropped by onSessionStatus.
        activeSession = sid
        installState = "starting"
        installMsg = ""
        session.commit(st.intentSender)
        committed = true
        return ok(Jo().put("started", true).put("via", "session"))
      }
    } catch (_: IOException) {
      // An IOException returns io without latching viewFallback; only the other exceptions, which
      // return null, switch later installs to ACTION_VIEW.
      return err("io")
    } catch (_: Exception) {
      return null  // any other failure before commit: fall back to ACTION_VIEW
    } finally {
      // Every path that leaves without a commit (hash mismatch, IOException, any other exception)
      // abandons the session; abandon also clears activeSession only if it still holds this sid.
      if (!committed) abandon(a, sid)
    }
  }

  /**
   * The fallback route: the file's content URI over ACTION_VIEW, after the same size and hash re-check
   * the session route runs. The activity is started on main only if it is still the resumed one.
   */
  private fun installViaView(a: Context, act: Activity, e: UpdEngine, p: UpdEngine.Plan): UpdEngine.Reply {
    val md = MessageDigest.getInstance("SHA-256")
    p.file.inputStream().use { input ->
      val buf = ByteArray(1 shl 16)
      while (true) {
        val n = input.read(buf)
        if (n < 0) break
        md.update(buf, 0, n)
      }
    }
    // A size or hash mismatch demotes the file.
    if (p.file.length() != p.size || NativeRelease.hex(md.digest()) != p.sha256) {
      e.demote()
      return err("hash")
    }

    // The authority must match the FileProvider declared for this package.
    val uri = FileProvider.getUriForFile(a, "${a.packageName}.fileprovider", p.file)
    val i = Intent(Intent.ACTION_VIEW)
      .setDataAndType(uri, "application/vnd.android.package-archive")
      .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    if (!startFrom(act, i)) return err("background")
    // The view route gets no session status, so the state stays pending until clear, wipe or a
    // package replace.
    installState = "pending"
    installMsg = "view"
    return ok(Jo().put("started", true).put("via", "view"))
  }

  /**
   * Starts [i] from [act] on the main thread, only if [act] is still the resumed activity when main
   * runs the start. Waits at most 3 s; false when the activity was not started.
   */
  private fun startFrom(act: Activity, i: Intent): Boolean {
    val done = CompletableFuture<Boolean>()
    main.post {
      var ok = false
      try {
        // Re-checked on main: the activity may have paused between the worker's check and this
        // post running.
        if (resumedActivity() === act) {
          act.startActivity(i)
          ok = true
        }
      } catch (_: Exception) {
      }
      done.complete(ok)
    }
    return try {
      // At most 3 s; a timeout or failure reads as not started.
      done.get(3L, TimeUnit.SECONDS)
    } catch (_: Exception) {
      false
    }
  }

  /**
   * The session route's status. Only the current [activeSession] may move the state.
   * `STATUS_PENDING_USER_ACTION` starts the system confirm intent only while a MainActivity is resumed,
   * otherwise the session is abandoned (and the notification posted when in the background). Any failure
   * other than a user abort or a storage failure latches the view fallback, and every failure other than
   * an abort is reported to the engine.
   */
  @JvmStatic
  fun onSessionStatus(ctx: Context, intent: Intent) {
    val a = bind(ctx)
    val sid = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)
    // Statuses without a session id, or for any session other than the one committed last, are
    // ignored.
    if (sid == -1 || sid != activeSession) return
    // A missing status reads as STATUS_FAILURE.
    when (val st = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
      PackageInstaller.STATUS_PENDING_USER_ACTION -> {
        val confirm = try {
          if (Build.VERSION.SDK_INT >= 33) {
            intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
          } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
          }
        } catch (_: Throwable) {
          null
        }
        val act = resumedActivity()
        if (confirm == null || act == null) {
          // No confirmation reachable: drop the session. The file stays for the next apply.
          abandon(a, sid)
          installState = "aborted"
          installMsg = if (act == null) "background" else "no-intent"
          // The notification is posted only when no MainActivity is resumed.
          if (act == null) notifyReady(a, activeVersion)
        } else {
          // The system confirm dialog, started from our activity: strip any URI grant flags so the
          // received intent cannot carry our grants.
          confirm.flags = confirm.flags and (
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
              Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
          ).inv()
          try {
            act.startActivity(confirm)
            installState = "pending"
          } catch (_: Exception) {
            abandon(a, sid)
            installState = "failed"
            installMsg = "confirm"
          }
        }
      }
      PackageInstaller.STATUS_SUCCESS -> {
        installState = "ok"
        installMsg = ""
        activeSession = -1
      }
      PackageInstaller.STATUS_FAILURE_ABORTED -> {
        // The person declined the dialog.
        installState = "aborted"
        installMsg = "user"
        activeSession = -1
      }
      else -> {
        // Any other terminal status: the APK was not installed.
        installState = "failed"
        installMsg = "status $st"
        activeSession = -1
        // A storage failure says nothing about the session route itself.
        if (st != PackageInstaller.STATUS_FAILURE_STORAGE) viewFallback = true
        // Posted to the worker so the engine is touched on its own thread only.
        activeSha?.let { sha -> exec.execute { try { engine?.noteInstallFailure(sha) } catch (_: Throwable) {} } }
      }
    }
  }

  private fun abandon(a: Context, sid: Int) {
    try {
      a.packageManager.packageInstaller.abandonSession(sid)
    } catch (_: Throwable) {
    }
    if (activeSession == sid) activeSession = -1
  }

  /** The tracked foreground activity, or null when backgrounded/destroyed. */
  private fun resumedActivity(): Activity? {
    val a = resumed?.get() ?: return null
    return if (a.isFinishing || a.isDestroyed) null else a
  }

  // Replacing the activity's intent with ACTION_MAIN keeps a redelivered intent from replaying the tap;
  // the tap only counts with the current nonce.
  private fun consumeTap(act: Activity) {
    val i = act.intent ?: return
    if (i.action != ACTION_TAP) return
    val got = try {
      i.getStringExtra(EXTRA_NONCE)
    } catch (_: Throwable) {
      null
    }
    // The intent is replaced before the nonce check, so even a tap with a wrong or missing nonce
    // is consumed and cannot replay.
    act.intent = Intent(act, MainActivity::class.java).setAction(Intent.ACTION_MAIN)
    // With no nonce outstanding (none posted, cancelled or already used) a tap is ignored.
    val want = tapNonce ?: return
    // MessageDigest.isEqual compares in time that does not depend on where the bytes differ.
    if (got != null && MessageDigest.isEqual(got.toByteArray(Charsets.US_ASCII), want.toByteArray(Charsets.US_ASCII))) {
      // One-shot: the nonce is dropped on first match, so a second tap with it does nothing.
      tapNonce = null
      tapPending = true   // read once by the next status
    }
  }

  /**
   * Posts the "update ready" notification on the existing sync channel; skipped when that channel does
   * not exist. Every failure is swallowed.
   */
  private fun notifyReady(a: Context, version: String) {
    try {
      if (Build.VERSION.SDK_INT >= 26) {
        val nm = a.getSystemService(NotificationManager::class.java) ?: return
        // Below API 26 there are no channels, so the check applies only from 26 up.
        if (nm.getNotificationChannel(NOTIFY_CH) == null) return
      }
      // A fresh 16-byte nonce per post replaces the earlier one, so a tap from an older
      // notification no longer matches.
      val nb = ByteArray(16)
      SecureRandom().nextBytes(nb)
      val nonce = NativeRelease.hex(nb)
      tapNonce = nonce
      val i = Intent(a, MainActivity::class.java).setAction(ACTION_TAP).putExtra(EXTRA_NONCE, nonce)
      val pi =
        PendingIntent.getActivity(a, NOTIFY_ID, i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
      val n = NotificationCompat.Builder(a, NOTIFY_CH)
        .setSmallIcon(android.R.drawable.stat_sys_download_done)
        .setContentTitle("Обновление Aster $version готово к установке")
        .setContentText("Нажмите, чтобы установить")
        .setAutoCancel(true)
        .setOnlyAlertOnce(true)
        .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)  // content hidden on a locked screen
        .setContentIntent(pi)
        .build()
      NotificationManagerCompat.from(a).notify(NOTIFY_TAG, NOTIFY_ID, n)
    } catch (_: Throwable) {
    }
  }

  /** Cancels the notification and invalidates its nonce. */
  private fun cancelNotification(a: Context) {
    try {
      NotificationManagerCompat.from(a).cancel(NOTIFY_TAG, NOTIFY_ID)
    } catch (_: Throwable) {
    }
    // Cleared even when cancel throws, so a notification that survived cannot be honoured.
    tapNonce = null
  }

  // Deletes all updater state. The calling thread only sets the flag and waits: the worker drops
  // files/upd/ between work items, and if it does not finish within WIPE_WAIT_MS the directory is
  // deleted here.
  @JvmStatic
  fun wipe(ctx: Context) {
    val a = bind(ctx)
    val dir = File(a.filesDir, DIR)
    // The flag is set before the submit, so whichever runs first on the worker, a queued verb or
    // this task, applies the wipe.
    wipeRequested = true
    try {
      // The task waits behind queued and running verbs; on timeout the flag stays set, so the
      // worker still wipes when it gets there.
      exec.submit(Runnable { applyWipe(a) }).get(WIPE_WAIT_MS, TimeUnit.MILLISECONDS)
    } catch (_: Throwable) {
      deleteDir(dir)
    }
    // Abandon every installer session of ours (the bytes are being destroyed anyway).
    try {
      val installer = a.packageManager.packageInstaller
      for (s in installer.mySessions) {
        try {
          installer.abandonSession(s.sessionId)
        } catch (_: Throwable) {
        }
      }
    } catch (_: Throwable) {
    }
    cancelNotification(a)
    // All install tracking and both rate limits are reset, so the first install after a wipe is
    // not throttled.
    tapPending = false
    activeSession = -1
    activeSha = null
    activeVersion = ""
    installState = "idle"
    installMsg = ""
    viewFallback = false
    lastStartAt = 0L
    lastSettingsAt = 0L
  }

  private fun applyWipe(a: Context) {
    if (!wipeRequested) return
    // Cleared before the work, so a failing engine wipe is not retried on every verb.
    wipeRequested = false
    try {
      engine?.wipe()
    } catch (_: Throwable) {
    }
    deleteDir(File(a.filesDir, DIR))
  }

  private fun deleteDir(dir: File) {
    try {
      // Only direct entries are deleted; the directory itself goes only if it is then empty.
      dir.listFiles()?.forEach { it.delete() }
      dir.delete()
    } catch (_: Throwable) {
    }
  }

  /**
   * Called after this package was replaced: cancels the notification, resets the install status and
   * starts [AsterNetService]; then the engine handles the replace on the worker and [done] is called
   * afterwards — on every path, or at once if the submission is refused.
   */
  @JvmStatic
  fun onPackageReplaced(ctx: Context, done: () -> Unit) {
    val a = bind(ctx)
    // A tap from before the update must not replay.
    cancelNotification(a)
    installState = "idle"
    installMsg = ""
    try {
      AsterNetService.start(a)
    } catch (_: Throwable) {
    }
    try {
      exec.execute {
        try {
          engine(a).onPackageReplaced()
        } catch (_: Throwable) {
        }
        // done runs after the engine step even when it throws.
        done()
      }
    } catch (_: Throwable) {
      // Submission refused: done is still called exactly once.
      done()
    }
  }

  /**
   * Opens the directory read-only and fsyncs it, so a completed rename survives power loss.
   * Best-effort: any failure is ignored.
   */
  private fun fsyncDir(dir: File) {
    try {
      // A directory can only be opened read-only; fsync on that descriptor persists its entries.
      val fd = Os.open(dir.path, OsConstants.O_RDONLY, 0)
      try {
        Os.fsync(fd)
      } finally {
        Os.close(fd)
      }
    } catch (_: Throwable) {
    }
  }

  /**
   * The device facts for the engine. Package id, SDK level and ABI list are fixed for the process; the
   * installed version code and signer are read live on every call.
   */
  private class AndroidDevice(private val ctx: Context) : UpdDevice {
    override val appId: String = ctx.packageName
    override val sdkInt: Int = Build.VERSION.SDK_INT
    override val abis: List<String> = Build.SUPPORTED_ABIS.toList()

    override fun installedCode(): Long = codeOf(ctx.packageManager.getPackageInfo(ctx.packageName, 0))

    override fun installedSigner(): String? = try {
      val f = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES else {
        @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
      }
      signerOf(ctx.packageManager.getPackageInfo(ctx.packageName, f))
    } catch (_: Exception) {
      null
    }

    override fun freeBytes(): Long = ctx.filesDir.usableSpace

    /**
     * Seconds since the Unix epoch.
     */
    override fun nowUnix(): Long = System.currentTimeMillis() / 1000

    /**
     * Checks the downloaded APK through the platform's archive parser: the package name, the version
     * code (must equal the artifact's and exceed the installed one), minSdk against this device, and the
     * signers of both the archive and the installed app. Returns the rejection reason, or null.
     */
    override fun archiveCheck(apk: File, a: NativeRelease.Artifact): String? {
      @Suppress("DEPRECATION")
      val f = if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES or
        PackageManager.GET_SIGNATURES else PackageManager.GET_SIGNATURES
      val pi = try {
        ctx.packageManager.getPackageArchiveInfo(apk.path, f)
      } catch (_: Exception) {
        null
      } ?: return "archive"
      if (pi.packageName != ctx.packageName) return "archive"
      val code = codeOf(pi)
      // The archive code must equal the artifact's and exceed the installed one: installed 41,
      // artifact 42, archive 42 passes; archive 41 or 43 is rejected.
      if (a.code == null || code != a.code || code <= installedCode()) return "version"
      val arch = pi.applicationInfo ?: return "archive"
      if (arch.minSdkVersion > Build.VERSION.SDK_INT) return "archive"
      // Both the archive signer and the installed signer must pass androidSignerOk; missing or
      // multiple signers reject as signer.
      val signer = signerOf(pi) ?: return "signer"
      val current = installedSigner() ?: return "signer"
      if (!NativeRelease.androidSignerOk(a, sdkInt, signer)) return "signer"
      if (!NativeRelease.androidSignerOk(a, sdkInt, current)) return "signer"
      return null
    }
  }

  /**
   * Tracks the resumed MainActivity and consumes a notification tap when it resumes. Only the tracked
   * instance pausing or being destroyed clears it.
   */
  private object Lifecycle : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(a: Activity, b: Bundle?) {}
    override fun onActivityStarted(a: Activity) {}
    override fun onActivityResumed(a: Activity) {
      // Only MainActivity counts as resumed for installs and notifications.
      if (a !is MainActivity) return
      resumed = WeakReference(a)
      consumeTap(a)
    }
    override fun onActivityPaused(a: Activity) {
      // Only the tracked instance clears it, so an older activity pausing after a newer one
      // resumed does not clear the newer one.
      if (resumed?.get() === a) resumed = null
    }
    override fun onActivityStopped(a: Activity) {}
    override fun onActivitySaveInstanceState(a: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(a: Activity) {
      if (resumed?.get() === a) resumed = null
    }
  }

  private const val NOTIFY_CH = "aster_sync"  // the existing sync channel
  private const val NOTIFY_ID = 7719
  /**
   * The tag and id together name the notification; cancel uses the same pair.
   */
  private const val NOTIFY_TAG = "aster_upd"
  const val ACTION_TAP = "chat.aster.app.action.UPD_TAP"
  const val ACTION_STATUS = "chat.aster.app.action.UPD_STATUS"
  const val EXTRA_NONCE = "chat.aster.app.extra.UPD_NONCE"
}
