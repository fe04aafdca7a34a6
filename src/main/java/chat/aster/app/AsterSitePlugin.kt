package chat.aster.app

import android.content.Intent
import android.util.Base64

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

import java.io.IOException

/**
 * The web layer opens an ephemeral site in the native `EphSiteActivity`.
 * The ticket, pin, avoid list and owner are all checked through
 * `EphSitePolicy` before the activity is started with a stashed token.
 */
@CapacitorPlugin(name = "AsterSite")
class AsterSitePlugin : Plugin() {

    @PluginMethod
    @Throws(IOException::class)
    fun open(call: PluginCall) {
        if (!EphSiteActivity.supported()) { call.reject("unsupported"); return }
        val ticket = call.getString("ticket") ?: ""
        // An unknown ticket is refused before any other key is read.
        if (EphSitePolicy.meta(ticket) == null) { call.reject("ticket"); return }
        // Every key is required and checked before the site activity may start.
        val pin = try { Base64.decode(call.getString("pin") ?: "", Base64.DEFAULT) }
                  catch (e: Throwable) { null }
        // The pin is Base64. A pin that fails to decode or yields no bytes is refused.
        if (pin == null || pin.isEmpty()) { call.reject("pin"); return }
        val avoid = try { call.getArray("avoid")?.toList<String>() } catch (e: Throwable) { null }
        // Avoid and owner failures reuse the "ticket" code, so JS sees one reason for all three.
        if (!EphSitePolicy.avoidOk(avoid)) { call.reject("ticket"); return }
        val owner = call.getString("owner")
        if (!EphSitePolicy.ownerOk(owner)) { call.reject("ticket"); return }
        val token = EphSiteService.stash(ticket, pin, avoid!!, owner!!)
        val act = activity
        if (act == null) { call.reject("unsupported"); return }
        // startActivity needs the UI thread. The call resolves only after the start returned
        // without throwing.
        act.runOnUiThread {
            try {
                act.startActivity(Intent(act, EphSiteActivity::class.java).putExtra(EphSiteActivity.EXTRA_TOKEN, token))
                call.resolve(JSObject().put("opened", true))
            } catch (e: Throwable) {
                call.reject("unsupported")
            }
        }
    }
}
