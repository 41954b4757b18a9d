package app.crypto;

import com.neilalexander.jnacl.NaCl;

/**
 * NaCl's crypto_box (Curve25519, XSalsa20, Poly1305) for one key pair, done by the jnacl package.
 * encrypt adds the 16-byte authenticator, decrypt checks and removes it (null when it does not match).
 */
public class BoxCipher {

    private final NaCl box;

    public BoxCipher(byte[] publicKey, byte[] secretKey) {
        try {
            box = new NaCl(secretKey, publicKey);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    public byte[] encrypt(byte[] nonce, byte[] message) {
        return box.encrypt(message, nonce);
    }

    public byte[] decrypt(byte[] nonce, byte[] cipherText) {
        return box.decrypt(cipherText, nonce);
    }
}
