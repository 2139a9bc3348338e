/*
 * Drives ForgotPassActivity through its two stages: entering six OTP digits checked against the
 * OTP extra, then submitting a new password. Each server reply is put in replies under its service
 * name before the click that sends the request. posted returns the fields the screen sent, and
 * warnings are read as the latest dialog's text. The tests cover the success path, a wrong code,
 * and every local check and server refusal.
 */
package com.evvivia.swp;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

// A forgotten password is reset after the OTP
public class ForgotPassTest extends PortalTestBase {
    /**
     * The six OTP boxes in screen order; typing digit i+1 into box i spells 123456.
     */
    static final int[] DIGITS = {R.id.f_otp1, R.id.f_otp2, R.id.f_otp3, R.id.f_otp4, R.id.f_otp5, R.id.f_otp6};

    /**
     * Opens the screen with OTP 123456 for a DEPT login and checks the single SMS text. It then
     * types the matching code and confirms that the reset form becomes visible. Every password
     * test starts from this state.
     */
    private ForgotPassActivity verified() {
        Intent intent = new Intent().putExtra("OTP", "123456").putExtra("Ent Type", "DEPT")
                .putExtra("LoginId", "officer1").putExtra("Mobile", "9876543210");
        ForgotPassActivity screen = open(ForgotPassActivity.class, intent);
        // Waits until an SMS has been recorded before reading its text.
        waitUntil(() -> sms.size() == 1);
        assertEquals("Dear Officer,\r\nYour OTP for mobile number verification against resetting password is: 123456."
                + " Please do not share it with anyone.\r\nWith Regards,\r\nNivesh Mitra", sms.get(0).get("message"));
        click(screen, R.id.f_manual);
        for (int i = 0; i < 6; i++) type(screen, DIGITS[i], String.valueOf(i + 1));
        click(screen, R.id.f_btn_verifyOtp);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.f_resetPass).getVisibility());
        return screen;
    }

    /**
     * Types the new password and its repeat, submits, and returns the latest dialog's text at
     * once.
     */
    private String reset(ForgotPassActivity screen, String pass, String again) {
        type(screen, R.id.f_etpass, pass);
        type(screen, R.id.f_etRepass, again);
        click(screen, R.id.f_btn_resetPass);
        return dialogText();
    }

    @Test
    public void rightOtpThenNewPasswordChangesItAndGoesBackToLogin() {
        ForgotPassActivity screen = verified();
        // The reply is set before submitting, because the request goes out on the click.
        replies.put("NM_checkForgotPass", result("SUCC", "officer1"));
        assertEquals(screen.getString(R.string.change_pass), reset(screen, "New@123", "New@123"));
        Map<String, String> fields = posted("NM_checkForgotPass");
        // CHNG is the flag this request carries, and Type and userID come from the extras given in
        // verified.
        assertEquals("CHNG", fields.get("flag"));
        assertEquals("DEPT", fields.get("Type"));
        assertEquals("officer1", fields.get("userID"));
        assertEquals("New@123", fields.get("New_User_Password"));
        assertEquals("New@123", fields.get("Re_Password"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the success dialog returns to the login screen.
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void wrongOtpKeepsTheFormHidden() {
        Intent intent = new Intent().putExtra("OTP", "123456").putExtra("Ent Type", "ENT")
                .putExtra("LoginId", "ent1").putExtra("Mobile", "9123456780");
        ForgotPassActivity screen = open(ForgotPassActivity.class, intent);
        click(screen, R.id.f_manual);
        // All nines never match 123456, so verification fails.
        for (int id : DIGITS) type(screen, id, "9");
        click(screen, R.id.f_btn_verifyOtp);
        assertEquals(screen.getString(R.string.incorrectOtp), text(screen, R.id.f_err));
        assertEquals(View.GONE, screen.findViewById(R.id.f_resetPass).getVisibility());
        // A wrong code also empties the first OTP box.
        assertEquals("", text(screen, R.id.f_otp1));
    }

    @Test
    public void formChecksAndRefusalsWarn() {
        ForgotPassActivity screen = verified();
        // The checks run in this order: empty password, empty repeat, the password rule, then
        // whether the two match.
        assertEquals(screen.getString(R.string.enter_pass), reset(screen, "", ""));
        assertEquals(screen.getString(R.string.reEnter_pass), reset(screen, "New@123", ""));
        // newpass fails the password rule, and the password box is cleared.
        assertEquals(screen.getString(R.string.valid_pass), reset(screen, "newpass", "newpass"));
        assertEquals("", text(screen, R.id.f_etpass));
        // A valid password with a repeat that breaks the rule gets the rule warning, not the
        // mismatch warning.
        assertEquals(screen.getString(R.string.valid_pass), reset(screen, "New@123", "new123"));
        assertEquals(screen.getString(R.string.match_pass), reset(screen, "New@123", "New@124"));
        // A mismatch empties the repeat box.
        assertEquals("", text(screen, R.id.f_etRepass));
        // Each pair is a server reply and the warning it must produce. An unrecognised ERR text
        // and a Result array with no entry both fall back to some_wrong.
        String[][] cases = {
                {result("ERR", "last 3 pass"), screen.getString(R.string.last3_pass)},
                {result("ERR", "Bad User Name/Password/Transaction !"), screen.getString(R.string.Login_passFail)},
                {result("ERR", "ID INVALID"), screen.getString(R.string.Login_Fail)},
                {result("ERR", "Server busy"), screen.getString(R.string.some_wrong)},
                {"{\"Result\":[]}", screen.getString(R.string.some_wrong)}};
        // The same screen is reused, and both fields are filled again for every reply.
        for (String[] c : cases) {
            replies.put("NM_checkForgotPass", c[0]);
            type(screen, R.id.f_etpass, "New@123");
            type(screen, R.id.f_etRepass, "New@123");
            click(screen, R.id.f_btn_resetPass);
            // Polls until the latest dialog shows this case's warning.
            waitUntil(() -> dialogText().equals(c[1]));
        }
    }
}
