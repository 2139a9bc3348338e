/*
 * Opens the app's SQLite database at version 1 and creates its two tables, and offers insert and
 * delete-all on the ENT_Detail table. Each call opens the writable database and closes it before
 * returning. Other classes reach the tables through the public table-name constants, so those
 * constants and the column names written here must stay in step with their callers.
 */
package com.evvivia.swp.ENT_DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evvivia.swp.Models.ENT_Detail;

// The app's SQLite database: the logins kept on this device, and the feature log that
// FeatureAccessDetails writes.
public class ENT_DBHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "ENT_DB";
    private static final int DATABASE_VERSION = 1;
    public static final String TABLE_ENT = "ENT_Detail";
    public static final String TABLE_FEATURE = "Feature_Access";

    public ENT_DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created. SQLite assigns entId, so addENT never
        // supplies it.
        db.execSQL("CREATE TABLE " + TABLE_ENT + " (entId INTEGER PRIMARY KEY AUTOINCREMENT, entLoginId TEXT, entType TEXT)");
        // accessTime holds milliseconds since the epoch, as FeatureAccessDetails writes it.
        db.execSQL("CREATE TABLE " + TABLE_FEATURE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, code TEXT, accessTime INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // the new row's id, -1 on failure
    public long addENT(ENT_Detail ent) {
        ContentValues values = new ContentValues();
        values.put("entLoginId", ent.getEntLoginId());
        values.put("entType", ent.getEntType());
        SQLiteDatabase db = getWritableDatabase();
        // insert returns -1 rather than throwing when the row cannot be written.
        long id = db.insert(TABLE_ENT, null, values);
        db.close();
        return id;
    }

    // deletes every row, returns how many
    public int deleteENT() {
        SQLiteDatabase db = getWritableDatabase();
        // The where clause "1" is always true, so every row is removed, and delete still reports
        // how many there were.
        int rows = db.delete(TABLE_ENT, "1", null);
        db.close();
        return rows;
    }
}
