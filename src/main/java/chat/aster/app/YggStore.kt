package chat.aster.app

import android.content.Context
import android.content.SharedPreferences
import android.system.Os
import android.system.OsConstants
import android.util.AtomicFile
import java.io.File
import java.io.FileOutputStream
import net.sqlcipher.database.SQLiteDatabase
import uniffi.aster_ygg.nodeStop

/** Encrypted key-value store for Aster app state.
 *  Backed by SQLCipher; the key is the data-encryption key (DEK), passed to SQLCipher as
 *  64 lowercase hex characters, handed in via [unlockWithDek]. While locked, reads return
 *  defaults and writes are no-ops. [storeFiles] enumerates the db + sidecars + the hw/pw
 *  wrap blobs; [wipeNative] is the one class-wide wipe (lock + stop the node + residual
 *  prefs/caches + [YggCrypto]'s KEK and level).
 *
 *  The DEK wrap blobs are written atomically (AtomicFile + directory fsync). */
object YggStore {
    const val PREFS_NAME = "aster_ygg"      // cleartext prefs name (wiped on local reset)
    private const val DB_NAME = "aster.db"
    private const val RELAYS_PREFS = "aster-ygg-relays"
    private const val LEGACY_PREFS = "aster-ygg"
    private const val LEGACY_PREFS_DIAG = "aster-ygg-diag"
    /**
     * Raising this value makes the copy from LEGACY_PREFS run again on the next init, even where
     * it already ran.
     */
    private const val LEGACY_MIGRATION_V = 1   // bump only to re-run the legacy migration

    // Legacy keys holding secrets — never copied by the migration.
    private val LEGACY_SECRET_KEYS = setOf("keypair_hex")

    // ── state ────────────────────────────────────────────────────────────────
    private val lock = Any()
    @Volatile private var unlocked = false
    @Volatile private var dek: ByteArray? = null
    private var db: SQLiteDatabase? = null

    // Set true only after a successful migration (or when it already ran), so a
    // commit failure leaves it false and the migration retries on the next init.
    private var legacyChecked = false

    /** True while unlocked with a DEK in memory. */
    fun isUnlocked() = unlocked && dek != null

    /** Hand out the store key — only while unlocked, else null. Returns a COPY; the caller
     *  wipes it, the in-memory [dek] stays alive for later reads. */
    fun exportDek(): ByteArray? {
        if (!unlocked) return null
        // A fresh copy on each call, so the caller's wipe can't reach the key the store keeps.
        return try { synchronized(lock) { dek?.copyOf() } } catch (_: Exception) { null }
    }

    /** Loads the SQLCipher libraries and runs the one-time legacy migration; failures here
     *  are non-fatal. */
    fun init(ctx: Context) {
        try { SQLiteDatabase.loadLibs(ctx.applicationContext) } catch (_: Exception) {}
        try { migrateLegacyPrefsOnce(ctx.applicationContext) } catch (_: Exception) {}
    }

    // ── one-time legacy cleartext prefs migration ────────────────────────────
    /** Copies the legacy cleartext prefs into [PREFS_NAME] once, then deletes the legacy
     *  prefs files. */
    private fun migrateLegacyPrefsOnce(app: Context) {
        synchronized(initLock) {
            if (legacyChecked) return
            // Versioned sentinel: run the migration when the stored version is BELOW the
            // current one (0 = never migrated).
            val sp = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // A stored version at or above LEGACY_MIGRATION_V means the migration already ran.
            if (sp.getInt(KEY_LEGACY_MIGRATED, 0) >= LEGACY_MIGRATION_V) { legacyChecked = true; return }
            val ed = sp.edit()
            val legacy = app.getSharedPreferences(LEGACY_PREFS, Context.MODE_PRIVATE)
            // Copy every KV that isn't already set, EXCEPT the legacy secret keys.
            for ((k, v) in legacy.all) {
                if (k == null || v == null) continue
                if (k in LEGACY_SECRET_KEYS) continue
                // Existing values in PREFS_NAME win over the legacy copy.
                if (sp.contains(k)) continue                         // never clobber an existing key
                copyEntry(ed, k, v)
            }
            // commit() (synchronous) so the deletes below only run once the sentinel has landed.
            ed.putInt(KEY_LEGACY_MIGRATED, LEGACY_MIGRATION_V)
            // On a failed commit the legacy files stay on disk, so their entries are still there
            // when the migration retries.
            if (!ed.commit()) return   // leave legacyChecked false so the next init retries
            for (name in listOf(LEGACY_PREFS, LEGACY_PREFS_DIAG)) {
                try { app.deleteSharedPreferences(name) } catch (_: Exception) {}
            }
            legacyChecked = true
        }
    }
    // Serializes migrateLegacyPrefsOnce(); separate from the KV `lock`.
    private val initLock = Any()
    /**
     * Values of any other type are skipped. Set entries that are not Strings are dropped before
     * putStringSet.
     */
    private fun copyEntry(ed: SharedPreferences.Editor, k: String, v: Any) { when (v) { is String -> ed.putString(k, v); is Int -> ed.putInt(k, v); is Boolean -> ed.putBoolean(k, v); is Long -> ed.putLong(k, v); is Float -> ed.putFloat(k, v); is Set<*> -> ed.putStringSet(k, v.filterIsInstance<String>().toSet()) } }

    // ── unlock / lock ────────────────────────────────────────────────────────
    /** Unlock with a recovered DEK (a copy is kept). The db opens lazily on first use. */
    fun unlockWithDek(dekBytes: ByteArray) {
        synchronized(lock) {
            // Any previous key is zeroed before it is replaced.
            wipeMemoryLocked()
            // The caller keeps ownership of dekBytes and may wipe it. The store works only on its
            // own copy.
            dek = dekBytes.copyOf()
            unlocked = true
        }
    }

    /** Lock: close the db and wipe the in-memory key. Reads/writes return defaults/no-op
     *  until the next unlock. */
    fun lock() {
        synchronized(lock) {
            try { db?.close() } catch (_: Exception) {}
            db = null
            wipeMemoryLocked()
            unlocked = false
        }
    }

    private fun wipeMemoryLocked() {
        try { dek?.fill(0) } catch (_: Exception) {}
        dek = null
    }

    // ── the two DEK wrap blobs (atomic) ──────────────────────────────────────
    private fun hwFile(ctx: Context) = File(ctx.filesDir, "aster_dek_hw.bin")
    private fun pwFile(ctx: Context) = File(ctx.filesDir, "aster_dek_pw.json")
    private fun readAtomic(f: File): ByteArray? { return try { AtomicFile(f).readFully() } catch (_: Exception) { null } }
    private fun writeAtomic(f: File, data: ByteArray) {
        val af = AtomicFile(f); var os: FileOutputStream? = null
        // Any exception hands the stream to failWrite, leaving the previous file in place, and is
        // rethrown to the caller.
        try { os = af.startWrite(); os.write(data); os.flush(); af.finishWrite(os); syncDir(f.parentFile) }
        catch (e: Exception) { if (os != null) try { af.failWrite(os) } catch (_: Exception) {}; throw e }
    }
    /** Best-effort directory fsync so the AtomicFile rename itself is durable. */
    private fun syncDir(dir: File?) {
        if (dir == null) return
        // Errors are ignored, so on a file system that can't fsync a directory the write still
        // counts as done.
        try { val fd = Os.open(dir.path, OsConstants.O_RDONLY, 0); try { Os.fsync(fd) } finally { Os.close(fd) } } catch (_: Throwable) {}
    }
    fun readHwBlob(ctx: Context): ByteArray? = readAtomic(hwFile(ctx.applicationContext))
    fun writeHwBlob(ctx: Context, blob: ByteArray) = writeAtomic(hwFile(ctx.applicationContext), blob)
    fun readPwDoc(ctx: Context): String? = readAtomic(pwFile(ctx.applicationContext))?.toString(Charsets.UTF_8)
    fun writePwDoc(ctx: Context, doc: String) = writeAtomic(pwFile(ctx.applicationContext), doc.toByteArray(Charsets.UTF_8))
    /**
     * AtomicFile.delete removes the base file and its backup.
     */
    fun clearPwWrap(ctx: Context) { try { AtomicFile(pwFile(ctx.applicationContext)).delete() } catch (_: Exception) {} }

    /** Every on-disk store file — the wrap blobs (with their AtomicFile .bak/.new temps) AND
     *  the encrypted database (main + SQLCipher -journal/-wal/-shm sidecars). */
    fun storeFiles(ctx: Context): List<File> {
        val app = ctx.applicationContext
        val dbPath = app.getDatabasePath(DB_NAME).path
        return listOf(
            "aster_dek_pw.json", "aster_dek_hw.bin"   // the PIN + hardware wraps
        ).flatMap { b -> listOf("", ".bak", ".new").map { e -> File(app.filesDir, b + e) } } +
            listOf("", "-journal", "-wal", "-shm").map { s -> File(dbPath + s) }      // the SQLCipher store
    }

    /** Clear ONLY the hardware (AndroidKeyStore) wrap blob. */
    fun clearHwWrap(ctx: Context) {
        try { AtomicFile(hwFile(ctx.applicationContext)).delete() } catch (_: Exception) {}
    }

    /** The one class-wide wipe — lock the in-memory key, stop the node and the ✈ components,
     *  clear both wrap blobs, delete the db and the residual prefs, wipe the diag trail and
     *  the net config, then drop [YggCrypto]'s KEK and level. */
    fun wipeNative(ctx: Context) {
        // Locking first closes the db handle and zeroes the DEK before any file below is deleted.
        lock()
        try { nodeStop() } catch (_: Exception) {}
        try { AsterNetPlugin.onNodeStopped() } catch (_: Throwable) {}
        try { EphNode.wipe() } catch (_: Throwable) {}
        try { EphSiteService.closeAll() } catch (_: Throwable) {}
        try { EphProc.wipe(ctx) } catch (_: Throwable) {}
        clearHwWrap(ctx)
        clearPwWrap(ctx)
        // Delete the store file with its sidecars AND the prefs.
        try { ctx.applicationContext.deleteDatabase(DB_NAME) } catch (_: Exception) {}
        arrayOf(LEGACY_PREFS, PREFS_NAME, RELAYS_PREFS, LEGACY_PREFS_DIAG, "aster_net", "aster_launch")
            .forEach { try { ctx.deleteSharedPreferences(it) } catch (_: Exception) {} }
        try { YggDiag.wipe(ctx) } catch (_: Exception) {}
        try { NetConfigStore.wipe(ctx.applicationContext) } catch (_: Throwable) {}
        YggCrypto.deleteKek()
        YggCrypto.clearLevel(ctx.applicationContext)
    }
    private const val KEY_LEGACY_MIGRATED = "legacy_prefs_migrated"  // Int = LEGACY_MIGRATION_V

    // ── SQLCipher KV (lazy open) ─────────────────────────────────────────────
    private fun dekHexBytes(d: ByteArray): ByteArray { // lowercase hex of the key, as ASCII bytes
        val out = ByteArray(d.size * 2)
        // Each byte becomes two lowercase hex digits, high nibble first: 0xA3 becomes "a3", so a
        // 32-byte DEK yields the 64 ASCII bytes SQLCipher takes as a raw key.
        for (i in d.indices) { val b = d[i].toInt() and 0xFF; out[i * 2] = HEX[b ushr 4]; out[i * 2 + 1] = HEX[b and 0xF] }
        return out
    }
    private val HEX = "0123456789abcdef".toByteArray(Charsets.US_ASCII)

    // Only the first open failure is noted, so a failing open doesn't mark the diag on every op.
    @Volatile private var dbOpenFailNoted = false

    /** Opened db, or null if LOCKED / open failure (read→default, write→no-op). */
    private fun db(ctx: Context): SQLiteDatabase? {
        synchronized(lock) {
            // A null DEK means locked, so null is returned and nothing is opened. The key is read
            // under the lock, so lock() or unlockWithDek() can't zero it while the db opens.
            val d = dek ?: return null
            // An open handle is reused; a handle that has been closed is replaced by opening the
            // file again.
            db?.let { if (it.isOpen) return it }
            val k = dekHexBytes(d)
            try {
                val h = SQLiteDatabase.openOrCreateDatabase(ctx.applicationContext.getDatabasePath(DB_NAME).path, k, null)
                h.execSQL("CREATE TABLE IF NOT EXISTS kv(k TEXT PRIMARY KEY, v TEXT)")
                db = h; return h
            } catch (e: Exception) {
                // An open failure with a key in memory points at an unreadable store
                // (e.g. a db left behind without its wrap); note it once.
                if (dbOpenFailNoted) return null
                // The flag is never reset in this process, so later open failures are not marked
                // even after lock and unlock.
                dbOpenFailNoted = true
                try { YggDiag.mark(ctx, "store db open FAIL ${e.javaClass.simpleName} while unlocked — orphaned aster.db?") } catch (_: Exception) {}
                return null
            } finally { k.fill(0) }
        }
    }

    fun getString(ctx: Context, key: String, def: String?): String? = try {
        val h = db(ctx) ?: return def
        // A missing row, a locked store and any query error all yield def.
        synchronized(lock) { h.rawQuery("SELECT v FROM kv WHERE k=?", arrayOf(key)).use { c -> if (c.moveToFirst()) c.getString(0) else def } } } catch (_: Exception) { def }
    fun putString(ctx: Context, key: String, value: String) { try {
        val h = db(ctx) ?: return; synchronized(lock) { h.execSQL("INSERT OR REPLACE INTO kv(k,v) VALUES(?,?)", arrayOf<Any>(key, value)) } } catch (_: Exception) {} }
    /**
     * Values that are not valid integers fall back to def.
     */
    fun getInt(ctx: Context, key: String, def: Int): Int = getString(ctx, key, null)?.toIntOrNull() ?: def
    fun putInt(ctx: Context, key: String, value: Int) = putString(ctx, key, value.toString())
    /**
     * Booleans are stored as "1" and "0". Any other stored text, or none, yields def.
     */
    fun getBoolean(ctx: Context, key: String, def: Boolean): Boolean = when (getString(ctx, key, null)) { "1" -> true; "0" -> false; else -> def }
    fun putBoolean(ctx: Context, key: String, value: Boolean) = putString(ctx, key, if (value) "1" else "0")
    fun remove(ctx: Context, key: String) { try { val h = db(ctx) ?: return; synchronized(lock) { h.execSQL("DELETE FROM kv WHERE k=?", arrayOf<Any>(key)) } } catch (_: Exception) {} }
    fun clearAll(ctx: Context) { try { val h = db(ctx) ?: return; synchronized(lock) { h.execSQL("DELETE FROM kv") } } catch (_: Exception) {} }
}
