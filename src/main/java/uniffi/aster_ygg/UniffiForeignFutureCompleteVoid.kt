/*
 * JNA callback receiving a callback-data handle and a by-value Void result struct.
 */
package uniffi.aster_ygg

internal interface UniffiForeignFutureCompleteVoid: com.sun.jna.Callback {
    public fun callback(
        callbackData: Long,
        result: UniffiForeignFutureStructVoid.UniffiByValue,
    )
}
