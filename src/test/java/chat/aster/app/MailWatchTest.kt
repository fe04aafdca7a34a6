/*
 * Exercises the AsterVault watch calls, the Notif helper and WatchCodec.decide. The first test
 * walks watchSet through its argument checks, where each error is "watch: " plus an exception
 * class name. It then checks that watchClear also cancels a scheduled notification. The second
 * test checks how a message notification looks, that a second show within two minutes adds none,
 * and decide's ring and queue answers.
 */
package chat.aster.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Looper
import com.getcapacitor.JSObject
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MailWatchTest {
    @Test
    fun watchSetChecksItsConfigUntilTheRelayKeyAndWatchClearDisarms() {
        val act = AppRun.start()
        val page = AppRun.Page(act.bridgeForAuth()!!)
        // The cfg argument is left out when null, which gives "watch: arg".
        fun set(cfg: String?) = page.call("AsterVault", "watchSet", JSObject().apply { if (cfg != null) put("cfg", cfg) }).error
        assertEquals("watch: arg", set(null))
        // Version 1 is refused; version 2 with no relays field throws JSONException, and with an
        // empty list IllegalArgumentException.
        assertEquals("watch: IllegalArgumentException", set("""{"v":1,"relays":[]}"""))   // version
        assertEquals("watch: JSONException", set("""{"v":2}"""))
        assertEquals("watch: IllegalArgumentException", set("""{"v":2,"relays":[]}"""))   // no relay
        // The relay key is decoded by NativeRelease.unhex, and NativeRelease cannot initialise.
        val relay = """{"v":2,"relays":[{"key":"${"ab".repeat(32)}","watch":"AQ==","open":{"host":"relay.example","port":443}}],""" +
            """"hello":"AQ==","expect":""}"""
        // Both errors are accepted: a class whose static initialiser fails throws
        // ExceptionInInitializerError the first time it is touched in a JVM and
        // NoClassDefFoundError after that.
        assertTrue(set(relay) in setOf("watch: ExceptionInInitializerError", "watch: NoClassDefFoundError"))
        assertEquals("off", MailWatch.state)

        // A disarm also drops a message notification still waiting to be shown.
        Notif::class.java.getDeclaredField("lastShown").apply { isAccessible = true }.setLong(null, 0L)
        // Scheduled 60 s ahead. After watchClear, idling three minutes must show nothing.
        Notif.schedule(act, "t", "b", 60_000)
        assertTrue(page.call("AsterVault", "watchClear").ok)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3))
        assertEquals(0, shadowOf(act.getSystemService(NotificationManager::class.java)).allNotifications.size)
        assertEquals("off", MailWatch.state)
    }

    @Test
    fun hitNotificationOpensTheAppAndRingsOncePerTwoMinutes() {
        val act = AppRun.start()
        val nm = act.getSystemService(NotificationManager::class.java)!!
        // An old "aster_msg" channel exists first; Notif removes it and uses its own CH channel
        // with IMPORTANCE_HIGH.
        nm.createNotificationChannel(NotificationChannel("aster_msg", "old", NotificationManager.IMPORTANCE_DEFAULT))
        assertTrue(Notif.granted(act))
        // What MailWatch.onHits rings with the armed title and body.
        Notif.show(act, "", "x".repeat(200))
        Notif.show(act, "again", "y")
        val n = shadowOf(nm).allNotifications.single()
        assertEquals(Notif.CH, n.channelId)
        assertEquals("Aster", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(120, n.extras.getCharSequence(Notification.EXTRA_TEXT)!!.length)
        assertEquals(Notification.VISIBILITY_SECRET, n.visibility)
        assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel(Notif.CH).importance)
        assertNull(nm.getNotificationChannel("aster_msg"))

        // A fresh slot's hit held back by the queue cooldown still rings in a later frame.
        val rung = HashSet<Long>()
        val hit = listOf(0 to ByteArray(16) { 1 })
        // Same slot, hit and empty rung set; only the last flag differs. With false there is no
        // ring, and with true the hit is queued.
        assertFalse(WatchCodec.decide(ByteArray(16), hit, rung, false).ring)
        assertTrue(WatchCodec.decide(ByteArray(16), hit, rung, true).queue)
    }
}
