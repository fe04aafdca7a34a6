/*
 * JNA callback receiving a callback-data handle and a by-value Long result struct.
 */
package uniffi.aster_ygg

internal interface UniffiForeignFutureCompleteI64: com.sun.jna.Callback {
    public fun callback(
        callbackData: Long,
        result: UniffiForeignFutureStructI64.UniffiByValue,
    )
}
