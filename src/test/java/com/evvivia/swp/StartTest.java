package com.evvivia.swp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.evvivia.swp.ENT_DB.ENT_DBHelper;
import com.evvivia.swp.Manager.MD5Convert;
import com.evvivia.swp.Manager.SessionManager;
import com.evvivia.swp.Models.ENT_Detail;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Map;

// The splash screen, the version check and the saved session
public class StartTest extends PortalTestBase {

    @Test
    public void splashShowsCopyrightAndLatestVersionGoesOnToLanguageChoice() {
        replies.put("NM_versionChk", result("SUCC", "latest"));
        SplashActivity splash = open(SplashActivity.class, new Intent());
        // The year comes from the device clock when the test runs and is joined directly to the
        // terms text.
        assertEquals("© " + Calendar.getInstance().get(Calendar.YEAR) + splash.getString(R.string.trm_nd_cond),
                text(splash, R.id.trm_nd_cond));
        Map<String, String> fields = posted("NM_versionChk");
        assertEquals("1.0", fields.get("version"));
        // The expected value is computed with the app's own MD5Convert, so the test follows
        // whatever format that class produces.
        assertEquals(new MD5Convert().MD5Convert("YOUR_POP_SECRET"), fields.get("pop"));
        assertEquals(LangActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void offlineStartOffersRetryWhichStartsTheSplashAgain() {
        // Offline is set before opening, so the splash never posts; retry starts the splash again.
        offline();
        SplashActivity splash = open(SplashActivity.class, new Intent());
        assertEquals(splash.getString(R.string.nointernet_err), dialogText());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(SplashActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(posted.isEmpty());
    }

    @Test
    public void newVersionDialogOffersPlayStoreOrLater() {
        replies.put("NM_versionChk", result("ERR", "old version"));
        SplashActivity splash = open(SplashActivity.class, new Intent());
        assertEquals(splash.getString(R.string.latest_download), dialogText());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button opens the store page with ACTION_VIEW.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.evvivia.swp", store.getDataString());

        // "later" goes on as with the latest version: a saved session is checked again
        new SessionManager(splash).createEntLoginSession("ent1", "ENT");
        replies.put("NM_Ent_Chk_otp_Login", result("ERR", "LOGIN FAIL"));
        splash = open(SplashActivity.class, new Intent());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Map<String, String> fields = posted("NM_Ent_Chk_otp_Login");
        assertEquals("ent1", fields.get("Ent_userId"));
    }

    @Test
    public void failedVersionCheckWarns() {
        // No reply is queued, so the 404 leads to the generic error.
        SplashActivity splash = open(SplashActivity.class, new Intent());
        assertEquals(splash.getString(R.string.some_wrong), dialogText());
    }

    /**
     * Stores the entity row and the login session, lets the version check pass, and queues the
     * given reply for the re-login.
     */
    private SplashActivity startWithSession(String reply) {
        Context app = RuntimeEnvironment.getApplication();
        new ENT_DBHelper(app).addENT(new ENT_Detail("ent1", "ENT"));
        new SessionManager(app).createEntLoginSession("ent1", "ENT");
        replies.put("NM_versionChk", result("SUCC", "latest"));
        replies.put("NM_Ent_Chk_otp_Login", reply);
        return open(SplashActivity.class, new Intent());
    }

    // A saved session logs in again without a password
    @Test
    public void savedSessionWithMpinGoesOnToVerifyIt() {
        // A non-empty Mpin sends the user to VerifyMpinActivity with the MPIN and login id as
        // extras.
        startWithSession(login("http://portal/ent1", "1234"));
        Map<String, String> fields = posted("NM_Ent_Chk_otp_Login");
        assertEquals("ENT", fields.get("Type"));
        assertEquals("ent1", fields.get("Ent_userId"));
        // The re-login sends an empty code.
        assertEquals("", fields.get("OTP"));
        Intent next = nextStarted();
        assertEquals(VerifyMpinActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1234", next.getStringExtra("mpin"));
        assertEquals("ent1", next.getStringExtra("LoginId"));
    }

    @Test
    public void savedSessionWithoutMpinIsForgottenAndGoesToLogin() {
        // An empty Mpin removes the stored entity rows and ends the session before the login
        // screen opens.
        startWithSession(login("http://portal/ent1", ""));
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(0, MpinTest.entRows());
        assertFalse(new SessionManager(RuntimeEnvironment.getApplication()).isEntLoggedIn());
    }

    @Test
    public void savedSessionRefusedWarns() {
        SplashActivity splash = startWithSession(result("ERR", "LOGIN FAIL"));
        // Polls until the refusal message is the dialog on show.
        waitUntil(() -> dialogText().equals(splash.getString(R.string.Login_Fail)));
    }
}
