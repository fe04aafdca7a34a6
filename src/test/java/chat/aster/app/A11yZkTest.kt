package chat.aster.app

import android.app.ActivityManager
import android.content.Context
import android.content.res.Configuration
import com.getcapacitor.JSObject
import chat.aster.app.stubs.ShadowWebViewCompat
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.Base64

/** AsterA11y (get, claim, the OS-text start script, the push on a font-scale change) and AsterZk
 *  (abi, info, prove, bench over the aster_zk stand-in, and its refusals), called through the Bridge. */
@RunWith(RobolectricTestRunner::class)
class A11yZkTest {
    @Test
    fun a11yPublishesOsTextPinsZoomOnClaimAndPushesFontScaleChanges() {
        val c = AppRun.launch()
        val act = c.get()
        val wv = act.bridgeForAuth()!!.webView
        val page = AppRun.Page(act.bridgeForAuth()!!)
        fun osText() = ShadowWebViewCompat.scripts(wv).filter { it.startsWith("window.__asterOsText=") }

        // At load: the posture is published at document start.
        val start = osText().single()
        assertTrue(start, start.contains("\"scale\":1.0000") && start.contains("\"pinned\":false"))

        val g = page.call("AsterA11y", "get").data
        assertEquals("android", g.getString("src"))
        assertFalse(g.getBoolean("pinned"))

        // claim: stored for this build, reported pinned, text zoom held at 100.
        wv.settings.textZoom = 130
        assertTrue(page.call("AsterA11y", "claim").data.getBoolean("pinned"))
        ShadowLooper.idleMainLooper()
        assertEquals(100, wv.settings.textZoom)
        assertTrue(act.getSharedPreferences("aster_a11y", Context.MODE_PRIVATE).contains("textzoom_claim_vc"))

        // fontScale is in the manifest's configChanges: the activity stays and the page is told.
        c.configurationChange(Configuration(act.resources.configuration).apply { fontScale = 1.3f })
        ShadowLooper.idleMainLooper()
        assertSame(act, c.get())
        val js = shadowOf(wv).lastEvaluatedJavascript
        assertTrue(js, js.startsWith("window.__asterOnOsText&&window.__asterOnOsText(") && js.contains("\"scale\":1.3000"))
        // The start script is replaced, not stacked.
        assertTrue(osText().single().contains("\"scale\":1.3000"))
        // A change that leaves the posture alone pushes nothing.
        c.configurationChange(Configuration(act.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        ShadowLooper.idleMainLooper()
        assertSame(js, shadowOf(wv).lastEvaluatedJavascript)

        // The claim outlives the page: a new start pins at load.
        val again = AppRun.start().bridgeForAuth()!!.webView
        assertTrue(ShadowWebViewCompat.scripts(again).any { it.contains("\"pinned\":true") })
    }

    @Test
    fun zkAnswersThroughTheProverAndRefusesBadRequestsAndLowMemory() {
        val act = AppRun.start()
        val page = AppRun.Page(act.bridgeForAuth()!!)
        fun zk(m: String, vararg kv: Pair<String, Any>) = page.call("AsterZk", m, JSObject().apply { kv.forEach { put(it.first, it.second) } })
        val b64 = Base64.getEncoder()

        assertEquals(1, zk("abi").data.getInt("v"))
        assertEquals(45, Base64.getDecoder().decode(zk("info", "net" to 1).data.getString("info")).size)
        val req = b64.encodeToString(ByteArray(1253) { it.toByte() })
        assertEquals(142_296, Base64.getDecoder().decode(zk("prove", "req" to req).data.getString("proof")).size)
        // reps is clamped to 1..20.
        assertEquals(20, JSONObject(zk("bench", "net" to 0, "reps" to 50).data.getString("json")).getInt("reps"))

        // Bad requests: no or unknown net, a request of the wrong size, a request that isn't base64.
        for (a in listOf(zk("info"), zk("bench", "net" to 2), zk("prove", "req" to b64.encodeToString(ByteArray(1252))), zk("prove", "req" to "%%")))
            assertEquals("bad", a.error)

        // Low memory refuses the heavy methods only: below 400 MiB free, or the system's low flag.
        val am = shadowOf(act.getSystemService(ActivityManager::class.java))
        am.setMemoryInfo(ActivityManager.MemoryInfo().apply { availMem = 399L shl 20; totalMem = 6L shl 30 })
        assertEquals("oom", zk("prove", "req" to req).error)
        assertEquals("oom", zk("bench", "net" to 0).error)
        assertTrue(zk("info", "net" to 0).ok)
        am.setMemoryInfo(ActivityManager.MemoryInfo().apply { availMem = 3L shl 30; lowMemory = true })
        assertEquals("oom", zk("prove", "req" to req).error)
    }
}
