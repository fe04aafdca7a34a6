/*
 * Creates and uses HMAC-SHA256 keys in the Android Keystore, each under an alias. generate makes a
 * sign-only 256-bit key, which is StrongBox-backed if asked, and mac signs data with it into a
 * 32-byte result. A missing alias gives null, and a permanently invalidated key throws
 * KsBackend.Invalid. Each call loads a fresh KeyStore instance.
 */
package chat.aster.app

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import java.security.KeyStore
import java.util.Collections
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey

class AndroidKsBackend : KsBackend {
    private fun ks(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    override fun aliases(): List<String> = Collections.list(ks().aliases())

    override fun mac(alias: String, data: ByteArray): ByteArray? {
        // The safe cast gives null both for an absent alias and for an entry that isn't a secret
        // key.
        val k = ks().getKey(alias, null) as? SecretKey ?: return null
        val m = Mac.getInstance("HmacSHA256")
        try { m.init(k) } catch (_: KeyPermanentlyInvalidatedException) { throw KsBackend.Invalid() }
        return m.doFinal(data)
    }

    override fun generate(alias: String, strongBox: Boolean) {
        // StrongBox needs API 28.
        if (strongBox && Build.VERSION.SDK_INT < 28) error("no StrongBox API")
        val b = KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
            .setKeySize(256)
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setUserAuthenticationRequired(false)
        // The SDK check only guards the call at compile level, since older devices with strongBox
        // set have already failed above.
        if (strongBox && Build.VERSION.SDK_INT >= 28) b.setIsStrongBoxBacked(true)
        val g = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256, "AndroidKeyStore")
        g.init(b.build()); g.generateKey()
    }

    override fun level(alias: String, sb: Boolean?): String = ksLevel(ks(), alias, sb)

    override fun delete(alias: String) { ks().deleteEntry(alias) }
}
