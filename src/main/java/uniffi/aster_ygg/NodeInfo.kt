/*
 * Mutable record of three strings; the empty companion object gives extensions a static anchor.
 */
package uniffi.aster_ygg

data class NodeInfo(
    var `address`: kotlin.String,
    var `pubkeyHex`: kotlin.String,
    var `keypairHex`: kotlin.String,
) {
    companion object
}
