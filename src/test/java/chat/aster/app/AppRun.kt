package chat.aster.app

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import chat.aster.app.stubs.AndroidKeyStoreProvider
import com.getcapacitor.Bridge
import com.getcapacitor.JSObject
import com.getcapacitor.MessageHandler
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginResult
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWebView
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/** Starts the app as Android would (MainActivity) with the stand-ins of stubs/, and calls its
 *  plugins the way the page does: through the Bridge, with the answers caught where they would
 *  go back to the page. */
object AppRun {
    /** The plugins MainActivity registers. */
    val PLUGINS = listOf("AsterA11y", "AsterLink", "AsterNet", "AsterPower", "AsterSite", "AsterVault", "AsterZk")

    /** One answer to the page: ok + data, or the error message. */
    data class Answer(val callbackId: String, val ok: Boolean, val data: JSObject, val error: String?)

    fun device(ctx: Context = RuntimeEnvironment.getApplication()) {
        AndroidKeyStoreProvider.install()
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"; versionName = "130.0.6723.102"
        })
        val am = ctx.getSystemService(ActivityManager::class.java)
        shadowOf(am).setMemoryInfo(ActivityManager.MemoryInfo().apply {
            availMem = 3L shl 30; totalMem = 6L shl 30; threshold = 256L shl 20
        })
    }

    fun start(intent: Intent? = null): MainActivity = launch(intent).get()

    /** As [start], keeping the controller for lifecycle and configuration changes. */
    fun launch(intent: Intent? = null): ActivityController<MainActivity> {
        device()
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /** Runs the main looper (with [stepMs] of its clock per turn) until [f] gives a value. */
    fun <T : Any> until(ms: Long = 10_000, stepMs: Long = 0, f: () -> T?): T {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            if (stepMs > 0) ShadowLooper.idleMainLooper(stepMs, TimeUnit.MILLISECONDS) else ShadowLooper.idleMainLooper()
            f()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("not reached in $ms ms")
    }

    /** Robolectric runs one process: [block] runs as in the process [name] (a process of that name
     *  starts with EphProc unset), and the main process's name is back after it. */
    fun <T> inProcess(name: String, block: () -> T): T {
        fun become(n: String) {
            ShadowApplication.setProcessName(n)
            EphProc::class.java.getDeclaredField("cached").apply { isAccessible = true }.set(null, null)
        }
        become(name)
        try { return block() } finally { become(RuntimeEnvironment.getApplication().packageName) }
    }

    /** The far end of the aster_ygg stand-in's mesh: a loopback server on the port that
     *  ASTER_YGG_UPSTREAM names, which reads each request head into [heads], writes back what
     *  [answer] gives for it and closes (a connection that sends nothing is just closed). */
    class Upstream(private val answer: (String) -> String) : AutoCloseable {
        val heads = LinkedBlockingQueue<String>()
        private val ss = ServerSocket().apply {
            reuseAddress = true
            bind(InetSocketAddress(InetAddress.getLoopbackAddress(),
                System.getenv("ASTER_YGG_UPSTREAM")!!.substringAfterLast(':').toInt()))
        }

        init {
            Thread {
                while (true) {
                    val s = try { ss.accept() } catch (_: IOException) { break }
                    Thread { serve(s) }.apply { isDaemon = true }.start()
                }
            }.apply { isDaemon = true }.start()
        }

        private fun serve(s: Socket) {
            try {
                s.use {
                    val head = StringBuilder()
                    while (!head.endsWith("\r\n\r\n")) head.append(s.getInputStream().read().takeIf { it >= 0 }?.toChar() ?: return)
                    heads.add(head.toString())
                    s.getOutputStream().write(answer(head.toString()).toByteArray())
                }
            } catch (_: IOException) { }
        }

        override fun close() = ss.close()
    }

    /** The page's side of one bridge: every answer lands in [answers]. */
    class Page(val bridge: Bridge) : MessageHandler(bridge, bridge.webView, null) {
        val answers = LinkedBlockingQueue<Answer>()
        private val ids = AtomicInteger()

        override fun sendResponseMessage(call: PluginCall, ok: PluginResult?, err: PluginResult?) {
            val data = ok?.let { JSObject(it.toString()) } ?: JSObject()
            val msg = err?.let { JSObject(it.toString()).optString("message") }
            answers.add(Answer(call.callbackId, err == null, data, msg))
        }

        /** Calls [method] of [plugin]; returns the callback id. */
        fun send(plugin: String, method: String, data: JSObject = JSObject()): String {
            val id = "cb" + ids.incrementAndGet()
            bridge.callPluginMethod(plugin, method, PluginCall(this, plugin, id, method, data))
            return id
        }

        /** The next answer for [id], running the main looper while waiting. */
        fun next(id: String, ms: Long = 10_000): Answer {
            val end = System.currentTimeMillis() + ms
            while (System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper()
                val a = answers.poll(20, TimeUnit.MILLISECONDS) ?: continue
                if (a.callbackId == id) return a
                answers.add(a)
            }
            throw AssertionError("no answer for $id")
        }

        fun call(plugin: String, method: String, data: JSObject = JSObject()): Answer = next(send(plugin, method, data))

        /** Adds a listener for [event] of [plugin] as the page does; each event then arrives as an
         *  answer for the returned id (take them with [next]). */
        fun listen(plugin: String, event: String): String = send(plugin, "addListener", JSObject().put("eventName", event))
    }
}
