package chat.aster.app

import org.json.JSONObject

/**
 * Pure policy for the ephemeral-site WebView: which `.eph.invalid` hosts
 * the app navigates itself, which request headers it permits, the feature
 * kills injected at creation, the reduced-fingerprint UA, command
 * verification (owner shape, avoid set), the remember map, and an HTML
 * escaper for the native error page.
 */
object EphSitePolicy {

    // Address of a proxy that never answers.
    const val DEAD_PROXY = "127.0.0.1:1"

    /**
     * ".invalid" is a reserved top-level name that never resolves in public DNS.
     */
    const val SUFFIX = ".eph.invalid"

    /// A tap/redirect short-circuits to an app navigation to
    /// `load(path)` iff it is the known site's own origin (scheme+host,
    /// default port) and the path is an origin-relative absolute path —
    /// anything else keeps bubbling to the OS.
    const val TARGET_MAX = 2048

    // A site label: 32 hex digits, optionally followed by a 16-hex per-visit part.
    private val SITE_LABEL = Regex("[0-9a-f]{32}(-[0-9a-f]{16})?")
    fun isSiteHost(host: String?): Boolean {
        // The check is case-sensitive, so an uppercase suffix or label is not a site host.
        if (host == null || !host.endsWith(SUFFIX)) return false
        // The label must be the whole remainder, so any extra subdomain dot fails.
        return SITE_LABEL.matches(host.removeSuffix(SUFFIX))
    }

    fun siteTarget(url: String, host: String): String? {
        val pre = "https://$host"
        if (!url.regionMatches(0, pre, 0, pre.length, ignoreCase = true)) return null
        var rest = url.substring(pre.length)
        if (rest.startsWith(":443")) rest = rest.substring(4)  // default-port spelling = same origin
        rest = rest.substringBefore('#')
        if (rest.isEmpty()) rest = "/"
        // "?q=1" (path omitted) = "/?q=1".
        if (rest.startsWith("?")) rest = "/$rest"
        // Origin-relative absolute path only (no "//authority"), bounded,
        // and only printable ASCII without backslashes.
        if (!rest.startsWith("/") || rest.startsWith("//") || rest.length > TARGET_MAX) return null
        // Spaces, controls, non-ASCII and backslashes all reject the whole target; nothing is
        // percent-encoded here.
        if (rest.any { it.code < 0x21 || it.code > 0x7e || it == '\\' }) return null
        return rest
    }

    /// A navigation stays in the app iff it resolves to a target on the
    /// given host's origin.
    fun navigationStays(url: String, host: String): Boolean = siteTarget(url, host) != null

    /// Request header allowlist: EXACT names, case-insensitive, nothing
    /// more.
    private val PASS = listOf("Accept", "Range")
    fun requestHeaders(h: Map<String, String>?): List<Pair<String, String>> =
        (h ?: emptyMap()).filterKeys { k -> PASS.any { it.equals(k, ignoreCase = true) } }.toList()

    /// A reduced-fingerprint UA: substitutes the first `(...)`
    /// device/platform comment and nothing else.
    fun reducedUa(ua: String): String {
        val i = ua.indexOf('(')
        // When there is no '(' the search starts at 0, but the i < 0 check still returns the UA
        // unchanged. Only the first group is replaced: "Mozilla/5.0 (X11; Linux x86_64)
        // AppleWebKit" becomes "Mozilla/5.0 (Linux; Android 10; K; wv) AppleWebKit".
        val j = ua.indexOf(')', startIndex = i + 1)
        if (i < 0 || j < 0) return ua
        return ua.substring(0, i) + "(Linux; Android 10; K; wv)" + ua.substring(j + 1)
    }

    /// Feature KILLS: each listed member is written to `window` (or to the
    /// navigator and its prototype) as a non-configurable, non-writable
    /// `undefined` data property. A fixed script, never interpolated.
    const val KILL_JS: String =
        "(()=>{const w=window,d=(o,k)=>{try{Object.defineProperty(o,k,{value:undefined,writable:false,configurable:false})}catch(e){}};" +
        "['RTCPeerConnection','webkitRTCPeerConnection','RTCDataChannel','RTCRtpSender','RTCRtpReceiver','RTCRtpTransceiver'," +
        "'RTCIceCandidate','RTCSessionDescription','RTCDtlsTransport','RTCIceTransport','RTCSctpTransport','RTCCertificate'," +
        "'RTCEncodedAudioFrame','RTCEncodedVideoFrame','WebTransport','PresentationRequest'].forEach(k=>d(w,k));" +
        "const n=w.navigator;if(n){['mediaDevices','geolocation','bluetooth','usb','serial','hid','credentials','share'," +
        "'sendBeacon','getUserMedia','webkitGetUserMedia'].forEach(k=>{d(n,k);try{d(Object.getPrototypeOf(n),k)}catch(e){}})}})();"

    // Site metadata parsed from a ticket.
    data class Meta(
        val originId: String,
        val display: String,
        val path: String,
        val remember: Boolean,
        val strings: Map<String, String>,
    )

    fun meta(ticketJson: String): Meta? = try {
        val o = JSONObject(ticketJson)
        val id = o.getString("origin_id")
        val path = o.getString("path")
        /**
         * Only a lowercase 32-hex id and an origin-relative path are accepted, matching the label
         * form that isSiteHost checks.
         */
        if (!id.matches(Regex("[0-9a-f]{32}")) || !path.startsWith("/") || path.startsWith("//")) null
        else {
            val s = o.optJSONObject("strings")
            Meta(
                id,
                o.getString("display"),
                path,
                o.optBoolean("remember", false),
                s?.let { js -> js.keys().asSequence().associateWith { js.getString(it) } } ?: emptyMap(),
            )
        }
    } catch (e: Throwable) {
        // Malformed JSON, a missing key or a wrong type makes the whole ticket yield null instead
        // of a partial Meta.
        null
    }

    /// The entry pin's bracketed IPv6 host has its first 16 bits
    /// (4 hex digits) in 0x200..0x3ff.
    fun entryIsYgg(ticketJson: String): Boolean = try {
        val pin = JSONObject(ticketJson).getJSONObject("entry").getString("pin")
        val host = pin.substringAfter("://", "").takeIf { it.startsWith("[") }
            ?.substring(1)?.substringBefore(']')
        val hextet = host?.substringBefore(':')?.toIntOrNull(16)
        // The host.contains(':') test excludes bracketed text with no colon. A hextet longer than
        // 4 digits, such as 0x12345, falls outside the range.
        host != null && host.contains(':') && hextet != null && hextet in 0x200..0x3ff
    } catch (e: Throwable) {
        false
    }

    /// Strip bidi/format/control characters and bound length.
    fun cleanDisplay(s: String): String =
        s.filterNot {
            // This removes C0/C1 controls, LRM/RLM, bidi embeddings and overrides, and bidi
            // isolates.
            it.isISOControl() || it.code in 0x200E..0x200F || it.code in 0x202A..0x202E || it.code in 0x2066..0x2069
        }.take(253)

    /**
     * Both quote kinds are escaped, so the output fits text content and either style of quoted
     * attribute.
     */
    private fun esc(s: String): String = buildString {
        for (c in s) when (c) {
            '&' -> append("&amp;")
            '<' -> append("&lt;")
            '>' -> append("&gt;")
            '"' -> append("&quot;")
            '\'' -> append("&#39;")
            else -> append(c)
        }
    }

    /// A minimal HTML error page; all text is escaped.
    fun errorPage(title: String, body: String, display: String): String {
        val t = esc(title)
        val b = esc(body)
        val n = esc(display)
        val css = "body{font:16px/1.5 sans-serif;margin:2em;color:#222;background:#fff}" +
            "@media(prefers-color-scheme:dark){body{color:#ddd;background:#111}}h1{font-size:1.2em}"
        return "<!doctype html><html><head><meta charset=\"utf-8\">" +
            "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">" +
            "<title>$n</title><style>$css</style></head>" +
            "<body><h1>$t</h1><p>$b</p><p><small>$n</small></p></body></html>"
    }

    // ---- Command verification -----------------------------------------

    private val HEX64 = Regex("[0-9a-f]{64}")

    /// The command owner key must be lowercase 64-hex.
    fun ownerOk(owner: String?): Boolean = owner != null && HEX64.matches(owner)

    /// The avoid set must be a non-empty, bounded list of lowercase
    /// 64-hex identities.
    fun avoidOk(avoid: List<String>?): Boolean =
        !avoid.isNullOrEmpty() && avoid.size <= 64 && avoid.all { HEX64.matches(it) }

    // ---- Provisional lifetime ----------------------------------------

    /// A per-visit host is a site host whose label carries the `-` suffix.
    fun isPerVisit(host: String): Boolean = isSiteHost(host) && host.contains('-')

    /**
     * Forget the origin on end unless it is a remembered per-origin
     * (non-per-visit) host; an empty host is never forgotten.
     */
    fun forgetOnEnd(host: String, remembered: Boolean): Boolean =
        host.isNotEmpty() && (isPerVisit(host) || !remembered)

    // ---- Remember map -------------------------------------------------

    enum class Rem { NO, YES, NEW_OWNER }

    fun remembered(set: Set<String>, originId: String, owner: String): Rem {
        // The ':' in the prefix keeps a longer id that merely starts with originId from matching.
        // A bare originId record counts as this origin, but it can only give NEW_OWNER, never YES.
        val mine = set.filter { it == originId || it.startsWith("$originId:") }
        return when {
            mine.isEmpty() -> Rem.NO
            // YES requires this exact owner. Any other record for the origin means the owner
            // changed.
            mine.contains("$originId:$owner") -> Rem.YES
            else -> Rem.NEW_OWNER
        }
    }

    /// Replace ALL records for the origin so at most one durable identity
    /// exists; `on == true` records the current owner, `false` clears.
    fun remember(set: Set<String>, originId: String, owner: String, on: Boolean): Set<String> {
        // Uses the same match as remembered(), so the old bare and owner-tagged records are all
        // removed before at most one is added.
        val kept = set.filterNot { it == originId || it.startsWith("$originId:") }
        return kept.toSet() + (if (on) setOf("$originId:$owner") else emptySet())
    }

    /**
     * The origin ids of the records: entries are stored as
     * `"originId:owner"` (or a raw origin id), so the owner suffix is
     * split off.
     */
    fun rememberedIds(set: Set<String>): Set<String> = set.map { it.substringBefore(':') }.toSet()

    /// Add or remove the origin from the journal set.
    fun journal(set: Set<String>, origin: String, on: Boolean): Set<String> =
        if (on) set + origin else set - origin
}
