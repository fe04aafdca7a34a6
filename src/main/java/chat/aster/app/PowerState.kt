package chat.aster.app

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager

/**
 * Run-policy signals. "idle" means: screen off or the device in Doze. Charging is the plugged
 * state or a charging/full battery status. Everything is best-effort and independent per field:
 * a missing service degrades to a neutral value.
 */
data class PowerState(
    val charging: Boolean, val level: Int, // -1 when the battery level is unknown
    val screenOn: Boolean, val doze: Boolean, val saver: Boolean,
    val thermal: Int,          // PowerManager.THERMAL_STATUS_*; -1 = unknown (pre-API 29)
    val inCall: Boolean,       // audio mode of a call / voice session
    val metered: Boolean,      // mirrors NetEngine.facts.metered
) {
    /**
     * Either signal alone counts, e.g. screen on but in Doze is still idle.
     */
    val idle: Boolean get() = !screenOn || doze
    /**
     * Built by hand. Every field is a Boolean or an Int, so no string escaping is needed.
     */
    fun toJson(): String = "{\"charging\":${charging},\"level\":$level,\"idle\":$idle," +
        "\"screenOn\":$screenOn,\"doze\":$doze,\"saver\":$saver,\"thermal\":$thermal," +
        "\"inCall\":$inCall,\"metered\":$metered}"

    companion object {
        /** AudioManager modes that mean "a call/voice session is alive". */
        fun callMode(mode: Int): Boolean = mode >= 2 && mode < 7 // MODE_IN_CALL..MODE_COMMUNICATION_REDIRECT

        /** Integer percentage, or -1 when either part is unavailable. */
        fun level(raw: Int, scale: Int): Int =
            if (raw < 0 || scale <= 0) -1 else (raw * 100 / scale).coerceIn(0, 100)

        fun read(ctx: Context): PowerState {
            val app = ctx.applicationContext
            // A broken/missing battery sensor must not fail the read — caught Throwable,
            // neutral battery values when it fails.
            var bat: Intent? = null
            // A null receiver returns the last sticky battery broadcast without registering
            // anything, or null if there is none.
            try { bat = app.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) }
            catch (_: Throwable) {}
            // EXTRA_PLUGGED is 0 when unplugged. A missing broadcast also reads as unplugged.
            val plugged = (bat?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0
            val st = bat?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
            // A full battery counts as charging even when the plugged extra is 0.
            val charging = plugged || st == BatteryManager.BATTERY_STATUS_CHARGING ||
                st == BatteryManager.BATTERY_STATUS_FULL
            val pm = app.getSystemService(PowerManager::class.java)
            val am = app.getSystemService(AudioManager::class.java)
            // Thermal status needs API 29. Older devices or a missing PowerManager give -1.
            val thermal = if (Build.VERSION.SDK_INT >= 29 && pm != null) pm.currentThermalStatus else -1
            return PowerState(
                charging = charging,
                level = level(bat?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1,
                    bat?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1),
                screenOn = pm?.isInteractive ?: true, // unknown -> treat as interactive
                doze = pm?.isDeviceIdleMode ?: false,
                saver = pm?.isPowerSaveMode ?: false,
                thermal = thermal,
                inCall = callMode(am?.mode ?: AudioManager.MODE_NORMAL),
                metered = NetEngine.facts.metered,
            )
        }
    }
}
