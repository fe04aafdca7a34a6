/*
 * Starts MainActivity through AppRun and prints what came up: each plugin's class or MISSING, and
 * every service started. It also prints the store state before and after a passed biometric
 * prompt, answers of AsterPower and AsterZk calls, and a YggNode start and echo ping. Nothing is
 * asserted; a failed step shows only as an exception from a !! or a wait.
 */
package chat.aster.app

import android.os.Handler
import android.os.Looper
import com.getcapacitor.JSObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import uniffi.aster_ygg.PeerInfo
import java.util.Base64

/** The README's start: launches MainActivity under Robolectric with the stand-ins of stubs/ and
 *  prints what came up. Not a test (surefire runs it only when named). */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        val act = AppRun.start()
        val bridge = act.bridgeForAuth()!!
        println("MainActivity up; bridge at ${bridge.appUrl}")
        for (p in AppRun.PLUGINS)
            // The safe-call chain prints MISSING for a plugin the bridge doesn't hold.
            println("plugin ${p}: " + (bridge.getPlugin(p)?.instance?.javaClass?.simpleName ?: "MISSING"))
        // Drains the started services until nextStartedService returns null.
        generateSequence { shadowOf(act.application).nextStartedService }
            .forEach { println("service started: ${it.component?.className}") }
        // First run: the start asks for biometrics to wrap a fresh store key; the user passes it.
        println("store: unlocked=${YggStore.isUnlocked()}, prompt shown=${ShadowBiometricPrompt.getCurrentPrompt() != null}")
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        AppRun.until { YggStore.isUnlocked().takeIf { it } }
        println("store: after the prompt unlocked=${YggStore.isUnlocked()}, hw wrap ${YggStore.readHwBlob(act)?.size} bytes")
        val page = AppRun.Page(bridge)
        println("AsterPower.status -> " + page.call("AsterPower", "status").data)
        println("AsterZk.abi -> " + page.call("AsterZk", "abi").data)
        println("AsterZk.info -> " + page.call("AsterZk", "info", JSObject().put("net", 0)).data)
        // The request holds PROVE_LEN bytes 0, 1, 2 and so on, each index cut to a byte, and is
        // base64-encoded for the call.
        val req = Base64.getEncoder().encodeToString(ByteArray(ZkBridge.PROVE_LEN) { it.toByte() })
        val proof = page.call("AsterZk", "prove", JSObject().put("req", req)).data.getString("proof")
        println("AsterZk.prove -> ${Base64.getDecoder().decode(proof).size} proof bytes")

        val ui = Handler(Looper.getMainLooper())
        val node = YggNode(act)
        var id: YggNode.Identity? = null
        // The start callback stores the identity, and the line below waits for it to become
        // non-null.
        node.start(emptyList(), false, ui) { id = it }
        println("YggNode started: " + AppRun.until { id })
        var pong: Long? = null
        // Pings the echo key with a 16-byte nonce of 7s. onPong keeps the round-trip time, which
        // the next line waits for; errors are only printed.
        node.ping(YggNode.ASTER_ECHO_KEY, ByteArray(16) { 7 }, ui, object : YggNode.Listener {
            override fun onPeers(peers: List<PeerInfo>) {}
            override fun onPong(nonce: ByteArray, rttMs: Long) { pong = rttMs }
            override fun onError(where: String, e: Exception) = println("ping error $where: $e")
        })
        println("YggNode ping -> PONG rtt=${AppRun.until { pong }}ms")
    }
}
