package chat.aster.app

import android.app.ActivityManager
import android.content.Context

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * ZK prover bridge: a pure pass-through of the call data, as a JSON string,
 * to `ZkBridge.handle` over the native `ZkLib`, and a mirror of its stable
 * error codes.
 *
 * Every method runs off the plugin call thread on a single non-main worker
 * (serial on purpose: concurrent proves in one process risk OOM on weak
 * phones). The low-memory guard refuses a heavy method with the catchable
 * `ZkError("oom")` instead of letting it run into a native crash.
 */
@CapacitorPlugin(name = "AsterZk")
class AsterZkPlugin : Plugin() {

    /** One call at a time: a second concurrent call queues here
     *  instead of stacking proof-state allocations in the process. */
    private val one: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "aster-zk")
    }

    @PluginMethod
    fun abi(call: PluginCall) = run(call, "abi")

    @PluginMethod
    fun info(call: PluginCall) = run(call, "info")

    @PluginMethod
    fun prove(call: PluginCall) = run(call, "prove")

    @PluginMethod
    fun bench(call: PluginCall) = run(call, "bench")

    private fun run(call: PluginCall, method: String) {
        // Call data is serialized on the calling thread, before the hand-off to the worker.
        val json = call.data.toString()

        one.execute {
            try {
                // Memory guard on the heavy path: refuse instead of adding
                // allocations in a process that is already low on memory.
                if (method in ZkBridge.HEAVY && lowMemory()) {
                    // Thrown so the guard shares the ZkError path below. Its code is used as both
                    // code and message.
                    throw ZkBridge.ZkError("oom")
                }
                val out = ZkBridge.handle(ZkLib.get(), method, json)
                call.resolve(JSObject(out))
            } catch (e: ZkBridge.ZkError) {
                call.reject(e.code, e.code)
            } catch (e: OutOfMemoryError) {
                call.reject("oom", "oom")
            } catch (t: Throwable) {
                // Stable generic code + a message from the FIXED vocabulary,
                // not from `t.message`: a proving-library error can carry
                // runtime state in its message, and the rejection flows to
                // the JS layer.
                call.reject("prover", "prover")
            }
        }
    }

    private fun lowMemory(): Boolean {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            ?: return false
        val m = ActivityManager.MemoryInfo()
        am.getMemoryInfo(m)
        // The threshold lives in ZkBridge.tooLow, fed the system low flag and the available bytes.
        return ZkBridge.tooLow(m.lowMemory, m.availMem)
    }
}
