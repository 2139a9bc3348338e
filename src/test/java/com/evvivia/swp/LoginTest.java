/*
 * Tests LoginActivity end to end. It covers which request the login button sends and which screen
 * follows each reply. It also covers how refusals and the offline case are shown, the password eye
 * and clear buttons, and the double-back exit. Each test sets the canned reply in replies before
 * clicking. It then checks the posted fields and the next started intent.
 */
package com.evvivia.swp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.ImageView;

import com.evvivia.swp.Manager.MD5Convert;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

// Password login, and the login form's helpers
public class LoginTest extends PortalTestBase {

    /**
     * Opens a fresh login screen and fills both fields without submitting.
     */
    private LoginActivity loginWith(String id, String pass) {
        LoginActivity login = open(LoginActivity.class, new Intent());
        type(login, R.id.loginId_input_fld, id);
        type(login, R.id.mpass_input_fld, pass);
        return login;
    }

    @Test
    public void enterpriseWithoutMpinGoesOnToCreateOne() {
        // The second value is the account's MPIN, and an empty one means none has been set.
        replies.put("NM_Ent_Chk_Login", login("http://portal/ent1", ""));
        LoginActivity login = loginWith("ent1", "Ent@1234");
        click(login, R.id.login_btn);
        Map<String, String> fields = posted("NM_Ent_Chk_Login");
        // Without a tab click the request goes out as ENT.
        assertEquals("ENT", fields.get("Type"));
        assertEquals("ent1", fields.get("Ent_userId"));
        assertEquals("Ent@1234", fields.get("Ent_Pass"));
        assertEquals(new MD5Convert().MD5Convert("YOUR_POP_SECRET"), fields.get("pop"));
        Intent next = nextStarted();
        assertEquals(MpinActivity.class.getName(), next.getComponent().getClassName());
        // The portal URL from the reply and the login details travel on to the MPIN screen as
        // extras.
        assertEquals("http://portal/ent1", next.getStringExtra("LoginUrl"));
        assertEquals("ent1", next.getStringExtra("LoginId"));
        assertEquals("ENT", next.getStringExtra("Ent_Type"));
    }

    @Test
    public void officerWithMpinGoesOnToVerifyIt() {
        replies.put("NM_Ent_Chk_Login", login("http://portal/officer1", "4321"));
        LoginActivity login = loginWith("officer1", "Dept@123");
        // Choosing the department tab before submitting changes Type to DEPT.
        click(login, R.id.Dept_tab);
        click(login, R.id.login_btn);
        assertEquals("DEPT", posted("NM_Ent_Chk_Login").get("Type"));
        Intent next = nextStarted();
        assertEquals(VerifyMpinActivity.class.getName(), next.getComponent().getClassName());
        // The MPIN from the reply is passed on to be compared, and ctx names the screen it came
        // from.
        assertEquals("4321", next.getStringExtra("mpin"));
        assertEquals("DEPT", next.getStringExtra("Ent_Type"));
        assertEquals("LoginActivity", next.getStringExtra("ctx"));
    }

    @Test
    public void eachRefusalShowsItsWarning() {
        // With both fields empty, the screen refuses locally with ET_userid_error.
        LoginActivity login = loginWith("", "");
        click(login, R.id.login_btn);
        assertEquals(login.getString(R.string.ET_userid_error), dialogText());
        // Each reply text maps to one warning. Unknown ERR texts, a body that is not JSON and an
        // empty Result array all give some_wrong.
        String[][] cases = {
                {result("ERR", "LOGIN FAIL"), login.getString(R.string.Login_idFail)},
                {result("ERR", "PASS FAIL"), login.getString(R.string.Login_passFail)},
                {result("ERR", "ID INVALID"), login.getString(R.string.Login_Fail)},
                {result("ERR", "Server busy"), login.getString(R.string.some_wrong)},
                {"not json", login.getString(R.string.some_wrong)},
                {"{\"Result\":[]}", login.getString(R.string.some_wrong)}};
        for (String[] c : cases) {
            replies.put("NM_Ent_Chk_Login", c[0]);
            // A fresh screen for each case, so no earlier dialog or field state carries over.
            login = loginWith("ent1", "wrong");
            click(login, R.id.login_btn);
            String expected = c[1];
            // Polls until the latest dialog shows the expected warning.
            waitUntil(() -> dialogText().equals(expected));
        }
    }

    @Test
    public void offlineLoginWarnsAndOpensAgainOnlyOnOk() {
        // Set before opening, so the check made at start sees no network.
        offline();
        LoginActivity login = open(LoginActivity.class, new Intent());
        assertEquals(login.getString(R.string.nointernet_err), dialogText());
        assertFalse(login.isFinishing());
        // Until OK is pressed nothing has been started and the screen stays open.
        assertNull(shadowOf(login.getApplication()).getNextStartedActivity());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // OK opens a new login screen and finishes this one.
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void eyeShowsAndHidesThePasswordAndClearEmptiesTheLoginId() {
        LoginActivity login = loginWith("ent1", "secret");
        EditText pass = login.findViewById(R.id.mpass_input_fld);
        ImageView eye = login.findViewById(R.id.view_mpin_img);
        // The eye is visible with a password typed.
        assertTrue(eye.isShown());
        click(login, R.id.view_mpin_img);
        // A tap removes the password transformation so the text shows plainly, and a second tap
        // masks it again.
        assertFalse(pass.getTransformationMethod() instanceof PasswordTransformationMethod);
        click(login, R.id.view_mpin_img);
        assertTrue(pass.getTransformationMethod() instanceof PasswordTransformationMethod);

        click(login, R.id.clear_login_img);
        assertEquals("", text(login, R.id.loginId_input_fld));
        // Clearing also hides the clear button.
        assertFalse(login.findViewById(R.id.clear_login_img).isShown());
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() {
        LoginActivity login = open(LoginActivity.class, new Intent());
        login.onBackPressed();
        // The first back press only shows the backpress_msg toast.
        assertEquals(login.getString(R.string.backpress_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        // Advancing the main looper clock by 2.1 s lets the two-second window lapse, so the next
        // press counts as a first press again.
        ShadowLooper.idleMainLooper(2100, java.util.concurrent.TimeUnit.MILLISECONDS);
        login.onBackPressed();
        assertFalse(login.isFinishing());
        // This press comes right after the previous one, inside the window, so the screen
        // finishes.
        login.onBackPressed();
        assertTrue(login.isFinishing());
    }
}
