package uniffi.aster_ygg

// Types needed for the free function pointer on Future structs.
internal interface UniffiForeignFutureFree: com.sun.jna.Callback {
    /**
     * The Long parameter matches the type of the handle field in UniffiForeignFuture.
     */
    public fun callback(handle: Long,)
}
