/*
 * Keeps one free-text note per phone number in the callNote table. Each lookup, save or delete by
 * number first passes the number through TouchLockCommons.formatPhoneNumberE164, so different
 * written forms of a number reach the same row. saveNote calls findNote to choose between insert
 * and update. All methods use the database of the TouchLockDbHelper singleton. Each method catches
 * any Throwable, reports it, and returns its default of zero, null, an empty list or false instead
 * of throwing.
 */
package com.quavinia.touchlock.lite.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.quavinia.touchlock.lite.ErrorLogger;
import com.quavinia.touchlock.lite.TouchLockCommons;
import com.quavinia.touchlock.lite.call.CallInfo;

import java.util.ArrayList;

public class CallNoteDao {

    /**
     * Counts only notes with non-empty text. A row whose note is an empty string or NULL fails the
     * note<>'' test, so the count can be lower than the table's row count. Only the num column is
     * fetched, because the cursor's row count is the only thing used.
     */
    public int countNotes() {
        int x = 0;
        Cursor cursor = null;
        try {
            String[] projection = { "num" };
            SQLiteDatabase database = TouchLockDbHelper.getInstance().getWritableDatabase();
            if (null != database) {
                cursor = database.query("callNote", projection, "note<>''", null, null, null, null);
                if (null != cursor) {
                    x = cursor.getCount();
                }
            }
        } catch (Throwable e) {
            ErrorLogger.reportError("KingLogCommons", e);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return x;
    }

    /**
     * Returns null when the number normalizes to empty, when no row matches, or on any error. If
     * several rows share the normalized number, only the first one the cursor yields is used.
     * Unlike countNotes and listNotes, this method also returns a row whose note is empty.
     */
    public CallInfo findNote(String phoneNumber) {
        String num = TouchLockCommons.formatPhoneNumberE164(phoneNumber);
        if (TextUtils.isEmpty(num)) {
            return null;
        }
        CallInfo x = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase database = TouchLockDbHelper.getInstance().getWritableDatabase();
            if (null != database) {
                String[] projection = { "note", "timestamp" };
                String where = "num=?";
                String[] whereArgs = new String[] { num };
                cursor = database.query("callNote", projection, where, whereArgs, null, null, null);
                if (null != cursor && cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        // the note keeps the number as passed in, not the normalized one
                        x = new CallInfo(phoneNumber, cursor.getString(0), cursor.getLong(1));
                    }
                }
            }
        } catch (Throwable e) {
            ErrorLogger.reportError("KingLogCommons", e);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return x;
    }

    /**
     * Returns the non-empty notes with the most recently saved first, each carrying the normalized
     * number as stored. If an error occurs midway, the list still holds the rows read before it.
     */
    public ArrayList<CallInfo> listNotes() {
        ArrayList<CallInfo> x = new ArrayList<>();
        Cursor cursor = null;
        try {
            String[] projection = { "num", "note", "timestamp" };
            SQLiteDatabase database = TouchLockDbHelper.getInstance().getWritableDatabase();
            if (null != database) {
                cursor = database.query("callNote", projection, "note<>''", null, null, null, "timestamp DESC");
                if (null != cursor && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        x.add(new CallInfo(cursor.getString(0), cursor.getString(1), cursor.getLong(2)));
                    }
                }
            }
        } catch (Throwable e) {
            ErrorLogger.reportError("KingLogCommons", e);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return x;
    }

    /**
     * Removes every row stored under the normalized number. Input that normalizes to empty returns
     * without touching the database, and the caller is not told whether any row was deleted.
     */
    public void deleteNote(String phoneNumber) {
        phoneNumber = TouchLockCommons.formatPhoneNumberE164(phoneNumber);
        if (TextUtils.isEmpty(phoneNumber)) {
            return;
        }
        try {
            SQLiteDatabase database = TouchLockDbHelper.getInstance().getWritableDatabase();
            if (null != database) {
                String where = "num=?";
                String[] whereArgs = new String[] { phoneNumber };
                database.delete("callNote", where, whereArgs);
            }
        } catch (Throwable e) {
            ErrorLogger.reportError("KingLogCommons", e);
        }
    }

    /**
     * Returns true only when a row was inserted or at least one row was updated. Insert returns
     * the new row id, or -1 on failure. Each save stamps the current time, which moves the note to
     * the top of listNotes.
     */
    public boolean saveNote(String phoneNumber, String note) {
        String num = TouchLockCommons.formatPhoneNumberE164(phoneNumber);
        if (TextUtils.isEmpty(num)) {
            return false;
        }
        boolean x = false;
        try {
            ContentValues values = new ContentValues();
            values.put("num", num);
            values.put("note", note);
            values.put("timestamp", System.currentTimeMillis());

            SQLiteDatabase database = TouchLockDbHelper.getInstance().getWritableDatabase();
            if (null != database) {
                // insert a new note, or update the existing one for this number
                CallInfo item = findNote(phoneNumber);
                if (null == item) {
                    if (database.insert("callNote", null, values) > -1L) {
                        x = true;
                    }
                } else {
                    String where = "num=?";
                    String[] whereArgs = new String[] { num };
                    if (database.update("callNote", values, where, whereArgs) > 0) {
                        x = true;
                    }
                }
            }
        } catch (Throwable e) {
            ErrorLogger.reportError("KingLogCommons", e);
        }
        return x;
    }

}
