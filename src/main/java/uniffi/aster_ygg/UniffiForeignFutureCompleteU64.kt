/*
 * JNA callback receiving a callback-data handle and a by-value U64 result struct.
 */
package uniffi.aster_ygg

internal interface UniffiForeignFutureCompleteU64: com.sun.jna.Callback {
    public fun callback(
        callbackData: Long,
        result: UniffiForeignFutureStructU64.UniffiByValue,
    )
}
