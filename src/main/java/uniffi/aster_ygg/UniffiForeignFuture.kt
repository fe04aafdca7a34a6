/*
 * Native-layout record of a handle and a nullable free callback; FieldOrder fixes the field order
 * in memory, and the ByValue subclass lets JNA pass it by value.
 */
package uniffi.aster_ygg

import com.sun.jna.Structure

@Structure.FieldOrder("handle", "free")
internal open class UniffiForeignFuture(
    @JvmField internal var handle: Long = 0.toLong(),
    @JvmField internal var free: UniffiForeignFutureFree? = null,
) : Structure() {
    class UniffiByValue(
        handle: Long = 0.toLong(),
        free: UniffiForeignFutureFree? = null,
    ): UniffiForeignFuture(handle, free), Structure.ByValue

    /**
     * Copies both fields from another instance, overwriting this one's handle and callback in
     * place.
     */
    internal fun uniffiSetValue(other: UniffiForeignFuture) {
        handle = other.handle
        free = other.free
    }

}
