/*
 * JNA callback receiving a callback-data handle and a by-value Byte result struct.
 */
package uniffi.aster_ygg

internal interface UniffiForeignFutureCompleteI8: com.sun.jna.Callback {
    public fun callback(
        callbackData: Long,
        result: UniffiForeignFutureStructI8.UniffiByValue,
    )
}
