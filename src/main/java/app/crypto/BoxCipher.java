package app.crypto;

import java.security.MessageDigest;
import java.util.Arrays;

import org.bouncycastle.crypto.engines.Salsa20Engine;
import org.bouncycastle.crypto.engines.XSalsa20Engine;
import org.bouncycastle.crypto.macs.Poly1305;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.math.ec.rfc7748.X25519;
import org.bouncycastle.util.Pack;

/**
 * NaCl crypto_box (Curve25519-XSalsa20-Poly1305) between a public key and a private key. A box is
 * the 16-byte Poly1305 tag followed by the ciphertext, as libsodium's crypto_box_easy writes it.
 */
public class BoxCipher {
    private static final int MAC_BYTES = 16;
    private final byte[] sharedKey;

    public BoxCipher(byte[] publicKey, byte[] privateKey) {
        byte[] shared = new byte[32];
        X25519.scalarMult(privateKey, 0, publicKey, 0, shared, 0);
        sharedKey = hsalsa20(shared, new byte[16]);
    }

    public byte[] encrypt(byte[] nonce, byte[] message) {
        byte[] stream = keyStream(nonce, 32 + message.length);
        byte[] box = new byte[MAC_BYTES + message.length];
        for (int i = 0; i < message.length; i++) {
            box[MAC_BYTES + i] = (byte) (message[i] ^ stream[32 + i]);
        }
        byte[] tag = poly1305(Arrays.copyOf(stream, 32), box, MAC_BYTES, message.length);
        System.arraycopy(tag, 0, box, 0, MAC_BYTES);
        return box;
    }

    /** Throws IllegalArgumentException when the box was not made with this key pair and nonce. */
    public byte[] decrypt(byte[] nonce, byte[] box) {
        if (box.length < MAC_BYTES) {
            throw new IllegalArgumentException("Box too short");
        }
        int length = box.length - MAC_BYTES;
        byte[] stream = keyStream(nonce, 32 + length);
        byte[] tag = poly1305(Arrays.copyOf(stream, 32), box, MAC_BYTES, length);
        if (!MessageDigest.isEqual(tag, Arrays.copyOf(box, MAC_BYTES))) {
            throw new IllegalArgumentException("Box failed verification");
        }
        byte[] message = new byte[length];
        for (int i = 0; i < length; i++) {
            message[i] = (byte) (box[MAC_BYTES + i] ^ stream[32 + i]);
        }
        return message;
    }

    private byte[] keyStream(byte[] nonce, int length) {
        XSalsa20Engine engine = new XSalsa20Engine();
        engine.init(true, new ParametersWithIV(new KeyParameter(sharedKey), nonce));
        byte[] out = new byte[length];
        engine.processBytes(new byte[length], 0, length, out, 0);
        return out;
    }

    private static byte[] poly1305(byte[] key, byte[] data, int offset, int length) {
        Poly1305 mac = new Poly1305();
        mac.init(new KeyParameter(key));
        mac.update(data, offset, length);
        byte[] tag = new byte[MAC_BYTES];
        mac.doFinal(tag, 0);
        return tag;
    }

    /** HSalsa20: the Salsa20 core without its final addition, words 0, 5, 10, 15, 6, 7, 8, 9. */
    private static byte[] hsalsa20(byte[] key, byte[] input16) {
        int[] state = new int[16];
        int[] sigma = Pack.littleEndianToInt("expand 32-byte k".getBytes(java.nio.charset.StandardCharsets.US_ASCII), 0, 4);
        state[0] = sigma[0];
        state[5] = sigma[1];
        state[10] = sigma[2];
        state[15] = sigma[3];
        for (int i = 0; i < 4; i++) {
            state[1 + i] = Pack.littleEndianToInt(key, 4 * i);
            state[11 + i] = Pack.littleEndianToInt(key, 16 + 4 * i);
            state[6 + i] = Pack.littleEndianToInt(input16, 4 * i);
        }
        int[] x = new int[16];
        Salsa20Engine.salsaCore(20, state, x);
        int[] words = {0, 5, 10, 15, 6, 7, 8, 9};
        byte[] out = new byte[32];
        for (int i = 0; i < 8; i++) {
            Pack.intToLittleEndian(x[words[i]] - state[words[i]], out, 4 * i);
        }
        return out;
    }
}
