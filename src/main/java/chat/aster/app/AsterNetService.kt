package chat.aster.app

import android.app.ForegroundServiceStartNotAllowedException
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/**
 * Foreground service that keeps Aster's network engine and mail sync alive
 * in the background, behind a silent ongoing "Синхронизация" notification.
 *
 * It listens for default-network changes and for the device leaving Doze,
 * and on each (debounced) event tells `NetEngine` the network changed and
 * kicks `MailWatch`. It also pushes the metered / private-DNS facts of the
 * current network to the engine.
 *
 * A foreground-service start refused by the OS is caught, its reason is
 * recorded in [state] and via `YggDiag`, and the service stops itself.
 */
class AsterNetService : Service() {

    // Set true only once startForeground() actually succeeded. onStartCommand
    // uses it to detect a sticky restart with a null intent — if we never
    // entered foreground, we retry once and otherwise stop without asking to
    // be restarted again. onDestroy only shuts the engine down when it is set.
    private var fgOk = false
    // Default-network callback, unregistered in onDestroy.
    private var netCb: ConnectivityManager.NetworkCallback? = null
    /**
     * Doze-exit receiver, unregistered in onDestroy.
     */
    private var idleRx: BroadcastReceiver? = null
    /**
     * Network callbacks may arrive off the main thread; networkChanged is posted here so it always
     * runs on the main looper.
     */
    private val main = Handler(Looper.getMainLooper())
    // Coalesce event storms from flapping radios. Starts a window back, so the first event passes.
    @Volatile private var lastNetEvent = -NET_DEBOUNCE_MS

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * onCreate may run again after the process is restarted for a sticky service, so every step
     * here must tolerate a fresh start with no prior state.
     */
    override fun onCreate() {
        super.onCreate()
        state = "created"
        // A failed store init is swallowed so that the foreground promotion below still runs.
        try { YggStore.init(this) } catch (e: Exception) {}
        // startForeground must run first — startFg catches its own failures,
        // since an uncaught onCreate exception would crash the process.
        if (!startFg()) return
        // Engine init; warm the Yggdrasil node once the engine is ready and it is enabled.
        NetEngine.ensureInit(this) { ok ->
            if (ok && NetEngine.cfg.yggEnabled) {
                try {
                    AsterNetPlugin.warmNode(this)
                } catch (t: Throwable) {}
            }
        }
        // Both listeners are registered only after a successful startFg. On failure neither
        // exists, and onDestroy's unregister calls find nulls.
        registerNetwork()
        registerIdle()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A sticky restart delivers a null intent. If we never successfully
        // entered foreground, retry startFg once before stopping, and then
        // don't ask to be restarted.
        if (intent == null && !fgOk && !startFg()) return START_NOT_STICKY
        // Any non-null start, or a null one after foreground succeeded, asks to be restarted if
        // killed.
        return START_STICKY
    }

    override fun onDestroy() {
        state = "destroyed"
        // Unregister both listeners before the engine teardown.
        try { netCb?.let { (getSystemService(ConnectivityManager::class.java))?.unregisterNetworkCallback(it) } } catch (e: Exception) {}
        netCb = null
        try { idleRx?.let { unregisterReceiver(it) } } catch (e: Exception) {}
        idleRx = null
        // ensureInit is reached only after a successful startFg, so the engine is shut down only
        // in that case.
        if (fgOk) NetEngine.shutdown()
        super.onDestroy()
    }

    /** Promote to foreground, guarding every place the OS can refuse. */
    private fun startFg(): Boolean {
        return try {
            // On API 26+ the channel must exist before a notification can be posted on it.
            ensureChannel()
            // Tapping the notification opens Aster: without a contentIntent
            // the silent, minimal-priority service notification is an obscure
            // line with no way into the app.
            val open = PendingIntent.getActivity(
                this, 0,
                Intent(this, MainActivity::class.java).apply {
                    // Same action and category as the launcher entry, so a tap opens the app as a
                    // launcher tap would.
                    action = Intent.ACTION_MAIN
                    addCategory(Intent.CATEGORY_LAUNCHER)
                },
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            // A neutral "Синхронизация" notification: the generic sync icon
            // (no custom asset), ongoing so it can't be swiped away, and
            // minimal priority so it doesn't buzz or heads-up.
            val n = NotificationCompat.Builder(this, CH)
                .setSmallIcon(android.R.drawable.stat_notify_sync_noanim)
                .setContentTitle("Синхронизация")
                .setOngoing(true)
                .setSilent(true)
                .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setContentIntent(open)
                .build()
            // From API 34 the foreground service type must be passed when entering foreground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ServiceCompat.startForeground(this, ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING)
            } else {
                startForeground(ID, n)
            }
            fgOk = true
            state = "fg"
            true
        } catch (e: Exception) {
            // The exception class exists only from API 31. The SDK check comes first so older
            // platforms never evaluate the type test.
            val denied = Build.VERSION.SDK_INT >= 31 && e is ForegroundServiceStartNotAllowedException
            // A non-denial failure records its class name, e.g. "fg-fail SecurityException".
            state = if (denied) "fg-denied" else "fg-fail " + e.javaClass.simpleName
            // Record why the foreground start failed for diagnostics.
            try { YggDiag.mark(this, "asternet_service_$state") } catch (t: Throwable) {}
            // A service that could not enter foreground stops instead of running as a plain
            // background service.
            try { stopSelf() } catch (e2: Exception) {}
            false
        }
    }

    private fun ensureChannel() {
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = getSystemService(NotificationManager::class.java) ?: return
        // Repeating this on every start is harmless: an existing channel keeps its user-set
        // importance, and only name and description are updated.
        val ch = NotificationChannel(CH, "Синхронизация", NotificationManager.IMPORTANCE_MIN)
        ch.description = "Фоновая синхронизация"
        ch.setShowBadge(false)
        ch.lockscreenVisibility = Notification.VISIBILITY_SECRET
        nm.createNotificationChannel(ch)
    }

    /** Dynamic default-network callback: reports network changes to the engine. */
    private fun registerNetwork() {
        try {
            val cm = getSystemService(ConnectivityManager::class.java) ?: return
            val cb = object : ConnectivityManager.NetworkCallback() {
                // null means not yet known. It is reset on loss, so the first capabilities report
                // of the next network always counts as a change.
                private var validated: Boolean? = null
                override fun onAvailable(network: Network) {
                    bump("available")
                    // Passing null makes facts query the current capabilities itself.
                    facts(network, null, null)
                    EphNode.onNetwork(network.toString())
                }
                override fun onLost(network: Network) {
                    validated = null
                    bump("lost")
                }
                override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                    // Only a change of the validated state counts as a network event.
                    val v = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                    val prev = validated
                    // Only a flip counts. Two reports of validated=true in a row bump once.
                    if (prev != v) {
                        validated = v
                        bump("validated=$v")
                    }
                    // Metered/private-DNS facts are pushed on every capabilities report, validated
                    // change or not.
                    facts(network, caps, null)
                }
                override fun onLinkPropertiesChanged(network: Network, lp: LinkProperties) {
                    // Private-DNS state comes with the link properties.
                    facts(network, null, lp)
                }
            }
            // The default-network callback follows whichever network the system currently uses. A
            // switch arrives as onAvailable for the new one.
            cm.registerDefaultNetworkCallback(cb)
            netCb = cb
        } catch (e: Exception) {}
    }

    /** Extract + push the metered/private-DNS facts to the engine. */
    private fun facts(network: Network, caps: NetworkCapabilities?, lp: LinkProperties?) {
        try {
            val cm = getSystemService(ConnectivityManager::class.java) ?: return
            // With no capabilities available, nothing is pushed.
            val c = caps ?: cm.getNetworkCapabilities(network) ?: return
            val metered = !c.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
            var priv = false
            // isPrivateDnsActive needs API 28; before that, private DNS is reported as false.
            if (Build.VERSION.SDK_INT >= 28) {
                val props = lp ?: cm.getLinkProperties(network)
                priv = props?.isPrivateDnsActive == true
            }
            NetEngine.updateNetFacts(this, metered, priv)
        } catch (e: Exception) {}
    }

    /** Get kicked the moment Doze releases us. */
    private fun registerIdle() {
        try {
            val rx = object : BroadcastReceiver() {
                override fun onReceive(c: Context, i: Intent) {
                    try {
                        val pm = getSystemService(PowerManager::class.java) ?: return
                        // The broadcast fires on both entering and leaving idle; only leaving it
                        // bumps.
                        if (!pm.isDeviceIdleMode) bump("idle-exit")
                    } catch (e: Exception) {}
                }
            }
            val f = IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)
            // API 33+ needs an explicit export flag. Not exported, so other apps can't deliver
            // this to us.
            if (Build.VERSION.SDK_INT >= 33) {
                registerReceiver(rx, f, Context.RECEIVER_NOT_EXPORTED)
            } else {
                registerReceiver(rx, f)
            }
            idleRx = rx
        } catch (e: Exception) {}
    }

    /** Debounced network event: at most one per NET_DEBOUNCE_MS. */
    private fun bump(why: String) {
        // The time since boot, which a wall clock change can't move.
        val now = SystemClock.elapsedRealtime()
        // Events at 0, 1500 and 2100 ms: the first and third pass, the 1500 ms one is dropped.
        if (now - lastNetEvent < NET_DEBOUNCE_MS) return
        lastNetEvent = now
        // Tell the engine on the main thread and re-poke MailWatch.
        main.post { NetEngine.networkChanged() }
        // MailWatch is kicked on the calling thread, not through the main handler.
        MailWatch.kick()
        try { Log.i("AsterNet", "net event: $why") } catch (t: Throwable) {}
    }

    companion object {
        private const val CH = "aster_sync"
        private const val ID = 7718
        private const val NET_DEBOUNCE_MS = 2000L

        /** Last lifecycle state recorded: "never", "created", "fg" (running),
         *  "fg-denied" (OS refused), "fg-fail <exception>" or "destroyed".
         *  Lets a caller see why a device isn't delivering. */
        @Volatile
        @JvmStatic
        var state: String = "never"
            /**
             * Only the service writes the state; callers just read it.
             */
            private set

        /** Start point for the service. Safe to call from the main thread;
         *  the service itself does no heavy work in onCreate. */
        @JvmStatic
        fun start(ctx: Context) {
            try {
                // The application context keeps the intent from holding on to an Activity.
                val app = ctx.applicationContext
                val intent = Intent(app, AsterNetService::class.java)
                // Android 12+ forbids starting a foreground service from a
                // background context; if that applies the call throws —
                // caught here so it can't crash the caller.
                ContextCompat.startForegroundService(app, intent)
            } catch (e: Exception) {
                // Refused/failed → the service doesn't start; a later call retries.
            }
        }
    }
}
