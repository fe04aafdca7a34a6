/*
 * Maps YggException variants to and from a buffer using a 4-byte integer tag numbered 1 through
 * 14, in the same order on both sides. read takes the tag with getInt and, for every tag, then
 * reads one string to build the matching variant. write emits only the tag, and allocationSize
 * reports the 4 bytes that tag occupies.
 */
package uniffi.aster_ygg

import java.nio.ByteBuffer

public object FfiConverterTypeYggError : FfiConverterRustBuffer<YggException> {
    override fun read(buf: ByteBuffer): YggException {
        
            // getInt consumes the tag, so the string is read from the bytes right after it; for
            // example a leading int 7 yields Timeout holding that string.
            return when(buf.getInt()) {
            1 -> YggException.NoNode(
                FfiConverterString.read(buf)
                )
            2 -> YggException.AlreadyRunning(
                FfiConverterString.read(buf)
                )
            3 -> YggException.BadConfig(
                FfiConverterString.read(buf)
                )
            4 -> YggException.BadKey(
                FfiConverterString.read(buf)
                )
            5 -> YggException.Peer(
                FfiConverterString.read(buf)
                )
            6 -> YggException.MeshIo(
                FfiConverterString.read(buf)
                )
            7 -> YggException.Timeout(
                FfiConverterString.read(buf)
                )
            8 -> YggException.WsHandshake(
                FfiConverterString.read(buf)
                )
            9 -> YggException.WsClosed(
                FfiConverterString.read(buf)
                )
            10 -> YggException.Denied(
                FfiConverterString.read(buf)
                )
            11 -> YggException.Unconfigured(
                FfiConverterString.read(buf)
                )
            12 -> YggException.ProxyException(
                FfiConverterString.read(buf)
                )
            13 -> YggException.Tls(
                FfiConverterString.read(buf)
                )
            // Limit is the highest tag; any value outside 1 to 14, including 0 or a negative int,
            // falls to the else branch and throws RuntimeException.
            14 -> YggException.Limit(
                FfiConverterString.read(buf)
                )
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
        
    }

    /**
     * Constant 4 bytes for every variant, matching the single putInt in write.
     */
    override fun allocationSize(value: YggException): ULong {
        return 4UL
    }

    override fun write(value: YggException, buf: ByteBuffer) {
        // Each branch writes only its tag, so these numbers must stay paired with those in read;
        // changing one side alone makes read build a different variant.
        when(value) {
            is YggException.NoNode -> {
                buf.putInt(1)
            }
            is YggException.AlreadyRunning -> {
                buf.putInt(2)
            }
            is YggException.BadConfig -> {
                buf.putInt(3)
            }
            is YggException.BadKey -> {
                buf.putInt(4)
            }
            is YggException.Peer -> {
                buf.putInt(5)
            }
            is YggException.MeshIo -> {
                buf.putInt(6)
            }
            is YggException.Timeout -> {
                buf.putInt(7)
            }
            is YggException.WsHandshake -> {
                buf.putInt(8)
            }
            is YggException.WsClosed -> {
                buf.putInt(9)
            }
            is YggException.Denied -> {
                buf.putInt(10)
            }
            is YggException.Unconfigured -> {
                buf.putInt(11)
            }
            is YggException.ProxyException -> {
                buf.putInt(12)
            }
            is YggException.Tls -> {
                buf.putInt(13)
            }
            is YggException.Limit -> {
                buf.putInt(14)
            }
        }
    }
}
