/*
 * Wraps a BoxCipher built from two fixed Base64 values and exposes byte-array encrypt and decrypt
 * through one lazily created shared instance. Both calls pass the same fixed decoded value to the
 * cipher.
 */
package app.sync;

import android.util.Base64;

import app.crypto.BoxCipher;

public class CryptoHelper {

    public static CryptoHelper instance;
    public BoxCipher cipher;

    public static CryptoHelper getInstance() {
        if (instance == null) {
            instance = new CryptoHelper();
        }

        return instance;
    }

    public CryptoHelper() {
        cipher = new BoxCipher(decodeBase64("xHNDzoHlMNMClpN7aKI_CPGI7JuSw96R-wy6B8c24Hs"), decodeBase64("vnXX7EqP6hC1t65VhqD-iuzHFRYAF2gm56uWWZygTFg"));
    }

    public final byte[] decodeBase64(String value) {
        return Base64.decode(value, 11);
    }

    /**
     * Data encrypted here can be read back only by decrypt, which passes the cipher the same fixed
     * first argument.
     */
    public byte[] encrypt(byte[] data) {
        return cipher.encrypt(decodeBase64("l0QmPvfbeGk5waI76ExySyTYtWCSfT5R"), data);
    }

    public byte[] decrypt(byte[] data) {
        return cipher.decrypt(decodeBase64("l0QmPvfbeGk5waI76ExySyTYtWCSfT5R"), data);
    }


}
