/*
 * Loads the native aster_zk library through JNA and wraps its four C entry points as a ZkNative,
 * passing each array's size as its length argument.
 */
package chat.aster.app

import com.sun.jna.Library
import com.sun.jna.Native

// Nullable + loaded lazily (no hard crash if the .so is absent); every <0
// return is mapped to a thrown marker by ZkBridge.
object ZkLib {
    private interface Lib : Library {
        fun aster_zk_abi(): Int
        fun aster_zk_prove(req: ByteArray, reqLen: Int, out: ByteArray, outCap: Int): Int
        fun aster_zk_info(net: Int, out: ByteArray, outCap: Int): Int
        fun aster_zk_bench(net: Int, reps: Int, out: ByteArray, outCap: Int): Int
    }

    private val lib: ZkNative? by lazy {
        try {
            val l = Native.load("aster_zk", Lib::class.java)
            object : ZkNative {
                override fun abi() = l.aster_zk_abi()
                // reqLen is req.size, so the native side sees exactly the bytes passed in.
                override fun prove(req: ByteArray, out: ByteArray) =
                    l.aster_zk_prove(req, req.size, out, out.size)
                override fun info(net: Int, out: ByteArray) =
                    l.aster_zk_info(net, out, out.size)
                override fun bench(net: Int, reps: Int, out: ByteArray) =
                    l.aster_zk_bench(net, reps, out, out.size)
            }
        } catch (e: Throwable) {
            // Any load failure, including a missing library, becomes a cached null, so later get()
            // calls never retry the load.
            null
        }
    }
    fun get(): ZkNative? = lib
}
