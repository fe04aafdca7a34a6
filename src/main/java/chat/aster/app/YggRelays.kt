package chat.aster.app

import android.content.Context
import android.content.SharedPreferences

/**
 * Yggdrasil relay table: one line per relay, persisted as a newline-separated
 * blob in SharedPreferences.
 */
object YggRelays {
    private const val PREF = "aster-ygg-relays"
    private const val KEY_TABLE = "table"

    const val BASE_PORT = 18099
    const val MAX_ENTRIES = 32

    private val KEY_RE = Regex("")

    /** One relay: dial target (host, port), key, SNI, local loopback port and split token. */
    data class Entry(val host: String, val port: Int, val key: String, val sni: String,
                     val localPort: Int, val split: String = "")

    /** Default table for a fresh install. */
    fun defaultEntries(): List<Entry> = listOf(
        Entry("", 9099, "", "relay-front.example", BASE_PORT),
        Entry("", 9099, "", "relay-front.example", BASE_PORT + 1),
        Entry("", 443, "", "", BASE_PORT + 2),
        Entry("", 443, "", "", BASE_PORT + 3),
    )

    /** Parse newline- (or comma-) separated relay lines. Blank lines and lines
     *  starting with `#` are skipped, lines that don't parse are dropped, and at
     *  most [MAX_ENTRIES] entries are returned. */
    fun parse(text: String?): List<Entry> {
        val out = mutableListOf<Entry>()
        var idx = 0
        for (raw in (text ?: "").split('\n', ',')) {
            if (out.size >= MAX_ENTRIES) break
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            // Local ports are handed out in order, starting at BASE_PORT.
            val entry = parseLine(line, BASE_PORT + idx) ?: continue
            out += entry
            idx++
        }
        return out
    }

    /** Parse one relay spec: `host:port?query` or `[IPv6]:port?query`.
     *  Returns null when the host, port or key is invalid. */
    fun parseLine(line: String, localPort: Int): Entry? {
        val q = line.indexOf('?')
        val spec = if (q >= 0) line.substring(0, q).trim() else line
        val query = if (q >= 0) line.substring(q + 1) else ""
        val host: String
        val port: Int
        if (spec.startsWith("[")) {
            val end = spec.indexOf(']').takeIf { it >= 0 } ?: return null
            host = spec.substring(1, end)
            if (!spec.substring(end + 1).startsWith(":")) return null
            port = spec.substring(end + 2).toIntOrNull() ?: return null
        } else {
            val colon = spec.lastIndexOf(':').takeIf { it >= 0 } ?: return null
            host = spec.substring(0, colon).trim()
            port = spec.substring(colon + 1).trim().toIntOrNull() ?: return null
        }
        if (host.isEmpty() || port !in 1..65535) return null
        val params = query.split(*charArrayOf()).mapNotNull { pair ->
            val kv = pair.split(*charArrayOf(), limit = 2)
            if (kv.size == 2) kv[0].trim().lowercase() to kv[1].trim() else null
        }.toMap()
        val key = params["key"].orEmpty().lowercase()
        if (!KEY_RE.matches(key)) return null
        // The SNI comes from `cert`, then the fallback param; an empty SNI takes the
        // host name, unless the host is a bare IP.
        var sni = params["cert"].orEmpty().ifEmpty { params[""].orEmpty() }
        if (sni.isEmpty() && !isIpLiteral(host)) sni = host
        return Entry(host, port, key, sni, localPort, NetFrames.splitToken(params["split"]))
    }

    /** True for an IPv4 dotted literal or anything containing a colon (IPv6). */
    fun isIpLiteral(h: String): Boolean =
        h.contains(':') || h.matches(Regex("^[0-9.]+$"))

    /** [h] as a URI or a Host line writes it: an IPv6 literal in brackets. */
    fun uriHost(h: String): String = if (h.contains(':')) "[$h]" else h

    /** Loopback line for an entry: its local port and key, followed by the proxy
     *  token when one is set. */
    fun loopbackLine(e: Entry): String {
        val armed = if (YggProxy.proxyToken.isNotEmpty()) YggProxy.proxyToken else ""
        return "${e.localPort}?key=${e.key}$armed"
    }

    fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    /** Serialize entries as newline-separated relay lines; IPv6 hosts are bracketed. */
    fun serialize(entries: List<Entry>): String = entries.joinToString("\n") { e ->
        val host = uriHost(e.host)
        // An SNI equal to a non-IP host is left out, since parsing derives it again.
        val derivedSni = e.sni == e.host && !isIpLiteral(e.host)
        val cert = if (e.sni.isNotEmpty() && !derivedSni) "${e.sni}" else ""
        val split = if (e.split.isNotEmpty()) "&split=${e.split}" else ""
        "$host:${e.port}?key=${e.key}$cert$split"
    }

    fun save(ctx: Context, entries: List<Entry>) {
        prefs(ctx).edit().putString(KEY_TABLE, serialize(entries)).apply()
    }

    fun load(ctx: Context): List<Entry> = parse(prefs(ctx).getString(KEY_TABLE, null))
}
