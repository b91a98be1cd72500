package net.bririvex.nomad.security;

import android.util.Base64;

import java.security.SecureRandom;

/**
 * Helpers of the symmetric security manager: hex text for the encrypted bytes, and the random
 * initialization vector, as Base64 text, that each store of the session uses.
 */
public final class SecurityUtils {

    /**
     * 12 bytes, the size GCM works with directly.
     */
    private static final int INITIALIZATION_VECTOR_LENGTH = 12;

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private SecurityUtils() {
    }

    public static String generateNewInitializationVector() {
        byte[] iv = new byte[INITIALIZATION_VECTOR_LENGTH];
        new SecureRandom().nextBytes(iv);
        return Base64.encodeToString(iv, Base64.DEFAULT);
    }

    public static String byteArrayToHexString(byte[] bytes) {
        char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            hex[i * 2] = HEX_DIGITS[(bytes[i] >> 4) & 0x0f];
            hex[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0f];
        }
        return new String(hex);
    }

    public static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }
}
