/*
 * Declares the typed mesh failures, plus a companion that turns an error buffer from a Rust call
 * into one of these subclasses by handing it to FfiConverterTypeYggError.
 */
package uniffi.aster_ygg

/**
 * Typed mesh failures. Every case carries only a human-readable message;
 * callers tell failures apart by the variant class.
 */
sealed class YggException(message: String): Exception(message) {
        // Simple error enums only carry a message
        class BadKey(message: String) : YggException(message)
        
        class BadConfig(message: String) : YggException(message)
        
        class AlreadyRunning(message: String) : YggException(message)
        
        class Peer(message: String) : YggException(message)
        
        class Tls(message: String) : YggException(message)
        
        class Timeout(message: String) : YggException(message)
        
        class Limit(message: String) : YggException(message)
        
        class Denied(message: String) : YggException(message)
        
        class WsHandshake(message: String) : YggException(message)
        
        class WsClosed(message: String) : YggException(message)
        
        class Unconfigured(message: String) : YggException(message)
        
        class MeshIo(message: String) : YggException(message)
        
        class NoNode(message: String) : YggException(message)
        
        /**
         * The class is sealed, so an exhaustive when over YggException must name all fourteen
         * subclasses, and adding one breaks such expressions until they handle it.
         */
        class ProxyException(message: String) : YggException(message)
        
    /**
     * The named companion serves as the error handler for this type, so YggException itself can be
     * passed where a UniffiRustCallStatusErrorHandler is expected.
     */
    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<YggException> {
        /**
         * The buffer's contents decide which subclass comes back.
         */
        override fun lift(error_buf: RustBuffer.ByValue): YggException = FfiConverterTypeYggError.lift(error_buf)
    }
}
