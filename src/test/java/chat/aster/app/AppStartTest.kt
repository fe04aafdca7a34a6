package chat.aster.app

import android.content.ComponentName
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startRegistersEveryPluginAndAnswersThroughTheBridge() {
        val act = AppRun.start()
        val bridge = act.bridgeForAuth()!!
        for (p in listOf("AsterA11y", "AsterLink", "AsterNet", "AsterPower", "AsterSite", "AsterVault", "AsterZk"))
            assertNotNull(p, bridge.getPlugin(p))
        val started = generateSequence { shadowOf(act.application).nextStartedService }.map { it.component }.toList()
        assertTrue(started.toString(), ComponentName(act, AsterNetService::class.java) in started)

        val a = AppRun.Page(bridge).call("AsterPower", "status")
        assertTrue(a.error, a.ok)
        assertTrue(a.data.toString(), a.data.length() > 0)
    }
}
