/*
 * Keeps a login session in the app's private shared preferences as a logged-in flag plus login id
 * and type strings. The constructor opens the preferences file and one shared editor;
 * createEntLoginSession writes all three keys, the getters read them back, and logoutEnt wipes
 * them before opening the login screen.
 */
package com.evvivia.swp.Manager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.evvivia.swp.LoginActivity;

import java.util.HashMap;

public class SessionManager {
    public static final String KEY_LOGINID = "loginid";
    public static final String KEY_ENT_TYPE = "ent_type";
    private static final String IS_ENT_LOGIN = "isUserLoggedIn";
    private static final String PREF_NAME = "AndroidHivePref";
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    Context _context;
    int PRIVATE_MODE = Context.MODE_PRIVATE;

    public SessionManager(Context context) {
        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }

    public void createEntLoginSession(String loginid, String ent_type) {
        editor.putBoolean(IS_ENT_LOGIN, true);
        editor.putString(KEY_LOGINID, loginid);
        editor.putString(KEY_ENT_TYPE, ent_type);
        // commit writes synchronously, so an isEntLoggedIn call right after this already sees
        // true.
        editor.commit();
    }

    public HashMap<String, String> getEntDetails() {
        HashMap<String, String> user = new HashMap<String, String>();
        // A key never stored still gets an entry, mapped to null.
        user.put(KEY_LOGINID, pref.getString(KEY_LOGINID, null));
        user.put(KEY_ENT_TYPE, pref.getString(KEY_ENT_TYPE, null));

        return user;
    }

    public void logoutEnt() {
        // clear removes every key in this preferences file, not only the session keys.
        editor.clear();
        editor.commit();
        Intent intent = new Intent(_context, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // NEW_TASK lets the start succeed when the context is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        _context.startActivity(intent);
    }

    public boolean isEntLoggedIn() {
        return pref.getBoolean(IS_ENT_LOGIN, false);
    }
}
