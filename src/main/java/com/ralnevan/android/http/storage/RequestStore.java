package com.ralnevan.android.http.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A persistent first-in first-out queue of request payloads, kept in SQLite. The store works on
 * the one table given to createTable. The read lock is not bound to a thread, so it may be released
 * from the thread that receives the response.
 */
public class RequestStore
{

  // Constants
  // ////////////////////////////////////////////////////////////////////////////
  private static final String DATABASE_NAME = "ralnevan_requests.db";
  /**
   * A higher version would call onUpgrade, which changes nothing.
   */
  private static final int DATABASE_VERSION = 1;
  private static final String COLUMN_ID = "_id";
  private static final String COLUMN_PAYLOAD = "payload";

  // Class Variables
  // ////////////////////////////////////////////////////////////////////////////
  private final SQLiteOpenHelper helper;
  /**
   * A plain flag rather than a thread-owned lock. Whoever calls releaseLock frees it.
   */
  private final AtomicBoolean readLocked = new AtomicBoolean(false);
  /**
   * Null until createTable. getOldestRequest returns null until then.
   */
  private String table;

  // Constructors
  // ////////////////////////////////////////////////////////////////////////////
  public RequestStore(Context context)
  {
    // The helper opens or creates the database file only on the first get*Database call.
    this.helper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION)
    {
      @Override
      public void onCreate(SQLiteDatabase db)
      {
        // Tables are created by createTable, which is also called on later starts.
      }

      @Override
      public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
      {
        // Only version 1 exists.
      }
    };
  }

  // Queue
  // ////////////////////////////////////////////////////////////////////////////

  /**
   * Creates the table if it does not exist yet and makes it the store's table.
   */
  public void createTable(String table)
  {
    // Checked before the name is pasted into SQL.
    checkTableName(table);
    // IF NOT EXISTS keeps existing rows on later starts. AUTOINCREMENT never reuses ids, so
    // ascending ids stay in insert order even after deletes.
    this.helper.getWritableDatabase().execSQL("CREATE TABLE IF NOT EXISTS " + table + " ("
      + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_PAYLOAD + " TEXT NOT NULL)");
    this.table = table;
  }

  /**
   * Appends a payload to the table.
   * @return the new row id, or -1 when the row could not be written
   */
  public long insert(String table, String payload)
  {
    checkTableName(table);
    ContentValues values = new ContentValues();
    values.put(COLUMN_PAYLOAD, payload);
    // Any valid table is accepted here, not only the store's. A null payload breaks NOT NULL and
    // gives -1.
    return this.helper.getWritableDatabase().insert(table, null, values);
  }

  /**
   * @return the oldest payload of the store's table, or null when there is none
   */
  public StoredRequest getOldestRequest()
  {
    if (this.table == null)
    {
      return null;
    }
    // Ordered by id with a limit of "1", so only the oldest row is read.
    Cursor cursor = this.helper.getReadableDatabase().query(this.table,
      new String[] { COLUMN_ID, COLUMN_PAYLOAD }, null, null, null, null, COLUMN_ID + " ASC", "1");
    try
    {
      if (!cursor.moveToFirst())
      {
        return null;
      }
      return new StoredRequest(cursor.getLong(0), cursor.getString(1));
    } finally
    {
      cursor.close();
    }
  }

  public void delete(long id)
  {
    // Deleting an id that is no longer there changes nothing.
    this.helper.getWritableDatabase().delete(this.table, COLUMN_ID + " = ?",
      new String[] { Long.toString(id) });
  }

  // Lock
  // ////////////////////////////////////////////////////////////////////////////

  /**
   * Takes the read lock without waiting.
   * @return false when it is already held
   */
  public boolean tryReadLock()
  {
    // Only one of several concurrent callers gets true.
    return this.readLocked.compareAndSet(false, true);
  }

  /**
   * Releases the read lock, from any thread. Releasing a free lock does nothing.
   */
  public void releaseLock()
  {
    this.readLocked.set(false);
  }

  // Others
  // ////////////////////////////////////////////////////////////////////////////

  /**
   * Table names cannot be SQL parameters, so only plain identifiers are accepted.
   */
  private static void checkTableName(String table)
  {
    // For example, "requests_v1" passes, while "1st" or "a-b" throws.
    if ((table == null) || !table.matches("[A-Za-z_][A-Za-z0-9_]*"))
    {
      throw new IllegalArgumentException("Invalid table name: " + table);
    }
  }
}
