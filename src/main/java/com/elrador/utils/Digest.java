package com.elrador.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digest for API request signatures: the MD5 of the UTF-8 text fed to update, as 32 lowercase
 * hex digits.
 */
public class Digest {
    private static final String ALGORITHM = "MD5";
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private final MessageDigest digest;

    public Digest() {
        try {
            digest = MessageDigest.getInstance(ALGORITHM);
        } catch (NoSuchAlgorithmException e) {
            // every Java platform must provide MD5
            throw new IllegalStateException(ALGORITHM + " not available", e);
        }
    }

    public void update(String text) {
        try {
            digest.update(text.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Completes the digest of everything fed so far and resets it.
     */
    public String toHexString() {
        byte[] bytes = digest.digest();
        char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            hex[2 * i] = HEX[(bytes[i] >> 4) & 0xF];
            hex[2 * i + 1] = HEX[bytes[i] & 0xF];
        }
        return new String(hex);
    }
}
