package chat.aster.app

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * Read-only power bridge: hands the web layer the native power state
 * (`PowerState`) as JSON. One read, no writes, no policy of its own —
 * the web layer decides, with native values as facts.
 */
@CapacitorPlugin(name = "AsterPower")
class AsterPowerPlugin : Plugin() {

    @PluginMethod
    fun status(call: PluginCall) {
        try {
            val json = PowerState.read(context).toJson()
            call.resolve(JSObject(json))
        } catch (t: Throwable) {
            // Only the exception class name crosses to JS, never its message.
            call.reject("power: " + t.javaClass.simpleName)
        }
    }
}
