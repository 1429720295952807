/*
 * Creates backup.db with one table, files, where each row records a change: up to two paths, an
 * action code and a timestamp.
 */
package com.elvotix.free;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds the "files" table, the queue of changes that BackupService sends to Dropbox.
 */
public class MySQLiteHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "backup.db";
	private static final int DATABASE_VERSION = 1;

	public MySQLiteHelper(Context ctx) {
		super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE files (id INTEGER PRIMARY KEY AUTOINCREMENT, file1 TEXT, file2 TEXT, action INTEGER, tstamp INTEGER)");
	}

	/**
	 * At version 1 there is nothing to migrate, so existing rows stay as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
