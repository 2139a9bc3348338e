/*
 * Builds strings of random decimal digits from a SecureRandom kept per instance.
 */
package com.evvivia.swp.Manager;

import java.security.SecureRandom;

public class Generate_OTP {
    private final SecureRandom rnd = new SecureRandom();

    // n random digits
    public String random(int n) {
        StringBuilder sb = new StringBuilder(n);
        for (int i = 0; i < n; i++) {
            // Each digit is uniform from 0 to 9, so leading zeros occur and the result must stay a
            // string. n of 0 gives an empty string, and a negative n makes the StringBuilder
            // constructor throw.
            sb.append(rnd.nextInt(10));
        }
        return sb.toString();
    }
}
