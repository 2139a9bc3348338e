/*
 * Robolectric tests of logging in with a one-time code, run against the local server and SMS
 * gateway from PortalTestBase. A test queues a reply in replies before the click that triggers the
 * call, reads the decoded form fields from posted, then follows the started intent into
 * LoginwithOTPActivity and checks the SMS it sends. A method with no queued reply gets a 404 with
 * an empty body, so the order of reply and click matters. The tests cover the code typed by hand,
 * a wrong code, resend, close, a missing mobile number, login-id warnings and the SMS permission
 * request before forgot-password.
 */
package com.evvivia.swp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Map;

// Login with an OTP sent by SMS
public class OtpLoginTest extends PortalTestBase {
    /**
     * The six one-digit entry fields in screen order; position i takes the i-th character of the
     * code, and SmsOtpTest reuses this array.
     */
    static final int[] DIGITS = {R.id.l_otp1, R.id.l_otp2, R.id.l_otp3, R.id.l_otp4, R.id.l_otp5, R.id.l_otp6};

    /**
     * Queues a SUCC reply whose value is the mobile number before the click, because the check is
     * posted on click; that number becomes the SMS target checked later. Returns the intent the
     * login screen started, waiting for it to appear.
     */
    private Intent askForOtp(String mobile) {
        replies.put("NM_checkForgotPass", result("SUCC", mobile));
        LoginActivity login = open(LoginActivity.class, new Intent());
        type(login, R.id.loginId_input_fld, "ent1");
        click(login, R.id.txt_otpLogin);
        return nextStarted();
    }

    static void typeOtp(LoginwithOTPActivity screen, String otp) {
        // The code needs at least six characters or substring throws; for "482913" field 1 gets
        // "4" and field 6 gets "3".
        for (int i = 0; i < 6; i++) type(screen, DIGITS[i], otp.substring(i, i + 1));
    }

    @Test
    public void otpSentBySmsAndTypedInLogsIn() {
        Intent intent = askForOtp("9123456780");
        // Waits until the server has recorded the call, so the fields are present even though the
        // app posts from another thread.
        Map<String, String> fields = posted("NM_checkForgotPass");
        assertEquals("CHK", fields.get("flag"));
        assertEquals("ent1", fields.get("userID"));
        // The app makes up the code itself and sends it to the server, and the same value travels
        // as the OTP extra (checked below), so the next screen can compare the typed code without
        // asking the server.
        String otp = fields.get("OTP");
        assertTrue(otp.matches("\\d{6}"));
        assertEquals(LoginwithOTPActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(otp, intent.getStringExtra("OTP"));

        LoginwithOTPActivity screen = open(LoginwithOTPActivity.class, intent);
        // Opening the screen sends the SMS off the main thread, so the test polls until the
        // gateway has seen exactly one request.
        waitUntil(() -> sms.size() == 1);
        assertEquals("9123456780", sms.get(0).get("mobile"));
        // The text is compared exactly, including the \r\n line breaks.
        assertEquals("Dear Entrepreneur,\r\nYour OTP for login is: " + otp
                + ". Please do not share it with anyone.\r\nWith Regards,\r\nNivesh Mitra", sms.get(0).get("message"));

        // The manual-entry link must be clicked before the entry fields become visible.
        click(screen, R.id.l_manual);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.l_verifyOtp).getVisibility());
        typeOtp(screen, otp);
        // An empty Mpin in the reply is what leads to MpinActivity in the check below.
        replies.put("NM_Ent_Chk_otp_Login", login("http://portal/ent1", ""));
        click(screen, R.id.l_btn_loginwithOtp);
        assertEquals(otp, posted("NM_Ent_Chk_otp_Login").get("OTP"));
        assertEquals(MpinActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void wrongOtpClearsTheFieldsAndResendSendsAgain() {
        LoginwithOTPActivity screen = open(LoginwithOTPActivity.class, askForOtp("9123456780"));
        click(screen, R.id.l_manual);
        // Reads the expected code from the screen and types a different one: "111111" if it
        // happens to be "000000", otherwise "000000", so the code is always wrong.
        String otp = text(screen, R.id.l_otp);
        typeOtp(screen, otp.equals("000000") ? "111111" : "000000");
        click(screen, R.id.l_btn_loginwithOtp);
        assertEquals(screen.getString(R.string.incorrectOtp), text(screen, R.id.l_err));
        // A mismatch empties all six fields and never reaches the server, so the comparison is
        // made on the device.
        for (int id : DIGITS) assertEquals("", text(screen, id));
        assertTrue(!posted.containsKey("NM_Ent_Chk_otp_Login"));

        click(screen, R.id.l_resend);
        waitUntil(() -> sms.size() == 2);
        // Resend sends the same number and text again, so both recorded gateway requests are equal
        // maps; the resend row is hidden afterwards.
        assertEquals(sms.get(0), sms.get(1));
        assertEquals(View.GONE, screen.findViewById(R.id.l_LL_resend).getVisibility());

        click(screen, R.id.l_close);
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void noMobileGoesBackToLoginAndTheTimerEndsWithTheScreen() {
        // An empty Mobile extra means there is nowhere to send the code.
        Intent intent = new Intent().putExtra("OTP", "123456").putExtra("Ent Type", "ENT")
                .putExtra("LoginId", "ent2").putExtra("Mobile", "");
        ActivityController<LoginwithOTPActivity> screen = Robolectric.buildActivity(LoginwithOTPActivity.class, intent).setup();
        // The screen finishes during setup and hands control back to the login screen.
        assertTrue(screen.get().isFinishing());
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        // After destroy, the main looper clock is pushed three minutes ahead; no SMS proves that
        // no delayed send outlives the screen.
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertTrue(sms.isEmpty());
    }

    @Test
    public void missingLoginIdOrMobileWarns() {
        LoginActivity login = open(LoginActivity.class, new Intent());
        click(login, R.id.txt_otpLogin);
        // No login id typed, so the warning appears without any reply being queued.
        assertEquals(login.getString(R.string.loginEmail_error), dialogText());

        // SUCC with an empty mobile number gives the "no mobile" warning; ERR gives the login-id
        // failure. waitUntil is needed because the previous dialog stays the latest one until the
        // new one shows.
        replies.put("NM_checkForgotPass", result("SUCC", ""));
        type(login, R.id.loginId_input_fld, "ent2");
        click(login, R.id.txt_otpLogin);
        waitUntil(() -> dialogText().equals(login.getString(R.string.mob_not)));

        replies.put("NM_checkForgotPass", result("ERR", "We are unable to identify you..."));
        click(login, R.id.txt_otpLogin);
        waitUntil(() -> dialogText().equals(login.getString(R.string.Login_idFail)));
    }

    @Test
    public void forgotPasswordAsksForTheSmsPermissionsFirst() {
        LoginActivity login = open(LoginActivity.class, new Intent());
        type(login, R.id.loginId_input_fld, "ent1");
        click(login, R.id.txt_forgot_pass);
        // Forgot-password first asks for READ_SMS, and nothing is posted until permissions are
        // settled.
        ShadowActivity.PermissionsRequest asked = shadowOf(login).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_SMS, asked.requestedPermissions[0]);
        assertTrue(posted.isEmpty());
        // denied for good: the request is not made again by itself
        int denied = PackageManager.PERMISSION_DENIED;
        // Three results, all denied; assertSame then shows the app did not ask again on its own.
        login.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{denied, denied, denied});
        assertSame(asked, shadowOf(login).getLastRequestedPermission());
        // Drops any start queued so far, so nextStarted returns the screen started after the
        // permissions are granted.
        shadowOf(login.getApplication()).clearNextStartedActivities();
        shadowOf(login.getApplication()).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.READ_PHONE_STATE);
        replies.put("NM_checkForgotPass", result("SUCC", "9123456780"));
        click(login, R.id.txt_forgot_pass);
        Intent next = nextStarted();
        assertEquals(ForgotPassActivity.class.getName(), next.getComponent().getClassName());
        assertNotEquals(null, next.getStringExtra("OTP"));
    }
}
