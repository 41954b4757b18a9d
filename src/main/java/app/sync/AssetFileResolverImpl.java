/*
 * Resolves each asset type to a folder inside a public external storage directory.
 * getAssetDirectory picks the standard directory and a fixed subfolder name, and resolveAssetFile
 * joins the two into a File.
 */
package app.sync;

import android.os.Environment;

import app.processor.AssetType;

import java.io.File;

import javax.inject.Inject;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

public final class AssetFileResolverImpl implements AssetFileResolver {
    @Inject
    public AssetFileResolverImpl() {
    }

    @Override
    public File resolveAssetFile(AssetType assetType) {
        Intrinsics.checkNotNullParameter(assetType, "assetType");
        Pair locationOnSubType = getAssetDirectory(assetType);
        String filePath = (String) locationOnSubType.component1();
        String fileName = (String) locationOnSubType.component2();
        // The second pair element becomes the child name, so Music resolves to the public Music
        // directory plus the Smart_Transfer-Audios folder. Nothing is created on disk here.
        return new File(Environment.getExternalStoragePublicDirectory(filePath), fileName);
    }

    public final Pair<String, String> getAssetDirectory(AssetType assetType) {
        switch (assetType) {
            case Music:
                return new Pair<>(Environment.DIRECTORY_MUSIC, "Smart_Transfer-Audios");
            case Movie:
                return new Pair<>(Environment.DIRECTORY_MOVIES, "Smart_Transfer-Videos");
            case Picture:
                return new Pair<>(Environment.DIRECTORY_PICTURES, "Smart_Transfer-Photos");
            case File:
                return new Pair<>(Environment.DIRECTORY_DOCUMENTS, "Smart_Transfer-Files");
            default:
                // Reached only for an enum constant that has no case above.
                throw new NoWhenBranchMatchedException();
        }
    }
}
