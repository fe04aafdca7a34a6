/*
 * Robolectric tests of the updater as the page and the system reach it: the NetPage route for the
 * update status and clear frames, and two receivers. A package-installer status broadcast updates
 * AsterUpdater's private static install tracking, and a package-replaced broadcast resets that
 * tracking and starts AsterNetService. The receiver test sets activeSession and viewFallback by
 * reflection and reads installState and installMsg back, so each step depends on the state the one
 * before it left.
 */
package chat.aster.app

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    @Test
    fun updStatusThroughAsterNetAnswersWhatTheUpdaterGives() {
        val net = NetPage(AppRun.Page(AppRun.start().bridgeForAuth()!!))
        // The engine is built from NativeRelease.BAKED_TABLE, whose object cannot initialise.
        assertEquals(false to """{"error":"internal"}""", net.req(NetFrames.UPD_STATUS))
        assertEquals(false to """{"error":"internal"}""", net.req(NetFrames.UPD_CLEAR))
    }

    // The install tracking that the commit of a session sets and the status receiver reads.
    private fun field(n: String) = AsterUpdater::class.java.getDeclaredField(n).apply { isAccessible = true }
    private fun state() = field("installState").get(null) to field("installMsg").get(null)

    @Test
    fun receiversAreDeclaredAndReachTheUpdater() {
        val act = AppRun.start()
        val app = act.application
        fun status(sid: Int, st: Int) {
            app.sendBroadcast(Intent(app, UpdStatusReceiver::class.java).setAction(AsterUpdater.ACTION_STATUS)
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, sid).putExtra(PackageInstaller.EXTRA_STATUS, st))
            // Broadcasts are delivered on the main looper, so it must run idle before the fields
            // are read.
            shadowOf(Looper.getMainLooper()).idle()
        }
        // The session id is set to 5 as if a commit had happened; the receiver acts only on a
        // status for that id.
        field("activeSession").setInt(null, 5)
        field("viewFallback").setBoolean(null, false)
        status(4, PackageInstaller.STATUS_SUCCESS)             // not the committed session: ignored
        assertEquals(5, field("activeSession").getInt(null))
        status(5, PackageInstaller.STATUS_SUCCESS)
        assertEquals("ok" to "", state())
        // A success ends the tracking by resetting the session to -1.
        assertEquals(-1, field("activeSession").getInt(null))
        field("activeSession").setInt(null, 6)
        status(6, PackageInstaller.STATUS_FAILURE_ABORTED)
        assertEquals("aborted" to "user", state())
        field("activeSession").setInt(null, 7)
        status(7, PackageInstaller.STATUS_FAILURE_STORAGE)
        // A storage failure reports its raw code (STATUS_FAILURE_STORAGE is 6) and leaves
        // viewFallback unset, unlike the plain STATUS_FAILURE (1) below.
        assertEquals("failed" to "status 6", state())
        assertEquals(false, field("viewFallback").getBoolean(null))
        field("activeSession").setInt(null, 8)
        status(8, PackageInstaller.STATUS_FAILURE)
        assertEquals("failed" to "status 1", state())
        // Any other failure makes later installs take ACTION_VIEW.
        assertEquals(true, field("viewFallback").getBoolean(null))

        // Drains the services started so far, so the started service checked at the end can only
        // come from the replace.
        generateSequence { shadowOf(app).nextStartedService }.count()
        app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        shadowOf(Looper.getMainLooper()).idle()
        val rx = shadowOf(app).registeredReceivers.single { it.broadcastReceiver is UpdReplacedReceiver }.broadcastReceiver
        // wentAsync shows the receiver called goAsync, so the broadcast stays open until its
        // pending result finishes.
        assertTrue(shadowOf(rx).wentAsync())
        // finish() runs once the updater's worker has handled the replace.
        shadowOf(shadowOf(rx).originalPendingResult).future.get(10, TimeUnit.SECONDS)
        assertEquals("idle" to "", state())
        assertEquals(ComponentName(app, AsterNetService::class.java), shadowOf(app).nextStartedService.component)
    }
}
