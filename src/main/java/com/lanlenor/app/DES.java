/*
 * Decrypts a Base64 string that holds DES/ECB/PKCS5-padded bytes under a fixed 8-byte key and
 * returns the result as UTF-8 text. It returns null for null input and for any decoding, key or
 * decryption failure, so callers must check for null.
 */
package com.lanlenor.app;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * 解密服务器下发的域名（DES + Base64）
 */
public class DES {

    private static final String KEY = "lanlenor";

    public static String decrypt(String data) {
        if (data == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE,
                    SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(KEY.getBytes("UTF-8"))));
            return new String(cipher.doFinal(Base64.decode(data, Base64.DEFAULT)), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }
}
