/*
 * Keeps a single SQLite-backed queue of file-change events for the backup service. Every addEvent
 * method goes through addRecord, which does nothing unless both backup settings are enabled;
 * otherwise it inserts a row with a timestamp into the files table and starts BackupService.
 * Readers take the oldest row with getFirstRecord and drop it with removeRecord by id, or list all
 * rows in id order.
 */
package com.elvotix.free;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;

public class DBEngine {

    /**
     * Built lazily by the first getInstance call; the Context passed then is the one kept, and
     * later contexts are ignored.
     */
    private static DBEngine instance;

    // Database fields
    private SQLiteDatabase database;
    private MySQLiteHelper dbHelper;
    /**
     * Column order matches the cursor indexes 0 to 4 that the query methods pass to the
     * BackupRecord constructor.
     */
    private String[] allColumns = {"id", "file1", "file2", "action", "tstamp"};
    private Context ctx_;

    /**
     * Opens the writable database right away, so the instance can be used without calling open.
     */
    private DBEngine(Context ctx) {
        ctx_ = ctx;
        dbHelper = new MySQLiteHelper(ctx);
        open();
    }

    public static DBEngine getInstance(Context ctx) {
        if (instance == null)
            instance = new DBEngine(ctx);

        return instance;
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    public void addRecord(String file1, String file2, int action) {
        // A value below 1 in either setting turns recording off: no row is written and the service
        // is not started.
        if (DataStorage.getBackupEnabled(ctx_) < 1)
            return;
        if (DataStorage.getAutoBackupEnabled(ctx_) < 1)
            return;

        ContentValues values = new ContentValues();
        values.put("file1", file1);
        values.put("file2", file2);
        values.put("action", action);
        // Timestamp in milliseconds since the epoch, taken when the event is recorded.
        values.put("tstamp", Calendar.getInstance().getTimeInMillis());

        database.insert("files", null, values);

        // The service is started after every insert.
        ctx_.startService(new Intent(ctx_, BackupService.class));
    }

    /**
     * file2 is empty for single-path events.
     */
    public void addEventFolderAdded(String folder) {
        addRecord(folder, "", BackupRecord.ACTION_FOLDER_ADDED);
    }

    public void addEventFolderRenamed(String oldpath, String newpath) {
        addRecord(oldpath, newpath, BackupRecord.ACTION_FOLDER_RENAMED);
    }

    public void addEventFileMoved(String oldpath, String newpath) {
        addRecord(oldpath, newpath, BackupRecord.ACTION_FILE_MOVE);
    }

    public void addEventFileAdded(String file) {
        addRecord(file, "", BackupRecord.ACTION_FILE_ADD);
    }

    /**
     * The path is built from the external storage root, not from the app's chosen storage path.
     */
    public void mainConfigChanged() {
        addEventFileAdded(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.hideme/main.cf");
    }

    public void addConfigChanged() {
        addEventFileAdded(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.hideme/add.cf");
    }

    public void addEventFileRemoved(String file) {
        addRecord(file, "", BackupRecord.ACTION_FILE_REMOVE);
    }

    public void removeRecord(long id) {
        database.delete("files", "id=" + id, null);
    }

    public void addEventFileRestore(String file) {
        addRecord(file, "", BackupRecord.ACTION_FILE_RESTORE);
    }

    public void addEventFolderRestore(String folder) {
        addRecord(folder, "", BackupRecord.ACTION_FOLDER_RESTORE);
    }

    /**
     * The LIMIT is appended to the order clause, so this returns the row with the smallest id, the
     * oldest queued event, or null for an empty table; the cursor is closed on both paths.
     */
    public BackupRecord getFirstRecord() {
        Cursor cursor = database.query("files",
                allColumns, null, null, null, null, "id LIMIT 0,1");

        if (cursor.moveToFirst()) {
            BackupRecord br = new BackupRecord(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3), cursor.getLong(4));
            cursor.close();
            return br;
        }

        cursor.close();
        return null;
    }

    public ArrayList<BackupRecord> getAllRecords() {
        ArrayList<BackupRecord> ret = new ArrayList<BackupRecord>();

        Cursor cursor = database.query("files",
                allColumns, null, null, null, null, "id");

        if (cursor.moveToFirst()) {
            do {
                Log.w("Record: ", cursor.getLong(0) + " " + cursor.getString(1) + " " + cursor.getString(2) + " " + cursor.getInt(3) + " " + cursor.getLong(4));
                BackupRecord br = new BackupRecord(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3), cursor.getLong(4));
                ret.add(br);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return ret;
    }

    /**
     * Logs at most the first 100 rows in id order, without the timestamp.
     */
    public void printAll() {
        Cursor cursor = database.query("files",
                allColumns, null, null, null, null, "id LIMIT 0,100");

        if (cursor.moveToFirst()) {
            do {
                Log.w("Record: ", cursor.getLong(0) + " " + cursor.getString(1) + " " + cursor.getString(2) + " " + cursor.getInt(3));
            } while (cursor.moveToNext());
        }

        cursor.close();
    }
}
