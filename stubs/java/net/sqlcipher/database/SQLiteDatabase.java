package net.sqlcipher.database;

import android.content.Context;
import android.database.CursorWrapper;

/**
 * Stands in for SQLCipher's net.sqlcipher.database.SQLiteDatabase (4.5.4) under Robolectric, where
 * SQLCipher's native library (built for Android only) can't load. It hands every call on to
 * android.database.sqlite.SQLiteDatabase, which Robolectric runs on real SQLite.
 * The key is NOT applied: the database file here is plain, unencrypted SQLite.
 * Only the members YggStore calls, with the signatures its compiled calls name.
 */
public class SQLiteDatabase {
    /** SQLCipher's cursor factory type; only named by openOrCreateDatabase's signature. */
    public interface CursorFactory {}

    private final android.database.sqlite.SQLiteDatabase db;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) { this.db = db; }

    /** Nothing to load: SQLite is Robolectric's. */
    public static void loadLibs(Context ctx) {}

    public static SQLiteDatabase openOrCreateDatabase(String path, byte[] key, CursorFactory factory) {
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(path, null));
    }

    public void execSQL(String sql) { db.execSQL(sql); }

    public void execSQL(String sql, Object[] args) { db.execSQL(sql, args); }

    public net.sqlcipher.Cursor rawQuery(String sql, String[] args) { return new Rows(db.rawQuery(sql, args)); }

    public boolean isOpen() { return db.isOpen(); }

    public void close() { db.close(); }

    private static final class Rows extends CursorWrapper implements net.sqlcipher.Cursor {
        Rows(android.database.Cursor c) { super(c); }
    }
}
