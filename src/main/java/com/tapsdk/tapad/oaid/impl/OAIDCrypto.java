/*
 * deriveKey turns a package name into a Base64 key string, and encrypt and decrypt decode that
 * string back into raw AES key bytes and run AES-GCM with a 12-byte IV and a 128-bit tag. Every
 * failure comes back as null, not an exception, so callers must check the result.
 */
package com.tapsdk.tapad.oaid.impl;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM over device identifiers. The key is derived from the package name; the text is
 * Base64(IV + ciphertext + tag).
 */
public final class OAIDCrypto {
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    /**
     * Shared, so every encryption draws a fresh random IV.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private OAIDCrypto() {}

    /** Base64 of SHA-256 over the package name; null when there is none. */
    public static String deriveKey(String packageName) {
        if (packageName == null) {
            return null;
        }
        try {
            // A SHA-256 digest is 32 bytes, making an AES-256 key whose Base64 text is 44
            // characters.
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(("tapad.oaid:" + packageName).getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (Throwable e) {
            return null;
        }
    }

    /** null without a key or text, or when encryption fails. */
    public static String encrypt(String text, String key) {
        if (text == null || key == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A new IV per call means the same text encrypts differently each time; GCM needs a
            // unique IV for each use of a key.
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new GCMParameterSpec(TAG_BITS, iv));
            byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // Layout example: 5 bytes of text give 12 IV + 5 ciphertext + 16 tag = 33 bytes, which
            // is 44 Base64 characters.
            return Base64.encodeToString(ByteBuffer.allocate(iv.length + sealed.length)
                    .put(iv).put(sealed).array(), Base64.NO_WRAP);
        } catch (Throwable e) {
            return null;
        }
    }

    /** null for another key, plain text or damaged text. */
    public static String decrypt(String text, String key) {
        if (text == null || key == null) {
            return null;
        }
        try {
            byte[] data = Base64.decode(text, Base64.NO_WRAP);
            // Twelve bytes or fewer hold at most the IV; data that is longer but too short for a
            // tag fails in doFinal and is caught below.
            if (data.length <= IV_LENGTH) {
                return null;
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The IV comes from the first 12 bytes; doFinal checks the tag and throws on a
            // mismatch, which turns into null.
            cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (Throwable e) {
            return null;
        }
    }

    private static SecretKeySpec secretKey(String key) {
        // The decoded key must be 16, 24 or 32 bytes, or Cipher.init throws, which the callers
        // catch.
        return new SecretKeySpec(Base64.decode(key, Base64.NO_WRAP), "AES");
    }
}
