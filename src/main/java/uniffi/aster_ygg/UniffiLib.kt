/*
 * Declares the JNA binding to the native aster_ygg library: each method is matched by name to an
 * exported C symbol, and JNA converts arguments and results on every call. INSTANCE loads the
 * library on first access. It then runs the contract-version and API-checksum helpers on it before
 * any caller receives it. Every fn_func entry takes a trailing UniffiRustCallStatus. Because that
 * is a plain Structure, JNA passes a pointer to it and the native side can write a status back.
 * The other symbols fall into three groups: RustBuffer management, per-result-type future polling,
 * and parameterless checksum and contract-version queries.
 */
package uniffi.aster_ygg

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

// Raw FFI symbols exported by the aster_ygg native library.
internal interface UniffiLib : Library {
    companion object {
        /**
         * Kotlin's lazy in its default synchronized mode runs this block at most once across
         * threads. If loading or either check throws, no value is stored, so the next access to
         * INSTANCE runs the whole block again.
         */
        internal val INSTANCE: UniffiLib by lazy {
            // findLibraryName turns "aster_ygg" into the file name JNA opens. A missing library
            // fails here, while a missing symbol only fails the first time its method is called,
            // because JNA resolves functions lazily.
            Native.load(findLibraryName("aster_ygg"), UniffiLib::class.java)
            .also { lib: UniffiLib ->
                uniffiCheckContractApiVersion(lib)
                // The two checks run in this order inside the lazy block. INSTANCE is published
                // only once the loaded library has passed both without an exception.
                uniffiCheckApiChecksums(lib)
            }
        }
    }

    /**
     * After the call returns, JNA reads the native writes back into the status fields. A
     * RustBuffer.ByValue result arrives as a struct copied by value, not as a pointer.
     */
    fun uniffi_aster_ygg_fn_func_datagram_poll(`timeoutMs`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * Buffer arguments are marked ByValue, so the struct itself is copied into the call rather
     * than a pointer to it.
     */
    fun uniffi_aster_ygg_fn_func_datagram_send(`pubkeyHex`: RustBuffer.ByValue,`bytes`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Long
    fun uniffi_aster_ygg_fn_func_eph_rotate(uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_aster_ygg_fn_func_eph_start(`peersJson`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_aster_ygg_fn_func_eph_status(uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_aster_ygg_fn_func_eph_stop(uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_aster_ygg_fn_func_mesh_close(`id`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * port is a signed Kotlin Short, so a port above 32767 must be passed with its bits kept. For
     * example, 40000.toShort() is -25536.
     */
    fun uniffi_aster_ygg_fn_func_mesh_open(`ipv6`: RustBuffer.ByValue,`port`: Short,`timeoutMs`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Long
    fun uniffi_aster_ygg_fn_func_mesh_open_tls(`ipv6`: RustBuffer.ByValue,`port`: Short,`sni`: RustBuffer.ByValue,`timeoutMs`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Long
    /**
     * The id, read limit and timeout are all passed as Kotlin Long, which is signed 64-bit on
     * every platform JNA supports.
     */
    fun uniffi_aster_ygg_fn_func_mesh_read(`id`: Long,`maxBytes`: Long,`timeoutMs`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_aster_ygg_fn_func_mesh_stat(`id`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_aster_ygg_fn_func_mesh_write(`id`: Long,`bytes`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Long
    fun uniffi_aster_ygg_fn_func_net_configure(`json`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_aster_ygg_fn_func_net_configure_secret(`password`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_aster_ygg_fn_func_net_fetch(`url`: RustBuffer.ByValue,`budgetMs`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_aster_ygg_fn_func_net_network_changed(uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_aster_ygg_fn_func_net_open(`targetJson`: RustBuffer.ByValue,`budgetMs`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_aster_ygg_fn_func_net_probe(`targetJson`: RustBuffer.ByValue,`budgetMs`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * diag crosses as a single Byte, the width JNA uses for an 8-bit native parameter.
     */
    fun uniffi_aster_ygg_fn_func_net_set_build_flags(`diag`: Byte,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_aster_ygg_fn_func_net_status(uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_aster_ygg_fn_func_node_address(uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_aster_ygg_fn_func_node_pubkey_hex(uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_aster_ygg_fn_func_node_start(`keypairHex`: RustBuffer.ByValue,`peers`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_aster_ygg_fn_func_node_stop(uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_aster_ygg_fn_func_peer_add(`uri`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_aster_ygg_fn_func_peer_list(uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_aster_ygg_fn_func_peer_remove(`uri`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_aster_ygg_fn_func_router_refresh(uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_aster_ygg_fn_func_site_close(`id`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_aster_ygg_fn_func_site_close_all(uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * Arguments are matched by position only. JNA checks neither names nor types against the
     * native symbol, so a reordered or mistyped parameter corrupts the call instead of failing
     * with an error.
     */
    fun uniffi_aster_ygg_fn_func_site_fetch(`id`: Long,`method`: RustBuffer.ByValue,`target`: RustBuffer.ByValue,`headers`: RustBuffer.ByValue,`body`: RustBuffer.ByValue,`nav`: Byte,`budgetMs`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_aster_ygg_fn_func_site_live(uniffi_out_err: UniffiRustCallStatus,
    ): Int
    /**
     * site_prepare below takes the same first four buffers as this call but returns nothing, while
     * this one also takes remember and a budget and returns a buffer.
     */
    fun uniffi_aster_ygg_fn_func_site_open(`ticketJson`: RustBuffer.ByValue,`pin`: RustBuffer.ByValue,`avoid`: RustBuffer.ByValue,`mode`: RustBuffer.ByValue,`remember`: Byte,`budgetMs`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_aster_ygg_fn_func_site_prepare(`ticketJson`: RustBuffer.ByValue,`pin`: RustBuffer.ByValue,`avoid`: RustBuffer.ByValue,`mode`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_aster_ygg_fn_func_ws_close(`id`: Long,`code`: Short,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_aster_ygg_fn_func_ws_recv(`id`: Long,`timeoutMs`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun uniffi_aster_ygg_fn_func_ws_send(`id`: Long,`bytes`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    fun uniffi_aster_ygg_fn_func_ws_stat(`id`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * These four symbols allocate a native buffer, copy foreign bytes into one, grow one and
     * release one. Each still takes a call status, so even a failed free is reported through it.
     */
    fun ffi_aster_ygg_rustbuffer_alloc(`size`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun ffi_aster_ygg_rustbuffer_from_bytes(`bytes`: ForeignBytes.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun ffi_aster_ygg_rustbuffer_free(`buf`: RustBuffer.ByValue,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * reserve returns a buffer instead of changing its argument in place, because a struct passed
     * by value is a copy the callee cannot update for the caller.
     */
    fun ffi_aster_ygg_rustbuffer_reserve(`buf`: RustBuffer.ByValue,`additional`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * Each future result type has four symbols keyed by the same Long handle: poll, cancel, free
     * and complete. JNA only calls back into a Callback object while it is still reachable, so
     * whoever passes one here must keep a reference to it for as long as native code may invoke
     * it.
     */
    fun ffi_aster_ygg_rust_future_poll_u8(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_aster_ygg_rust_future_cancel_u8(`handle`: Long,
    ): Unit
    fun ffi_aster_ygg_rust_future_free_u8(`handle`: Long,
    ): Unit
    /**
     * Only complete takes a call status, so it is the only future symbol that can report an error,
     * and it is also the only one that yields the value. Signed and unsigned variants share one
     * Kotlin type. A u8 result of 200 therefore reads as -56 and needs toUByte() to recover it.
     * u16, u32 and u64 come back the same way as Short, Int and Long.
     */
    fun ffi_aster_ygg_rust_future_complete_u8(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Byte
    fun ffi_aster_ygg_rust_future_poll_i8(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_aster_ygg_rust_future_cancel_i8(`handle`: Long,
    ): Unit
    fun ffi_aster_ygg_rust_future_free_i8(`handle`: Long,
    ): Unit
    fun ffi_aster_ygg_rust_future_complete_i8(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Byte
    fun ffi_aster_ygg_rust_future_poll_u16(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_aster_ygg_rust_future_cancel_u16(`handle`: Long,
    ): Unit
    fun ffi_aster_ygg_rust_future_free_u16(`handle`: Long,
    ): Unit
    fun ffi_aster_ygg_rust_future_complete_u16(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Short
    fun ffi_aster_ygg_rust_future_poll_i16(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_aster_ygg_rust_future_cancel_i16(`handle`: Long,
    ): Unit
    fun ffi_aster_ygg_rust_future_free_i16(`handle`: Long,
    ): Unit
    fun ffi_aster_ygg_rust_future_complete_i16(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Short
    fun ffi_aster_ygg_rust_future_poll_u32(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_aster_ygg_rust_future_cancel_u32(`handle`: Long,
    ): Unit
    fun ffi_aster_ygg_rust_future_free_u32(`handle`: Long,
    ): Unit
    fun ffi_aster_ygg_rust_future_complete_u32(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Int
    fun ffi_aster_ygg_rust_future_poll_i32(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_aster_ygg_rust_future_cancel_i32(`handle`: Long,
    ): Unit
    fun ffi_aster_ygg_rust_future_free_i32(`handle`: Long,
    ): Unit
    fun ffi_aster_ygg_rust_future_complete_i32(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Int
    fun ffi_aster_ygg_rust_future_poll_u64(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_aster_ygg_rust_future_cancel_u64(`handle`: Long,
    ): Unit
    fun ffi_aster_ygg_rust_future_free_u64(`handle`: Long,
    ): Unit
    fun ffi_aster_ygg_rust_future_complete_u64(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Long
    fun ffi_aster_ygg_rust_future_poll_i64(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_aster_ygg_rust_future_cancel_i64(`handle`: Long,
    ): Unit
    fun ffi_aster_ygg_rust_future_free_i64(`handle`: Long,
    ): Unit
    fun ffi_aster_ygg_rust_future_complete_i64(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Long
    fun ffi_aster_ygg_rust_future_poll_f32(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_aster_ygg_rust_future_cancel_f32(`handle`: Long,
    ): Unit
    fun ffi_aster_ygg_rust_future_free_f32(`handle`: Long,
    ): Unit
    fun ffi_aster_ygg_rust_future_complete_f32(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Float
    fun ffi_aster_ygg_rust_future_poll_f64(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_aster_ygg_rust_future_cancel_f64(`handle`: Long,
    ): Unit
    fun ffi_aster_ygg_rust_future_free_f64(`handle`: Long,
    ): Unit
    fun ffi_aster_ygg_rust_future_complete_f64(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Double
    fun ffi_aster_ygg_rust_future_poll_pointer(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_aster_ygg_rust_future_cancel_pointer(`handle`: Long,
    ): Unit
    fun ffi_aster_ygg_rust_future_free_pointer(`handle`: Long,
    ): Unit
    /**
     * The result is a raw JNA Pointer rather than a decoded value.
     */
    fun ffi_aster_ygg_rust_future_complete_pointer(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Pointer
    fun ffi_aster_ygg_rust_future_poll_rust_buffer(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_aster_ygg_rust_future_cancel_rust_buffer(`handle`: Long,
    ): Unit
    fun ffi_aster_ygg_rust_future_free_rust_buffer(`handle`: Long,
    ): Unit
    /**
     * A buffer result crosses as a by-value struct, exactly like the buffer results of the fn_func
     * entries above.
     */
    fun ffi_aster_ygg_rust_future_complete_rust_buffer(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun ffi_aster_ygg_rust_future_poll_void(`handle`: Long,`callback`: UniffiRustFutureContinuationCallback,`callbackData`: Long,
    ): Unit
    fun ffi_aster_ygg_rust_future_cancel_void(`handle`: Long,
    ): Unit
    fun ffi_aster_ygg_rust_future_free_void(`handle`: Long,
    ): Unit
    /**
     * The void variant still takes a status, so a future with no result can still report an error.
     */
    fun ffi_aster_ygg_rust_future_complete_void(`handle`: Long,uniffi_out_err: UniffiRustCallStatus,
    ): Unit
    /**
     * There is one parameterless checksum symbol for each of the 38 fn_func entries above,
     * declared under the same names and in the same order. Each returns a Short and takes no
     * status, so calling one cannot report an error.
     */
    fun uniffi_aster_ygg_checksum_func_datagram_poll(
    ): Short
    fun uniffi_aster_ygg_checksum_func_datagram_send(
    ): Short
    fun uniffi_aster_ygg_checksum_func_eph_rotate(
    ): Short
    fun uniffi_aster_ygg_checksum_func_eph_start(
    ): Short
    fun uniffi_aster_ygg_checksum_func_eph_status(
    ): Short
    fun uniffi_aster_ygg_checksum_func_eph_stop(
    ): Short
    fun uniffi_aster_ygg_checksum_func_mesh_close(
    ): Short
    fun uniffi_aster_ygg_checksum_func_mesh_open(
    ): Short
    fun uniffi_aster_ygg_checksum_func_mesh_open_tls(
    ): Short
    fun uniffi_aster_ygg_checksum_func_mesh_read(
    ): Short
    fun uniffi_aster_ygg_checksum_func_mesh_stat(
    ): Short
    fun uniffi_aster_ygg_checksum_func_mesh_write(
    ): Short
    fun uniffi_aster_ygg_checksum_func_net_configure(
    ): Short
    fun uniffi_aster_ygg_checksum_func_net_configure_secret(
    ): Short
    fun uniffi_aster_ygg_checksum_func_net_fetch(
    ): Short
    fun uniffi_aster_ygg_checksum_func_net_network_changed(
    ): Short
    fun uniffi_aster_ygg_checksum_func_net_open(
    ): Short
    fun uniffi_aster_ygg_checksum_func_net_probe(
    ): Short
    fun uniffi_aster_ygg_checksum_func_net_set_build_flags(
    ): Short
    fun uniffi_aster_ygg_checksum_func_net_status(
    ): Short
    fun uniffi_aster_ygg_checksum_func_node_address(
    ): Short
    fun uniffi_aster_ygg_checksum_func_node_pubkey_hex(
    ): Short
    fun uniffi_aster_ygg_checksum_func_node_start(
    ): Short
    fun uniffi_aster_ygg_checksum_func_node_stop(
    ): Short
    fun uniffi_aster_ygg_checksum_func_peer_add(
    ): Short
    fun uniffi_aster_ygg_checksum_func_peer_list(
    ): Short
    fun uniffi_aster_ygg_checksum_func_peer_remove(
    ): Short
    fun uniffi_aster_ygg_checksum_func_router_refresh(
    ): Short
    fun uniffi_aster_ygg_checksum_func_site_close(
    ): Short
    fun uniffi_aster_ygg_checksum_func_site_close_all(
    ): Short
    fun uniffi_aster_ygg_checksum_func_site_fetch(
    ): Short
    fun uniffi_aster_ygg_checksum_func_site_live(
    ): Short
    fun uniffi_aster_ygg_checksum_func_site_open(
    ): Short
    fun uniffi_aster_ygg_checksum_func_site_prepare(
    ): Short
    fun uniffi_aster_ygg_checksum_func_ws_close(
    ): Short
    fun uniffi_aster_ygg_checksum_func_ws_recv(
    ): Short
    fun uniffi_aster_ygg_checksum_func_ws_send(
    ): Short
    fun uniffi_aster_ygg_checksum_func_ws_stat(
    ): Short
    /**
     * The contract version comes back as a plain Int, with no arguments and no status.
     */
    fun ffi_aster_ygg_uniffi_contract_version(
    ): Int
    
}
