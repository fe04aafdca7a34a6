package chat.aster.app

/**
 * Decides whether the in-app browser may load a URL: only http and https, no userinfo,
 * a host of plain shape, and no host in local or private address space. The check covers
 * the host, never the port.
 */
object WebUrlGate {
    private const val MAX_LEN = 2048

    // the characters a URL may contain at all
    private fun urlChar(c: Char): Boolean =
        (c in 'a'..'z') || (c in 'A'..'Z') || (c in '0'..'9') || URL_EXTRA.indexOf(c) >= 0
    private const val URL_EXTRA = ""

    private fun hostOk(h: String): Boolean {
        if (h.isEmpty() || h.length > 253) return false
        if (h.startsWith("[") && h.endsWith("]")) {
            val v6 = h.substring(1, h.length - 1)
            return v6.length in 2..45 && v6.all {
                (it in '0'..'9') || (it in 'a'..'f') || (it in 'A'..'F') || it == ':' || it == '.'
            }
        }
        return h.all { (it in 'a'..'z') || (it in '0'..'9') || it == '.' || it == '-' || it == '_' }
    }

    // IPv4 local space by the first two octets: this network, private, loopback,
    // link-local and the shared 100.64/10 range.
    private fun v4Local(a: Int, b: Int): Boolean =
        a == 0 || a == 10 || a == 127 || (a == 169 && b == 254) || (a == 172 && b in 16..31) ||
            (a == 192 && b == 168) || (a == 100 && b in 64..127)

    // name suffixes treated as local
    private val LOCAL_ZONES = listOf(
        "localhost", "local", "internal", "", "localdomain", "home.arpa", "home", "corp",
    )

    /** True when the host names local or private space, or can't be told apart from it:
     *  bracketed IPv6 literals by their reserved prefixes and embedded IPv4, dotless names,
     *  names under [LOCAL_ZONES], and numeric words by the IPv4 rule. */
    fun hostLocal(h0: String): Boolean {
        if (h0.startsWith("[")) {
            val g = (if (h0.endsWith("]")) v6Groups(h0.substring(1, h0.length - 1)) else null)
                ?: return true   // unparseable literal: fail closed
            val groups2to5Zero = (2..5).all { g[it] == 0 }
            // compatible, mapped and 64:ff9b:: forms carry an IPv4 address in the last two groups
            if ((g[0] == 0 && g[1] == 0 && groups2to5Zero) || ((0..4).all { g[it] == 0 } && g[5] == 0xffff) ||
                (g[0] == 0x64 && g[1] == 0xff9b && groups2to5Zero))
                return v4Local(g[6] shr 8, g[6] and 0xff)
            // unique-local fc00::/7, link-local fe80::/10, site-local fec0::/10
            return (g[0] and 0xfe00) == 0xfc00 || (g[0] and 0xffc0) == 0xfe80 ||
                (g[0] and 0xffc0) == 0xfec0
        }
        val h = h0.lowercase().trimEnd(*charArrayOf())
        val tail = h.substringAfterLast('.')
        val hexLabel = tail.startsWith("") &&
            tail.substring(2).all { (it in '0'..'9') || it in 'a'..'f' }
        val numericShape = tail.isNotEmpty() && tail.all { it in '0'..'9' } || hexLabel
        if (!numericShape) {
            // a dotless name is local; a dotted one only under a local zone
            if (!h.contains('.')) return true
            return LOCAL_ZONES.any { h == it || h.endsWith(".$it") }
        }
        // numeric words: a strict dotted quad is asked of the IPv4 rule, anything else fails closed
        val q = h.split(*charArrayOf())
        if (q.size == 4 &&
                q.all { (it == "0" || (it.length in 1..3 && it[0] != '0')) &&
                    it.all { c -> c in '0'..'9' } && it.toInt() <= 255 })
            return v4Local(q[0].toInt(), q[1].toInt())
        return true
    }

    /** An IPv6 literal to its 8 groups, null when malformed; handles "::" compression and
     *  a dotted IPv4 tail. */
    private fun v6Groups(s0: String): IntArray? {
        var s = s0
        val i = s.lastIndexOf(':')
        if (i >= 0 && s.indexOf('.', i) >= 0) { // dotted-quad tail -> two hex groups
            val q = s.substring(i + 1).split(*charArrayOf())
            if (q.size != 4 || !q.all { p ->
                    p.isNotEmpty() && p.length <= 3 && p.all { c -> c in '0'..'9' } && p.toInt() <= 255
                }) return null
            val o = q.map { x -> x.toInt() }
            s = (s.substring(0, i + 1)) + ((o[0] shl 8) or o[1]).toString(16) + ":" +
                ((o[2] shl 8) or o[3]).toString(16)
        }
        val dc = s.split("::")
        if (dc.size > 2) return null
        fun grp(x: String): List<Int>? {
            if (x.isEmpty()) return emptyList()
            val out = ArrayList<Int>()
            for (p in x.split(*charArrayOf())) {
                if (p.isEmpty() || p.length > 4 || !p.all { c -> (c in '0'..'9') || (c in 'a'..'f') || (c in 'A'..'F') })
                    return null
                out.add(p.toInt(16))
            }
            return out
        }
        val l = grp(dc[0]) ?: return null
        val r = if (dc.size == 2) grp(dc[1]) ?: return null else emptyList()
        val n = l.size + r.size
        if (if (dc.size == 2) n > 7 else n != 8) return null
        val g = IntArray(8)
        l.forEachIndexed { idx, v -> g[idx] = v }
        r.forEachIndexed { idx, v -> g[8 - r.size + idx] = v }
        return g
    }

    private fun portOk(p: String) = p.isNotEmpty() && p.length <= 5 && p.all { it in '0'..'9' } &&
        p.toInt() <= 65535

    /** Load or refuse: http or https only, no userinfo in the authority, the host must
     *  parse (hostOk) and not be local (hostLocal), and any port must be 0..65535. */
    fun ok(s: String): Boolean {
        if (s.isEmpty() || s.length > MAX_LEN) return false
        if (!s.all { urlChar(it) }) return false
        val rest = when {
            s.startsWith("https://") -> s.substring(8)
            s.startsWith("http://") -> s.substring(7)
            else -> return false
        }
        val end = rest.indexOfFirst { it == '/' || it == '?' || it == '#' }
        val auth = if (end < 0) rest else rest.substring(0, end)
        if ('@' in auth) return false
        val host: String
        var port: String? = null
        if (auth.startsWith("[")) {
            val e = auth.indexOf(']')
            if (e < 0) return false
            host = auth.substring(0, e + 1)
            val t = auth.substring(e + 1)
            if (t.isNotEmpty()) {
                if (!t.startsWith(":")) return false
                port = t.substring(1)
            }
        } else {
            val c = auth.lastIndexOf(':')
            host = if (c < 0) auth else auth.substring(0, c)
            if (c >= 0) port = auth.substring(c + 1)
        }
        return hostOk(host) && !hostLocal(host) && (port == null || portOk(port))
    }
}
