package app.fonts;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.CancellationSignal;

import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat;

import app.fonts.FontRequests.FontEntry;
import app.fonts.FontRequests.FontFamilyResult;

/**
 * Asks the font provider named in the request for the font files (androidx FontsContractCompat).
 */
public class HttpClientFactory {

    public static FontFamilyResult getFontFamilyResult(Context context, FontRequest request, CancellationSignal cancellationSignal) throws PackageManager.NameNotFoundException {
        FontsContractCompat.FontFamilyResult result = FontsContractCompat.fetchFonts(context, cancellationSignal, request);
        FontsContractCompat.FontInfo[] fonts = result.getFonts();
        FontEntry[] entries = null;
        if (fonts != null) {
            entries = new FontEntry[fonts.length];
            for (int i = 0; i < fonts.length; i++) {
                FontsContractCompat.FontInfo font = fonts[i];
                entries[i] = FontEntry.create(font.getUri(), font.getTtcIndex(), font.getWeight(), font.isItalic(), font.getResultCode());
            }
        }
        return FontFamilyResult.create(result.getStatusCode(), entries);
    }
}
