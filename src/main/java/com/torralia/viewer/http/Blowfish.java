/*
 * Wraps JCE Blowfish/ECB/NoPadding behind a string key: setKey must run first, and each encrypt or
 * decrypt builds a fresh Cipher over len bytes, which must be a multiple of 8.
 */
package com.torralia.viewer.http;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Blowfish in ECB mode without padding: the callers pad their data to 8-byte blocks.
 */
public class Blowfish {

    private SecretKeySpec key;

    public void setKey(String key) throws Exception {
        // The key is the raw UTF-8 bytes of the string, with no length check here.
        this.key = new SecretKeySpec(key.getBytes("utf-8"), "Blowfish");
    }

    public void encrypt(byte[] in, int inOff, byte[] out, int outOff, int len) throws Exception {
        Cipher cipher = Cipher.getInstance("Blowfish/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        cipher.doFinal(in, inOff, len, out, outOff);
    }

    public void decrypt(byte[] in, int inOff, byte[] out, int outOff, int len) throws Exception {
        Cipher cipher = Cipher.getInstance("Blowfish/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        cipher.doFinal(in, inOff, len, out, outOff);
    }
}
