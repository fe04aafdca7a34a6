/*
 * JNA struct of a length and a pointer, laid out in FieldOrder order; ByValue passes copies.
 */
package uniffi.aster_ygg

import com.sun.jna.Pointer
import com.sun.jna.Structure

@Structure.FieldOrder("len", "data")
internal open class ForeignBytes : Structure() {
    @JvmField var len: Int = 0
    @JvmField var data: Pointer? = null

    class ByValue : ForeignBytes(), Structure.ByValue
}
