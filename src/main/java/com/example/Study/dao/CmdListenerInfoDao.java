/*
 * Reads and updates rows of the cmd_listener table through a database opened writable in the
 * constructor. Each instance owns its own helper. Callers call closeDb when they are done, and no
 * method is usable after that.
 */
package com.example.Study.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.example.Study.data.CmdListenerInfoCache;

import java.util.ArrayList;
import java.util.List;

/**
 * Saved command listeners, by device MAC.
 */
public class CmdListenerInfoDao {
    private DBOpenHelper helper;
    private SQLiteDatabase db;

    public CmdListenerInfoDao(Context context) {
        helper = new DBOpenHelper(context);
        db = helper.getWritableDatabase();
    }

    public List<CmdListenerInfoCache> queryByMac(String mac) {
        List<CmdListenerInfoCache> list = new ArrayList<CmdListenerInfoCache>();
        Cursor cursor = db.query(DBOpenHelper.TABLE_CMD_LISTENER,
                new String[]{"id", "name", "listener_data", "send_data", "listener_state"},
                "mac = ?", new String[]{mac}, null, null, "id");
        // An unknown MAC gives an empty list.
        while (cursor.moveToNext()) {
            list.add(new CmdListenerInfoCache(cursor.getInt(0), cursor.getString(1), cursor.getString(2),
                    cursor.getString(3), cursor.getString(4)));
        }
        cursor.close();
        return list;
    }

    public void updateData(CmdListenerInfoCache cmdListener) {
        ContentValues values = new ContentValues();
        values.put("listener_state", cmdListener.getListenerState());
        // Only listener_state is written, so name and data stay as stored. An id with no row
        // updates nothing and raises no error.
        db.update(DBOpenHelper.TABLE_CMD_LISTENER, values, "id = ?", new String[]{String.valueOf(cmdListener.getId())});
    }

    public void closeDb() {
        helper.close();
    }
}
