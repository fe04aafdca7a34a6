package chat.aster.app

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest

/**
 * Vault entry envelope: a plain ASCII header followed by the body.
 *
 *   "$MAGIC $v $mtime $len $sha256hex\n"
 *
 * `v`/`mtime` are `Long`, `len` is the exact body length, and the digest
 * binds `v ‖ mtime ‖ body`. Any parse failure, out-of-range field, length
 * mismatch or digest mismatch makes `verify` return null.
 */
object VaultFormat {
  const val MAGIC: String = "ASTERVAULT1"
  const val HEADER_MAX: Int = 160 // the header line must end within this many bytes

  /**
   * Holds the caller's array rather than a copy, so later writes to it show through text();
   * bytes() copies.
   */
  class Parsed(val ver: Long, val mtimeMs: Long, private val buf: ByteArray, private val off: Int) {
    val len: Int get() = buf.size - off
    fun text(): String = String(buf, off, len, Charsets.UTF_8)
    fun bytes(): ByteArray = buf.copyOfRange(off, buf.size)
  }

  fun header(ver: Long, mtimeMs: Long, data: ByteArray): ByteArray =
    "$MAGIC $ver $mtimeMs ${data.size} ${digest(ver, mtimeMs, data, 0, data.size)}\n".toByteArray(Charsets.US_ASCII)

  /** Envelope: header ++ body. */
  fun encode(ver: Long, mtimeMs: Long, data: ByteArray): ByteArray = header(ver, mtimeMs, data) + data

  fun verify(b: ByteArray): Parsed? {
    // The newline search stops at HEADER_MAX bytes, so a body without a header fails fast instead
    // of being scanned to its end.
    val lim = minOf(b.size, HEADER_MAX)
    var nl = -1
    for (i in 0 until lim) if (b[i] == '\n'.code.toByte()) { nl = i; break }
    if (nl < 0) return null
    val f = String(b, 0, nl, Charsets.US_ASCII).split(' ')
    if (f.size != 5 || f[0] != MAGIC) return null
    val ver = f[1].toLongOrNull()?.takeIf { it >= 1 } ?: return null
    val mtime = f[2].toLongOrNull()?.takeIf { it >= 0 } ?: return null
    // Body length is capped at 64 MiB, which is 67108864 bytes.
    val n = f[3].toIntOrNull()?.takeIf { it in 0..VaultStore.MAX_BYTES } ?: return null
    val sha = f[4]
    // Only lowercase hex is accepted, matching what hex() emits, so an uppercase digest is
    // rejected.
    if (sha.length != 64 || !sha.all { (it in '0'..'9') || (it in 'a'..'f') }) return null
    val off = nl + 1
    // The body must be exactly n bytes, so both trailing bytes and truncation fail here.
    if (b.size - off != n) return null
    if (digest(ver, mtime, b, off, n) != sha) return null // tamper / rollback / truncation
    return Parsed(ver, mtime, b, off)
  }

  fun sha256hex(b: ByteArray): String =
    hex(MessageDigest.getInstance("SHA-256").digest(b))

  /** SHA-256 over little-endian `ver`, `mtimeMs`, then `len` bytes of `b` from `off`. */
  fun digest(ver: Long, mtimeMs: Long, b: ByteArray, off: Int, len: Int): String {
    val md = MessageDigest.getInstance("SHA-256")
    // The 16-byte prefix is ver then mtime as little-endian longs, so editing either header number
    // breaks the digest.
    md.update(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putLong(ver).putLong(mtimeMs).array())
    md.update(b, off, len)
    return hex(md.digest())
  }

  private fun hex(d: ByteArray): String {
    val x = "0123456789abcdef"; val s = StringBuilder(d.size * 2)
    for (v in d) { val t = v.toInt() and 0xff; s.append(x[t ushr 4]).append(x[t and 15]) }
    return s.toString()
  }
}
