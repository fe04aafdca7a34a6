/*
 * Converts a WsEvent to and from a buffer as a one-byte kind, an unsigned short code and a byte
 * array, in that order for read, write and size.
 */
package uniffi.aster_ygg

import java.nio.ByteBuffer

public object FfiConverterTypeWsEvent: FfiConverterRustBuffer<WsEvent> {
    override fun read(buf: ByteBuffer): WsEvent {
        return WsEvent(
            FfiConverterUByte.read(buf),
            FfiConverterUShort.read(buf),
            FfiConverterByteArray.read(buf),
        )
    }

    /**
     * Kind adds 1 byte, as FfiConverterUByte reports; code and bytes add whatever their own
     * converters report.
     */
    override fun allocationSize(value: WsEvent) = (
            FfiConverterUByte.allocationSize(value.`kind`) +
            FfiConverterUShort.allocationSize(value.`code`) +
            FfiConverterByteArray.allocationSize(value.`bytes`)
    )

    override fun write(value: WsEvent, buf: ByteBuffer) {
        FfiConverterUByte.write(value.`kind`, buf)
        FfiConverterUShort.write(value.`code`, buf)
        FfiConverterByteArray.write(value.`bytes`, buf)
    }
}
