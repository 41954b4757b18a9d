/*
 * Supports the all-files storage permission: one method reports whether the app holds
 * external-storage-manager access, and two build settings intents, one for the general list screen
 * and one for a single app's page.
 */
package app.sync;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import kotlin.jvm.internal.Intrinsics;

public final class AllFilesAccess {
    public static final boolean isAllFilesAccessGranted(Context context) {
        // The answer comes from Environment.isExternalStorageManager, an API 30 call; the context
        // is only checked for null.
        Intrinsics.checkNotNullParameter(context, "<this>");
        return Environment.isExternalStorageManager();
    }

    public static final Intent allFilesAccessIntent() {
        Intent intent = new Intent();
        intent.setAction("android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION");
        return intent;
    }

    public static final Intent allFilesAccessIntentForPackage(Context context) {
        Intrinsics.checkNotNullParameter(context, "<this>");
        Intent intent = new Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION");
        intent.addCategory("android.intent.category.DEFAULT");
        // The package Uri uses a fixed package name rather than the context's own package, so the
        // settings page shown is for that name.
        intent.setData(Uri.fromParts("package", "com.aomatatech.datatransferapp.filesharing", null));
        return intent;
    }
}
