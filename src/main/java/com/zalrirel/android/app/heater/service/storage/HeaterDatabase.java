/*
 * Stores heater settings in the "heater" table of a SQLite file, keyed by MAC address. loadAll
 * turns every row into a HeaterData, save writes one back as an update or an insert depending on
 * whether its address is already stored, and delete removes the row by address. save and delete
 * cast their argument to HeaterData, so any other DeviceConfig fails with ClassCastException.
 */
package com.zalrirel.android.app.heater.service.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalrirel.android.app.base.device.storage.ConfigFactory;
import com.zalrirel.android.app.base.device.storage.DeviceConfig;
import com.zalrirel.android.log.AppLog;

import java.util.ArrayList;
import java.util.List;

public class HeaterDatabase extends SQLiteOpenHelper implements ConfigFactory {

    @Override
    public List<DeviceConfig> loadAll() {
        AppLog.info("HeaterDatabase", "getDeviceDataList()");
        Cursor cursor = null;
        List<DeviceConfig> list = new ArrayList<>();
        try {
            cursor = getReadableDatabase().query("heater", null, null, null, null, null, null);
            // An empty table makes moveToFirst false, so the result is an empty list rather than
            // null.
            if (cursor.moveToFirst()) {
                do {
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    String addr = cursor.getString(cursor.getColumnIndex("address"));
                    String type = cursor.getString(cursor.getColumnIndex("type"));
                    int power = cursor.getInt(cursor.getColumnIndex("last_power"));
                    // Any positive stored value counts as enabled, while save only ever writes 1
                    // or 0.
                    boolean autoConn = (cursor.getInt(cursor.getColumnIndex("auto_conntect")) > 0);
                    list.add(new HeaterData(name, addr, type, power, autoConn));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    @Override
    public void save(DeviceConfig config) {
        AppLog.info("HeaterDatabase", "save(" + config + ")");
        boolean hasInDB;
        Cursor cursor = null;
        try {
            // 先查询数据库以判断是否存在
            cursor = getReadableDatabase().query("heater", new String[]{"address"}, "address=?", new String[]{ ((HeaterData)config).address }, null, null, null);
            // Existence is decided by address alone, so a row with the same address but different
            // name or type is updated in place.
            hasInDB = cursor.getCount() > 0;
        } finally {
            if (cursor != null) cursor.close();
        }

        // 插入更新数据库
        ContentValues values = new ContentValues();
        values.put("name", ((HeaterData)config).name);
        values.put("type", ((HeaterData)config).type.toString());
        values.put("last_power", ((HeaterData)config).lastPower);
        values.put("auto_conntect", ((HeaterData)config).autoConnect ? 1 : 0);

        // The address goes into the values only for an insert, because on update it is the WHERE
        // key and stays unchanged.
        if (!hasInDB) {
            values.put("address", ((HeaterData)config).address);
        }
        if (hasInDB) {
            getWritableDatabase().update("heater", values, "address=?", new String[]{((HeaterData)config).address});
        } else {
            getWritableDatabase().insert("heater", null, values);
        }
    }

    @Override
    public void delete(DeviceConfig config) {
        AppLog.info("HeaterDatabase", "delete(" + config + ")");
        getWritableDatabase().delete("heater", "address=?", new String[]{((HeaterData)config).address});
    }

    public HeaterDatabase(Context context) {
        // Version 2 of "device.db"; opening a file created at a lower version runs onUpgrade.
        super(context, "device.db", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // address is UNIQUE, so inserting an address already present fails; save avoids this by
        // checking first.
        String sql = "CREATE TABLE heater (_id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT NOT NULL,address TEXT NOT NULL UNIQUE,type TEXT NOT NULL,last_power INTEGER,auto_conntect INTEGER NOT NULL)";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading to version 2 drops the table and recreates it empty, so every stored heater is
        // lost.
        if (newVersion == 2) {
            String sql = "DROP TABLE IF EXISTS heater";
            db.execSQL(sql);
            onCreate(db);
        }
    }
}
