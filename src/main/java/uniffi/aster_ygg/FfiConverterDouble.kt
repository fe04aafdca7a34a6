/*
 * Passes Double across unchanged and stores it in buffers as 8 bytes through putDouble.
 */
package uniffi.aster_ygg

import java.nio.ByteBuffer

object FfiConverterDouble: FfiConverter<Double, Double> {
    override fun lift(value: Double): Double = value
    override fun read(buf: ByteBuffer) = buf.getDouble()
    override fun lower(value: Double): Double = value
    override fun allocationSize(value: Double) = 8UL
    override fun write(value: Double, buf: ByteBuffer) {
        buf.putDouble(value)
    }
}
