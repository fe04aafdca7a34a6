package chat.aster.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Build
import android.os.PowerManager
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject
import uniffi.aster_ygg.nodeAddress
import uniffi.aster_ygg.netOpen
import uniffi.aster_ygg.wsClose
import uniffi.aster_ygg.wsRecv
import uniffi.aster_ygg.wsSend

/**
 * The mail watch channel, owned by the Kotlin host. One loop per relay over a
 * 1 or 2 entry list; on a hit it rings a notification and leaves. A user tap
 * opens the page, which syncs on its own.
 *
 * The config arrives from the page at arm time and is never persisted
 * natively: `wipe()` drops it entirely and the loops stop. Run gate: the loop
 * stays off while a live page is registered, and runs once the app has been
 * in the background for [BG_DELAY_MS] or when no live page is registered.
 *
 * Wire per session: Noise NK → Hello(1) → Watch(2); hits arrive on id 0,
 * errors on id 2, and KsPing(0x00) on the session key keeps the session
 * checked. Each relay opens its own dial and sends only its own watch id.
 * Wake locks are short dial/ring wakes only.
 */
object MailWatch {

    // How long the app must stay in the background before the loop runs
    // alongside a live page.
    private const val BG_DELAY_MS = 60_000L
    private const val WAKE_MS = 10_000L
    // A drop after this long a session reconnects on the ladder floor and
    // resets the ladder instead of climbing it.
    private const val STABLE_MS = 120_000L
    /**
     * Transport failure ladder; past the last rung every retry stays at 300s before jitter.
     */
    private val BACKOFF = longArrayOf(5_000, 15_000, 60_000, 300_000)
    /**
     * Fixed, unjittered retry while notifications are not granted.
     */
    private const val DENIED_MS = 600_000L
    private const val UNSUPPORTED_MS = 1_800_000L
    // Broker `full` deepens separately from transport errors: its own
    // ladder, randomized re-check, and the dashboard label.
    private val FULL_MS = longArrayOf(90_000, 300_000, 900_000, 1_800_000)
    /**
     * A kick within 3s of the last accepted one is dropped.
     */
    private const val KICK_DEBOUNCE_MS = 3_000L
    /**
     * Used for any relay error that is neither old-relay nor full.
     */
    private const val BUSY_MS = 90_000L
    private const val MAX_RELAYS = 2
    private val EMPTY = ByteArray(0)
    private val PING = byteArrayOf(0)

    // Ping interval jittered into [180s, 300s] per session.
    private const val PING_MIN_MS = 180_000L
    /**
     * Int because nextInt takes an Int; 180_000 plus 0..120_000 gives 180_000..300_000 inclusive.
     */
    private const val PING_SPAN_MS = 120_000
    // No PONG within this of a KsPing = the session is dead though idle-alive
    // → tear + reconnect.
    private const val PONG_MS = 30_000L
    // Engine configure + ygg listener arrive asynchronously at startup; an arm
    // that lands earlier waits for them rather than burning a backoff rung.
    private const val NODE_WAIT_MS = 15_000L

    /** Reply body of a PONG. */
    @Suppress("unused")
    private const val RESP_PONG = 0
    /**
     * Minimum gap between queue rings, 15 minutes.
     */
    const val QUEUE_RING_MS = 900_000L
    // Dial and handshake budgets.
    private const val OPEN_MS = 25_000L
    private const val HS_MS = 20_000L
    /**
     * Each wsRecv waits at most this, so gen, the pong deadline and the ping time are re-checked
     * at least every 10s.
     */
    private const val RECV_MS = 10_000L

    /** A running watch loop's owned config. Wiped via [wipe]. */
    class Relay(val open: NetFrames.OpenRequest, val key: ByteArray, val watch: ByteArray)
    class Cfg(
        val relays: List<Relay>,
        val hello: ByteArray,
        val expect: ByteArray,
        val title: String,
        val body: String,
    ) {
        fun zeroize() {
            hello.fill(0); expect.fill(0)
            for (r in relays) { r.watch.fill(0); r.key.fill(0) }
        }
    }

    /**
     * Read by the loops without the lock; written only under it.
     */
    @Volatile private var cfg: Cfg? = null
    // Guards cfg, the run gates, the ring dedupe and the queue-ring cooldown.
    private val lock = Any()
    // Guards the kick debounce; loops wait on it between sessions.
    private val kicker = Object()
    @Volatile private var gen = 0
    // Bumps on every kick. A session that fails across an epoch change
    // charges nothing against the ladder.
    @Volatile private var netEpoch = 0
    // Dashboard label of the loop state.
    @JvmStatic
    @Volatile
    var state = "off"
        private set
    @Volatile private var pageLive = false
    @Volatile private var bgOn = false
    private var bgGen = 0
    @Volatile private var app: Context? = null
    private var netCb: ConnectivityManager.NetworkCallback? = null
    private var idleRx: BroadcastReceiver? = null
    private var lastKick = 0L
    private var lastQueueRing = 0L
    // The document the live page armed under; a disarm from another
    // document drops the live gate.
    @Volatile private var liveDoc: String? = null
    // Watch ids already rung this arm.
    private val rung = HashSet<Long>()
    // Open channel ids, closed together on a kick or wipe.
    private val socks: MutableSet<ULong> = ConcurrentHashMap.newKeySet()

    /**
     * Drives jitter, ping cadence and handshake payload length. jit(5_000) lands in 3_750..6_250.
     */
    private val rnd = SecureRandom()

    /** Uniform jitter over [75%, 125%] of [ms]. */
    private fun jit(ms: Long): Long = ms * (75 + rnd.nextInt(51)) / 100

    /** KsPing(0x00) cadence, jittered per session over [180s, 300s]. */
    private fun pingDelay(): Long = PING_MIN_MS + rnd.nextInt(PING_SPAN_MS + 1)

    /** Load + validate a v2 config into an owned [Cfg], without arming.
     *  Throws IllegalArgumentException from any bound. Needs no Context or
     *  engine. */
    fun parse(json: String): Cfg {
        val o = JSONObject(json)
        // optInt yields 0 for a missing "v", so that is rejected too.
        require(o.optInt("v") == 2) { "version" }
        val ra = o.getJSONArray("relays")
        val relays = ArrayList<Relay>()
        // Relays past the first two are ignored.
        for (i in 0 until minOf(ra.length(), MAX_RELAYS)) {
            val r = ra.getJSONObject(i)
            // An undecodable key becomes empty and fails the 32-byte check.
            val key = NativeRelease.unhex(r.getString("key")) ?: byteArrayOf()
            require(key.size == 32) { "key" }
            val watch = NetFrames.b64dec(r.getString("watch")) ?: throw IllegalArgumentException("watch")
            require(watch.size in 1..65000) { "watch" }
            // An unparsable open request fails the whole config.
            val open = NetFrames.parseOpen(r.getJSONObject("open").toString().toByteArray(), false)
            relays.add(Relay(open, key, watch))
        }
        require(relays.isNotEmpty()) { "relays" }
        val hello = NetFrames.b64dec(o.getString("hello")) ?: throw IllegalArgumentException("hello")
        val expect = NetFrames.b64dec(o.getString("expect")) ?: throw IllegalArgumentException("expect")
        // hello must be 1..64 bytes; expect must be a multiple of 16 bytes, including zero.
        require(hello.size in 1..64 && expect.size % WatchCodec.TAIL == 0) { "sizes" }
        val title = o.optString("title", "Aster")
        val body = o.optString("body", "")
        // Title is cut to 64 characters and body to 120.
        return Cfg(relays, hello, expect, title.take(64), body.take(120))
    }

    /** Arm with a page-supplied config, bound to the arming document.
     *  Throws on any malformed field so the page's status line can be
     *  patched. Restarts the loops with the new config. */
    fun set(ctx: Context, json: String, live: Boolean, doc: String?) {
        // Parsing happens before the lock, so a malformed config throws and leaves the current arm
        // and its loops untouched.
        val c = parse(json) // may throw — caller maps to the status line
        synchronized(lock) {
            app = ctx.applicationContext
            // A new arm clears the ring dedupe.
            rung.clear()
            val prev = cfg
            // The superseded Cfg is zeroized only when replaced by a
            // different instance.
            if (prev != null && prev != c) prev.zeroize()
            cfg = c
            pageLive = live
            liveDoc = if (live) doc else null
            // The gen bump inside reconcile retires the previous config's loops.
            reconcile()
        }
    }

    @JvmStatic
    fun wipe() {
        synchronized(lock) {
            cfg?.zeroize(); cfg = null
            rung.clear(); liveDoc = null; lastQueueRing = 0L
            reconcile()
        }
        // A disarmed vault must not leave mail ringing.
        Notif.cancelPending()
        // Closing the sockets makes sessions blocked in wsRecv return without waiting out their
        // receive timeout.
        closeAll()
    }

    /** The live page went away: drop the live gate so the loop can run.
     *  No-op if no live page is registered. */
    fun pageGone(ctx: Context) {
        synchronized(lock) {
            app = ctx.applicationContext
            if (!pageLive) return
            pageLive = false
            liveDoc = null
            reconcile()
        }
    }

    // Called by the Activity lifecycle (the WebView page backgrounded/resumed).
    fun background(ctx: Context, on: Boolean) {
        synchronized(lock) {
            app = ctx.applicationContext
            // Every lifecycle call bumps bgGen, so a pending background timer from an earlier call
            // cannot set bgOn; a quick resume and re-background restarts the 60s.
            bgGen++
            val g = bgGen
            if (on) {
                Thread({
                    try { Thread.sleep(BG_DELAY_MS) } catch (_: InterruptedException) { return@Thread }
                    // Only the newest timer may open the gate, and only if it is still closed.
                    synchronized(lock) { if (bgGen == g && !bgOn) { bgOn = true; reconcile() } }
                }, "mailwatch-bg").apply { isDaemon = true }.start()
            } else {
                if (bgOn) { bgOn = false; reconcile() }
            }
        }
    }

    // A disarm from a document other than the one the live page armed under
    // drops the live gate, so no loop stays gated on a page that is gone.
    fun onDisarm(ctx: Context, doc: String?) {
        // Reads liveDoc without the lock; a null doc or no live doc does nothing.
        if (doc != null && liveDoc != null && doc != liveDoc) pageGone(ctx)
    }

    // Connectivity transitions interrupt every session's backoff wait. The
    // epoch bump plus socket close makes each relay charge its failure
    // against the new path.
    fun kick() {
        val now = System.currentTimeMillis()
        synchronized(kicker) {
            if (now - lastKick < KICK_DEBOUNCE_MS) return
            lastKick = now
        }
        // The epoch bumps before the sockets close, so sessions failing from this close see a
        // changed epoch and take the 1s floor rather than a ladder rung.
        netEpoch++
        closeAll() // wake every backoff wait into an immediate attempt
        // Loops parked in kicker.wait wake here and retry at once.
        synchronized(kicker) { kicker.notifyAll() }
    }

    private fun closeAll() {
        // Snapshot, because sessions remove their ids concurrently.
        for (id in socks.toList()) {
            // 1000 is the normal closure code.
            try { wsClose(id, 1000u) } catch (_: Throwable) {}
        }
    }

    /**
     * Runs when a config exists and either no live page is registered or the background delay has
     * elapsed.
     */
    private fun running(c: Cfg?) =
        c != null && (!pageLive || bgOn)

    private fun reconcile() {
        // gen bumps on every reconcile, stopping path included, so loops and sessions holding an
        // older value exit at their next check.
        gen++
        val c = cfg
        val ctx = app
        if (!running(c) || ctx == null) {
            state = "off"; unwatchNet(); return
        }
        state = "idle"; watchNet(ctx)
        val g = gen
        // One daemon thread per relay, each bound to this gen and this Cfg instance.
        for (relay in c!!.relays) Thread({ loop(ctx, g, c, relay) }, "mailwatch").apply { isDaemon = true }.start()
    }

    // Connectivity + Doze transitions kick the loop. The FIRST available
    // callback is registration replay, not a transition.
    private fun watchNet(ctx: Context) {
        if (netCb != null) return
        try {
            val cm = ctx.getSystemService(android.net.ConnectivityManager::class.java) ?: return
            var first = true
            val cb = object : android.net.ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: android.net.Network) {
                    // The first onAvailable reports the network already up at registration; only
                    // later ones are transitions.
                    if (first) { first = false; return }
                    kick()
                }
                override fun onLost(network: android.net.Network) { kick() }
            }
            cm.registerDefaultNetworkCallback(cb)
            netCb = cb
            // Doze exit: kick when the device leaves idle mode.
            val rx = object : BroadcastReceiver() {
                override fun onReceive(c: Context, i: Intent) {
                    try {
                        val pm = ctx.getSystemService(PowerManager::class.java)
                        if (pm != null && !pm.isDeviceIdleMode) kick()
                    } catch (_: Throwable) {}
                }
            }
            val f = IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)
            // The not-exported flag is passed only from API 33; earlier releases take the
            // two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                ctx.registerReceiver(rx, f, Context.RECEIVER_NOT_EXPORTED)
            else ctx.registerReceiver(rx, f)
            idleRx = rx
        } catch (_: Throwable) { /* best effort — the ladder still bounds retry */ }
    }

    private fun unwatchNet() {
        val ctx = app ?: return
        try {
            netCb?.let { ctx.getSystemService(android.net.ConnectivityManager::class.java)
                ?.unregisterNetworkCallback(it) }
        } catch (_: Throwable) {}
        try { idleRx?.let { ctx.unregisterReceiver(it) } } catch (_: Throwable) {}
        // Cleared even if unregistering throws, so a later watchNet registers again.
        netCb = null; idleRx = null
    }

    private fun loop(ctx: Context, g: Int, c: Cfg, relay: Relay) {
        var fails = 0
        var fullAttempts = 0
        while (gen == g) {
            val started = System.currentTimeMillis()
            val epochAtStart = netEpoch
            val why = try {
                // Outcomes such as "engine", "policy", "node", "dead" and "closed" all fall
                // through to the epoch, stable or ladder branches.
                session(ctx, g, c, relay)
            } catch (_: Throwable) {
                "err"
            }
            if (gen != g) return
            // Any other outcome restarts the full ladder.
            if (why != "full") fullAttempts = 0
            val delay: Long
            if (why == "unsupported") {
                state = "unsupported"
                delay = UNSUPPORTED_MS
            } else if (why == "full") {
                state = "full"
                // With fullAttempts 0, 1, 2, 3+ the base is 90s, 300s, 900s, then 1_800s, each
                // jittered.
                delay = jit(FULL_MS[minOf(fullAttempts, FULL_MS.size - 1)])
                fullAttempts++
            } else if (why == "busy") {
                state = "busy"
                delay = jit(BUSY_MS)
            } else if (why == "denied") {
                state = "denied"
                delay = DENIED_MS
            } else if (netEpoch != epochAtStart) {
                // A network transition happened mid-session: reset the
                // ladder, keep a short floor so a flapping interface cannot
                // spin.
                fails = 0
                // Not jittered.
                delay = 1_000
            } else if (System.currentTimeMillis() - started > STABLE_MS) {
                // A drop after a stable window: reconnect on the ladder
                // floor, reset.
                fails = 0
                delay = jit(BACKOFF[0])
            } else {
                // Failures (transport/handshake/RECV death): climb the ladder.
                // Reaching Ready does NOT reset it — a drop within STABLE_MS
                // of an establish may be a flapping path, and resetting would
                // hammer it.
                delay = jit(BACKOFF[minOf(fails, BACKOFF.size - 1)])
                fails++
            }
            synchronized(kicker) {
                // Returns early when kick() calls notifyAll; an interrupt ends the loop.
                try { kicker.wait(delay) } catch (_: InterruptedException) { return }
            }
        }
    }

    private fun session(ctx: Context, g: Int, c: Cfg, relay: Relay): String {
        // Prerequisites first — none of them is a terminal state.
        if (!Notif.granted(ctx)) return "denied"
        YggNode.ensureLoaded(ctx)
        if (!engineReady(ctx)) return "engine"
        val pc = NetEngine.cfg
        if (NetFrames.policyRefusal(relay.open, pc.yggEnabled, pc.yggOnly) != null) return "policy"
        if (relay.open.kind == "ygg" && !nodeReady(ctx)) return "node"

        state = "dial"
        wake(ctx, WAKE_MS)
        val ch = netOpen(relay.open.toJson(), OPEN_MS.toULong()).id
        socks.add(ch)
        try {
        if (gen != g) { socks.remove(ch); try { wsClose(ch, 1000u) } catch (_: Throwable) {}; return "gen" }
        // The key is copied because zeroize() fills relay.key in place, and a wipe mid-session
        // must not change the handshake state.
        val ns = NoiseNK(relay.key.copyOf())
        // The first handshake message carries 0 to 256 random bytes.
        val payload = ByteArray(rnd.nextInt(257)).also { rnd.nextBytes(it) }
        wsSend(ch, ns.write1(payload))
        val m2 = recvMessage(ch, HS_MS) ?: run {
            socks.remove(ch); try { wsClose(ch, 1000u) } catch (_: Throwable) {}; return "handshake"
        }
        ns.read2(m2)
        val split = ns.split()
        val tx = split.first; val rx = split.second
        // Hello goes out as id 1 and the watch as id 2; nextId starts at 3 so ping ids never
        // collide with those or with hits on id 0.
        wsSend(ch, tx.seal(EMPTY, WatchCodec.frame(1, c.hello)))
        wsSend(ch, tx.seal(EMPTY, WatchCodec.frame(2, relay.watch)))
        var nextId = 3
        var pingAt = System.currentTimeMillis() + pingDelay()
        var pongId = 0
        var pongBy = Long.MAX_VALUE
        while (true) {
            if (gen != g) { socks.remove(ch); try { wsClose(ch, 1000u) } catch (_: Throwable) {}; return "gen" }
            val now = System.currentTimeMillis()
            if (now > pongBy) { socks.remove(ch); try { wsClose(ch, 1000u) } catch (_: Throwable) {}; return "dead" }
            // The ping fires from the 10s wait's wakeup too: cadence error
            // <10s (fine for a 180s+ interval) with no timer plumbing.
            if (pongId == 0 && now >= pingAt) {
                val id = nextId++; pongBy = now + PONG_MS
                wsSend(ch, tx.seal(EMPTY, WatchCodec.frame(id, PING)))
                // A nonzero pongId means one ping is outstanding; no new ping is sent until it is
                // answered or the deadline passes.
                pongId = id
            }
            val evt = wsRecv(ch, RECV_MS.toULong())
            // Only the low byte of the kind is used: 1 is data, 2 is close, anything else is a
            // receive timeout.
            when (evt.kind.toInt() and 0xff) {
                1 -> {
                    // A frame that fails to unframe is skipped; a failed rx.open throws and ends
                    // the session as "err".
                    val f = WatchCodec.unframe(rx.open(EMPTY, evt.bytes)) ?: continue
                    val (id, payload) = f
                    when {
                        id == 2 -> {
                            // An id 2 reply with no error text means the subscription was
                            // accepted.
                            val err = WatchCodec.errorText(payload)
                            if (err != null) {
                                val r = when {
                                    WatchCodec.isOldRelay(err) -> "unsupported"
                                    WatchCodec.isFull(err) -> "full"
                                    else -> "busy"
                                }
                                socks.remove(ch); wsClose(ch, 1000u); return r
                            }
                            state = "on"   // subscription accepted
                        }
                        // A pong matches only the outstanding id with a body starting 0x00; it
                        // clears the deadline and schedules the next ping.
                        id == pongId && payload.isNotEmpty() && payload[0].toInt() == 0 -> {
                            pongId = 0; pongBy = Long.MAX_VALUE; pingAt = System.currentTimeMillis() + pingDelay()
                        }
                        id == WatchCodec.ID_PUSH -> {
                            val hits = WatchCodec.hits(payload) ?: continue
                            onHits(ctx, c, hits)
                        }
                        else -> { /* any other reply id — nothing to do */ }
                    }
                }
                2 -> { socks.remove(ch); try { wsClose(ch, 1000u) } catch (_: Throwable) {}; return "closed" }
                else -> { /* nothing yet — the loop head re-checks gen */ }
            }
        }
        } catch (t: Throwable) {
            // On any throw the channel is deregistered and closed, then rethrown so the loop maps
            // it to "err".
            socks.remove(ch); try { wsClose(ch, 1000u) } catch (_: Throwable) {}
            throw t
        }
    }

    /** Waits up to [ms] for one message; null on close or timeout. */
    private fun recvMessage(ch: ULong, ms: Long): ByteArray? {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            // A negative remainder converted to ULong would become a huge wait, so the timeout is
            // held at 1ms or more.
            val evt = wsRecv(ch, (end - System.currentTimeMillis()).coerceAtLeast(1L).toULong())
            when (evt.kind.toInt() and 0xff) {
                1 -> return evt.bytes
                2 -> return null
                else -> continue
            }
        }
        return null
    }

    // The sleeps here run on the dedicated watch thread; engine and node
    // come up asynchronously, so they are polled.
    private fun engineReady(ctx: Context): Boolean {
        NetEngine.ensureInit(ctx)
        // Polled every 250ms for up to 10s, about 40 checks.
        val end = System.currentTimeMillis() + 10_000
        while (!NetEngine.configured && System.currentTimeMillis() < end) Thread.sleep(250)
        return NetEngine.configured
    }

    /**
     * nodeAddress throws while the node has no address.
     */
    private fun nodeUp(): Boolean = try { nodeAddress(); true } catch (_: Throwable) { false }

    private fun nodeReady(ctx: Context): Boolean {
        if (nodeUp()) return true
        // Warm the node, then poll until it has an address.
        AsterNetPlugin.warmNode(ctx)
        val end = System.currentTimeMillis() + NODE_WAIT_MS
        while (System.currentTimeMillis() < end) {
            Thread.sleep(500)
            if (nodeUp()) return true
        }
        return false
    }

    /** Decide under the lock, ring outside it. A queue ring claims the
     *  cooldown; `decide` tracks already-rung watch ids in `rung`. */
    private fun onHits(ctx: Context, c: Cfg, hits: List<Pair<Int, ByteArray>>) {
        val ring = synchronized(lock) {
            // Hits are dropped when the session's config was replaced or the run gate closed.
            if (cfg != c || !running(c)) return // session outlived its config / gate flipped
            val now = System.currentTimeMillis()
            // The last argument is true once 15 minutes have passed since the last queue ring;
            // after a wipe lastQueueRing is 0, so the first queue ring is allowed.
            val d = WatchCodec.decide(c.expect, hits, rung, now - lastQueueRing >= QUEUE_RING_MS)
            if (d.queue) lastQueueRing = now     // claim the queue-ring cooldown
            d.ring
        }
        if (ring && Notif.granted(ctx)) {
            wake(ctx, 3_000)
            Notif.show(ctx, c.title, c.body)
        }
    }

    /** Short wake lock for a dial or a ring. */
    private fun wake(ctx: Context, ms: Long) {
        try {
            val pm = ctx.getSystemService(PowerManager::class.java) ?: return
            val wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "aster:mailwatch")
            // Not reference counted and released by the timeout, so no handle is kept.
            wl.setReferenceCounted(false)
            wl.acquire(ms)
        } catch (_: Throwable) {}
    }
}
