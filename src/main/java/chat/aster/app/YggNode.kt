/*
 * Runs an embedded mesh node through native calls and reports results back to callers on the
 * Handler each method is given. Each instance posts its native work to a private HandlerThread, so
 * calls run one at a time in the order they were made. The companion holds process-wide pieces:
 * one-time library loading, helpers that start the node on a throwaway thread, a global stop, peer
 * URI lists, and two timed watches. Those watches run on one shared fallback thread. A successful
 * fresh start arms both watches, one adding spare peers and one adding fallback peers, and
 * stopGlobal cancels both.
 */
package chat.aster.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import java.security.MessageDigest
import uniffi.aster_ygg.NodeInfo
import uniffi.aster_ygg.PeerInfo
import uniffi.aster_ygg.YggException
import uniffi.aster_ygg.datagramPoll
import uniffi.aster_ygg.datagramSend
import uniffi.aster_ygg.nodeAddress
import uniffi.aster_ygg.nodePubkeyHex
import uniffi.aster_ygg.nodeStart
import uniffi.aster_ygg.nodeStop
import uniffi.aster_ygg.peerAdd
import uniffi.aster_ygg.peerList

/**
 * App-facing wrapper around the embedded Yggdrasil node + mesh datagram API.
 */
class YggNode(private val ctx: Context) {

    // The native library must be loaded before any node call.
    init { ensureLoaded(ctx.applicationContext) }

    /**
     * Each instance owns this thread. Work posted to it runs in order, so a stop posted after a
     * start always runs after that start. shutdown is what ends the thread.
     */
    private val thread = HandlerThread("ygg").apply { start() }
    private val bg = Handler(thread.looper)
    /**
     * The application context is used for the key store, the logging calls and the watches, which
     * keep running after the call that armed them.
     */
    private val appCtx: Context = ctx.applicationContext
    /**
     * Cleared by stop and shutdown, from whichever thread calls them.
     */
    @Volatile private var polling = false

    /**
     * The node's address and public key hex, as handed to start's callback on success.
     */
    data class Identity(val address: String, val pubkeyHex: String)

    /**
     * Every callback is posted to the Handler passed with the request, not run on the node thread.
     */
    interface Listener {
        fun onPeers(peers: List<PeerInfo>)
        fun onPong(nonce: ByteArray, rttMs: Long)
        fun onError(where: String, e: Exception)
    }

    /** Start the embedded node. [peers] are yggdrasil URIs. [persistKey] caches the signing
     *  key. [done] receives the identity (null on failure). */
    fun start(peers: List<String>, persistKey: Boolean, cb: Handler, done: (Identity?) -> Unit) {
        // When EphProc.mainAllowed refuses, done(null) is posted and nothing is queued on the node
        // thread.
        if (!EphProc.mainAllowed(appCtx)) { cb.post { done(null) }; return }
        YggDiag.mark(ctx, "ygg_start_begin npeers=${peers.size}")
        bg.post {
            try {
                // Reuse a key we already hold; mint a fresh one only the first time.
                val keypair = YggStore.getString(appCtx, PREF_KEYPAIR, "") ?: ""
                // This stays true unless the node was already running. Only a fresh start arms the
                // watches.
                var fresh = true
                val info = try {
                    nodeStart(keypair, peers)
                } catch (e: YggException.AlreadyRunning) {
                    // A node is already running in this process: adopt it instead of failing.
                    fresh = false
                    YggDiag.mark(ctx, "ygg_start_reuse_global")
                    // An adopted node reports the stored keypair string back. With nothing stored,
                    // keypairHex is empty and nothing is persisted.
                    NodeInfo(nodeAddress(), nodePubkeyHex(), keypair)
                }
                // A key is saved only when persistKey is set, nothing was stored before, and the
                // node returned one. An existing stored key is never overwritten here.
                if (persistKey && keypair.isEmpty() && info.keypairHex.isNotEmpty()) {
                    YggStore.putString(appCtx, PREF_KEYPAIR, info.keypairHex)
                }
                YggDiag.mark(ctx, "ygg_ok addr_fp=${addrFingerprint(info.address)}")
                if (fresh) scheduleFallbackWatch(appCtx)  // only once we own a fresh node
                if (fresh) scheduleReplaceWatch(appCtx, peers) // replace dead peers w/ spares
                // done runs exactly once on cb: with the identity here, or with null if anything
                // in the block throws, including nodeStart or the key store.
                cb.post { done(Identity(info.address, info.pubkeyHex)) }
            } catch (e: Exception) {
                YggDiag.mark(ctx, "ygg_start_FAIL ${e.javaClass.simpleName}: ${e.message}")
                cb.post { done(null) }
            }
        }
    }

    /** Stop the node and halt polling. */
    fun stop(cb: Handler, done: () -> Unit) {
        // Polling is cleared at once on the caller's thread. The native stop waits behind any work
        // already queued for this instance.
        polling = false
        // stopGlobal acts on the whole process: it stops the native node whichever instance
        // started it, and it cancels both watches.
        bg.post { stopGlobal(); cb.post { done() } }
    }

    /** Query current ygg peers. */
    fun refreshPeers(cb: Handler, listener: Listener) {
        bg.post {
            try {
                val peers = peerList()
                cb.post { listener.onPeers(peers) }
            } catch (e: Exception) { cb.post { listener.onError("peerList", e) } }
        }
    }

    /** Send "PING:"+nonce to the echo node, await "PONG:"+nonce. */
    fun ping(echoPubkeyHex: String, nonce: ByteArray, cb: Handler, listener: Listener) {
        bg.post {
            try {
                // The payload is the ASCII bytes of PING: followed by the raw nonce bytes.
                datagramSend(echoPubkeyHex, "PING:".toByteArray() + nonce)
                // The clock starts after datagramSend returns, so time spent inside the send is
                // not counted in the RTT.
                val t0 = System.nanoTime()
                // The deadline is checked only between polls. A poll that begins just before the
                // deadline can stretch the wait by up to one poll timeout.
                val deadline = t0 + 15_000_000_000L // 15s
                while (System.nanoTime() < deadline) {
                    try {
                        val dg = datagramPoll(5000uL)
                        val b = dg.bytes
                        val prefix = "PONG:".toByteArray()
                        // A match needs the exact length plus both parts. For example, an 8-byte
                        // nonce expects a 13-byte datagram. Any other datagram polled here is
                        // discarded and the loop keeps going.
                        if (b.size == prefix.size + nonce.size &&
                            b.copyOfRange(0, prefix.size).contentEquals(prefix) &&
                            b.copyOfRange(prefix.size, b.size).contentEquals(nonce)) {
                            // Integer division truncates to whole milliseconds. For example,
                            // 123_456_789 ns gives 123 ms.
                            val rtt = (System.nanoTime() - t0) / 1_000_000
                            cb.post { listener.onPong(nonce, rtt) }
                            // Leaving the posted lambda here means the timeout error below is
                            // never posted after a pong.
                            return@post
                        }
                    } catch (_: YggException.Timeout) { /* keep waiting */ }
                }
                // This is reached only after the deadline passes with no match. Poll timeouts
                // alone just loop back.
                cb.post { listener.onError("ping", RuntimeException("no PONG within 15s")) }
            } catch (e: Exception) { cb.post { listener.onError("ping", e) } }
        }
    }

    // Asks the native router to refresh, on the node thread.
    fun routerRefresh() {
        // Failures are swallowed, and no result is reported to anyone.
        bg.post { try { uniffi.aster_ygg.routerRefresh() } catch (_: Exception) {} }
    }

    /**
     * This ends only this instance's thread, once work already due has run. It does not stop the
     * node, and anything posted afterwards never runs.
     */
    fun shutdown() {
        polling = false
        thread.quitSafely()
    }

    companion object {
        /** The echo responder's ygg public key (hex). */
        const val ASTER_ECHO_KEY = "8a2c8cc1d809555657f551b1c4df55ff72f947eaa4a31aaac53f2a001fc8cc9a"

        /** LAN relay peer URI. */
        const val ASTER_RELAY_PEER = "tcp://192.168.0.103:17777"

        const val PREF_KEYPAIR = "keypair_hex"

        /**
         * The fast-path flag for ensureLoaded. It is volatile so a load done on one thread is seen
         * by the others without locking.
         */
        @Volatile private var libLoaded = false

        @JvmStatic
        @JvmOverloads
        fun warmUp(ctx: Context, policyGated: Boolean = false) {
            try {
                val t = Thread({
                    try {
                        val node = YggNode(ctx.applicationContext)
                        val list = YggPeers.resolvePeers(ctx.applicationContext)
                        // The callback runs on the main looper. By then the start task has
                        // finished, so quitting this instance's thread loses nothing.
                        node.start(list, true, Handler(Looper.getMainLooper())) { id ->
                            // The start has run, so this node's own thread is done.
                            node.shutdown()
                            if (policyGated && id != null) {
                                NetEngine.run { stopIfPolicyOff() }
                            }
                        }
                    } catch (_: Exception) {}
                }, "ygg-warmup")
                t.isDaemon = true
                t.start()
            } catch (_: Exception) {}
        }

        @JvmStatic
        fun startIfReady(ctx: Context) {
            try {
                // Returns early unless YggStore reports it is unlocked. When AsterNetPlugin is
                // active, the start goes through its warmNode instead and no thread is made here.
                if (!YggStore.isUnlocked()) return
                if (AsterNetPlugin.active) {
                    AsterNetPlugin.warmNode(ctx.applicationContext)
                    return
                }
                val t = Thread({
                    try {
                        val node = YggNode(ctx.applicationContext)
                        val list = YggPeers.resolvePeers(ctx.applicationContext)
                        // On success this calls YggService.start with the caller's context, not
                        // the application context.
                        node.start(list, true, Handler(Looper.getMainLooper())) { id -> node.shutdown(); if (id != null) YggService.start(ctx) }
                    } catch (_: Exception) {}
                }, "ygg-startnow")
                t.isDaemon = true
                t.start()
            } catch (_: Exception) {}
        }

        @JvmStatic
        fun stopGlobal() {
            // Cancelling first keeps queued watch checks from running after the node is stopped.
            cancelFallbackWatch()
            // Throwable is caught at each step, so the plugin is still told even if nodeStop
            // fails.
            try { nodeStop() } catch (_: Throwable) {}
            try { AsterNetPlugin.onNodeStopped() } catch (_: Throwable) {}
        }

        fun stopIfPolicyOff() {
            if (NetEngine.yggOff) stopGlobal()
        }

        /**
         * Double-checked locking: a volatile read on the fast path, then a second check under the
         * lock. A failed load logs, rethrows and leaves the flag false, so the next call tries
         * again.
         */
        fun ensureLoaded(ctx: Context) {
            if (libLoaded) return
            synchronized(this) {
                if (libLoaded) return
                try {
                    YggDiag.mark(ctx, "ygg_load_begin")
                    System.loadLibrary("aster_ygg")
                    libLoaded = true
                    YggDiag.mark(ctx, "ygg_load_ok")
                } catch (e: Throwable) {
                    YggDiag.mark(ctx, "ygg_load_FAIL ${e.javaClass.simpleName}: ${e.message}")
                    throw e
                }
            }
        }

        /**
         * tls and quic peer URIs, each carrying a key parameter.
         */
        val DEFAULT_PEERS = listOf(
            "tls://ygg1.mk16.de:1338?key=0000000087ee9949eeab56bd430ee8f324cad55abf3993ed9b9be63ce693e18a",
            "tls://ygg2.mk16.de:1338?key=000000d80a2d7b3126ea65c8c08fc751088c491a5cdd47eff11c86fa1e4644ae",
            "tls://91.98.161.68:9001?key=0e638944bfd6b277fa5e0dddbeb4444778eea8bece63a9862c661797022a8f05",
            "tls://nl1.route172.de:443?key=000000002643ae27bad63e2a81f1d30554ce9ea634f5990062a9e079e23593cd",
            "quic://nl1.route172.de:65535?key=000000002643ae27bad63e2a81f1d30554ce9ea634f5990062a9e079e23593cd",
        )
        val FSKY_SNAPSHOT = listOf(
            "tls://ygg7.mk16.de:1338?key=000000086278b5f3ba1eb63acb5b7f6e406f04ce83990dee9c07f49011e375ae",
            "tls://ygg3.mk16.de:1338?key=000003acdaf2a60e8de2f63c3e63b7e911d02380934f09ee5c83acb758f470c1",
            "tls://37.205.14.171:993?key=0009e16b9e3afe7b13c3612560410434d3dfc70c8a8a0a63e51e0470cb8124f6",
            "tls://[2a03:3b40:fe:ab::1]:993?key=0009e16b9e3afe7b13c3612560410434d3dfc70c8a8a0a63e51e0470cb8124f6",
            "tls://bode.theender.net:42169?key=f91b909f43829f8b20732b3bcf80cbc4bb078dd47b41638379a078e35984c9a4",
            "tls://reticulum.me:12393?key=a3d411280dfc350a4484aa3da5feb0407518c5820cbb011d5620347769b26665",
            "tls://yggdrasil.neilalexander.dev:64648?key=ecbbcb3298e7d3b4196103333c3e839cfe47a6ca47602b94a6d596683f6bb358",
            "tls://ygg5.mk16.de:1338?key=0000009611ae5391dc0aceea9f3fa6a0dc1279f4306059339e84bfb8b74d2f9b",
            "tls://no0.yggdrasil.netralex.com:65534?key=f4b9fe4f9923834b1c20f84e13b14d90ecde443f78613ec54cf484eea6880fea",
            "tls://waw01.yggdrasil.hosted-by.skhron.eu:8884?key=030602cee88a761c68f5f14e1dad430f25238a703b69dc382321a38f833035b0",
            "tls://se.laerad.top:54001?key=29512833cbca43f1f0bb1833d0edcb45791e66f7955c577b57fd0fc78892e2f8",
            "tls://sto01.yggdrasil.hosted-by.skhron.eu:8884?key=ce8cfa43b8c9e71c1fe31832b39403f23166f2bac12d52c755d9ac68f55da81c",
            "tls://ca.us.ygg.informatics.coop:443?key=0000000023fc6ffb62afb79448aefb0943df2e4472cf08bd489f5407378300a2",
            "tls://us.laerad.top:54001?key=c81bc11f522837d2def65768a2593e30cdfa65de856fa129f1aa18e55ba3a484",
            "tls://ygg4.mk16.de:1338?key=000000573433e11f23768b078bcdc10b42712a7b131d6d04b82042ffc0c97df0",
            "tls://ygg8.mk16.de:1338?key=0000000b0683e38d8cb3085cfbf217edf0f0b2de76bb5ac7f02a94cd42a3fed9",
            "quic://sto01.yggdrasil.hosted-by.skhron.eu:8885?key=ce8cfa43b8c9e71c1fe31832b39403f23166f2bac12d52c755d9ac68f55da81c",
            "quic://se.laerad.top:54001?key=29512833cbca43f1f0bb1833d0edcb45791e66f7955c577b57fd0fc78892e2f8",
            "quic://no0.yggdrasil.netralex.com:65535?key=f4b9fe4f9923834b1c20f84e13b14d90ecde443f78613ec54cf484eea6880fea",
            "quic://waw01.yggdrasil.hosted-by.skhron.eu:8885?key=030602cee88a761c68f5f14e1dad430f25238a703b69dc382321a38f833035b0",
            "quic://us.laerad.top:54001?key=c81bc11f522837d2def65768a2593e30cdfa65de856fa129f1aa18e55ba3a484",
            "quic://ygg3.mk16.de:1339?key=000003acdaf2a60e8de2f63c3e63b7e911d02380934f09ee5c83acb758f470c1",
            "quic://ygg5.mk16.de:1339?key=0000009611ae5391dc0aceea9f3fa6a0dc1279f4306059339e84bfb8b74d2f9b",
            "quic://ygg7.mk16.de:1339?key=000000086278b5f3ba1eb63acb5b7f6e406f04ce83990dee9c07f49011e375ae",
            "quic://ygg4.mk16.de:1339?key=000000573433e11f23768b078bcdc10b42712a7b131d6d04b82042ffc0c97df0",
            "quic://ygg8.mk16.de:1339?key=0000000b0683e38d8cb3085cfbf217edf0f0b2de76bb5ac7f02a94cd42a3fed9",
            "quic://ygg1.mk16.de:1339?key=0000000087ee9949eeab56bd430ee8f324cad55abf3993ed9b9be63ce693e18a",
            "quic://ygg2.mk16.de:1339?key=000000d80a2d7b3126ea65c8c08fc751088c491a5cdd47eff11c86fa1e4644ae",
        )

        /**
         * The peers fallbackCheck adds. These include tcp URIs and URIs without a key, neither of
         * which KEYED_OBFU accepts.
         */
        val FALLBACK_PEERS = listOf(
            "tcp://ygg1.mk16.de:1337?key=0000000087ee9949eeab56bd430ee8f324cad55abf3993ed9b9be63ce693e18a",
            "tcp://ygg2.mk16.de:1337?key=000000d80a2d7b3126ea65c8c08fc751088c491a5cdd47eff11c86fa1e4644ae",
            "tls://ygg.mkg20001.io:443", "tcp://ygg.mkg20001.io:80",
            "tcp://146.103.107.222:65535",
        )

        // Keyed peer over tls, wss or quic.
        private val KEYED_OBFU =
            Regex("""^(?:tls|wss|quic)://[A-Za-z0-9.\-\[\]:]+\?key=[0-9a-fA-F]{64}$""")

        /**
         * This becomes true only after fallbackCheck adds at least one peer. Arming or cancelling
         * the watch resets it, and only this companion can set it.
         */
        @Volatile var fallbackEngaged: Boolean = false
            private set
        fun isKeyedObfuscated(uri: String) = KEYED_OBFU.matches(uri)

        /** Short hash of [addr] for logs, so the address itself isn't logged. */
        fun addrFingerprint(addr: String): String = try {
            // The tier is the text before the first colon, or empty when there is none. For
            // example, 200:ab::1 gives tier 200 and then 200:…# plus the first 10 hex digits of
            // the SHA-256 of the full address. An empty tier or one longer than 4 characters
            // yields ?.
            val tier = addr.substringBefore(':', "")
            if (tier.isEmpty() || tier.length > 4) "?" else {
                val d = MessageDigest.getInstance("SHA-256")
                    .digest(addr.toByteArray(Charsets.UTF_8))
                "$tier:…#" + d.joinToString("") { "%02x".format(it) }.take(10)
            }
        } catch (_: Exception) { "?" }

        /**
         * Worked timing: at 30 s no peer is up while online, which is strike 1 and a recheck. At
         * 60 s it is strike 2, reaching FALLBACK_STRIKES, so the peers are added at about 60 s.
         */
        private const val FALLBACK_AFTER_MS = 30_000L
        private const val FALLBACK_RECHECK_MS = 30_000L
        private const val FALLBACK_STRIKES = 2
        /**
         * Each watch posts with its own token, so either can be cancelled on the shared handler
         * without touching the other.
         */
        private val fallbackToken = Any()
        /**
         * Created on first use and never quit. Both watches share it, so their checks never
         * overlap.
         */
        private val fallbackHandler: Handler by lazy {
            HandlerThread("ygg-fallback").apply { start() }
                .let { Handler(it.looper) }
        }

        private val replaceToken = Any()
        private const val REPLACE_TICK_MS = 6_000L

        /** Periodically asks [YggPeerReplace] for spare peers to add, while it has any left. */
        private fun scheduleReplaceWatch(ctx: Context, start: List<String>) {
            try {
                fallbackHandler.removeCallbacksAndMessages(replaceToken)
                val r = YggPeerReplace(YggPeers.spares, start)
                if (r.exhausted) return
                postReplaceCheck(ctx, r)
            } catch (_: Exception) {}
        }
        private fun postReplaceCheck(ctx: Context, r: YggPeerReplace) {
            fallbackHandler.postAtTime({ replaceCheck(ctx, r) }, replaceToken,
                SystemClock.uptimeMillis() + REPLACE_TICK_MS)
        }
        private fun replaceCheck(ctx: Context, r: YggPeerReplace) {
            // If peerList fails, the method returns without reposting, which ends the replace
            // watch.
            val peers = try { peerList() } catch (_: Exception) { return }
            // Live peers are reduced to uri, up and latency. The replacer decides from these which
            // URIs to add.
            val adds = r.onPeers(peers.map { YggPeerReplace.Seen(it.uri, it.up, it.latencyMs) })
            for (u in adds) {
                // Each add is tried on its own, and a failure is logged with ok=false. The log
                // keeps only the text before the question mark, so the key part is left out.
                val ok = try { peerAdd(u); true } catch (_: Exception) { false }
                YggDiag.mark(ctx, "ygg_peer_replace ok=$ok peer=" + u.substringBefore('?'))
            }
            // Reschedules every 6 s until the replacer reports it is exhausted.
            if (!r.exhausted) postReplaceCheck(ctx, r)
        }

        /** After repeated checks with no peer up while online, adds [FALLBACK_PEERS]. */
        private fun scheduleFallbackWatch(ctx: Context) {
            try {
                // The old check is removed before the flag is reset, so a stale check cannot set
                // it again. The first check comes after FALLBACK_AFTER_MS.
                fallbackHandler.removeCallbacksAndMessages(fallbackToken)
                fallbackEngaged = false
                postFallbackCheck(ctx, strikes = 0, delayMs = FALLBACK_AFTER_MS)
            } catch (_: Exception) {}
        }

        /** Cancels the fallback and replace watches. */
        private fun cancelFallbackWatch() {
            try { fallbackHandler.removeCallbacksAndMessages(fallbackToken) } catch (_: Exception) {}
            try { fallbackHandler.removeCallbacksAndMessages(replaceToken) } catch (_: Exception) {}
            fallbackEngaged = false
        }

        private fun postFallbackCheck(ctx: Context, strikes: Int, delayMs: Long) {
            fallbackHandler.postAtTime({ fallbackCheck(ctx, strikes) }, fallbackToken,
                SystemClock.uptimeMillis() + delayMs)
        }
        private fun fallbackCheck(ctx: Context, strikes: Int) {
            // As with the replace watch, a peerList failure ends this watch without another check.
            val peers = try { peerList() } catch (_: Exception) { return }
            val anyUp = peers.any { it.up }
            // Only being online with no peer up counts as a strike. Any peer up, or being offline,
            // resets the count to zero.
            val newStrikes = when {
                anyUp -> 0
                !isOnline(ctx) -> 0
                else -> strikes + 1
            }
            // Below the threshold it reschedules itself carrying the count forward.
            if (newStrikes < FALLBACK_STRIKES) { postFallbackCheck(ctx, newStrikes, FALLBACK_RECHECK_MS); return }

            var added = 0
            for (u in FALLBACK_PEERS) {
                try { peerAdd(u); added++ } catch (_: Exception) {}
            }
            // This is true if at least one add succeeded. No further check is posted, so the watch
            // ends after one round of adds.
            fallbackEngaged = added > 0
            YggDiag.mark(ctx, "ygg_fallback_plain added=$added/${FALLBACK_PEERS.size} (online, no keyed-tls peer up for ~60s)")
        }

        /**
         * Returns true only when the active network has the INTERNET capability. No active network
         * gives false, while an exception counts as online.
         */
        private fun isOnline(ctx: Context): Boolean = try {
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            cm.getNetworkCapabilities(cm.activeNetwork)
                ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        } catch (_: Exception) { true } // assume online if the check itself fails
    }
}
