package app.sync;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;

import java.io.ByteArrayOutputStream;

public class BitmapUtils {

    public static byte[] compressBitmap(Bitmap bitmap, Bitmap.CompressFormat compressFormat, int quality) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        // Quality is capped at 100.
        int currentQuality = Math.min(100, quality);

        // For PNG the quality value is ignored, since the format is lossless.
        bitmap.compress(compressFormat, currentQuality, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();

        return byteArray;
    }

    public static byte[] getPngBytes(Bitmap bitmap) {
        return encodePng(bitmap, 100);
    }

    /**
     * The quality argument is not passed on; PNG is always compressed at 100.
     */
    public static byte[] encodePng(Bitmap bitmap, int quality) {
        return compressBitmap(bitmap, Bitmap.CompressFormat.PNG, 100);
    }

    /**
     * Fits the given bitmap into a given area.
     *
     * @param bm
     *            the bitmap to fit
     * @param w
     *            the width of the area to fit into
     * @param h
     *            the height of the area to fit into
     * @param skipIfFits
     *            return the bitmap unchanged if it already fits into the area
     * @return the resized bit map
     */
    public static Bitmap fitBitmap(Bitmap bm, int w, int h, boolean skipIfFits) {
        // Scales to fit inside w by h keeping the aspect ratio, and enlarges smaller images too
        // when skipIfFits is false. E.g. 800x600 into 400x400 gives 400x300; 200x100 into 400x400
        // gives 400x200.
        int originalWidth = bm.getWidth();
        int originalHeight = bm.getHeight();

        Bitmap bitmap = bm;

        if (skipIfFits && !(originalWidth > w || originalHeight > h))
            return bitmap;

        // The names are swapped, but destHeight is passed as the right edge and destWidth as the
        // bottom, so the target box is still w wide and h tall.
        float destWidth = h;
        float destHeight = w;

        Matrix matrix = new Matrix();
        matrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                new RectF(0, 0, destHeight, destWidth), Matrix.ScaleToFit.CENTER);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        return bitmap;
    }

}
