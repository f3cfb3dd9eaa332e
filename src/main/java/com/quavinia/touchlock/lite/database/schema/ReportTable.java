/*
 * Builds the SQLite schema for a report table with network code, type code, text body and
 * timestamp columns. createReportTable drops any existing copy first, so every call leaves an
 * empty table.
 */
package com.quavinia.touchlock.lite.database.schema;

import android.database.sqlite.SQLiteDatabase;

/**
 * Class to create/drop the thaKhoReport table
 */
public class ReportTable {
    private final static String TABLE_NAME = "thaKhoReport";
    
    private final static String COLUMN_NETWORK_CODE = "networkCode";
    private final static String COLUMN_TYPE_CODE = "typeCode";
    private final static String COLUMN_BODY = "body";
    private final static String COLUMN_TIMESTAMP = "timestamp";

    public static void createReportTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE ").append(TABLE_NAME);
        sql.append(" (");
        sql.append(COLUMN_NETWORK_CODE).append(" INTEGER");
        sql.append(",");
        sql.append(COLUMN_TYPE_CODE).append(" INTEGER");
        sql.append(",");
        sql.append(COLUMN_BODY).append(" TEXT");
        sql.append(",");
        sql.append(COLUMN_TIMESTAMP).append(" INTEGER");
        // The assembled statement reads CREATE TABLE thaKhoReport (networkCode INTEGER,typeCode
        // INTEGER,body TEXT,timestamp INTEGER); and declares no key or constraints.
        sql.append(");");
        db.execSQL(sql.toString());
    }
}
