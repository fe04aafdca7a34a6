/*
 * Converts lists of PeerInfo to and from a byte buffer as a 4-byte element count followed by each
 * element's encoding. The elements are written and read one by one by FfiConverterTypePeerInfo.
 */
package uniffi.aster_ygg

import java.nio.ByteBuffer

object FfiConverterSequenceTypePeerInfo: FfiConverterRustBuffer<List<PeerInfo>> {
    override fun read(buf: ByteBuffer): List<PeerInfo> {
        // A negative count makes List construction throw, and a zero count yields an empty list.
        val len = buf.getInt()
            // Each element read advances the shared buffer position past that element.
            return List<PeerInfo>(len) {
                FfiConverterTypePeerInfo.read(buf)
            }
    }

    override fun allocationSize(value: List<PeerInfo>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypePeerInfo.allocationSize(it) }.sum() 
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<PeerInfo>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypePeerInfo.write(it, buf)
        }
    }
}
