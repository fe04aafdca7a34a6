/*
 * JNA callback receiving a callback-data handle and a by-value Pointer result struct.
 */
package uniffi.aster_ygg

internal interface UniffiForeignFutureCompletePointer: com.sun.jna.Callback {
    public fun callback(
        callbackData: Long,
        result: UniffiForeignFutureStructPointer.UniffiByValue,
    )
}
