/*
 * Asset policy for music: it allows only Music assets whose names end in .mov and maps a file name
 * to the same name with an .mp3 extension; the constructor is injectable.
 */
package app.sync;

import app.processor.AssetType;

import javax.inject.Inject;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class MusicAssetHelper implements AssetPathPolicy {
    @Inject
    public MusicAssetHelper() {
    }

    @Override
    public String resolveAssetPath(String fileName) {
        Intrinsics.checkNotNullParameter(fileName, "fileName");
        // Replaces only the last extension, so "a.b.mov" becomes "a.b.mp3"; a name without a dot,
        // such as "clip", becomes "clip.mp3".
        return Intrinsics.stringPlus(StringsKt.substringBeforeLast(fileName, ".", fileName), ".mp3");
    }

    @Override
    public boolean isAssetAllowed(AssetType assetType, String fileName) {
        Intrinsics.checkNotNullParameter(assetType, "assetType");
        Intrinsics.checkNotNullParameter(fileName, "fileName");
        // Case-insensitive, so "Clip.MOV" passes; with no dot the whole name is compared, so "mov"
        // alone passes too.
        return assetType == AssetType.Music && !StringsKt.isBlank(fileName) && StringsKt.equals(StringsKt.substringAfterLast(fileName, ".", fileName), "mov", true);
    }
}
