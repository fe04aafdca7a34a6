package uniffi.aster_ygg

/**
 * Handle and `via` value returned when a WebSocket is opened.
 */
data class WsOpenInfo (
    var `id`: ULong, 
    var `via`: UByte
){
    /**
     * The empty companion lets other files declare extensions on WsOpenInfo.Companion.
     */
    companion object
}
