package net.sqlcipher;

/** Stands in for SQLCipher's net.sqlcipher.Cursor (the type its rawQuery returns) under
 *  Robolectric; everything YggStore reads comes from android.database.Cursor. */
public interface Cursor extends android.database.Cursor {}
