/*
 * Creates the key/value preference table. Because key is the primary key, a plain insert of a key
 * that already exists fails.
 */
package com.quavinia.touchlock.lite.database.schema;

import android.database.sqlite.SQLiteDatabase;

/**
 * Class to create the preference table: one text value per key. An existing table and its rows
 * are kept.
 */
public class PreferenceTable {
    private final static String TABLE_NAME = "preference";

    private final static String COLUMN_KEY = "key";
    private final static String COLUMN_VALUE = "value";

    public static void createPreferenceTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + COLUMN_KEY + " TEXT PRIMARY KEY, "
                + COLUMN_VALUE + " TEXT);");
    }
}
