/*
 * Stores ReportEvent records in the thaKhoReport table and returns them with their SQLite ROWID as
 * the id, which deleteReport later uses to remove a single record. listReports first purges rows
 * older than a remotely configured number of days, so expiry happens only when reports are read.
 * Each method catches any Throwable, reports it, and falls back to zero, -1 or an empty list.
 */
package com.quavinia.touchlock.lite.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.quavinia.touchlock.lite.ErrorLogger;
import com.quavinia.touchlock.lite.RemoteConfigManager;
import com.quavinia.touchlock.lite.tracking.report.ReportEvent;

import java.util.ArrayList;

public class ThaKhoReportDao {

    /**
     * Deletes rows stamped before now minus the configured day count converted to milliseconds.
     * For example, 7 days gives 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, so at now =
     * 1,000,000,000 the cutoff is 395,200,000. A configured value of 0 puts the cutoff at the
     * current time. Returns the number of rows removed.
     */
    private int deleteExpiredReports() {
        int x = 0;
        try {
            long expiredTime = RemoteConfigManager.getInstance().getRemoteConfig().getLong("thaKhoReportDataExpiredDays") * 24L * 60L * 60L * 1000L;
            long currentTime = System.currentTimeMillis();
            long expiredTimestamp = currentTime - expiredTime;

            SQLiteDatabase database = TouchLockDbHelper.getInstance().getWritableDatabase();
            if (null != database) {
                String where = "timestamp<?";
                String[] whereArgs = new String[] { String.valueOf(expiredTimestamp) };
                x = database.delete("thaKhoReport", where, whereArgs);
            }
        } catch (Throwable e) {
            ErrorLogger.reportError("KingLogThaKho", e);
        }
        return x;
    }

    /**
     * Removes the single row whose SQLite ROWID equals the id that listReports put into the event.
     * Returns the count deleted: 0 when no row matches or on error.
     */
    public int deleteReport(long id) {
        int x = 0;
        try {
            SQLiteDatabase database = TouchLockDbHelper.getInstance().getWritableDatabase();
            if (null != database) {
                String where = "ROWID=?";
                String[] whereArgs = new String[] { String.valueOf(id) };
                x = database.delete("thaKhoReport", where, whereArgs);
            }
        } catch (Throwable e) {
            ErrorLogger.reportError("KingLogThaKho", e);
        }
        return x;
    }

    /**
     * Returns -1 for a null event or an empty body, without touching the database. Otherwise
     * returns the new row id from insert, or -1 when the insert fails.
     */
    public long insertReport(ReportEvent reportEvent) {
        long x = -1L;
        if (reportEvent != null && !TextUtils.isEmpty(reportEvent.body)) {
            try {
                SQLiteDatabase database = TouchLockDbHelper.getInstance().getWritableDatabase();
                if (null != database) {
                    x = database.insert("thaKhoReport", null, reportEvent.toContentValues());
                }
            } catch (Throwable e) {
                ErrorLogger.reportError("KingLogThaKho", e);
            }
        }
        return x;
    }

    public ArrayList<ReportEvent> listReports() {
        ArrayList<ReportEvent> x = new ArrayList<>();

        // Expired rows are purged before the query so they never reach the caller. The deleted
        // count is not used here.
        deleteExpiredReports();

        Cursor cursor = null;
        try {
            String[] projection = { "ROWID", "networkCode", "typeCode", "body", "timestamp" };
            SQLiteDatabase database = TouchLockDbHelper.getInstance().getWritableDatabase();
            if (null != database) {
                // No ordering is requested, so records come back in whatever order SQLite returns
                // them.
                cursor = database.query("thaKhoReport", projection, null, null, null, null, null);
                if (null != cursor) {
                    if (cursor.getCount() > 0) {
                        while (cursor.moveToNext()) {
                            ReportEvent item = new ReportEvent();
                            item.id = cursor.getLong(0);
                            item.networkCode = cursor.getInt(1);
                            item.typeCode = cursor.getInt(2);
                            item.body = cursor.getString(3);
                            item.timestamp = cursor.getLong(4);
                            x.add(item);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            ErrorLogger.reportError("KingLogThaKho", e);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        return x;
    }

}
