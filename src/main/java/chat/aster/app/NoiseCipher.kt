/*
 * Encrypts and decrypts with ChaCha20-Poly1305 under one key; every seal or open call takes the
 * next counter nonce, so calls must follow the peer's order.
 */
package chat.aster.app

import com.google.crypto.tink.aead.internal.InsecureNonceChaCha20Poly1305

class NoiseCipher(private val key: ByteArray) {
    private val aead = InsecureNonceChaCha20Poly1305(key)
    private var n = 0L

    /**
     * The nonce is four zero bytes, then the counter little-endian; for example, n=1 sets byte 4
     * to 1.
     */
    private fun nonce(): ByteArray = ByteArray(12).also {
        for (i in 0 until 8) it[4 + i] = (n ushr (8 * i)).toByte()
        n++
    }

    fun seal(ad: ByteArray, pt: ByteArray): ByteArray = aead.encrypt(nonce(), pt, ad)
    fun open(ad: ByteArray, ct: ByteArray): ByteArray = aead.decrypt(nonce(), ct, ad)
}
