/*
 * Carries one site response: status, reason, MIME type, optional charset, headers, body bytes and
 * error text.
 */
package uniffi.aster_ygg

data class SiteResponse (
    var status: kotlin.UShort, 
    var reason: kotlin.String, 
    var mime: kotlin.String, 
    var charset: kotlin.String?, 
    var headers: List<SiteHeader>, 
    var body: kotlin.ByteArray, 
    var err: kotlin.String
) {
    companion object
}
