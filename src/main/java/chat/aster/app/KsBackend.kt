package chat.aster.app

import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException

/** Keystore operations on aliased keys, behind an interface so they can be
 *  substituted. */
interface KsBackend {
    /** Security level of the key under [alias]. */
    fun level(alias: String, sb: Boolean?): String?

    /** Creates a new key under [alias], in StrongBox when [strongBox] is set. */
    @Throws(
        InvalidAlgorithmParameterException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
    )
    fun generate(alias: String, strongBox: Boolean)

    /** MAC of [data] with the key under [alias]; throws [Invalid] when the
     *  key has been invalidated. */
    @Throws(
        Invalid::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        UnrecoverableKeyException::class,
    )
    /**
     * Invalid is kept separate from the keystore exceptions so callers can tell an invalidated key
     * apart from other failures.
     */
    fun mac(alias: String, data: ByteArray): ByteArray?

    /** Deletes the key under [alias]. */
    @Throws(KeyStoreException::class)
    fun delete(alias: String)

    /** All aliases present in the keystore. */
    @Throws(KeyStoreException::class)
    fun aliases(): List<String>

    /** The key has been invalidated. */
    class Invalid : Exception("ks invalidated")
}
