package chat.aster.app

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.SystemClock

import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

// AsterLink (Android): opens an external link in a browser via a BROWSABLE ACTION_VIEW intent.
// URLs are checked by WebUrlGate first; rejected or missing URLs fail with "bad_url".
@CapacitorPlugin(name = "AsterLink")
class AsterLinkPlugin : Plugin() {
  @PluginMethod
  fun open(call: PluginCall) {
    val url = call.getString("url")
    if (url == null || !WebUrlGate.ok(url)) {
      call.reject("bad_url") // missing or refused by WebUrlGate
      return
    }
    val now = SystemClock.elapsedRealtime()
    synchronized(this) {
      // elapsedRealtime is monotonic, so wall-clock changes can't unblock or stall opens. The
      // check runs under the lock because calls can overlap.
      if (now - lastOpen < 400) { call.reject("busy"); return } // opens within 400 ms of the previous one are dropped
      // Stamped before the launch, so a failed launch still blocks the next 400 ms.
      lastOpen = now
    }
    try {
      val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        .addCategory(Intent.CATEGORY_BROWSABLE)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      context.startActivity(i)
      call.resolve()
    } catch (e: ActivityNotFoundException) {
      call.reject("no_browser")  // no app can handle the URL
    } catch (e: Throwable) {
      call.reject("open_fail")  // any other launch failure
    }
  }

  // Time of the last accepted open, for debouncing.
  private var lastOpen = 0L
}
