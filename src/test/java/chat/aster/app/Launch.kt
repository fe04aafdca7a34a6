package chat.aster.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The README's start: launches MainActivity under Robolectric with the stand-ins of stubs/ and
 *  prints what came up. Not a test (surefire runs it only when named). */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        val act = AppRun.start()
        val bridge = act.bridgeForAuth()!!
        println("MainActivity up; bridge at ${bridge.serverUrl ?: bridge.appUrl}")
        for (p in listOf("AsterA11y", "AsterLink", "AsterNet", "AsterPower", "AsterSite", "AsterVault", "AsterZk"))
            println("plugin ${p}: " + (bridge.getPlugin(p)?.instance?.javaClass?.simpleName ?: "MISSING"))
        generateSequence { shadowOf(act.application).nextStartedService }
            .forEach { println("service started: ${it.component?.className}") }
        val page = AppRun.Page(bridge)
        println("AsterPower.status -> " + page.call("AsterPower", "status").data)
    }
}
