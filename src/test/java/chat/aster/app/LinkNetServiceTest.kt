/*
 * Checks two things. The first is that AsterLink.open refuses URLs through the bridge and starts
 * no activity. The second is AsterNetService's life: MainActivity starts it, it runs in the
 * foreground with an ongoing sync notification, and it passes network callbacks and Doze changes
 * to NetEngine. When destroyed, it unregisters its network callback and broadcast receiver. The
 * engine's reaction is read from the netChanges counter in netStatus.
 */
package chat.aster.app

import android.app.Notification
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.PowerManager
import com.getcapacitor.JSObject
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import uniffi.aster_ygg.netStatus
import java.util.concurrent.TimeUnit

/** AsterLink.open through the Bridge, and AsterNetService as the app starts and Android drives it. */
@RunWith(RobolectricTestRunner::class)
class LinkNetServiceTest {
    @Test
    fun linkOpenRefusesEveryUrlWhileTheGateLiteralsAreEmpty() {
        val act = AppRun.start()
        val page = AppRun.Page(act.bridgeForAuth()!!)
        // WebUrlGate holds literals left empty: every URL is refused before the 400 ms "busy" check.
        for (u in listOf("https://example.org/", "https://example.org/", "http://example.net:8080/a"))
            assertEquals("bad_url", page.call("AsterLink", "open", JSObject().put("url", u)).error)
        // A call with no url at all gets the same bad_url.
        assertEquals("bad_url", page.call("AsterLink", "open").error)
        assertNull(shadowOf(act).nextStartedActivity)
    }

    @Test
    fun netServiceRunsInTheForegroundFollowsNetworkAndDozeAndStops() {
        val act = AppRun.start()
        val app = act.application
        val started = shadowOf(app).nextStartedService
        assertEquals(ComponentName(act, AsterNetService::class.java), started.component)
        // The service is built by Robolectric from the intent MainActivity started; onStartCommand
        // has to return START_STICKY.
        val sc = Robolectric.buildService(AsterNetService::class.java, started).create()
        assertEquals(android.app.Service.START_STICKY, sc.get().onStartCommand(started, 0, 1))
        val svc = shadowOf(sc.get())
        assertEquals("fg", AsterNetService.state)
        assertEquals(7718, svc.lastForegroundNotificationId)
        val n = svc.lastForegroundNotification
        assertEquals("aster_sync", n.channelId)
        assertEquals("Синхронизация", n.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(n.flags and Notification.FLAG_ONGOING_EVENT != 0)
        // Tapping the notification opens MainActivity.
        assertEquals(ComponentName(act, MainActivity::class.java), shadowOf(n.contentIntent).savedIntent.component)

        // Network change and leaving Doze each tell the engine (debounced 2 s of time since boot).
        AppRun.until { NetEngine.configured.takeIf { it } }
        fun changes() = JSONObject(netStatus()).getInt("netChanges")
        val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // Picks the one callback whose class name starts with AsterNetService's, that is, one
        // declared inside it.
        val cb = cm.networkCallbacks.single { it.javaClass.name.startsWith(AsterNetService::class.java.name) }
        val net = ShadowNetwork.newInstance(7)
        val c0 = changes()
        // A new network raises netChanges by exactly one.
        cb.onAvailable(net)
        AppRun.until { (changes() == c0 + 1).takeIf { it } }
        // The network's facts go to the engine: without NOT_METERED it is metered.
        val caps = ShadowNetworkCapabilities.newInstance()
        // Capabilities with NOT_METERED give metered false; the empty capabilities on the next
        // call give metered true.
        cb.onCapabilitiesChanged(net, ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) })
        assertFalse(NetEngine.facts.metered)
        cb.onCapabilitiesChanged(net, caps)
        assertTrue(NetEngine.facts.metered)
        // Moves the main looper 2.1 s on, past the 2 s debounce, so the Doze exit below is not
        // folded into the network change.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS)
        val pm = shadowOf(app.getSystemService(PowerManager::class.java))
        fun idle(on: Boolean) { pm.setIsDeviceIdleMode(on); app.sendBroadcast(Intent(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)) }
        idle(true)
        // Entering Doze is given time to act, and must leave the counter at c0 + 1; only leaving
        // Doze raises it to c0 + 2.
        ShadowLooper.idleMainLooper(); Thread.sleep(100)
        assertEquals(c0 + 1, changes())
        idle(false)
        AppRun.until { (changes() == c0 + 2).takeIf { it } }

        // Destroying sets the state to "destroyed" and removes both the network callback and the
        // idle-mode receiver.
        sc.destroy()
        assertEquals("destroyed", AsterNetService.state)
        assertFalse(cm.networkCallbacks.contains(cb))
        assertTrue(shadowOf(app).registeredReceivers.none { it.broadcastReceiver.javaClass.name.startsWith(AsterNetService::class.java.name) })
    }
}
