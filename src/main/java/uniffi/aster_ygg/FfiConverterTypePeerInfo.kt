/*
 * Encodes a PeerInfo as seven consecutive field encodings: uri, the up and inbound booleans,
 * keyHex, the latency and uptime doubles, and an optional lastError. The read, write and
 * allocationSize methods walk the fields in one fixed order. Reordering any one of them misreads
 * every field after it.
 */
package uniffi.aster_ygg

import java.nio.ByteBuffer

object FfiConverterTypePeerInfo: FfiConverterRustBuffer<PeerInfo> {
    override fun read(buf: ByteBuffer): PeerInfo {
        return PeerInfo(
            uri = FfiConverterString.read(buf),
            up = FfiConverterBoolean.read(buf),
            inbound = FfiConverterBoolean.read(buf),
            keyHex = FfiConverterString.read(buf),
            latencyMs = FfiConverterDouble.read(buf),
            uptimeSecs = FfiConverterDouble.read(buf),
            lastError = FfiConverterOptionalString.read(buf),
        )
    }

    /**
     * Sums the size of each field. The string parts use the bound of 4 bytes plus 3 bytes per
     * UTF-16 char, so the total can exceed what write actually puts.
     */
    override fun allocationSize(value: PeerInfo): ULong {
        return (
            FfiConverterString.allocationSize(value.uri) +
            FfiConverterBoolean.allocationSize(value.up) +
            FfiConverterBoolean.allocationSize(value.inbound) +
            FfiConverterString.allocationSize(value.keyHex) +
            FfiConverterDouble.allocationSize(value.latencyMs) +
            FfiConverterDouble.allocationSize(value.uptimeSecs) +
            FfiConverterOptionalString.allocationSize(value.lastError)
        )
    }

    override fun write(value: PeerInfo, buf: ByteBuffer) {
        FfiConverterString.write(value.uri, buf)
        FfiConverterBoolean.write(value.up, buf)
        FfiConverterBoolean.write(value.inbound, buf)
        FfiConverterString.write(value.keyHex, buf)
        FfiConverterDouble.write(value.latencyMs, buf)
        FfiConverterDouble.write(value.uptimeSecs, buf)
        FfiConverterOptionalString.write(value.lastError, buf)
    }
}
