/*
 * Mutable record of one peer's state; lastError is the only nullable field, and the empty
 * companion anchors extensions.
 */
package uniffi.aster_ygg

data class PeerInfo(
    var `uri`: kotlin.String,
    var `up`: kotlin.Boolean,
    var `inbound`: kotlin.Boolean,
    var `keyHex`: kotlin.String,
    var `latencyMs`: kotlin.Double,
    var `uptimeSecs`: kotlin.Double,
    var `lastError`: kotlin.String?,
) {
    companion object
}
