/*
 * Creates the callNote table with columns for number, note text and an integer timestamp. There is
 * no key or unique constraint, so the table itself allows several rows for one number.
 */
package com.quavinia.touchlock.lite.database.schema;

import android.database.sqlite.SQLiteDatabase;

/**
 * Class to create the callNote table: a note per normalized phone number, stored as text. An
 * existing table and its rows are kept.
 */
public class CallNoteTable {
    private final static String TABLE_NAME = "callNote";

    private final static String COLUMN_NUM = "num";
    private final static String COLUMN_NOTE = "note";
    private final static String COLUMN_TIMESTAMP = "timestamp";

    public static void createCallNoteTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + COLUMN_NUM + " TEXT, "
                + COLUMN_NOTE + " TEXT, " + COLUMN_TIMESTAMP + " INTEGER);");
    }
}
