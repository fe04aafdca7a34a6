/*
 * Serializes a SiteHeader as two consecutive strings, name then value, with read, write and
 * allocationSize all using that same field order.
 */
package uniffi.aster_ygg

import java.nio.ByteBuffer

public object FfiConverterTypeSiteHeader: FfiConverterRustBuffer<SiteHeader> {
    override fun read(buf: ByteBuffer): SiteHeader {
        return SiteHeader(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
        )
    }

    /**
     * Buffer size is the sum of each string's own encoded size as reported by FfiConverterString.
     */
    override fun allocationSize(value: SiteHeader) = (
            FfiConverterString.allocationSize(value.`name`) +
            FfiConverterString.allocationSize(value.`value`)
    )

    override fun write(value: SiteHeader, buf: ByteBuffer) {
        FfiConverterString.write(value.`name`, buf)
        FfiConverterString.write(value.`value`, buf)
    }
}
