/*
 * Mutable record of a ULong id plus host and err strings.
 */
package uniffi.aster_ygg

data class SiteOpened(
    var `id`: kotlin.ULong,
    var `host`: kotlin.String,
    var `err`: kotlin.String
) {
    companion object
}
