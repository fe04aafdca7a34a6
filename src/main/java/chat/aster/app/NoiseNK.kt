package chat.aster.app

import com.google.crypto.tink.subtle.X25519

/** Noise_NK_25519_ChaChaPoly_BLAKE2s, initiator side. h starts as the
 *  protocol name padded to 32 bytes, or its BLAKE2s hash if longer. */
class NoiseNK(private val rs: ByteArray, private val ePriv: ByteArray = X25519.generatePrivateKey()) {
    private var h: ByteArray
    private var ck: ByteArray
    private var k: NoiseCipher? = null

    init {
        require(rs.size == 32) { "relay key" }
        val name = "Noise_NK_25519_ChaChaPoly_BLAKE2s".toByteArray()
        // The name is 33 bytes, so it is hashed.
        h = if (name.size <= 32) name.copyOf(32) else Blake2s.hash(arrayOf(name))
        ck = h.copyOf()
        mixHash(ByteArray(0))   // empty prologue
        mixHash(rs)             // NK pre-message: <- s
    }

    private fun mixHash(d: ByteArray) { h = Blake2s.hash(h, d) }

    private fun hkdf2(c: ByteArray, ikm: ByteArray): Pair<ByteArray, ByteArray> {
        // HKDF with BLAKE2s HMAC yields two 32-byte outputs: the new chaining key and the cipher
        // key.
        val tk = Blake2s.hmac(c, arrayOf(ikm))                            // HKDF-Extract
        val t1 = Blake2s.hmac(tk, arrayOf(byteArrayOf(1)))                // T(1)
        val t2 = Blake2s.hmac(tk, arrayOf(t1, byteArrayOf(2)))            // T(2)
        return t1 to t2
    }

    private fun mixKey(ikm: ByteArray) {
        val (c, kk) = hkdf2(ck, ikm)
        // Each new key gets a fresh cipher whose nonce restarts at 0.
        ck = c; k = NoiseCipher(kk)
    }

    /** -> msg1: e ‖ encrypted payload. [e, es, payload] */
    fun write1(payload: ByteArray): ByteArray {
        val e = X25519.publicFromPrivate(ePriv)
        mixHash(e)
        mixKey(X25519.computeSharedSecret(ePriv, rs)) // e,es
        val c = k!!.seal(h, payload)
        mixHash(c)
        return e + c
    }

    /** <- msg2: re ‖ encrypted payload. [e, ee, payload] */
    fun read2(msg: ByteArray): ByteArray {
        // 32 bytes of responder ephemeral key plus the 16-byte tag of an empty payload.
        require(msg.size >= 32 + 16) { "msg2 short" }
        val re = msg.copyOfRange(0, 32)
        mixHash(re)
        // Replaces the key from write1.
        mixKey(X25519.computeSharedSecret(ePriv, re)) // ee
        val c = msg.copyOfRange(32, msg.size)
        val p = k!!.open(h, c)
        // The hash absorbs the ciphertext, not the plaintext.
        mixHash(c)
        return p
    }

    /** Transport ciphers from the Noise Split() of the chaining key. */
    fun split(): Pair<NoiseCipher, NoiseCipher> {
        val (a, b) = hkdf2(ck, ByteArray(0))
        return NoiseCipher(a) to NoiseCipher(b)
    }
}
