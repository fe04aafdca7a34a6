/*
 * Stores and uses AES-256-GCM keys in the Android Keystore, each under an alias, to seal and open
 * data bound to associated data. seal returns the IV that the cipher chose followed by the
 * ciphertext and its tag, and open splits a blob in that layout back apart. A missing alias gives
 * null, a permanently invalidated key throws DevBackend.Invalid, and a failed tag or wrong blob
 * size throws DevBackend.BadTag. Each call loads its own KeyStore, so the class holds no state
 * besides the context.
 */
package chat.aster.app

import android.app.KeyguardManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import java.security.KeyStore
import java.util.Collections
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class AndroidDevBackend(private val ctx: Context) : DevBackend {
    private fun ks(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    private fun key(alias: String): SecretKey? = ks().getKey(alias, null) as? SecretKey
    private fun kg(): KeyguardManager? =
        ctx.getSystemService(KeyguardManager::class.java)

    override fun aliases(): List<String> = Collections.list(ks().aliases())

    override fun generate(alias: String, strongBox: Boolean, udr: Boolean) {
        // StrongBox and the unlocked-device flag need API 28, so asking for either on an older
        // device fails through error with IllegalStateException instead of generating a key.
        if ((strongBox || udr) && Build.VERSION.SDK_INT < 28) error("api")
        val b = KeyGenParameterSpec.Builder(alias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setKeySize(256)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .setUserAuthenticationRequired(false)
        if (Build.VERSION.SDK_INT >= 28) {
            b.setUnlockedDeviceRequired(udr)
            if (strongBox) b.setIsStrongBoxBacked(true)
        }
        KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            .apply { init(b.build()) }.generateKey()
    }

    override fun seal(alias: String, plain: ByteArray, aad: ByteArray): ByteArray? {
        val k = key(alias) ?: return null
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the keystore picks one, and randomized encryption must stay required
        // for that; c.iv reads it back.
        try { c.init(Cipher.ENCRYPT_MODE, k) } catch (_: KeyPermanentlyInvalidatedException) { throw DevBackend.Invalid() }
        c.updateAAD(aad)
        // For a 32-byte plain and a 12-byte IV this gives 12 + 32 + 16 = 60 bytes, the only size
        // open accepts.
        val ct = c.doFinal(plain); return c.iv + ct
    }

    override fun open(alias: String, blob: ByteArray, aad: ByteArray): ByteArray? {
        // 12-byte IV + 32-byte payload + 16-byte GCM tag
        if (blob.size != 12 + 32 + 16) throw DevBackend.BadTag()
        val k = key(alias) ?: return null
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        // The IV is taken from the first 12 bytes of the blob, and the tag is checked at 128 bits.
        try { c.init(Cipher.DECRYPT_MODE, k, GCMParameterSpec(128, blob, 0, 12)) }
        catch (_: KeyPermanentlyInvalidatedException) { throw DevBackend.Invalid() }
        c.updateAAD(aad)
        // The last 48 bytes are ciphertext and tag; a changed blob or different aad fails here and
        // becomes BadTag.
        try { return c.doFinal(blob, 12, blob.size - 12) }
        catch (_: AEADBadTagException) { throw DevBackend.BadTag() }
    }

    override fun level(alias: String, sb: Boolean?): String = ksLevel(ks(), alias, sb)

    override fun delete(alias: String) { ks().deleteEntry(alias) }

    override fun sdk(): Int = Build.VERSION.SDK_INT
    override fun hasStrongBox(): Boolean =
        Build.VERSION.SDK_INT >= 28 &&
            ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE)
    /**
     * If no KeyguardManager is available, both checks report false.
     */
    override fun deviceSecure(): Boolean = kg()?.isDeviceSecure == true
    override fun deviceLocked(): Boolean = kg()?.isDeviceLocked == true
}
