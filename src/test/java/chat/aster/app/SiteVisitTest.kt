/*
 * Follows a site visit from AsterSite.open on the main bridge to EphSiteActivity, run under the
 * ":eph" process name and bound to EphSiteService's binder. Its WebView's request interception
 * fetches pages from a local upstream. The main test checks the proxy pin and injected script, the
 * served page and forwarded headers. It also checks the limits on other origins, the error page
 * for a redirect, and that siteLive drops to 0 once the activity is gone. The second test checks
 * which error each bad ticket, pin or owner gives.
 */
package chat.aster.app

import android.content.ComponentName
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import chat.aster.app.stubs.ShadowProxyController
import chat.aster.app.stubs.ShadowWebViewCompat
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit
import uniffi.aster_ygg.siteLive

/** AsterSite.open from the Bridge → EphSiteActivity (":eph") → EphSiteService → the aster_ygg
 *  stand-in → a local upstream, and back through the WebView's request interception. */
@RunWith(RobolectricTestRunner::class)
class SiteVisitTest {
    /**
     * A valid ticket: a 32-hex-digit origin id, a display name and path "/".
     */
    private val ticket = """{"origin_id":"0123456789abcdef0123456789abcdef","display":"Сайт","path":"/"}"""
    /**
     * The defaults make a valid open; each refusal case below changes one of them.
     */
    private fun args(t: String = ticket, pin: String = "cGlu", owner: String = "b".repeat(64)) = JSObject()
        .put("ticket", t).put("pin", pin).put("avoid", JSArray(listOf("a".repeat(64)))).put("owner", owner)

    /**
     * A main-frame GET carrying Accept and Cookie, so the forwarding of one and the dropping of
     * the other can be checked.
     */
    private fun req(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = mapOf("Accept" to "text/html", "Cookie" to "c=1")
    }

    /**
     * Depth-first search of the view tree for the first WebView.
     */
    private fun webIn(v: View): WebView? = v as? WebView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webIn(g.getChildAt(it)) } }

    /**
     * /old is redirected to another origin; any other path gets 200 with the 11-byte body "hello,
     * site". use closes the upstream when the test ends.
     */
    @Test
    fun visitOpensThroughTheServiceAndServesTheSitePage(): Unit = AppRun.Upstream { head ->
        if (head.startsWith("GET /old ")) "HTTP/1.1 302 Found\r\nLocation: https://elsewhere.example/\r\nContent-Length: 0\r\n\r\n"
        else "HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: 11\r\n\r\nhello, site"
    }.use { up ->
        val main = AppRun.start()
        // Android, unlike Robolectric's default, doesn't call onServiceDisconnected on unbind.
        shadowOf(main.application).setUnbindServiceCallsOnServiceDisconnected(false)
        AppRun.until { NetEngine.configured.takeIf { it } }
        // A successful open starts EphSiteActivity from the main activity.
        assertTrue(AppRun.Page(main.bridgeForAuth()!!).call("AsterSite", "open", args()).ok)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(EphSiteActivity::class.java.name, intent.component!!.className)

        // The engine service runs in the main process; Android would hand its binder to the
        // ":eph" activity's bindService, as Robolectric does here.
        val svc = Robolectric.buildService(EphSiteService::class.java).create().get()
        shadowOf(main.application).setComponentNameAndServiceForBindService(
            ComponentName(main, EphSiteService::class.java), svc.onBind(intent))
        // The activity is set up while the process name is the package plus EphProc.SUFFIX.
        val visit = AppRun.inProcess(main.packageName + EphProc.SUFFIX) {
            Robolectric.buildActivity(EphSiteActivity::class.java, intent).setup()
        }
        val act = visit.get()
        val pin = ShadowProxyController.override!!
        // All traffic is pinned to DEAD_PROXY, with only loopback bypassing it.
        assertEquals(EphSitePolicy.DEAD_PROXY, pin.proxyRules.single().url)
        assertEquals(listOf("<-loopback>"), pin.bypassRules)

        val web = AppRun.until { webIn(act.window.decorView) }
        val url = shadowOf(web).lastLoadedUrl
        val host = Uri.parse(url).host!!
        println("visit: loaded $url")
        // The page is loaded from a host that EphSitePolicy counts as per-visit.
        assertTrue(host, EphSitePolicy.isPerVisit(host))
        assertEquals(listOf(EphSitePolicy.KILL_JS), ShadowWebViewCompat.scripts(web))
        assertTrue(web.settings.javaScriptEnabled)

        val client = shadowOf(web).webViewClient
        val page = client.shouldInterceptRequest(web, req(url))!!
        val body = page.data.readBytes().decodeToString()
        println("visit: fetch $url -> ${page.statusCode} ${page.mimeType} \"$body\"")
        assertEquals(200, page.statusCode)
        assertEquals("hello, site", body)
        // The upstream sees the per-visit host in Host and the forwarded Accept, while the Cookie
        // header is dropped.
        val head = up.heads.poll(5, TimeUnit.SECONDS)!!
        assertTrue(head, head.startsWith("GET / HTTP/1.1\r\nHost: $host\r\n") && "Accept: text/html" in head)
        assertFalse(head, "Cookie" in head)

        // Other origins are neither fetched nor navigated to.
        assertEquals(403, client.shouldInterceptRequest(web, req("https://elsewhere.example/"))!!.statusCode)
        // true means the navigation is blocked; a path on the visit's own host is let through.
        assertTrue(client.shouldOverrideUrlLoading(web, req("https://elsewhere.example/")))
        assertFalse(client.shouldOverrideUrlLoading(web, req("https://$host/next")))

        // The upstream's 302 is not followed. It becomes a 502 page carrying the redirect error
        // title.
        val moved = client.shouldInterceptRequest(web, req("https://$host/old"))!!
        val err = moved.data.readBytes().decodeToString()
        println("visit: fetch /old (302) -> ${moved.statusCode} page <h1>${err.substringAfter("<h1>").substringBefore("</h1>")}</h1>")
        assertEquals(502, moved.statusCode)
        assertTrue(err, act.getString(R.string.site_err_redirect_t) in err)

        act.finish(); visit.pause().stop().destroy()
        // Waits until siteLive reports no live visits after the activity is destroyed.
        AppRun.until { (siteLive() == 0u).takeIf { it } }
        // use returns its block's last value, so Unit ends the block to match the declared Unit
        // result.
        Unit
    }

    @Test
    fun badTicketPinOrOwnerIsRefused() {
        val page = AppRun.Page(AppRun.start().bridgeForAuth()!!)
        // A short origin id and a "//evil" path fail as "ticket", and so does an uppercase owner;
        // an empty pin fails as "pin".
        for ((a, why) in listOf(
            args(t = """{"origin_id":"0123","display":"x","path":"/"}""") to "ticket",
            args(t = ticket.replace("\"/\"", "\"//evil\"")) to "ticket",
            args(pin = "") to "pin",
            args(owner = "B".repeat(64)) to "ticket",
        )) assertEquals(why, page.call("AsterSite", "open", a).error)
    }
}
