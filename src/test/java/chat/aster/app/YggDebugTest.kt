/*
 * Robolectric tests of the Ygg debug screen and the relay proxy, each run against a local upstream
 * from relay() that answers each request head with a WebSocket 101. The first test enters through
 * MainActivity with ACTION_YGG and builds the YggDebugActivity it starts. It finds the status and
 * log TextViews by walking the view tree and waits on their text for the node, the pings and the
 * checkup. Then it copies the report and presses the reseed button with and without a live
 * MainActivity. The second test starts a node and the proxy on YggRelays.BASE_PORT and checks that
 * only a request carrying proxyToken reaches the upstream, and that the token is not passed on.
 */
package chat.aster.app

import android.content.ClipboardManager
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.net.Socket
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import uniffi.aster_ygg.nodeAddress

/** The Ygg debug screen from its way in (MainActivity's shortcut intent), with the aster_ygg
 *  stand-in's mesh served by a local upstream; and the relay proxy's token rule. */
@RunWith(RobolectricTestRunner::class)
class YggDebugTest {
    // A relay's answer to a WebSocket upgrade.
    private fun relay() = AppRun.Upstream { head ->
        val key = head.lines().firstOrNull { it.startsWith("Sec-WebSocket-Key:", true) }?.substringAfter(':')?.trim() ?: ""
        // The accept value follows the WebSocket handshake: Base64 of the SHA-1 of the client key
        // joined with the protocol's fixed GUID. A missing key header gives an empty key, so a 101
        // is still sent.
        val acc = Base64.encodeToString(MessageDigest.getInstance("SHA-1")
            .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray()), Base64.NO_WRAP)
        "HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: $acc\r\n\r\n"
    }

    /**
     * Flattens the tree depth first, with each parent before its children, so list order follows
     * layout order.
     */
    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    @Test
    fun shortcutOpensDebugScreenThatPingsChecksAndCopiesTheReport(): Unit = relay().use { up ->
        val ctx = RuntimeEnvironment.getApplication()
        val mainRun = AppRun.launch(Intent(ctx, MainActivity::class.java).setAction(MainActivity.ACTION_YGG))
        val main = mainRun.get()
        // MainActivity answers ACTION_YGG by starting the debug screen; that started intent is
        // then used to build the screen itself.
        val started = shadowOf(main).nextStartedActivity
        assertEquals(YggDebugActivity::class.java.name, started.component!!.className)
        val screen = Robolectric.buildActivity(YggDebugActivity::class.java, started).setup()
        val tv = views(screen.get().window.decorView).filterIsInstance<TextView>()
        // The status is the first TextView in tree order, and the log is the one whose direct
        // parent is a ScrollView.
        val (status, log) = tv[0] to tv.first { it.parent is ScrollView }

        // Node up, then the first peer up brings the one-off auto ping (before the 3 s checkup).
        AppRun.until { status.text.toString().takeIf { it.startsWith("RUNNING ") } }
        assertEquals("RUNNING ${nodeAddress()}", status.text.toString())
        // Three PONG lines are awaited, matching the sent=3 ok=3 that the report must show later.
        AppRun.until { log.text.lines().filter { it.startsWith("PONG rtt=") }.takeIf { it.size == 3 } }
        println("ygg: ${status.text}\n" + log.text.lines().filter { it.startsWith("PONG") || it.startsWith("MESH UP") }.joinToString("\n"))

        // The checkup: the screen starts it 3 s in; its own waits stay bounded with the stand-in.
        AppRun.until(30_000, stepMs = 500) { log.text.takeIf { "=== проверка готова" in it } }
        tv.filterIsInstance<Button>().first { it.text == "СКОПИРОВАТЬ ОТЧЁТ" }.performClick()
        val report = ctx.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        println("ygg: checkup report\n$report")
        for (s in listOf("ENV", "NET", "NODE", "PEERS", "PING", "MESH", "NATIVE", "NATIVE-WS", "TABLE", "SEED", "SERVERS", "TAP", "DIAG"))
            // The section name is the assertion message, so a failure names the missing heading.
            assertTrue(s, "## $s\n" in report)
        assertTrue(report, "## PING\necho=8a2c8cc1... sent=3 ok=3 " in report)
        // The mesh probe's target and SNI are in the report, and the upstream's recorded heads
        // confirm the Host it sent.
        assertTrue(report, "## MESH\ntarget=[203.0.113.10]:9099 sni=relay.example\nstatus=HTTP/1.1 101 Switching Protocols" in report)
        assertTrue(up.heads.any { it.startsWith("GET /?key=") && "Host: relay.example\r\n" in it })
        assertTrue(report, report.endsWith("--- end (node: addr_fp=${YggNode.addrFingerprint(nodeAddress())}) ---\n"))
        // The reseed reloads the page through MainActivity's bridge, and fails without one.
        val reseed = tv.filterIsInstance<Button>().first { it.text.startsWith("ПЕРЕСЕЯТЬ") }
        reseed.performClick()
        // With MainActivity alive, the reseed goes through its bridge; after it is destroyed, the
        // same click records reseed-no-bridge and logs the failure.
        assertEquals("reseed", MainActivity.syncState)
        mainRun.pause().stop().destroy()
        reseed.performClick()
        assertEquals("reseed-no-bridge", MainActivity.syncState)
        assertTrue(log.text.toString(), log.text.endsWith("reseed FAILED\n"))
        screen.pause().stop().destroy()
        // Once the screen is destroyed, yggOpened must be false.
        assertFalse(MainActivity.yggOpened)
        // Destroyed without finishing, as on rotation: the 3 s peer refresh ends.
        val ui = YggDebugActivity::class.java.getDeclaredField("ui").apply { isAccessible = true }.get(screen.get()) as Handler
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertFalse(Handler::class.java.getMethod("hasMessagesOrCallbacks").invoke(ui) as Boolean)
    }

    @Test
    fun proxyRelaysOnlyWithItsToken(): Unit = relay().use { up ->
        val ctx = RuntimeEnvironment.getApplication()
        var id: YggNode.Identity? = null
        // The node starts with no peers; the callback stores the identity, and until waits for it
        // to be set.
        YggNode(ctx).start(emptyList(), false, Handler(Looper.getMainLooper())) { id = it }
        AppRun.until { id }
        // One relay entry whose local port is BASE_PORT, the port the proxy is asked on below.
        YggRelays.save(ctx, listOf(YggRelays.Entry("2001:db8::7", 9099, "", "", YggRelays.BASE_PORT)))
        YggProxy.start(ctx)
        fun ask(q: String) = Socket("127.0.0.1", YggRelays.BASE_PORT).use { s ->
            s.getOutputStream().write(("GET /?key=k$q HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: websocket\r\n" +
                "Connection: Upgrade\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\n\r\n").toByteArray())
            s.getInputStream().bufferedReader().readLine()
        }
        assertEquals("HTTP/1.1 403 Forbidden", ask(""))
        // A token of zeros with the right length is refused too, so the length alone does not
        // pass.
        assertEquals("HTTP/1.1 403 Forbidden", ask("&tok=" + "0".repeat(YggProxy.proxyToken.length)))
        // Neither refused request produced a head at the upstream.
        assertEquals(0, up.heads.size)
        assertEquals("HTTP/1.1 101 Switching Protocols", ask("&tok=${YggProxy.proxyToken}"))
        val head = up.heads.poll(5, TimeUnit.SECONDS)!!
        // The forwarded head keeps key=k, drops the tok parameter, and names the relay's IPv6
        // address in brackets as Host.
        assertTrue(head, head.startsWith("GET /?key=k HTTP/1.1\r\nHost: [2001:db8::7]\r\n"))
        assertFalse(head, "tok=" in head)
    }
}
