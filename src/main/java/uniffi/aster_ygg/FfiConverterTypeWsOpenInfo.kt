/*
 * Serializes WsOpenInfo as an unsigned 64-bit id followed by a one-byte via field; read and write
 * keep this order, and allocationSize adds the via byte's 1 to the id's size.
 */
package uniffi.aster_ygg

import java.nio.ByteBuffer

public object FfiConverterTypeWsOpenInfo: FfiConverterRustBuffer<WsOpenInfo> {
    override fun read(buf: ByteBuffer): WsOpenInfo {
        return WsOpenInfo(
            FfiConverterULong.read(buf),
            FfiConverterUByte.read(buf),
        )
    }

    override fun allocationSize(value: WsOpenInfo) = (
            FfiConverterULong.allocationSize(value.`id`) +
            FfiConverterUByte.allocationSize(value.`via`)
    )

    override fun write(value: WsOpenInfo, buf: ByteBuffer) {
        FfiConverterULong.write(value.`id`, buf)
        FfiConverterUByte.write(value.`via`, buf)
    }
}
