/*
 * JNA callback receiving a callback-data handle and a by-value Int result struct.
 */
package uniffi.aster_ygg

internal interface UniffiForeignFutureCompleteI32: com.sun.jna.Callback {
    public fun callback(
        callbackData: Long,
        result: UniffiForeignFutureStructI32.UniffiByValue,
    )
}
