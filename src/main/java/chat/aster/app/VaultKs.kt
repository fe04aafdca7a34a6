package chat.aster.app

import android.os.Build
import android.security.keystore.KeyInfo
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory

/** Keystore-held MAC keys for the vault. Each key is identified by its alias
 *  and checked against a key check value (the first 16 bytes of the MAC over
 *  a fixed input). */
class VaultKs(
  private val be: KsBackend,
  private val nap: (Long) -> Unit = { Thread.sleep(it) },
  private val rnd: SecureRandom = SecureRandom(),
) {
  class Err(val code: String) : Exception("ks: $code")

  data class Created(val id: String, val kcv: String, val lvl: String)

  data class Probe(val state: String, val lvl: String?)

  /** Generates a new key of `kind`, trying StrongBox first and then without it. */
  fun create(kind: String): Created {
    /**
     * singleOrNull rejects "all", which has three prefixes, and unknown kinds, which have none.
     */
    val pre = prefixes(kind).singleOrNull() ?: throw Err("arg")
    val r = ByteArray(8)
    rnd.nextBytes(r)
    /**
     * Eight random bytes give 16 hex characters, which is the form ID_RE requires.
     */
    val id = pre + hex(r)
    /**
     * A failed attempt deletes the half-made alias before retrying without StrongBox.
     */
    for (sb in booleanArrayOf(true, false)) {
      val k = try {
        be.generate(id, sb)
        op(id, KCV_IN)
      } catch (e: Throwable) {
        try { be.delete(id) } catch (e1: Throwable) {}
        continue
      }
      // The KCV is the first 16 MAC bytes as 32 hex characters, the form KCV_RE requires.
      val kcv = hex(k.copyOf(16))
      k.fill(0)
      return Created(id, kcv, be.level(id, sb) ?: "sw")
    }
    throw Err("fail")
  }

  fun mix(id: String, kcv: String, input: ByteArray): ByteArray {
    if (input.isEmpty() || input.size > MAX_IN) throw Err("arg")
    check(id, kcv)
    return op(id, input)
  }

  fun probe(id: String, kcv: String): Probe =
    try {
      check(id, kcv)
      Probe("ok", be.level(id, null))
    } catch (e: Err) {
      // A malformed id or kcv reports as "absent"; other codes pass through unchanged.
      Probe(if (e.code == "arg") "absent" else e.code, null)
    }

  /** Deletes every alias of `kind` not in `keep`; returns how many were deleted. */
  fun drop(kind: String, keep: Set<String>): Int {
    val pre = prefixes(kind)
    if (pre.isEmpty()) throw Err("arg")
    var n = 0
    for (a in be.aliases()) {
      // "all" also matches "aster_dev_ks_" aliases, which ID_RE rejects, so those can be dropped
      // but never used.
      if (pre.any { a.startsWith(it) } && !keep.contains(a)) {
        try {
          be.delete(a)
          n++
        } catch (e: Throwable) {}
      }
    }
    return n
  }

  private fun check(id: String, kcv: String) {
    if (!ID_RE.matches(id) || !KCV_RE.matches(kcv)) throw Err("arg")
    val m = op(id, KCV_IN)
    try {
      // Uses a constant-time comparison.
      if (!MessageDigest.isEqual(unhex(kcv), m.copyOf(16))) throw Err("mismatch")
    } finally {
      m.fill(0)
    }
  }

  // Up to three MAC attempts with pauses between them; a null result means the key is missing.
  private fun op(id: String, data: ByteArray): ByteArray {
    var nulls = 0
    // Pauses are 250 ms and then 750 ms, with none after the last try.
    for (i in 0 until 3) {
      try {
        val r = be.mac(id, data)
        if (r != null) return r
        nulls++
      } catch (invalid: KsBackend.Invalid) {
        // Invalid is not retried.
        throw Err("invalid")
      } catch (e: Throwable) {}
      if (i < 2) nap(RETRY_MS[i])
    }
    // "absent" only when all three calls returned null; any thrown error makes it "busy".
    throw Err(if (nulls == 3) "absent" else "busy")
  }

  companion object {
    const val MAX_IN: Int = 128
    const val PANIC: String = "aster_panic_ks_"
    const val VAULT: String = "aster_vault_ks_"
    val ID_RE = Regex("^aster_(vault|panic)_ks_[0-9a-f]{16}$")
    val KCV_RE = Regex("^[0-9a-f]{32}$")
    val KCV_IN: ByteArray = "aster-ks-kcv-v1".toByteArray(Charsets.US_ASCII)
    private val RETRY_MS = longArrayOf(250L, 750L)

    fun prefixes(kind: String): List<String> =
      when (kind) {
        "all" -> listOf(VAULT, PANIC, DevKs.PRE)
        "panic" -> listOf(PANIC)
        "vault" -> listOf(VAULT)
        else -> emptyList()
      }

    fun hex(b: ByteArray): String {
      val d = "0123456789abcdef"; val s = StringBuilder(b.size * 2)
      for (x in b) { val v = x.toInt() and 0xff; s.append(d[v ushr 4]).append(d[v and 15]) }
      return s.toString()
    }

    private fun unhex(s: String): ByteArray {
      val out = ByteArray(s.length / 2)
      for (i in out.indices) {
        // Assumes s was already checked against KCV_RE.
        out[i] = ((Character.digit(s[i * 2], 16) shl 4) or Character.digit(s[i * 2 + 1], 16)).toByte()
      }
      return out
    }
  }
}

/** Security level of a keystore key: "strongbox", "tee" or "sw" (also on any failure). */
fun ksLevel(ks: KeyStore, alias: String, sb: Boolean?): String {
  var s = "sw"
  try {
    val key = ks.getKey(alias, null) as SecretKey
    val info = SecretKeyFactory.getInstance(key.algorithm, "AndroidKeyStore")
      .getKeySpec(key, KeyInfo::class.java) as KeyInfo
    if (Build.VERSION.SDK_INT >= 31) {
      when (info.securityLevel) {
        // Level 0 is software and 2 is StrongBox; other values fall back to
        // isInsideSecureHardware.
        0 -> {}
        2 -> s = "strongbox"
        else -> {
          if (info.isInsideSecureHardware) s = "tee"
        }
      }
    } else if (info.isInsideSecureHardware) {
      // Before API 31 StrongBox can't be told apart, so trust what was requested.
      s = if (sb == true) "strongbox" else "tee"
    }
  } catch (e: Throwable) {}
  return s
}
