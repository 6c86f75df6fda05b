/*
 * Creates one ORMLite table per class given to the constructor, and on a version change drops them
 * all and creates them again, so stored rows do not survive an upgrade.
 */
package com.selletor.library.app.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

public abstract class BaseDBHelper extends OrmLiteSqliteOpenHelper {

	private Class<?>[] tableClassSet;
	
	public BaseDBHelper(Context context, String databaseName, int databaseVersion, 
			Class<?>... tableClassSets) {
		super(context, databaseName, null, databaseVersion);
		this.tableClassSet = tableClassSets;
	}
	

	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
		// An exception stops the loop and is only printed, so tables for the classes after it stay
		// uncreated.
		try {
			for (Class<?> tableClass : tableClassSet) {
				TableUtils.createTable(connectionSource, tableClass);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			for (Class<?> tableClass : tableClassSet) {
				// Passing true ignores errors for tables that do not exist.
				TableUtils.dropTable(connectionSource, tableClass, true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The tables are made again for the new version.
		onCreate(sqLiteDatabase, connectionSource);
	}
	
}
