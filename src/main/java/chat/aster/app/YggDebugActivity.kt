/*
 * A debug screen for the embedded Yggdrasil node. onCreate starts the proxy, builds the node and
 * the UI, starts the node, and schedules a full checkup 3 s later. If the node fails to start, it
 * shows a plain error screen instead. Once the node is up, autoLoop refreshes peers every 3 s, and
 * the first peer seen as up triggers one burst of three pings. The ui Handler, the rtts window and
 * the flags checkRunning, autoStarted and pingSent are shared across these callbacks.
 */
package chat.aster.app

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import uniffi.aster_ygg.PeerInfo

/**
 * Отладочный экран embedded-Yggdrasil: поднимает узел напрямую, показывает
 * состояние пиров и RTT авто-пингов, запускает полную проверку (YggCheckup)
 * и копирует отчёт в буфер обмена.
 */
class YggDebugActivity : Activity() {

    /**
     * Bound to the main looper; the node, the checkup and background threads get this handler so
     * that results can reach the views.
     */
    private val ui = Handler(Looper.getMainLooper())
    private lateinit var node: YggNode
    private lateinit var tvLog: TextView
    private lateinit var tvStatus: TextView
    /**
     * Stays null when the node constructor failed, because the buttons are never built.
     */
    private var btnCopyRef: Button? = null
    /**
     * Null until a checkup calls done(); the copy button then falls back to a partial report.
     */
    private var lastReport: String? = null
    private var checkRunning = false
    private var autoStarted = false
    private var pingSent = false
    private var seq = 0

    private val listener = object : YggNode.Listener {
        override fun onPeers(peers: List<PeerInfo>) {
            log("peers n=${peers.size} up=${peers.count { it.up }}")
        }
        override fun onPong(nonce: ByteArray, rttMs: Long) {
            // A rolling window of the last 20 RTTs; once it exceeds 20, the oldest sample is
            // dropped.
            rtts.add(rttMs); if (rtts.size > 20) rtts.removeAt(0)
            // Takes the element at size/2 of a sorted copy, e.g. [10, 20, 30, 40] gives index 2,
            // so p50 = 30.
            val s = rtts.sorted(); val p50 = s[s.size / 2]
            log("PONG rtt=${rttMs}ms (n=${rtts.size} p50=${p50}ms)")
        }
        override fun onError(where: String, e: Exception) {
            log("ERR $where: ${e.message}")
        }
    }
    private val rtts = mutableListOf<Long>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        YggDiag.mark(this, "ygg_debug_onCreate")
        try {
            // The proxy is started only when AsterNetPlugin is not active; a failure is recorded
            // in the diag log and the screen carries on.
            if (!AsterNetPlugin.active) YggProxy.start(this)
        } catch (e: Exception) { YggDiag.mark(this, "ygg_proxy_autostart_FAIL ${e.message}") }

        // Catches Throwable, so Errors from the constructor also reach the fallback screen; the
        // early return leaves tvLog and tvStatus unset, and node is guarded with isInitialized
        // later.
        try { node = YggNode(this) }
        catch (t: Throwable) {
            YggDiag.mark(this, "ygg_debug_ctor_FAIL ${t.javaClass.simpleName}: ${t.message}")
            val tv = TextView(this).apply {
                text = "Ygg init failed:\n${t.javaClass.simpleName}: ${t.message}" +
                    "\n\n--- session diag ---\n${YggDiag.getSession(this@YggDebugActivity)}"
                textSize = 13f; setPadding(24, 24, 24, 24)
            }
            setContentView(ScrollView(this).apply { addView(tv) }); return
        }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(24, 24, 24, 24)
        }
        tvStatus = TextView(this).apply { text = "STOPPED"; textSize = 16f }
        val tvBuild = TextView(this).apply { textSize = 12f; text = "build ..." }
        // Hashing the whole APK runs on a daemon thread; only the text update is posted back to
        // the main looper.
        Thread {
            val sha = YggDiag.apkSha(this)
            ui.post { tvBuild.text = "build apk:$sha (сверь с SHA на странице)" }
        }.apply { isDaemon = true }.start()
        tvLog = TextView(this).apply { textSize = 12f }
        val sv = ScrollView(this).apply { addView(tvLog) }
        val btnCheck = Button(this).apply { text = "ЗАПУСТИТЬ ПОЛНУЮ ПРОВЕРКУ" }
        val btnCopy = Button(this).apply { text = "СКОПИРОВАТЬ ОТЧЁТ" }
        val btnReseed = Button(this).apply { text = "ПЕРЕСЕЯТЬ СТРОКИ + RELOAD" }
        btnReseed.setOnClickListener {
            try { MainActivity.requestReseed(); log("ресид запрошен — жди ~10с, потом ПРОВЕРКУ заново") }
            catch (e: Exception) { log("reseed FAILED") }
        }
        btnCheck.setOnClickListener { runCheckup() }
        btnCopy.setOnClickListener {
            val text = lastReport
                ?: (YggCheckup.partialReport() + "\n--- PARTIAL (проверка ещё идёт или зависла) ---")
            if (YggCheckup.copyToClipboard(this, text))
                log("отчёт скопирован (${text.length} симв.) — отправь разработчику")
            else log("copy FAILED: буфер недоступен")
        }
        root.addView(tvStatus); root.addView(tvBuild)
        // Zero height with weight 1 makes the log area take all space the buttons leave.
        root.addView(sv, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        root.addView(btnCheck); root.addView(btnCopy); root.addView(btnReseed)
        btnCopyRef = btnCopy
        setContentView(root)

        autoStart()
        // Runs even if the node failed to start, so the checkup still reports.
        ui.postDelayed({ runCheckup() }, 3000) // авто-проверка через 3 с после старта
    }

    /** Полная проверка узла прямо из приложения. */
    private fun runCheckup() {
        // checkRunning is cleared only in done(), so if the checkup never finishes, later runs are
        // refused.
        if (checkRunning) { log("проверка уже идёт..."); return }
        checkRunning = true
        log("=== полная проверка стартовала (до ~75с; КОПИРОВАТЬ можно сразу) ===")
        YggCheckup.run(this, ui, object : YggCheckup.Progress {
            override fun line(s: String) = log(s)
            override fun done(report: String) {
                lastReport = report
                checkRunning = false
                btnCopyRef?.isEnabled = true
                log("=== проверка готова, жми СКОПИРОВАТЬ ОТЧЁТ ===")
            }
        })
    }

    /** Авто-режим: запускает узел, затем каждые 3 сек обновляет peers и
     *  пингует соседа 8a2c8c…, как только появился up-пир. */
    private fun autoStart() {
        if (autoStarted) return
        autoStarted = true
        tvStatus.text = "STARTING..."
        // Falls back to YggNode.DEFAULT_PEERS if resolving throws.
        val peers = try {
            YggPeers.resolvePeers(this) // ЖИВЫЕ bootstrap'ы + вшитый backstop
        } catch (e: Exception) { YggNode.DEFAULT_PEERS }
        // The callback gets a null id on failure; the refresh loop starts only on success.
        node.start(peers, true, ui) { id ->
            tvStatus.text = if (id != null) "RUNNING ${id.address}" else "START FAILED"
            if (id != null) {
                log("pubkey=${id.pubkeyHex}")
                log("peers=${peers.size} (live bootstrap + baked backstop)")
                autoLoop()
            }
        }
    }
    private fun autoLoop() {
        node.refreshPeers(ui, object : YggNode.Listener {
            override fun onPeers(peers: List<PeerInfo>) {
                listener.onPeers(peers)
                // первый up-пир → однократный авто-пинг
                if (peers.any { it.up } && !pingSent) { pingSent = true; log("MESH UP — auto ping"); doPing(3) }
            }
            override fun onPong(nonce: ByteArray, rttMs: Long) = listener.onPong(nonce, rttMs)
            override fun onError(where: String, e: Exception) = listener.onError(where, e)
        })
        // Reschedules every 3 s regardless of whether the previous refresh has answered, and stops
        // once the activity is finishing or destroyed.
        ui.postDelayed({ if (!isFinishing && !isDestroyed) autoLoop() }, 3000)
    }
    private fun doPing(n: Int) {
        Thread {
            repeat(n) { i ->
                val nonce = ByteArray(16) { ((seq * 31 + it * 7) and 0xFF).toByte() }
                seq++
                node.ping(YggNode.ASTER_ECHO_KEY, nonce, ui, listener)
                // 300 ms pause between pings and none after the last, so n = 3 sleeps 600 ms in
                // total.
                if (i < n - 1) Thread.sleep(300)
            }
        }.apply { isDaemon = true }.start()
    }

    /**
     * The log text keeps growing for the activity's lifetime; nothing trims it.
     */
    private fun log(s: String) { tvLog.append("$s\n") }

    /**
     * Skipped when the constructor failed and node was never assigned.
     */
    override fun onResume() { super.onResume(); if (::node.isInitialized) node.routerRefresh() }
    override fun onDestroy() {
        if (::node.isInitialized) node.shutdown()
        // Resetting the MainActivity flag is wrapped so that a failure there cannot skip
        // super.onDestroy().
        try { MainActivity.yggOpened = false } catch (_: Exception) {}
        super.onDestroy()
    }
}
