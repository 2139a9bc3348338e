/*
 * Tests the share buttons and the table where the app logs features used. Packages are made to
 * look installed through the shadow package manager, so a share either goes straight to that app
 * or shows a warning. features() reads the logged codes back from the app's own database after the
 * login and register screens act.
 */
package com.evvivia.swp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evvivia.swp.ENT_DB.ENT_DBHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

// Sharing the app, and the log of features used
public class ShareAndLogTest extends PortalTestBase {
    /**
     * The link every share intent must carry as its text.
     */
    static final String STORE_PAGE = "https://play.google.com/store/apps/details?id=com.evvivia.swp";

    @Test
    public void shareGoesToAnInstalledAppAndWarnsOtherwise() {
        // Registering the package makes it appear installed, so the share intent names it as its
        // target.
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(whatsapp);
        LoginActivity login = open(LoginActivity.class, new Intent());
        click(login, R.id.whatsapp_share_img);
        Intent share = nextStarted();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.whatsapp", share.getPackage());
        assertEquals(STORE_PAGE, share.getStringExtra(Intent.EXTRA_TEXT));

        // These share targets are not installed here, so each button shows a warning instead of
        // starting anything.
        click(login, R.id.fb_share_img);
        assertEquals(login.getString(R.string.fb_err), dialogText());
        RegisterActivity register = open(RegisterActivity.class, new Intent());
        click(register, R.id.twitter_share_img);
        assertEquals(register.getString(R.string.twitter_err), dialogText());
    }

    /**
     * Opens the app's database helper and returns the codes ordered by id, which is insertion
     * order; try-with-resources closes the cursor and the database.
     */
    private static List<String> features() {
        List<String> codes = new ArrayList<>();
        try (SQLiteDatabase db = new ENT_DBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
             Cursor c = db.rawQuery("SELECT code FROM " + ENT_DBHelper.TABLE_FEATURE + " ORDER BY id", null)) {
            while (c.moveToNext()) codes.add(c.getString(0));
        }
        return codes;
    }

    @Test
    public void featuresUsedAreStored() {
        // A failed password login logs "WP" only after the reply arrives, hence the wait; the
        // register button logs "L_To_R" at once, and the list must hold exactly these two in
        // order.
        replies.put("NM_Ent_Chk_Login", result("ERR", "PASS FAIL"));
        LoginActivity login = open(LoginActivity.class, new Intent());
        type(login, R.id.loginId_input_fld, "ent1");
        type(login, R.id.mpass_input_fld, "wrong");
        click(login, R.id.login_btn);
        waitUntil(() -> features().contains("WP"));
        click(login, R.id.register_btn);
        assertEquals(List.of("WP", "L_To_R"), features());
    }
}
