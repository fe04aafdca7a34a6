package chat.aster.app

import java.util.Base64
import org.json.JSONException
import org.json.JSONObject

/**
 * ZkBridge — the pure pipe for `zk.*`. Every error is a THROWN marker
 * (not a Result) for the caller to map to an error reply. All binary is
 * base64.
 */
object ZkBridge {

    /** Typed marker for thrown errors. [code] in {bad,unsupported,
     *  circuit,witness,prover,oom,not_loaded} — NO secret/key material
     *  in messages, ever. */
    class ZkError(val code: String) : Exception(code)

    const val PROVE_LEN = 1253
    const val MAX_PROOF = 142_296
    const val INFO_LEN = 45
    const val BENCH_CAP = 1024
    const val ABI_V = 1
    val HEAVY = setOf("prove", "bench")
    private val CODES = mapOf(-1 to "bad", -2 to "not_loaded", -3 to "circuit",
        -4 to "witness", -5 to "prover", -6 to "oom")

    /** Memory gate for `zk.prove`: refuse when the device reports
     *  `lowMemory` or free RAM is below [MIN_AVAIL]. Pure for tests. */
    const val MIN_AVAIL = 400L * 1024 * 1024
    fun tooLow(lowMemory: Boolean, availMem: Long): Boolean {
        // Free RAM below 419,430,400 bytes (400 MiB) refuses even when lowMemory is false; e.g.
        // 300 MiB free refuses.
        return lowMemory || availMem < MIN_AVAIL
    }

    /** Returns [n] only if it is present and speaks [ABI_V]. */
    private fun supported(n: ZkNative?): ZkNative =
        n?.takeIf { it.abi() == ABI_V }
            ?: throw ZkError("unsupported")

    private fun status(n: Int): Int {
        // Negative codes missing from CODES fall back to "prover", e.g. -7; zero or more is a byte
        // length.
        if (n < 0) throw ZkError(CODES[n] ?: "prover")
        return n
    }

    private fun net(a: JSONObject): Int {
        val n = a.optInt("net", -1)
        // Only 0 or 1 is accepted; a missing "net" defaults to -1 and is rejected.
        return if (n == 0 || n == 1) n else throw ZkError("bad")
    }

    /**
     * Encodes only the first [len] bytes, the count the native call reported.
     */
    private fun b64(b: ByteArray, len: Int): String =
        Base64.getEncoder().encodeToString(b.copyOf(len))

    /** The fixed `zk.*` dispatch. Synchronous + blocking. Secret `req`
     *  bytes are erased from this heap BEFORE any error or return
     *  (finally). */
    @Throws(ZkError::class, JSONException::class)
    fun handle(n: ZkNative?, method: String, args: String): String {
        val a = try {
            JSONObject(args)
        } catch (e: Exception) {
            // Any parse failure becomes the "bad" marker.
            throw ZkError("bad")
        }
        val out = JSONObject()
        when (method) {
            "abi" -> {
                // Checks presence only, not ABI_V, so a caller can see which version is loaded.
                if (n == null) throw ZkError("unsupported")
                out.put("v", n.abi())
                return out.toString()
            }
            "bench" -> {
                val buf = ByteArray(BENCH_CAP)
                // reps defaults to 5 and is clamped to 1..20 (50 becomes 20); len is the UTF-8
                // byte count written to buf.
                val len = status(supported(n).bench(net(a), a.optInt("reps", 5).coerceIn(1, 20), buf))
                out.put("json", String(buf, 0, len, Charsets.UTF_8))
                return out.toString()
            }
            "info" -> {
                val buf = ByteArray(INFO_LEN)
                out.put("info", b64(buf, status(supported(n).info(net(a), buf))))
                return out.toString()
            }
            "prove" -> {
                val req = try {
                    Base64.getDecoder().decode(a.optString("req"))
                } catch (e: IllegalArgumentException) {
                    // Mapped outside the wiping try because no decoded bytes exist yet.
                    throw ZkError("bad")
                }
                try {
                    // Kept inside the try so a wrong-sized request is still wiped.
                    if (req.size != PROVE_LEN) throw ZkError("bad")
                    val buf = ByteArray(MAX_PROOF)
                    out.put("proof", b64(buf, status(supported(n).prove(req, buf))))
                } finally {
                    req.fill(0)   // wipe secret request bytes
                }
                return out.toString()
            }
            else -> throw ZkError("bad")
        }
    }
}
