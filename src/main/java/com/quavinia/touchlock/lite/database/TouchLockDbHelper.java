/*
 * Opens the app's touchlock.db SQLite database at schema version 17 through one lazily created
 * helper that the DAOs share via getInstance. A fresh install builds the report, preference and
 * call note tables. An existing older file goes through onUpgrade, which walks oldVersion forward
 * one step at a time so each version block applies its change and hands off to the next. The last
 * step normalizes call note numbers the same way CallNoteDao normalizes its lookups. Downgrades
 * rerun the creation calls, and deleteDatabase2 closes the helper and removes the file.
 */
package com.quavinia.touchlock.lite.database;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import com.quavinia.touchlock.lite.ErrorLogger;
import com.quavinia.touchlock.lite.MainApplication;
import com.quavinia.touchlock.lite.TouchLockCommons;
import com.quavinia.touchlock.lite.database.schema.CallNoteTable;
import com.quavinia.touchlock.lite.database.schema.PreferenceTable;
import com.quavinia.touchlock.lite.database.schema.ReportTable;

public class TouchLockDbHelper extends SQLiteOpenHelper {

    /**
     * Holds the one shared helper. It is created on the first getInstance call and kept
     * afterwards, including after deleteDatabase2.
     */
    private static TouchLockDbHelper instance = null;

    /**
     * Uses the application object as the context. The constructor is package-private, so other
     * code obtains the helper through getInstance.
     */
    TouchLockDbHelper() {
        super(MainApplication.getInstance(), "touchlock.db", null, 17);
    }

    /**
     * Used in the version 8 step to delete the stored thaKhoCertificate preference row. Errors are
     * reported and do not stop the rest of the upgrade.
     */
    private void removeThaKhoCertificate(SQLiteDatabase database) {
        try {
            String where = "key=?";
            String[] whereArgs = new String[] {"thaKhoCertificate"};
            database.delete("preference", where, whereArgs);
        } catch (Throwable e) {
            ErrorLogger.reportError("KingLogCommons", e);
        }
    }

    /**
     * Synchronized on the class, so concurrent first calls cannot build two helpers.
     */
    public static synchronized TouchLockDbHelper getInstance() {
        if (null == instance) {
            instance = new TouchLockDbHelper();
        }
        return instance;
    }

    /**
     * Used in the version 7 step. It deletes any existing lastTriggerAdDisplayTimestamp rows and
     * inserts one holding the current time in milliseconds as text.
     */
    private void resetAdTimestamp(SQLiteDatabase database) {
        try {
            String where = "key=?";
            String[] whereArgs = new String[] {"lastTriggerAdDisplayTimestamp"};
            database.delete("preference", where, whereArgs);

            ContentValues values = new ContentValues();
            values.put("key", "lastTriggerAdDisplayTimestamp");
            values.put("value", String.valueOf(System.currentTimeMillis()));
            database.insert("preference", null, values);
        } catch (Throwable e) {
            ErrorLogger.reportError("KingLogCommons", e);
        }
    }

    /**
     * Locks on the helper instance while it closes its connections and deletes the file by name.
     * The singleton stays in place, so a later getWritableDatabase call creates a new file and
     * onCreate builds the tables again.
     */
    public void deleteDatabase2() {
        synchronized (this) {
            TouchLockDbHelper.this.close();
            MainApplication.getInstance().deleteDatabase(getDatabaseName());
        }
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        ReportTable.createReportTable(database);
        PreferenceTable.createPreferenceTable(database);
        CallNoteTable.createCallNoteTable(database);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Reruns the creation calls on the existing database without dropping or migrating any
        // table. The result therefore depends on how those create methods treat tables that
        // already exist.
        onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // The blocks are plain ifs, not else-ifs. Each one bumps oldVersion so the next block
        // matches, which lets an install at any older version replay every later step in order.
        // For example, starting from version 13 the call note table is created, then steps 14, 15
        // and 16 run in turn.
        if (newVersion > oldVersion) {
            if (oldVersion == 1) {
                // Version 1 needs no change of its own and is handled as version 2.
                oldVersion = 2;
            }
            if (oldVersion == 2) {
                String tag = "onUpgrade(), oldVersion: " + oldVersion + " - ";
                // Version 2 gains the report and preference tables.
                ReportTable.createReportTable(database);
                PreferenceTable.createPreferenceTable(database);
                oldVersion++;
            }
            // Versions 3 and 4 carry no change and only advance the counter.
            if (oldVersion == 3) {
                oldVersion++;
            }
            if (oldVersion == 4) {
                oldVersion++;
            }
            if (oldVersion == 5) {
                // The version 5 step runs only if the countdown_youtube flag is set. It then
                // writes the value youtube to the delay_lock shared preference and to the
                // preference table's delayLock row.
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainApplication.getInstance());
                if (sharedPreferences.getBoolean("countdown_youtube", false)) {
                    sharedPreferences.edit().putString("delay_lock", "youtube").apply();

                    Cursor cursor = null;
                    try {
                        String[] columns = { "value" };
                        String where = "key=?";
                        String[] whereArgs = new String[] {"delayLock"};
                        cursor = database.query("preference", columns, where, whereArgs, null, null, null);

                        if (null != cursor) {
                            // Inserts the row when it is absent and updates it otherwise, so the
                            // key ends up holding youtube either way. Errors in this block are
                            // ignored.
                            if (cursor.getCount() == 0) {
                                ContentValues values = new ContentValues();
                                values.put("key", "delayLock");
                                values.put("value", "youtube");
                                database.insert("preference", null, values);
                            } else {
                                ContentValues values = new ContentValues();
                                values.put("value", "youtube");
                                database.update("preference", values, where, whereArgs);
                            }
                        }
                    } catch (Throwable e) {
                    } finally {
                        if (null != cursor) {
                            cursor.close();
                        }
                    }
                }
                oldVersion++;
            }
            if (oldVersion == 6) {
                String tag = "onUpgrade(), oldVersion: " + oldVersion + " - ";
                // Version 6 calls createReportTable again on the existing database.
                ReportTable.createReportTable(database);
                oldVersion++;
            }
            if (oldVersion == 7) {
                resetAdTimestamp(database);
                oldVersion++;
            }
            if (oldVersion == 8) {
                removeThaKhoCertificate(database);
                oldVersion++;
            }
            if (oldVersion == 9) {
                String tag = "onUpgrade(), oldVersion: " + oldVersion + " - ";
                // Version 9 repeats the createReportTable call, as in step 6.
                ReportTable.createReportTable(database);
                oldVersion++;
            }
            if (oldVersion == 10) {
                // Version 10 has no change.
                oldVersion++;
            }
            if (oldVersion == 11) {
                String tag = "onUpgrade(), oldVersion: " + oldVersion + " - ";

                // recreate the report table and copy the old rows into it
                String sql = "ALTER TABLE thaKhoReport RENAME TO oldThaKhoReport";
                database.execSQL(sql);

                ReportTable.createReportTable(database);

                Cursor cursor = null;
                try {
                    // Only these four columns are copied, not ROWID. Report ids therefore come
                    // from the new table's own ROWIDs.
                    String[] columns = { "networkCode", "typeCode", "body", "timestamp" };
                    cursor = database.query("oldThaKhoReport", columns, null, null, null, null, null);
                    if (null != cursor) {
                        if (cursor.getCount() > 0) {
                            while (cursor.moveToNext()) {
                                ContentValues values = new ContentValues();
                                values.put("networkCode", cursor.getInt(0));
                                values.put("typeCode", cursor.getInt(1));
                                values.put("body", cursor.getString(2));
                                values.put("timestamp", cursor.getLong(3));
                                database.insert("thaKhoReport", null, values);
                            }
                        }
                    }
                } catch (Throwable e) {
                } finally {
                    if (null != cursor) {
                        cursor.close();
                    }
                }

                // The renamed copy is removed once the copy loop has finished.
                database.execSQL("DROP TABLE oldThaKhoReport");

                oldVersion++;
            }
            if (oldVersion == 12) {
                String tag = "onUpgrade(), oldVersion: " + oldVersion + " - ";

                // Version 12 drops nine tables. IF EXISTS lets each drop succeed whether or not
                // that table is present.
                database.execSQL("DROP TABLE IF EXISTS frequentLockedVideo;");
                database.execSQL("DROP TABLE IF EXISTS playlist;");
                database.execSQL("DROP TABLE IF EXISTS reportedVideo;");
                database.execSQL("DROP TABLE IF EXISTS recommendVideo;");
                database.execSQL("DROP TABLE IF EXISTS video;");
                database.execSQL("DROP TABLE IF EXISTS staredVideo;");
                database.execSQL("DROP TABLE IF EXISTS taggedVideo;");
                database.execSQL("DROP TABLE IF EXISTS childTags;");
                database.execSQL("DROP TABLE IF EXISTS lastWatchedVideo;");

                oldVersion++;
            }
            if (oldVersion == 13) {
                String tag = "onUpgrade(), oldVersion: " + oldVersion + " - ";
                // Version 13 adds the call note table.
                CallNoteTable.createCallNoteTable(database);
                oldVersion++;
            }
            if (oldVersion == 14) {
                String tag = "onUpgrade(), oldVersion: " + oldVersion + " - ";

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainApplication.getInstance());
                // The version 14 step runs only if preference_key_screen_off_unlocking is enabled.
                // It sets the screen-off action to unlock in shared preferences and in the
                // preference table's key_screen_off_action row, inserting or updating that row as
                // the version 5 step does.
                if (sharedPreferences.getBoolean("preference_key_screen_off_unlocking", false)) {
                    sharedPreferences.edit().putString("preference_key_screen_off_action", "unlock").apply();

                    Cursor cursor = null;
                    try {
                        String[] columns = { "value" };
                        String where = "key=?";
                        String[] whereArgs = new String[] {"key_screen_off_action"};
                        cursor = database.query("preference", columns, where, whereArgs, null, null, null);

                        if (null != cursor) {
                            if (cursor.getCount() == 0) {
                                ContentValues values = new ContentValues();
                                values.put("key", "key_screen_off_action");
                                values.put("value", "unlock");
                                database.insert("preference", null, values);
                            } else {
                                ContentValues values = new ContentValues();
                                values.put("value", "unlock");
                                database.update("preference", values, where, whereArgs);
                            }
                        }
                    } catch (Throwable e) {
                    } finally {
                        if (null != cursor) {
                            cursor.close();
                        }
                    }
                }

                oldVersion++;
            }
            if (oldVersion == 15) {
                String tag = "onUpgrade(), oldVersion: " + oldVersion + " - ";

                // recreate the call note table, storing numbers as text
                String sql = "ALTER TABLE callNote RENAME TO oldCallNote";
                database.execSQL(sql);
                CallNoteTable.createCallNoteTable(database);

                Cursor cursor = null;
                try {
                    String[] projection = { "num", "note", "timestamp" };
                    cursor = database.query("oldCallNote", projection, null, null, null, null, null);
                    if (null != cursor) {
                        if (cursor.getCount() > 0) {
                            while (cursor.moveToNext()) {
                                ContentValues values = new ContentValues();
                                // The old num is read as an integer and written back as decimal
                                // text; for example, 5551234 becomes "5551234".
                                values.put("num", String.valueOf(cursor.getLong(0)));
                                values.put("note", cursor.getString(1));
                                values.put("timestamp", cursor.getLong(2));
                                database.insert("callNote", null, values);
                            }
                        }
                    }
                } catch (Throwable e) {
                } finally {
                    if (null != cursor) {
                        cursor.close();
                    }
                }
                database.execSQL("DROP TABLE oldCallNote");

                oldVersion++;
            }
            if (oldVersion == 16) {
                String tag = "onUpgrade(), oldVersion: " + oldVersion + " - ";

                // recreate the call note table with normalized numbers
                String sql = "ALTER TABLE callNote RENAME TO oldCallNote";
                database.execSQL(sql);
                CallNoteTable.createCallNoteTable(database);

                Cursor cursor = null;
                try {
                    String[] projection = { "num", "note", "timestamp" };
                    cursor = database.query("oldCallNote", projection, null, null, null, null, null);
                    if (null != cursor) {
                        if (cursor.getCount() > 0) {
                            while (cursor.moveToNext()) {
                                ContentValues values = new ContentValues();
                                // Each stored number goes through formatPhoneNumberE164, the same
                                // call CallNoteDao makes before it queries, so notes saved under
                                // earlier forms match lookups again.
                                values.put("num", TouchLockCommons.formatPhoneNumberE164(cursor.getString(0)));
                                values.put("note", cursor.getString(1));
                                values.put("timestamp", cursor.getLong(2));
                                database.insert("callNote", null, values);
                            }
                        }
                    }
                } catch (Throwable e) {
                } finally {
                    if (null != cursor) {
                        cursor.close();
                    }
                }
                // This step brings the database to version 17, the newest, so no later block reads
                // oldVersion and it is not advanced.
                database.execSQL("DROP TABLE oldCallNote");
            }
        }
    }

}
