/*
 * Protects a 32-byte data key in two independent ways. The first is AES-GCM under an Android
 * Keystore key that needs user authentication for every use. The second is XChaCha20-Poly1305
 * under a caller-supplied 32-byte password-derived key. For the hardware path, ensureKek must run
 * first, then newWrapCipher or newUnwrapCipher builds a Cipher, which is then handed to wrapDekHw
 * or unwrapDekHw, so the authentication step can sit between the two calls. The security level is
 * kept in createdLevel and in a file under filesDir; ensureKek writes both through recordLevel,
 * clearLevel erases them, and kekLevel reads them before probing the Keystore.
 */
package chat.aster.app

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import android.security.keystore.UserNotAuthenticatedException
import com.google.crypto.tink.subtle.XChaCha20Poly1305
import java.io.File
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec

/**
 * Envelope encryption for the data-encryption key (DEK) of the Ygg secret.
 *
 *   hw slot: AES-256-GCM under the Android Keystore KEK, blob [0x01][iv(12)][ciphertext+tag]
 *   pw slot: XChaCha20-Poly1305(passwordKek32, PW_AAD, DEK), stored as {"v":1,"c":"<b64>"}
 *
 * The hw slot needs the KEK unlocked (BIOMETRIC_STRONG or DEVICE_CREDENTIAL,
 * authenticated per use); the pw slot needs only the password-derived key.
 */
object YggCrypto {
    /**
     * Also the required length of the password key and of any key passed to sealX or openX.
     */
    const val DEK_BYTES = 32
    private const val GCM_IV = 12
    private const val GCM_TAG_BITS = 128
    const val KEK_ALIAS = "aster-ygg-kek"
    // On-disk record of the security level the current KEK was created at.
    private const val LEVEL_FILE = "aster_kek_level"
    /**
     * Cache of the level set by recordLevel; it beats both the file and the live probe, and is
     * null at start and after clearLevel.
     */
    @Volatile private var createdLevel: String? = null
    private val PW_AAD = "aster-dek-pw-v1".toByteArray()

    /**
     * Lookup order is cache, then file, then live probe. The probe can return "missing",
     * "locked-hw", "tee-or-strongbox", "software" or "unavailable". It cannot tell TEE from
     * StrongBox, hence the combined value.
     */
    fun kekLevel(appCtx: Context? = null): String {
        createdLevel?.let { return it }
        // Prefer the on-disk record written by recordLevel.
        appCtx?.let {
            try {
                val v = File(it.filesDir, LEVEL_FILE).readText().trim()
                // An empty or unknown file value falls through to the live probe.
                if (v == "strongbox" || v == "tee" || v == "software") return v
            } catch (_: Exception) {}
        }
        // No valid record: probe the live key.
        return try {
            val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            if (!ks.containsAlias(KEK_ALIAS)) return "missing"
            var inside = false
            try {
                // If reading the key needs authentication, the result is "locked-hw" and KeyInfo
                // is never read.
                ks.getKey(KEK_ALIAS, null)
            } catch (_: UserNotAuthenticatedException) {
                return "locked-hw"
            }
            try {
                val key = ks.getKey(KEK_ALIAS, null) as SecretKey
                val info = SecretKeyFactory
                    .getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
                    .getKeySpec(key, KeyInfo::class.java)
                    as KeyInfo
                // Any failure here leaves inside false, so the result is reported as "software".
                inside = info.isInsideSecureHardware
            } catch (_: Exception) {}
            if (inside) "tee-or-strongbox" else "software"
        } catch (_: Exception) { "unavailable" }
    }
    private fun recordLevel(appCtx: Context?, lvl: String) {
        createdLevel = lvl
        appCtx?.let { try { File(it.filesDir, LEVEL_FILE).writeText(lvl) } catch (_: Exception) {} }
    }
    fun clearLevel(appCtx: Context?) {
        createdLevel = null
        appCtx?.let { try { File(it.filesDir, LEVEL_FILE).delete() } catch (_: Exception) {} }
    }

    // Generate the hw KEK if absent (prefer StrongBox, fall back to TEE).
    // Returns true if a KEK exists afterwards.
    fun ensureKek(appCtx: Context? = null): Boolean {
        // Below Android R this returns false without checking for an existing alias.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false
        val exists = try {
            KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.containsAlias(KEK_ALIAS)
        } catch (_: Exception) { return false }
        // An existing key is kept as is, and its level record is not rewritten.
        if (exists) return true
        return try {
            // StrongBoxUnavailableException and any other error both lead to one retry without
            // StrongBox.
            genKek(strongBox = true); recordLevel(appCtx, "strongbox")
            true
        } catch (_: StrongBoxUnavailableException) {
            // After the fallback, the stored level is read back from the new key's KeyInfo.
            try { genKek(strongBox = false); recordLevel(appCtx, hwOrSoftware()); true }
            catch (_: Exception) { false }
        } catch (_: Exception) {
            try { genKek(strongBox = false); recordLevel(appCtx, hwOrSoftware()); true }
            catch (_: Exception) { false }
        }
    }
    /**
     * Any exception, including a locked key, yields "software".
     */
    private fun hwOrSoftware(): String = try {
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val key = ks.getKey(KEK_ALIAS, null) as SecretKey
        val info = SecretKeyFactory
            .getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            .getKeySpec(key, KeyInfo::class.java)
            as KeyInfo
        if (info.isInsideSecureHardware) "tee" else "software"
    } catch (_: Exception) { "software" }

    private fun genKek(strongBox: Boolean) {
        val kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        val b = KeyGenParameterSpec.Builder(
            KEK_ALIAS, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .setUserAuthenticationRequired(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // A timeout of 0 makes every operation need its own authentication, by strong
            // biometric or by device credential.
            b.setUserAuthenticationParameters(0,
                KeyProperties.AUTH_BIOMETRIC_STRONG or KeyProperties.AUTH_DEVICE_CREDENTIAL)
        }
        // The P check is always true in practice, since ensureKek already returns early below R.
        if (strongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            b.setIsStrongBoxBacked(true)
        }
        kg.init(b.build())
        kg.generateKey()
    }

    /**
     * Leaves createdLevel and the level file as they are; clearLevel resets those separately.
     */
    fun deleteKek() {
        try {
            KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry(KEK_ALIAS)
        } catch (_: Exception) {}
    }

    private fun kekKey(): SecretKey {
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // A missing alias throws "no KEK", so the cipher factories fail before ensureKek has made
        // a key.
        return (ks.getKey(KEK_ALIAS, null) ?: throw RuntimeException("no KEK")) as SecretKey
    }

    // ---- hw slot (needs the KEK authenticated) ----
    fun newWrapCipher(): Cipher {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is given, so the Keystore picks a random one; wrapDekHw reads it back from the
        // cipher.
        c.init(Cipher.ENCRYPT_MODE, kekKey())
        return c
    }
    /**
     * iv12 must be bytes 1 to 12 of a blob from wrapDekHw; any other IV makes the GCM tag check
     * fail in doFinal.
     */
    fun newUnwrapCipher(iv12: ByteArray): Cipher {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, kekKey(), GCMParameterSpec(GCM_TAG_BITS, iv12))
        return c
    }
    // Hw-slot format: [0x01][iv(12)][ciphertext+tag]
    fun wrapDekHw(dek: ByteArray, cipher: Cipher): ByteArray {
        require(dek.size == DEK_BYTES)
        val ct = cipher.doFinal(dek)
        val iv = cipher.iv ?: throw RuntimeException("no iv")
        require(iv.size == GCM_IV)
        // A 32-byte key gives 1 + 12 + 32 + 16 = 61 bytes.
        return byteArrayOf(1) + iv + ct
    }
    fun unwrapDekHw(blob: ByteArray, cipher: Cipher): ByteArray {
        // Only a 61-byte blob starting with version byte 1 is accepted; anything else throws
        // IllegalArgumentException.
        require(blob.size == 1 + GCM_IV + DEK_BYTES + 16 && blob[0] == 1.toByte())
        // Decrypts from offset 13 for 48 bytes, the ciphertext plus its 16-byte tag.
        val dek = cipher.doFinal(blob, 1 + GCM_IV, blob.size - 1 - GCM_IV)
        require(dek.size == DEK_BYTES)
        return dek
    }

    // ---- password slot (no authenticator needed) ----
    // Returns the JSON doc string {"v":1,"c":"<b64 XChaCha20-Poly1305>"}.
    fun wrapDekPw(dek: ByteArray, passwordKek32: ByteArray): String {
        require(dek.size == DEK_BYTES && passwordKek32.size == DEK_BYTES)
        val c = sealX(PW_AAD, dek, passwordKek32)
        // Standard Base64 has no quote characters, so the output always fits the exact layout
        // unwrapDekPw expects.
        return "{\"v\":1,\"c\":\"" + Base64.getEncoder().encodeToString(c) + "\"}"
    }
    fun unwrapDekPw(doc: String, passwordKek32: ByteArray): ByteArray {
        // Fixed-layout parse: {"v":1,"c":"<b64>"}
        val prefix = "{\"v\":1,\"c\":\""
        // Matching is literal, so added whitespace or reordered keys are rejected.
        if (!doc.startsWith(prefix) || !doc.endsWith("\"}")) throw RuntimeException("bad pw doc")
        // Takes the text between the prefix and the trailing two characters.
        val c = try { Base64.getDecoder().decode(doc.substring(prefix.length, doc.length - 2)) } catch (_: Exception) { throw RuntimeException("bad pw doc") }
        // A wrong password key, a changed AAD or a tampered blob all reach this throw as null.
        val dek = openX(PW_AAD, c, passwordKek32) ?: throw RuntimeException("pw unwrap failed")
        require(dek.size == DEK_BYTES)
        return dek
    }

    // ---- XChaCha20-Poly1305 via Tink ----
    fun sealX(aad: ByteArray, pt: ByteArray, key32: ByteArray): ByteArray {
        require(key32.size == DEK_BYTES)
        // Output is nonce(24) + ciphertext + tag(16); for a 32-byte key that is 72 bytes.
        return xAead(key32).encrypt(pt, aad)
    }
    fun openX(aad: ByteArray, blob: ByteArray, key32: ByteArray): ByteArray? {
        // Blobs shorter than 40 bytes, or keys of the wrong size, give null instead of throwing.
        if (key32.size != DEK_BYTES || blob.size < X_NONCE + 16) return null
        return try { xAead(key32).decrypt(blob, aad) } catch (_: Exception) { null }
    }
    private fun xAead(key32: ByteArray): XChaCha20Poly1305 =
        XChaCha20Poly1305(key32)

    // XChaCha20 nonce size; Tink generates the random nonce internally.
    const val X_NONCE = 24

    // Round-trip self-test of the XChaCha wrap path (incl. tamper, wrong key, wrong AAD).
    fun selfTest(): Boolean = try {
        // A fresh random key is used each run, so the test exercises no stored material.
        val k = ByteArray(DEK_BYTES); SecureRandom().nextBytes(k)
        val aad = "test".toByteArray(); val pt = "aster-selftest-payload".toByteArray()
        val c = sealX(aad, pt, k)
        val ok = openX(aad, c, k)?.contentEquals(pt) == true
        // The payload is 22 bytes, so the blob is 24 + 22 + 16 = 62 bytes, and index 30 falls
        // inside the ciphertext, past the nonce.
        val tampered = c.copyOf(); tampered[30] = (tampered[30] + 1).toByte()
        val tamperFails = openX(aad, tampered, k) == null
        val k2 = ByteArray(DEK_BYTES); SecureRandom().nextBytes(k2)
        val wrongKeyFails = openX(aad, c, k2) == null
        val wrongAadFails = openX("other".toByteArray(), c, k) == null
        // True only if the round trip works and all three bad cases give null; any exception gives
        // false.
        ok && tamperFails && wrongKeyFails && wrongAadFails
    } catch (_: Exception) { false }
}
