package chat.aster.app

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import uniffi.aster_ygg.YggException
import uniffi.aster_ygg.meshClose
import uniffi.aster_ygg.meshOpenTls
import uniffi.aster_ygg.meshRead
import uniffi.aster_ygg.meshWrite

/**
 * Loopback relay proxy of the relay table (used when the AsterNet plugin is not active): one
 * loopback-only listener per entry on its local port. A WebSocket upgrade whose `tok` matches
 * [proxyToken] is passed on (without the token, with the relay's Host) to the entry's relay over
 * a mesh TLS socket, and the bytes are then relayed both ways.
 */
object YggProxy {
    private const val HEAD_MAX = 8192
    private const val CHUNK = 16384
    private const val DIAL_MS = 30_000uL
    private const val READ_MS = 5_000uL
    private const val TAP_MAX = 40

    /** Random per-process token a loopback client must send as `tok=`. */
    val proxyToken: String = ByteArray(16).also { SecureRandom().nextBytes(it) }
        .joinToString("") { "%02x".format(it) }

    private var started = false
    @Volatile private var table: List<YggRelays.Entry> = emptyList()
    private val servers = HashMap<Int, ServerSocket>()   // localPort -> listener
    private val bindErr = HashMap<Int, String>()         // localPort -> last bind failure
    private val active = AtomicInteger()
    private val served = AtomicInteger()
    private val tap = ArrayDeque<String>()

    /** Loads the relay table (the defaults when none is saved) and listens on the local port of
     *  each entry that has a relay host. Calling again picks up entries not yet listened for. */
    @Synchronized fun start(ctx: Context) {
        val t = YggRelays.load(ctx).ifEmpty { YggRelays.defaultEntries() }
        table = t
        started = true
        for (e in t) {
            if (e.host.isEmpty() || servers.containsKey(e.localPort)) continue
            try {
                val ss = ServerSocket(e.localPort, 16, InetAddress.getLoopbackAddress())
                servers[e.localPort] = ss
                bindErr.remove(e.localPort)
                Thread({ accept(ss) }, "ygg-proxy-${e.localPort}").apply { isDaemon = true; start() }
            } catch (x: IOException) {
                bindErr[e.localPort] = "${x.javaClass.simpleName}: ${x.message}"
            }
        }
        YggDiag.mark(ctx, "ygg_proxy_start entries=${t.size} listening=${servers.size}")
    }

    @Synchronized fun status(): String {
        if (!started) return "not started"
        val t = table
        val usable = t.count { it.host.isNotEmpty() }
        val sb = StringBuilder("listening=${servers.keys.sorted()} entries=${t.size} usable=$usable " +
            "active=${active.get()} served=${served.get()} token=set")
        if (usable == 0) sb.append("\nno relay host in the table: nothing to relay")
        bindErr.forEach { (p, m) -> sb.append("\nbind $p FAIL $m") }
        return sb.toString()
    }

    /** The live table: one line per entry with its listener state. */
    @Synchronized fun tableText(): String {
        val t = table
        if (t.isEmpty()) return if (started) "(table empty)" else "(proxy not started)"
        return t.joinToString("\n") { e ->
            val st = when {
                e.host.isEmpty() -> "no relay host"
                servers.containsKey(e.localPort) -> "listening"
                else -> "not listening"
            }
            "${e.localPort} -> ${YggRelays.uriHost(e.host)}:${e.port} sni=${e.sni.ifEmpty { "-" }} " +
                "split=${e.split.ifEmpty { "-" }} $st"
        }
    }

    /** Recent connections, oldest first. */
    fun tapText(): String = synchronized(tap) { tap.joinToString("\n") }

    private fun note(s: String) = synchronized(tap) {
        tap.addLast("${SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())} $s")
        while (tap.size > TAP_MAX) tap.removeFirst()
    }

    private fun accept(ss: ServerSocket) {
        while (!ss.isClosed) {
            val s = try { ss.accept() } catch (_: IOException) { break }
            Thread({ serve(s, ss.localPort) }, "ygg-proxy-conn").apply { isDaemon = true; start() }
        }
    }

    private fun refuse(s: Socket, port: Int, code: Int, reason: String, why: String) {
        note(":$port $code $why")
        try {
            s.getOutputStream().write(
                "HTTP/1.1 $code $reason\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
        } catch (_: IOException) { }
        try { s.close() } catch (_: IOException) { }
    }

    private fun serve(s: Socket, port: Int) {
        val t0 = System.nanoTime()
        // Request head (up to the blank line) and whatever the client already sent after it.
        val buf = ByteArrayOutputStream()
        var end = -1
        try {
            s.soTimeout = 10_000
            val inp = s.getInputStream(); val b = ByteArray(2048)
            while (end < 0 && buf.size() <= HEAD_MAX) {
                val n = inp.read(b); if (n < 0) break
                buf.write(b, 0, n)
                end = String(buf.toByteArray(), Charsets.ISO_8859_1).indexOf("\r\n\r\n")
            }
        } catch (_: IOException) { }
        if (end < 0) return refuse(s, port, 400, "Bad Request", "no request head")
        val raw = buf.toByteArray()
        val lines = String(raw, 0, end, Charsets.ISO_8859_1).split("\r\n")
        val req = lines[0].split(' ')
        val target = req.getOrElse(1) { "" }
        val params = target.substringAfter('?', "").split('&').filter { it.isNotEmpty() }
        val tok = params.firstOrNull { it.startsWith("tok=") }?.substring(4) ?: ""
        if (!MessageDigest.isEqual(tok.toByteArray(), proxyToken.toByteArray()))
            return refuse(s, port, 403, "Forbidden", "bad token")
        if (lines.none { it.startsWith("Upgrade:", true) && it.contains("websocket", true) })
            return refuse(s, port, 400, "Bad Request", "not a websocket upgrade")
        val e = table.firstOrNull { it.localPort == port && it.host.isNotEmpty() }
            ?: return refuse(s, port, 502, "Bad Gateway", "no relay for this port")
        val sni = e.sni.ifEmpty { e.host }
        val q = params.filterNot { it.startsWith("tok=") }.joinToString("&")
        val head = StringBuilder("${req[0]} ${target.substringBefore('?')}${if (q.isEmpty()) "" else "?$q"} " +
            "${req.getOrElse(2) { "HTTP/1.1" }}\r\n")
        for (l in lines.drop(1)) head.append(if (l.startsWith("Host:", true)) "Host: ${YggRelays.uriHost(sni)}" else l).append("\r\n")
        head.append("\r\n")
        val id = try { meshOpenTls(e.host, e.port.toUShort(), sni, DIAL_MS) }
        catch (x: Throwable) {
            return refuse(s, port, 502, "Bad Gateway", "dial ${e.host}:${e.port} FAIL ${x.javaClass.simpleName}: ${x.message}")
        }
        active.incrementAndGet(); served.incrementAndGet()
        val up = AtomicLong(); var down = 0L
        val done = AtomicBoolean(false)
        val finish = {
            if (done.compareAndSet(false, true)) {
                try { s.close() } catch (_: IOException) { }
                try { meshClose(id) } catch (_: Exception) { }
            }
        }
        Thread({
            try {
                send(id, head.toString().toByteArray(Charsets.ISO_8859_1) + raw.copyOfRange(end + 4, raw.size))
                s.soTimeout = 0
                val inp = s.getInputStream(); val b = ByteArray(CHUNK)
                while (true) {
                    val n = inp.read(b); if (n < 0) break
                    send(id, b.copyOf(n)); up.addAndGet(n.toLong())
                }
            } catch (_: Exception) { }
            finish()
        }, "ygg-proxy-up").apply { isDaemon = true; start() }
        var why = "closed"
        try {
            val out = s.getOutputStream()
            while (!done.get()) {
                val chunk = try { meshRead(id, CHUNK.toULong(), READ_MS) }
                catch (_: YggException.Timeout) { continue }
                if (chunk.isEmpty()) { why = "relay EOF"; break }
                out.write(chunk); down += chunk.size
            }
        } catch (x: Exception) {
            if (!done.get()) why = "${x.javaClass.simpleName}: ${x.message}"
        }
        finish()
        active.decrementAndGet()
        note(":$port -> ${e.host}:${e.port} $why up=${up.get()} down=$down " +
            "ms=${(System.nanoTime() - t0) / 1_000_000}")
    }

    // meshWrite may take part of the bytes; the rest is written again.
    private fun send(id: ULong, b: ByteArray) {
        var off = 0
        while (off < b.size) {
            val n = meshWrite(id, if (off == 0) b else b.copyOfRange(off, b.size)).toInt()
            if (n <= 0) throw IOException("mesh write took no bytes")
            off += n
        }
    }
}
