/*
 * Converts SiteOpened to and from a buffer as an unsigned 64-bit id followed by the host and err
 * strings. read, write and allocationSize walk the fields in the same order, so reordering one
 * breaks the others.
 */
package uniffi.aster_ygg

import java.nio.ByteBuffer

public object FfiConverterTypeSiteOpened: FfiConverterRustBuffer<SiteOpened> {
    override fun read(buf: ByteBuffer): SiteOpened {
        return SiteOpened(
            FfiConverterULong.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: SiteOpened) = (
            FfiConverterULong.allocationSize(value.`id`) +
            FfiConverterString.allocationSize(value.`host`) +
            FfiConverterString.allocationSize(value.`err`)
    )

    override fun write(value: SiteOpened, buf: ByteBuffer) {
        FfiConverterULong.write(value.`id`, buf)
        FfiConverterString.write(value.`host`, buf)
        FfiConverterString.write(value.`err`, buf)
    }
}
