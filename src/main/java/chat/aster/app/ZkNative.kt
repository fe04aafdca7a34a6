package chat.aster.app

// The native seam behind the zk dispatcher. Lengths are the caller's
// `outCap` buffer sizes (see ZkBridge).
interface ZkNative {
    fun abi(): Int
    /**
     * Returns the bytes written into out, or a negative status code.
     */
    fun prove(req: ByteArray, out: ByteArray): Int
    fun info(net: Int, out: ByteArray): Int
    fun bench(net: Int, reps: Int, out: ByteArray): Int
}
