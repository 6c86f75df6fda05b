/*
 * Keeps a local SQLite table of Wi-Fi devices, one row per saved entry with SSID, password and an
 * integer flag. saveDevice adds rows, updatePwd changes them and mSearch reads them one column at
 * a time.
 */
package com.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Stores the devices joined before: SSID, password and a device flag.
 */
public class SQLiteCMD extends SQLiteOpenHelper {

	private static final String DB_NAME = "device.db";
	private static final String TABLE = "Device";

	public SQLiteCMD(Context context) {
		super(context, DB_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when device.db is first created. _id is the only unique key, so the same SSID
		// can end up in several rows.
		db.execSQL("CREATE TABLE " + TABLE
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, DeviceSSID TEXT, DevicePwd TEXT, DeviceFlag INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** The returnColumn of the row whose whereColumn equals whereValue, or "" when none does. */
	public String mSearch(String whereColumn, String whereValue, String returnColumn) {
		// whereColumn and returnColumn must be real column names, since only whereValue is a bound
		// argument. When several rows match, only the first is read.
		Cursor c = getReadableDatabase().query(TABLE, new String[] { returnColumn },
				whereColumn + " = ?", new String[] { whereValue }, null, null, null);
		try {
			return c.moveToFirst() && c.getString(0) != null ? c.getString(0) : "";
		} finally {
			c.close();
		}
	}

	public void saveDevice(String ssid, String pwd, int flag) {
		ContentValues values = new ContentValues();
		values.put("DeviceSSID", ssid);
		values.put("DevicePwd", pwd);
		values.put("DeviceFlag", flag);
		getWritableDatabase().insert(TABLE, null, values);
	}

	public void updatePwd(String ssid, String pwd) {
		ContentValues values = new ContentValues();
		values.put("DevicePwd", pwd);
		getWritableDatabase().update(TABLE, values, "DeviceSSID = ?", new String[] { ssid });
	}
}
