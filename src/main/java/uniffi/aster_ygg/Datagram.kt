/*
 * A mutable pair of string and bytes; data-class equality compares the array by reference.
 */
package uniffi.aster_ygg

data class Datagram (
    var `fromPubkeyHex`: kotlin.String,
    var `bytes`: kotlin.ByteArray
) {
    companion object
}
