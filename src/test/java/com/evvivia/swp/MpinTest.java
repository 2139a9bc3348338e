/*
 * Tests the MPIN screens. On MpinActivity a new four-digit MPIN is typed twice and saved.
 * VerifyMpinActivity checks a given MPIN and locks after five misses. The tests also cover the
 * forgotten-MPIN reset and the dashboard. Keys are pressed by digit through the key arrays, server
 * replies are set before the click that sends them, and results are read from views, the
 * ENT_Detail row count and SessionManager.
 */
package com.evvivia.swp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.evvivia.swp.ENT_DB.ENT_DBHelper;
import com.evvivia.swp.Manager.MD5Convert;
import com.evvivia.swp.Manager.SessionManager;
import com.evvivia.swp.Models.ENT_Detail;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;

// Create and verify the MPIN, reset a forgotten one, the dashboard
public class MpinTest extends PortalTestBase {
    /**
     * Indexed by digit: KEYS[d] is the create screen's button for d.
     */
    static final int[] KEYS = {R.id.btnMpin0, R.id.btnMpin1, R.id.btnMpin2, R.id.btnMpin3, R.id.btnMpin4,
            R.id.btnMpin5, R.id.btnMpin6, R.id.btnMpin7, R.id.btnMpin8, R.id.btnMpin9};
    /**
     * The same digit order for the verify screen's keypad.
     */
    static final int[] VERIFY_KEYS = {R.id.btnMpin0_verify, R.id.btnMpin1_verify, R.id.btnMpin2_verify,
            R.id.btnMpin3_verify, R.id.btnMpin4_verify, R.id.btnMpin5_verify, R.id.btnMpin6_verify,
            R.id.btnMpin7_verify, R.id.btnMpin8_verify, R.id.btnMpin9_verify};

    /**
     * Counts the rows of one table in the app database, closing the connection after each count.
     */
    static long rows(String table) {
        try (SQLiteDatabase db = new ENT_DBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase()) {
            return DatabaseUtils.queryNumEntries(db, table);
        }
    }

    static long entRows() {
        return rows(ENT_DBHelper.TABLE_ENT);
    }

    /**
     * Presses one key per character. Only 0 to 9 map into the arrays; any other character throws
     * ArrayIndexOutOfBoundsException.
     */
    static void press(Activity screen, int[] keys, String digits) {
        for (char c : digits.toCharArray()) click(screen, keys[c - '0']);
    }

    /**
     * Create screen for an ENT login with its portal URL.
     */
    private MpinActivity createScreen() {
        return open(MpinActivity.class, new Intent().putExtra("LoginUrl", "http://portal/ent1")
                .putExtra("LoginId", "ent1").putExtra("Ent_Type", "ENT"));
    }

    /**
     * Verify screen for a DEPT login whose MPIN is 4321, arriving from the login screen.
     */
    private VerifyMpinActivity verifyScreen() {
        return open(VerifyMpinActivity.class, new Intent().putExtra("LoginUrl", "http://portal/officer1")
                .putExtra("mpin", "4321").putExtra("LoginId", "officer1").putExtra("Ent_Type", "DEPT")
                .putExtra("ctx", "LoginActivity"));
    }

    /**
     * Returns the resource the ImageView's drawable was created from, so ic_ok can be told from
     * ic_no.
     */
    private static int shownImage(Activity screen, int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void sameMpinTwiceIsSavedAndOpensTheDashboard() {
        MpinActivity screen = createScreen();
        press(screen, KEYS, "1234");
        // The first press of the create button accepts the first entry, switches the prompt to
        // confirm and empties the digit boxes.
        click(screen, R.id.mpin_create_btn);
        assertEquals(screen.getString(R.string.confirm), text(screen, R.id.tvcreate_mpin));
        assertEquals("", text(screen, R.id.tvpin1));
        press(screen, KEYS, "1234");
        // A matching confirmation shows ic_ok and disables the keypad; btnMpin5 is checked as one
        // of the keys.
        assertEquals(R.drawable.ic_ok, shownImage(screen, R.id.ivOk));
        assertFalse(screen.findViewById(R.id.btnMpin5).isEnabled());

        // Set before the second click, which sends the save request.
        replies.put("NM_saveMpin", result("SUCC", "ent1"));
        click(screen, R.id.mpin_create_btn);
        Map<String, String> fields = posted("NM_saveMpin");
        assertEquals("1234", fields.get("mpin"));
        assertEquals("ent1", fields.get("userId"));
        assertEquals("ENT", fields.get("Type"));
        Intent dash = nextStarted();
        assertEquals(DashActivity.class.getName(), dash.getComponent().getClassName());
        // A successful save stores one ENT_Detail row and starts a session for this login id.
        assertEquals(1, entRows());
        SessionManager session = new SessionManager(screen);
        assertTrue(session.isEntLoggedIn());
        assertEquals("ent1", session.getEntDetails().get(SessionManager.KEY_LOGINID));

        // The dashboard shows the portal page
        DashActivity board = open(DashActivity.class, dash);
        // DashActivity's content view is its WebView alone, so the WebView is the first child of
        // android.R.id.content.
        WebView web = (WebView) ((ViewGroup) board.findViewById(android.R.id.content)).getChildAt(0);
        // The shadow records the URL passed to loadUrl, which must be the LoginUrl extra.
        assertEquals("http://portal/ent1", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void mismatchShakesAndClearsAndBackRemovesTheLastDigit() {
        MpinActivity screen = createScreen();
        press(screen, KEYS, "12");
        // Back removes only the last digit, and save_mpin1 holds the digits typed so far.
        click(screen, R.id.btnMpinback);
        assertEquals("", text(screen, R.id.tvpin2));
        assertEquals("1", text(screen, R.id.save_mpin1));
        press(screen, KEYS, "234");
        click(screen, R.id.mpin_create_btn);
        // 1235 differs from 1234 in the last digit, so the check fails as soon as four digits are
        // in.
        press(screen, KEYS, "1235");
        assertEquals(R.drawable.ic_no, shownImage(screen, R.id.ivOk));
        assertEquals("", text(screen, R.id.tvpin4));
        assertEquals("", text(screen, R.id.save_mpin2));
        // The first entry survives a mismatch, so only the confirmation has to be retyped.
        assertEquals("1234", text(screen, R.id.save_mpin1));
        click(screen, R.id.mpin_create_btn);
        // Without a matching confirmation, the create button sends nothing.
        assertTrue(posted.isEmpty());
    }

    @Test
    public void refusedMpinWarns() {
        // Each reply maps to one warning. A SUCC reply with no login id is also refused, and an
        // unknown ERR text or a Result entry without fields gives some_wrong.
        String[][] cases = {
                {result("ERR", "4 digit Mpin"), RuntimeEnvironment.getApplication().getString(R.string.Login_idFail)},
                {result("ERR", "Mpin not Updated"), RuntimeEnvironment.getApplication().getString(R.string.Login_passFail)},
                {result("SUCC", ""), RuntimeEnvironment.getApplication().getString(R.string.Login_Fail)},
                {result("ERR", "Server busy"), RuntimeEnvironment.getApplication().getString(R.string.some_wrong)},
                {"{\"Result\":[{}]}", RuntimeEnvironment.getApplication().getString(R.string.some_wrong)}};
        for (String[] c : cases) {
            replies.put("NM_saveMpin", c[0]);
            // A fresh screen for each case, where the MPIN is entered, confirmed and submitted.
            MpinActivity screen = createScreen();
            press(screen, KEYS, "1234");
            click(screen, R.id.mpin_create_btn);
            press(screen, KEYS, "1234");
            click(screen, R.id.mpin_create_btn);
            waitUntil(() -> dialogText().equals(c[1]));
        }
        // None of the refused saves started a session.
        assertFalse(new SessionManager(RuntimeEnvironment.getApplication()).isEntLoggedIn());
    }

    @Test
    public void rightMpinAfterLoginKeepsTheLoginAndOpensTheDashboard() {
        VerifyMpinActivity screen = verifyScreen();
        press(screen, VERIFY_KEYS, "4321");
        // 4321 matches the mpin extra, so the dashboard opens with the portal URL from the extras.
        click(screen, R.id.mpin_goto_btn_verify);
        Intent dash = nextStarted();
        assertEquals(DashActivity.class.getName(), dash.getComponent().getClassName());
        assertEquals("http://portal/officer1", dash.getStringExtra("LoginUrl"));
        // A verified MPIN after a password login stores the login as one row and in the session,
        // together with its type.
        assertEquals(1, entRows());
        assertEquals("DEPT", new SessionManager(screen).getEntDetails().get(SessionManager.KEY_ENT_TYPE));
    }

    @Test
    public void fiveWrongMpinsLockTheKeypadForThreeMinutes() {
        VerifyMpinActivity screen = verifyScreen();
        // i counts the attempts left. After each wrong MPIN the screen shows i and clears the
        // boxes, so after five misses it shows 0.
        for (int i = 4; i >= 0; i--) {
            press(screen, VERIFY_KEYS, "1111");
            assertEquals(i + " " + screen.getString(R.string.attempt), text(screen, R.id.tvattemts_verify));
            assertEquals("", text(screen, R.id.tvpin1_verify));
        }
        // With no attempts left, the keypad is disabled and the timer is shown.
        assertFalse(screen.findViewById(R.id.btnMpin1_verify).isEnabled());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tvTimer).getVisibility());
        // opening the screen again keeps it locked
        screen = verifyScreen();
        assertFalse(screen.findViewById(R.id.btnMpin1_verify).isEnabled());
        // A new screen starts disabled with 0 attempts, so the lockout outlives the activity.
        assertEquals("0 " + screen.getString(R.string.attempt), text(screen, R.id.tvattemts_verify));
        // Advancing the main looper by three minutes runs the timer out, which re-enables the keys
        // and restores five attempts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertTrue(screen.findViewById(R.id.btnMpin1_verify).isEnabled());
        assertEquals("5 " + screen.getString(R.string.attempt), text(screen, R.id.tvattemts_verify));
        press(screen, VERIFY_KEYS, "4321");
        // The right MPIN is accepted again once the lockout ends.
        assertEquals(R.drawable.ic_ok, shownImage(screen, R.id.ivOk_verify));
    }

    @Test
    public void forgottenMpinIsResetAndTheLoginForgotten() {
        Context app = RuntimeEnvironment.getApplication();
        // A saved row and a session are set up first, so the test can see the reset remove both.
        new ENT_DBHelper(app).addENT(new ENT_Detail("officer1", "DEPT"));
        new SessionManager(app).createEntLoginSession("officer1", "DEPT");
        VerifyMpinActivity screen = verifyScreen();
        click(screen, R.id.tvforget_verify);
        // Tapping forget asks for confirmation before anything is sent.
        assertEquals(screen.getString(R.string.reset_mpin_msg), dialogText());
        // The reply is set before OK, because confirming sends the request.
        replies.put("NM_saveMpin", result("SUCC", "officer1"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Map<String, String> fields = posted("NM_saveMpin");
        // The reset sends an empty mpin for the same login id.
        assertEquals("", fields.get("mpin"));
        assertEquals("officer1", fields.get("userId"));
        assertEquals(new MD5Convert().MD5Convert("POP_SECRET_PLACEHOLDER"), fields.get("pop"));
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        // After the reset, the saved row is deleted and the session has ended.
        assertEquals(0, entRows());
        assertFalse(new SessionManager(app).isEntLoggedIn());
    }

    @Test
    public void forgottenMpinRightAfterAPasswordLoginAlsoGoesToLogin() {
        // This time there is no saved row or session, as right after a password login. The reset
        // still returns to login and finishes the screen.
        VerifyMpinActivity screen = verifyScreen();
        click(screen, R.id.tvforget_verify);
        replies.put("NM_saveMpin", result("SUCC", "officer1"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
