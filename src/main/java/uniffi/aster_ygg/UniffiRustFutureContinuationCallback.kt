package uniffi.aster_ygg

import com.sun.jna.Callback

// Called by Rust to wake a pending future; `pollResult` carries the poll outcome.
internal fun interface UniffiRustFutureContinuationCallback : Callback {
    /**
     * Keep the instance strongly referenced while Rust may still call it. JNA releases the stub of
     * a collected callback.
     */
    fun callback(`data`: Long, `pollResult`: Byte,)
}
