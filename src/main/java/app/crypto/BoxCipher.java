package app.crypto;

import com.neilalexander.jnacl.crypto.curve25519xsalsa20poly1305;

/**
 * NaCl's crypto_box (Curve25519, XSalsa20, Poly1305) for one key pair, done by the jnacl package. encrypt returns
 * the 16-byte authenticator followed by the cipher text; decrypt checks the authenticator and throws when it does
 * not match.
 */
public class BoxCipher {

    private static final int ZERO_BYTES = 32;
    private static final int BOX_ZERO_BYTES = 16;

    private final byte[] publicKey;
    private final byte[] secretKey;

    public BoxCipher(byte[] publicKey, byte[] secretKey) {
        this.publicKey = publicKey;
        this.secretKey = secretKey;
    }

    public byte[] encrypt(byte[] nonce, byte[] message) {
        byte[] padded = new byte[ZERO_BYTES + message.length];
        System.arraycopy(message, 0, padded, ZERO_BYTES, message.length);
        byte[] box = new byte[padded.length];
        curve25519xsalsa20poly1305.crypto_box(box, padded, padded.length, nonce, publicKey, secretKey);
        byte[] out = new byte[box.length - BOX_ZERO_BYTES];
        System.arraycopy(box, BOX_ZERO_BYTES, out, 0, out.length);
        return out;
    }

    public byte[] decrypt(byte[] nonce, byte[] cipherText) {
        byte[] box = new byte[BOX_ZERO_BYTES + cipherText.length];
        System.arraycopy(cipherText, 0, box, BOX_ZERO_BYTES, cipherText.length);
        byte[] padded = new byte[box.length];
        if (box.length < ZERO_BYTES
                || curve25519xsalsa20poly1305.crypto_box_open(padded, box, box.length, nonce, publicKey, secretKey) != 0) {
            throw new IllegalStateException("Decryption failed: the message does not verify");
        }
        byte[] out = new byte[padded.length - ZERO_BYTES];
        System.arraycopy(padded, ZERO_BYTES, out, 0, out.length);
        return out;
    }
}
