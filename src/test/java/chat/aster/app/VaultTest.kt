package chat.aster.app

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import com.getcapacitor.JSObject
import org.json.JSONArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.Base64
import java.util.concurrent.TimeUnit

/** AsterVault through the Bridge: the ciphertext store, quarantine, the export through the system
 *  file picker, the lock policy driven by the page, the lifecycle and screen-off, the key-store
 *  keys and device seal over the AndroidKeyStore stand-in, and battery (watchSet/watchClear: MailWatchTest). */
@RunWith(RobolectricTestRunner::class)
class VaultTest {
    private class Vault(val page: AppRun.Page) {
        fun call(m: String, vararg kv: Pair<String, Any?>) =
            page.call("AsterVault", m, JSObject().apply { kv.forEach { put(it.first, it.second) } })
    }
    private fun b64(b: ByteArray) = Base64.getEncoder().encodeToString(b)
    /** Runs the main looper's tasks one at a time; returns the scripts the WebView evaluated. */
    private fun evals(wv: WebView): List<String> {
        val out = ArrayList<String>()
        val l = shadowOf(Looper.getMainLooper())
        while (!l.isIdle) { l.runOneTask(); shadowOf(wv).lastEvaluatedJavascript?.let { if (out.lastOrNull() !== it) out.add(it) } }
        return out
    }
    private fun diag(ctx: Context) = ctx.getSharedPreferences("aster_ygg_diag", Context.MODE_PRIVATE).getString("log", "")!!

    @Test
    fun storeQuarantineAndExport() {
        // A process starts without a vault store; this one is bound to this run's data dir.
        AsterVaultPlugin::class.java.getDeclaredField("store").apply { isAccessible = true }.set(null, null)
        val act = AppRun.start()
        val page = AppRun.Page(act.bridgeForAuth()!!)
        val v = Vault(page)

        // Writes count versions from 0 (empty); expectVer must match the stored one.
        assertEquals(1, v.call("vaultWrite", "data" to "one", "expectVer" to 0).data.getInt("ver"))
        assertEquals("vault version: expected 0, stored 1", v.call("vaultWrite", "data" to "x", "expectVer" to 0).error)
        for (bad in listOf(1.5, -1)) assertEquals("vault: expectVer must be a non-negative integer",
            v.call("vaultWrite", "data" to "x", "expectVer" to bad).error)
        assertEquals(2, v.call("vaultWrite", "data" to "two").data.getInt("ver"))
        val r = v.call("vaultRead").data
        assertEquals("two" to 2, r.getString("data") to r.getInt("ver"))
        assertEquals(2, v.call("vaultStat").data.getInt("writes"))
        // A current file that doesn't verify falls back to the previous one; with neither, the read refuses.
        val dir = File(act.filesDir, "vault")
        File(dir, "aster.vault").writeText("torn")
        assertEquals("one", v.call("vaultRead").data.getString("data"))
        File(dir, "aster.vault.prev").writeText("torn")
        assertEquals("vault: no file verifies", v.call("vaultRead").error)
        assertTrue(v.call("vaultStat").data.isNull("ver"))
        assertTrue(v.call("vaultClear").ok)
        assertFalse(v.call("vaultRead").data.has("ver"))
        assertFalse(v.call("vaultStat").data.getBoolean("exists"))

        // Quarantine parks the live vault (with the given text written into it) under a timestamp;
        // restoring it over a non-empty live vault parks that one in turn.
        v.call("vaultWrite", "data" to "live")
        val ts = v.call("vaultQuarantine", "data" to "parked").data.getLong("ts")
        assertEquals(listOf(ts), v.call("vaultQuarantineList").data.getJSONArray("ts").let { a -> List(a.length()) { a.getLong(it) } })
        assertFalse(v.call("vaultRead").data.has("ver"))
        v.call("vaultWrite", "data" to "new")
        val swapped = v.call("vaultUnquarantine", "ts" to ts).data.getLong("ts")
        assertNotEquals(ts, swapped)
        assertEquals("parked", v.call("vaultRead").data.getString("data"))
        assertEquals(swapped, v.call("vaultQuarantineList").data.getJSONArray("ts").getLong(0))
        assertEquals("vault: ts", v.call("vaultUnquarantine").error)
        assertEquals("vault io: unquarantine: IOException", v.call("vaultUnquarantine", "ts" to 1).error)

        // Export: the system picker is asked for a new document; its answer opens a handle.
        val sa = shadowOf(act)
        fun pick(result: Int, uri: Uri?): AppRun.Answer {
            val id = page.send("AsterVault", "exportOpen", JSObject().put("name", "acc.aster"))
            val ir = AppRun.until { sa.nextStartedActivityForResult }
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, ir.intent.action)
            assertEquals("acc.aster", ir.intent.getStringExtra(Intent.EXTRA_TITLE))
            sa.receiveResult(ir.intent, result, uri?.let { Intent().setData(it) })
            return page.next(id)
        }
        assertEquals("export: cancelled", pick(Activity.RESULT_CANCELED, null).error)
        val f = File(act.cacheDir, "acc.aster").apply { writeText("an older, longer document") }
        val h = pick(Activity.RESULT_OK, Uri.fromFile(f)).data.getInt("h")
        for (chunk in listOf("abc", "def")) assertTrue(v.call("exportWrite", "h" to h, "data" to b64(chunk.toByteArray())).ok)
        assertEquals("export: write IllegalArgumentException", v.call("exportWrite", "h" to h, "data" to "A").error)
        assertTrue(v.call("exportClose", "h" to h).ok)
        assertEquals("abcdef", f.readText())
        assertEquals("export: handle", v.call("exportClose", "h" to h).error)
        val h2 = pick(Activity.RESULT_OK, Uri.fromFile(File(act.cacheDir, "b.aster"))).data.getInt("h")
        assertEquals(h + 1, h2)
        assertTrue(v.call("exportAbort", "h" to h2).ok)
        assertEquals("export: write IOException", v.call("exportWrite", "h" to h2, "data" to "AA==").error)
        assertTrue(v.call("exportAbort", "h" to h2).ok)
    }

    @Test
    fun lockFollowsLifecycleScreenOffAndThePage() {
        val c = AppRun.launch()
        val act = c.get()
        val wv = act.bridgeForAuth()!!.webView
        val v = Vault(AppRun.Page(act.bridgeForAuth()!!))
        fun js() = shadowOf(wv).lastEvaluatedJavascript
        fun lockEvent(why: String) = "window.Capacitor.triggerEvent(\"asterlock\", \"window\", {\"why\":\"$why\"})"
        fun idle(s: Long) = ShadowLooper.idleMainLooper(s, TimeUnit.SECONDS)
        fun screenOff() { act.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF)); ShadowLooper.idleMainLooper() }
        val svc = Robolectric.buildService(AsterNetService::class.java).create()   // the app's service, in the foreground

        // Leaving the app: the grace runs, then the page is hidden and asked to lock.
        assertFalse(v.call("lockState", "armed" to true, "graceMs" to 5000, "doc" to "d1").data.getBoolean("lockNow"))
        c.pause().stop()
        idle(4)
        assertEquals(View.VISIBLE, wv.visibility)
        idle(1)
        assertEquals(lockEvent("bg"), js())
        assertEquals(View.INVISIBLE, wv.visibility)
        assertTrue(v.call("lockAway").data.getBoolean("away"))
        // Acknowledged, the lock is not sent again on return; the page is told the user is back.
        assertTrue(v.call("lockAck").ok)
        c.restart().resume()
        assertTrue(evals(wv).contains("window.Capacitor.triggerEvent(\"asterback\", \"window\")"))
        // Disarming ends the lock and shows the page.
        v.call("lockState", "armed" to false)
        assertEquals(View.VISIBLE, wv.visibility)
        assertTrue(diag(act).contains("lock done"))

        // Screen off locks at once; keep from the locking document drops it.
        v.call("lockState", "armed" to true, "doc" to "d1")
        screenOff()
        assertEquals(lockEvent("screen"), js())
        assertFalse(v.call("lockKeep", "doc" to "d2").data.getBoolean("kept"))
        assertTrue(v.call("lockKeep", "doc" to "d1").data.getBoolean("kept"))
        assertEquals(View.VISIBLE, wv.visibility)
        // Unanswered, a lock is forced after 3 s: the store is locked and the page reloaded.
        screenOff()
        idle(3)
        assertTrue(diag(act).contains("lock FORCE"))

        // A deferral holds the lock off until it ends.
        v.call("lockState", "armed" to true, "doc" to "d1")
        v.call("lockDefer", "why" to "call", "on" to true)
        val before = js()
        screenOff()
        assertEquals(before, js())
        v.call("lockDefer", "why" to "call", "on" to false)
        assertEquals(lockEvent("deferred"), js())
        v.call("lockState", "armed" to false)

        // A hold set just before leaving outlasts the grace; a locked keyguard counts as away.
        v.call("lockState", "armed" to true, "graceMs" to 5000)
        v.call("lockHold", "ms" to 30_000)
        c.pause().stop()
        idle(20)
        assertEquals(View.VISIBLE, wv.visibility)
        idle(10)
        assertEquals(lockEvent("bg"), js())
        c.restart().resume()
        v.call("lockState", "armed" to false)
        shadowOf(act.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        assertTrue(v.call("lockAway").data.getBoolean("away"))
        shadowOf(act.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(false)

        // Without the service in the foreground, leaving locks at once.
        svc.destroy()
        v.call("lockState", "armed" to true)
        c.pause().stop()
        ShadowLooper.idleMainLooper()
        assertEquals(lockEvent("bg"), js())
    }

    @Test
    fun lockPolicyRules() {
        var t = 1_000L
        val p = LockPolicy { t }
        p.setArmed(true, 5_000, true, "d")
        // A hold counts only when set at most 2 s before the stop ...
        p.hold(500_000); t += 2_500
        assertEquals(LockPolicy.Act(LockPolicy.Kind.SCHEDULE, 5_000), p.onStop(true, true))
        p.onStart(true)
        // ... and out of the foreground it keeps the lock off for 60 s at most.
        p.hold(500_000); t += 1_000
        assertEquals(LockPolicy.Act(LockPolicy.Kind.SCHEDULE, 60_000), p.onStop(true, false))
        p.onStart(true)
        assertEquals(LockPolicy.Act(LockPolicy.Kind.LOCK_NOW, 3_000, "screen"), p.onScreenOff())
        // A disarm from the document being locked is ignored; the ack's window counts from the send.
        assertEquals(LockPolicy.Kind.NONE, p.setArmed(false, 0, true, "d").kind)
        t += 2_000
        assertEquals(LockPolicy.Act(LockPolicy.Kind.FALLBACK, 13_000), p.ack())
        t += 13_000
        assertEquals(LockPolicy.Kind.FORCE, p.onFallback().kind)
        assertFalse(p.armed)
        // A disarm for a doc ends that doc's deferrals only: a running call still keeps the lock off.
        p.defer("call", true); p.defer("import", true, "d")
        p.setArmed(false, 0, true, "d")
        p.setArmed(true, 5_000, true, "d")
        assertEquals(LockPolicy.Kind.NONE, p.onScreenOff().kind)
        assertEquals(LockPolicy.Kind.NONE, p.defer("import", false, "d").kind)
        assertEquals(LockPolicy.Act(LockPolicy.Kind.LOCK_NOW, 3_000, "deferred"), p.defer("call", false))
    }

    @Test
    fun keyStoreSealAndBattery() {
        val act = AppRun.start()
        val v = Vault(AppRun.Page(act.bridgeForAuth()!!))

        // Key-store HMAC keys: created with a check value, used only with it, dropped by kind.
        assertEquals("ks: arg", v.call("ksCreate", "kind" to "all").error)
        val k1 = v.call("ksCreate").data
        val k2 = v.call("ksCreate", "kind" to "vault").data
        fun mix(k: JSObject, kcv: String = k.getString("kcv")!!, input: ByteArray = ByteArray(16) { 1 }) =
            v.call("ksMix", "id" to k.getString("id"), "kcv" to kcv, "input" to b64(input))
        fun probe(k: JSObject) = v.call("ksProbe", "id" to k.getString("id"), "kcv" to k.getString("kcv")).data.getString("state")
        val out = mix(k1).data.getString("out")
        assertEquals(32, Base64.getDecoder().decode(out).size)
        assertEquals(out, mix(k1).data.getString("out"))
        assertNotEquals(out, mix(k2).data.getString("out"))
        assertEquals("ks: mismatch", mix(k1, k2.getString("kcv")!!).error)
        assertEquals("ks: arg", mix(k1, input = ByteArray(129)).error)
        assertEquals("ks: arg", v.call("ksDrop", "kind" to "all").error)
        assertTrue(v.call("ksDrop", "kind" to "vault", "keep" to JSONArray(listOf(k1.getString("id")))).data.getInt("n") >= 1)
        assertEquals("ok" to "absent", probe(k1) to probe(k2))

        // Device seal of a 32-byte secret, checked against the live seal's id.
        val sec = ByteArray(32) { 7 }
        assertEquals("devks: arg", v.call("devSeal", "secret" to b64(ByteArray(31))).error)
        assertEquals("devks: udr", v.call("devSeal", "secret" to b64(sec), "requireUdr" to true).error)  // no secure lock screen
        val s1 = v.call("devSeal", "secret" to b64(sec), "expectId" to "").data
        assertEquals("ok", s1.getString("state"))
        assertEquals("devks: cas", v.call("devSeal", "secret" to b64(sec), "expectId" to "").error)
        val p = v.call("devProbe").data
        assertEquals(s1.getString("id") to false, p.getString("id") to p.has("secret"))
        assertArrayEquals(sec, Base64.getDecoder().decode(v.call("devOpen").data.getString("secret")))
        val s2 = v.call("devSeal", "secret" to b64(sec), "expectId" to s1.getString("id")).data
        assertEquals(s2.getString("id"), v.call("devProbe").data.getString("id"))
        assertTrue(v.call("ksWipe").ok)
        assertEquals("none", v.call("devProbe").data.getString("state"))
        assertEquals("absent", probe(k1))

        // Battery: the optimisation state, and the system's request screen for this package.
        assertFalse(v.call("batteryState").data.getBoolean("ignoring"))
        shadowOf(act.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(act.packageName, true)
        assertTrue(v.call("batteryState").data.getBoolean("ignoring"))
        assertTrue(v.call("batteryOpt").ok)
        val i = AppRun.until { shadowOf(act).nextStartedActivity }
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS to act.packageName, i.action to i.data!!.schemeSpecificPart)
    }
}
