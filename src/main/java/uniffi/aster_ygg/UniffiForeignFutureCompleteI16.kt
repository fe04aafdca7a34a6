/*
 * JNA callback receiving a callback-data handle and a by-value Short result struct.
 */
package uniffi.aster_ygg

internal interface UniffiForeignFutureCompleteI16: com.sun.jna.Callback {
    public fun callback(
        callbackData: Long,
        result: UniffiForeignFutureStructI16.UniffiByValue,
    )
}
