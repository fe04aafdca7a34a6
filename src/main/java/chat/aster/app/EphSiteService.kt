/*
 * Holds short-lived site tickets and the visits opened from them, serving callers that run under
 * the same uid through a raw binder protocol. stash() stores a ticket under a random hex token and
 * warms its entry in the background. TX_TICKET reads a stash entry without removing it, and
 * TX_OPEN consumes the token and opens a visit through siteOpen, tying it to the caller's binder
 * with a death link. TX_FETCH runs requests on an open visit, and TX_CLOSE or the owner's death
 * ends it. The stash, owner links and ygg visit set live in the companion, so every service
 * instance shares them, and onDestroy clears them all.
 */
package chat.aster.app

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import android.os.ParcelFileDescriptor
import android.os.Parcelable
import java.io.IOException
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import uniffi.aster_ygg.SiteHeader
import uniffi.aster_ygg.siteClose
import uniffi.aster_ygg.siteCloseAll
import uniffi.aster_ygg.siteFetch
import uniffi.aster_ygg.siteLive
import uniffi.aster_ygg.siteOpen
import uniffi.aster_ygg.sitePrepare

/**
 * Bound service that opens and fetches site visits from stashed tickets.
 * Callers hold only tokens and visit ids; a visit is closed when the binder
 * of its owner dies.
 *
 * Entry-kind routing lives in [EphSitePolicy] and the yggdrasil node
 * lifecycle in [EphNode].
 */
class EphSiteService : Service() {

    companion object {
        const val DESCRIPTOR = "chat.aster.app.EphSite"
        const val EPH_WAIT_MS = 10_000L
        /**
         * Codes dispatched in onTransact; each reads its own parcel layout in a fixed order.
         */
        const val TX_TICKET = 1
        const val TX_OPEN = 2
        const val TX_FETCH = 3
        const val TX_CLOSE = 4

        /** A ticket held briefly between inspect (TX_TICKET) and open. */
        class Stashed(
            val ticket: String, val pin: ByteArray,
            val avoid: List<String>, val owner: String,
            val at: Long = System.currentTimeMillis(),
        ) {
            /**
             * An entry expires only when more than 120000 ms have passed since it was created, so
             * one exactly 120000 ms old is still valid.
             */
            fun expired() = System.currentTimeMillis() - at > STASH_TTL_MS
        }
        private val stash = ConcurrentHashMap<String, Stashed>()
        const val STASH_TTL_MS = 120_000L
        /**
         * stash() evicts until fewer than 4 entries remain before it inserts, so the map holds at
         * most 4 after each call.
         */
        const val STASH_MAX = 4

        /** Stashes a ticket under a fresh random token and starts warming
         *  its entry; returns the token. */
        @Throws(IOException::class)
        fun stash(ticket: String, pin: ByteArray, avoid: List<String>, owner: String): String {
            // Expired entries go first, so live ones are evicted only when still needed.
            stash.entries.removeAll { it.value.expired() }
            // ConcurrentHashMap iteration does not follow insertion order, so the evicted entry is
            // arbitrary rather than the oldest.
            while (stash.size >= STASH_MAX) stash.keys.firstOrNull()?.let { stash.remove(it) }
            val b = ByteArray(16).also { SecureRandom().nextBytes(it) }
            // "%02x" on a Byte adds 256 to negatives, so 16 bytes give exactly 32 lowercase hex
            // characters (-1 becomes "ff").
            val tok = b.joinToString("") { "%02x".format(it) }
            stash[tok] = Stashed(ticket, pin, avoid, owner)
            // Warming is queued after the entry is stored, and the token is returned without
            // waiting for it.
            prepare(ticket, pin, avoid)
            return tok
        }

        /** Warms the entry in the background via sitePrepare. */
        private fun prepare(ticket: String, pin: ByteArray, avoid: List<String>) {
            // With no configured engine nothing is warmed; a later open reports "engine".
            if (!NetEngine.configured) return
            // The single-thread executor runs warms one at a time, in submission order.
            warm.execute {
                try {
                    if (EphSitePolicy.entryIsYgg(ticket)) EphNode.ensureReady(EPH_WAIT_MS)
                    sitePrepare(ticket, pin, avoid, mode())
                } catch (_: Throwable) { /* best-effort */ }
            }
        }

        private val warm: ExecutorService =
            Executors.newSingleThreadExecutor { r ->
                Thread(r, "aster-site-warm").apply { isDaemon = true }
            }

        /**
         * Each large fetch body gets its own writer thread, which blocks until the reader drains
         * the pipe.
         */
        private val pump: ExecutorService = Executors.newCachedThreadPool { r ->
            Thread(r, "aster-site-pipe").apply { isDaemon = true }
        }
        const val OPEN_BUDGET_MS = 45_000uL
        const val FETCH_BUDGET_MS = 60_000uL
        /** Bodies larger than this go through a pipe instead of the parcel. */
        const val INLINE_MAX = 64 * 1024

        /** The transport mode Site takes from settings. */
        fun mode(): String {
            val c = NetEngine.cfg
            // Ygg disabled gives "clearnet" whatever yggOnly says; enabled with yggOnly gives
            // "ygg"; otherwise "auto".
            return when { !c.yggEnabled -> "clearnet"; c.yggOnly -> "ygg"; else -> "auto" }
        }

        /** visit id → death link to the owner binder. */
        private val owners = ConcurrentHashMap<Long, Pair<IBinder.DeathRecipient, IBinder?>>()

        /** Visits opened over the yggdrasil network. */
        private val yggVisits = ConcurrentHashMap.newKeySet<Long>()

        /** Number of open yggdrasil visits, or 0 when Site reports no live
         *  visits. */
        fun liveYgg(): Int =
            if (yggVisits.isEmpty()) 0
            else try { if (siteLive() != 0u) yggVisits.size else 0 } catch (_: Throwable) { 0 }

        /** Drops all owners, stashes and visits and closes every site. */
        fun closeAll() {
            // Owners are dropped from the map, then siteCloseAll ends every visit in one call.
            owners.clear(); stash.clear(); yggVisits.clear()
            try { siteCloseAll() } catch (_: Throwable) {}
        }
    }

    override fun onBind(intent: Intent?): IBinder = binder
    override fun onDestroy() {
        closeAll()
        super.onDestroy()
    }

    /**
     * The reply is a visit id (0 on failure), a host, and an error string that is empty on
     * success: "ticket", "engine", Site's own error, or "closed".
     */
    private fun open(d: Parcel, r: Parcel) {
        val lookup = d.readString().orEmpty()
        // The token is removed before the expiry check, so it is single-use even when expired or
        // when the open fails.
        val st = stash.remove(lookup)?.takeIf { !it.expired() }
        val remember = d.readInt() != 0
        val owner = d.readStrongBinder()
        if (st == null) {
            r.writeLong(0L); r.writeString(""); r.writeString("ticket"); return
        }
        val ticket = st.ticket; val pin = st.pin; val avoid = st.avoid
        if (!NetEngine.configured) { r.writeLong(0L); r.writeString(""); r.writeString("engine"); return }
        val wantsYgg = EphSitePolicy.entryIsYgg(ticket)
        if (wantsYgg) EphNode.ensureReady(EPH_WAIT_MS)
        val o = try {
            siteOpen(
                ticket,
                pin,
                avoid,
                mode(),
                remember,
                OPEN_BUDGET_MS,
            )
        } catch (_: Throwable) {
            null
        }
        // A null result means siteOpen threw, and it is reported as "engine".
        if (o == null || o.err.isNotEmpty()) {
            r.writeLong(0L); r.writeString(""); r.writeString(o?.err ?: "engine"); return
        }
        val id = o.id.toLong()
        try {
            val dr = IBinder.DeathRecipient { closeVisit(id) }
            // With no owner binder no death link is made, and the visit lasts until TX_CLOSE or
            // closeAll.
            owner?.linkToDeath(dr, 0)
            owners[id] = dr to owner
            if (wantsYgg) yggVisits.add(id)
        } catch (_: Throwable) {
            // linkToDeath throws when the owner has already died; the visit opened for it is then
            // closed.
            closeVisit(id); r.writeLong(0L); r.writeString(""); r.writeString("closed"); return
        }
        r.writeLong(id); r.writeString(o.host); r.writeString("")
    }

    /**
     * The request is read as id, method, path, a flat name/value array and a nav flag. An odd
     * trailing element is dropped: 5 entries give 2 headers.
     */
    private fun fetch(d: Parcel, r: Parcel) {
        val id = d.readLong(); val method = d.readString().orEmpty()
        val path = d.readString().orEmpty()
        val headers = d.createStringArray() ?: emptyArray()
        val nav = d.readInt() != 0
        val hs = (0 until headers.size / 2).map {
            SiteHeader(headers[it * 2], headers[it * 2 + 1])
        }
        EphNode.touch()
        val resp = try { siteFetch(id.toULong(), method, path, hs, null, nav, FETCH_BUDGET_MS) } catch (_: Throwable) { null }
        if (resp == null || resp.err.isNotEmpty()) {
            // A failure reply holds only the error string.
            r.writeString(resp?.err ?: "engine"); return
        }
        // An empty error string marks success.
        r.writeString("")
        r.writeInt(resp.status.toInt())
        r.writeString(resp.reason); r.writeString(resp.mime); r.writeString(resp.charset)
        r.writeStringArray(resp.headers.flatMap { listOf(it.name, it.value) }.toTypedArray())
        val body = resp.body
        // A body of up to 65536 bytes goes inline after flag 0. A larger one gets flag 1 and the
        // read end of a pipe.
        if (body.size <= INLINE_MAX) {
            r.writeInt(0); r.writeByteArray(body)
        } else {
            val pipe = ParcelFileDescriptor.createPipe()
            // PARCELABLE_WRITE_RETURN_VALUE closes this side's copy of the read end once it is
            // written.
            r.writeInt(1); pipe[0].writeToParcel(r, Parcelable.PARCELABLE_WRITE_RETURN_VALUE)
            // The pipe buffer is small and the caller drains it only after the reply arrives, so
            // writing on the binder thread would block.
            pump.execute {
                try {
                    // Closing the write end gives the reader end-of-file; failures, such as the
                    // reader closing early, are dropped.
                    ParcelFileDescriptor.AutoCloseOutputStream(pipe[1]).use { it.write(body) }
                } catch (_: Throwable) {}
            }
        }
    }

    private fun close(id: Long) = closeVisit(id)

    /** Removes the owner's death link, then closes the visit. */
    private fun closeVisit(id: Long) {
        // Each step tolerates an id that is already removed, because death and TX_CLOSE can both
        // reach here.
        yggVisits.remove(id)
        owners.remove(id)?.let { (dr, owner) ->
            try { owner?.unlinkToDeath(dr, 0) } catch (_: Throwable) {}
        }
        try { siteClose(id.toULong()) } catch (_: Throwable) {}
    }

    private val binder: Binder = object : Binder() {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            // The interface query is answered before the uid check.
            if (code == INTERFACE_TRANSACTION) { reply?.writeString(DESCRIPTOR); return true }
            // Only callers running under this app's uid are served.
            if (Binder.getCallingUid() != android.os.Process.myUid()) return false
            data.enforceInterface(DESCRIPTOR)
            // Calls made without a reply parcel are rejected.
            val r = reply ?: return false
            when (code) {
                TX_TICKET -> r.apply {
                    // Expired or unknown tokens give two empty strings.
                    val s = stash[data.readString().orEmpty()]?.takeIf { !it.expired() }
                    writeString(s?.ticket ?: ""); writeString(s?.owner ?: "")
                }
                TX_OPEN -> open(data, r)
                TX_FETCH -> fetch(data, r)
                TX_CLOSE -> close(data.readLong())
                else -> return super.onTransact(code, data, reply, flags)
            }
            return true
        }
    }
}
