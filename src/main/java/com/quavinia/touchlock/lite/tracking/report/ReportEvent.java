/*
 * Holds one queued report and turns it into column values for storage.
 */
package com.quavinia.touchlock.lite.tracking.report;

import android.content.ContentValues;

/**
 * One queued report, a row of the thaKhoReport table. id is the ROWID.
 */
public class ReportEvent {
    public long id;
    public int networkCode;
    public int typeCode;
    public String body;
    /**
     * Set when the object is created, so it records creation time, not insert time.
     */
    public long timestamp = System.currentTimeMillis();

    /**
     * id is not written, so an insert leaves the ROWID to the database.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("networkCode", networkCode);
        values.put("typeCode", typeCode);
        values.put("body", body);
        values.put("timestamp", timestamp);
        return values;
    }
}
