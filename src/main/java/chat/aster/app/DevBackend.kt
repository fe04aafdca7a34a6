package chat.aster.app

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException

import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/**
 * Seam between the hardware-key logic and the Android platform: the
 * platform calls (Keystore, StrongBox, device lock state) sit behind this
 * interface so the logic on top of it can run against a fake.
 */
interface DevBackend {
    /** The platform's Android API level. */
    fun sdk(): Int

    /** Whether the device has a StrongBox module. */
    fun hasStrongBox(): Boolean

    /** Device PIN/pattern/biometric is set. */
    fun deviceSecure(): Boolean

    /** Device is currently locked. */
    fun deviceLocked(): Boolean

    /** Generate a device key under [alias]. [strongBox] requests StrongBox
     *  placement; [udr] requests the unlocked-device-required flag. */
    @Throws(InvalidAlgorithmParameterException::class,
        NoSuchAlgorithmException::class, NoSuchProviderException::class)
    /**
     * Nothing is returned; later seal/open/level/delete find the key by the same alias.
     */
    fun generate(alias: String, strongBox: Boolean, udr: Boolean)

    /** Encrypt [plain] under [alias] with [aad] into one blob. */
    @Throws(Invalid::class, KeyStoreException::class, IOException::class,
        NoSuchAlgorithmException::class, CertificateException::class,
        UnrecoverableKeyException::class, NoSuchPaddingException::class,
        BadPaddingException::class, IllegalBlockSizeException::class,
        InvalidKeyException::class)
    /**
     * The returned blob, with the same alias and aad, is all open needs to recover plain.
     */
    fun seal(alias: String, plain: ByteArray, aad: ByteArray): ByteArray?

    /** Decrypt the same blob produced by [seal]. */
    @Throws(BadTag::class, Invalid::class, KeyStoreException::class, IOException::class,
        NoSuchAlgorithmException::class, CertificateException::class,
        UnrecoverableKeyException::class, NoSuchPaddingException::class,
        BadPaddingException::class, IllegalBlockSizeException::class,
        InvalidKeyException::class, InvalidAlgorithmParameterException::class)
    /**
     * aad must match the one passed to seal byte for byte. A mismatch, like a corrupted blob,
     * surfaces as BadTag.
     */
    fun open(alias: String, blob: ByteArray, aad: ByteArray): ByteArray?

    /** Report a key's security level; [sb] carries the StrongBox hint. */
    @Throws(KeyStoreException::class, IOException::class,
        NoSuchAlgorithmException::class, CertificateException::class)
    /**
     * The level is reported as a string label, not an enum.
     */
    fun level(alias: String, sb: Boolean?): String

    /**
     * Removes the key under alias; blobs sealed with it can no longer be opened.
     */
    @Throws(KeyStoreException::class, IOException::class,
        NoSuchAlgorithmException::class, CertificateException::class)
    fun delete(alias: String)

    /** Aliases of the keys held by this backend. */
    @Throws(KeyStoreException::class, IOException::class,
        NoSuchAlgorithmException::class, CertificateException::class)
    /**
     * Only aliases held by this backend are listed, not every key in the store.
     */
    fun aliases(): List<String>

    /** Authentication-tag failure on [open] — tampered AAD/alias or a
     *  corrupted blob. */
    class BadTag : Exception("devks bad tag")

    /** The backing key was invalidated. */
    class Invalid : Exception("devks invalidated")
}
