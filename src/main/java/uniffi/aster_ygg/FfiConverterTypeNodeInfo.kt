/*
 * Encodes a NodeInfo as three consecutive strings: address, pubkeyHex, then keypairHex. The read,
 * write and allocationSize methods follow that same order over one shared buffer.
 */
package uniffi.aster_ygg

import java.nio.ByteBuffer

object FfiConverterTypeNodeInfo: FfiConverterRustBuffer<NodeInfo> {
    override fun read(buf: ByteBuffer): NodeInfo {
        return NodeInfo(
            address = FfiConverterString.read(buf),
            pubkeyHex = FfiConverterString.read(buf),
            keypairHex = FfiConverterString.read(buf),
        )
    }

    /**
     * With the string bound of 4 plus 3 bytes per char, address "a", pubkeyHex "bb" and keypairHex
     * "" give 7 + 10 + 4 = 21.
     */
    override fun allocationSize(value: NodeInfo): ULong {
        return (
            FfiConverterString.allocationSize(value.address) +
            FfiConverterString.allocationSize(value.pubkeyHex) +
            FfiConverterString.allocationSize(value.keypairHex)
        )
    }

    override fun write(value: NodeInfo, buf: ByteBuffer) {
        FfiConverterString.write(value.address, buf)
        FfiConverterString.write(value.pubkeyHex, buf)
        FfiConverterString.write(value.keypairHex, buf)
    }
}
