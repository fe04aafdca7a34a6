/*
 * Encodes a Datagram as its sender key string followed by its byte payload. The read, write and
 * allocationSize methods all visit the fields in that same order.
 */
package uniffi.aster_ygg

import java.nio.ByteBuffer

object FfiConverterTypeDatagram: FfiConverterRustBuffer<Datagram> {
    override fun read(buf: ByteBuffer): Datagram {
        return Datagram(
            fromPubkeyHex = FfiConverterString.read(buf),
            bytes = FfiConverterByteArray.read(buf),
        )
    }

    override fun allocationSize(value: Datagram): ULong {
        return (
            FfiConverterString.allocationSize(value.fromPubkeyHex) +
            FfiConverterByteArray.allocationSize(value.bytes)
        )
    }

    /**
     * The field order here must match read, since the buffer carries no field tags.
     */
    override fun write(value: Datagram, buf: ByteBuffer) {
        FfiConverterString.write(value.fromPubkeyHex, buf)
        FfiConverterByteArray.write(value.bytes, buf)
    }
}
