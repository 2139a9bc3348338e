/*
 * Tests that an arriving SMS fills the six code fields of an open OTP screen. deliverSms builds a
 * raw SMS-DELIVER PDU and broadcasts it the way the system does; the screen's receiver reads it,
 * puts the code in its filled field and spreads the digits over the six fields. assertFilled polls
 * the main looper until that happens, for both the login screen and the forgot-password screen.
 */
package com.evvivia.swp;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.provider.Telephony;

import com.android.internal.telephony.GsmAlphabet;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

// The OTP SMS, once it arrives, fills the six fields of the open OTP screen
public class SmsOtpTest extends PortalTestBase {

    // an incoming GSM SMS (SMS-DELIVER, 7-bit text) as the system hands it to the app
    private static void deliverSms(String text) throws Exception {
        // The body is packed with GsmAlphabet, so the text may only use characters of the GSM
        // 7-bit alphabet.
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);                                                   // no SMSC address
        pdu.write(0x04);                                                   // SMS-DELIVER
        pdu.writeBytes(new byte[]{0x0A, (byte) 0x81, 0x19, 0x32, 0x54, 0x76, 0x08}); // from 9123456780
        pdu.writeBytes(new byte[]{0x00, 0x00});                            // protocol, 7-bit text
        pdu.writeBytes(new byte[]{0x62, 0x21, 0x61, 0x21, 0x43, 0x00, 0x00}); // time stamp
        pdu.writeBytes(GsmAlphabet.stringToGsm7BitPacked(text));
        // "pdus" holds one PDU per message part and "format" names the encoding, the extras the
        // platform sets on this broadcast; the app's receivers get it when the main looper runs.
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        sms.putExtra("pdus", new Object[]{pdu.toByteArray()});
        sms.putExtra("format", "3gpp");
        RuntimeEnvironment.getApplication().sendBroadcast(sms);
    }

    /**
     * Waits for the filled field to read "123456", then checks that field i holds i+1, from "1" in
     * the first to "6" in the sixth, so it only fits that code.
     */
    private static void assertFilled(Activity screen, int[] digits, int filled) {
        waitUntil(() -> text(screen, filled).equals("123456"));
        for (int i = 0; i < 6; i++) assertEquals(String.valueOf(i + 1), text(screen, digits[i]));
    }

    @Test
    public void loginOtpSmsFillsTheFields() throws Exception {
        // The OTP extra matches the code in the SMS text.
        Intent intent = new Intent().putExtra("OTP", "123456").putExtra("Ent Type", "ENT")
                .putExtra("LoginId", "ent1").putExtra("Mobile", "9123456780");
        LoginwithOTPActivity screen = open(LoginwithOTPActivity.class, intent);
        // Plain \n line breaks here, unlike the \r\n in the text the app sends.
        deliverSms("Dear Entrepreneur,\nYour OTP for login is: 123456. Please do not share it with anyone.\nWith Regards,\nNivesh Mitra");
        assertFilled(screen, OtpLoginTest.DIGITS, R.id.l_filledotp);
    }

    @Test
    public void resetOtpSmsFillsTheFields() throws Exception {
        Intent intent = new Intent().putExtra("OTP", "123456").putExtra("Ent Type", "ENT")
                .putExtra("LoginId", "ent1").putExtra("Mobile", "9123456780");
        // The forgot-password screen takes the same extras and uses its own field ids.
        ForgotPassActivity screen = open(ForgotPassActivity.class, intent);
        deliverSms("Dear Entrepreneur,\nYour OTP for mobile number verification against resetting password is: 123456."
                + " Please do not share it with anyone.\nWith Regards,\nNivesh Mitra");
        assertFilled(screen, ForgotPassTest.DIGITS, R.id.f_filledotp);
    }
}
