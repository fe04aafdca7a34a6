/*
 * Passes unsigned bytes across the boundary as signed Byte by reinterpreting the same 8 bits; for
 * example 255u lowers to -1 and lifts back to 255u, occupying 1 byte.
 */
package uniffi.aster_ygg

import java.nio.ByteBuffer

public object FfiConverterUByte: FfiConverter<UByte, Byte> {
    override fun lift(value: Byte): UByte {
        return value.toUByte()
    }

    override fun read(buf: ByteBuffer): UByte {
        return lift(buf.get())
    }

    override fun lower(value: UByte): Byte {
        return value.toByte()
    }

    override fun allocationSize(value: UByte) = 1UL

    override fun write(value: UByte, buf: ByteBuffer) {
        buf.put(value.toByte())
    }
}
