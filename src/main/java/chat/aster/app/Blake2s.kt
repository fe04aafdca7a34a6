package chat.aster.app

import org.bouncycastle.crypto.digests.Blake2sDigest
import org.bouncycastle.crypto.macs.HMac
import org.bouncycastle.crypto.params.KeyParameter

/** BLAKE2s-256 and its HMAC (block 64, output 32) as the Noise spec defines
 *  HASH and HMAC-HASH, over BouncyCastle's Blake2sDigest. Each call works on
 *  the concatenation of its parts. */
object Blake2s {
    fun hash(parts: Array<ByteArray>): ByteArray {
        val d = Blake2sDigest(256)
        for (p in parts) d.update(p, 0, p.size)
        return ByteArray(32).also { d.doFinal(it, 0) }
    }

    fun hash(a: ByteArray, b: ByteArray): ByteArray = hash(arrayOf(a, b))

    fun hmac(key: ByteArray, parts: Array<ByteArray>): ByteArray {
        val m = HMac(Blake2sDigest(256))
        m.init(KeyParameter(key))
        for (p in parts) m.update(p, 0, p.size)
        return ByteArray(32).also { m.doFinal(it, 0) }
    }
}
