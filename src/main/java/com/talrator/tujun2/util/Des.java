package com.talrator.tujun2.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES (ECB, PKCS5 padding) with a text key; the first 8 bytes of the key's UTF-8 form are used.
 */
public class Des {

    private final SecretKey key;

    public Des(String key) throws Exception {
        byte[] raw = new byte[8];
        byte[] k = key.getBytes("UTF-8");
        System.arraycopy(k, 0, raw, 0, Math.min(k.length, raw.length));
        this.key = SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(raw));
    }

    /**
     * Encrypts the UTF-8 bytes of s and returns them as one-line Base64 text.
     */
    public String encrypt(String s) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return Base64.encodeToString(cipher.doFinal(s.getBytes("UTF-8")), Base64.NO_WRAP);
    }
}
