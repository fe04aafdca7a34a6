package chat.aster.app

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.PersistableBundle
import android.os.SystemClock
import android.util.Base64
import java.net.Inet6Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.net.SocketTimeoutException
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import uniffi.aster_ygg.YggException
import uniffi.aster_ygg.datagramPoll
import uniffi.aster_ygg.datagramSend
import uniffi.aster_ygg.meshClose
import uniffi.aster_ygg.meshOpenTls
import uniffi.aster_ygg.meshRead
import uniffi.aster_ygg.meshWrite
import uniffi.aster_ygg.nodeAddress
import uniffi.aster_ygg.nodePubkeyHex
import uniffi.aster_ygg.peerList

/**
 * Full self-diagnosis report. Runs off the UI thread and collects env,
 * network, node, peers, echo ping, mesh probe, proxy or native engine state,
 * relay table, seed state, servers, TAP log and DIAG session. Every stage is
 * exception-isolated; a failing stage becomes a labelled line instead of
 * killing the whole report. Stages started after the 75s budget are skipped
 * and marked.
 */
object YggCheckup {

    private const val BUDGET_MS = 75_000L

    /**
     * Clipboard hygiene: the report contains the node's mesh identity. The
     * clip is marked sensitive (API 33+) and cleared after CLIP_CLEAR_MS, but
     * only if the clipboard still holds our clip (label match). If the clip
     * description can't be read at that moment, the clear is retried.
     */
    private const val CLIP_LABEL = "aster-ygg-checkup"
    private const val CLIP_CLEAR_MS = 60_000L
    private const val CLIP_RETRY_MS = 30_000L
    /**
     * 20 retries × 30s = 600s, about 10 min of retries after the first 60s attempt.
     */
    private const val CLIP_MAX_RETRIES = 20 // ~10min worst case
    private val clipHandler = Handler(Looper.getMainLooper())
    private val clipToken = Any()

    interface Progress {
        fun line(s: String)
        fun done(report: String)
    }

    @Volatile private var running = false

    // Callback thread for a temporary node started by the checkup.
    private val cbThread = HandlerThread("ygg-checkup-cb").apply { start() }
    private val cbHandler = Handler(cbThread.looper)

    /** The report the running checkup is assembling, readable while it runs.
     *  Locked, and a StringBuffer, because readers poll while the worker appends. */
    private val partialLock = Any()
    private var partial: StringBuffer? = null
    fun partialReport(): String =
        synchronized(partialLock) { partial?.toString() } ?: "(checkup not started yet)"

    fun run(ctx: Context, ui: Handler, progress: Progress) {
        // Single-run guard. A second call while a checkup runs returns at once and never calls
        // back its Progress.
        synchronized(this) { if (running) return; running = true }
        Thread({
            val runStartNs = System.nanoTime()
            try {
                val rep = StringBuffer()
                // partial points at the live builder the worker appends to. It is never set back
                // to null, so after a run partialReport returns the last report.
                synchronized(partialLock) { partial = rep }
                rep.append("ASTER YGG CHECKUP v1\n")
                rep.append("ts=${SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss", Locale.US
                ).format(Date())}\n")

                // Stage wrapper: time budget gate + labeled UI progress + isolation.
                // Returns the first line of the stage body; skipped or failed
                // stages return null.
                fun stage(name: String, fn: () -> String?): String? {
                    // The budget is checked only when a stage starts, so a stage already running
                    // can finish well past 75s. nanoTime is used so wall-clock changes can't shift
                    // the cut-off. 75_000 ms × 1_000_000 = 75_000_000_000 ns.
                    if (System.nanoTime() - runStartNs > BUDGET_MS * 1_000_000L) {
                        rep.append("## $name\nSKIPPED (75s budget exceeded)\n")
                        ui.post { progress.line("[$name] skipped (budget)") }
                        return null
                    }
                    ui.post { progress.line("[$name] ...") }
                    return try {
                        // A stage body that returns null is recorded as "(n/a)" and still counts
                        // as ok.
                        val body = fn() ?: "(n/a)"
                        rep.append("## $name\n$body\n")
                        ui.post { progress.line("[$name] ok") }
                        // Only the first line is returned. For NODE that is the "addr_fp=..." line
                        // used in the footer.
                        body.lines().firstOrNull()
                    } catch (e: Exception) {
                        val err = "FAIL ${e.javaClass.simpleName}: ${e.message}"
                        rep.append("## $name\n$err\n")
                        ui.post { progress.line("[$name] $err") }
                        null
                    }
                }

                stage("ENV") { envReport(ctx) }
                stage("NET") { netReport(ctx) }
                // ident is null if NODE failed or was skipped. The footer then shows "?".
                val ident = stage("NODE") { nodeStage(ctx) }
                stage("PEERS") { peersReport(ctx) }
                stage("PING") { pingStage() }
                stage("MESH") { meshStage() }
                // With the native engine active, report its state instead of the proxy.
                if (AsterNetPlugin.active) {
                    stage("NATIVE") { AsterNetPlugin.statusText() }
                    stage("NATIVE-WS") { AsterNetPlugin.nativeWsStage() }
                } else {
                    stage("PROXY") { proxyReport() }
                    stage("PROXY-SOCK") { proxySockStage() }
                }
                stage("TABLE") { tableReport(ctx) }
                stage("SEED") { seedReport(ctx) }
                stage("SERVERS") { serversReport(ctx) }
                stage("TAP") { YggProxy.tapText().ifEmpty { "(empty)" } }
                stage("DIAG") { YggDiag.getSession(ctx).ifEmpty { "(empty)" } }

                rep.append("--- end (node: ${ident ?: "?"}) ---\n")
                val out = rep.toString()
                ui.post { progress.done(out) }
            } catch (e: Exception) {
                // A crash still ends in a report instead of a silent dead checkup.
                ui.post { progress.done("CHECKUP CRASHED: ${e.javaClass.simpleName}: ${e.message}") }
            } finally {
                // Reset in finally so a crashed run doesn't block every later checkup.
                running = false
            }
        }, "ygg-checkup").apply { isDaemon = true; start() }
    }

    // --- stages ---

    private fun envReport(ctx: Context): String {
        val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        val abi = Build.SUPPORTED_ABIS.firstOrNull() ?: "?"
        return "pkg=${ctx.packageName} v=${pi.versionName} code=${pi.longVersionCode}\n" +
            "apk_sha=${YggDiag.apkSha(ctx)} (must match download page)\n" +
            "android=${Build.VERSION.RELEASE} sdk=${Build.VERSION.SDK_INT} abi=$abi " +
            "model=${Build.MANUFACTURER} ${Build.MODEL}"
    }

    private fun netReport(ctx: Context): String {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = cm.getNetworkCapabilities(cm.activeNetwork)
        val transports = mutableListOf<String>()
        if (caps != null) {
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) transports += "wifi"
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) transports += "cell"
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) transports += "eth"
        } else transports += "none(?)"
        // Count non-loopback, non-link-local addresses per family.
        var v6global = 0
        var v4 = 0
        try {
            for (nif in NetworkInterface.getNetworkInterfaces()) {
                for (a in nif.inetAddresses) {
                    // Loopback and link-local addresses are not counted, in either family.
                    if (a.isLoopbackAddress || a.isLinkLocalAddress) continue
                    if (a is Inet6Address) v6global++ else v4++
                }
            }
        } catch (_: Exception) {}
        return "transport=${transports.joinToString(",")} ipv4_addrs=$v4 ipv6_global=$v6global" +
            (if (v6global == 0) " (NO IPv6 route: literals unreachable, mesh required)" else "")
    }

    /** Use the running node's identity; otherwise start a temporary node,
     *  take its identity once it is ready and shut it down. */
    private fun ensureNode(ctx: Context): Pair<String, String> {
        return try {
            nodeAddress() to nodePubkeyHex()
        } catch (e: Exception) {
            // Native engine active with Ygg disabled by policy: don't start a node here.
            if (AsterNetPlugin.active && NetEngine.yggOff)
                throw IllegalStateException("Ygg off by network policy (ClearNet relays)")
            val latch = CountDownLatch(1)
            var id: YggNode.Identity? = null
            val node = YggNode(ctx.applicationContext)
            // The callback runs on cbHandler's thread. It records the identity, releases the
            // waiting worker and shuts the temporary node down at once, so no node is left running
            // after the checkup.
            node.start(YggPeers.resolvePeers(ctx.applicationContext), true, cbHandler) {
                id = it
                latch.countDown()
                try {
                    node.shutdown()
                } catch (_: Exception) {}
            }
            // The await result is ignored. Whether id was set decides success or failure below.
            latch.await(40, TimeUnit.SECONDS)
            val got = id ?: throw RuntimeException("node failed to start within 40s")
            (got.address to got.pubkeyHex)
        }
    }

    private fun nodeStage(ctx: Context): String {
        val t = System.nanoTime()
        val (addr, pub) = ensureNode(ctx)
        // With no running node, this includes the time to start the temporary node, up to 40s.
        val ms = (System.nanoTime() - t) / 1_000_000
        // An empty stored keypair is reported as EPHEMERAL.
        val key = YggStore.getString(ctx, YggNode.PREF_KEYPAIR, "").orEmpty()
        return "addr_fp=${YggNode.addrFingerprint(addr)}\npubkey=${pub.take(8)}... (${pub.length} hex)\n" +
            "key=${if (key.isEmpty()) "EPHEMERAL (not persisted!)" else "persisted (${key.length} hex)"}\n" +
            "start_ms=$ms"
    }

    private fun peersReport(ctx: Context): String {
        val peers = peerList()
        val up = peers.count { it.up }
        val sb = StringBuilder("n=${peers.size} up=$up\n")
        sb.append("bootstrap: ${YggPeers.cacheInfo(ctx)}\n")
        peers.forEach { p ->
            sb.append(if (p.up) "[UP] " else "[--] ")
            // Drops everything from '?' on, which can carry the key, and caps the rest at 64
            // chars.
            sb.append(p.uri.substringBefore('?').take(64))
            // Peers without keyed obfuscation: show the scheme, whether it is
            // cleartext (tcp/ws) and whether the URI pins a key.
            if (!YggNode.isKeyedObfuscated(p.uri)) {
                val scheme = p.uri.substringBefore("://", "?")
                // Every scheme other than tcp and ws is labelled enc.
                val enc = scheme != "tcp" && scheme != "ws"
                sb.append(" FALLBACK($scheme${if (enc) ",enc" else ",CLEARTEXT"}${if (p.uri.contains("?key=")) ",keyed)" else ",NO-KEY)"}")
            }
            sb.append(" ${p.latencyMs.toInt()}ms ${p.uptimeSecs.toInt()}s")
            p.lastError?.let { sb.append(" ERR=${it.take(80)}") }
            sb.append("\n")
        }
        return sb.toString().trimEnd()
    }

    /**
     * Echo ping: send three PING: datagrams with distinct nonces to the echo
     * node and count PONG replies from that same key that echo the nonce.
     */
    private fun pingStage(): String {
        val echoKey = YggNode.ASTER_ECHO_KEY
        val rtts = mutableListOf<Long>()
        var ok = 0
        repeat(3) { i ->
            val nonce = ByteArray(16) { (i * 31 + it * 7).toByte() }
            try {
                datagramSend(echoKey, "PING:".toByteArray() + nonce)
                val t0 = System.nanoTime()
                // 15s per ping with 5s polls, so up to three polls per ping and about 45s worst
                // case for the stage.
                val dl = t0 + 15_000_000_000L
                var got = false
                while (System.nanoTime() < dl && !got) {
                    val pkt = try {
                        datagramPoll(5_000uL)
                    } catch (e: YggException.Timeout) {
                        // A poll timeout loops back to the deadline check instead of ending the
                        // ping.
                        continue
                    }
                    val b = pkt.bytes
                    // Exact length 21 = 5 ("PONG:") + 16 nonce bytes. The sender key must be the
                    // echo key, compared case-insensitively.
                    if (b.size == 5 + nonce.size &&
                        b.copyOfRange(0, 5).contentEquals("PONG:".toByteArray()) &&
                        b.copyOfRange(5, b.size).contentEquals(nonce) &&
                        pkt.fromPubkeyHex.equals(echoKey, true)
                    ) {
                        got = true
                        ok++
                        rtts.add((System.nanoTime() - t0) / 1_000_000)
                    }
                }
            } catch (_: Exception) {}
        }
        val sorted = rtts.sorted()
        // Picks the element at size/2: the middle of 3, and the higher of 2. The value is -1 when
        // no PONG arrived.
        val med = if (sorted.isNotEmpty()) sorted[sorted.size / 2] else -1L
        return "echo=${echoKey.take(8)}... sent=3 ok=$ok p50=${med}ms rtts=$sorted"
    }

    /**
     * Mesh end-to-end: open TLS over the mesh to a fixed server, send a
     * WebSocket upgrade request and report the response status line.
     */
    private fun meshStage(): String {
        val host = "203.0.113.10"
        val sni = "relay.example"
        val port = 9099
        val t = System.nanoTime()
        val id = meshOpenTls(
            host, port.toUShort(), sni, 60_000uL
        )
        try {
            val nonce = ByteArray(16).also { SecureRandom().nextBytes(it) }
            val key = Base64.encodeToString(nonce, Base64.NO_WRAP)
            val req = "GET /?key=04250298d61f4841881b51b049deae1eead7895018181767901c8649a7b8fc48 HTTP/1.1\r\n" +
                "Host: $sni\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
                "Sec-WebSocket-Key: $key\r\nSec-WebSocket-Version: 13\r\n\r\n"
            meshWrite(id, req.toByteArray())
            val buf = StringBuilder()
            // 25s overall window for the response head, read in 4096-byte chunks with 5s reads.
            val dl = System.nanoTime() + 25_000_000_000L
            var fallback = "(empty)"
            while (System.nanoTime() < dl) {
                val chunk = try {
                    meshRead(id, 4096uL, 5_000uL)
                } catch (e: YggException.Timeout) {
                    continue
                }
                // An empty chunk is taken as end of stream.
                if (chunk.isEmpty()) {
                    fallback = "(EOF before headers)"
                    break
                }
                buf.append(String(chunk))
                // Stop at the end of the HTTP headers, or after 8192 chars so a server that never
                // ends its headers can't grow the buffer unbounded.
                if (buf.contains("\r\n\r\n") || buf.length > 8192) break
            }
            val head = buf.toString()
            val status = head.lineSequence().firstOrNull()?.ifEmpty { null } ?: fallback
            val ms = (System.nanoTime() - t) / 1_000_000
            return "target=[$host]:$port sni=$sni\nstatus=$status in=${ms}ms"
        } finally {
            try {
                meshClose(id)
            } catch (_: Exception) {}
        }
    }

    private fun proxyReport(): String = YggProxy.status()

    /**
     * WebSocket upgrade request through the local loopback proxy; reports the
     * response status line.
     */
    private fun proxySockStage(): String {
        val t = System.nanoTime()
        val port = YggRelays.BASE_PORT
        // Errors are caught here and returned as body text, so stage() records this stage as ok
        // even when the connection fails.
        val sock = Socket()
        return try {
            sock.connect(InetSocketAddress("127.0.0.1", port), 10_000)
            sock.soTimeout = 20_000
            val nonce = ByteArray(16).also { SecureRandom().nextBytes(it) }
            val key = Base64.encodeToString(nonce, Base64.NO_WRAP)
            val proxyTok = YggProxy.proxyToken
            // The tok parameter is appended only when the proxy has a non-empty token.
            val tok = if (proxyTok.isNotEmpty()) "&tok=$proxyTok" else ""
            val req = "GET /?key=04250298d61f4841881b51b049deae1eead7895018181767901c8649a7b8fc48$tok HTTP/1.1\r\n" +
                "Host: 127.0.0.1:$port\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
                "Sec-WebSocket-Key: $key\r\nSec-WebSocket-Version: 13\r\n\r\n"
            sock.getOutputStream().write(req.toByteArray())
            sock.getOutputStream().flush()
            val buf = StringBuilder()
            val tmp = ByteArray(4096)
            val dl = System.nanoTime() + 25_000_000_000L
            while (System.nanoTime() < dl) {
                // -2 marks a read timeout, since read() itself returns -1 on EOF and 0 or more for
                // data.
                var n = -2
                try {
                    n = sock.getInputStream().read(tmp)
                } catch (_: SocketTimeoutException) {}
                if (n == -2) continue
                if (n < 0) break
                buf.append(String(tmp, 0, n))
                if (buf.contains("\r\n\r\n") || buf.length > 8192) break
            }
            val head = buf.toString()
            val status = head.lineSequence().firstOrNull()?.ifEmpty { null } ?: "(empty)"
            val ms = (System.nanoTime() - t) / 1_000_000
            "target=127.0.0.1:$port status=$status in=${ms}ms"
        } catch (e: Exception) {
            "FAIL ${e.javaClass.simpleName}: ${e.message}"
        } finally {
            try {
                sock.close()
            } catch (_: Exception) {}
        }
    }

    private fun tableReport(ctx: Context): String {
        val sb = StringBuilder()
        sb.append(YggProxy.tableText()).append("\nsaved_entries=${YggRelays.load(ctx).size}")
        return "live:\n${sb}"
    }

    /** Preference readers: primary "aster_ygg" first, then the legacy
     *  "aster-ygg" file. */
    private fun prefsPrimary(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(YggStore.PREFS_NAME, Context.MODE_PRIVATE)
    private fun prefsLegacy(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("aster-ygg", Context.MODE_PRIVATE)
    private fun prefStr(ctx: Context, key: String, def: String?): String? {
        val a = prefsPrimary(ctx)
        val b = prefsLegacy(ctx)
        return try {
            // The primary file wins. A value stored under a different type throws and yields def.
            a.getString(key, null) ?: b.getString(key, null) ?: def
        } catch (_: Exception) {
            def
        }
    }
    private fun prefInt(ctx: Context, key: String, def: Int): Int {
        val a = prefsPrimary(ctx)
        // The file is chosen by key presence. A key present in the primary file with the wrong
        // type yields def, not the legacy value.
        val inPrimary = try { a.contains(key) } catch (_: Exception) { false }
        val p = if (inPrimary) a else prefsLegacy(ctx)
        return try { p.getInt(key, def) } catch (_: Exception) { def }
    }
    private fun prefBool(ctx: Context, key: String, def: Boolean): Boolean {
        val a = prefsPrimary(ctx)
        val inPrimary = try { a.contains(key) } catch (_: Exception) { false }
        val p = if (inPrimary) a else prefsLegacy(ctx)
        return try { p.getBoolean(key, def) } catch (_: Exception) { def }
    }

    /** Web UI seed state from the prefs plus the native sync state. */
    private fun seedReport(ctx: Context): String {
        val last = prefStr(ctx, "seed_last_sync", "(never)")
        // -1 means the value was never written in either file.
        val table = prefInt(ctx, "seed_table_count", -1)
        val lines = prefInt(ctx, "seed_lines", -1)
        val reloaded = prefBool(ctx, "seed_reloaded", false)
        val nativeSync = try { MainActivity.syncState } catch (_: Exception) { "?" }
        return "last_sync=$last\ntable_count=$table\nseeded_lines=$lines" +
            "\nreloaded=$reloaded\nnativesync=$nativeSync"
    }

    /** Stored servers, relay table and probe snapshots plus a live probe of
     *  the web page; missing values are shown as labelled placeholders. */
    private fun serversReport(ctx: Context): String {
        val snapshot = prefStr(ctx, "web_servers_snapshot", null)
        val tableSnap = prefStr(ctx, "web_ygg_table_snapshot", null)
        val probe = prefStr(ctx, "web_probe_snapshot", null)
        val live = try {
            // Evaluates script in the web page. It yields 'no-probe-fn' when the page has no probe
            // function, and 'PROBE-ERR ...' when the probe throws.
            MainActivity.evalWebSync(
                "(function(){try{return (window.__asterYggProbe?window.__asterYggProbe():'no-probe-fn');}catch(e){return 'PROBE-ERR '+e;}})()"
            )
        } catch (_: Exception) {
            null
        }
        return "aster_servers:\n${snapshot ?: "(no snapshot yet)"}" +
            "\n---\naster_ygg_relays:\n${tableSnap ?: "(no snapshot yet)"}" +
            "\n---\nprobe:\n${probe ?: "(no probe yet)"}" +
            "\n---\nlive-web:\n${live ?: "(bridge unavailable)"}"
    }

    // --- delivery ---

    /**
     * Copies the report to the clipboard, marked sensitive on API 33+, and
     * schedules a clear of our own clip after CLIP_CLEAR_MS. Returns false if
     * the copy fails.
     */
    fun copyToClipboard(ctx: Context, text: String): Boolean {
        return try {
            val app = ctx.applicationContext
            val cm = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText(CLIP_LABEL, text)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // sensitive: hide the content from clipboard previews
                clip.description.extras = PersistableBundle().apply {
                    putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
                }
            }
            cm.setPrimaryClip(clip)
            // Schedule our own clear; re-post replaces any prior pending clear.
            scheduleClipClear(app, CLIP_MAX_RETRIES, CLIP_CLEAR_MS)
            true
        } catch (e: SecurityException) {
            false
        } catch (e: Exception) {
            false
        }
    }

    private fun scheduleClipClear(app: Context, retries: Int, delayMs: Long) {
        // Removing by clipToken keeps at most one clear pending, so a new copy restarts the 60s
        // timer.
        clipHandler.removeCallbacksAndMessages(clipToken)
        // uptimeMillis stops in deep sleep, so the clear can fire later than the wall-clock delay.
        clipHandler.postAtTime(Runnable { clearOurClip(app, retries) }, clipToken,
            SystemClock.uptimeMillis() + delayMs)
    }

    private fun clearOurClip(app: Context, retries: Int) {
        try {
            val cm = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Inspect only the description's label, not the clip data.
            val desc = cm.primaryClipDescription
            if (desc == null) {
                // Description unavailable right now: our content can't be
                // confirmed, so retry later instead of guessing.
                if (retries > 0) scheduleClipClear(app, retries - 1, CLIP_RETRY_MS)
                return
            }
            // A clip whose label differs was set by someone else and is left untouched.
            if (desc.label?.toString() != CLIP_LABEL) return // not ours: leave it
            // clearPrimaryClip needs API 28. Older devices overwrite the clip with an empty one
            // instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                cm.clearPrimaryClip()
            } else {
                cm.setPrimaryClip(ClipData.newPlainText("", ""))
            }
        } catch (e: Exception) {
            // Denied or raced: give up quietly.
        }
    }
}
