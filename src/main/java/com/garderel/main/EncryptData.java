package com.garderel.main;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Encrypts config names for storage: AES with the app's own key, Base64 text. */
public class EncryptData {
    /**
     * The 16 UTF-8 bytes of this text make an AES-128 key; a key of any other length makes init
     * throw.
     */
    private static final byte[] KEY = "garderel-vpn-key".getBytes(StandardCharsets.UTF_8);

    public String encrypt(String plain) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
        // NO_WRAP keeps the Base64 text on one line. A null plain throws NullPointerException.
        return Base64.encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }
}
