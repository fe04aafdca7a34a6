package chat.aster.app

import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Device-bound seal of a 32-byte secret. The secret is wrapped under a per-id keystore key
 * reached through [DevBackend], and the wrapped blob is stored as a one-line text file per
 * directory. Keys may be StrongBox-backed and/or bound to user authentication when the device
 * supports it.
 */
class DevKs(
    private val be: DevBackend,
    private val io: VaultStore.Io,
    private val nap: (Long) -> Unit = { Thread.sleep(it) },
    private val rnd: SecureRandom = SecureRandom(),
) {
    // The code is the state string that [open] reports, such as "cas", "io" or "locked".
    class Err(val code: String) : Exception("devks: $code")

    /** A user-auth-bound seal needs SDK ≥ 28 and a secure device; any error ⇒ false. */
    fun canUdr(): Boolean = be.sdk() >= 28 && runCatching { be.deviceSecure() }.getOrDefault(false)

    // A parsed Key always has exactly BLOB bytes in [w] and an id matching ID_RE.
    class Key(val id: String, val lvl: String, val udr: Boolean, val w: ByteArray)

    // [key] is set whenever the blob parsed, even if unwrapping then failed. [secret] is set only
    // on "ok" with wantSecret.
    class Opened(val state: String, val key: Key?, val secret: ByteArray? = null)

    // ── blob access ─────────────────────────────────────────────────────────────────────────────

    fun read(dir: File): Key? {
        // A missing file means no seal and returns null. A file that fails [parse] throws instead,
        // so the two cases stay distinct.
        val b = io.read(File(dir, FILE)) ?: return null
        return parse(b) ?: throw Err("corrupt")
    }

    /**
     * Unwrap the stored blob to recover the 32-byte secret without writing anything.
     * No blob ⇒ "none"; an unreadable blob ⇒ "busy"; a blob that won't parse ⇒ "corrupt".
     * The secret is returned only when [wantSecret]; otherwise it is zeroed and [Opened.secret]
     * stays null (a pure probe). Unwrap failures carry the code from [op].
     */
    fun open(dir: File, wantSecret: Boolean = true): Opened {
        val k = try {
            read(dir)
        } catch (e: Err) {
            return Opened(e.code, null)
        } catch (t: Throwable) {
            return Opened("busy", null)
        } ?: return Opened("none", null)
        return try {
            val s = op(k)
            if (wantSecret) Opened("ok", k, s) else { s.fill(0); Opened("ok", k, null) }
        } catch (e: Err) {
            Opened(e.code, k)
        }
    }

    fun hasSb(): Boolean = be.sdk() >= 28 && runCatching { be.hasStrongBox() }.getOrDefault(false)

    // ── seal (the heart) ────────────────────────────────────────────────────────────────────────

    /**
     * Seal [secret] under a fresh key, using the best tier allowed by [udr]/[requireUdr]/[requireSb];
     * user-auth-bound first, with a fallback without it only when it was not required. Returns the
     * live Key. The blob is written only after a round trip proves the wrap byte-equal; the previous
     * key [expectId] is dropped once the new blob is stored.
     */
    @Throws(Err::class)
    fun seal(dir: File, secret: ByteArray, expectId: String, udr: Boolean, requireUdr: Boolean = false, requireSb: Boolean = false): Key {
        if (secret.size != 32) throw Err("arg")
        // CAS: the caller's id must equal the stored live id, else the blob changed under us → conflict.
        val cur = try { read(dir)?.id ?: "" } catch (e: Err) { "" }
        // A corrupt blob counts as no blob here, so an empty expectId may overwrite it.
        if (cur != expectId) throw Err("cas")
        // Without requireUdr, a udr request on a device that can't honour it becomes a seal
        // without user auth.
        val wantUdr = udr && canUdr()
        if (requireUdr && !wantUdr) throw Err("udr")
        if (requireSb && !hasSb()) throw Err("sb")
        // Don't attempt a user-auth-bound seal while the device is locked.
        if (wantUdr && locked()) throw Err("locked")
        /* A forced StrongBox request tries only StrongBox; otherwise StrongBox first and then
           without it on SDK ≥ 28, and without StrongBox only on older devices. */
        val sbPlan: List<Boolean> = when {
            requireSb -> listOf(true)
            be.sdk() >= 28 -> listOf(true, false)
            else -> listOf(false)
        }
        // With wantUdr, SDK ≥ 28 and nothing required, the order is (sb, udr), (no sb, udr), (sb,
        // no udr), (no sb, no udr).
        val attempts = buildList {
            if (wantUdr) sbPlan.forEach { add(it to true) } // user-auth-bound per sb choice
            if (!wantUdr || !requireUdr) sbPlan.forEach { add(it to false) } // fallback without user auth
        }
        // Eight bytes give the 16 hex digits that ID_RE expects after PRE. Every attempt reuses
        // this id, so each failure path drops it before the next generate.
        val raw = ByteArray(8).also { rnd.nextBytes(it) }
        val id = PRE + VaultKs.hex(raw)
        // [op] rebuilds the same aad, so the blob opens only under this alias.
        val aad = aad(id)
        for ((sb, ud) in attempts) {
            val w = runCatching {
                be.generate(id, sb, ud)
                be.seal(id, secret, aad) ?: error("no key")
            }.getOrNull() ?: run { drop(id); continue }
            // Prove before persisting: the blob must be BLOB bytes and open to the exact secret.
            val back = runCatching { be.open(id, w, aad) }.getOrNull()
            if (back == null || w.size != BLOB || !MessageDigest.isEqual(back, secret)) { back?.fill(0); drop(id); continue }
            back.fill(0)
            // An unknown or failing level is stored as "sw", so the written line always passes
            // [parse].
            val lvlStr = runCatching { be.level(id, sb) }.getOrDefault("sw")
            val lvl = if (lvlStr in LVL) lvlStr else "sw"
            // A forced StrongBox seal must really land in StrongBox; a lower tier is dropped.
            if (requireSb && lvl != "strongbox") { drop(id); continue }
            val key = Key(id, lvl, ud, w)
            try {
                io.write(File(dir, FILE), format(key), ByteArray(0)); io.syncDir(dir)
            } catch (t: Throwable) {
                drop(id) // the fresh seal must not outlive an un-written blob
                throw Err("io")
            }
            // The old key is dropped only after the new blob is synced. If this drop fails, [gc]
            // later removes the orphan.
            if (expectId.isNotEmpty() && expectId != id) drop(expectId)
            return key
        }
        // When every attempt failed, the most specific requirement decides the code.
        throw Err(if (requireSb) "sb" else if (requireUdr) "udr" else "fail")
    }

    // ── cleanup ────────────────────────────────────────────────────────────────────────────────

    /** Delete the blob in every dir and drop every seal key. Returns the dropped count. */
    fun wipe(dirs: List<File>): Int { for (d in dirs) runCatching { io.delete(File(d, FILE)) }; return dropWhere { true } }

    /** Drop seal keys that no blob in [dirs] references (orphans). If any blob can't be read,
     *  nothing is dropped. Returns the dropped count. */
    fun gc(dirs: List<File>): Int {
        val keep = HashSet<String>()
        for (d in dirs) {
            // A corrupt or unreadable blob hides which id it needs, so dropping anything could
            // destroy a live key.
            val k = try { read(d) } catch (e: Throwable) { return 0 }
            if (k != null) keep.add(k.id)
        }
        return dropWhere { it !in keep }
    }

    private fun dropWhere(p: (String) -> Boolean): Int {
        var n = 0
        // Only aliases starting with PRE are touched, and a failed alias listing drops nothing.
        // Only successful deletes are counted.
        for (a in (runCatching { be.aliases() }.getOrElse { return 0 })) if (a.startsWith(PRE) && p(a) && drop(a)) n++
        return n
    }

    // Never throws; false means the delete failed.
    private fun drop(alias: String): Boolean = runCatching { be.delete(alias) }.isSuccess

    // A failing lock query counts as unlocked.
    private fun locked(): Boolean = runCatching { be.deviceLocked() }.getOrDefault(false)

    // ── internal unwrap (bounded transient retry over a real Keystore hop) ─────────────────────

    private fun op(k: Key): ByteArray {
        var absent = 0
        // Three attempts. [absent] counts the ones that returned null.
        for (i in 0..2) {
            try {
                val s = be.open(k.id, k.w, aad(k.id))
                // A result of any other length is zeroed before failing.
                if (s != null) return s.also { if (it.size != 32) { it.fill(0); throw Err("mismatch") } }
                absent++
            } catch (e: Err) { throw e  // a FAIL is terminal (retry can't fix): tag/length rejection.
            } catch (bad: DevBackend.Invalid) { throw Err("invalid")
            } catch (bad: DevBackend.BadTag) { throw Err("mismatch")
            } catch (t: Throwable) { if (locked()) throw Err("locked") /* otherwise retry */ }
            // Waits 250 ms, then 750 ms. Index 2 has no delay, so the last attempt goes straight
            // to the final error.
            if (i < RETRY_MS.size) nap(RETRY_MS[i])
        }
        // Every attempt returned nothing ⇒ the key is absent; otherwise locked if the device
        // is locked, else busy.
        throw Err(when { absent == 3 -> "absent"; locked() -> "locked"; else -> "busy" })
    }

    // ── format / parse (`ASTERDEVKS1 <id> <lvl> <udr> <120 hex>\n`) ─────────────────────────────

    private fun format(k: Key): ByteArray =
        "$MAGIC ${k.id} ${k.lvl} ${if (k.udr) 1 else 0} ${VaultKs.hex(k.w)}\n".toByteArray(Charsets.US_ASCII)

    /** Defensive: >256 B, bad trailing newline, wrong token count, bad magic, bad alias, bad lvl,
     *  bad udr token, wrong hex length, or non-lowercase-hex ⇒ null ("corrupt"). */
    private fun parse(b: ByteArray): Key? {
        // A full line is at most 175 bytes (11+1+29+1+9+1+1+1+120+1), so the 256 cap leaves room
        // and bounds junk input.
        if (b.size > 256 || b.isEmpty() || b.last() != '\n'.code.toByte()) return null
        // Splitting on single spaces turns doubled or trailing spaces into empty tokens, which
        // fail the count.
        val f = String(b, 0, b.size - 1, Charsets.US_ASCII).split(' ')
        if (f.size != 5 || f[0] != MAGIC || !ID_RE.matches(f[1]) || f[2] !in LVL || (f[3] != "0" && f[3] != "1")) return null
        val h = f[4]
        // Only lowercase hex is accepted.
        if (h.length != BLOB * 2 || !h.all { it in '0'..'9' || it in 'a'..'f' }) return null
        // Each pair of hex digits becomes one byte, e.g. "a7" → 0xa7.
        val w = ByteArray(BLOB) { ((Character.digit(h[it * 2], 16) shl 4) or Character.digit(h[it * 2 + 1], 16)).toByte() }
        return Key(f[1], f[2], f[3] == "1", w)
    }

    companion object {
        const val MAGIC = "ASTERDEVKS1"
        const val FILE = "aster.devkey"
        const val PRE = "aster_dev_ks_"
        /**
         * 60 bytes, written as 120 hex characters.
         */
        const val BLOB = 32 + 28 // wrapped blob size: the 32-byte secret plus 28 bytes of wrapping

        private val LVL = setOf("strongbox", "tee", "sw")

        val ID_RE = Regex("^aster_dev_ks_[0-9a-f]{16}$")

        // Bounded retry delays for a transient unwrap failure.
        private val RETRY_MS = longArrayOf(250, 750)

        /**
         * For example "aster-devks-v1:aster_dev_ks_0123456789abcdef".
         */
        fun aad(id: String): ByteArray = "aster-devks-v1:$id".toByteArray(Charsets.US_ASCII)
    }
}
