/*
 * Writes the 16 MD5 bytes as 32 lowercase hex digits; if MD5 is unavailable it falls back to
 * String.hashCode in decimal.
 */
package com.norvabex.sspsdk.internal;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** Cache keys: MD5 of the text as hex. */
public final class HashUtils {
    private HashUtils() {}

    public static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Masking with 0xf turns the signed byte into two 0 to 15 nibbles, so a byte of -1
                // prints as ff.
                sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (Exception e) {
            return String.valueOf(text.hashCode());
        }
    }
}
