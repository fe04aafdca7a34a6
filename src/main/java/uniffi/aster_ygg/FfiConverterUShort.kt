/*
 * Maps UShort to Short by reinterpreting bits, so 65535 lowers to -1 and lifts back; buffers hold
 * exactly 2 bytes.
 */
package uniffi.aster_ygg

import java.nio.ByteBuffer

object FfiConverterUShort : FfiConverter<UShort, Short> {
    override fun lift(value: Short): UShort = value.toUShort()

    override fun read(buf: ByteBuffer): UShort = lift(buf.getShort())

    override fun lower(value: UShort): Short = value.toShort()

    override fun allocationSize(value: UShort): ULong = 2UL

    override fun write(
        value: UShort,
        buf: ByteBuffer,
    ) {
        buf.putShort(value.toShort())
    }
}
