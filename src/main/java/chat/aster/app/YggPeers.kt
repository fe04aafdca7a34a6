/*
 * Picks the Yggdrasil peers a node starts with and keeps the leftovers in spares. resolvePeers is
 * the entry point: off the main thread it may refresh a remote peer list through refreshIfDue, and
 * on the main thread it only reads the cached list. sample then puts the default peers ahead of a
 * few shuffled candidates. Fetches run under fetchLock, wait for NetEngine to be configured, and
 * record their time so failed attempts are throttled. The fetched list and its timestamps live in
 * shared preferences.
 */
package chat.aster.app

import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import android.os.SystemClock
import org.json.JSONObject

object YggPeers {
    private const val PEERS_URL = "https://yggpeers.fsky.io/api/v1/peers?status=up"
    private const val TTL_MS = 24L * 60 * 60 * 1000
    private const val STALE_MAX_MS = 7L * 24 * 60 * 60 * 1000
    private const val RETRY_MS = 15L * 60 * 1000
    private const val CONFIG_WAIT_MS = 5_000L
    private const val FETCH_BUDGET_MS = 20_000L
    private const val KEY_CACHE = "ygg_peers_cache"
    private const val KEY_CACHE_TS = "ygg_peers_cache_ts"
    private const val KEY_LAST_TRY = "ygg_peers_last_try"
    private const val MAX_REMOTE = 4
    private const val MAX_SNAPSHOT = 12
    private const val MAX_POOL = 24
    private val fetchLock = Any()
    @Volatile private var legacyPurged = false

    /**
     * Written by each resolvePeers call: the shuffled candidates that were not picked for the
     * start list.
     */
    @Volatile var spares: List<String> = emptyList()
        private set

    /**
     * Runs once per process, and only after YggStore is unlocked. The flag is set before the
     * removal, so a failed removal is not retried.
     */
    private fun purgeLegacy(ctx: Context) {
        if (legacyPurged || !YggStore.isUnlocked()) return
        legacyPurged = true
        try { YggStore.remove(ctx, KEY_CACHE) } catch (_: Exception) {}
    }

    fun resolvePeers(ctx: Context): List<String> {
        val app = ctx.applicationContext
        // Network refresh only off the main thread; the main thread uses the cache as is.
        val live = if (Looper.myLooper() != Looper.getMainLooper()) refreshIfDue(app) else loadCache(app)
        val (start, rest) = sample(live)
        spares = rest
        return start
    }

    /**
     * With 10 live URIs that pass mainMay, the start list is the defaults plus 4 of them and the
     * other 6 become spares. With no live URIs, up to 12 come from the snapshot instead.
     */
    internal fun sample(live: List<String>): Pair<List<String>, List<String>> {
        val offline = live.isEmpty()
        val pool = (if (offline) YggNode.FSKY_SNAPSHOT else live)
            .filter { EphPeers.mainMay(it) }
            .shuffled()
        val n = if (offline) MAX_SNAPSHOT else MAX_REMOTE
        return merge(YggNode.DEFAULT_PEERS, pool.take(n)) to pool.drop(n)
    }

    fun fullKeyedPool(): List<String> =
        merge(YggNode.DEFAULT_PEERS, YggNode.FSKY_SNAPSHOT)
            .filter { YggNode.isKeyedObfuscated(it) }

    /**
     * Diagnostic summary with ages in whole minutes; any exception turns the whole result into
     * "?".
     */
    fun cacheInfo(ctx: Context): String = try {
        val p = prefs(ctx.applicationContext)
        val now = System.currentTimeMillis()
        val ts = p.getLong(KEY_CACHE_TS, 0L)
        val tried = p.getLong(KEY_LAST_TRY, 0L)
        "baked=${YggNode.DEFAULT_PEERS.size} snapshot=${YggNode.FSKY_SNAPSHOT.size} " +
            "keyed_pool=${fullKeyedPool().size} remote_pool=${loadCache(ctx.applicationContext).size} cache_age=" +
            (if (ts > 0) "${(now - ts) / 60000}m" else "none") +
            " last_fetch_try=" + (if (tried > 0) "${(now - tried) / 60000}m ago" else "never") +
            " fallback_plain=${YggNode.fallbackEngaged}"
    } catch (_: Exception) { "?" }

    // Concatenates both lists, keeping the first URI per endpoint.
    private fun merge(first: List<String>, then: List<String>): List<String> {
        val seen = ArrayList<String>(first.size + then.size)
        for (u in first + then) {
            val key = u.substringBefore('?')
            if (seen.none { it.substringBefore('?') == key }) seen += u
        }
        return seen
    }

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(YggStore.PREFS_NAME, Context.MODE_PRIVATE)

    private fun loadCache(ctx: Context): List<String> = try {
        val p = prefs(ctx)
        val now = System.currentTimeMillis()
        val ts = p.getLong(KEY_CACHE_TS, 0L)
        val age = now - ts
        // A missing timestamp (0) or a clock set backwards falls outside the range, so the cache
        // counts as empty.
        if (age !in 0..<STALE_MAX_MS) emptyList()
        else (p.getString(KEY_CACHE, "") ?: "").split("\n")
            .map { it.trim() }
            .filter { YggNode.isKeyedObfuscated(it) }
    } catch (_: Exception) {
        emptyList()
    }

    private fun refreshIfDue(ctx: Context): List<String> {
        synchronized(fetchLock) {
            purgeLegacy(ctx)
            val cached = loadCache(ctx)
            val p = prefs(ctx)
            val now = System.currentTimeMillis()
            // Fresh means younger than 24 hours. An older cache up to 7 days old is still returned
            // as a fallback.
            val fresh = now - p.getLong(KEY_CACHE_TS, 0L) in 0..<TTL_MS
            if (fresh && cached.isNotEmpty()) return cached
            val triedAge = now - p.getLong(KEY_LAST_TRY, 0L)
            // Failed attempts are throttled to one per 15 minutes. The try time is only stored
            // after the engine is ready, so an engine timeout does not use up a slot.
            if (triedAge in 0..<RETRY_MS) return cached
            if (!awaitEngine()) return cached
            p.edit().putLong(KEY_LAST_TRY, now).apply()
            val fetched = try { fetchRemote() } catch (_: Exception) { emptyList() }
            // An empty or failed fetch leaves the stored list and its timestamp unchanged.
            if (fetched.isEmpty()) return cached
            p.edit().putString(KEY_CACHE, fetched.joinToString("\n")).putLong(KEY_CACHE_TS, now).apply()
            return fetched
        }
    }

    /**
     * Polls every 100 ms for at most CONFIG_WAIT_MS.
     */
    private fun awaitEngine(): Boolean {
        val deadline = SystemClock.uptimeMillis() + CONFIG_WAIT_MS
        while (!NetEngine.configured && SystemClock.uptimeMillis() < deadline) Thread.sleep(100)
        return NetEngine.configured
    }

    /**
     * Keeps only tls, wss and quic entries whose URI passes the keyed check and has at most 200
     * chars. A missing status or is_up field counts as up. Duplicates are dropped, and the rest is
     * shuffled and capped at MAX_POOL.
     */
    private fun fetchRemote(): List<String> {
        val body = String(
            uniffi.aster_ygg.netFetch(PEERS_URL, FETCH_BUDGET_MS.toULong()), Charsets.UTF_8,
        )
        val peers = JSONObject(body).optJSONArray("peers") ?: return emptyList()
        val found = LinkedHashSet<String>()
        for (i in 0 until peers.length()) {
            val o = peers.optJSONObject(i) ?: continue
            if (o.optString("status", "up") != "up") continue
            if (!o.optBoolean("is_up", true)) continue
            val proto = o.optString("protocol", "")
            if (proto != "tls" && proto != "wss" && proto != "quic") continue
            val uri = o.optString("uri", "").trim()
            if (uri.length <= 200 && YggNode.isKeyedObfuscated(uri)) found += uri
        }
        return found.shuffled().take(MAX_POOL)
    }
}
