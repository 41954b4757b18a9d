/*
 * Entry point and data holders for font requests: requestFont wraps the caller's callback and
 * handler in a ResultCallback and hands off to FontLoader. FontLoader's resultStatus then reads
 * the status and per-entry codes kept in FontFamilyResult and FontEntry.
 */
package app.fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;

import androidx.core.provider.FontRequest;
import androidx.core.util.Preconditions;

public class FontRequests {
   /**
    * Blocking calls honour timeout, with -1 meaning no limit, and return the typeface or null.
    * Non-blocking calls run on FontLoader.fontExecutor and return a typeface only on a cache hit.
    */
   public static Typeface requestFont(Context context, FontRequest request, int style, boolean isBlocking, int timeout, Handler handler, FontResultCallback set) {
      ResultCallback callback = new ResultCallback(set, handler);
      return isBlocking ? FontLoader.getFontSync(context, request, callback, style, timeout) : FontLoader.getFontAsync(context, request, style, null, callback);
   }

   public static class FontResultCallback {
      public void onError(int reason) {
         throw null;
      }

      public void onTypefaceResult(Typeface fontResult) {
         throw null;
      }
   }

   /**
    * statusCode is stored in the field resultCode and returned by getStatusCode; resultStatus
    * treats 0 as success and maps 1 to -2.
    */
   public static class FontFamilyResult {
      public final int resultCode;
      public final FontEntry[] entries;

      @Deprecated
      public FontFamilyResult(int statusCode, FontEntry[] entries) {
         this.resultCode = statusCode;
         this.entries = entries;
      }

      public static FontFamilyResult create(int statusCode, FontEntry[] entries) {
         return new FontFamilyResult(statusCode, entries);
      }

      public FontEntry[] getEntries() {
         return this.entries;
      }

      public int getStatusCode() {
         return this.resultCode;
      }
   }

   /**
    * checkNotNull throws NullPointerException for a null uri. A non-zero resultCode marks this
    * entry as failed for resultStatus.
    */
   public static class FontEntry {
      public final Uri uri;
      public final int ttcIndex;
      public final int weight;
      public final boolean italic;
      public final int resultCode;

      @Deprecated
      public FontEntry(Uri uri, int ttcIndex, int weight, boolean italic, int resultCode) {
         this.uri = Preconditions.checkNotNull(uri);
         this.ttcIndex = ttcIndex;
         this.weight = weight;
         this.italic = italic;
         this.resultCode = resultCode;
      }

      public static FontEntry create(Uri uri, int ttcIndex, int weight, boolean italic, int resultCode) {
         return new FontEntry(uri, ttcIndex, weight, italic, resultCode);
      }

      public int getResultCode() {
         return this.resultCode;
      }

      public int getTtcIndex() {
         return this.ttcIndex;
      }

      public Uri getUri() {
         return this.uri;
      }

      public int getWeight() {
         return this.weight;
      }

      public boolean isItalic() {
         return this.italic;
      }
   }
}
