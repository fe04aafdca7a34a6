/*
 * JNA callback receiving a callback-data handle and a by-value Double result struct.
 */
package uniffi.aster_ygg

internal interface UniffiForeignFutureCompleteF64: com.sun.jna.Callback {
    public fun callback(
        callbackData: Long,
        result: UniffiForeignFutureStructF64.UniffiByValue,
    )
}
