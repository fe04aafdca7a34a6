package chat.aster.app

import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest

/**
 * The native update engine: policy over [UpdStore]. It verifies offered manifests, chooses the
 * artifact for this device and drives the chunked download up to a ready install.
 */
class UpdEngine(
    private val store: UpdStore,
    private val dev: UpdDevice,
    /** The trusted key table; null means no offer can be verified. */
    private val keys: NativeRelease.KeyTable?,
) {

    companion object {
        const val E_BADCHUNK = "bad-chunk"
        const val E_BADTABLE = "bad-table"
        const val E_HASH = "hash"
        const val E_INCOMPLETE = "incomplete"
        const val E_NOJOB = "no-job"
        const val E_NOTREADY = "not-ready"
        const val E_SIGNER = "signer"
        const val E_SPACE = "space"
        const val FAILS_MAX = 3
        const val ST_FAILED = "failed"
    }

    /** One JSON response. Framing at the edge takes its bytes whole. */
    class Reply(val ok: Boolean, val json: String) {
        /**
         * The UTF-8 encoding is made anew on every access.
         */
        val bytes: ByteArray get() = json.toByteArray(Charsets.UTF_8)
    }

    /** Everything install needs, handed over once readiness has been re-decided. */
    class Plan(val file: File, val size: Long, val sha256: String, val version: String)

    /** The floor held by the store. */
    val floor: NativeRelease.Floor get() = store.floor

    /** The current download job, if any. */
    val job: UpdStore.Job? get() = store.job

    /** The current verified manifest. */
    private var manifest: NativeRelease.Manifest? = null
    private var floorId: String? = null

    /** Read the store and re-verify the stored floor document against the stored floor. */
    fun load() {
        store.load()
        // Everything held is reset first, so a failed verification leaves no manifest, floor id or
        // cached table.
        manifest = null
        floorId = null
        cache = null
        val raw = store.floorJson; val rsig = store.floorSig
        // With no key table or no stored documents, nothing is verified and any job is dropped
        // below.
        if (keys != null && raw != null && rsig != null) try {
            val v = NativeRelease.verify(raw, rsig, keys, store.floor.epoch)
            // The stored document counts only if it matches the stored floor exactly.
            if (v.epoch == store.floor.epoch && v.seq == store.floor.seq &&
                MessageDigest.isEqual(v.digest, store.floor.hash)
            ) {
                manifest = v.manifest; floorId = NativeRelease.hex(v.id)
            }
        } catch (_: NativeRelease.Refused) {}
        // A job without a verified manifest beside it is dropped.
        if (manifest == null && store.job != null) store.cancelJob()
    }

    private fun currentTarget() =
        NativeRelease.Target(dev.appId, dev.abis, dev.installedCode())

    private fun err(code: String) = Reply(false, Jo.err(code))

    /** Free space demanded before a download starts: two and a half times the artifact size. */
    private fun need(size: Long): Long = size * 5 / 2

    /* ---------- offer ---------- */

    /** Verifies an offered manifest and, if it is accepted, evaluates it for this device. */
    fun offer(body: ByteArray): Reply {
        val (doc, sig) = NetFrames.parseOffer(body) ?: return err("invalid")
        val table = keys ?: return err("sig")
        val held = store.floor
        val (v, order) = try {
            NativeRelease.offer(doc, sig, table, held)
        } catch (e: NativeRelease.Refused) {
            return err(e.code)
        }
        when (order) {
            NativeRelease.O_CONFLICT -> { store.addConflict(); return err(order) }
            // The same floor is adopted only when no manifest is held yet.
            NativeRelease.O_SAME -> if (manifest == null) adopt(v, held, doc, sig)
            NativeRelease.O_OLDER -> return err(order)
            // Any newer order moves the floor.
            else -> adopt(v, NativeRelease.Floor.of(v), doc, sig)
        }
        // Every accepted order ends here, so a "same" offer re-evaluates the manifest already
        // held.
        return evaluate(currentTarget())
    }

    /** Persists the floor with its documents and holds the verified manifest. */
    private fun adopt(v: NativeRelease.Verified, floor: NativeRelease.Floor, doc: ByteArray, sig: ByteArray) {
        store.saveFloor(floor, doc, sig)
        manifest = v.manifest; floorId = NativeRelease.hex(v.id)
    }

    /** Selects the artifact, then checks the SDK level and the installed signer. */
    private fun choose(m: NativeRelease.Manifest, t: NativeRelease.Target): NativeRelease.Pick {
        val p = NativeRelease.select(m, t)
        val a = p.artifact ?: return p
        // An artifact built for a higher SDK than the device has is reported as "nomatch".
        if (a.minSdk > dev.sdkInt) return NativeRelease.Pick(null, NativeRelease.V_NOMATCH)
        val signer = dev.installedSigner()
        // When the installed signer cannot be read, the pick is refused as "signer".
        return if (signer != null && NativeRelease.androidSignerOk(a, dev.sdkInt, signer)) p
               else NativeRelease.Pick(null, E_SIGNER)
    }

    /* ---------- evaluate ---------- */

    private fun sameCollection(j: UpdStore.Job, a: NativeRelease.Artifact) =
        j.file == a.sha256 && j.table == a.table && j.chunk == a.chunk && j.size == a.size

    private fun evaluate(t: NativeRelease.Target): Reply {
        val m = manifest ?: return err(NativeRelease.V_NOMATCH)
        val pick = choose(m, t)
        val a = pick.artifact
        if (a == null) {
            store.cancelJob()
            // A pick without an artifact carries the verdict that becomes the error code.
            return err(pick.verdict!!)
        }
        val floor = store.floor
        val j0 = store.job
        if (j0 != null && sameCollection(j0, a)) {
            // The same artifact keeps its job, reseated to the current floor.
            val j = if (j0.epoch == floor.epoch && j0.seq == floor.seq) j0
                    else j0.with(epoch = floor.epoch, seq = floor.seq).also { store.setJob(it) }
            return descriptor(m, t, a, j.state)
        }
        // A different artifact: the old job is dropped.
        store.cancelJob(); cache = null
        // An artifact that has failed FAILS_MAX times is not downloaded again.
        if ((store.fails[a.sha256] ?: 0) >= FAILS_MAX)
            // The artifact is still described, with state "failed", but no job is started for it.
            return descriptor(m, t, a, ST_FAILED)
        // need() multiplies before dividing, so a 40,000,000-byte artifact demands 100,000,000
        // free bytes and a 3-byte one demands 7.
        if (dev.freeBytes() < need(a.size)) return err(E_SPACE)
        // The new job records the floor it was started under.
        return descriptor(m, t, a, store.startJob(a, floor.epoch, floor.seq).state)
    }

    private fun descriptor(
        m: NativeRelease.Manifest, t: NativeRelease.Target, a: NativeRelease.Artifact, state: String,
    ): Reply {
        val o = progress(artifact(summary(m, t), a).put("state", state), a.nchunks)
        o.put("fails", store.fails[a.sha256] ?: 0)
        return Reply(true, o.toString())
    }

    private fun summary(m: NativeRelease.Manifest, t: NativeRelease.Target): Jo {
        val f = store.floor
        return Jo()
            .put("epoch", f.epoch).put("seq", f.seq).put("id", floorId)
            .put("product", m.product).put("urgency", m.urgency)
            .put("rollout_h", m.rolloutH).put("created", m.created).put("expires", m.expires)
            .put("expired", m.isExpired(dev.nowUnix()))
            .put("outdated", NativeRelease.isOutdated(m, t))
            .put("notes", Jo().put("ru", m.notesRu).put("en", m.notesEn))
    }

    private fun artifact(base: Jo, a: NativeRelease.Artifact): Jo = base
        .put("version", a.version).put("code", a.code).put("abi", a.abi)
        .put("size", a.size).put("chunk", a.chunk).put("nchunks", a.nchunks)
        .put("file", a.sha256).put("table", a.table).put("name", a.name)
        .put("need", need(a.size))

    private fun progress(base: Jo, total: Int): Jo {
        val j = store.job
        // Without a job, "have" is an empty string rather than an encoded bitmap.
        return base.put("have", if (j != null) NetFrames.b64enc(store.have()) else "")
            .put("got", store.got()).put("total", total)
    }

    private fun haveJson(): Reply {
        return Reply(true, progress(Jo(), store.job?.nchunks ?: 0).toString())
    }

    /* ---------- table / put / flush ---------- */

    fun table(body: ByteArray): Reply {
        val j = store.job ?: return err(E_NOJOB)
        if (j.state != UpdStore.ST_TABLE) {
            // A job that already holds its table accepts only the identical table again.
            val have = tableOf(j)
            // Resending the identical table is answered with progress; any other table is refused.
            return if (have != null && have.contentEquals(body)) haveJson() else err(E_BADTABLE)
        }
        if (!NativeRelease.tableOk(j.nchunks, j.table, body)) return err(E_BADTABLE)
        store.saveTable(j, body)
        // The table is copied, so later changes to the caller's buffer cannot alter the cached
        // table.
        cache = j.file to body.copyOf()
        return haveJson()
    }

    /** The last table loaded, keyed by the file hash of the job it serves. */
    private var cache: Pair<String, ByteArray>? = null

    private fun tableOf(j: UpdStore.Job): ByteArray? {
        val c = cache
        // The cache key is the job's file hash, so a new job never reads the previous job's table.
        if (c != null && c.first == j.file) return c.second
        val t = store.loadTable(j) ?: return null
        cache = j.file to t
        return t
    }

    fun put(body: ByteArray): Reply {
        val j0 = store.job ?: return err(E_NOJOB)
        // No chunk is accepted before the table.
        if (j0.state == UpdStore.ST_TABLE) return err(E_NOJOB)
        val i = NetFrames.putIndex(body) ?: return err(E_BADCHUNK)
        val span = NativeRelease.chunkSpan(j0.size, j0.chunk, j0.nchunks, i)
            ?: return err(E_BADCHUNK)
        val t = tableOf(j0) ?: run {
            // The table is gone: the job goes back to waiting for it.
            store.setJob(j0.with(state = UpdStore.ST_TABLE))
            return err(E_NOJOB)
        }
        // The body's first four bytes carry the chunk index read by putIndex; the chunk data is
        // everything after them.
        val off = NetFrames.PUT_HEADER; val len = body.size - off
        if (!NativeRelease.checkChunk(j0.size, j0.chunk, j0.nchunks, t, i, body, off, len))
            return err(E_BADCHUNK)
        val idx = i.toInt()
        // A chunk already held is verified but not written again.
        if (j0.state == UpdStore.ST_DOWNLOAD && !store.has(idx))
            store.writeChunk(j0, idx, span[0], body, off, len)
        return haveJson()
    }

    /* ---------- re-selection ---------- */

    /**
     * Re-selects against the held manifest and demands the artifact of the stored job. Any
     * verdict cancels the job.
     */
    private fun reselect(): NativeRelease.Pick {
        val m = manifest
        val j = store.job
        val stale = NativeRelease.Pick(null, NativeRelease.V_STALE)
        val p = when {
            m == null && j == null -> NativeRelease.Pick(null, null)   // a holding state: not an error
            m == null -> stale                                         // a job with no manifest beside it
            j == null -> { val q = NativeRelease.select(m, currentTarget())
                              // With no job, "nomatch" is reported as stale; every other verdict
                              // from select passes through unchanged.
                              if (q.verdict == NativeRelease.V_NOMATCH) stale else NativeRelease.Pick(null, q.verdict) }
            else -> { val q = NativeRelease.recheck(m, currentTarget(), j.file)
                      // A recheck that names a different collection from the job's own is treated
                      // as stale.
                      if (q.artifact == null || sameCollection(j, q.artifact)) q else stale }
        }
        // A null verdict leaves the job alone; this covers the holding state where neither a
        // manifest nor a job exists.
        if (p.verdict != null) { store.cancelJob(); cache = null }
        return p
    }

    /* ---------- batches ---------- */

    fun flush() = store.flush()
    val batchOpen: Boolean get() = store.batchOpen

    /* ---------- finish ---------- */

    fun finish(): Reply {
        store.flush()
        // The pick is re-decided first, so a job whose manifest or device target has changed is
        // cancelled before any rescan.
        val p = reselect(); p.verdict?.let { return err(it) }
        val j0 = store.job ?: return err(E_NOJOB)
        // A job exists past the check above, so p came from the recheck branch of reselect.
        val a = p.artifact!!
        // A ready job answers again without a rescan.
        if (j0.state == UpdStore.ST_READY) return readyReply(j0)
        // Only a download job with every chunk counted may be scanned; a table-state job is also
        // incomplete.
        if (j0.state != UpdStore.ST_DOWNLOAD || store.got() < j0.nchunks) return err(E_INCOMPLETE)
        val t = tableOf(j0) ?: run {
            store.setJob(j0.with(state = UpdStore.ST_TABLE))
            return err(E_INCOMPLETE)
        }
        val bad = scan(j0, t) ?: run {
            // Every chunk passed but the whole-file digest did not: the artifact is counted
            // failed up to the limit.
            store.addFail(j0.file, FAILS_MAX); store.cancelJob(); cache = null
            return err(E_HASH)
        }
        // The job stays in download, so put accepts and writes the cleared chunks again.
        if (bad.isNotEmpty()) { store.clearBits(j0, bad); return err(E_HASH) }  // retryable: the bad chunks are fetched again
        // An archive the device rejects is counted failed up to the limit as well.
        dev.archiveCheck(store.apk(j0.file), a)?.let {
            store.addFail(j0.file, FAILS_MAX); store.cancelJob(); cache = null
            return err(it)
        }
        val j = j0.with(state = UpdStore.ST_READY); store.setJob(j)
        return readyReply(j)
    }

    private fun readyReply(j: UpdStore.Job) =
        Reply(true, Jo().put("ready", true).put("version", j.version).put("code", j.code)
            .put("file", j.file).put("size", j.size).toString())

    /**
     * Rescans the assembled file. Returns the chunks that fail their table entry, or null when
     * every chunk passes but the whole-file digest does not match.
     */
    private fun scan(j: UpdStore.Job, table: ByteArray): List<Int>? {
        val apk = store.apk(j.file)
        // A file longer than the artifact is cut back to its size before hashing.
        if (apk.length() > j.size) RandomAccessFile(apk, "rw").use { it.setLength(j.size) }
        val whole = MessageDigest.getInstance("SHA-256")
        val bad = ArrayList<Int>()
        apk.inputStream().buffered(262144).use { inp ->
            val buf = ByteArray(j.chunk)
            for (i in 0 until j.nchunks) {
                // i is always below nchunks here, so chunkSpan is expected to return a span.
                val span = NativeRelease.chunkSpan(j.size, j.chunk, j.nchunks, i.toLong())!!
                var off = 0
                while (off < span[1].toInt()) {
                    val r = inp.read(buf, off, span[1].toInt() - off)
                    if (r < 0) break
                    off += r
                }
                // A short read ends the scan; chunks past this point are never hashed.
                if (off < span[1].toInt()) {
                    // The file ends early: every chunk from here on is bad.
                    for (k in i until j.nchunks) bad.add(k)
                    return bad
                }
                whole.update(buf, 0, off)
                if (!NativeRelease.checkChunk(j.size, j.chunk, j.nchunks, table, i.toLong(), buf, 0, off))
                    bad.add(i)
            }
        }
        if (bad.isNotEmpty()) return bad
        // With no bad chunk, the whole-file digest decides.
        return if (NativeRelease.hex(whole.digest()) == j.file) bad else null
    }

    /* ---------- install ---------- */

    /** Rescans the held chunks, clears the bad ones and reopens the download. */
    fun demote() {
        store.flush()
        val j = store.job ?: return
        // Without a table, the chunks cannot be checked, so the job is dropped without counting a
        // failure.
        val t = tableOf(j) ?: run { store.cancelJob(); return }   // unprovable is not bad
        // A scan that finds every chunk good but the digest wrong marks the artifact failed at the
        // limit at once.
        val bad = scan(j, t) ?: run { store.addFail(j.file, FAILS_MAX); store.cancelJob(); cache = null; return }
        store.clearBits(j, bad)
        // Demotion always reopens the download, even when no chunk was bad.
        store.setJob(j.with(state = UpdStore.ST_DOWNLOAD))
    }

    /** Returns a [Plan] when the job is ready, otherwise an error [Reply]. */
    fun installPlan(): Any {
        store.flush()
        val p = reselect(); p.verdict?.let { return err(it) }
        val j = store.job
        if (j == null || j.state != UpdStore.ST_READY) return err(E_NOTREADY)
        return Plan(store.apk(j.file), j.size, j.file, j.version)
    }

    /** One failure, counted against the one artifact it names. */
    fun noteInstallFailure(sha: String) {
        // A hash that is neither the current job's file nor already in the fail map is ignored.
        if (store.job?.file == sha || store.fails.containsKey(sha)) store.addFail(sha, 1)
    }

    /* ---------- the remaining commands ---------- */

    fun clear(): Reply { store.cancelJob(); cache = null; return Reply(true, "{\"ok\":true}") }

    fun wipe() {
        store.wipe(); manifest = null; floorId = null; cache = null
    }

    /**
     * `PACKAGE_REPLACED`: a job whose code is already installed or surpassed is dropped.
     */
    fun onPackageReplaced() {
        val j = store.job ?: return
        // The job is dropped when the installed code equals or exceeds the job's code.
        if (dev.installedCode() >= j.code) { store.cancelJob(); cache = null }
    }

    fun status(extra: Map<String, Any?>): Reply {
        val f = store.floor
        val t = currentTarget()
        val o = Jo().put("code", t.versionCode).put("abis", dev.abis).put("sdk", dev.sdkInt)
        extra.forEach { (k, v) -> o.put(k, v) }
        o.put("floor", Jo().put("epoch", f.epoch).put("seq", f.seq).put("id", floorId))
        val m = manifest
        o.put("manifest", if (m == null) null else {
            val p = choose(m, t)
            if (p.artifact == null) summary(m, t).put("verdict", p.verdict)
            else summary(m, t).put("verdict", if ((store.fails[p.artifact.sha256] ?: 0) >= FAILS_MAX) "failed" else null)
                .let { artifact(it, p.artifact) }
        })
        val j = store.job
        o.put("job", if (j == null) null else
            progress(Jo().put("file", j.file).put("version", j.version).put("code", j.code)
                .put("abi", j.abi).put("size", j.size).put("chunk", j.chunk)
                .put("nchunks", j.nchunks).put("table", j.table).put("state", j.state),
                j.nchunks).put("epoch", j.epoch).put("seq", j.seq))
        // The fail map is copied into the reply object.
        o.put("fails", LinkedHashMap(store.fails))
        o.put("conflicts", store.conflicts)
        return Reply(true, o.toString())
    }
}
