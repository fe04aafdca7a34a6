/*
 * Drives the AsterNet plugin's frame protocol from the page side of a Capacitor bridge, with a
 * local HTTP upstream answering fetches. NetPage wraps an AppRun.Page. It builds frames with
 * NetFrames, sends them base64-encoded through the plugin's "send" call, and reads replies from
 * the "frame" events. req tags each request with a running id and waits for the RESULT that
 * carries it. Every other frame that arrives meanwhile is kept for inspection. The tests cover the
 * READY/POLICY greeting, config set/get/status, fetch outcomes, ERR frames for malformed input,
 * and keeping the proxy password only in an unlocked YggStore.
 */
package chat.aster.app

import com.getcapacitor.JSObject
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import chat.aster.app.NetFrames as F

/** The page's side of the AsterNet frame protocol: frames go out through `send`, frames back
 *  arrive as "frame" events. */
internal class NetPage(val page: AppRun.Page) {
    /**
     * Subscribes to the plugin's "frame" events once, when NetPage is built; next reads them back
     * through page.next.
     */
    private val ev = page.listen("AsterNet", "frame")
    /**
     * Running request id; the first req uses id 1, written as a little-endian u32 at the start of
     * the payload.
     */
    private var reqs = 0L
    /** The frames that came before the last awaited RESULT. */
    val seen = ArrayList<F.Frame>()

    fun sendRaw(b64: String) = page.call("AsterNet", "send", JSObject().put("frame", b64))
    fun send(t: Int, sid: Long = 0, p: ByteArray = ByteArray(0)) = sendRaw(F.b64enc(F.frame(t, sid, p)))
    /**
     * The !! turns a frame that NetFrames.parse rejects into a test failure rather than a null.
     */
    fun next(): F.Frame = F.parse(F.b64dec(page.next(ev).data.getString("frame")))!!

    /** One request; its RESULT as ok and payload text. */
    fun req(t: Int, body: ByteArray = ByteArray(0)): Pair<Boolean, String> {
        val id = ++reqs
        send(t, 0, F.u32le(id) + body)
        // Cleared per request, so seen only holds frames that arrived while this request was
        // pending, such as the POLICY a SETCFG pushes.
        seen.clear()
        while (true) {
            val f = next()
            // A RESULT payload is the 4-byte id, one ok byte (1 means ok) and then the text; id 1
            // with payload 01 00 00 00 01 followed by "ok" gives true to "ok". RESULTs for other
            // ids fall through into seen.
            if (f.t == F.RESULT && F.readU32le(f.payload) == id) return (f.payload[4].toInt() == 1) to String(f.payload, 5, f.payload.size - 5)
            seen += f
        }
    }

    /**
     * The string is sent as its UTF-8 bytes.
     */
    fun req(t: Int, body: String) = req(t, body.toByteArray())
}

/** An HTTP/1.1 answer for AppRun.Upstream. */
internal fun reply(code: Int, body: String = "") = "HTTP/1.1 $code -\r\nContent-Length: ${body.length}\r\n\r\n$body"

@RunWith(RobolectricTestRunner::class)
class AsterNetTest {
    /**
     * Pairs the first two payload bytes: for READY the version and capability bits, for POLICY a
     * leading number and the flag bits.
     */
    private fun policy(f: F.Frame) = f.payload[0].toInt() to f.payload[1].toInt()

    @Test
    fun pageSpeaksTheFrameProtocolThroughTheBridge() {
        // The second space-separated token of the request line is the path, so "GET /page
        // HTTP/1.1" is answered with "served /page".
        val up = AppRun.Upstream { reply(200, "served " + it.split(' ')[1]) }
        try {
            val net = NetPage(AppRun.Page(AppRun.start().bridgeForAuth()!!))
            net.send(F.HELLO)
            val ready = net.next()
            assertEquals(F.READY, ready.t)
            // No CAP_UPD: the updater cannot come up (NativeRelease).
            assertEquals(F.VER to (F.CAP_YGG or F.CAP_EPH or F.CAP_DIAG), policy(ready))
            // POLICY follows READY directly as the next frame.
            assertEquals(F.POLICY, net.next().t)

            val cfg = """{"mode":"direct","yggEnabled":true,"yggOnly":false,""" +
                """"proxy":{"type":"socks5","host":"proxy.example","port":1080,"user":""},"dns":{"mode":"doh"}}"""
            assertEquals(true to """{"persisted":true}""", net.req(F.SETCFG, cfg))
            // The proxy's user is empty, so no password is waited for and PF_PROXY_UP is set in
            // the POLICY pushed during the SETCFG.
            assertEquals(1 to (F.PF_PROXY or F.PF_PROXY_UP or F.PF_YGG), policy(net.seen.single { it.t == F.POLICY }))
            // GETCFG gives back exactly the JSON text that was set.
            assertEquals(true to cfg, net.req(F.GETCFG))

            val (ok, st) = net.req(F.STATUS)
            val s = JSONObject(st)
            assertTrue(ok && s.getBoolean("configured"))
            assertEquals("doh", s.getJSONObject("policy").getJSONObject("dns").getString("mode"))
            assertEquals("off", s.getString("mailWatch"))

            assertEquals(true to "served /page", net.req(F.FETCH, "http://site.example/page"))

            // An unreadable base64 string is refused on the call itself, with no ERR frame.
            assertEquals("bad frame", net.sendRaw("%%").error)
            // An unknown type is answered with an ERR frame on the sender's stream id 5.
            net.send(99, 5)
            assertErr(net.next(), 5, F.E_VALIDATE, "bad type")
            // parseOpen refuses: NetFrames' host pattern is left empty.
            net.send(F.OPEN, 7, """{"host":"example.org","port":443}""".toByteArray())
            assertErr(net.next(), 7, F.E_VALIDATE, "open: bad host")
            // An empty config replaces the one saved above, so it does not carry into later tests
            // of the same JVM.
            net.req(F.SETCFG, "{}")
        } finally { up.close() }
    }

    /**
     * An ERR payload is one class byte followed by the reason text, and its sid must be the one of
     * the frame that caused it.
     */
    private fun assertErr(f: F.Frame, sid: Long, cls: Int, reason: String) {
        assertEquals(F.ERR to sid, f.t to f.sid)
        assertEquals(cls to reason, f.payload[0].toInt() to String(f.payload, 1, f.payload.size - 1))
    }

    @Test
    fun malformedFramesAndRequestsGetTheirErrors() {
        // Only /moved gets a 302; every other path gets 404. The fetches below report these as
        // Denied and MeshIo.
        val up = AppRun.Upstream { reply(if (it.startsWith("GET /moved ")) 302 else 404) }
        try {
            val net = NetPage(AppRun.Page(AppRun.start().bridgeForAuth()!!))
            // A frame one byte shorter than the header is refused at the call.
            assertEquals("bad frame", net.sendRaw(F.b64enc(ByteArray(F.HEADER - 1))).error)
            // An oversized frame passes the call but is answered on its sid with E_LIMIT.
            net.send(F.SEND, 9, ByteArray(F.MAX_FRAME + 1))
            assertErr(net.next(), 9, F.E_LIMIT, "frame too large")
            // GETCFG takes only the 4-byte request id, so a 2-byte payload is a bad request,
            // reported on sid 0.
            net.send(F.GETCFG, 0, byteArrayOf(1, 2))
            assertErr(net.next(), 0, F.E_VALIDATE, "bad request")

            val invalid = false to """{"error":"invalid"}"""
            // A duplicate key, non-JSON text, proxy mode with no proxy, yggOnly with Ygg off, an
            // unknown proxy type, a port above 65535 and an unknown DNS mode each give the same
            // invalid answer.
            for (bad in listOf("""{"mode":"direct","mode":"auto"}""", "not json", """{"mode":"proxy"}""",
                """{"yggEnabled":false,"yggOnly":true}""", """{"proxy":{"type":"ftp","host":"h","port":1}}""",
                """{"proxy":{"type":"http","host":"h","port":70000}}""", """{"dns":{"mode":"x"}}"""))
                assertEquals(bad, invalid, net.req(F.SETCFG, bad))
            val tooLarge = false to """{"error":"too_large"}"""
            // One byte over each limit gives too_large, for the config and for the secret alike.
            assertEquals(tooLarge, net.req(F.SETCFG, ByteArray(F.MAX_CFG_JSON + 1)))
            assertEquals(tooLarge, net.req(F.CONFIG_SECRET, ByteArray(F.MAX_SECRET + 1)))

            // FETCH with no URL is invalid.
            assertEquals(invalid, net.req(F.FETCH))
            assertEquals(false to """{"error":"MeshIo"}""", net.req(F.FETCH, "http://site.example/gone"))
            assertEquals(false to """{"error":"Denied"}""", net.req(F.FETCH, "http://site.example/moved"))
            assertEquals(invalid, net.req(F.PROBE, """{"host":"example.org","port":443}"""))
        } finally { up.close() }
    }

    @Test
    fun proxySecretLivesInTheUnlockedStoreAndLeavesWithTheProxy() {
        val act = AppRun.start()
        val net = NetPage(AppRun.Page(act.bridgeForAuth()!!))
        val store = NetConfigStore.store(act)
        YggStore.lock()
        // With the store locked, the secret is accepted but not persisted, and loadSecret stays
        // null.
        assertEquals(true to """{"persisted":false}""", net.req(F.CONFIG_SECRET, "pw"))
        assertNull(store.loadSecret())

        YggStore.unlockWithDek(ByteArray(32) { 3 })
        net.req(F.CONFIG_SECRET)
        val proxied = """{"mode":"proxy","proxy":{"type":"socks5","host":"proxy.example","port":1080,"user":"u"}}"""
        // The proxy has user "u", so its password decides PF_PROXY_UP in the POLICY frames that
        // follow.
        assertTrue(net.req(F.SETCFG, proxied).first)
        // A proxy with a user is up only once its password is loaded.
        assertEquals(2 to (F.PF_PROXY or F.PF_YGG), policy(net.seen.single { it.t == F.POLICY }))
        assertEquals(true to """{"persisted":true}""", net.req(F.CONFIG_SECRET, "pw"))
        assertEquals(2 to (F.PF_PROXY or F.PF_PROXY_UP or F.PF_YGG), policy(net.seen.single { it.t == F.POLICY }))
        assertEquals("pw", String(store.loadSecret()!!))
        val st = JSONObject(net.req(F.STATUS).second)
        assertTrue(st.getBoolean("secretSet") && st.getBoolean("secret"))

        // A config without a proxy drops the stored secret: both POLICY bytes go to 0, both secret
        // flags in STATUS turn false, and loadSecret is null again.
        assertTrue(net.req(F.SETCFG, """{"yggEnabled":false}""").first)
        assertEquals(0 to 0, policy(net.seen.single { it.t == F.POLICY }))
        val after = JSONObject(net.req(F.STATUS).second)
        assertFalse(after.getBoolean("secretSet") || after.getBoolean("secret"))
        assertNull(store.loadSecret())
        // Locks the store and sets an empty config again, so neither the unlock nor the config
        // stays for other tests.
        YggStore.lock()
        net.req(F.SETCFG, "{}")
    }
}
