/*
 * Converts lists of strings to and from a byte buffer as a 4-byte element count followed by each
 * string's own encoding, in list order.
 */
package uniffi.aster_ygg

import java.nio.ByteBuffer

object FfiConverterSequenceString: FfiConverterRustBuffer<List<String>> {
    override fun read(buf: ByteBuffer): List<String> {
        val len = buf.getInt()
            return List<String>(len) {
                FfiConverterString.read(buf)
            }
    }

    /**
     * Upper bound: ["ab"] gives 4 + (4 + 2*3) = 14 bytes.
     */
    override fun allocationSize(value: List<String>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterString.allocationSize(it) }.sum() 
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<String>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterString.write(it, buf)
        }
    }
}
