/*
 * Reads the SMS parts from a received-SMS broadcast and joins their bodies in order into one
 * string. It rebroadcasts that string with LocalBroadcastManager, so only receivers registered in
 * this process see it.
 */
package com.evvivia.swp.Manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsMessage;

// Hands the text of each incoming SMS to the open OTP screen (local broadcast "OTP", extra "message")
public class SmsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SmsMessage[] parts = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        // A broadcast without message parts is ignored, so no empty text is passed on.
        if (parts == null || parts.length == 0) {
            return;
        }
        StringBuilder text = new StringBuilder();
        // A long SMS arrives as several parts, and appending them in array order rebuilds the full
        // text.
        for (SmsMessage part : parts) {
            text.append(part.getMessageBody());
        }
        Intent otp = new Intent("OTP");
        otp.putExtra("message", text.toString());
        LocalBroadcastManager.getInstance(context).sendBroadcast(otp);
    }
}
