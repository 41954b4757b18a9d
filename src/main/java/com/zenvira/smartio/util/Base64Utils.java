package com.zenvira.smartio.util;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Base64 text of contact photos and MMS parts as they travel between the phones.
 */
public final class Base64Utils {
    private Base64Utils() {
    }

    /** Throws IllegalArgumentException when text is not Base64. */
    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /** The bitmap as PNG, in Base64. */
    public static String encodeBitmap(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return encode(out.toByteArray());
    }
}
