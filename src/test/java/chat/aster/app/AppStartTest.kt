package chat.aster.app

import android.content.ComponentName
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startRegistersEveryPluginAndAnswersThroughTheBridge() {
        val act = AppRun.start()
        val bridge = act.bridgeForAuth()!!
        for (p in AppRun.PLUGINS)
            assertNotNull(p, bridge.getPlugin(p))
        val started = generateSequence { shadowOf(act.application).nextStartedService }.map { it.component }.toList()
        assertTrue(started.toString(), ComponentName(act, AsterNetService::class.java) in started)

        val a = AppRun.Page(bridge).call("AsterPower", "status")
        assertTrue(a.error, a.ok)
        assertTrue(a.data.toString(), a.data.length() > 0)
    }

    @Test
    fun nodeStartedWithoutThePluginIsKeptByYggService() {
        val app = RuntimeEnvironment.getApplication()
        AppRun.device(app)
        AsterNetPlugin::class.java.getDeclaredField("active").apply { isAccessible = true }.setBoolean(null, false)
        YggStore.init(app)
        YggStore.unlockWithDek(ByteArray(32) { 5 })
        try {
            YggNode.startIfReady(app)
            AppRun.until(stepMs = 500) { shadowOf(app).nextStartedService?.takeIf { it.component?.className == YggService::class.java.name } }
        } finally {
            YggNode.stopGlobal()
            YggStore.lock()
        }
    }
}
