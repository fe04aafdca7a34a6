package uniffi.aster_ygg

data class SiteHeader (
    var name: kotlin.String,
    var value: kotlin.String
) {
    companion object
}
