package chat.aster.app

import android.content.Context
import android.os.Looper
import android.os.SystemClock
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import uniffi.aster_ygg.netConfigure
import uniffi.aster_ygg.netConfigureSecret
import uniffi.aster_ygg.netNetworkChanged
import uniffi.aster_ygg.netSetBuildFlags
import uniffi.aster_ygg.netStatus

/**
 * Singleton owning the process-wide AsterNET engine configuration.
 *
 * UniFFI calls may block and must NEVER run on the main thread, so this
 * singleton owns one utility executor on which native configure, secret,
 * network-change and DNS-LKG work runs.
 */
object NetEngine {
    /**
     * Calls within 2000 ms of the last accepted one are dropped; for example, calls at t=0, t=1500
     * and t=2100 give two engine notifications.
     */
    private const val NET_CHANGED_DEBOUNCE_MS = 2000L

    // Two ensureInit calls may overlap; only one of them runs the configure.
    @Volatile private var initRunning = false

    @Volatile var configured = false
        private set
    @Volatile var secretSet = false
        private set
    @Volatile var configErr = ""
        private set
    @Volatile var cfg: NetConfigStore.Config = NetConfigStore.DEFAULT
        private set
    // Current network facts; changes are pushed live (updateNetFacts).
    @Volatile var facts = NetConfigStore.NetFacts()
        private set
    // Serializes native configure calls together with the cfg/pushedFacts
    // updates that follow a successful one.
    private val confLock = Any()

    // Facts of the last successful netConfigure.
    private var pushedFacts: NetConfigStore.NetFacts? = null
    @Volatile private var appCtx: Context? = null
    @Volatile var lkgPersistOff = false
    @Volatile private var lastNetChanged = -NET_CHANGED_DEBOUNCE_MS
    @Volatile private var lkgPending = false
    private val lkgSaver = NetConfigStore.LkgSaver()
    // DNS RAM wipe request: taken by the next configure and restored if
    // that native configure fails, so it is retried.
    private val dnsWipe = NetConfigStore.WipeLatch()
    private val listeners = CopyOnWriteArrayList<(Boolean) -> Unit>()
    /**
     * A single thread runs all utility work one task at a time, in submission order. The daemon
     * flag keeps the thread from holding the process open.
     */
    private val util = Executors.newSingleThreadScheduledExecutor {
        Thread(it, "asternet-util").apply { isDaemon = true }
    }

    // Best-effort diagnostic breadcrumb.
    private fun mark(ctx: Context, what: String) {
        try {
            YggDiag.mark(ctx.applicationContext, what)
        } catch (_: Throwable) {}
    }

    // Native calls can block; callers only enqueue work on the utility
    // executor and return immediately.
    fun run(r: Runnable) { util.execute(r) }
    fun onMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()

    fun ensureInit(ctx: Context, onDone: ((Boolean) -> Unit)? = null) {
        val app = ctx.applicationContext
        // The engine may not exist in an ephemeral instance. A rejected
        // call must still notify onDone.
        if (!EphProc.mainAllowed(app)) {
            onDone?.invoke(false)
            return
        }
        appCtx = app
        if (configured) {
            onDone?.invoke(true)
            return
        }
        onDone?.let {
            // A concurrent init may have flipped `configured` true just
            // before this add; double-check after the add so the caller is
            // not stranded.
            listeners.add(it)
            if (configured) {
                if (listeners.remove(it)) it(true)
                return
            }
        }
        // A second caller while init runs only registers its listener; the running init notifies
        // it.
        synchronized(this) { if (initRunning) return; initRunning = true }
        util.execute {
            var ok = false
            try {
            // The native library must be loaded before the first UniFFI call.
            YggNode.ensureLoaded(app)
            netSetBuildFlags(true)

            val store = NetConfigStore.store(app)
            val c = store.loadConfig()
            // Throws on failure, which skips the secret and leaves configured false, so the next
            // ensureInit retries.
            configureEngine(c, store)

            val s = store.loadSecret()
            if (s != null) {
                try {
                    netConfigureSecret(s)
                    secretSet = true
                } finally {
                    // The stored secret is zeroed even if the native call throws.
                    s.fill(0)
                }
            } else {
                // No stored secret: report none instead of keeping an old flag.
                secretSet = false
            }
            ok = true
            configErr = ""
            // Set only after the config and secret steps succeed.
            configured = true
            mark(app, "asternet_configured mode=${c.mode} ygg=${c.yggEnabled} " +
                "yggOnly=${c.yggOnly} proxy=${c.proxy?.type ?: "none"} dns=${c.dns.mode} " +
                "secret=$secretSet")
            } catch (t: Throwable) {
                configErr = t.javaClass.simpleName
                mark(app, "asternet_configure_FAIL ${t.javaClass.simpleName}")
            } finally {
                // Always clear, or a load failure freezes all future calls.
                initRunning = false
            }
            // Facts that changed while the first configure ran are pushed
            // here; later changes are pushed by updateNetFacts.
            if (ok) pushFactsIfStale(app)
            // Listeners get the result once and are removed; a throwing callback does not stop the
            // others.
            val ls = ArrayList(listeners); listeners.clear()
            ls.forEach { runCatching { it(ok) } }
        }
    }

    // cfg is a single volatile snapshot; one read keeps the check consistent.
    val yggOff: Boolean get() = configured && !cfg.yggEnabled

    // Applies the config to the engine and persists it; must run off the
    // main thread. Returns whether the config was persisted.
    fun applyConfig(
        ctx: Context,
        next: NetConfigStore.Config,
    ): Boolean {
        check(!onMainThread()) { "UniFFI on main thread" }
        val app = ctx.applicationContext
        val store = NetConfigStore.store(app)
        // Throws before saving, so a config the engine rejected is never persisted.
        configureEngine(next, store)
        val persisted = store.saveConfig(next)

        // A proxy that left is no longer "loaded": drop the secret
        // from both the engine CACHE and the encrypted store so it can
        // never silently rejoin on the next ensureInit.
        if (next.proxy == null && secretSet) {
            // An empty array clears the engine's copy of the secret.
            try { netConfigureSecret(ByteArray(0)) } catch (_: Throwable) {}
            store.saveSecret(ByteArray(0))
            secretSet = false
        }
        if (next.yggEnabled) AsterNetPlugin.warmNode(app) else {
            YggNode.stopGlobal()
            // The ephemeral node is stopped too.
            EphNode.stop()
        }
        mark(ctx, "asternet_setcfg mode=${next.mode} ygg=${next.yggEnabled} " +
            "yggOnly=${next.yggOnly} proxy=${next.proxy?.type ?: "none"} " +
            "dns=${next.dns.mode} persisted=$persisted")
        return persisted
    }

    // Pushes the policy for the current facts into the native engine under
    // the config lock. A pending DNS wipe sends an empty LKG and is restored
    // if the native configure fails.
    private fun configureEngine(c: NetConfigStore.Config, store: NetConfigStore.Store) {
        synchronized(confLock) {
            // Facts are read once so the pushed policy and the recorded pushedFacts match.
            val f = facts
            // take() clears the pending wipe; a failed configure restores it.
            val wipe = dnsWipe.take()
            try {
                netConfigure(
                    NetConfigStore.policyJson(
                        c, f, if (wipe) "" else store.loadDnsLkg(), wipe,
                    )
                )
            } catch (t: Throwable) {
                if (wipe) dnsWipe.restore()
                throw t
            }
            // Recorded only after success, so a failed push leaves facts differing from
            // pushedFacts and pushFactsIfStale retries it.
            pushedFacts = f
            cfg = c
        }
    }

    // Pushes the proxy secret into the engine and persists it; the array is
    // zeroed afterwards. Must run off the main thread.
    fun applySecret(ctx: Context, secret: ByteArray): Boolean {
        check(!onMainThread()) { "UniFFI on main thread" }
        try {
            netConfigureSecret(secret)
            // An empty secret marks that none is loaded.
            secretSet = secret.isNotEmpty()
            return NetConfigStore.store(ctx.applicationContext).saveSecret(secret)
        } finally {
            // The caller's array is zeroed even when the native call or the save fails.
            secret.fill(0)
        }
    }

    // Reconfigures only when the current facts differ from the last pushed
    // ones. Errors are swallowed; run off the main thread.
    private fun pushFactsIfStale(app: Context) {
        try {
            // The lock is reentrant, so the nested configureEngine lock is allowed; the check and
            // the push run as one step.
            synchronized(confLock) {
                if (facts == pushedFacts) return
                configureEngine(cfg, NetConfigStore.store(app))
            }
        } catch (_: Throwable) {
        }
    }

    // Debounced. Saves the DNS LKG and notifies the engine on the utility
    // executor; native errors are never propagated to the caller.
    fun networkChanged() {
        // The time since boot, which a wall clock change can't move.
        val now = SystemClock.elapsedRealtime()
        if (now - lastNetChanged < NET_CHANGED_DEBOUNCE_MS) return
        lastNetChanged = now
        util.execute {
            saveDnsLkgNow()
            try { netNetworkChanged() } catch (_: Throwable) {}
        }
    }

    // Every fact change goes straight into the engine once it is configured;
    // the native push itself runs on the utility executor.
    fun updateNetFacts(ctx: Context, metered: Boolean, privateDns: Boolean) {
        val next = NetConfigStore.NetFacts(metered, privateDns)
        // Before configuration the facts are only stored; the first configure picks them up.
        if (next == facts) return
        facts = next
        if (!configured) return
        val app = ctx.applicationContext
        util.execute { pushFactsIfStale(app) }
    }

    // Persists the engine's DNS last-known-good when it changed.
    fun saveDnsLkgNow() {
        if (lkgPersistOff) return
        // appCtx is set by ensureInit; nothing is saved before that.
        val ctx = appCtx ?: return
        try {
            // Without a dnsLkg array nothing is saved.
            val lkg = JSONObject(netStatus()).optJSONArray("dnsLkg") ?: return
            val json = lkg.toString()
            if (!lkgSaver.changed(json, System.currentTimeMillis())) return
            if (NetConfigStore.store(ctx).saveDnsLkg(json)) {
                // The value is marked written only after a successful save, so a failed save is
                // retried.
                lkgSaver.written(json)
            }
        } catch (_: Throwable) {
        }
    }

    // Reconfigures the engine with an empty DNS LKG so its cached entries
    // are dropped from RAM.
    fun wipeDnsRam(ctx: Context) {
        dnsWipe.arm()
        val app = ctx.applicationContext
        util.execute {
            // When not yet configured, the latch stays armed and the first configure takes it. If
            // another configure already took it, this push is skipped.
            if (configured && dnsWipe.pending()) {
                try {
                    configureEngine(cfg, NetConfigStore.store(app))
                    mark(app, "asternet_dns_wiped")
                } catch (_: Throwable) {}
            }
        }
    }

    // Schedules a single delayed DNS LKG save.
    fun noteOpened() {
        if (lkgPending) return
        lkgPending = true
        // If scheduling throws, the flag is reset so a later call can schedule again.
        try { util.schedule(Runnable { lkgPending = false; saveDnsLkgNow() },
            lkgSaver.delayFor(System.currentTimeMillis()), TimeUnit.MILLISECONDS) } catch (_: Throwable) { lkgPending = false }
    }

    // Stops the ephemeral and global nodes, closes ephemeral site services
    // and drops the loaded proxy secret from the engine.
    fun shutdown() {
        // These run on the caller's thread; the rest is queued on the utility executor.
        EphNode.stop()
        EphSiteService.closeAll()
        util.execute {
            saveDnsLkgNow()
            YggNode.stopGlobal()
            // Drop any loaded proxy secret from the native CACHE; a cold
            // start re-loads it from the encrypted store.
            try { netConfigureSecret(ByteArray(0)) } catch (_: Throwable) {}
            secretSet = false
        }
    }
}
