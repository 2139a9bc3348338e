/*
 * Hashes text with MD5 over its UTF-8 bytes and formats the 16-byte digest as hexadecimal.
 */
package com.evvivia.swp.Manager;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Convert {
    // MD5 of the text as 32 lower-case hex digits
    public String MD5Convert(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            // Signum 1 keeps the number positive. %032x pads it back to 32 digits when the digest
            // starts with zero bytes, which a plain hex conversion would drop.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            // Both checked exceptions can only arise on a runtime lacking MD5 or UTF-8, so they
            // are rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
