package chat.aster.app

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.security.MessageDigest

// The updater's durable state: the signed floor, the current download job, its
// chunk bitmap, and the conflict and failure counters. Files are replaced
// atomically, so a process killed at any line leaves either the old or the new
// version of each, and load() repairs a job whose files did not all survive.
//
// Nothing here decides whether a release is acceptable; it only stores.
//
// There is no lock: callers must serialize access to the store.
class UpdStore(
    val dir: File,
    private val minEpoch: Int,
    private val clock: () -> Long = { System.nanoTime() / 1_000_000L },
    private val fsync: (RandomAccessFile, String) -> Unit = { f, _ -> f.fd.sync() },
    // A rename is durable only once the directory is. Called with the store
    // directory after every atomic write.
    private val syncDir: (File) -> Unit,
) {
    class Job(
        val file: String,
        val table: String,
        val size: Long,
        val chunk: Int,
        val nchunks: Int,
        val version: String,
        val code: Long,
        val abi: String,
        val name: String?,
        val epoch: Int,
        val seq: Long,
        // table | download | ready
        val state: String,
    ) {
        fun with(epoch: Int = this.epoch, seq: Long = this.seq, state: String = this.state): Job =
            Job(file, table, size, chunk, nchunks, version, code, abi, name, epoch, seq, state)
    }

    var floor: NativeRelease.Floor = NativeRelease.Floor.initial(minEpoch)
        private set
    var floorJson: ByteArray? = null
        private set
    var floorSig: ByteArray? = null
        private set
    var job: Job? = null
        private set
    var bitmap: ByteArray = ByteArray(0)
        private set
    var conflicts: Long = 0L
        private set

    // Failure counts per file, bounded. Insertion-ordered so the bound drops the
    // oldest entry, not an arbitrary one.
    val fails: Map<String, Int> get() = failCounts
    private val failCounts = LinkedHashMap<String, Int>()

    // Chunk writes go straight to the apk, but they are fsync'd and marked in the
    // bitmap as a batch: when BATCH_MAX chunks are queued or BATCH_MS has passed.
    private val batch = ArrayList<Int>(BATCH_MAX)
    private var batchFile: RandomAccessFile? = null
    private var batchAt = 0L

    val batchOpen: Boolean get() = batch.isNotEmpty()

    private val floorFile get() = File(dir, FLOOR)
    private val stateFile get() = File(dir, STATE)
    fun apk(sha: String) = File(dir, "$sha.apk")
    private fun bmp(sha: String) = File(dir, "$sha.bmp")
    private fun tbl(sha: String) = File(dir, "$sha.tbl")

    /**
     * Replays the store from disk, in order:
     *   1. floor.bin,
     *   2. state.json,
     *   3. the job's files are checked and repaired,
     *   4. every file that does not belong to the surviving job is deleted.
     * A part that fails to load is reset rather than trusted.
     */
    fun load() {
        // Closes any open apk handle and forgets queued chunks, which were never recorded.
        dropBatch()
        // Reset memory before replaying, so nothing from a previous load survives.
        floor = NativeRelease.Floor.initial(minEpoch)
        floorJson = null
        floorSig = null
        job = null
        bitmap = ByteArray(0)
        conflicts = 0
        failCounts.clear()
        // Without a directory the store stays empty.
        if (!dir.isDirectory) return
        try { loadFloor() } catch (e: Exception) {
            // Do not trust anything beside a floor proven by this load.
            floor = NativeRelease.Floor.initial(minEpoch)
            floorJson = null
            floorSig = null
        }
        try { loadState() } catch (e: Exception) {
            job = null
            conflicts = 0
            failCounts.clear()
        }
        // If the repair throws, the job is dropped and its files fall to the sweep below.
        job?.let { j -> try { repairJob(j) } catch (e: Exception) { job = null } }
        // Sweep last, from what survived the repair, so the live job's files are kept.
        val keep = mutableSetOf(FLOOR, STATE)
        job?.let { j -> keep.addAll(listOf("${j.file}.apk", "${j.file}.bmp", "${j.file}.tbl")) }
        // This also removes leftover .tmp files and files of jobs that failed to load or repair.
        dir.listFiles()?.forEach { if (it.name !in keep) it.delete() }
    }

    /**
     * Reads floor.bin: magic, epoch, seq, the 64-byte hash, then the index JSON
     * and its signature, each length-prefixed.
     */
    private fun loadFloor() {
        val f = floorFile
        if (!f.isFile) return
        DataInputStream(f.inputStream().buffered()).use { i ->
            val magic = ByteArray(4).also { i.readFully(it) }
            if (!magic.contentEquals(MAGIC)) throw IOException("magic")
            val epoch = i.readUnsignedByte()
            val seq = i.readLong()
            val hash = ByteArray(64).also { i.readFully(it) }
            val jLen = i.readInt()
            if (jLen !in 0..NativeRelease.MAX_JSON_LEN) throw IOException("json len")
            val json = ByteArray(jLen).also { i.readFully(it) }
            val sLen = i.readInt()
            if (sLen !in 0..NativeRelease.MAX_SIG_LEN) throw IOException("sig len")
            val sig = ByteArray(sLen).also { i.readFully(it) }
            // epoch must fit the single byte it is written as and cannot be 0. seq stays below
            // 2^53, the range a double holds exactly.
            if (epoch !in 1..255 || seq !in 0L until (1L shl 53)) throw IOException("rank")
            floor = NativeRelease.Floor(epoch, seq, hash)
            // The cached index bytes are believed only when the floor's hash is the
            // hash of those same bytes. A floor without them is still valid, but
            // cannot replay an index.
            if (jLen > 0 && MessageDigest.isEqual(NativeRelease.sha512(json), hash)) {
                floorJson = json
                floorSig = sig
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun loadState() {
        val f = stateFile
        if (!f.isFile) return
        val r = StrictJson.parse(f.readBytes()) as Map<String, Any?>
        // A missing or non-integer count reads as 0.
        conflicts = r["conflicts"].num() ?: 0
        (r["fails"] as? Map<String, Any?>)?.forEach { (k, v) ->
            v.num()?.let { failCounts[k] = it.toInt() }
        }
        val j = r["job"] as? Map<String, Any?> ?: return
        val b = NativeRelease.unhex(j["file"] as String) ?: throw IllegalArgumentException()
        require(b.size == 32)
        require(NativeRelease.unhex(j["table"] as String)?.size == 32)
        val size = j["size"].num()!!
        val chunk = j["chunk"].num()!!.toInt()
        val n = j["nchunks"].num()!!.toInt()
        require(chunk in NativeRelease.CHUNK_MIN..NativeRelease.CHUNK_MAX)
        require(size in 1..NativeRelease.MAX_ARTIFACT_SIZE)
        // The chunk count must be exactly what size and chunk imply.
        require(n.toLong() == (chunk + size - 1) / chunk)
        val state = j["state"] as String
        require(state == ST_TABLE || state == ST_DOWNLOAD || state == ST_READY)
        job = Job(
            file = j["file"] as String,
            table = j["table"] as String,
            size = size,
            chunk = chunk,
            nchunks = n,
            version = j["version"] as String,
            code = j["code"].num()!!,
            abi = j["abi"] as String,
            name = j["name"] as String?,
            epoch = j["epoch"].num()!!.toInt(),
            seq = j["seq"].num()!!,
            state = state,
        )
    }

    // JSON numbers are kept as raw text and parsed as Long, so large integers do
    // not pass through a double and lose precision.
    private fun Any?.num(): Long? { val v = this as? StrictJson.Num ?: return null; return v.raw.toLongOrNull() }

    // Check the job's files after a restart and fall back to the earliest state
    // whose files are intact.
    private fun repairJob(j: Job) {
        // One bit per chunk, rounded up. For example, 17 chunks need 3 bytes.
        val want = (j.nchunks + 7) / 8
        var bits = bmp(j.file)
            .takeIf { it.isFile && it.length() == want.toLong() }
            ?.readBytes()
            ?: ByteArray(want)
        val tableFile = tbl(j.file)
        var haveTable = tableFile.isFile
            && NativeRelease.tableOk(j.nchunks, j.table, tableFile.readBytes())
        var state = j.state
        val haveApk = apk(j.file).isFile

        // table < download < ready: a later state without its predecessor means the
        // predecessor file did not survive.
        if (!haveTable || !haveApk) {
            state = ST_TABLE
            bits = ByteArray(want)
        }
        if (state == ST_READY) {
            val a = apk(j.file)
            // Ready needs the apk at full length and every one of the nchunks bits set. Otherwise
            // the job drops back to download, keeping its bits.
            if (a.length() != j.size || popcount(bits, j.nchunks) != j.nchunks) {
                state = ST_DOWNLOAD
            }
        }
        // Keep the repair durable, not just visible in memory: recreate a missing
        // apk and rewrite a bitmap that was missing, the wrong size or reset.
        val apkFile = apk(j.file)
        // Recreates an empty apk, so later chunk writes have a file to seek into.
        if (!apkFile.isFile) RandomAccessFile(apkFile, "rw").use { it.setLength(0) }
        // A missing table or apk also zeroed the bits above, so the zeroed bitmap must reach disk too.
        if (!bmp(j.file).isFile || bmp(j.file).length() != want.toLong() || !haveTable || !haveApk) {
            writeAtomic(bmp(j.file), bits)
        }
        bitmap = bits
        // The state is rewritten only when the repair changed it.
        if (state != j.state) persist(j.with(state = state)) else job = j
    }

    // ---- the floor ---------------------------------------------------------

    fun saveFloor(f: NativeRelease.Floor, json: ByteArray, sig: ByteArray) {
        // The fixed fields take 85 bytes (4+1+8+64+4+4), so 96 covers them.
        val out = ByteArrayOutputStream(96 + json.size + sig.size)
        DataOutputStream(out).use { o ->
            o.write(MAGIC); o.writeByte(f.epoch); o.writeLong(f.seq)
            o.write(f.hash); o.writeInt(json.size); o.write(json)
            o.writeInt(sig.size); o.write(sig)
        }
        writeAtomic(floorFile, out.toByteArray())
        // Copies, so a caller changing its arrays later cannot alter the stored floor.
        floor = NativeRelease.Floor(f.epoch, f.seq, f.hash); floorJson = json.copyOf(); floorSig = sig.copyOf()
    }

    // ---- a job -------------------------------------------------------------

    fun startJob(a: NativeRelease.Artifact, epoch: Int, seq: Long): Job {
        dropBatch()
        // A missing code is stored as 0.
        val j = Job(a.sha256, a.table, a.size, a.chunk, a.nchunks, a.version,
            a.code ?: 0, a.abi, a.name, epoch, seq, ST_TABLE)
        dir.mkdirs()
        val bits = ByteArray((j.nchunks + 7) / 8)
        writeAtomic(bmp(j.file), bits)
        RandomAccessFile(apk(j.file), "rw").use { it.setLength(0) }
        // A table left from an earlier job with the same sha is not reused.
        tbl(j.file).delete()
        // The job's files exist before state.json names it. A crash before this line leaves files
        // that load() treats as strays.
        persist(j)
        bitmap = bits
        return j
    }

    fun setJob(j: Job) = persist(j)

    fun cancelJob() {
        dropBatch()
        val j = job ?: return
        // state.json forgets the job before its files go. A crash in between leaves only orphans,
        // which load() sweeps.
        persist(null)
        bitmap = ByteArray(0)
        listOf(apk(j.file), bmp(j.file), tbl(j.file)).forEach { it.delete() }
    }

    fun loadTable(j: Job): ByteArray? {
        val f = tbl(j.file)
        if (!f.isFile) return null
        return f.readBytes().takeIf { NativeRelease.tableOk(j.nchunks, j.table, it) }
    }

    fun saveTable(j: Job, bytes: ByteArray) {
        writeAtomic(tbl(j.file), bytes)
        persist(j.with(state = ST_DOWNLOAD))
    }

    // ---- what has arrived --------------------------------------------------

    // A queued chunk counts immediately in-process: its bytes are already in the
    // apk as soon as the write returns. Only flushed chunks survive a kill, which
    // is always the safe direction for a download to lose.
    fun has(idx: Int): Boolean =
        (idx ushr 3 < bitmap.size && (bitmap[idx ushr 3].toInt() and (1 shl (idx and 7))) != 0)
            || idx in batch

    // Chunks held: the durable bits within nchunks plus the queued batch.
    fun got(): Int = job?.let { popcount(bitmap, it.nchunks) + batch.size } ?: 0

    // The durable bitmap plus what is only queued in memory.
    fun have(): ByteArray {
        // With no batch this returns the live bitmap itself, not a copy.
        if (batch.isEmpty()) return bitmap
        val out = bitmap.copyOf()
        for (i in batch) setBit(out, i)
        return out
    }

    /** Writes one chunk into the apk; its bit is recorded by the next [flush]. */
    fun writeChunk(j: Job, idx: Int, off: Long, data: ByteArray, dataOff: Int, len: Int) {
        val f = batchFile ?: run {
            // Opened lazily on the first chunk of a batch; that moment starts the batch timer.
            RandomAccessFile(apk(j.file), "rw").also { batchFile = it }.also { batchAt = clock() }
        }
        try {
            f.seek(off)
            f.write(data, dataOff, len)
        } catch (e: IOException) {
            // A failed write discards the whole queued batch. Those chunks were never recorded, so
            // they count as missing again.
            dropBatch(); throw e
        }
        batch.add(idx)
        // The time limit is only checked on a write. A batch older than BATCH_MS waits for the
        // next chunk or an explicit flush().
        if (batch.size >= BATCH_MAX || clock() - batchAt >= BATCH_MS) flush()
    }

    /** Makes the batch durable: fsync the apk, then record its chunks in the bitmap file. */
    fun flush() {
        val f = batchFile ?: return
        try {
            // Returning here still runs the finally, so a batch with no job is dropped rather than
            // kept.
            val j = job ?: return
            if (batch.isEmpty()) return
            // The apk is fsync'd before any bit is written, so a durable bit never marks a chunk
            // whose bytes could still be lost.
            fsync(f, "apk")
            for (i in batch) setBit(bitmap, i)
            // Rewrite only the byte range the batch touched — never the file.
            val lo = batch.min() ushr 3
            RandomAccessFile(bmp(j.file), "rw").use { b ->
                b.seek(lo.toLong()); b.write(bitmap, lo, ((batch.max() ushr 3) - lo) + 1)
                fsync(b, "bmp")
            }
        } finally { dropBatch() }
    }

    private fun dropBatch() {
        batch.clear()
        val f = batchFile ?: return
        batchFile = null
        try { f.close() } catch (e: IOException) {}
    }

    /** Clears the given chunks' bits so they count as missing again. */
    fun clearBits(j: Job, idxs: List<Int>) {
        flush()
        // Flush first so queued chunks become real bits. Otherwise a cleared chunk still in the
        // batch would keep counting through has(), and a later flush could set its bit again.
        for (i in idxs) bitmap[i ushr 3] = (bitmap[i ushr 3].toInt() and (1 shl (i and 7)).inv()).toByte()
        writeAtomic(bmp(j.file), bitmap)
    }

    fun addConflict() {
        conflicts++
        persist(job)
    }

    fun addFail(sha: String, n: Int) {
        val prev = failCounts.remove(sha)
        // Removing and reinserting moves the key to the newest position. The count is capped at
        // 99.
        failCounts[sha] = minOf(99, (prev ?: 0) + n)
        // Bounded, oldest first.
        while (failCounts.size > MAX_FAILS_TRACKED) failCounts.remove(failCounts.keys.first())
        persist(job)
    }

    /**
     * Deletes every file in the store, the directory itself, and resets memory.
     */
    fun wipe() {
        dropBatch()
        dir.listFiles()?.forEach { it.delete() }
        dir.delete()
        floor = NativeRelease.Floor.initial(minEpoch)
        floorJson = null; floorSig = null
        job = null; bitmap = ByteArray(0); conflicts = 0; failCounts.clear()
    }

    // ---- persistence -------------------------------------------------------

    private fun persist(j: Job?) {
        val out = Jo().put("v", 1).put("conflicts", conflicts).put("fails", LinkedHashMap(failCounts))
        out.put("job", j?.let {
            Jo().put("file", it.file).put("table", it.table).put("size", it.size)
                .put("chunk", it.chunk).put("nchunks", it.nchunks).put("version", it.version)
                .put("code", it.code).put("abi", it.abi).put("name", it.name)
                .put("epoch", it.epoch).put("seq", it.seq).put("state", it.state)
        })
        writeAtomic(stateFile, out.toString().toByteArray(Charsets.UTF_8))
        // Memory follows disk: if the write throws, the previous job stays current.
        job = j
    }

    // Write to a temp name, fsync, rename over the target. A reader can therefore
    // never observe a partial file under the target's name, and a crash leaves
    // either the old file or the new one — never a torn one.
    private fun writeAtomic(f: File, data: ByteArray) {
        dir.mkdirs()
        // One fixed temp name per target. A leftover from a crash is removed by load()'s sweep.
        val tmp = File(dir, f.name + ".tmp")
        FileOutputStream(tmp).use { it.write(data); it.flush(); it.fd.sync() }
        // On failure the target keeps its old contents.
        if (!tmp.renameTo(f)) {
            tmp.delete()
            throw IOException("rename ${f.name}")
        }
        // Make the rename durable, not just the bytes it renames: the directory
        // entry pointing at the new file may still be only in the page cache.
        syncDir(dir)
    }

    companion object {
        const val ST_TABLE = "table"
        const val ST_DOWNLOAD = "download"
        const val ST_READY = "ready"

        const val BATCH_MAX = 16
        const val BATCH_MS = 500L
        private const val MAX_FAILS_TRACKED = 8

        private const val FLOOR = "floor.bin"
        private const val STATE = "state.json"
        private val MAGIC = byteArrayOf(0x41, 0x55, 0x46, 0x31) // AUF1

        /**
         * Counts only the first n bits, so padding bits in the last byte never count, and stops at
         * the end of the array. For example, n = 10 reads all of byte 0 and bits 0-1 of byte 1.
         */
        fun popcount(bits: ByteArray, n: Int): Int {
            var c = 0
            for (i in 0 until n) {
                if (i ushr 3 >= bits.size) break
                if ((bits[i ushr 3].toInt() and (1 shl (i and 7))) != 0) c++
            }
            return c
        }

        private fun setBit(bits: ByteArray, i: Int) {
            bits[i ushr 3] = (bits[i ushr 3].toInt() or (1 shl (i and 7))).toByte()
        }
    }
}
