package chat.aster.app

import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Bundle
import com.getcapacitor.Bridge
import com.getcapacitor.BridgeActivity
import java.lang.ref.WeakReference
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The app's start: the Capacitor bridge with the app's plugins, and what the app code expects
 *  to be set going at launch. */
class MainActivity : BridgeActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Once per process: each install chains to the handler before it.
        if (!diagHandlerInstalled) { diagHandlerInstalled = true; YggDiag.installHandler(this) }
        YggStore.init(this)
        AsterUpdater.init(this)
        // Plugins are registered before super.onCreate, which builds the bridge.
        registerPlugin(AsterA11yPlugin::class.java)
        registerPlugin(AsterLinkPlugin::class.java)
        registerPlugin(AsterNetPlugin::class.java)
        registerPlugin(AsterPowerPlugin::class.java)
        registerPlugin(AsterSitePlugin::class.java)
        registerPlugin(AsterVaultPlugin::class.java)
        registerPlugin(AsterZkPlugin::class.java)
        super.onCreate(savedInstanceState)
        current = WeakReference(this)
        AsterNetService.start(this)
        YggAuth.boot(this)
        YggAuth.ensureHwWrap(this)
        addYggShortcut()
        openYgg(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // AsterUpdater reads the tap from the activity's intent when it resumes.
        setIntent(intent)
        openYgg(intent)
    }

    override fun onDestroy() {
        if (current?.get() === this) current = null
        super.onDestroy()
    }

    fun bridgeForAuth(): Bridge? = bridge

    /** The launcher's way into the Ygg debug screen. */
    private fun addYggShortcut() {
        if (Build.VERSION.SDK_INT < 25) return
        try {
            val i = Intent(this, MainActivity::class.java).setAction(ACTION_YGG)
            val s = ShortcutInfo.Builder(this, "ygg")
                .setShortLabel(getString(R.string.ygg_shortcut_short))
                .setLongLabel(getString(R.string.ygg_shortcut_long))
                .setIcon(Icon.createWithResource(this, R.mipmap.ic_launcher))
                .setIntent(i).build()
            getSystemService(ShortcutManager::class.java)?.dynamicShortcuts = listOf(s)
        } catch (_: Exception) {}
    }

    private fun openYgg(i: Intent?) {
        if (i?.action != ACTION_YGG || yggOpened) return
        yggOpened = true
        startActivity(Intent(this, YggDebugActivity::class.java))
    }

    companion object {
        const val ACTION_YGG = "chat.aster.app.action.YGG_DEBUG"
        private const val EVAL_TIMEOUT_MS = 5000L

        @Volatile private var current: WeakReference<MainActivity>? = null
        private var diagHandlerInstalled = false

        /** True while the Ygg debug screen opened from the shortcut is up. */
        @Volatile @JvmStatic var yggOpened = false

        /** The last native request to the page: "idle", "reseed", "reseed-no-bridge". */
        @Volatile @JvmStatic var syncState = "idle"
            private set

        /** Evaluates [js] in the bridge's WebView and waits for its JSON result; call it off the
         *  main thread. Null with no bridge or on timeout. */
        @JvmStatic
        fun evalWebSync(js: String): String? {
            val b = current?.get()?.bridge ?: return null
            val done = CountDownLatch(1)
            var out: String? = null
            b.eval(js) { r -> out = r; done.countDown() }
            return if (done.await(EVAL_TIMEOUT_MS, TimeUnit.MILLISECONDS)) out else null
        }

        /** Has the page seed its tables anew: it reloads, and the page seeds on load. Throws with
         *  no bridge. */
        @JvmStatic
        fun requestReseed() {
            val b = current?.get()?.bridge
            if (b == null) { syncState = "reseed-no-bridge"; throw IllegalStateException("no bridge") }
            syncState = "reseed"
            b.reload()
        }
    }
}
