package chat.aster.app

import com.google.crypto.tink.subtle.Ed25519Verify
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.GeneralSecurityException
import java.security.MessageDigest

/**
 * Verification of signed native-release manifests and selection of the
 * Android artifact to install.
 *
 * A manifest is accepted only when one of its signature lines verifies under
 * a key of the [KeyTable] at or above the floor epoch, and it then has to pass
 * the strict schema parser. Selection only ever considers Android artifacts of
 * the target's app id.
 */
object NativeRelease {

    // ---- Constants.
    const val KIND = "aster-native-release"

    /** Domain-separation prefix of the signed message. */
    @JvmField
    val CONTEXT: ByteArray = "".toByteArray(Charsets.ISO_8859_1)

    /** Length of [CONTEXT] plus a SHA-512 digest. */
    const val SIGNED_MSG_LEN = 87

    const val E_SIG = ""
    const val E_SCHEMA = "schema"

    const val CHUNK_V1 = 64 * 1024 - 512
    /** Bounds for the `chunk` field. */
    const val CHUNK_MIN = 4096
    const val CHUNK_MAX = CHUNK_V1

    const val MAX_JSON_LEN = 16_384
    const val MAX_SIG_LEN = 1024
    const val MAX_SIG_LINES = 4
    const val NOTES_MAX_CHARS = 600
    const val MAX_LIST = 8
    const val MAX_ARTIFACTS = 8
    const val MAX_ARTIFACT_SIZE = 125_829_120L
    const val SEQ_MAX = 9_007_199_254_740_991L
    const val URGENCY_MAX = 2
    const val ROLLOUT_H_DEFAULT = 12
    const val ROLLOUT_H_MAX = 72
    const val NATIVE_MIN_EPOCH = 1

    const val APP_ID_ANDROID = "chat.aster.app"
    const val APP_ID_WINDOWS = "chat.aster.desktop"

    /** Accepted app ids. */
    @JvmField
    val APP_IDS = listOf(APP_ID_ANDROID, APP_ID_WINDOWS)

    const val PLATFORM_ANDROID = "android"
    const val PLATFORM_WINDOWS = "windows"

    const val CHANNEL_STABLE = "stable"

    const val ABI_UNIVERSAL = "universal"
    @JvmField
    val ANDROID_ABIS = listOf("", "", "", "")
    const val MIN_SDK_DEFAULT = 24
    const val ARCH_DEFAULT = ""

    // ---- Verdicts.
    const val V_STALE = "stale"
    const val V_NOTNEWER = "notnewer"
    const val V_NOMATCH = "nomatch"
    const val V_HELD = "held"

    const val O_OLDER = "older"
    const val O_SAME = "same"
    const val O_NEWER = "newer"
    const val O_CONFLICT = "conflict"

    // ---- Verified models ----------------------------------------------------

    class NativeKey(val epoch: Int, key: ByteArray) {
        val key: ByteArray = key.copyOf()
    }

    /** Baked release keys, by epoch. A key that does not decode to 32 bytes
     *  becomes an empty key, which every later check refuses. */
    @JvmField
    val NATIVE_RELEASE_KEYS = listOf(
        baked(1, ""),
        baked(2, ""),
    )

    private fun baked(epoch: Int, hex: String): NativeKey =
        NativeKey(epoch, unhex(hex)?.takeIf { it.size == 32 } ?: ByteArray(0))

    // ---- Trust gate: never-bake rules + small-order rejection ---------------
    // A baked key must be neither a listed never-baked key nor a small-order
    // point; otherwise no baked table is built at all.

    /** Order of the Ed25519 base point. */
    private val L: BigInteger = BigInteger.ONE.shiftLeft(252).add(BigInteger(""))

    private val SMALL_ORDER: List<ByteArray> = listOf(
        "0000000000000000000000000000000000000000000000000000000000000000",
        "",
        "",
        "",
        "",
        "",
        "",
    ).map { unhex(it)!! }

    private val NEVER_BAKED: List<ByteArray> = listOf(
        "",
        "",
        "",
        "",
        "",
        "",
    ).map { unhex(it)!! }

    /** True if [p] encodes one of the listed small-order points, ignoring
     *  the sign bit. */
    internal fun isSmallOrder(p: ByteArray): Boolean {
        if (p.size != 32) return false
        for (o in SMALL_ORDER) {
            var eq = true
            for (i in 0 until 31) if (p[i] != o[i]) {
                eq = false; break
            }
            if (eq && (p[31].toInt() and 0x7f) == o[31].toInt()) return true
        }
        return false
    }

    /**
     * The baked table, already past the trust gate. Built once, lazily,
     * ONLY if every check passes — so a bad embedded key makes this null.
     */
    val BAKED_TABLE: KeyTable? by lazy {
        if (bakedTableOk(NATIVE_RELEASE_KEYS, NATIVE_MIN_EPOCH)) {
            KeyTable.of(NATIVE_RELEASE_KEYS, NATIVE_MIN_EPOCH)
        } else {
            null
        }
    }

    /**
     * The rules a baked table must satisfy: epochs run consecutively from
     * [minEpoch], and no key is in [NEVER_BAKED] or in [SMALL_ORDER].
     */
    internal fun bakedTableOk(keys: List<NativeKey>, minEpoch: Int): Boolean {
        keys.forEachIndexed { i, k ->
            val epochOk = k.epoch == minEpoch + i
            val safe = NEVER_BAKED.none { it.contentEquals(k.key) } && !isSmallOrder(k.key)
            if (!epochOk || !safe) return false
        }
        return true
    }

    fun manifestDigest(json: ByteArray): ByteArray = sha512(json)

    fun manifestId(json: ByteArray): ByteArray = sha256(json).copyOf(16)

    // ---- Verification -------------------------------------------------------

    class Verified(val epoch: Int, val digest: ByteArray, val id: ByteArray, val manifest: Manifest) {
        val seq: Long get() = manifest.seq
    }

    class Refused(val code: String) : Exception(code)

    fun signedMessage(json: ByteArray): ByteArray = CONTEXT + sha512(json)

    /**
     * Verify a manifest against its signature lines. Throws [Refused] when the
     * input is too large, no acceptable signature line is found, or the
     * manifest does not parse.
     *
     * @param floorEpoch lowest key epoch that is accepted.
     */
    fun verify(json: ByteArray, sig: ByteArray, table: KeyTable, floorEpoch: Int): Verified {
        if (json.size > MAX_JSON_LEN || sig.size > MAX_SIG_LEN) throw Refused(E_SIG)
        val digest = sha512(json)
        // The highest epoch with a valid signature wins.
        val epoch = bestEpoch(digest, sig, table, floorEpoch) ?: throw Refused(E_SIG)
        val m = try {
            parseManifest(json)
        } catch (e: Exception) {
            throw Refused(E_SCHEMA)
        }
        val id = sha256(json).copyOf(16)
        return Verified(epoch, digest, id, m)
    }

    /** Verify an offered manifest against a pinned floor. */
    fun offer(json: ByteArray, sig: ByteArray, table: KeyTable, floor: Floor): Pair<Verified, String> {
        val v = verify(json, sig, table, floor.epoch)
        return v to floor.order(v)
    }

    /** The highest epoch, not below the floor or the table's minimum, whose
     *  signature line verifies; null if there is none. */
    private fun bestEpoch(digest: ByteArray, sig: ByteArray, table: KeyTable, floorEpoch: Int): Int? {
        val lines = sigLines(sig) ?: return null
        val min = maxOf(floorEpoch, table.minEpoch)
        val msg = CONTEXT + digest
        var best = 0
        for (line in lines) {
            val (epoch, s) = parseSigLine(line) ?: continue
            if (epoch < min || epoch <= best) continue
            val k = table.get(epoch) ?: continue
            if (verifyStrict(k.key, msg, s)) best = epoch
        }
        return if (best > 0) best else null
    }

    /** Split on LF and drop a trailing CR from each line; null when there are
     *  no lines or more than [MAX_SIG_LINES]. */
    private fun sigLines(sig: ByteArray): List<ByteArray>? {
        val segs = ArrayList<ByteArray>()
        var start = 0
        for (i in 0..sig.size) {
            if (i == sig.size || sig[i] == '\n'.code.toByte()) {
                segs.add(sig.copyOfRange(start, i))
                start = i + 1
            }
        }
        // A trailing LF leaves one empty final segment.
        if (segs.last().isEmpty()) segs.removeAt(segs.size - 1)
        if (segs.isEmpty() || segs.size > MAX_SIG_LINES) return null
        return segs.map { if (it.isNotEmpty() && it.last() == '\r'.code.toByte()) it.copyOf(it.size - 1) else it }
    }

    private fun parseSigLine(line: ByteArray): Pair<Int, ByteArray>? {
        val fields = String(line, Charsets.ISO_8859_1).split(*charArrayOf())
        if (fields.size != 3 || fields[0] != "") return null
        val epoch = decCanonical(fields[1])?.takeIf { it in 1..255 } ?: return null
        if (fields[2].length != 88) return null
        val sig = b64Strict(fields[2]) ?: return null
        if (sig.size != 64) return null
        return epoch.toInt() to sig
    }

    /** Ed25519 verification that also rejects a small-order public key or
     *  `R` and a non-canonical `S`. */
    internal fun verifyStrict(pub: ByteArray, msg: ByteArray, sig: ByteArray): Boolean {
        if (pub.size != 32 || sig.size != 64) return false
        if (isSmallOrder(pub) || isSmallOrder(sig.copyOfRange(0, 32))) return false
        // S must be canonical: S < L (little-endian scalar).
        val s = BigInteger(1, sig.copyOfRange(32, 64).reversedArray())
        if (s >= L) return false
        return try {
            Ed25519Verify(pub).verify(sig, msg)
            true
        } catch (e: GeneralSecurityException) {
            false
        } catch (e: RuntimeException) {
            false
        }
    }

    // ---- Strict manifest parsing --------------------------------------------

    private class Bad : Exception(E_SCHEMA)

    private fun ensure(ok: Boolean) {
        if (!ok) throw Bad()
    }

    @Suppress("UNCHECKED_CAST")
    private fun obj(v: Any?): Map<String, Any?> = v as? Map<String, Any?> ?: throw Bad()
    private fun arr(v: Any?): List<Any?> = v as? List<Any?> ?: throw Bad()
    private fun text(v: Any?): String = v as? String ?: throw Bad()
    private fun bool(v: Any?): Boolean = v as? Boolean ?: throw Bad()
    private fun uint(v: Any?): Long {
        val r = (v as? StrictJson.Num ?: throw Bad()).raw
        ensure(r.isNotEmpty() && r.length <= 16 && r.all { it in '0'..'9' } && (r.length == 1 || r[0] != '0'))
        val n = r.toLong()
        ensure(n <= SEQ_MAX)
        return n
    }

    private fun hexf(n: Int): (Any?) -> String = { v ->
        val s = text(v)
        ensure(s.length == n && s.all { it in '0'..'9' || it in 'a'..'f' })
        s
    }

    private fun version3(v: Any?): String {
        val s = text(v)
        ensure(parseVersion3(s) != null)
        return s
    }

    /** The length limit counts code points, not UTF-16 units. */
    private fun note(v: Any?): String {
        val s = text(v)
        ensure(s.codePointCount(0, s.length) <= NOTES_MAX_CHARS)
        return s
    }

    private fun token(s: String, underscore: Boolean): String {
        ensure(s.length in 1..16 && s.all { it in 'a'..'z' || it in '0'..'9' || (underscore && it == '_') })
        return s
    }

    private fun <T> opt(o: Map<String, Any?>, k: String, f: (Any?) -> T): T? = o[k]?.let(f)
    private fun req(o: Map<String, Any?>, k: String): Any = o[k] ?: throw Bad()

    private fun <T> list(o: Map<String, Any?>, k: String, f: (Any?) -> T): List<T> {
        val v = o[k] ?: return emptyList()
        val a = arr(v)
        ensure(a.size <= MAX_LIST)
        return a.map(f)
    }

    internal fun parseManifest(json: ByteArray): Manifest {
        val o = obj(StrictJson.parse(json))
        ensure(uint(req(o, "")) == NATIVE_MIN_EPOCH.toLong() && text(req(o, "kind")) == KIND)
        ensure(text(req(o, "channel")) == CHANNEL_STABLE)
        val seq = uint(req(o, "seq"))
        val created = uint(req(o, "created"))
        val expires = uint(req(o, "expires"))
        ensure(seq >= 1 && created < expires)
        val urgency = opt(o, "urgency", ::uint) ?: 0
        val rollout = opt(o, "rollout_h", ::uint) ?: ROLLOUT_H_DEFAULT.toLong()
        ensure(urgency <= URGENCY_MAX && rollout <= ROLLOUT_H_MAX)

        val hold = list(o, "hold") { token(text(it), false) }
        val min = opt(o, "min", ::obj)
        val minCode = min?.let { opt(it, "android_code", ::uint) } ?: 0
        val minWin = min?.let { opt(it, "windows", ::version3) } ?: "0.0.0"
        val notes = opt(o, "notes", ::obj)
        val ru = notes?.let { opt(it, "", ::note) }
        val en = notes?.let { opt(it, "", ::note) }
        opt(o, "source") {
            val s = obj(it); opt(s, "aster", hexf(40)); opt(s, "engine", hexf(40)); opt(s, "dirty", ::bool)
        }
        val raw = arr(req(o, "artifacts"))
        ensure(1 <= raw.size && raw.size < MAX_ARTIFACTS + 1)
        val arts = raw.map(::artifact)
        // Two entries for one identity is not an upgrade; ambiguity is a
        // rejection, never a tie-break.
        for (i in arts.indices) for (j in 0 until i) {
            ensure(arts[i].sha256 != arts[j].sha256 && selectionKey(arts[i]) != selectionKey(arts[j]))
        }
        val product = opt(o, "product", ::version3)
        return Manifest(seq, created, expires, product, urgency.toInt(), rollout.toInt(),
            hold, minCode, minWin, ru, en, arts)
    }

    private fun artifact(v: Any?): Artifact {
        val o = obj(v)
        val platform = token(text(req(o, "platform")), false)
        val appId = text(req(o, "app_id"))
        ensure(appId in APP_IDS)
        val size = uint(req(o, "size"))
        val chunk = uint(req(o, "chunk"))
        val nchunks = uint(req(o, "nchunks"))
        ensure(1 <= size && size < MAX_ARTIFACT_SIZE + 1)
        ensure(CHUNK_MIN <= chunk && chunk < CHUNK_MAX + 1)
        ensure(nchunks == (size + chunk - 1) / chunk && 32 * nchunks <= chunk)
        val code = opt(o, "code") { v ->
            val n = uint(v)
            ensure(n >= 1)
            n
        }
        val signer = opt(o, "signer", hexf(64))
        val abi = opt(o, "", ::text) ?: ABI_UNIVERSAL
        ensure(abi in ANDROID_ABIS)
        val minSdk = opt(o, "min_sdk", ::uint) ?: MIN_SDK_DEFAULT.toLong()
        ensure(1 <= minSdk && minSdk < 65536)
        val arch = token(opt(o, "arch", ::text) ?: ARCH_DEFAULT, true)
        val name = opt(o, "name", ::text)
        ensure(name == null || fileNameOk(name))
        // An Android entry must carry both a version code and a signer.
        ensure(!(platform == PLATFORM_ANDROID && (code == null || signer == null)))
        return Artifact(platform, appId, version3(req(o, "version")), size, hexf(64)(req(o, "sha256")),
            chunk.toInt(), nchunks.toInt(), hexf(64)(req(o, "table")), code, signer,
            opt(o, "signer_legacy", hexf(64)), list(o, "signer_lineage", hexf(64)),
            abi, minSdk.toInt(), arch, opt(o, "authenticode", hexf(64)), name)
    }

    private fun fileNameOk(s: String) = s.length in 1..64 && !s.startsWith(".") &&
        s.all { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' || it == '.' || it == '_' || it == '-' }

    /** The client an artifact is meant for: ABI on Android, arch on Windows.
     *  No two artifacts of one manifest may share it. */
    private fun selectionKey(a: Artifact) = when (a.platform) {
        PLATFORM_ANDROID -> "${a.platform}|${a.appId}|${a.abi}|"
        PLATFORM_WINDOWS -> "${a.platform}|${a.appId}||${a.arch}"
        else -> "${a.platform}|${a.appId}|${a.abi}|${a.arch}"
    }

    // ---- Selection ----------------------------------------------------------

    class Artifact(
        val platform: String,
        val appId: String,
        val version: String,
        val size: Long,
        val sha256: String,
        val chunk: Int,
        val nchunks: Int,
        val table: String,
        val code: Long?,
        val signer: String?,
        val signerLegacy: String?,
        val signerLineage: List<String>,
        val abi: String,
        val minSdk: Int,
        val arch: String,
        val authenticode: String?,
        val name: String?,
    )

    class Target(val appId: String, val abis: List<String>, val versionCode: Long)

    class Pick(val artifact: Artifact?, val verdict: String?)

    /**
     * Only Android artifacts of the target's app id are considered: the first
     * one matching the target's ABIs in order, else the universal one.
     */
    fun pick(m: Manifest, t: Target): Artifact? {
        val mine = m.artifacts.filter { it.platform == PLATFORM_ANDROID && it.appId == t.appId }
        for (abi in t.abis) {
            mine.firstOrNull { it.abi == abi }?.let { return it }
        }
        return mine.firstOrNull { it.abi == ABI_UNIVERSAL }
    }

    fun select(m: Manifest, t: Target): Pick {
        val a = pick(m, t) ?: return Pick(null, V_NOMATCH)
        if (m.isHeld(PLATFORM_ANDROID)) return Pick(null, V_HELD)
        val code = a.code
        return if (code != null && code > t.versionCode) Pick(a, null) else Pick(null, V_NOTNEWER)
    }

    /** Re-run selection and require that it still picks the artifact whose
     *  hash is [jobSha256]. */
    fun recheck(m: Manifest, t: Target, jobSha256: String): Pick {
        val p = select(m, t)
        if (p.verdict != null) {
            // `nomatch` is reported as `stale` here.
            return Pick(null, if (p.verdict != V_NOMATCH) p.verdict else V_STALE)
        }
        return if (p.artifact!!.sha256 != jobSha256) Pick(null, V_STALE) else p
    }

    fun isOutdated(m: Manifest, t: Target) = t.versionCode < m.minAndroidCode

    // ---- Signing-lineage gate -----------------------------------------------

    fun androidSignerOk(a: Artifact, sdkInt: Int, installedHex: String): Boolean {
        val signer = a.signer ?: return false // fail closed
        return if (sdkInt >= 28) signer == installedHex || installedHex in a.signerLineage
        else (a.signerLegacy ?: signer) == installedHex
    }

    // ---- Chunked transfer ---------------------------------------------------

    /** `(offset, len)` of chunk [idx], or null when it is out of range. */
    fun chunkSpan(size: Long, chunk: Int, nchunks: Int, idx: Long): LongArray? {
        if (idx < 0 || idx >= nchunks) return null
        val off = chunk.toLong() * idx
        val rest = size - off
        if (rest <= 0) return null
        return longArrayOf(off, minOf(rest, chunk.toLong()))
    }

    /** The chunk table holds one 32-byte hash per chunk and must match the
     *  table hash pinned in the manifest. */
    fun tableOk(a: Artifact, bytes: ByteArray) = tableOk(a.nchunks, a.table, bytes)

    fun tableOk(nchunks: Int, tableHex: String, bytes: ByteArray) =
        bytes.size.toLong() == nchunks.toLong() * 32 && hex(sha256(bytes)) == tableHex

    /** Verify one downloaded chunk without buffering the whole image. */
    fun checkChunk(
        size: Long, chunk: Int, nchunks: Int, table: ByteArray,
        idx: Long, data: ByteArray, off: Int = 0, len: Int = data.size - off,
    ): Boolean {
        val span = chunkSpan(size, chunk, nchunks, idx) ?: return false
        if (len.toLong() != span[1] || table.size < (idx.toInt() + 1) * 32) return false
        val md = MessageDigest.getInstance("SHA-256")
        md.update(data, off, len)
        val h = md.digest()
        val at = idx.toInt() * 32
        for (k in 0 until 32) if (h[k] != table[at + k]) return false
        return true
    }

    // ---- Ordering and floor -------------------------------------------------

    /**
     * The last accepted position (epoch, seq, digest); offered manifests are
     * ordered against it.
     */
    class Floor(val epoch: Int, val seq: Long, hash: ByteArray) {
        val hash: ByteArray = hash.copyOf()

        /** Compares epoch, then seq; the same position with a different
         *  digest is `conflict`. */
        fun order(v: Verified): String = when {
            v.epoch != epoch -> if (v.epoch >= epoch) O_NEWER else O_OLDER
            v.seq != seq -> if (v.seq >= seq) O_NEWER else O_OLDER
            MessageDigest.isEqual(v.digest, hash) -> O_SAME
            else -> O_CONFLICT
        }

        companion object {
            @JvmStatic
            fun of(v: Verified) = Floor(v.epoch, v.seq, v.digest)

            /** A floor that excludes nothing but epochs below [minEpoch]. */
            @JvmStatic
            fun initial(minEpoch: Int) = Floor(minEpoch, 0, ByteArray(64))
        }
    }

    /** Keys by epoch: 32-byte keys, epochs strictly increasing within
     *  `minEpoch..255`, and no key used twice. */
    class KeyTable private constructor(val keys: List<NativeKey>, val minEpoch: Int) {
        fun get(epoch: Int): NativeKey? = keys.firstOrNull { it.epoch == epoch }

        companion object {
            @JvmStatic
            fun of(keys: List<NativeKey>, minEpoch: Int): KeyTable? {
                if (minEpoch !in 1..255) return null
                for (i in keys.indices) {
                    val k = keys[i]
                    if (k.key.size != 32 || k.epoch !in minEpoch..255) return null
                    if (i > 0 && k.epoch <= keys[i - 1].epoch) return null
                    // Compared by content: two epochs must not name one key.
                    for (j in 0 until i) if (keys[j].key.contentEquals(k.key)) return null
                }
                return KeyTable(keys.map { NativeKey(it.epoch, it.key) }, minEpoch)
            }
        }
    }

    class Manifest(
        val seq: Long,
        val created: Long,
        val expires: Long,
        val product: String?,
        val urgency: Int,
        val rolloutH: Int,
        val hold: List<String>,
        val minAndroidCode: Long,
        val minWindows: String,
        val notesRu: String?,
        val notesEn: String?,
        val artifacts: List<Artifact>,
    ) {
        fun isHeld(platform: String) = platform in hold
        fun isExpired(nowUnix: Long) = nowUnix >= expires
    }

    // ---- Primitives ---------------------------------------------------------

    /** Unsigned decimal without sign, whitespace or leading zeros. */
    private fun decCanonical(s: String): Long? {
        if (s.isEmpty() || s.length > 18 || (s.length > 1 && s[0] == '0')) return null
        if (!s.all { it in '0'..'9' }) return null
        return s.toLong()
    }

    /** Padded RFC 4648 base64; non-zero trailing bits are rejected, so each
     *  value has exactly one encoding. */
    fun b64Strict(s: String): ByteArray? {
        if (s.length % 4 != 0) return null
        val out = ByteArrayOutputStream(s.length / 4 * 3)
        val quads = s.length / 4
        for (qi in 0 until quads) {
            val q = s.substring(qi * 4, qi * 4 + 4)
            var n = 0
            val pad = if (qi + 1 == quads) q.reversed().takeWhile { it == '=' }.length else 0
            if (pad > 2) return null
            for (j in 0 until 4) {
                val v = if (j < 4 - pad) b64Val(q[j]) else 0
                if (v < 0) return null
                n = (n shl 6) or v
            }
            out.write(byteArrayOf((n ushr 16).toByte(), (n ushr 8).toByte(), n.toByte()), 0, 3 - pad)
            if (when (pad) { 1 -> n and 0xFF; 2 -> n and 0xFFFF; else -> 0 } != 0) return null
        }
        return out.toByteArray()
    }

    private fun b64Val(c: Char) = when (c) {
        in 'A'..'Z' -> c - 'A'
        in 'a'..'z' -> c - 'a' + 26
        in '0'..'9' -> c - '0' + 52
        '+' -> 62
        '/' -> 63
        else -> -1
    }

    fun sha256(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(b)
    fun sha512(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-512").digest(b)

    fun hex(b: ByteArray): String {
        val d = "0123456789abcdef"
        val sb = StringBuilder(b.size * 2)
        for (x in b) {
            sb.append(d[(x.toInt() ushr 4) and 0xF])
            sb.append(d[x.toInt() and 0xF])
        }
        return sb.toString()
    }

    fun unhex(s: String): ByteArray? {
        if (s.length % 2 != 0) return null
        val out = ByteArray(s.length / 2)
        for (i in out.indices) {
            val hi = nib(s[i * 2])
            val lo = nib(s[i * 2 + 1])
            if (hi < 0 || lo < 0) return null
            out[i] = ((hi shl 4) or lo).toByte()
        }
        return out
    }

    private fun nib(c: Char) = when (c) {
        in '0'..'9' -> c - '0'
        in 'a'..'f' -> c - 'a' + 10
        else -> -1
    }

    /** Parse a three-component version; each part is canonical decimal of at
     *  most five digits and at most 65535. */
    fun parseVersion3(s: String): IntArray? {
        val p = s.split(*charArrayOf())
        if (p.size != 3) return null
        return IntArray(3) {
            val x = p[it]
            if (x.isEmpty() || x.length > 5 || !x.all { c -> c in '0'..'9' }) return null
            if (x.length > 1 && x[0] == '0') return null
            val n = x.toInt()
            if (n > 0xFFFF) return null
            n
        }
    }
}
