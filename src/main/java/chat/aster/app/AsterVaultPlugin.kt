/*
 * Bridges the web layer to the native vault: the ciphertext store, two key stores, quarantine
 * moves of the vault and native store files, a streamed document export, mail-watch settings and
 * an app-lock policy. Lifecycle hooks and the screen-off and user-present broadcasts feed
 * `LockPolicy`, and `act()` carries out each decision it returns by posting or cancelling
 * runnables on the main-thread handler. The lock methods also run on that thread through `onMain`.
 * Vault store and device-key work is serialized on the companion's "aster-vault" worker through
 * `run` and `devRun`, and key-store calls on "aster-ks" through `ksRun`. Export writes run on a
 * per-instance "aster-export" worker and are addressed by integer handles, and each worker wrapper
 * turns exceptions into rejection codes.
 */
package chat.aster.app

import android.app.Activity
import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import android.os.SystemClock
import android.provider.DocumentsContract
import android.provider.Settings
import android.util.Base64
import android.view.View
import androidx.activity.result.ActivityResult
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

// Largest integer a JS number holds exactly (2^53 - 1).
private const val MAX_SAFE = 9.007199254740991E15

/** Native side of the local vault: the ciphertext store, the key stores,
 *  quarantine moves, the streamed export and the lock policy wiring.
 *  Disk and key-store work runs on dedicated single-thread workers, and
 *  every call is settled (resolved or rejected) on every path. */
@CapacitorPlugin(name = "AsterVault")
class AsterVaultPlugin : Plugin() {

    /**
     * Both receivers share one try block. If the screen-off registration succeeds and the
     * user-present one throws, `screenRx` is set and `backRx` stays null, and `handleOnDestroy`
     * handles either state.
     */
    override fun load() {
        // SCREEN_OFF feeds the lock policy; USER_PRESENT signals the
        // user is back. Both register on the application context and are
        // unregistered in handleOnDestroy.
        try {
            // Posting to `main` keeps every policy call on the main looper, which is the same
            // thread the `bgTimer` and `fallback` runnables run on.
            val b = object : BroadcastReceiver() {
                override fun onReceive(ctx: Context?, intent: Intent?) {
                    main.post { act(policy.onScreenOff()) }
                }
            }
            // Registering on the application context matters because `unregisterReceiver` must be
            // called on the same Context object the receiver was registered on, and
            // `handleOnDestroy` uses `applicationContext` again.
            val app = context.applicationContext
            val f = IntentFilter(Intent.ACTION_SCREEN_OFF)
            // The three-argument overload with `RECEIVER_NOT_EXPORTED` is used from API 33 on.
            // Older levels take the two-argument form.
            if (Build.VERSION.SDK_INT >= 33) {
                app.registerReceiver(b, f, Context.RECEIVER_NOT_EXPORTED)
            } else {
                app.registerReceiver(b, f)
            }
            // The receiver is kept so that `handleOnDestroy` can unregister it.
            screenRx = b
            val br = object : BroadcastReceiver() {
                override fun onReceive(ctx: Context?, intent: Intent?) {
                    main.post { back() }
                }
            }
            val bf = IntentFilter(Intent.ACTION_USER_PRESENT)
            if (Build.VERSION.SDK_INT >= 33) {
                app.registerReceiver(br, bf, Context.RECEIVER_NOT_EXPORTED)
            } else {
                app.registerReceiver(br, bf)
            }
            backRx = br
        } catch (_: Throwable) {}
    }

    /**
     * The policy is told whether the screen is on and whether `AsterNetService` recorded exactly
     * "fg". A service state of "fg-denied" or "destroyed" is passed as false.
     */
    override fun handleOnStop() {
        MailWatch.background(context, true)
        act(policy.onStop(interactive(), AsterNetService.state == "fg"))
    }

    /**
     * On return to the foreground, mail watch leaves background mode before the policy sees the
     * current screen and keyguard state.
     */
    override fun handleOnStart() {
        MailWatch.background(context, false)
        act(policy.onStart(interactive(), keyguard()))
    }

    override fun handleOnDestroy() {
        // Each receiver is unregistered in its own try, so a failure on the first one does not
        // skip the second.
        try { screenRx?.let { context.applicationContext.unregisterReceiver(it) } } catch (_: Throwable) {}
        screenRx = null
        try { backRx?.let { context.applicationContext.unregisterReceiver(it) } } catch (_: Throwable) {}
        backRx = null
        // Both runnables are removed so that no policy decision runs after the plugin is gone.
        main.removeCallbacks(bgTimer)
        main.removeCallbacks(fallback)
        // If the policy is armed or already locking, the native store is locked directly here,
        // because no timer or page acknowledgement will follow.
        if (policy.armed || policy.locking) try { YggStore.lock() } catch (_: Throwable) {}
        MailWatch.pageGone(context)
    }

    /**
     * A resume goes through the same gate as the USER_PRESENT broadcast.
     */
    override fun handleOnResume() = back()

    /** The user is back in front of the app: only when not marked away,
     *  the screen is on and the keyguard is down, tell the policy and the
     *  page. */
    private fun back() {
        // Example: the screen is on but the keyguard is still showing, so nothing happens. The
        // USER_PRESENT broadcast sent after unlocking calls `back()` again and then passes this
        // check.
        if (policy.away || !interactive() || keyguard()) return
        policy.present()
        try { bridge.triggerWindowJSEvent("asterback") }
        catch (_: Throwable) {}
    }

    private var screenRx: BroadcastReceiver? = null
    private var backRx: BroadcastReceiver? = null

    /**
     * Defaults to true when the PowerManager is missing or throws, so the user counts as present
     * rather than away.
     */
    private fun interactive(): Boolean = try {
        context.getSystemService(PowerManager::class.java)?.isInteractive ?: true
    } catch (_: Throwable) { true }

    // Applies one decision of the lock policy on the main thread.
    private fun act(a: LockPolicy.Act) {
        // Each `Act` kind maps to one handler action. `NONE` does nothing. `CANCEL` drops the
        // pending background timer.
        when (a.kind) {
            LockPolicy.Kind.NONE -> {}
            LockPolicy.Kind.CANCEL -> main.removeCallbacks(bgTimer)
            // Any pending `bgTimer` is replaced rather than stacked. A negative delay is clamped
            // to zero and runs on the next loop pass.
            LockPolicy.Kind.SCHEDULE -> {
                main.removeCallbacks(bgTimer)
                main.postDelayed(bgTimer, a.ms.coerceAtLeast(0))
            }
            // `FALLBACK` re-arms only the fallback runnable and leaves `bgTimer` as it is.
            LockPolicy.Kind.FALLBACK -> {
                main.removeCallbacks(fallback)
                main.postDelayed(fallback, a.ms.coerceAtLeast(0L))
            }
            // The WebView is hidden and the page is sent an "asterlock" event carrying `a.why`.
            // The page is then given `a.ms` to acknowledge through `lockAck` before `fallback`
            // asks the policy again.
            LockPolicy.Kind.LOCK_NOW -> {
                main.removeCallbacks(bgTimer)
                // hide the page first, then ask it to lock itself; the
                // fallback fires if it does not acknowledge in time
                setWebVisible(false)
                MailWatch.pageGone(context)
                try { bridge.triggerWindowJSEvent("asterlock", "{\"why\":\"${a.why}\"}") }
                catch (_: Throwable) {}
                main.removeCallbacks(fallback)
                main.postDelayed(fallback, a.ms)
                mark("lock ${a.why}")
            }
            // `FORCE` does not wait for the page: it locks the native store, marks the page gone
            // and reloads the bridge.
            LockPolicy.Kind.FORCE -> {
                try { YggStore.lock() } catch (_: Throwable) {}
                MailWatch.pageGone(context)
                try { bridge.reload() } catch (_: Throwable) {}
                mark("lock FORCE")
            }
        }
    }

    /**
     * All timers and lock methods use this main-looper handler.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * The policy reads time from `elapsedRealtime`, so changes to the wall clock cannot shorten or
     * stretch its grace periods.
     */
    private val policy = LockPolicy { SystemClock.elapsedRealtime() }
    /**
     * These runnables are fixed instances because `removeCallbacks` matches by identity. A fresh
     * lambda at each post could never be cancelled.
     */
    private val bgTimer = Runnable { act(policy.onTimer()) }
    private val fallback = Runnable { act(policy.onFallback()) }

    /** Shows or hides the WebView. */
    private fun setWebVisible(on: Boolean) {
        // `INVISIBLE` hides the content but keeps the view's layout.
        try { bridge?.webView?.visibility = if (on) View.VISIBLE else View.INVISIBLE }
        catch (_: Throwable) {}
    }

    /** Runs a lock call on the main thread; any fault rejects the call
     *  instead of leaving the JS await pending. */
    private fun onMain(call: PluginCall, body: () -> Unit) {
        // Only exceptions thrown by `body` are caught here. `body` itself is responsible for
        // resolving the call on success.
        main.post {
            try { body() } catch (t: Throwable) { call.reject("lock: ${cls(t)}", "io") }
        }
    }

    @PluginMethod
    fun lockState(call: PluginCall) {
        // The arguments are read on the calling thread before the hop to main. `graceMs` takes any
        // JS number, truncated by `toLong`, and falls back to `LockPolicy.GRACE_MS` when absent or
        // non-numeric.
        val on = call.getBoolean("armed", false) == true
        val grace = (call.data.opt("graceMs") as? Number)?.toLong() ?: LockPolicy.GRACE_MS
        val screen = call.getBoolean("screen", false) == true
        val doc = call.getString("doc")
        onMain(call) {
            // The screen-only flag is changed only when arming. A disarm leaves the previous value
            // in place.
            if (on) policy.screenOnly = screen
            // This is read before `setArmed`, so the "lock done" mark below fires only when this
            // call ends a lock that was already in progress.
            val wasLocking = policy.locking
            if (!on) MailWatch.onDisarm(context, doc)
            val a = policy.setArmed(on, grace, interactive(), doc)
            // After a disarm that leaves no lock in progress, the fallback is cancelled and the
            // page is shown again, undoing a hide done by `LOCK_NOW`.
            if (!on && !policy.locking) {
                main.removeCallbacks(fallback)
                setWebVisible(true)
            }
            // an immediate lock is reported back as lockNow for the page
            // to carry out; only the fallback is armed here
            val deferred = a.kind == LockPolicy.Kind.LOCK_NOW
            // An immediate lock is not carried out natively. Both timers are cleared and only the
            // fallback is armed, and the page receives `lockNow: true` and performs the lock
            // itself.
            if (deferred) {
                main.removeCallbacks(bgTimer)
                main.removeCallbacks(fallback)
                main.postDelayed(fallback, a.ms)
            } else {
                act(a)
            }
            if (wasLocking && !policy.locking) mark("lock done")
            call.resolve(JSObject().put("lockNow", deferred))
        }
    }

    // ── periodic mail watch

    @PluginMethod
    fun watchSet(call: PluginCall) {
        val cfg = call.getString("cfg")
        // `cfg` is capped at 400,000 characters. `MailWatch.set` runs on the calling thread, not
        // on a worker.
        if (cfg == null || cfg.length > 400_000) return call.reject("watch: arg", "arg")
        // `live` defaults to true when the argument is absent.
        val live = call.getBoolean("live", true) == true
        val doc = call.getString("doc")
        try {
            MailWatch.set(context, cfg, live, doc)
            call.resolve()
        } catch (t: Throwable) { call.reject("watch: ${cls(t)}", "arg") }
    }

    @PluginMethod
    fun watchClear(call: PluginCall) {
        // Clears the mail-watch state and resolves, with no result value.
        MailWatch.wipe()
        call.resolve()
    }

    // ── battery optimization and notification state for the settings row

    @PluginMethod
    fun batteryState(call: PluginCall) {
        // Without a PowerManager, the reply reports `ignoring` as false but still includes the
        // notification permission and watch state.
        val pm = context.getSystemService(PowerManager::class.java) ?: return call.resolve(
            JSObject().put("ignoring", false).put("notify", Notif.granted(context)).put("watch", MailWatch.state)
        )
        // A failing check is reported as not ignoring battery optimizations.
        val ign = try { pm.isIgnoringBatteryOptimizations(context.packageName) } catch (_: Throwable) { false }
        call.resolve(JSObject().put("ignoring", ign).put("notify", Notif.granted(context))
            .put("watch", MailWatch.state))
    }

    @PluginMethod
    fun batteryOpt(call: PluginCall) {
        // Starting an activity is done on the main thread. When `activity` is null, the safe call
        // starts nothing and the call still resolves.
        main.post {
            try {
                // The `package:` URI targets this app's own exemption dialog.
                val intent = Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:${context.packageName}")
                )
                activity?.startActivity(intent)
                call.resolve()
            } catch (t: Throwable) {
                // fall back to the list of all apps
                try {
                    // If the fallback also fails, the rejection names the class of the first
                    // failure, `t`, not of `t2`.
                    activity?.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                    call.resolve()
                } catch (t2: Throwable) { call.reject("battery: ${cls(t)}", "io") }
            }
        }
    }

    @PluginMethod
    fun lockHold(call: PluginCall) {
        // `ms` falls back to `LockPolicy.HOLD_MAX` when absent or non-numeric.
        val ms = (call.data.opt("ms") as? Number)?.toLong() ?: LockPolicy.HOLD_MAX
        onMain(call) {
            policy.hold(ms)
            call.resolve()
        }
    }

    @PluginMethod
    fun lockDefer(call: PluginCall) {
        // A missing `why` becomes an empty string and `on` defaults to false. The `Act` returned
        // by `defer` is applied the same way as a lifecycle decision.
        val why = call.getString("why") ?: ""
        val on = call.getBoolean("on", false) == true
        val doc = call.getString("doc")
        onMain(call) {
            act(policy.defer(why, on, doc))
            call.resolve()
        }
    }

    @PluginMethod
    fun lockAck(call: PluginCall) {
        onMain(call) {
            // The page acknowledges a lock it was asked to perform, and whatever `Act` the policy
            // returns for that acknowledgement is carried out.
            act(policy.ack())
            call.resolve()
        }
    }

    @PluginMethod
    fun lockKeep(call: PluginCall) {
        val doc = call.getString("doc")
        onMain(call) {
            // When the policy keeps the session, the pending fallback is cancelled and the hidden
            // WebView is shown again. The result is sent back as `kept`.
            val k = policy.keep(doc)
            if (k) { main.removeCallbacks(fallback); setWebVisible(true); mark("lock kept") }
            call.resolve(JSObject().put("kept", k))
        }
    }

    @PluginMethod
    fun lockAway(call: PluginCall) {
        onMain(call) {
            // Uses the same three away conditions as `back()`, but without firing the "asterback"
            // event. `present()` is called only when the user is not away.
            val away = policy.away || !interactive() || keyguard()
            if (!away) policy.present()
            call.resolve(JSObject().put("away", away))
        }
    }

    /**
     * Reports unlocked when the KeyguardManager is missing or throws.
     */
    private fun keyguard(): Boolean = try {
        context.getSystemService(KeyguardManager::class.java)?.isKeyguardLocked == true
    } catch (_: Throwable) { false }

    companion object {
        /**
         * One store per process, shared by every plugin instance. It is created by `store()` under
         * double-checked locking.
         */
        @Volatile private var store: VaultStore? = null

        // Key-store calls block, so they run on their own worker rather
        // than the vault `exec` worker.
        val ks: VaultKs by lazy { VaultKs(AndroidKsBackend()) }
        /**
         * A daemon thread, so an idle key-store worker does not keep the process from exiting.
         */
        private val ksExec = Executors.newSingleThreadExecutor { r ->
            Thread(r, "aster-ks").apply { isDaemon = true }
        }
        /** Random tag of this process, returned with key-store replies. */
        val proc: String by lazy {
            // Created once per process, on first use, from 8 random bytes. Every key-store and
            // device-key reply carries it, so two replies with different values came from
            // different processes.
            val b = ByteArray(8); java.security.SecureRandom().nextBytes(b); VaultKs.hex(b)
        }
        @Volatile private var devKs: DevKs? = null
        /**
         * The single vault worker: store reads and writes, quarantine moves and device-key work
         * all run one after another here.
         */
        private val exec = Executors.newSingleThreadExecutor { r ->
            Thread(r, "aster-vault").apply { isDaemon = true }
        }

        /**
         * Double-checked creation: the volatile read skips the lock once the instance exists, and
         * the second check inside `synchronized` stops two threads from each building one.
         */
        fun devks(ctx: Context): DevKs {
            return devKs ?: synchronized(this) {
                devKs ?: DevKs(AndroidDevBackend(ctx.applicationContext), VaultStore.AndroidIo()).also { devKs = it }
            }
        }

        /**
         * The live vault directory sits under `filesDir`, at `VaultStore.DIR`.
         */
        private fun vdir(ctx: Context): File = File(ctx.applicationContext.filesDir, VaultStore.DIR)

        /**
         * The live vault directory plus every `vault.lost.*` quarantine. `ygg.lost.*` directories
         * are not included.
         */
        private fun devDirs(ctx: Context): List<File> = listOf(vdir(ctx)) + quarantines(ctx)

        // vault.lost.* dirs, plus ygg.lost.* when withYgg is set
        private fun quarantines(ctx: Context, withYgg: Boolean = false): List<File> =
            ctx.applicationContext.filesDir.listFiles { f ->
                f.isDirectory && (f.name.startsWith("vault.lost.") || withYgg && f.name.startsWith("ygg.lost."))
            }?.toList() ?: emptyList()

        /**
         * Wipes the device keys tied to the live vault and its quarantines. Any failure is
         * ignored.
         */
        private fun devWipe(ctx: Context) { try { devks(ctx).wipe(devDirs(ctx)) } catch (_: Throwable) {} }

        /**
         * Runs on the caller's thread. Each step is wrapped on its own, so one failure does not
         * skip the rest: mail watch, the store contents, the device keys, every quarantine
         * including `ygg.lost.*`, and then all key-store entries.
         */
        @JvmStatic
        fun wipe(ctx: Context) {
            MailWatch.wipe()
            try { store(ctx).clear() } catch (_: Throwable) {}
            devWipe(ctx)
            try { for (o in quarantines(ctx, true)) o.deleteRecursively() } catch (_: Throwable) {}
            try { ks.drop("all", emptySet()) } catch (_: Throwable) {}
        }

        fun store(ctx: Context): VaultStore = store ?: synchronized(this) {
            // Same double-checked pattern as `devks`, pointing at the live vault directory.
            store ?: VaultStore(File(ctx.applicationContext.filesDir, VaultStore.DIR), VaultStore.AndroidIo()).also { store = it }
        }

        /** Moves the native store files into dst; on failure the files
         *  already moved are put back and the error is rethrown. */
        @Throws(IOException::class)
        private fun nativeOut(ctx: Context, dst: File) {
            // The native store is locked before its files are renamed away.
            try { YggStore.lock() } catch (_: Throwable) {}
            // This records each (original, moved) pair so a failure can undo exactly the moves
            // already done.
            val moved = ArrayList<Pair<File, File>>()
            try {
                for (f in YggStore.storeFiles(ctx)) {
                    if (f.exists()) {
                        // `dst` is created only when at least one store file exists. If none
                        // exist, nothing is moved and no directory is left behind.
                        if (!dst.isDirectory && !dst.mkdirs()) throw IOException("mkdir")
                        val t = File(dst, f.name)
                        if (!f.renameTo(t)) throw IOException("rename ${f.name}")
                        moved.add(f to t)
                    }
                }
            } catch (e: IOException) {
                // Undo runs newest move first, and the results of the renames are not checked.
                // `dst.delete()` removes the directory only if it ended up empty.
                for ((f, t) in moved.asReversed()) t.renameTo(f)
                dst.delete()
                throw e
            }
        }

        /** Moves the native store files found in src back into place and
         *  removes src. */
        @Throws(IOException::class)
        private fun nativeIn(ctx: Context, src: File) {
            // A missing source is a no-op. Store files absent from `src` leave the live file of
            // the same name untouched.
            if (!src.isDirectory) return
            for (f in YggStore.storeFiles(ctx)) {
                val q = File(src, f.name)
                // On a failed rename, the files already moved back stay in place and `src` is not
                // deleted.
                if (q.exists() && !q.renameTo(f)) throw IOException("rename back ${f.name}")
            }
            src.deleteRecursively()
        }
    }

    // ── vault keystore ──

    @PluginMethod
    fun ksCreate(call: PluginCall) {
        // The kind defaults to "vault". The reply carries the new key's id, its check value and
        // its level.
        val kind = call.getString("kind") ?: "vault"
        ksRun(call) {
            val c = ks.create(kind)
            mark("ks create ${c.lvl}")
            call.resolve(JSObject().put("id", c.id).put("kcv", c.kcv).put("lvl", c.lvl))
        }
    }

    @PluginMethod
    fun ksMix(call: PluginCall) {
        val id = call.getString("id") ?: ""
        val kcv = call.getString("kcv") ?: ""
        // Input that is not valid Base64 makes `decode` throw, which becomes null and a rejection
        // with code "arg".
        val inp: ByteArray? = try { Base64.decode(call.getString("input") ?: "", Base64.NO_WRAP) } catch (_: Throwable) { null }
        if (inp == null) return call.reject("ks: arg", "arg")
        ksRun(call) {
            val t0 = SystemClock.elapsedRealtime()
            // The input is zeroed even when `mix` throws. The output is zeroed after `resolve` has
            // already copied it into a Base64 string.
            val out = try { ks.mix(id, kcv, inp) } finally { inp.fill(0) }
            try { call.resolve(JSObject().put("out", Base64.encodeToString(out, Base64.NO_WRAP))) }
            finally { out.fill(0) }
            // The timing is marked only when `mix` and `resolve` both complete.
            mark("ks_mix_ms ${SystemClock.elapsedRealtime() - t0}")
        }
    }

    @PluginMethod
    fun ksProbe(call: PluginCall) {
        val id = call.getString("id") ?: ""
        val kcv = call.getString("kcv") ?: ""
        ksRun(call) {
            val p = ks.probe(id, kcv)
            // A successful probe leaves no diag mark, so the log records only the states that are
            // not "ok".
            if (p.state != "ok") mark("ks probe ${p.state}")
            // A null level is sent as JSON null rather than omitted.
            call.resolve(JSObject().put("state", p.state).put("lvl", p.lvl ?: JSONObject.NULL).put("proc", proc))
        }
    }

    @PluginMethod
    fun ksDrop(call: PluginCall) {
        val kind = call.getString("kind") ?: ""
        // a malformed keep list rejects rather than dropping everything
        val keep: Set<String> = try {
            val a = call.getArray("keep")
            // An element that cannot be read as a string throws, and the catch rejects the whole
            // call.
            if (a == null) emptySet() else HashSet<String>().apply { for (i in 0 until a.length()) add(a.getString(i)) }
        } catch (_: Throwable) { return call.reject("ks: arg", "arg") }
        // Only "vault" and "panic" are accepted from JS. Dropping "all" happens only through the
        // companion `wipe`.
        if (kind != "vault" && kind != "panic") return call.reject("ks: arg", "arg")
        ksRun(call) { call.resolve(JSObject().put("n", ks.drop(kind, keep))) }
    }

    @PluginMethod
    fun ksWipe(call: PluginCall) {
        // clears the device keys and quarantines, then drops both
        // key kinds on the ks worker
        devRun(call) { _ ->
            devWipe(context)
            // This removes `ygg.lost.*` directories as well as vault quarantines.
            try { for (o in quarantines(context, true)) o.deleteRecursively() } catch (_: Throwable) {}
            // The key drops are queued on the ks worker from inside the vault worker, so the
            // device wipe above has finished first. The call is resolved or rejected by `ksRun`.
            ksRun(call) { ks.drop("vault", emptySet()); ks.drop("panic", emptySet()); call.resolve() }
        }
    }

    @PluginMethod
    fun devOpen(call: PluginCall) {
        // A timestamp selects the matching `vault.lost.<ts>` directory.
        val ts = (call.data.opt("ts") as? Number)?.toLong()     // absent = the live vault
        devRun(call) { d ->
            val o = d.open(devDir(ts))
            // Cleanup through `gc` runs only after a successful open, over the live vault and
            // every quarantine. Any other state is marked instead.
            if (o.state == "ok") d.gc(devDirs(context)) else mark("dev open ${o.state}")
            val r = devReply(o.state, o.key, d)
            // The secret is added to the reply as Base64 and then zeroed, even if the `put`
            // throws.
            o.secret?.let { try { r.put("secret", Base64.encodeToString(it, Base64.NO_WRAP)) } finally { it.fill(0) } }
            call.resolve(r)
        }
    }

    @PluginMethod
    fun devProbe(call: PluginCall) {
        val ts = (call.data.opt("ts") as? Number)?.toLong()
        devRun(call) { d ->
            val o = d.open(devDir(ts), false)
            // Same reply shape as `devOpen`, but no secret is ever added.
            call.resolve(devReply(o.state, o.key, d))
        }
    }

    @PluginMethod
    fun devSeal(call: PluginCall) {
        val sec: ByteArray? = try { Base64.decode(call.getString("secret") ?: "", Base64.NO_WRAP) } catch (_: Throwable) { null }
        // The secret must decode to exactly 32 bytes. A wrongly sized buffer is zeroed before the
        // rejection.
        if (sec == null || sec.size != 32) { sec?.fill(0); return call.reject("devks: arg", "arg") }
        val expect = call.getString("expectId") ?: ""
        // `udr` defaults to true, while both require flags default to false.
        val udr = call.getBoolean("udr", true) == true
        val reqUdr = call.getBoolean("requireUdr", false) == true
        val reqSb = call.getBoolean("requireSb", false) == true
        val ts = (call.data.opt("ts") as? Number)?.toLong()     // absent = the live vault
        devRun(call) { d ->
            try {
                // For a null `ts`, this is the live vault directory, which is not checked for
                // existence here.
                val dir = devDir(ts)
                // a quarantine dir must already exist
                if (ts != null && !dir.isDirectory) throw DevKs.Err("arg")
                val k = d.seal(dir, sec, expect, udr, reqUdr, reqSb)
                // The mark appends " q" when the key was sealed into a quarantine directory.
                mark("dev seal ${k.lvl} udr=${k.udr}${if (ts != null) " q" else ""}")
                // The secret is zeroed by the `finally`, whether sealing succeeds or throws.
                call.resolve(devReply("ok", k, d))
            } finally { sec.fill(0) }
        }
    }

    private fun devDir(ts: Long?): File =
        if (ts == null) vdir(context) else File(context.applicationContext.filesDir, "vault.lost.$ts")

    /**
     * With no key, the reply has an empty id, a null level and `udr` false. The device
     * capabilities, the SDK level and `proc` are always included.
     */
    private fun devReply(state: String, k: DevKs.Key?, d: DevKs): JSObject =
        JSObject()
            .put("state", state)
            .put("id", k?.id ?: "")
            .put("lvl", k?.lvl ?: JSONObject.NULL)
            .put("udr", k?.udr == true)
            .put("canUdr", d.canUdr())
            .put("hasSb", d.hasSb())
            .put("sdk", Build.VERSION.SDK_INT)
            .put("proc", proc)

    /**
     * A `DevKs.Err` passes its own code through. Any other throwable is marked and rejected as
     * "busy", as is a task the executor refuses.
     */
    private fun devRun(call: PluginCall, body: (DevKs) -> Unit) {
        try {
            exec.execute {
                try { body(devks(context)) }
                catch (e: DevKs.Err) { call.reject("devks: ${e.code}", e.code) }
                catch (t: Throwable) { mark("devks FAIL ${cls(t)}"); call.reject("devks: ${cls(t)}", "busy") }
            }
        } catch (t: Throwable) { call.reject("devks: not scheduled", "busy") }
    }

    // ── quarantine: move the vault dir and the native store files aside
    //    under a timestamped name instead of erasing them. The native
    //    files move first; if the vault rename then fails they are moved
    //    back. An optional string is written into the quarantined vault.
    @PluginMethod
    fun vaultQuarantine(call: PluginCall) {
        val data = call.getString("data")
        // `data` is read before the hop to the worker. A null value means nothing is written into
        // the quarantine.
        run(call, "quarantine") { s ->
            val ts = System.currentTimeMillis()
            // The vault directory and the native directory share one millisecond timestamp, which
            // pairs them for a later un-quarantine.
            val ctx  = context.applicationContext
            val dst  = File(ctx.filesDir, "vault.lost.$ts")
            val ndst = File(ctx.filesDir, "ygg.lost.$ts")
            val src = vdir(ctx)
            // If the live vault directory does not exist, only the native files move and the call
            // still resolves with the timestamp.
            nativeOut(context, ndst)
            if (src.isDirectory && !src.renameTo(dst)) {
                try { nativeIn(context, ndst) } catch (_: Throwable) {}
                throw IOException("rename")
            }
            s.invalidate()
            // A separate `VaultStore` writes into the quarantined directory, with no expected
            // version. The shared store is not involved.
            if (data != null) VaultStore(dst, VaultStore.AndroidIo()).write(data.toByteArray(Charsets.UTF_8), null)
            call.resolve(JSObject().put("ts", ts))
        }
    }

    @PluginMethod
    fun vaultQuarantineList(call: PluginCall) {
        run(call, "qlist") { _ ->
            val a = JSArray()
            // Directory names whose suffix is not a number are skipped. Timestamps are returned in
            // ascending order.
            quarantines(context).mapNotNull { it.name.removePrefix("vault.lost.").toLongOrNull() }
                .sorted().forEach { a.put(it) }
            call.resolve(JSObject().put("ts", a))
        }
    }

    // ── un-quarantine: move a quarantined set back to the live path. A
    //    non-empty live vault is first moved aside under a fresh
    //    quarantine timestamp, which is returned; otherwise the live
    //    vault and native files are deleted.
    @PluginMethod
    fun vaultUnquarantine(call: PluginCall) {
        // `ts` is required and must be a JS number. A fractional value is truncated by `toLong`.
        val ts = (call.data.opt("ts") as? Number)?.toLong()
            ?: return call.reject("vault: ts", "arg")
        run(call, "unquarantine") { s ->
            val ctx = context.applicationContext
            val dst = File(ctx.filesDir, "vault.lost.$ts")
            val cur = vdir(ctx)
            // An unknown timestamp throws and is rejected with code "io" by `run`.
            if (!dst.isDirectory) throw IOException("no quarantine $ts")
            var swapped: Long? = null
            if (cur.isDirectory && cur.list()?.isNotEmpty() == true) {
                // The new name is at least `ts + 1`. Example: with `ts` 1000 and a clock reading
                // 900, the current vault becomes `vault.lost.1001`.
                val next = maxOf(System.currentTimeMillis(), ts + 1)
                val cd = File(ctx.filesDir, "vault.lost.$next")
                if (!cur.renameTo(cd)) throw IOException("rename cur")
                // If moving the native files fails, the live directory is renamed back before the
                // error propagates.
                try { nativeOut(context, File(ctx.filesDir, "ygg.lost.$next")) }
                catch (e: IOException) { cd.renameTo(cur); throw e }
                swapped = next
            } else {
                // An empty or missing live vault is discarded rather than quarantined. The native
                // store files are deleted after the store is locked.
                cur.deleteRecursively()
                try { YggStore.lock() } catch (_: Throwable) {}
                for (f in YggStore.storeFiles(context)) f.delete()
            }
            // A missing `ygg.lost.<ts>` is a no-op, so the vault is restored without native files.
            nativeIn(context, File(ctx.filesDir, "ygg.lost.$ts"))
            if (!dst.renameTo(cur)) throw IOException("rename q")
            s.invalidate()
            // The reply gives the timestamp the previous live vault was moved to, or null if it
            // was discarded.
            call.resolve(JSObject().put("ts", swapped ?: JSONObject.NULL))
        }
    }

    // ── streamed export: the user picks a document through the Storage
    //    Access Framework (ACTION_CREATE_DOCUMENT); JS then writes it in
    //    base64 chunks through a numeric handle and closes or aborts it.

    private class Export(val uri: Uri, val out: java.io.OutputStream,
                         val fos: FileOutputStream?, val pfd: ParcelFileDescriptor?)
    /**
     * Every read and write of `exports` and `exportSeq` is inside `synchronized(exports)`. Handles
     * start at 1 and belong to this plugin instance.
     */
    private val exports = HashMap<Int, Export>()
    private var exportSeq = 0
    private val exportExec: ExecutorService by lazy {
        Executors.newSingleThreadExecutor { r ->
            Thread(r, "aster-export").apply { isDaemon = true }
        }
    }

    @PluginMethod
    fun exportOpen(call: PluginCall) {
        // The suggested file name is capped at 120 characters. The MIME type defaults to
        // `application/octet-stream`.
        val name = (call.getString("name") ?: "aster-account").take(120)
        val i = Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(call.getString("mime") ?: "application/octet-stream")
            .putExtra(Intent.EXTRA_TITLE, name)
        // the lock policy is told the picker is open
        onMain(call) {
            // The policy is told the picker is open before it launches. This is undone right away
            // if the launch throws.
            policy.picker(true)
            try { startActivityForResult(call, i, "exportPicked") }
            catch (t: Throwable) { policy.picker(false); call.reject("export: no picker", "io") }
        }
    }

    @ActivityCallback
    private fun exportPicked(call: PluginCall?, result: ActivityResult) {
        // The picker flag is cleared before the null check, so it resets even when no call can be
        // answered.
        policy.picker(false)
        if (call == null) return
        // the call was saved for the activity result; release it here
        bridge.releaseCall(call)
        val uri = result.data?.data
        // A cancelled picker and a result without a URI are both rejected with code "cancel".
        if (result.resultCode != Activity.RESULT_OK || uri == null)
            return call.reject("export: cancelled", "cancel")
        exportExec.execute {
            try {
                // "wt" = write + truncate; prefer a file descriptor so the
                // close can sync it, else fall back to a plain stream
                val cr = context.contentResolver
                // If no file descriptor can be opened, a plain output stream is used instead, and
                // that export gets no disk sync when it closes.
                val pfd = try { cr.openFileDescriptor(uri, "wt") } catch (_: Throwable) { null }
                val exp = if (pfd != null) {
                    val fos = FileOutputStream(pfd.fileDescriptor)
                    Export(uri, fos, fos, pfd)
                } else {
                    val os = cr.openOutputStream(uri, "wt") ?: throw IOException("no stream")
                    Export(uri, os, null, null)
                }
                // The counter is incremented and the handle stored under one lock, so two
                // concurrent opens cannot receive the same handle.
                val h = synchronized(exports) {
                    exportSeq++
                    exports[exportSeq] = exp
                    exportSeq
                }
                call.resolve(JSObject().put("h", h))
            } catch (t: Throwable) { call.reject("export: open ${cls(t)}", "io") }
        }
    }

    @PluginMethod
    fun exportWrite(call: PluginCall) {
        // A missing handle becomes -1, which never matches because handles start at 1. It is
        // rejected as "handle".
        val h = call.getInt("h") ?: -1
        val b64 = call.getString("data") ?: ""
        exportExec.execute {
            try {
                val e = synchronized(exports) { exports[h] }
                    ?: throw IOException("handle")
                // Chunks are appended in the order they were queued, because the single export
                // worker runs them one at a time.
                e.out.write(Base64.decode(b64, Base64.NO_WRAP))
                call.resolve()
            } catch (t: Throwable) { call.reject("export: write ${cls(t)}", "io") }
        }
    }

    @PluginMethod
    fun exportClose(call: PluginCall) {
        val h = call.getInt("h") ?: -1
        exportExec.execute {
            // The handle is removed before the stream is closed, so it cannot be written to after
            // close. An unknown handle is rejected with code "arg".
            val e = synchronized(exports) { exports.remove(h) }
                ?: return@execute call.reject("export: handle", "arg")
            try {
                // Order of the close: flush the stream, sync the descriptor where there is one,
                // close the stream, then close the parcel descriptor. A failed sync is ignored.
                e.out.flush()
                // sync to disk where a file descriptor is available
                try { e.fos?.fd?.sync() } catch (_: Throwable) {}
                e.out.close()
                e.pfd?.close()
                call.resolve()
            } catch (t: Throwable) { call.reject("export: close ${cls(t)}", "io") }
        }
    }

    @PluginMethod
    fun exportAbort(call: PluginCall) {
        val h = call.getInt("h") ?: -1
        exportExec.execute {
            // An unknown handle still resolves, so aborting twice is harmless.
            synchronized(exports) { exports.remove(h) }?.let { e ->
                try { e.out.close() } catch (_: Throwable) {}
                try { e.pfd?.close() } catch (_: Throwable) {}
                // remove the partially written document
                try { DocumentsContract.deleteDocument(context.contentResolver, e.uri) }
                catch (_: Throwable) {}
            }
            // Resolves even when closing the stream or deleting the document failed.
            call.resolve()
        }
    }

    /**
     * Same settling pattern as `run`, on the key-store worker. A `VaultKs.Err` passes its own code
     * through, and any other throwable becomes "busy".
     */
    private fun ksRun(call: PluginCall, body: () -> Unit) {
        // every call is settled, even when it cannot be scheduled
        try { ksExec.execute {
            try { body() }
            catch (e: VaultKs.Err) { call.reject("ks: ${e.code}", e.code) }
            catch (t: Throwable) { mark("ks FAIL ${cls(t)}"); call.reject("ks: ${cls(t)}", "busy") }
        } } catch (t: Throwable) { call.reject("ks: not scheduled", "busy") }
    }

    @PluginMethod
    fun vaultRead(call: PluginCall) = run(call, "read") { s ->
        call.resolve(JSObject().also {
            // When `read` returns null, the empty object is resolved as is.
            s.read()?.let { r ->
                it.put("ver", r.meta.ver).put("data", r.text()).put("mtimeMs", r.meta.mtimeMs)
            }   // none → resolves {}
        })
    }

    @PluginMethod
    fun vaultWrite(call: PluginCall) {
        // `data` is required. A missing or non-string value is rejected with code "arg" before any
        // work is queued.
        val data = call.getString("data") ?: return call.reject("vault: data must be a string", "arg")
        // expectVer must be absent/null or a non-negative integer no
        // larger than 2^53 - 1
        val raw = call.data.opt("expectVer")
        // Examples: 3 passes as 3. -1, 3.5 and 2^53 are each rejected. NaN is rejected too,
        // because `!(NaN >= 0)` is true.
        val expect: Long? = if (raw == null || raw == JSONObject.NULL) null else {
            val n = raw as? Number
            if (n == null || !(n.toDouble() >= 0) || n.toDouble() != Math.floor(n.toDouble()) || !(n.toDouble() <= MAX_SAFE))
                return call.reject("vault: expectVer must be a non-negative integer", "arg")
            n.toLong()
        }
        // The new version returned by `write` is sent back as `ver`. `dropPrev` defaults to false.
        run(call, "write") { s ->
            call.resolve(JSObject().put("ver",
                s.write(data.toByteArray(Charsets.UTF_8), expect, call.getBoolean("dropPrev", false) == true)))
        }
    }

    /**
     * Clears the store on the vault worker and resolves with no value.
     */
    @PluginMethod
    fun vaultClear(call: PluginCall) = run(call, "clear") { s -> s.clear(); call.resolve() }

    @PluginMethod
    fun vaultStat(call: PluginCall) = run(call, "stat") { s ->
        val m = s.stat()
        // Nullable stat fields are sent as JSON null rather than omitted.
        call.resolve(JSObject().apply {
            put("exists", m.exists); put("ver", m.ver ?: JSONObject.NULL)
            put("size", m.size); put("prevSize", m.prevSize); put("writes", m.writes)
            put("lastWriteMs", m.lastWriteMs ?: JSONObject.NULL)
            put("lastWriteBytes", m.lastWriteBytes ?: JSONObject.NULL)
        })
    }

    /** Runs a vault operation on the worker. Every fault rejects the
     *  call; CAS, size and corruption faults carry their own codes, and
     *  corruption and other failures are marked in the diag log. */
    private fun run(call: PluginCall, tag: String, body: (VaultStore) -> Unit) {
        // a call that cannot be scheduled is rejected as an io failure
        fun notScheduled(t: Throwable) = call.reject("vault io: $tag not scheduled: ${cls(t)}", "io")
        // Store access waits until the worker runs the task. The first call creates the shared
        // store there, off the calling thread.
        try { exec.execute {
            try { body(store(context)) }
            catch (e: VaultStore.Cas) {
                // A version conflict returns both the stored and the expected version in the
                // rejection data.
                call.reject(e.message, "cas",
                    JSObject().put("stored", e.stored).put("expected", e.expected))
            } catch (e: VaultStore.TooBig) {
                call.reject(e.message, "too-large")
            } catch (e: VaultStore.Corrupt) {
                // Corruption and unexpected failures are marked with the operation tag, for
                // example "vault_write_CORRUPT".
                mark("vault_${tag}_CORRUPT")
                call.reject(e.message, "corrupt")
            } catch (t: Throwable) {
                mark("vault_${tag}_FAIL ${cls(t)}")
                call.reject("vault io: $tag: ${cls(t)}", "io")
            } } } catch (t: Throwable) { notScheduled(t) }
    }

    /**
     * Only the exception's class name reaches JS, never its message.
     */
    private fun cls(t: Throwable) = t.javaClass.simpleName

    /**
     * A diag log failure is ignored.
     */
    private fun mark(s: String) { try { YggDiag.mark(context.applicationContext, s) } catch (_: Throwable) {} }
}
