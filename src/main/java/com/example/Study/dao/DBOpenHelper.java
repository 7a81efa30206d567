/*
 * Opens or creates the database file at schema version 1 and creates the device and cmd_listener
 * tables on first open. The table-name constants are shared with the DAOs.
 */
package com.example.Study.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: saved devices and their command listeners.
 */
public class DBOpenHelper extends SQLiteOpenHelper {
    public static final String TABLE_DEVICE = "device";
    public static final String TABLE_CMD_LISTENER = "cmd_listener";

    public DBOpenHelper(Context context) {
        super(context, "hlkdoorlock.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // mac is the primary key, so a second row with the same MAC is rejected.
        db.execSQL("CREATE TABLE " + TABLE_DEVICE + " (mac TEXT PRIMARY KEY, name TEXT, pwd TEXT, type TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_CMD_LISTENER + " (id INTEGER PRIMARY KEY AUTOINCREMENT, mac TEXT,"
                + " name TEXT, listener_data TEXT, send_data TEXT, listener_state TEXT)");
    }

    /**
     * The version is fixed at 1, so this method is not reached by any version change made here.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
