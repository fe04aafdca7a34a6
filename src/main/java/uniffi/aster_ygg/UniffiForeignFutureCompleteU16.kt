/*
 * JNA callback receiving a callback-data handle and a by-value U16 result struct.
 */
package uniffi.aster_ygg

internal interface UniffiForeignFutureCompleteU16: com.sun.jna.Callback {
    public fun callback(
        callbackData: Long,
        result: UniffiForeignFutureStructU16.UniffiByValue,
    )
}
