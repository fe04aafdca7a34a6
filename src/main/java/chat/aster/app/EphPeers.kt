package chat.aster.app

/**
 * Peer selection for the eph node: parses keyed `tls://` peer URIs, groups hosts by
 * operator, keeps reserved-key operators off the main node and builds the eph peer pool.
 */
object EphPeers {

  // Peer keys whose operators the main node must not connect to.
  val RESERVED_KEYS = setOf(
    "0009e16b9e3afe7b13c3612560410434d3dfc70c8a8a0a63e51e0470cb8124f6",
    "f91b909f43829f8b20732b3bcf80cbc4bb078dd47b41638379a078e35984c9a4",
    "a3d411280dfc350a4484aa3da5feb0407518c5820cbb011d5620347769b26665",
    "0000000023fc6ffb62afb79448aefb0943df2e4472cf08bd489f5407378300a2",
  )

  /**
   * Accepts only a hostname of letters, digits, dots and hyphens, or a bracketed IPv6 literal,
   * then a one- to five-digit port and exactly 64 hex digits. Extra query parameters, a path or a
   * different scheme make the URI unkeyed.
   */
  private val KEYED_TLS = Regex("""^tls://([A-Za-z0-9.\-]+|\[[0-9A-Fa-f:]+\]):([0-9]{1,5})\?key=([0-9a-fA-F]{64})$""")

  /** (host, key) of a keyed `tls://host:port?key=…` URI, both lowercased, or null. */
  fun parse(uri: String): Pair<String, String>? {
    val m = KEYED_TLS.matchEntire(uri) ?: return null
    // Lowercasing makes hosts and keys compare equal regardless of case, since RESERVED_KEYS and
    // operator() use lowercase.
    return m.groupValues[1].lowercase() to m.groupValues[3].lowercase()
  }

  /** key query param (lowercased) of any peer URL, or null. */
  fun keyOf(uri: String): String? {
    // Unlike parse(), this works with any scheme and any parameter order. It needs a full
    // 64-hex-digit value ending at '&' or the end of the string.
    val m = Regex("""[?&]key=([0-9a-fA-F]{64})(?:&|$)""").find(uri) ?: return null
    return m.groupValues[1].lowercase()
  }

  private val V4 = Regex("""^[0-9]{1,3}(\.[0-9]{1,3}){3}$""")

  /**
   * Operator boundary of a peer host (heuristic). Domains map to their last two labels;
   * IPv4 and IPv6 addresses are kept as themselves.
   */
  fun operator(host: String): String {
    val h = host.lowercase().removePrefix("[").removeSuffix("]")
    // Brackets are stripped first, so "[::1]" and "::1" give the same operator.
    if (h.contains(':') || V4.matches(h)) return h
    // "a.b.example.org" gives "example.org". A single-label host stays as it is.
    return h.split('.').takeLast(2).joinToString(".")
  }

  /** Operator boundaries of the reserved-key peers in [snapshot]. */
  fun reservedOps(snapshot: List<String>): Set<String> =
    snapshot.mapNotNull { parse(it) }
      .filter { it.second in RESERVED_KEYS }
      .map { operator(it.first) }
      .toSet()

  /**
   * Can this peer join the main node's mesh? Peers with a reserved key are refused, and so is
   * any peer whose host belongs to one of the operators in [ops].
   */
  fun mainMay(uri: String, ops: Set<String> = bakedReservedOps): Boolean {
    // A URI without a key gives null, which is never in the set.
    if (keyOf(uri) in RESERVED_KEYS) return false
    val h = hostOf(uri) ?: return true // no host part: only the key check applies
    return operator(h) !in ops
  }

  // Reserved operators of the built-in snapshot, computed once.
  private val bakedReservedOps: Set<String> by lazy { reservedOps(YggNode.FSKY_SNAPSHOT) }

  /** host part of a peer URI (`scheme://[ipv6]:port` / `scheme://host:port`). */
  private fun hostOf(uri: String): String? {
    val rest = uri.substringAfter("://", "")
    if (rest.isEmpty()) return null
    val auth = rest.substringBefore('?').substringBefore('/')
    return if (auth.startsWith("[")) auth.substringBefore(']') + "]"
    else auth.substringBeforeLast(':')
  }

  /**
   * The eph pool: keyed peers from [snapshot] that share neither a key nor an operator
   * with any of the [defaults], without duplicates.
   */
  fun pool(
    snapshot: List<String> = YggNode.FSKY_SNAPSHOT,
    defaults: List<String> = YggNode.DEFAULT_PEERS,
  ): List<String> {
    val defKeys = defaults.mapNotNull { keyOf(it) }.toSet()
    // Defaults without "://" add no operator and are checked by key only.
    val defOps = defaults.mapNotNull { hostOf(it) }.map { operator(it) }.toSet()
    return snapshot.filter { uri ->
      val p = parse(uri)
      if (p != null) {
        // Peers on "x.example.org" are dropped when a default uses "y.example.org", even if their
        // keys differ.
        p.second !in defKeys && operator(p.first) !in defOps // keyed peer: distinct key + distinct operator
      } else {
        // not a keyed tls peer
        false
      }
    }.distinct()
  }

  /** Eph pool as a JSON array literal (keyed peers only). */
  fun poolJson(pool: List<String> = pool()): String =
    pool.filter { parse(it) != null }.joinToString(",", "[", "]") { "\"$it\"" }
}
