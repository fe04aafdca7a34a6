/*
 * Maps ULong to the signed Long form by reinterpreting bits, so 2^64-1 lowers to -1 and lifts
 * back; read and write use a fixed 8 bytes.
 */
package uniffi.aster_ygg

import java.nio.ByteBuffer

/** ULong ↔ RustBuffer support (8 bytes, big-endian). */
object FfiConverterULong : FfiConverter<ULong, Long> {
    override fun lift(value: Long): ULong = value.toULong()

    override fun read(buf: ByteBuffer): ULong = lift(buf.getLong())

    override fun lower(value: ULong): Long = value.toLong()

    override fun allocationSize(value: ULong): ULong = 8UL

    override fun write(
        value: ULong,
        buf: ByteBuffer,
    ) {
        buf.putLong(value.toLong())
    }
}
