package chat.aster.app

import java.util.Base64
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONObject

import uniffi.aster_ygg.YggException

/**
 * Wire frames and strict parsing of their payloads.
 *
 * Every frame is `[type:u8][sid:u32 little-endian][payload]`.
 */
object NetFrames {
    const val VER = 1

    // Frame types.
    const val OPEN = 1
    const val SEND = 2
    const val CLOSE = 3
    const val CREDIT = 4
    const val HELLO = 5
    const val CONFIG_SECRET = 6
    const val GETCFG = 7
    const val SETCFG = 8
    const val PROBE = 9
    const val FETCH = 10
    const val STATUS = 11
    const val UPD_STATUS = 12
    const val UPD_OFFER = 13
    const val UPD_TABLE = 14
    const val UPD_PUT = 15
    const val UPD_FINISH = 16
    const val UPD_INSTALL = 17
    const val UPD_CLEAR = 18
    const val MAX_CFG_JSON = 8192
    const val MAX_FETCH_URL = 2048
    const val MAX_SECRET = 255

    const val MAX_FRAME = 256 * 1024
    const val MAX_STREAMS = 64
    const val CREDIT_WINDOW = 64

    const val RECV_BUF_BYTES = 1_048_576L
    const val RECV_BUF_FRAMES = 64
    const val RECV_BUF_FULL_MS = 10_000L
    
    const val HEADER = 5
    const val REQ_HEADER = 4
    const val PUT_HEADER = 4
    const val REASON_MAX = 120

    const val OPEN_DEADLINE_MS = 40_000L
    const val NODE_WAIT_MS = 15_000L

    const val SEND_QUEUE_FRAMES = 256
    const val SEND_QUEUE_BYTES = 2L * 1024 * 1024

    // Stream replies and lifecycle frame types.
    const val OPENED = 129
    const val MSG = 130
    const val CLOSED = 131
    const val ERR = 132
    const val READY = 133
    const val POLICY = 134
    const val RESULT = 135

    // Capability bits carried in READY.
    const val CAP_YGG = 1
    const val CAP_AB = 4
    const val CAP_EPH = 8
    const val CAP_DIAG = 32
    const val CAP_UPD = 64

    // Flag bits carried in POLICY.
    const val PF_PROXY = 1
    const val PF_PROXY_UP = 2
    const val PF_YGG = 4

    // Error classes carried in ERR payloads (see errClass).
    const val E_VALIDATE = 0x01
    const val E_NODE = 0x02
    const val E_PROXY = 0x03
    const val E_TLS = 0x04
    const val E_HANDSHAKE = 0x05
    const val E_TIMEOUT = 0x06
    const val E_LIMIT = 0x07
    const val E_IO = 0x08

    private val SPLIT_RE = Regex("^(off|sni|fixed([1-9][0-9]{0,3})?)$")

    // Normalizes the OPEN split token; anything not matching SPLIT_RE becomes empty.
    fun splitToken(s: String?): String {
        val t = (s ?: "").trim().lowercase()
        return if (SPLIT_RE.matches(t)) t else ""
    }

    // OPEN.ident: which identity this stream runs from.
    const val IDENT_MAIN = "main"
    const val IDENT_EPH = ""

    const val BYPASS_SOS = ""

    // Returns a refusal reason for a validated OPEN under the current policy, or null when allowed.
    fun policyRefusal(req: OpenRequest, yggEnabled: Boolean, yggOnly: Boolean): String? {
        return if (req.kind == "") {
            if (!yggEnabled) "ygg disabled" else null
        } else if (yggOnly && !req.sosBypass) {
            ""
        } else {
            null
        }
    }

    private val HOST_LABEL = Regex("")
    private val PATH_RE = Regex("")
    private val V4_RE = Regex("")

    // Is this a sanely shaped host name (no hex-looking labels, last label not all digits)?
    fun isHostname(h: String): Boolean {
        if (h.isEmpty() || h.length > 253 || h.endsWith(".")) return false
        val labels = h.split('.')
        if (!labels.all { HOST_LABEL.matches(it) && !(it.length > 1 && it[0] == '0' && (it[1] == 'x' || it[1] == 'X')) }) return false
        return labels.last().any { !it.isDigit() }
    }

    // Strict literal v4.
    fun isIpv4(h: String): Boolean = V4_RE.matches(h)

    // Strict literal v6: 8 hex groups, or at most one "::" with up to 7 written groups.
    // Returns 16 bytes or null.
    fun parseIpv6(h: String): ByteArray? {
        if (h.isEmpty() || h.length > 45) return null
        if (h.any { !it.isLetterOrDigit() && it != ':' }) return null
        if (h.contains(":::")) return null
        val dcc = h.indexOf("::")
        if (dcc >= 0 && h.indexOf("::", dcc + 1) >= 0) return null
        val head: List<String>; val tail: List<String>
        if (dcc >= 0) {
            head = h.substring(0, dcc).split(':').filter { it.isNotEmpty() }
            tail = h.substring(dcc + 2).split(':').filter { it.isNotEmpty() }
            // No stray colon next to the gap.
            if (h.substring(0, dcc).endsWith(":") || h.substring(dcc + 2).startsWith(":")) return null
            if (head.size + tail.size > 7) return null
        } else {
            head = h.split(':'); tail = emptyList()
            if (head.size != 8) return null
        }
        val groups = IntArray(8)
        for ((i, g) in head.withIndex()) { val v = parseIpv6Grp(g); if (v < 0) return null; groups[i] = v }
        for ((i, g) in tail.withIndex()) { val v = parseIpv6Grp(g); if (v < 0) return null; groups[8 - tail.size + i] = v }
        return ByteArray(16) { i -> if (i % 2 == 0) (groups[i / 2] ushr 8).toByte() else groups[i / 2].toByte() }
    }

    private fun parseIpv6Grp(s: String): Int = if (s.isEmpty() || s.length > 4 || s.any { it.digitToIntOrNull(16) == null }) -1 else s.toInt(16)

    // Yggdrasil overlay range 200::/7.
    fun isYggAddr(v6: ByteArray): Boolean = (v6[0].toInt() and 0xfe) == 0x02
    // Unspecified, private, loopback, link-local, CGNAT, multicast and reserved v4 ranges.
    fun isDeniedV4(a: String): Boolean {
        val p = a.split('.').map { it.toInt() }
        val (a0, a1) = p
        return (a0 == 0 || a0 == 10 || a0 == 127
                || (a0 == 100 && a1 in 64..127)              // 100.64.0.0/10
                || (a0 == 169 && a1 == 254) || (a0 == 172 && a1 in 16..31) || (a0 == 192 && a1 == 168)
                || a0 >= 224)                                // multicast + reserved
    }
    fun isDeniedV6(v6: ByteArray): Boolean {
        if ((0 until 15).all { v6[it].toInt() == 0 } && (v6[15].toInt() == 0 || v6[15].toInt() == 1)) return true
        if ((v6[0].toInt() and 0xff) == 0xfe && (v6[1].toInt() and 0xc0) == 0x80) return true // fe80::/10
        if ((v6[0].toInt() and 0xfe) == 0xfc) return true                                     // fc00::/7
        if ((0 until 10).all { v6[it].toInt() == 0 }
            && (v6[10].toInt() and 0xff) == 0xff && (v6[11].toInt() and 0xff) == 0xff) return true // ::ffff:v4
        if ((v6[0].toInt() and 0xff) == 0xff) return true                                     // ff00::/8 multicast
        // Ygg addresses are denied as well.
        return isYggAddr(v6)
    }
    // Loopback and RFC 1918 v4 ranges.
    private fun isPrivateV4(a: String): Boolean {
        val p = a.split('.').map { it.toInt() }
        return p[0] == 127 || p[0] == 10
                || (p[0] == 172 && p[1] in 16..31) || (p[0] == 192 && p[1] == 168)
    }

    // Validates and normalizes an untrusted OPEN payload; throws Reject on anything malformed.
    @Throws(Reject::class)
    fun parseOpen(payload: ByteArray, diag: Boolean): OpenRequest {
        if (payload.size > 4096) throw Reject("open: too long")
        val o = try {
            JSONObject(String(payload, Charsets.UTF_8))
        } catch (e: Exception) {
            throw Reject("open: bad json")
        }
        val hostRaw = o.optString("host", "").trim()
        val port = o.optInt("port", 0)
        val sniRaw = o.optString("", "").trim()
        val pathRaw = o.optString("path", "").trim()
        val routeRaw = o.optString("route", "").trim().lowercase()
        val sos = o.optString("bypass", "").trim().lowercase() == BYPASS_SOS
        val split = splitToken(o.optString("split", ""))
        val ident = when (o.optString("ident", "").trim().lowercase()) {
            "" -> IDENT_MAIN
            "eph" -> IDENT_EPH
            IDENT_MAIN -> IDENT_MAIN
            else -> throw Reject("open: bad ident")
        }
        if (sos && ident == IDENT_EPH) throw Reject("open: eph has no bypass")
        var kind = o.optString("kind", "").trim().lowercase()
        if (hostRaw.isEmpty() || hostRaw.length > 253) throw Reject("open: bad host")
        val bare = if (hostRaw.startsWith("[") && hostRaw.endsWith("]")) hostRaw.substring(1, hostRaw.length - 1) else hostRaw
        val v6 = parseIpv6(bare)
        // Brackets are only allowed around a v6 literal.
        if (v6 == null && bare.length != hostRaw.length) throw Reject("open: bad host")
        val isV4 = v6 == null && isIpv4(bare)
        val isName = v6 == null && !isV4 && isHostname(bare)
        if (v6 == null && !isV4 && !isName) throw Reject("open: bad host")
        if (kind.isEmpty()) {
            kind = if (v6 != null && isYggAddr(v6)) "" else ""
        }
        if (kind != "" && kind != "" && kind != "") throw Reject("open: bad kind")
        if (port !in 1..65535) throw Reject("open: bad port")
        val path = if (pathRaw.isEmpty()) "/" else pathRaw
        if (!PATH_RE.matches(path)) throw Reject("open: bad path")
        val route = if (routeRaw.isEmpty()) "auto" else routeRaw
        if (route != "auto" && route != "" && route != "direct" && route != "proxy") throw Reject("open: bad route")
        if (sniRaw.isNotEmpty() && !isHostname(sniRaw) && !isIpv4(sniRaw) && parseIpv6(sniRaw) == null) throw Reject("")
        val host: String
        val sni: String
        if (kind == "") {
            if (v6 == null || !isYggAddr(v6)) throw Reject("open: ygg host must be 200::/7")
            if (sniRaw.isEmpty()) throw Reject("open: ygg needs sni")
            host = bare.lowercase()
            sni = sniRaw.lowercase()
        } else if (kind == "") {
            if (v6 != null && isDeniedV6(v6)) throw Reject("open: address denied")
            if (isV4 && isDeniedV4(bare)) throw Reject("open: address denied")
            host = bare.lowercase()
            sni = if (sniRaw.isEmpty() && isName) host else sniRaw.lowercase()
        } else {
            if (!diag) throw Reject("open: plain ws needs diag build")
            // Private targets only: RFC 1918 / loopback v4, ::1 or fc00::/7.
            val priv = (isV4 && isPrivateV4(bare)) ||
                (v6 != null && (((0 until 15).all { v6[it].toInt() == 0 } && v6[15].toInt() == 1)
                        || (v6[0].toInt() and 0xfe) == 0xfc))
            if (!priv) throw Reject("open: plain ws only to private addresses")
            host = bare.lowercase()
            sni = ""
        }
        return OpenRequest(kind, host, port, sni, path, route, sos, split, ident)
    }

    // Maps a ygg failure onto its ERR class; anything unrecognized is E_IO.
    fun errClass(e: Throwable): Int = when (e) {
        is YggException.Denied, is YggException.Unconfigured,
        is YggException.BadConfig, is YggException.BadKey -> E_VALIDATE
        is YggException.NoNode, is YggException.AlreadyRunning -> E_NODE
        is YggException.ProxyException -> E_PROXY
        is YggException.Tls -> E_TLS
        is YggException.WsHandshake -> E_HANDSHAKE
        is YggException.Timeout -> E_TIMEOUT
        is YggException.Limit -> E_LIMIT
        else -> E_IO
    }

    // A validated, normalized open request. `ident` is IDENT_MAIN (default, also a
    // peer omitting the field) or IDENT_EPH.
    class OpenRequest(
        val kind: String, val host: String, val port: Int, val sni: String, val path: String, val route: String,
        val sosBypass: Boolean = false, val split: String = "",
        val ident: String = IDENT_MAIN,
    ) {
        val eph: Boolean get() = ident == IDENT_EPH
        // JSON form of the OPEN; split and ident are emitted only when not default.
        fun toJson(): String = "{\"kind\":\"$kind\",\"host\":\"$host\",\"port\":$port" + "" +
            "$sni\",\"path\":\"$path\",\"route\":\"$route\"" +
            (if (split.isEmpty()) "" else ",\"split\":\"$split\"") +
            (if (eph) ",\"ident\":\"eph\"" else "") + "}"
    }

    class Reject(msg: String) : Exception(msg)

    class Frame(val t: Int, val sid: Long, val payload: ByteArray)
    class Req(val reqId: Long, val body: ByteArray)

    // Encodes [type][sid u32 LE][payload].
    fun frame(t: Int, sid: Long, payload: ByteArray = ByteArray(0)): ByteArray {
        val out = ByteArray(HEADER + payload.size)
        out[0] = t.toByte()
        var s = sid
        for (i in 1..4) { out[i] = (s and 0xff).toByte(); s = s ushr 8 }
        payload.copyInto(out, HEADER)
        return out
    }

    fun parse(b: ByteArray?): Frame? {
        if (b == null || b.size < HEADER || b.size > HEADER + MAX_FRAME) return null
        return Frame(b[0].toInt() and 0xff, readU32le(b, 1), b.copyOfRange(HEADER, b.size))
    }

    // Header-only parse: same type/sid bytes as `parse`, payload left empty.
    fun parseHeader(b: ByteArray?): Frame? {
        if (b == null || b.size < HEADER) return null
        return Frame(b[0].toInt() and 0xff, readU32le(b, 1), ByteArray(0))
    }

    fun u16le(v: Int): ByteArray = byteArrayOf((v and 0xff).toByte(), ((v ushr 8) and 0xff).toByte())
    fun readU16le(p: ByteArray, off: Int = 0): Int = (p[off].toInt() and 0xff) or ((p[off + 1].toInt() and 0xff) shl 8)
    fun u32le(v: Long): ByteArray = ByteArray(4) { i -> ((v ushr (8 * i)) and 0xff).toByte() }
    fun readU32le(p: ByteArray, off: Int = 0): Long = (0 until 4).fold(0L) { a, i -> a or ((p[off + i].toLong() and 0xff) shl (8 * i)) }

    fun b64enc(b: ByteArray): String = Base64.getEncoder().encodeToString(b)
    fun b64dec(s: String?): ByteArray? = try { if (s == null) null else Base64.getDecoder().decode(s) } catch (_: Exception) { null }

    // CLOSED payload, [code u16 LE][reason <= 120 B]: the reason is capped at the
    // last whole codepoint <= 120 UTF-8 bytes (never a split sequence).
    fun closedPayload(code: Int, reason: String): ByteArray = u16le(code) + utf8Capped(reason)

    // ERR payload, [class u8][reason], the reason capped like closedPayload's.
    fun errPayload(cls: Int, reason: String): ByteArray = byteArrayOf(cls.toByte()) + utf8Capped(reason)

    // READY: version + capability bitmask.
    fun readyPayload(caps: Int): ByteArray = byteArrayOf(VER.toByte(), caps.toByte())

    // POLICY: mode code + flag bits.
    fun policyPayload(modeCode: Int, flags: Int): ByteArray = byteArrayOf(modeCode.toByte(), flags.toByte())

    // REQUEST = [type][sid u32 LE = 0][request_id u32 LE][body]; RESULT = [type][sid u32 LE = 0]
    // [request_id u32 LE][ok u8][payload].
    fun parseReq(payload: ByteArray?): Req? {
        if (payload == null || payload.size < REQ_HEADER) return null
        return Req(readU32le(payload, 0), payload.copyOfRange(REQ_HEADER, payload.size))
    }

    fun resultPayload(reqId: Long, ok: Boolean, payload: ByteArray): ByteArray =
        u32le(reqId) + byteArrayOf(if (ok) 1 else 0) + payload

    // Generic error result carrying only an error code string.
    fun resultErr(code: String): ByteArray = """{"error":"${code.replace("\\", "").replace("\"", "")}"}""".toByteArray()

    // Request/result types: CONFIG_SECRET through UPD_CLEAR.
    fun isRequestType(t: Int): Boolean = t in CONFIG_SECRET..UPD_CLEAR

    // UPD_OFFER body: [json length u32 LE][json][signature].
    fun parseOffer(body: ByteArray): Pair<ByteArray, ByteArray>? {
        if (body.size < 4) return null
        val jl = readU32le(body, 0)
        if (jl > body.size - 4L) return null
        val end = jl.toInt() + 4
        return body.copyOfRange(4, end) to body.copyOfRange(end, body.size)
    }

    fun offerBody(json: ByteArray, sig: ByteArray): ByteArray = u32le(json.size.toLong()) + json + sig

    // UPD_PUT body: [chunk index u32 LE][chunk].
    fun putIndex(body: ByteArray): Long? = if (body.size < PUT_HEADER) null else readU32le(body, 0)

    fun putBody(idx: Long, chunk: ByteArray): ByteArray = u32le(idx) + chunk

    // UTF-8 bytes of s, cut at the last whole codepoint within REASON_MAX bytes.
    private fun utf8Capped(s: String): ByteArray {
        val full = s.toByteArray(Charsets.UTF_8)
        if (full.size <= REASON_MAX) return full
        val sb = StringBuilder()
        var n = 0
        var i = 0
        while (i < s.length) {
            val cp = s.codePointAt(i)
            val l = when {
                cp < 0x80 -> 1
                cp < 0x800 -> 2
                cp < 0x10000 -> 3
                else -> 4
            }
            if (n + l > REASON_MAX) break
            n += l
            sb.appendCodePoint(cp)
            i += Character.charCount(cp)
        }
        return sb.toString().toByteArray(Charsets.UTF_8)
    }

    enum class St { OPENING, OPEN, CLOSING, GONE }

    // Effect of onClose on the stream.
    enum class CloseAction { NONE, CANCEL, CLOSE_NOW }

    // Per-stream state machine. Transitions are synchronized; terminate() is once-guarded.
    class StreamFsm {
        @Volatile var state: St = St.OPENING; private set
        @Volatile var cancelled: Boolean = false; private set
        @Volatile var closeCode: Int = 1000; private set
        private val terminal = AtomicBoolean(false)

        // OPENING -> OPEN, unless the open was already cancelled.
        fun onOpened(): Boolean {
            synchronized(this) {
                if (state != St.OPENING || cancelled) return false
                state = St.OPEN
                return true
            }
        }
        fun onClose(code: Int): CloseAction {
            synchronized(this) {
                return when (state) {
                    St.OPENING -> {
                        if (cancelled) return CloseAction.NONE
                        cancelled = true
                        closeCode = code
                        CloseAction.CANCEL
                    }
                    St.OPEN -> {
                        state = St.CLOSING
                        closeCode = code
                        CloseAction.CLOSE_NOW
                    }
                    St.CLOSING, St.GONE -> CloseAction.NONE
                }
            }
        }
        // Returns true exactly once.
        fun terminate(): Boolean {
            val first = terminal.compareAndSet(false, true)
            if (first) synchronized(this) { state = St.GONE }
            return first
        }
        fun isTerminal() = terminal.get()
        // Whether this stream holds a MAX_STREAMS slot (OPENING or OPEN).
        val countsForLimit: Boolean get() = state == St.OPENING || state == St.OPEN
    }
}
