/*
 * JNA callback receiving a callback-data handle and a by-value U8 result struct.
 */
package uniffi.aster_ygg

internal interface UniffiForeignFutureCompleteU8: com.sun.jna.Callback {
    public fun callback(
        callbackData: Long,
        result: UniffiForeignFutureStructU8.UniffiByValue,
    )
}
