/*
 * Converts lists of SiteHeader to and from a byte buffer as a 4-byte element count followed by
 * each element's encoding. The elements are written and read one by one by
 * FfiConverterTypeSiteHeader.
 */
package uniffi.aster_ygg

import java.nio.ByteBuffer

object FfiConverterSequenceTypeSiteHeader: FfiConverterRustBuffer<List<SiteHeader>> {
    override fun read(buf: ByteBuffer): List<SiteHeader> {
        val len = buf.getInt()
            return List<SiteHeader>(len) {
                FfiConverterTypeSiteHeader.read(buf)
            }
    }

    /**
     * The 4 bytes cover the count that write puts before the elements.
     */
    override fun allocationSize(value: List<SiteHeader>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeSiteHeader.allocationSize(it) }.sum() 
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<SiteHeader>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeSiteHeader.write(it, buf)
        }
    }
}
