package chat.aster.app

import android.content.ComponentName
import android.hardware.biometrics.BiometricPrompt
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.security.KeyStore
import javax.crypto.KeyGenerator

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

        // A second MainActivity in the same process keeps the one crash handler.
        val crash = Thread.getDefaultUncaughtExceptionHandler()
        AppRun.start()
        assertSame(crash, Thread.getDefaultUncaughtExceptionHandler())
    }

    @Test
    fun firstStartWrapsTheStoreKeyThroughThePromptAndTheNextStartUnwrapsIt() {
        val app = RuntimeEnvironment.getApplication()
        val wrap = File(app.filesDir, "aster_dek_hw.bin")
        val keys = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        ShadowBiometricPrompt.reset()
        try {
            // First start: a cancelled prompt writes nothing and leaves the store locked.
            AppRun.start()
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancel")
            ShadowLooper.idleMainLooper()
            assertFalse(wrap.exists())
            assertFalse(YggStore.isUnlocked())

            // A wrap that can't be written leaves the store locked, so no key is used that a restart would lose.
            val blocked = File(app.filesDir, "aster_dek_hw.bin.new").apply { mkdirs() }
            AppRun.start()
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            ShadowLooper.idleMainLooper()
            assertFalse(YggStore.isUnlocked())
            blocked.delete()

            // First start again: the user passes the prompt, the DEK is wrapped and the store opens.
            AppRun.start()
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            AppRun.until { YggStore.isUnlocked().takeIf { it } }
            assertTrue(wrap.exists())
            YggStore.putString(app, "probe", "v1")
            AppRun.until(stepMs = 500) { YggStore.getString(app, YggNode.PREF_KEYPAIR, "")!!.ifEmpty { null } }
            YggNode.stopGlobal()

            // Next start, as a new process: the page's mode is asked, then the prompt unwraps the DEK.
            YggStore.lock()
            fun pageAnswers(act: MainActivity, mode: String) {
                val web = shadowOf(act.bridgeForAuth()!!.webView)
                AppRun.until { web.lastEvaluatedJavascriptCallback }.onReceiveValue("\"$mode\"")
                ShadowLooper.idleMainLooper()
            }
            pageAnswers(AppRun.start(), "dev")
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            AppRun.until { YggStore.isUnlocked().takeIf { it } }
            assertEquals("v1", YggStore.getString(app, "probe", null))

            // With the password mode the prompt isn't shown.
            YggNode.stopGlobal()
            YggStore.lock()
            ShadowBiometricPrompt.reset()
            pageAnswers(AppRun.start(), "pass")
            assertNull(ShadowBiometricPrompt.getCurrentPrompt())
            assertFalse(YggStore.isUnlocked())

            // A key that fails to make the unwrap cipher (here one of the wrong kind and size) is kept, with the wrap.
            KeyGenerator.getInstance("HmacSHA256", "AndroidKeyStore").apply {
                init(KeyGenParameterSpec.Builder(YggCrypto.KEK_ALIAS, KeyProperties.PURPOSE_SIGN).setKeySize(160).build())
            }.generateKey()
            pageAnswers(AppRun.start(), "dev")
            assertTrue(keys.containsAlias(YggCrypto.KEK_ALIAS))
            assertTrue(wrap.exists())
        } finally {
            YggNode.stopGlobal()
            YggStore.lock()
            keys.deleteEntry(YggCrypto.KEK_ALIAS)
        }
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
