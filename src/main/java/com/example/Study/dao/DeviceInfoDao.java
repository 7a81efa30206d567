/*
 * Stores saved devices in the device table, keyed by MAC, with name, password and type as the
 * other columns. Insert, update and delete each match by MAC. queryAllDevice rebuilds
 * DeviceInfoCache objects in rowid order. The database is opened writable in the constructor and
 * stays open until closeDb.
 */
package com.example.Study.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.example.Study.data.DeviceInfoCache;

import java.util.ArrayList;
import java.util.List;

/**
 * Saved devices, one row per MAC.
 */
public class DeviceInfoDao {
    private DBOpenHelper helper;
    private SQLiteDatabase db;

    public DeviceInfoDao(Context context) {
        helper = new DBOpenHelper(context);
        db = helper.getWritableDatabase();
    }

    /**
     * Holds only the columns an update may change. The MAC is left out so that updateData cannot
     * rewrite the key, and insertSingleData adds it itself.
     */
    private ContentValues values(DeviceInfoCache device) {
        ContentValues values = new ContentValues();
        values.put("name", device.getName());
        values.put("pwd", device.getPwd());
        values.put("type", device.getType());
        return values;
    }

    public void insertSingleData(DeviceInfoCache device) {
        ContentValues values = values(device);
        values.put("mac", device.getMac());
        // Because mac is the primary key, inserting a MAC that is already stored fails.
        // SQLiteDatabase.insert reports this by returning -1 rather than throwing.
        db.insert(DBOpenHelper.TABLE_DEVICE, null, values);
    }

    public void updateData(DeviceInfoCache device) {
        db.update(DBOpenHelper.TABLE_DEVICE, values(device), "mac = ?", new String[]{device.getMac()});
    }

    public void deleteData(DeviceInfoCache device) {
        db.delete(DBOpenHelper.TABLE_DEVICE, "mac = ?", new String[]{device.getMac()});
    }

    public List<DeviceInfoCache> queryAllDevice() {
        List<DeviceInfoCache> list = new ArrayList<DeviceInfoCache>();
        // Sorting by rowid lists devices in the order they were inserted.
        Cursor cursor = db.query(DBOpenHelper.TABLE_DEVICE, new String[]{"name", "pwd", "mac", "type"}, null, null, null, null, "rowid");
        while (cursor.moveToNext()) {
            // The id is always "". Cursor indexes follow the column order above (0 name, 1 pwd, 2
            // mac, 3 type), matching the constructor's parameter order after the id.
            list.add(new DeviceInfoCache("", cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)));
        }
        cursor.close();
        return list;
    }

    public boolean isDeviceExist(String mac) {
        Cursor cursor = db.query(DBOpenHelper.TABLE_DEVICE, new String[]{"mac"}, "mac = ?", new String[]{mac}, null, null, null);
        // Since mac is the key, the count is 0 or 1.
        boolean exist = cursor.getCount() > 0;
        cursor.close();
        return exist;
    }

    public void closeDb() {
        helper.close();
    }
}
