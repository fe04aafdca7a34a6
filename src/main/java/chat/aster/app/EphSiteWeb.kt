package chat.aster.app

import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.ProfileStore
import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.io.ByteArrayInputStream
import java.util.concurrent.Executor

/**
 * WebView setup for one ephemeral site visit (EphSiteActivity, `:eph` process): the process's
 * WebView traffic is pinned to a proxy that never answers, every request is answered by the
 * visit's fetch, navigation stays on the site's origin, and per-visit storage lives in a
 * WebView profile that is dropped with the visit.
 */
object EphSiteWeb {

    // Names of per-visit profiles: "v" + the 16-hex per-visit part of the host.
    private val VISIT_PROFILE = Regex("v[0-9a-f]{16}")

    /** The WebView features a visit cannot run without: the proxy pin and the document-start kill
     *  script. Only queries the WebView; sets nothing. */
    fun supported(): Boolean = try {
        WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE) &&
            WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
    } catch (_: Throwable) { false }

    /** Pins all WebView traffic of this process (loopback included) to DEAD_PROXY, then runs
     *  [done] on [executor]. [done] never runs if the pin can't be set. */
    fun prepareProcess(executor: Executor, done: () -> Unit) {
        val cfg = ProxyConfig.Builder()
            .addProxyRule(EphSitePolicy.DEAD_PROXY)
            .removeImplicitRules()
            .build()
        ProxyController.getInstance().setProxyOverride(cfg, executor) { done() }
    }

    /** Sets up [w] for the visit on [host]: every request goes to [fetch], [close] ends the visit.
     *  JavaScript is on only when the kill script is in place. */
    fun configure(
        w: WebView,
        host: () -> String,
        fetch: (WebResourceRequest) -> WebResourceResponse,
        close: () -> Unit,
    ) {
        val s = w.settings
        s.allowFileAccess = false
        s.allowContentAccess = false
        s.setGeolocationEnabled(false)
        s.domStorageEnabled = true
        s.userAgentString = EphSitePolicy.reducedUa(s.userAgentString ?: "")
        s.javaScriptEnabled = try {
            WebViewCompat.addDocumentStartJavaScript(w, EphSitePolicy.KILL_JS, setOf("*")); true
        } catch (_: Throwable) { false }
        w.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(view: WebView, req: WebResourceRequest): WebResourceResponse =
                fetch(req)

            // true = the WebView does not navigate; only the site's own origin is followed.
            override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean =
                !EphSitePolicy.navigationStays(req.url.toString(), host())

            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                close(); return true
            }
        }
        w.webChromeClient = object : WebChromeClient() {
            override fun onCloseWindow(window: WebView) = close()
        }
    }

    /** Answer for a request outside the visit: nothing reaches the network. */
    fun blocked(): WebResourceResponse = empty(403)

    /** An empty, uncached response with [status]. */
    fun empty(status: Int): WebResourceResponse = WebResourceResponse(
        "text/plain", "utf-8", status,
        when (status) { 403 -> "Forbidden"; 502 -> "Bad Gateway"; else -> "Error" },
        mapOf("Cache-Control" to "no-store"), ByteArrayInputStream(ByteArray(0)))

    /** True when WebView profiles (per-visit storage) are available. */
    fun profiles(): Boolean = try {
        WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)
    } catch (_: Throwable) { false }

    /** Puts the fresh [w] into the profile [name] (created if needed); must precede other use. */
    fun useVisitProfile(w: WebView, name: String) {
        ProfileStore.getInstance().getOrCreateProfile(name)
        WebViewCompat.setProfile(w, name)
    }

    /** Deletes the profile [name] and its data; one still in use is left to the next sweep. */
    fun dropProfile(name: String) {
        try { ProfileStore.getInstance().deleteProfile(name) } catch (_: Throwable) { }
    }

    /** Deletes every per-visit profile left behind (by a killed process or a profile in use). */
    fun sweepVisitProfiles() {
        if (!profiles()) return
        val names = try { ProfileStore.getInstance().allProfileNames } catch (_: Throwable) { return }
        for (n in names) if (VISIT_PROFILE.matches(n)) dropProfile(n)
    }
}
