package chat.aster.app

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/**
 * The AsterNET engine settings: the config the page sets (GETCFG/SETCFG), its
 * persistence, the policy JSON handed to `netConfigure`, and the DNS
 * last-known-good list.
 *
 * Config and DNS list live in the cleartext prefs "aster_net"; the proxy
 * secret lives in YggStore's encrypted store, so it exists only while unlocked.
 */
object NetConfigStore {
    private const val PREFS = "aster_net"
    private const val K_CFG = "cfg"
    private const val K_LKG = "dns_lkg"
    // Key of the proxy password in YggStore's encrypted KV.
    private const val K_SECRET = "net_proxy_secret"

    // At most one DNS LKG save per minute; a save after an open waits a little
    // so the engine has learned the answers the open used.
    private const val LKG_MIN_GAP_MS = 60_000L
    private const val LKG_OPEN_DELAY_MS = 5_000L

    // Index in MODES is the POLICY mode code.
    val MODES = listOf("auto", "direct", "proxy")
    val PROXY_TYPES = listOf("socks5", "http")
    val DNS_MODES = listOf("auto", "system", "doh")

    class Bad(msg: String) : Exception(msg)

    data class Proxy(val type: String, val host: String, val port: Int, val user: String = "")
    data class Dns(val mode: String)

    data class Config(
        val mode: String,
        val yggEnabled: Boolean,
        val yggOnly: Boolean,
        val proxy: Proxy?,
        val dns: Dns,
    ) {
        // The JSON form GETCFG answers and SETCFG takes.
        fun toJson(): JSONObject = JSONObject()
            .put("mode", mode).put("yggEnabled", yggEnabled).put("yggOnly", yggOnly)
            .put("proxy", proxy?.let {
                JSONObject().put("type", it.type).put("host", it.host).put("port", it.port).put("user", it.user)
            } ?: JSONObject.NULL)
            .put("dns", JSONObject().put("mode", dns.mode))
    }

    val DEFAULT = Config("auto", yggEnabled = true, yggOnly = false, proxy = null, dns = Dns("auto"))

    data class NetFacts(val metered: Boolean = false, val privateDns: Boolean = false)

    /** Strictly parses the JSON form of a Config; a missing field takes its
     *  DEFAULT value, a field of the wrong type or out of range throws [Bad]. */
    @Throws(Bad::class)
    fun parse(json: ByteArray): Config {
        val v = try { StrictJson.parse(json) } catch (e: StrictJson.Bad) { throw Bad("json") }
        val o = v as? Map<*, *> ?: throw Bad("json")
        val mode = field(o, "mode", DEFAULT.mode)
        val ygg = field(o, "yggEnabled", DEFAULT.yggEnabled)
        val yggOnly = field(o, "yggOnly", DEFAULT.yggOnly)
        // An absent or null proxy is none.
        val p = o["proxy"]?.let { pv ->
            val pm = pv as? Map<*, *> ?: throw Bad("proxy")
            val port = (pm["port"] as? StrictJson.Num)?.raw?.toIntOrNull() ?: throw Bad("proxy.port")
            Proxy(field(pm, "type", ""), field(pm, "host", ""), port, field(pm, "user", ""))
        }
        val dns = Dns(field(field<Map<*, *>>(o, "dns", emptyMap<String, Any?>()), "mode", DEFAULT.dns.mode))
        if (mode !in MODES) throw Bad("mode")
        // Ygg-only with Ygg off would refuse everything.
        if (yggOnly && !ygg) throw Bad("yggOnly")
        if (mode == "proxy" && p == null) throw Bad("proxy")
        if (p != null) {
            if (p.type !in PROXY_TYPES) throw Bad("proxy.type")
            if (p.host.isEmpty() || p.host.length > 253 || p.host.any { it.isWhitespace() || it < ' ' }) throw Bad("proxy.host")
            if (p.port !in 1..65535) throw Bad("proxy.port")
            if (p.user.length > 255) throw Bad("proxy.user")
        }
        if (dns.mode !in DNS_MODES) throw Bad("dns.mode")
        return Config(mode, ygg, yggOnly, p, dns)
    }

    // An absent key gives def; a present one must have def's type.
    private inline fun <reified T> field(o: Map<*, *>, k: String, def: T): T =
        if (!o.containsKey(k)) def else o[k] as? T ?: throw Bad(k)

    /** The policy JSON `netConfigure` takes: the config plus the network facts,
     *  the DNS LKG array ("" = none) and whether the engine drops its DNS cache. */
    fun policyJson(cfg: Config, facts: NetFacts, dnsLkg: String, wipe: Boolean): String {
        val lkg = try { if (dnsLkg.isEmpty()) JSONArray() else JSONArray(dnsLkg) } catch (_: Exception) { JSONArray() }
        return cfg.toJson()
            .put("metered", facts.metered).put("privateDns", facts.privateDns)
            .put("dnsLkg", lkg).put("wipe", wipe)
            .toString()
    }

    fun store(ctx: Context): Store = Store(ctx.applicationContext)

    class Store(private val ctx: Context) {
        private val sp get() = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        // A missing or unreadable stored config gives DEFAULT.
        fun loadConfig(): Config =
            sp.getString(K_CFG, null)?.let { try { parse(it.toByteArray()) } catch (_: Exception) { null } } ?: DEFAULT

        fun saveConfig(c: Config): Boolean = sp.edit().putString(K_CFG, c.toJson().toString()).commit()

        // Null while locked, when none is stored, or when the stored value is unusable.
        fun loadSecret(): ByteArray? = YggStore.getString(ctx, K_SECRET, null)
            ?.let { NetFrames.b64dec(it) }?.takeIf { it.isNotEmpty() && it.size <= NetFrames.MAX_SECRET }

        // An empty secret clears the stored one. Nothing is saved while the store is locked.
        fun saveSecret(s: ByteArray): Boolean {
            if (!YggStore.isUnlocked() || s.size > NetFrames.MAX_SECRET) return false
            if (s.isEmpty()) YggStore.remove(ctx, K_SECRET) else YggStore.putString(ctx, K_SECRET, NetFrames.b64enc(s))
            return true
        }

        fun loadDnsLkg(): String = sp.getString(K_LKG, "") ?: ""

        fun saveDnsLkg(json: String): Boolean = sp.edit().putString(K_LKG, json).commit()
    }

    /** Drops the config, the DNS list and the stored secret. */
    fun wipe(ctx: Context) {
        // Cleared first: a deleted prefs file would otherwise live on in the cached instance.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit()
        ctx.deleteSharedPreferences(PREFS)
        YggStore.remove(ctx, K_SECRET)
    }

    /** Rate limit of DNS LKG saves: a list is saved when it differs from the
     *  last written one and LKG_MIN_GAP_MS passed since that write. */
    class LkgSaver {
        private var last: String? = null
        private var lastAt = 0L
        private var checkedAt = 0L

        @Synchronized
        fun changed(json: String, now: Long): Boolean {
            if (json == last || (last != null && now - lastAt < LKG_MIN_GAP_MS)) return false
            checkedAt = now
            return true
        }

        @Synchronized
        fun written(json: String) { last = json; lastAt = checkedAt }

        // Delay of the save after an open: never inside the gap of the last write.
        @Synchronized
        fun delayFor(now: Long): Long =
            maxOf(LKG_OPEN_DELAY_MS, if (last == null) 0L else lastAt + LKG_MIN_GAP_MS - now)
    }

    /** A pending request that one taker consumes; restore() re-arms it. */
    class WipeLatch {
        private val armed = AtomicBoolean(false)
        fun arm() { armed.set(true) }
        fun take(): Boolean = armed.getAndSet(false)
        fun restore() { armed.set(true) }
        fun pending(): Boolean = armed.get()
    }
}
