/*
 * Binds a native library through JNA and exposes each of its functions as a top-level Kotlin call.
 * findLibraryName picks the library to load, and the two check functions compare values the
 * library reports against fixed constants, throwing RuntimeException on any difference. Each
 * public function lowers its arguments with an FfiConverter, calls the matching UniffiLib.INSTANCE
 * symbol with a fresh UniffiRustCallStatus, checks that status in uniffiCheckCallStatus, and lifts
 * the raw result back into a Kotlin value. Functions marked @Throws turn error statuses into
 * YggException, and the rest pass UniffiNullRustCallStatusErrorHandler. The trait-interface
 * helpers work the other way, filling a status from the outcome of a Kotlin call.
 */
package uniffi.aster_ygg

import com.sun.jna.Library
import com.sun.jna.Native

/**
 * Status codes stored in UniffiRustCallStatus.code. Success means the call's return value is valid
 * and error_buf carries nothing to read.
 */
internal const val UNIFFI_CALL_SUCCESS: Byte = 0

/**
 * Expected, typed failure: error_buf holds a serialized error that an error handler's lift turns
 * into an exception, or that lowerError wrote in uniffiTraitInterfaceCallWithError.
 */
internal const val UNIFFI_CALL_ERROR: Byte = 1

/**
 * Written by the trait-interface helpers when a Kotlin exception is not the declared error type;
 * error_buf then holds the exception's toString() as a lowered string.
 */
internal const val UNIFFI_CALL_UNEXPECTED_ERROR: Byte = 2

@Synchronized
internal fun findLibraryName(componentName: String): String {
    // The property key embeds the component name, so componentName "x" reads
    // "uniffi.component.x.libraryOverride"; setting it lets a caller point at another library
    // without changing code.
    val libOverride = System.getProperty("uniffi.component.$componentName.libraryOverride")
    // Without an override the fixed base name is used, and JNA maps it to the platform's file
    // name, such as libaster_ygg.so on Linux.
    return libOverride ?: "aster_ygg"
}

/**
 * Lib is reified so Lib::class.java resolves at the call site; JNA then binds the interface's
 * methods to library symbols by name.
 */
private inline fun <reified Lib : Library> loadIndirect(
            componentName: String
        ): Lib {
    return Native.load<Lib>(findLibraryName(componentName), Lib::class.java)
}



/**
 * Compares the contract version these bindings expect with the one the loaded library reports, so
 * a mismatched library fails here rather than misreading arguments or buffers in later calls.
 */
internal fun uniffiCheckContractApiVersion(lib: UniffiLib) {
    // Get the bindings contract version from our ComponentInterface
    val bindings_contract_version = 26
    // Get the scaffolding contract version by calling into the dylib
    val scaffolding_contract_version = lib.ffi_aster_ygg_uniffi_contract_version()
    // Any difference fails, whether the library's version is higher or lower.
    if (bindings_contract_version != scaffolding_contract_version) {
        throw RuntimeException("UniFFI contract version mismatch: try cleaning and rebuilding your project")
    }
}

/**
 * Each checksum symbol returns a 16-bit value describing one exported function's signature, and it
 * is compared with the value these bindings were built against. The checks run in sequence and
 * stop at the first mismatch, so later ones are never evaluated. There is one check for each
 * public function below, and a function added or changed needs its own matching constant.
 */
internal fun uniffiCheckApiChecksums(lib: UniffiLib) {
    // Negative constants are parenthesized so that toShort() is applied to the negated value; the
    // call's Short result is compared directly.
    if (lib.uniffi_aster_ygg_checksum_func_datagram_poll() != (-17449).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_aster_ygg_checksum_func_datagram_send() != 31255.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_aster_ygg_checksum_func_eph_rotate() != (-19176).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_aster_ygg_checksum_func_eph_start() != (-24659).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_aster_ygg_checksum_func_eph_status() != 19127.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_aster_ygg_checksum_func_eph_stop() != 8955.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_aster_ygg_checksum_func_mesh_close() != 30028.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_aster_ygg_checksum_func_mesh_open() != (-20080).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_aster_ygg_checksum_func_mesh_open_tls() != 17558.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_aster_ygg_checksum_func_mesh_read() != (-30543).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_aster_ygg_checksum_func_mesh_stat() != 14895.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_aster_ygg_checksum_func_mesh_write() != (-13760).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_aster_ygg_checksum_func_net_configure() != 13822.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_aster_ygg_checksum_func_net_configure_secret() != (-5921).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_aster_ygg_checksum_func_net_fetch() != 1403.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_aster_ygg_checksum_func_net_network_changed() != (-23901).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_aster_ygg_checksum_func_net_open() != 27783.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_aster_ygg_checksum_func_net_probe() != 17841.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_aster_ygg_checksum_func_net_set_build_flags() != 2713.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_aster_ygg_checksum_func_net_status() != 21801.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_aster_ygg_checksum_func_node_address() != (-17183).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_aster_ygg_checksum_func_node_pubkey_hex() != 11494.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_aster_ygg_checksum_func_node_start() != (-2061).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_aster_ygg_checksum_func_node_stop() != (-2758).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_aster_ygg_checksum_func_peer_add() != 20028.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_aster_ygg_checksum_func_peer_list() != 11370.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_aster_ygg_checksum_func_peer_remove() != 17513.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_aster_ygg_checksum_func_router_refresh() != 4566.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_aster_ygg_checksum_func_site_close() != (-12790).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_aster_ygg_checksum_func_site_close_all() != 15164.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_aster_ygg_checksum_func_site_fetch() != 16593.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_aster_ygg_checksum_func_site_live() != (-19567).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_aster_ygg_checksum_func_site_open() != 15729.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_aster_ygg_checksum_func_site_prepare() != 10539.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_aster_ygg_checksum_func_ws_close() != (-24666).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_aster_ygg_checksum_func_ws_recv() != 22794.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_aster_ygg_checksum_func_ws_send() != (-30974).toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_aster_ygg_checksum_func_ws_stat() != 27342.toShort()) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
}

/**
 * @suppress
 */
inline fun <T : Disposable?, R> T.use(block: (T) -> R): R {
    // The block's result is returned even though destroy runs afterwards in finally, and destroy
    // also runs when the block throws.
    try {
        return block(this)
    } finally {
        // The safe call skips destroy on a null receiver. Any Throwable from destroy is swallowed,
        // so it can neither replace the block's result nor hide an exception the block threw.
        try {
            // N.B. our implementation is on the nullable type `Disposable?`.
            this?.destroy()
        } catch (e: Throwable) {
            // swallow
        }
    }
}


/**
 * The timeout is lowered as an unsigned 64-bit value, and the native result is lifted into a
 * Datagram only after the status check passes; an error status raises YggException instead.
 */
@Throws(YggException::class)
fun datagramPoll(`timeoutMs`: kotlin.ULong): Datagram {
            return FfiConverterTypeDatagram.lift(
    uniffiRustCallWithError(YggException) { _status ->
    UniffiLib.INSTANCE.uniffi_aster_ygg_fn_func_datagram_poll(
        FfiConverterULong.lower(`timeoutMs`),_status)
}
    )
    }
    
/**
 * Both arguments are lowered in declaration order, which must match the native symbol's parameter
 * order; the ULong result is lifted unchanged.
 */
@Throws(YggException::class)
fun datagramSend(`pubkeyHex`: kotlin.String, `bytes`: kotlin.ByteArray): kotlin.ULong {
            return FfiConverterULong.lift(
    uniffiRustCallWithError(YggException) { _status ->
    UniffiLib.INSTANCE.uniffi_aster_ygg_fn_func_datagram_send(
        FfiConverterString.lower(`pubkeyHex`),FfiConverterByteArray.lower(`bytes`),_status)
}
    )
    }
    
/**
 * Takes no arguments besides the status; the returned string is lifted, and an error status raises
 * YggException.
 */
@Throws(YggException::class)
fun ephRotate(): kotlin.String {
            return FfiConverterString.lift(
    uniffiRustCallWithError(YggException) { _status ->
    UniffiLib.INSTANCE.uniffi_aster_ygg_fn_func_eph_rotate(
        _status)
}
    )
    }
    
/**
 * peersJson is passed through as a plain string, so any parsing or validation of it happens on the
 * native side.
 */
@Throws(YggException::class)
fun ephStart(`peersJson`: kotlin.String): kotlin.String {
            return FfiConverterString.lift(
    uniffiRustCallWithError(YggException) { _status ->
    UniffiLib.INSTANCE.uniffi_aster_ygg_fn_func_eph_start(
        FfiConverterString.lower(`peersJson`),_status)
}
    )
    }
    
/**
 * Uses uniffiRustCall, so there is no typed error: an error status goes to the null handler, and
 * panics or unknown codes still raise InternalException.
 */
fun ephStatus(): kotlin.String {
            return FfiConverterString.lift(
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_aster_ygg_fn_func_eph_status(
        _status)
}
    )
    }
    
/**
 * Returns nothing, so the only observable effect on the Kotlin side is the status check and the
 * YggException it may throw.
 */
@Throws(YggException::class)
fun ephStop()
        
    
    {
            uniffiRustCallWithError(YggException) { _status ->
    UniffiLib.INSTANCE.uniffi_aster_ygg_fn_func_eph_stop(
        _status)
}
    
    }
    
/**
 * The id is lowered as ULong, the same type that meshOpen and meshOpenTls return.
 */
@Throws(YggException::class)
fun meshClose(`id`: kotlin.ULong)
        
    
    {
            uniffiRustCallWithError(YggException) { _status ->
    UniffiLib.INSTANCE.uniffi_aster_ygg_fn_func_mesh_close(
        FfiConverterULong.lower(`id`),_status)
}
    
    }
    
/**
 * ipv6 travels as a string, port as an unsigned 16-bit value (0 to 65535) and timeoutMs as an
 * unsigned 64-bit value.
 */
@Throws(YggException::class)
fun meshOpen(`ipv6`: kotlin.String, `port`: kotlin.UShort, `timeoutMs`: kotlin.ULong): kotlin.ULong {
            return FfiConverterULong.lift(
    uniffiRustCallWithError(YggException) { _status ->
    UniffiLib.INSTANCE.uniffi_aster_ygg_fn_func_mesh_open(
        FfiConverterString.lower(`ipv6`),FfiConverterUShort.lower(`port`),FfiConverterULong.lower(`timeoutMs`),_status)
}
    )
    }
    
/**
 * Same call shape as meshOpen, with sni inserted between port and timeoutMs; the argument order
 * must match the native symbol.
 */
@Throws(YggException::class)
fun meshOpenTls(`ipv6`: kotlin.String, `port`: kotlin.UShort, `sni`: kotlin.String, `timeoutMs`: kotlin.ULong): kotlin.ULong {
            return FfiConverterULong.lift(
    uniffiRustCallWithError(YggException) { _status ->
    UniffiLib.INSTANCE.uniffi_aster_ygg_fn_func_mesh_open_tls(
        FfiConverterString.lower(`ipv6`),FfiConverterUShort.lower(`port`),FfiConverterString.lower(`sni`),FfiConverterULong.lower(`timeoutMs`),_status)
}
    )
    }
    
/**
 * All three arguments are unsigned 64-bit; the bytes come back through FfiConverterByteArray after
 * the status check.
 */
@Throws(YggException::class)
fun meshRead(`id`: kotlin.ULong, `maxBytes`: kotlin.ULong, `timeoutMs`: kotlin.ULong): kotlin.ByteArray {
            return FfiConverterByteArray.lift(
    uniffiRustCallWithError(YggException) { _status ->
    UniffiLib.INSTANCE.uniffi_aster_ygg_fn_func_mesh_read(
        FfiConverterULong.lower(`id`),FfiConverterULong.lower(`maxBytes`),FfiConverterULong.lower(`timeoutMs`),_status)
}
    )
    }
    
/**
 * Returns a string for the given id, and an error status raises YggException.
 */
@Throws(YggException::class)
fun meshStat(`id`: kotlin.ULong): kotlin.String {
            return FfiConverterString.lift(
    uniffiRustCallWithError(YggException) { _status ->
    UniffiLib.INSTANCE.uniffi_aster_ygg_fn_func_mesh_stat(
        FfiConverterULong.lower(`id`),_status)
}
    )
    }
    
/**
 * The ULong result is lifted after the status check.
 */
@Throws(YggException::class)
fun meshWrite(`id`: kotlin.ULong, `bytes`: kotlin.ByteArray): kotlin.ULong {
            return FfiConverterULong.lift(
    uniffiRustCallWithError(YggException) { _status ->
    UniffiLib.INSTANCE.uniffi_aster_ygg_fn_func_mesh_write(
        FfiConverterULong.lower(`id`),FfiConverterByteArray.lower(`bytes`),_status)
}
    )
    }
    
/**
 * The configuration string is passed as is, with no checking on the Kotlin side.
 */
@Throws(YggException::class)
fun netConfigure(`json`: kotlin.String)
        
    
    {
            uniffiRustCallWithError(YggException) { _status ->
    UniffiLib.INSTANCE.uniffi_aster_ygg_fn_func_net_configure(
        FfiConverterString.lower(`json`),_status)
}
    
    }
    
/**
 * The password is passed as a ByteArray rather than a String and is lowered through
 * FfiConverterByteArray.
 */
@Throws(YggException::class)
fun netConfigureSecret(`password`: kotlin.ByteArray)
        
    
    {
            uniffiRustCallWithError(YggException) { _status ->
    UniffiLib.INSTANCE.uniffi_aster_ygg_fn_func_net_configure_secret(
        FfiConverterByteArray.lower(`password`),_status)
}
    
    }
    
/**
 * budgetMs is lowered as unsigned 64-bit; the response body is lifted as raw bytes.
 */
@Throws(YggException::class)
fun netFetch(`url`: kotlin.String, `budgetMs`: kotlin.ULong): kotlin.ByteArray {
            return FfiConverterByteArray.lift(
    uniffiRustCallWithError(YggException) { _status ->
    UniffiLib.INSTANCE.uniffi_aster_ygg_fn_func_net_fetch(
        FfiConverterString.lower(`url`),FfiConverterULong.lower(`budgetMs`),_status)
}
    )
    }
    
/**
 * Takes no arguments; only the status is checked.
 */
@Throws(YggException::class)
fun netNetworkChanged()
        
    
    {
            uniffiRustCallWithError(YggException) { _status ->
    UniffiLib.INSTANCE.uniffi_aster_ygg_fn_func_net_network_changed(
        _status)
}
    
    }
    
/**
 * The result is lifted into a WsOpenInfo through FfiConverterTypeWsOpenInfo, and only after the
 * status check passes.
 */
@Throws(YggException::class)
fun netOpen(`targetJson`: kotlin.String, `budgetMs`: kotlin.ULong): WsOpenInfo {
            return FfiConverterTypeWsOpenInfo.lift(
    uniffiRustCallWithError(YggException) { _status ->
    UniffiLib.INSTANCE.uniffi_aster_ygg_fn_func_net_open(
        FfiConverterString.lower(`targetJson`),FfiConverterULong.lower(`budgetMs`),_status)
}
    )
    }
    
/**
 * Same arguments as netOpen, but the result is lifted as a plain string.
 */
@Throws(YggException::class)
fun netProbe(`targetJson`: kotlin.String, `budgetMs`: kotlin.ULong): kotlin.String {
            return FfiConverterString.lift(
    uniffiRustCallWithError(YggException) { _status ->
    UniffiLib.INSTANCE.uniffi_aster_ygg_fn_func_net_probe(
        FfiConverterString.lower(`targetJson`),FfiConverterULong.lower(`budgetMs`),_status)
}
    )
    }
    
/**
 * The Boolean goes through FfiConverterBoolean.lower before crossing the boundary.
 */
@Throws(YggException::class)
fun netSetBuildFlags(`diag`: kotlin.Boolean)
        
    
    {
            uniffiRustCallWithError(YggException) { _status ->
    UniffiLib.INSTANCE.uniffi_aster_ygg_fn_func_net_set_build_flags(
        FfiConverterBoolean.lower(`diag`),_status)
}
    
    }
    
fun netStatus(): kotlin.String {
            return FfiConverterString.lift(
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_aster_ygg_fn_func_net_status(
        _status)
}
    )
    }
    
/**
 * Returns a string lifted after a status check that can raise YggException.
 */
@Throws(YggException::class)
fun nodeAddress(): kotlin.String {
            return FfiConverterString.lift(
    uniffiRustCallWithError(YggException) { _status ->
    UniffiLib.INSTANCE.uniffi_aster_ygg_fn_func_node_address(
        _status)
}
    )
    }
    
/**
 * Same shape as nodeAddress: no arguments, a string result, and YggException on an error status.
 */
@Throws(YggException::class)
fun nodePubkeyHex(): kotlin.String {
            return FfiConverterString.lift(
    uniffiRustCallWithError(YggException) { _status ->
    UniffiLib.INSTANCE.uniffi_aster_ygg_fn_func_node_pubkey_hex(
        _status)
}
    )
    }
    
/**
 * peers is lowered as a sequence of strings; the returned record is lifted into a NodeInfo.
 */
@Throws(YggException::class)
fun nodeStart(`keypairHex`: kotlin.String, `peers`: List<kotlin.String>): NodeInfo {
            return FfiConverterTypeNodeInfo.lift(
    uniffiRustCallWithError(YggException) { _status ->
    UniffiLib.INSTANCE.uniffi_aster_ygg_fn_func_node_start(
        FfiConverterString.lower(`keypairHex`),FfiConverterSequenceString.lower(`peers`),_status)
}
    )
    }
    
/**
 * Returns nothing; an error status raises YggException.
 */
@Throws(YggException::class)
fun nodeStop()
        
    
    {
            uniffiRustCallWithError(YggException) { _status ->
    UniffiLib.INSTANCE.uniffi_aster_ygg_fn_func_node_stop(
        _status)
}
    
    }
    
/**
 * uri is lowered as a string; this call and peerRemove share the same signature.
 */
@Throws(YggException::class)
fun peerAdd(`uri`: kotlin.String)
        
    
    {
            uniffiRustCallWithError(YggException) { _status ->
    UniffiLib.INSTANCE.uniffi_aster_ygg_fn_func_peer_add(
        FfiConverterString.lower(`uri`),_status)
}
    
    }
    
/**
 * The native result is lifted as a sequence of PeerInfo records into a Kotlin List.
 */
@Throws(YggException::class)
fun peerList(): List<PeerInfo> {
            return FfiConverterSequenceTypePeerInfo.lift(
    uniffiRustCallWithError(YggException) { _status ->
    UniffiLib.INSTANCE.uniffi_aster_ygg_fn_func_peer_list(
        _status)
}
    )
    }
    
/**
 * Same shape as peerAdd: one string argument and YggException on an error status.
 */
@Throws(YggException::class)
fun peerRemove(`uri`: kotlin.String)
        
    
    {
            uniffiRustCallWithError(YggException) { _status ->
    UniffiLib.INSTANCE.uniffi_aster_ygg_fn_func_peer_remove(
        FfiConverterString.lower(`uri`),_status)
}
    
    }
    
/**
 * Takes no arguments; the status check is its only result.
 */
@Throws(YggException::class)
fun routerRefresh()
        
    
    {
            uniffiRustCallWithError(YggException) { _status ->
    UniffiLib.INSTANCE.uniffi_aster_ygg_fn_func_router_refresh(
        _status)
}
    
    }
    
fun siteClose(`id`: kotlin.ULong)
        
    
    {
            uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_aster_ygg_fn_func_site_close(
        FfiConverterULong.lower(`id`),_status)
}
    
    }
    
/**
 * Takes no arguments and, like siteClose, uses the call path without a typed error.
 */
fun siteCloseAll()
        
    
    {
            uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_aster_ygg_fn_func_site_close_all(
        _status)
}
    
    }
    
/**
 * Seven arguments are lowered in declaration order. body goes through
 * FfiConverterOptionalByteArray, so null crosses as an absent value distinct from an empty array,
 * and headers go through the SiteHeader sequence converter.
 */
fun siteFetch(`id`: kotlin.ULong, `method`: kotlin.String, `target`: kotlin.String, `headers`: List<SiteHeader>, `body`: kotlin.ByteArray?, `nav`: kotlin.Boolean, `budgetMs`: kotlin.ULong): SiteResponse {
            return FfiConverterTypeSiteResponse.lift(
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_aster_ygg_fn_func_site_fetch(
        FfiConverterULong.lower(`id`),FfiConverterString.lower(`method`),FfiConverterString.lower(`target`),FfiConverterSequenceTypeSiteHeader.lower(`headers`),FfiConverterOptionalByteArray.lower(`body`),FfiConverterBoolean.lower(`nav`),FfiConverterULong.lower(`budgetMs`),_status)
}
    )
    }
    
/**
 * Returns an unsigned 32-bit value lifted through FfiConverterUInt.
 */
fun siteLive(): kotlin.UInt {
            return FfiConverterUInt.lift(
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_aster_ygg_fn_func_site_live(
        _status)
}
    )
    }
    
fun siteOpen(`ticketJson`: kotlin.String, `pin`: kotlin.ByteArray, `avoid`: List<kotlin.String>, `mode`: kotlin.String, `remember`: kotlin.Boolean, `budgetMs`: kotlin.ULong): SiteOpened {
            return FfiConverterTypeSiteOpened.lift(
    uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_aster_ygg_fn_func_site_open(
        FfiConverterString.lower(`ticketJson`),FfiConverterByteArray.lower(`pin`),FfiConverterSequenceString.lower(`avoid`),FfiConverterString.lower(`mode`),FfiConverterBoolean.lower(`remember`),FfiConverterULong.lower(`budgetMs`),_status)
}
    )
    }
    
/**
 * Takes the same first four arguments as siteOpen, without remember or budgetMs, and returns
 * nothing.
 */
fun sitePrepare(`ticketJson`: kotlin.String, `pin`: kotlin.ByteArray, `avoid`: List<kotlin.String>, `mode`: kotlin.String)
        
    
    {
            uniffiRustCall() { _status ->
    UniffiLib.INSTANCE.uniffi_aster_ygg_fn_func_site_prepare(
        FfiConverterString.lower(`ticketJson`),FfiConverterByteArray.lower(`pin`),FfiConverterSequenceString.lower(`avoid`),FfiConverterString.lower(`mode`),_status)
}
    
    }
    
/**
 * code is lowered as an unsigned 16-bit value alongside the id.
 */
@Throws(YggException::class)
fun wsClose(`id`: kotlin.ULong, `code`: kotlin.UShort)
        
    
    {
            uniffiRustCallWithError(YggException) { _status ->
    UniffiLib.INSTANCE.uniffi_aster_ygg_fn_func_ws_close(
        FfiConverterULong.lower(`id`),FfiConverterUShort.lower(`code`),_status)
}
    
    }
    
/**
 * The result is lifted into a WsEvent through FfiConverterTypeWsEvent after the status check.
 */
@Throws(YggException::class)
fun wsRecv(`id`: kotlin.ULong, `timeoutMs`: kotlin.ULong): WsEvent {
            return FfiConverterTypeWsEvent.lift(
    uniffiRustCallWithError(YggException) { _status ->
    UniffiLib.INSTANCE.uniffi_aster_ygg_fn_func_ws_recv(
        FfiConverterULong.lower(`id`),FfiConverterULong.lower(`timeoutMs`),_status)
}
    )
    }
    
/**
 * Returns nothing; the bytes are lowered through FfiConverterByteArray.
 */
@Throws(YggException::class)
fun wsSend(`id`: kotlin.ULong, `bytes`: kotlin.ByteArray)
        
    
    {
            uniffiRustCallWithError(YggException) { _status ->
    UniffiLib.INSTANCE.uniffi_aster_ygg_fn_func_ws_send(
        FfiConverterULong.lower(`id`),FfiConverterByteArray.lower(`bytes`),_status)
}
    
    }
    
/**
 * Returns a string for the given id, and an error status raises YggException.
 */
@Throws(YggException::class)
fun wsStat(`id`: kotlin.ULong): kotlin.String {
            return FfiConverterString.lift(
    uniffiRustCallWithError(YggException) { _status ->
    UniffiLib.INSTANCE.uniffi_aster_ygg_fn_func_ws_stat(
        FfiConverterULong.lower(`id`),_status)
}
    )
    }
    
    

/**
 * Helper function for writing return values from trait interface calls.
 * This is generic because it's parameterized based on the return value type (`T`).
 *
 * @suppress
 */
internal inline fun <T> uniffiTraitInterfaceCall(
    callStatus: UniffiRustCallStatus,
    makeCall: () -> T,
    writeReturn: (T) -> Unit,
) {
    // On success writeReturn stores the value and the status is left as it was.
    try {
        writeReturn(makeCall())
    } catch (e: kotlin.Exception) {
        // Only kotlin.Exception is caught. An Error such as OutOfMemoryError escapes and is not
        // written into the status.
        callStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
        // toString() carries the exception class name and its message, so the native side receives
        // text, not a typed error.
        callStatus.error_buf = FfiConverterString.lower(e.toString())
    }
}

/**
 * Helper function for writing return values from trait interface calls.
 * This is generic because it's parameterized based on the return value type (`T`).
 *
 * @suppress
 */
internal inline fun <T, reified E: Throwable> uniffiTraitInterfaceCallWithError(
    callStatus: UniffiRustCallStatus,
    makeCall: () -> T,
    writeReturn: (T) -> Unit,
    lowerError: (E) -> RustBuffer.ByValue
) {
    try {
        writeReturn(makeCall())
    } catch (e: kotlin.Exception) {
        // E is reified, so this is a real runtime type check; an exception of the declared type
        // goes through lowerError with code UNIFFI_CALL_ERROR.
        if (e is E) {
            callStatus.code = UNIFFI_CALL_ERROR
            callStatus.error_buf = lowerError(e)
        } else {
            // Any other Exception falls back to the unexpected-error code with its string form,
            // the same as in uniffiTraitInterfaceCall.
            callStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
            callStatus.error_buf = FfiConverterString.lower(e.toString())
        }
    }
}

private inline fun<UniffiType, E: kotlin.Exception> uniffiRustCallWithError(
    errorHandler: UniffiRustCallStatusErrorHandler<E>,
    callback: (UniffiRustCallStatus) -> UniffiType
): UniffiType {
    // Each call gets a fresh status, so a code or buffer left by an earlier call cannot leak into
    // this one.
    var uniffiRustCallStatus: UniffiRustCallStatus = UniffiRustCallStatus()
    // The callback passes the status to the native function, which fills it in; the raw return
    // value is held until the status has been checked.
    val returnValue = callback(uniffiRustCallStatus)
    // If the check throws, returnValue is discarded, so callers never lift a result from a failed
    // call.
    uniffiCheckCallStatus(errorHandler, uniffiRustCallStatus)
    return returnValue
}

internal fun <E: kotlin.Exception> uniffiCheckCallStatus(
    errorHandler: UniffiRustCallStatusErrorHandler<E>,
    status: UniffiRustCallStatus
) {
    // The branches are tested in order: success returns at once, and an error status is handed to
    // errorHandler.lift, which builds the exception to throw from error_buf.
    if (status.isSuccess()) {
        return
    } else if (status.isError()) {
        throw errorHandler.lift(status.error_buf)
    } else if (status.isPanic()) {
        // When the rust code sends a panic string, we get a `UniffiRustCallStatus.error_buf`
        // with the data, try to lift it into a string instead of just stringifying the buffer.
        if (status.error_buf.len > 0) {
            // A non-empty buffer is lifted as the panic message; a zero-length buffer gets the
            // fixed text "Rust panic" instead.
            throw InternalException(FfiConverterString.lift(status.error_buf))
        } else {
            throw InternalException("Rust panic")
        }
    } else {
        // Any other code ends up here, so code 7, for example, gives "Unknown rust call status:
        // 7".
        throw InternalException("Unknown rust call status: ${status.code}")
    }
}

private inline fun<UniffiType> uniffiRustCall(callback: (UniffiRustCallStatus) -> UniffiType): UniffiType {
    // Follows exactly the same path as uniffiRustCallWithError with
    // UniffiNullRustCallStatusErrorHandler, so panics and unknown codes still raise
    // InternalException through uniffiCheckCallStatus.
    return uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler, callback)
}
