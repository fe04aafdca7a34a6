package uniffi.aster_ygg

/**
 * Turns an error buffer returned by Rust into an error value.
 */
interface UniffiRustCallStatusErrorHandler<E> {
    /**
     * Implementations take ownership of error_buf and must free it exactly once.
     */
    fun lift(error_buf: RustBuffer.ByValue): E;
}
