package com.rensavel.shop.security;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 in CBC mode with a fixed key and IV; the text is padded with spaces to whole blocks.
 * The server decrypts with the same key and IV and trims the padding.
 */
public class MCrypt {

    private static final String KEY = "rensavel2shopkey";
    private static final String IV = "rensavel2shop-iv";

    private final Cipher cipher;
    private final SecretKeySpec keyspec = new SecretKeySpec(KEY.getBytes(), "AES");
    private final IvParameterSpec ivspec = new IvParameterSpec(IV.getBytes());

    public MCrypt() {
        try {
            cipher = Cipher.getInstance("AES/CBC/NoPadding");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public byte[] encrypt(String text) throws Exception {
        byte[] bytes = text.getBytes("UTF-8");
        byte[] padded = new byte[(bytes.length + 15) / 16 * 16];
        java.util.Arrays.fill(padded, (byte) ' ');
        System.arraycopy(bytes, 0, padded, 0, bytes.length);
        cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);
        return cipher.doFinal(padded);
    }

    public static String bytesToHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
