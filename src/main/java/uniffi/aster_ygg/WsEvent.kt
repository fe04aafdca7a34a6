package uniffi.aster_ygg

/**
 * An inbound WebSocket event.
 */
data class WsEvent (
    var `kind`: UByte, 
    var `code`: UShort, 
    var `bytes`: ByteArray
){
    /**
     * The data-class equals and hashCode compare `bytes` by identity, not by content.
     */
    companion object
}
