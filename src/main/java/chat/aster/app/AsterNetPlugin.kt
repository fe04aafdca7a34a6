package chat.aster.app

import android.content.Context

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

import java.util.ArrayDeque
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONObject

import uniffi.aster_ygg.YggException
import uniffi.aster_ygg.netFetch
import uniffi.aster_ygg.netOpen
import uniffi.aster_ygg.netProbe
import uniffi.aster_ygg.netStatus
import uniffi.aster_ygg.nodeAddress
import uniffi.aster_ygg.wsClose
import uniffi.aster_ygg.wsRecv
import uniffi.aster_ygg.wsSend

/**
 * The frame bridge between the page and the network engine (NetFrames).
 *
 * The page calls `send({frame})` with one base64 frame; frames back arrive as
 * "frame" events `{frame}`, each base64. A stream ends with exactly one
 * CLOSED or ERR. Native calls run on the io workers, never on the main or the
 * plugin thread.
 */
@CapacitorPlugin(name = "AsterNet")
class AsterNetPlugin : Plugin() {

    override fun load() {
        active = true
        NetEngine.ensureInit(context)
        AsterNetService.start(context)
    }

    override fun handleOnDestroy() {
        active = false
        io.execute { for (s in streams.values) end(s, NetFrames.CLOSED, NetFrames.closedPayload(1001, "")) }
    }

    @PluginMethod
    fun send(call: PluginCall) {
        val raw = NetFrames.b64dec(call.getString("frame"))
        val f = NetFrames.parse(raw)
        if (f == null) {
            // An oversized frame is answered on its sid; anything shorter than a header is refused.
            val h = NetFrames.parseHeader(raw) ?: return call.reject("bad frame", "frame")
            call.resolve()
            streams[h.sid]?.let { fail(it, NetFrames.E_LIMIT, "frame too large") }
                ?: err(h.sid, NetFrames.E_LIMIT, "frame too large")
            return
        }
        call.resolve()
        try {
            onFrame(f)
        } catch (t: Throwable) {
            err(f.sid, NetFrames.E_IO, t.javaClass.simpleName)
        }
    }

    private fun onFrame(f: NetFrames.Frame) {
        when (f.t) {
            NetFrames.HELLO -> hello()
            NetFrames.OPEN -> open(f.sid, f.payload)
            // Frames for a stream that already ended are dropped: it sent its end frame.
            NetFrames.SEND -> streams[f.sid]?.let { enqueue(it, f.payload) }
            NetFrames.CLOSE -> streams[f.sid]?.let { close(it, if (f.payload.size >= 2) NetFrames.readU16le(f.payload) else 1000) }
            NetFrames.CREDIT -> if (f.payload.size >= 4) streams[f.sid]?.let { credit(it, NetFrames.readU32le(f.payload)) }
            else -> if (NetFrames.isRequestType(f.t)) request(f.t, f.payload)
                    else err(f.sid, NetFrames.E_VALIDATE, "bad type")
        }
    }

    private fun emit(b: ByteArray) = notifyListeners("frame", JSObject().put("frame", NetFrames.b64enc(b)))

    private fun err(sid: Long, cls: Int, reason: String) =
        emit(NetFrames.frame(NetFrames.ERR, sid, NetFrames.errPayload(cls, reason)))

    // ── HELLO ────────────────────────────────────────────────────────────────
    private fun hello() {
        var caps = NetFrames.CAP_YGG or NetFrames.CAP_EPH
        if (BuildConfig.ASTERNET_DIAG) caps = caps or NetFrames.CAP_DIAG
        // An updater that cannot come up is reported as absent.
        if (runCatching { AsterUpdater.supported(context) }.getOrDefault(false)) caps = caps or NetFrames.CAP_UPD
        emit(NetFrames.frame(NetFrames.READY, 0, NetFrames.readyPayload(caps)))
        policy()
    }

    private fun policy() {
        val c = cfgNow(context)
        val p = c.proxy
        var fl = 0
        if (p != null) fl = fl or NetFrames.PF_PROXY
        // A proxy is usable when it needs no password or its password is loaded.
        if (p != null && (p.user.isEmpty() || NetEngine.secretSet)) fl = fl or NetFrames.PF_PROXY_UP
        if (c.yggEnabled) fl = fl or NetFrames.PF_YGG
        emit(NetFrames.frame(NetFrames.POLICY, 0, NetFrames.policyPayload(NetConfigStore.MODES.indexOf(c.mode), fl)))
    }

    // ── streams ──────────────────────────────────────────────────────────────
    private class Stream(val sid: Long, val req: NetFrames.OpenRequest) {
        val fsm = NetFrames.StreamFsm()
        @Volatile var id: ULong? = null
        // Guarded by this: MSG credit, received messages waiting for credit, frames waiting to be sent.
        var credit = NetFrames.CREDIT_WINDOW.toLong()
        val inbox = ArrayDeque<ByteArray>()
        var inBytes = 0L
        val outbox = ArrayDeque<ByteArray>()
        var outBytes = 0L
        var sending = false
    }

    private fun open(sid: Long, payload: ByteArray) {
        val req = try {
            NetFrames.parseOpen(payload, BuildConfig.ASTERNET_DIAG)
        } catch (e: NetFrames.Reject) {
            return err(sid, NetFrames.E_VALIDATE, e.message ?: "open")
        }
        val s = Stream(sid, req)
        synchronized(streams) {
            if (sid == 0L || streams.containsKey(sid)) return err(sid, NetFrames.E_VALIDATE, "bad sid")
            if (live() >= NetFrames.MAX_STREAMS) return err(sid, NetFrames.E_LIMIT, "too many streams")
            streams[sid] = s
        }
        io.execute { run(s) }
    }

    private fun run(s: Stream) {
        val until = System.currentTimeMillis() + NetFrames.OPEN_DEADLINE_MS
        try {
            if (!engineReady(context)) return fail(s, NetFrames.E_VALIDATE, "unconfigured")
            val c = NetEngine.cfg
            NetFrames.policyRefusal(s.req, c.yggEnabled, c.yggOnly)?.let { return fail(s, NetFrames.E_VALIDATE, it) }
            val node = if (s.req.eph) EphNode.ensureReady(NetFrames.NODE_WAIT_MS)
                       else s.req.kind != "ygg" || nodeReady(context)
            if (!node) return fail(s, NetFrames.E_NODE, "node not ready")
            // Cancelled while waiting: the CLOSE already ended the stream.
            if (s.fsm.cancelled) return
            val info = netOpen(s.req.toJson(), (until - System.currentTimeMillis()).coerceAtLeast(1).toULong())
            // Set before the stream can turn OPEN, so a CLOSE after that finds the socket.
            s.id = info.id
            if (!s.fsm.onOpened()) {
                try { wsClose(info.id, s.fsm.closeCode.toUShort()) } catch (_: Throwable) {}
                return
            }
            NetEngine.noteOpened()
            synchronized(s) {
                if (s.fsm.isTerminal()) return
                emit(NetFrames.frame(NetFrames.OPENED, s.sid, byteArrayOf(info.via.toByte())))
            }
            drain(s)
            read(s, info.id)
        } catch (t: Throwable) {
            fail(s, NetFrames.errClass(t), t.javaClass.simpleName)
        }
    }

    // Reads until the stream ends. Messages wait in the inbox for credit; a
    // buffer that stays full for RECV_BUF_FULL_MS fails the stream.
    private fun read(s: Stream, id: ULong) {
        var fullSince = 0L
        var remoteCode = -1
        while (!s.fsm.isTerminal()) {
            val full = synchronized(s) {
                flush(s)
                if (remoteCode >= 0 && s.inbox.isEmpty()) {
                    return end(s, NetFrames.CLOSED, NetFrames.closedPayload(remoteCode, ""))
                }
                s.inbox.size >= NetFrames.RECV_BUF_FRAMES || s.inBytes >= NetFrames.RECV_BUF_BYTES
            }
            if (full || remoteCode >= 0) {
                val now = System.currentTimeMillis()
                if (fullSince == 0L) fullSince = now
                if (now - fullSince > NetFrames.RECV_BUF_FULL_MS) return fail(s, NetFrames.E_LIMIT, "recv buffer full")
                Thread.sleep(50)
                continue
            }
            fullSince = 0L
            val ev = try { wsRecv(id, 1_000uL) } catch (_: YggException.Timeout) { continue }
            when (ev.kind.toInt() and 0xff) {
                1 -> {
                    if (ev.bytes.size > NetFrames.MAX_FRAME) return fail(s, NetFrames.E_LIMIT, "message too large")
                    synchronized(s) { s.inbox.add(ev.bytes); s.inBytes += ev.bytes.size }
                }
                2 -> remoteCode = ev.code.toInt()
                else -> {}
            }
        }
    }

    // Emits waiting messages while credit lasts. Caller holds the stream lock.
    private fun flush(s: Stream) {
        while (s.credit > 0 && s.inbox.isNotEmpty() && !s.fsm.isTerminal()) {
            val m = s.inbox.poll()!!
            s.inBytes -= m.size
            s.credit--
            emit(NetFrames.frame(NetFrames.MSG, s.sid, m))
        }
    }

    private fun credit(s: Stream, n: Long) {
        synchronized(s) {
            s.credit = (s.credit + n).coerceAtMost(NetFrames.CREDIT_WINDOW.toLong())
            flush(s)
        }
    }

    private fun enqueue(s: Stream, b: ByteArray) {
        synchronized(s) {
            if (s.fsm.isTerminal() || s.fsm.state == NetFrames.St.CLOSING) return
            if (s.outbox.size >= NetFrames.SEND_QUEUE_FRAMES || s.outBytes + b.size > NetFrames.SEND_QUEUE_BYTES) {
                return fail(s, NetFrames.E_LIMIT, "send queue full")
            }
            s.outbox.add(b)
            s.outBytes += b.size
        }
        drain(s)
    }

    // One sender per stream, started once the stream is open; frames queued
    // while opening go out after OPENED.
    private fun drain(s: Stream) {
        val id = s.id ?: return
        synchronized(s) {
            if (s.sending || s.outbox.isEmpty() || s.fsm.state != NetFrames.St.OPEN) return
            s.sending = true
        }
        io.execute {
            try {
                while (true) {
                    val b = synchronized(s) {
                        val n = s.outbox.poll()
                        if (n == null) s.sending = false else s.outBytes -= n.size
                        n
                    } ?: return@execute
                    wsSend(id, b)
                }
            } catch (t: Throwable) {
                synchronized(s) { s.sending = false }
                fail(s, NetFrames.errClass(t), t.javaClass.simpleName)
            }
        }
    }

    private fun close(s: Stream, code: Int) {
        when (s.fsm.onClose(code)) {
            // Still opening: end now; the opener drops its socket when it sees the cancel.
            NetFrames.CloseAction.CANCEL -> end(s, NetFrames.CLOSED, NetFrames.closedPayload(code, ""))
            NetFrames.CloseAction.CLOSE_NOW -> io.execute { end(s, NetFrames.CLOSED, NetFrames.closedPayload(code, "")) }
            NetFrames.CloseAction.NONE -> {}
        }
    }

    private fun fail(s: Stream, cls: Int, reason: String) = end(s, NetFrames.ERR, NetFrames.errPayload(cls, reason))

    // The one end of a stream: its last frame, its slot and its socket.
    private fun end(s: Stream, t: Int, payload: ByteArray) {
        synchronized(s) {
            if (!s.fsm.terminate()) return
            streams.remove(s.sid, s)
            s.inbox.clear(); s.outbox.clear()
            emit(NetFrames.frame(t, s.sid, payload))
        }
        s.id?.let { try { wsClose(it, s.fsm.closeCode.toUShort()) } catch (_: Throwable) {} }
    }

    // ── requests ─────────────────────────────────────────────────────────────
    private class Refused(val code: String) : Exception(code)

    private fun request(t: Int, payload: ByteArray) {
        val r = NetFrames.parseReq(payload) ?: return err(0, NetFrames.E_VALIDATE, "bad request")
        if (t in NetFrames.UPD_STATUS..NetFrames.UPD_CLEAR) {
            val queued = AsterUpdater.submit(context, t, r.body) { ok, b -> result(r.reqId, ok, b) }
            if (!queued) result(r.reqId, false, NetFrames.resultErr("busy"))
            return
        }
        io.execute {
            val out = try {
                answer(t, r.body)
            } catch (e: Refused) {
                return@execute result(r.reqId, false, NetFrames.resultErr(e.code))
            } catch (e: Throwable) {
                return@execute result(r.reqId, false, NetFrames.resultErr(e.javaClass.simpleName))
            }
            result(r.reqId, true, out)
        }
    }

    private fun result(reqId: Long, ok: Boolean, b: ByteArray) =
        emit(NetFrames.frame(NetFrames.RESULT, 0, NetFrames.resultPayload(reqId, ok, b)))

    private fun answer(t: Int, body: ByteArray): ByteArray = when (t) {
        NetFrames.CONFIG_SECRET -> {
            if (body.size > NetFrames.MAX_SECRET) throw Refused("too_large")
            // A first init still running would apply the stored state over this one: it settles first.
            engineReady(context)
            val persisted = NetEngine.applySecret(context, body)
            policy()
            Jo().put("persisted", persisted).toString().toByteArray()
        }
        NetFrames.GETCFG -> cfgNow(context).toJson().toString().toByteArray()
        NetFrames.SETCFG -> {
            if (body.size > NetFrames.MAX_CFG_JSON) throw Refused("too_large")
            val c = try { NetConfigStore.parse(body) } catch (e: NetConfigStore.Bad) { throw Refused("invalid") }
            engineReady(context)
            val persisted = NetEngine.applyConfig(context, c)
            policy()
            Jo().put("persisted", persisted).toString().toByteArray()
        }
        NetFrames.PROBE -> {
            // A probe target is checked like an OPEN.
            val req = try { NetFrames.parseOpen(body, BuildConfig.ASTERNET_DIAG) } catch (e: NetFrames.Reject) { throw Refused("invalid") }
            if (!engineReady(context)) throw Refused("unconfigured")
            val c = NetEngine.cfg
            if (NetFrames.policyRefusal(req, c.yggEnabled, c.yggOnly) != null) throw Refused("policy")
            netProbe(req.toJson(), NetFrames.OPEN_DEADLINE_MS.toULong()).toByteArray()
        }
        NetFrames.FETCH -> {
            if (body.isEmpty() || body.size > NetFrames.MAX_FETCH_URL) throw Refused("invalid")
            if (!engineReady(context)) throw Refused("unconfigured")
            val b = netFetch(String(body, Charsets.UTF_8), NetFrames.OPEN_DEADLINE_MS.toULong())
            // The RESULT must fit one frame.
            if (b.size > NetFrames.MAX_FRAME - NetFrames.REQ_HEADER - 1) throw Refused("too_large")
            b
        }
        NetFrames.STATUS -> statusJson().toString().toByteArray()
        else -> throw Refused("invalid")
    }

    companion object {
        /** True while the plugin is loaded in a live Bridge. */
        @Volatile
        @JvmStatic
        var active = false
            private set

        private val streams = ConcurrentHashMap<Long, Stream>()
        private val warmed = AtomicBoolean(false)
        private val io = Executors.newCachedThreadPool { r -> Thread(r, "asternet-io").apply { isDaemon = true } }

        // The diagnostics WebSocket target: the relay of YggCheckup's MESH stage, as an OPEN.
        private const val WS_TEST = "{\"host\":\"203.0.113.10\",\"port\":9099," +
            "\"path\":\"/?key=04250298d61f4841881b51b049deae1eead7895018181767901c8649a7b8fc48\"}"

        /** Starts the global node once (until it stops) when Ygg is enabled and the store is unlocked. */
        @JvmStatic
        fun warmNode(ctx: Context) {
            if (!NetEngine.cfg.yggEnabled || !YggStore.isUnlocked()) return
            if (warmed.compareAndSet(false, true)) YggNode.warmUp(ctx.applicationContext, policyGated = true)
        }

        @JvmStatic
        fun onNodeStopped() { warmed.set(false) }

        /** Live streams on the ephemeral identity. */
        fun ephStreams(): Int = streams.values.count { it.req.eph && it.fsm.countsForLimit }

        private fun live(): Int = streams.values.count { it.fsm.countsForLimit }

        // The configured config, or the stored one before the engine is configured.
        private fun cfgNow(ctx: Context): NetConfigStore.Config =
            if (NetEngine.configured) NetEngine.cfg else NetConfigStore.store(ctx).loadConfig()

        private fun engineReady(ctx: Context): Boolean {
            if (NetEngine.configured) return true
            val l = CountDownLatch(1)
            NetEngine.ensureInit(ctx) { l.countDown() }
            l.await(NetFrames.NODE_WAIT_MS, TimeUnit.MILLISECONDS)
            return NetEngine.configured
        }

        private fun nodeUp(): Boolean = try { nodeAddress(); true } catch (_: Throwable) { false }

        private fun nodeReady(ctx: Context): Boolean {
            if (nodeUp()) return true
            warmNode(ctx)
            val end = System.currentTimeMillis() + NetFrames.NODE_WAIT_MS
            while (System.currentTimeMillis() < end) {
                Thread.sleep(250)
                if (nodeUp()) return true
            }
            return false
        }

        // STATUS: the engine's status with the host's state added. Native; off the main thread.
        private fun statusJson(): JSONObject {
            val j = try { JSONObject(netStatus()) } catch (_: Throwable) { JSONObject() }
            return j.put("configured", NetEngine.configured).put("configErr", NetEngine.configErr)
                .put("secretSet", NetEngine.secretSet).put("streams", live())
                .put("eph", EphNode.statusJson()).put("service", AsterNetService.state).put("mailWatch", MailWatch.state)
        }

        /** Checkup text; the first line is the summary. Blocking. */
        fun statusText(): String {
            val c = NetEngine.cfg
            // The DNS list names visited hosts; it stays out of a report meant for the clipboard.
            val eng = try { JSONObject(netStatus()).apply { remove("dnsLkg") }.toString() }
                      catch (t: Throwable) { "FAIL ${t.javaClass.simpleName}" }
            return "configured=${NetEngine.configured} secret=${NetEngine.secretSet} streams=${live()} " +
                "eph_streams=${ephStreams()}" + (if (NetEngine.configErr.isEmpty()) "" else " err=${NetEngine.configErr}") + "\n" +
                "mode=${c.mode} ygg=${c.yggEnabled} yggOnly=${c.yggOnly} proxy=${c.proxy?.type ?: "none"} dns=${c.dns.mode}\n" +
                "service=${AsterNetService.state} mail=${MailWatch.state}\n" +
                "engine=$eng\neph=${EphNode.statusJson()}"
        }

        /** A test WebSocket open through the engine, checked like a page OPEN; blocking. */
        fun nativeWsStage(): String {
            val req = try {
                NetFrames.parseOpen(WS_TEST.toByteArray(), BuildConfig.ASTERNET_DIAG)
            } catch (e: NetFrames.Reject) {
                return "open refused: ${e.message}"
            }
            val t = System.nanoTime()
            val info = netOpen(req.toJson(), NetFrames.OPEN_DEADLINE_MS.toULong())
            val ms = (System.nanoTime() - t) / 1_000_000
            try {
                val ev = try { wsRecv(info.id, 5_000uL) } catch (_: YggException.Timeout) { null }
                val first = if (ev == null) "none in 5s" else when (ev.kind.toInt() and 0xff) {
                    1 -> "msg ${ev.bytes.size}B"
                    2 -> "close ${ev.code}"
                    else -> "none in 5s"
                }
                return "target=${req.host}:${req.port} via=${info.via} open_ms=$ms first=$first"
            } finally {
                try { wsClose(info.id, 1000u) } catch (_: Throwable) {}
            }
        }
    }
}
