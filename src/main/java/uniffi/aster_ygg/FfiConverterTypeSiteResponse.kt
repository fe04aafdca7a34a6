/*
 * Encodes a SiteResponse as seven fields in a fixed order: status, reason, mime, optional charset,
 * the header list, body bytes and err. read rebuilds the record from that order, write emits it,
 * and allocationSize sums the same fields so a caller can size the buffer before writing.
 */
package uniffi.aster_ygg

import java.nio.ByteBuffer

public object FfiConverterTypeSiteResponse: FfiConverterRustBuffer<SiteResponse> {
    override fun read(buf: ByteBuffer): SiteResponse {
        // Constructor arguments here are positional, so this read sequence must line up with both
        // the SiteResponse parameter order and the write order below.
        return SiteResponse(
            FfiConverterUShort.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterSequenceTypeSiteHeader.read(buf),
            FfiConverterByteArray.read(buf),
            FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: SiteResponse) = (
            FfiConverterUShort.allocationSize(value.`status`) +
            FfiConverterString.allocationSize(value.`reason`) +
            FfiConverterString.allocationSize(value.`mime`) +
            FfiConverterOptionalString.allocationSize(value.`charset`) +
            FfiConverterSequenceTypeSiteHeader.allocationSize(value.`headers`) +
            FfiConverterByteArray.allocationSize(value.`body`) +
            FfiConverterString.allocationSize(value.`err`)
    )

    override fun write(value: SiteResponse, buf: ByteBuffer) {
        FfiConverterUShort.write(value.`status`, buf)
        FfiConverterString.write(value.`reason`, buf)
        FfiConverterString.write(value.`mime`, buf)
        // Charset goes through the optional-string converter, so it may be absent; headers are
        // written by the sequence converter for SiteHeader.
        FfiConverterOptionalString.write(value.`charset`, buf)
        FfiConverterSequenceTypeSiteHeader.write(value.`headers`, buf)
        FfiConverterByteArray.write(value.`body`, buf)
        FfiConverterString.write(value.`err`, buf)
    }
}
