package chat.aster.app

import android.system.Os
import android.system.OsConstants
import android.util.AtomicFile
import java.io.File
import java.io.IOException

/**
 * the vault's on-disk state: `aster.vault`, replaced atomically under a monotonic `ver`, with
 * `aster.vault.prev` kept as the fallback copy of the replaced file. store-agnostic and
 * crypto-agnostic: take bytes, return bytes; verification is [VaultFormat]'s.
 */
class VaultStore(
    private val dir: File,
    private val io: Io,
) {
    data class Meta(val ver: Long, val mtimeMs: Long, val size: Long, val file: File)
    data class Stat(
        val exists: Boolean, val ver: Long?, val size: Long, val prevSize: Long,
        val writes: Long, val lastWriteMs: Long?, val lastWriteBytes: Long?,
    )
    class Record(val meta: Meta, private val p: VaultFormat.Parsed) {
        fun text(): String = p.text(); fun bytes(): ByteArray = p.bytes()
    }
    /** thrown when no file verifies: never a fabricated neutral state */
    class Corrupt : Exception("vault: no file verifies")
    /** optimistic-concurrency [write] only: stored ver differs from expected */
    class Cas(val expected: Long, val stored: Long) :
        Exception("vault version: expected $expected, stored $stored")
    class TooBig(val bytes: Int) : Exception("vault: $bytes B > ${MAX_BYTES} B")

    /**
     * the whole on-disk surface. [read]/[length] treat a missing file as null. [write] must swap the file
     * into place atomically so a crash can't corrupt it (see [AndroidIo]). [syncDir] is best-effort.
     */
    interface Io {
        fun read(f: File): ByteArray?; fun length(f: File): Long?
        fun write(f: File, head: ByteArray, body: ByteArray)
        fun delete(f: File); fun rename(from: File, to: File); fun syncDir(d: File)
    }

    /** one lock serializes all file access (single writer). */
    private val lock = Any()
    private var writes = 0L; private var lastWriteMs: Long? = null; private var lastWriteBytes: Long? = null
    private val cur = File(dir, FILE); private val prev = File(dir, PREV)
    // cached meta of the effective file; only valid while known
    private var meta: Meta? = null; private var known = false

    /** best verified file (fallback to prev) or null (first run); Corrupt if files exist but none does */
    fun read(): Record? = synchronized(lock) {
        // known is reset first so a thrown Corrupt leaves the cache unresolved, not holding an
        // older meta.
        known = false; resolve().also { meta = it?.meta; known = true }
    }

    /**
     * diagnostic snapshot: file sizes, the effective ver (null on first install or when corrupt) and the
     * timing of the last [write].
     */
    fun stat(): Stat = synchronized(lock) {
        // a Corrupt or io failure becomes a null ver so the snapshot itself never throws.
        val m = try { effective() } catch (e: Exception) { null }
        Stat(io.length(cur) != null, m?.ver, io.length(cur) ?: 0, io.length(prev) ?: 0,
            writes, lastWriteMs, lastWriteBytes)
    }

    /**
     * durable CAS: new file written into place (via [io]) -> dir fsync. prev is refreshed to the replaced file so
     * a crash recovers one step back. returns the new ver. [expectVer] null = unconditional; non-null = CAS,
     * [Cas] on mismatch. [TooBig] if [data] exceeds [MAX_BYTES].
     */
    fun write(data: ByteArray, expectVer: Long?, dropPrev: Boolean = false): Long = synchronized(lock) {
        if (data.size > MAX_BYTES) throw TooBig(data.size)
        val t0 = System.nanoTime()
        // an empty store reads as ver 0, so the first write produces ver 1 and expectVer 0 matches
        // a fresh install.
        val cv = effective()?.ver ?: 0L
        if (expectVer != null && expectVer != cv) throw Cas(expectVer, cv)
        val nv = cv + 1
        val now = System.currentTimeMillis()
        val head = VaultFormat.header(nv, now, data)
        // the cache is marked unknown before any file changes, so if a step below throws, the next
        // access resolves from disk instead of trusting meta.
        known = false
        // if the cached effective file is cur, it becomes prev so prev keeps the last verified
        // copy; if prev was the effective one (cur failed to verify) or nothing exists, cur is
        // deleted so prev is left intact.
        if (meta?.file == cur) io.rename(cur, prev) else io.delete(cur)
        io.write(cur, head, data); io.syncDir(dir)
        // thin the recovery window: cur is durable, so the previous copy can go
        if (dropPrev) { io.delete(prev); io.syncDir(dir) }
        // header plus payload, the same value resolve reports as bytes.size for this file.
        val size = (head.size + data.size).toLong()
        meta = Meta(nv, now, size, cur); known = true
        // lastWriteMs is the elapsed time of this write, taken from nanoTime, not a wall-clock
        // timestamp.
        writes += 1; lastWriteMs = (System.nanoTime() - t0) / 1_000_000
        lastWriteBytes = size
        nv
    }

    /** drop the cache so the next access resolves from disk again */
    fun invalidate() = synchronized(lock) { known = false; meta = null }

    /** wipe both files + dir entries */
    fun clear() = synchronized(lock) {
        // wipe cur AND prev (prev is a copy of the replaced file); one dir fsync after both deletes
        known = false; io.delete(prev); io.delete(cur); io.syncDir(dir); meta = null; known = true
    }

    private fun effective(): Meta? {
        if (!known) { meta = resolve()?.meta; known = true }
        return meta
    }

    /** crash-mid-write resolver: the first file that verifies, cur then prev (oversized files skipped unread) |
        [Corrupt] if a file exists but none verifies. corruption is reported, never fabricated */
    private fun resolve(): Record? {
        var any = false
        for (f in arrayOf(cur, prev)) {
            // only a missing file is skipped without counting; a file that exists but reads as
            // null or fails to verify still counts toward Corrupt.
            val len = io.length(f) ?: continue
            any = true
            // an oversized file still counts as existing, so if nothing else verifies the result
            // is Corrupt, not a first run. the allowance above MAX_BYTES leaves room for the
            // header.
            if (len > MAX_BYTES + VaultFormat.HEADER_MAX) continue
            val bytes = io.read(f) ?: continue
            val p = VaultFormat.verify(bytes)
            if (p != null) return Record(Meta(p.ver, p.mtimeMs, bytes.size.toLong(), f), p)
        }
        if (any) throw Corrupt()
        return null
    }

    companion object {
        const val DIR = "vault"
        const val FILE = "aster.vault"
        const val PREV = "aster.vault.prev"
        /** largest payload [write] accepts */
        const val MAX_BYTES = 64 * 1024 * 1024
    }

    /** real [Io] on android.util.AtomicFile: write-to-temp-then-atomic-rename. */
    class AndroidIo : Io {
        // read through AtomicFile so an interrupted write's backup is honored
        override fun read(f: File): ByteArray? = if (f.exists()) AtomicFile(f).readFully() else null
        /**
         * a directory at this path counts as missing.
         */
        override fun length(f: File): Long? = if (f.isFile) f.length() else null
        override fun write(f: File, head: ByteArray, body: ByteArray) {
            f.parentFile?.mkdirs()
            val af = AtomicFile(f); val out = af.startWrite()
            try { out.write(head); out.write(body); out.flush(); af.finishWrite(out) }
            catch (e: Exception) { af.failWrite(out); throw e }
            // finishWrite doesn't report a failed rename; turn a silent no-publish into a loud error
            if (!f.isFile) throw IOException("rename into place failed")
        }
        override fun delete(f: File) = AtomicFile(f).delete()
        override fun rename(from: File, to: File) {
            if (!from.renameTo(to)) throw IOException("rename ${from.name} → ${to.name} failed")
        }
        // best-effort: any failure is ignored
        override fun syncDir(d: File) {
            // any open, fsync or close failure is swallowed.
            runCatching {
                val fd = Os.open(d.path, OsConstants.O_RDONLY, 0)
                try { Os.fsync(fd) } finally { Os.close(fd) }
            }
        }
    }
}
