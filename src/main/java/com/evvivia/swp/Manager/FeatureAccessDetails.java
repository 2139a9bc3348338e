/*
 * Records feature use as (code, time) rows in the Feature_Access table through ENT_DBHelper. It
 * also hands out a fixed version string.
 */
package com.evvivia.swp.Manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.evvivia.swp.ENT_DB.ENT_DBHelper;

public class FeatureAccessDetails {
    // the versionName in AndroidManifest.xml
    static final String APP_VERSION = "1.0";

    // stores one row (code, time) for a feature the user accessed; called from worker threads too
    public void insertUserFeature(String code, Context ctx) {
        ContentValues values = new ContentValues();
        values.put("code", code);
        // The time is taken before the lock, so a row's accessTime is when the call began, not
        // when the row was written.
        values.put("accessTime", System.currentTimeMillis());
        // The class-wide lock lets only one thread at a time open, insert into and close the
        // database through this method, and each call builds its own helper.
        synchronized (FeatureAccessDetails.class) {
            SQLiteDatabase db = new ENT_DBHelper(ctx).getWritableDatabase();
            db.insert(ENT_DBHelper.TABLE_FEATURE, null, values);
            db.close();
        }
    }

    public String getAndroidAppVersion() {
        return APP_VERSION;
    }
}
