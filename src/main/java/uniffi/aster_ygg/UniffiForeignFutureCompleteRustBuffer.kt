/*
 * JNA callback receiving a callback-data handle and a by-value RustBuffer result struct.
 */
package uniffi.aster_ygg

internal interface UniffiForeignFutureCompleteRustBuffer: com.sun.jna.Callback {
    public fun callback(
        callbackData: Long,
        result: UniffiForeignFutureStructRustBuffer.UniffiByValue,
    )
}
