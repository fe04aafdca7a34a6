/*
 * JNA callback receiving a callback-data handle and a by-value U32 result struct.
 */
package uniffi.aster_ygg

internal interface UniffiForeignFutureCompleteU32: com.sun.jna.Callback {
    public fun callback(
        callbackData: Long,
        result: UniffiForeignFutureStructU32.UniffiByValue,
    )
}
