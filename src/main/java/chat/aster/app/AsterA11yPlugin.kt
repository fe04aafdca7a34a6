package chat.aster.app

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.util.TypedValue
import android.view.accessibility.AccessibilityManager
import android.webkit.WebView

import androidx.webkit.ScriptHandler
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

import java.util.Locale

// Reports the OS text settings to the web layer and pins the WebView text zoom.
// (1) Once the web side has claimed text zoom for this build, WebSettings.textZoom is held at 100.
// (2) The OS posture ({v, src:"android", scale, body, bold, contrast, hct, pinned}) is published as
// window.__asterOsText at document start and pushed to window.__asterOnOsText on configuration changes.
// scale = fontScale; body = sp/dp ratio at the body size; bold = fontWeightAdjustment > 0;
// contrast = UI contrast (API 34+); hct = high-contrast text (API 36+). Unavailable values read as null.
@CapacitorPlugin(name = "AsterA11y")
class AsterA11yPlugin : Plugin() {

  companion object {
    private const val V = 1
    private const val PREFS = "aster_a11y"
    private const val K_CLAIM = "textzoom_claim_vc"   // versionCode at which the web side claimed text zoom.
    private const val API_HCT = 36                    // Build.VERSION_CODES.BAKLAVA, as a literal.
    private const val BODY_SP = 14.5f                 // body text size used to derive the sp/dp ratio.
  }

  override fun load() {
    try {
      val wv = bridge.webView
      val o = read(context)
      // Seeds the comparison so the first configuration change is checked against what was
      // published.
      scripted = o
      // Pin text zoom only once the web side has claimed it for this versionCode.
      if (claimed()) pin(wv) else mark("a11y_unclaimed")
      // Publish the OS posture at document start, restricted to the app's own origin.
      origin = normOrigin(bridge.scheme + "://" + bridge.host)
      if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
        try {
          // The script is injected only into frames whose origin matches the app's own scheme and
          // host.
          handler = WebViewCompat.addDocumentStartJavaScript(wv, script(o), setOf(origin))
        } catch (e: Exception) {
          mark("a11y_startscript_FAIL ${cls(e)}")
        }
      } else {
        mark("a11y_no_start_script")
      }
      mark("a11y_on body=${num(o.body)} scale=${num(o.scale)}")
    } catch (t: Throwable) {
      mark("a11y_load_FAIL ${cls(t)}")
    }
  }

  // Re-read the OS text settings on configuration change; re-pin, re-register the start script and notify JS
  // only when the posture actually moved.
  override fun handleOnConfigurationChanged(newConfig: Configuration) {
    runCatching {
      // Resources must reflect newConfig. If that context can't be built, the plugin context is
      // read instead.
      val ctx = try { context.createConfigurationContext(newConfig) } catch (e: Throwable) { context }
      val o = read(ctx)
      // Data-class equality: an unchanged posture skips the re-pin, re-script and JS notification.
      if (o == scripted) return
      scripted = o
      val wv = bridge.webView
      if (claimed()) pin(wv)
      rescript(wv, o)
      bridge.eval("window.__asterOnOsText&&window.__asterOnOsText(${json(o)})", null)
      mark("a11y_cfg body=${num(o.body)}")
    }.onFailure { mark("a11y_cfg_FAIL ${cls(it)}") }
  }

  @PluginMethod
  fun get(call: PluginCall) {
    try {
      call.resolve(JSObject(json(read(context))))
    } catch (t: Throwable) {
      call.reject("a11y_read_FAIL ${cls(t)}")
    }
  }

  // Records the claim for the current versionCode, pins text zoom and re-seeds the start script if the posture changed.
  @PluginMethod
  fun claim(call: PluginCall) {
    try {
      val wv = bridge.webView
      if (!claimed()) {
        // The claim is keyed to the versionCode, so a new build starts out unclaimed until the web
        // side claims again.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putLong(K_CLAIM, versionCode()).apply()
        mark("a11y_claim vc=${versionCode()}")
      }
      // Read after the claim is stored, so pinned is already true in the reply.
      val o = read(context)
      // WebView settings and script registration must run on the UI thread. The call resolves
      // before this block has run.
      wv.post {
        pin(wv)
        if (o != scripted) { scripted = o; rescript(wv, o) }
      }
      call.resolve(JSObject(json(o)))
    } catch (t: Throwable) {
      call.reject("a11y_claim_FAIL ${cls(t)}")
    }
  }

  override fun handleOnDestroy() {
    runCatching { handler?.remove() }
    handler = null
  }

  // ─── internals ───────────────────────────────────────────────────────────────

  private var handler: ScriptHandler? = null
  private var origin = ""
  // Last OS posture published to JS; used to skip configuration changes that don't affect it.
  private var scripted: OsText? = null

  private fun rescript(wv: WebView, p: OsText) {
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return
    try {
      // The old script is removed before the new one is added, so at most one copy is injected. If
      // the add fails, handler stays null.
      handler?.remove()
      handler = null
      handler = WebViewCompat.addDocumentStartJavaScript(wv, script(p), setOf(origin))
    } catch (e: Exception) {
      mark("a11y_rescript_FAIL ${cls(e)}")
    }
  }

  // The web side owns text scaling, so the WebView text zoom stays at 100.
  private fun pin(wv: WebView) {
    runCatching { wv.settings.textZoom = 100 }.onFailure { mark("a11y_textzoom_FAIL ${cls(it)}") }
  }

  private fun claimed(): Boolean = runCatching {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(K_CLAIM, -1L) == versionCode()
  }.getOrDefault(false)

  /**
   * On failure this returns -2, which never equals the -1 default for a missing claim.
   */
  private fun versionCode(): Long = runCatching {
    val pi = context.packageManager.getPackageInfo(context.getPackageName(), 0)
    if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode else pi.versionCode.toLong()
  }.getOrDefault(-2L)

  private fun read(ctx: Context): OsText {
    val cfg = ctx.resources.configuration
    val dm = ctx.resources.displayMetrics
    val scale = cfg.fontScale.toDouble()
    val sp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, BODY_SP, dm)
    val dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, BODY_SP, dm)
    // Ratio of the scaled to the unscaled body size. Density 2 and fontScale 1.3 give sp 37.7 and
    // dp 29.0, so body is 1.3. Falls back to 1.0 when dp is zero or either value is not finite.
    val body = if (dp > 0f && !sp.isInfinite() && !sp.isNaN() && !dp.isInfinite() && !dp.isNaN()) (sp / dp).toDouble() else 1.0
    // Int.MAX_VALUE is the undefined weight adjustment. Below API 31, bold is always false.
    val bold = Build.VERSION.SDK_INT >= 31 && cfg.fontWeightAdjustment != Int.MAX_VALUE && cfg.fontWeightAdjustment > 0
    val contrast = if (Build.VERSION.SDK_INT >= 34) runCatching { (ctx.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager)?.contrast?.toDouble() }.getOrNull() else null
    val hct = if (Build.VERSION.SDK_INT >= API_HCT) runCatching { ctx.getSystemService(Context.ACCESSIBILITY_SERVICE)?.let { AccessibilityManager::class.java.getMethod("isHighContrastTextEnabled").invoke(it) as? Boolean } }.getOrNull() else null
    return OsText(scale, body, bold, contrast, hct, claimed())
  }

  private fun json(p: OsText): String {
    val scale = num(p.scale); val body = num(p.body)
    val contrast = p.contrast?.let { num(it) } ?: "null"
    val hct = p.hct?.toString() ?: "null"
    // Built by hand; every field is a number, boolean or null, so nothing needs escaping.
    return "{\"v\":$V,\"src\":\"android\",\"scale\":$scale,\"body\":$body,\"bold\":${p.bold},\"contrast\":$contrast,\"hct\":$hct,\"pinned\":${p.pinned}}"
  }

  private fun script(p: OsText): String = "window.__asterOsText=${json(p)};"

  /**
   * Locale.US keeps the decimal point a dot. Non-finite values become null because JSON has no NaN
   * or Infinity.
   */
  private fun num(v: Double): String = if (v.isInfinite() || v.isNaN()) "null" else "%.4f".format(Locale.US, v)

  // Trimmed, lowercase, no trailing slash, so it matches the origin the document-start script is bound to.
  private fun normOrigin(o: String): String = o.trim().trimEnd('/').lowercase()

  private fun cls(t: Throwable): String = t.javaClass.simpleName

  // Diagnostic marker; failures are ignored.
  private fun mark(s: String) { runCatching { YggDiag.mark(context.applicationContext, s) } }

  private data class OsText(
    val scale: Double,
    val body: Double,
    val bold: Boolean,
    val contrast: Double?,
    val hct: Boolean?,
    val pinned: Boolean,
  )
}
