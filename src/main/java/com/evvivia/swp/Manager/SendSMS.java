/*
 * Sends each message as one HTTP GET to the gateway URL, with the mobile number and text as query
 * parameters. The request runs on a new thread per call. Only the status code or a stack trace is
 * logged, and callers get no result back.
 */
package com.evvivia.swp.Manager;

import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class SendSMS {
    // The SMS gateway's HTTP API; here the stand-in served by stubs/WebService.java on this machine
    static final String GATEWAY_URL = "http://127.0.0.1:18080/SMSGateway/send";

    // Sends the SMS off the main thread. The message carries its line breaks already encoded
    // as %0d%0a, so those are kept as they are.
    public void SendResendSMS(final String mobile, final String message) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // URLEncoder turns each % into %25, so a pre-encoded %0d%0a becomes
                    // %250d%250a, and this replace puts it back. Only the lower-case form is
                    // restored.
                    String text = URLEncoder.encode(message, "UTF-8").replace("%250d%250a", "%0d%0a");
                    URL url = new URL(GATEWAY_URL + "?mobile=" + URLEncoder.encode(mobile, "UTF-8") + "&message=" + text);
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
                    // getResponseCode is what actually sends the request and waits for the reply,
                    // so without it nothing would reach the gateway.
                    Log.e("SMS", "gateway answered " + con.getResponseCode());
                    con.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
