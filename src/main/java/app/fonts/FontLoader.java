/*
 * Loads typefaces for font requests, with a cache and shared in-flight fetches. getFontAsync and
 * getFontSync first check fontCache under the key from cacheKey, then fall back to fetchFont.
 * fetchFont queries HttpClientFactory, maps the status with resultStatus, builds the typeface with
 * TypefaceLoader and caches each success. Concurrent async requests for one key share a single
 * fetch through pendingRequests, which is guarded by fontLock. A FontResult carries either a
 * typeface with code 0 or a non-zero code.
 */
package app.fonts;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import androidx.collection.LruCache;
import androidx.collection.SimpleArrayMap;
import androidx.core.provider.FontRequest;
import androidx.core.util.Consumer;

import app.fonts.FontRequests.FontEntry;
import app.fonts.FontRequests.FontFamilyResult;
import typeface.TypefaceLoader;

public class FontLoader {
   /**
    * Holds at most 16 typefaces; the androidx LruCache synchronizes itself, so reads here skip
    * fontLock.
    */
   public static final LruCache<String, Typeface> fontCache = new LruCache<>(16);
   public static final ExecutorService fontExecutor = FontExecutors.newThreadPool("fonts-androidx", 10, 10000);
   public static final Object fontLock = new Object();
   /**
    * Maps a key to its waiting callbacks. An entry exists only while that key's fetch is in
    * flight, and it is touched only under fontLock.
    */
   public static final SimpleArrayMap<String, ArrayList<Consumer<FontResult>>> pendingRequests = new SimpleArrayMap<>();

   /**
    * Example: identifier "abc" with style 1 gives "abc-1", so each style is cached separately.
    */
   public static String cacheKey(FontRequest request, int style) {
      return request.getIdentifier() + "-" + style;
   }

   // 0 when every entry loaded, otherwise the first failing code (negative codes become -3)
   public static int resultStatus(FontFamilyResult familyResult) {
      // Family status 1 maps to -2, and any other non-zero status maps to -3. With status 0, a
      // null or empty entry list gives 1, and entry codes [0, 2, -5] give 2.
      int statusCode = familyResult.getStatusCode();
      int result = 0;
      if (statusCode != 0) {
         return familyResult.getStatusCode() != 1 ? -3 : -2;
      } else {
         FontEntry[] entries = familyResult.getEntries();
         if (entries != null && entries.length != 0) {
            for (FontEntry fontEntry : entries) {
               int code = fontEntry.getResultCode();
               if (code != 0) {
                  result = code < 0 ? -3 : code;
                  break;
               }
            }
            return result;
         } else {
            return 1;
         }
      }
   }

   /**
    * Rechecks the cache, since another fetch may have filled it in the meantime. Returns -1 when
    * HttpClientFactory throws NameNotFoundException, resultStatus's code when that is non-zero,
    * and -3 when TypefaceLoader returns null.
    */
   public static FontResult fetchFont(String key, Context context, FontRequest request, int style) {
      Typeface typeface = fontCache.get(key);
      if (typeface != null) {
         return new FontResult(typeface);
      } else {
         FontFamilyResult familyResult;
         try {
            familyResult = HttpClientFactory.getFontFamilyResult(context, request, null);
         } catch (PackageManager.NameNotFoundException e) {
            return new FontResult(-1);
         }
         int status = resultStatus(familyResult);
         if (status != 0) {
            return new FontResult(status);
         } else {
            typeface = TypefaceLoader.createTypeface(context, null, familyResult.getEntries(), style);
            if (typeface != null) {
               fontCache.put(key, typeface);
               return new FontResult(typeface);
            } else {
               return new FontResult(-3);
            }
         }
      }
   }

   /**
    * Returns the typeface only on a cache hit, after calling the callback on the caller's thread.
    * Otherwise it returns null and the result is reported later through the handler. A null
    * executor means fontExecutor is used.
    */
   public static Typeface getFontAsync(final Context context, final FontRequest request, final int style, final Executor executor, final ResultCallback callback) {
      final String key = cacheKey(request, style);
      Typeface typeface = fontCache.get(key);
      if (typeface != null) {
         callback.onResult(new FontResult(typeface));
         return typeface;
      } else {
         Consumer<FontResult> reply = new Consumer<FontResult>() {
            public void accept(FontResult result) {
               callback.onResult(result);
            }
         };
         Object lock = fontLock;
         // The first caller for a key creates the list and starts the fetch. A caller arriving
         // during that fetch only appends its reply and returns null, so one load serves both.
         synchronized (lock) {
            SimpleArrayMap<String, ArrayList<Consumer<FontResult>>> requests = pendingRequests;
            ArrayList<Consumer<FontResult>> pending = requests.get(key);
            if (pending != null) {
               pending.add(reply);
               return null;
            } else {
               ArrayList<Consumer<FontResult>> newPending = new ArrayList<>();
               newPending.add(reply);
               requests.put(key, newPending);
            }
         }

         Callable<FontResult> fontTask = new Callable<FontResult>() {
            public FontResult call() {
               return FontLoader.fetchFont(key, context, request, style);
            }
         };
         FontExecutors.executeAsync(executor == null ? fontExecutor : executor, fontTask, new Consumer<FontResult>() {
            public void accept(FontResult result) {
               ArrayList<Consumer<FontResult>> pending;
               // Because the list is removed under the lock, a later request starts a fresh fetch
               // rather than joining a list that has already been drained. The callbacks run only
               // after the lock is released.
               synchronized (FontLoader.fontLock) {
                  SimpleArrayMap<String, ArrayList<Consumer<FontResult>>> requests = pendingRequests;
                  pending = requests.get(key);
                  if (pending == null) {
                     return;
                  }

                  requests.remove(key);
               }

               // result is null if fetchFont threw an unchecked exception, and that null reaches
               // every waiting callback.
               for(int i = 0; i < pending.size(); ++i) {
                  ((Consumer)pending.get(i)).accept(result);
               }
            }
         });
         return null;
      }
   }

   /**
    * A timeout of -1 runs fetchFont on the caller's thread with no limit. Other values wait on
    * fontExecutor, whose single thread may first have to finish fetches queued earlier. A timeout
    * or interrupt reports -3 and returns null.
    */
   public static Typeface getFontSync(final Context context, final FontRequest request, ResultCallback callback, final int style, int timeoutMillis) {
      final String key = cacheKey(request, style);
      Typeface typeface = fontCache.get(key);
      if (typeface != null) {
         callback.onResult(new FontResult(typeface));
         return typeface;
      } else if (timeoutMillis == -1) {
         FontResult result = fetchFont(key, context, request, style);
         callback.onResult(result);
         return result.typeface;
      } else {
         Callable<FontResult> fontTask = new Callable<FontResult>() {
            @Override
            public FontResult call() {
               return FontLoader.fetchFont(key, context, request, style);
            }
         };

         try {
            FontResult result = FontExecutors.awaitResult(FontLoader.fontExecutor, fontTask, timeoutMillis);
            callback.onResult(result);
            return result.typeface;
         } catch (InterruptedException e) {
            callback.onResult(new FontResult(-3));
            return null;
         }
      }
   }

   /**
    * The Typeface constructor sets code 0; the int constructor leaves typeface null.
    */
   public static final class FontResult {
      public final Typeface typeface;
      public final int resultCode;

      public FontResult(int resultCode) {
         this.typeface = null;
         this.resultCode = resultCode;
      }

      public boolean isSuccess() {
         return this.resultCode == 0;
      }

      public FontResult(Typeface typeface) {
         this.typeface = typeface;
         this.resultCode = 0;
      }
   }
}
