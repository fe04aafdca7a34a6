/*
 * Frees the error buffer without reading it and returns a fixed InternalException, so no error
 * payload is decoded.
 */
package uniffi.aster_ygg

object UniffiNullRustCallStatusErrorHandler: UniffiRustCallStatusErrorHandler<InternalException> {
    override fun lift(error_buf: RustBuffer.ByValue): InternalException {
        RustBuffer.free(error_buf)
        return InternalException("Unexpected CALL_ERROR")
    }
}
