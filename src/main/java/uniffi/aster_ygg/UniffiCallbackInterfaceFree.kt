package uniffi.aster_ygg

// The callback function type for freeing callback interface handles.
internal interface UniffiCallbackInterfaceFree : com.sun.jna.Callback {
    /**
     * Takes one 64-bit handle; a JNA Callback must declare exactly one method.
     */
    public fun callback(handle: Long,)
}
