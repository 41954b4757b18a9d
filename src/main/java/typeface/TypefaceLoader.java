package typeface;

import android.content.Context;
import android.graphics.Typeface;
import android.os.CancellationSignal;

import androidx.core.graphics.TypefaceCompat;
import androidx.core.provider.FontsContractCompat;

import app.fonts.FontRequests.FontEntry;

/**
 * Builds a Typeface from the font files a font provider returned (androidx TypefaceCompat).
 */
public class TypefaceLoader {

    public static Typeface createTypeface(Context context, CancellationSignal cancellationSignal, FontEntry[] entries, int style) {
        FontsContractCompat.FontInfo[] fonts = new FontsContractCompat.FontInfo[entries.length];
        for (int i = 0; i < entries.length; i++) {
            FontEntry entry = entries[i];
            fonts[i] = new FontsContractCompat.FontInfo(entry.getUri(), entry.getTtcIndex(), entry.getWeight(), entry.isItalic(), entry.getResultCode());
        }
        return TypefaceCompat.createFromFontInfo(context, cancellationSignal, fonts, style);
    }
}
