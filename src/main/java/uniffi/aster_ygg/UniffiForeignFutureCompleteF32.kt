/*
 * JNA callback receiving a callback-data handle and a by-value Float result struct.
 */
package uniffi.aster_ygg

internal interface UniffiForeignFutureCompleteF32: com.sun.jna.Callback {
    public fun callback(
        callbackData: Long,
        result: UniffiForeignFutureStructF32.UniffiByValue,
    )
}
