package chat.aster.app

import android.os.Looper
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import uniffi.aster_ygg.YggException
import uniffi.aster_ygg.ephRotate
import uniffi.aster_ygg.ephStart
import uniffi.aster_ygg.ephStatus
import uniffi.aster_ygg.ephStop

/**
 * EphNode: the ephemeral-browsing node lifecycle over uniffi eph start/rotate/stop, using the
 * EphPeers pool. EphPolicy decides rotation and idle stop; the node stays up while streams are
 * alive. Node calls are serialized on a daemon worker so the UI thread never blocks on them.
 */
object EphNode {
    /**
     * Idle stop and rotation are checked only once per interval, so either can lag by up to a
     * minute.
     */
    private const val TICK_MS = 60_000L

    /**
     * One thread serializes every node call and state change. It is a daemon, so it never keeps
     * the process alive.
     */
    private val exec = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "aster-eph").apply { isDaemon = true }
    }

    // lifecycle state; node calls run on `exec`.
    @Volatile private var startedAt = 0L
    @Volatile private var lastUsed = 0L
    /**
     * The network key when the node started; null until a key has been recorded.
     */
    @Volatile private var netAtStart: String? = null
    @Volatile private var netNow: String? = null
    // when the network key last changed: the anchor of the settle wait before a new start.
    @Volatile private var netChangedAt = 0L
    @Volatile private var lastErr = ""
    /**
     * Read and written only on `exec`, so it needs no volatile.
     */
    private var tick: ScheduledFuture<*>? = null

    private val running get() = startedAt != 0L
    private fun streams() = AsterNetPlugin.ephStreams() + EphSiteService.liveYgg()
    private fun allowed() = NetEngine.configured && NetEngine.cfg.yggEnabled

    /**
     * Start the ephemeral node on the lifecycle worker if needed and block at most [waitMs].
     * Returns false on timeout, failure, or when the node isn't allowed.
     */
    fun ensureReady(waitMs: Long): Boolean {
        // Blocking on the worker from the main thread is refused with an IllegalStateException.
        check(Looper.myLooper() != Looper.getMainLooper()) { "UniFFI on main thread" }
        if (!allowed()) return false
        // Touching first means a freshly started node is not judged idle on its first tick.
        touch()
        // On timeout the start keeps running on the worker; only this caller gives up. The wait is
        // never below 1 ms.
        return try { exec.submit(Callable { startIfNeeded() }).get(waitMs.coerceAtLeast(1), TimeUnit.MILLISECONDS) }
               catch (_: Throwable) { false }
    }

    /** Record activity for the idle-stop check. */
    fun touch() { lastUsed = System.currentTimeMillis() }

    fun stop() { exec.execute { stopNow() } }

    /** Immediate stop that waits on the worker for up to 20 s. If that fails or times out, the
     *  node is stopped directly and the local state is cleared anyway. */
    fun wipe() {
        // The fallback clears only startedAt; netAtStart and tick are left, and onTick returns
        // early while not running.
        try { exec.submit(Runnable { stopNow() }).get(20_000, TimeUnit.MILLISECONDS) }
        catch (_: Throwable) { runCatching { ephStop() }; startedAt = 0 }
    }

    /**
     * Record the current network key. A change marks the settle anchor; while a node is running,
     * [EphPolicy.networkRotate] decides from the start key and the current key whether to stop it.
     */
    fun onNetwork(key: String) {
        val prev = netNow
        // The first key ever seen is not a change, so it sets no settle wait.
        if (prev != null && prev != key) netChangedAt = android.os.SystemClock.elapsedRealtime()
        netNow = key
        // A node started before any key was known adopts the current key as its start key.
        exec.execute { if (running) { if (netAtStart == null) netAtStart = netNow
                                      else if (EphPolicy.networkRotate(netAtStart, netNow)) stopNow() } }
    }

    fun statusJson(): JSONObject {
        // A failing status call reports a stopped node instead of throwing.
        val j = try { JSONObject(ephStatus()) } catch (_: Throwable) { JSONObject().put("running", false) }
        j.put("streams", streams())
        if (lastErr.isNotEmpty()) j.put("lastErr", lastErr)
        return j
    }

    private fun startIfNeeded(): Boolean {
        if (!allowed()) return false
        if (running) {
            // Rotation is checked here too, so a caller never gets a node past its rotation point.
            if (EphPolicy.rotateDue(System.currentTimeMillis() - startedAt, streams())) rotateNow()
            // a failed rotate leaves the node stopped; start it again below.
            if (running) return true
        }
        return startNow()
    }

    private fun startNow(): Boolean {
        // After a network change, wait out the settle window; with no change the node starts at once.
        if (netChangedAt != 0L) EphPolicy.settleWaitMs(android.os.SystemClock.elapsedRealtime() - netChangedAt)
            .takeIf { it > 0 }?.let { Thread.sleep(it) }
        val ok = try { ephStart(EphPeers.poolJson()); true }
                 catch (_: YggException.AlreadyRunning) { true }   // an already running node counts as started
                 catch (t: Throwable) { lastErr = t.javaClass.simpleName; false }
        if (!ok) return false
        started()
        return true
    }

    private fun started() { startedAt = System.currentTimeMillis(); netAtStart = netNow; lastErr = ""
        // The tick is scheduled once per run. A fixed delay means a slow tick never overlaps the
        // next one.
        if (tick == null) tick = exec.scheduleWithFixedDelay(::onTick, TICK_MS, TICK_MS, TimeUnit.MILLISECONDS) }

    private fun rotateNow() {
        // A successful rotate resets the start time and the start network.
        try { ephRotate(); started() }
        catch (t: Throwable) { lastErr = t.javaClass.simpleName; ended() }  // restart failed → node gone
    }

    private fun stopNow() {
        runCatching { ephStop() }
        ended()
    }

    /**
     * cancel(false) lets a tick in progress finish, and that tick may itself be the caller.
     */
    private fun ended() { startedAt = 0; netAtStart = null; tick?.cancel(false); tick = null }

    private fun onTick() {
        if (!running) return
        val live = streams()
        if (live > 0) touch()                            // live streams count as activity before idleStop
        val now = System.currentTimeMillis()
        when {
            // the settings kill-switch stops the node at once
            !allowed() -> stopNow()
            // Idle stop is checked before rotation, so an idle node is stopped rather than
            // rotated.
            EphPolicy.idleStop(now - lastUsed, live) -> stopNow()
            EphPolicy.rotateDue(now - startedAt, live) -> rotateNow()
        }
    }
}
