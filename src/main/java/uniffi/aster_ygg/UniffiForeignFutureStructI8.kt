/*
 * Lays out a Byte return value followed by a call status in native memory; the ByValue subclass
 * marks it for JNA to pass by value.
 */
package uniffi.aster_ygg

import com.sun.jna.Structure

@Structure.FieldOrder("returnValue", "callStatus")
internal open class UniffiForeignFutureStructI8(
    @JvmField internal var returnValue: Byte = 0.toByte(),
    @JvmField internal var callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
) : Structure() {
    class UniffiByValue(
        returnValue: Byte = 0.toByte(),
        callStatus: UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue(),
    ): UniffiForeignFutureStructI8(returnValue, callStatus), Structure.ByValue

    /**
     * Copies both fields; callStatus is assigned by reference, so both instances then share one
     * status object.
     */
    internal fun uniffiSetValue(other: UniffiForeignFutureStructI8) {
        returnValue = other.returnValue
        callStatus = other.callStatus
    }

}
