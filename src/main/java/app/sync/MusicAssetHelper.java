package app.sync;

import app.processor.AssetType;

import javax.inject.Inject;

public final class MusicAssetHelper implements AssetPathPolicy {
    @Inject
    public MusicAssetHelper() {
    }

    @Override
    public String resolveAssetPath(String fileName) {
        u4.i_2.e(fileName, "fileName");
        // The result always ends in ".mp3".
        return u4.i_2.k(a5.o_2.e0(fileName, ".", null, 2, null), ".mp3");
    }

    @Override
    public boolean isAssetAllowed(AssetType assetType, String fileName) {
        u4.i_2.e(assetType, "assetType");
        u4.i_2.e(fileName, "fileName");
        // Only AssetType.Music can pass; any other type short-circuits to false before the file
        // name is examined.
        return assetType == AssetType.Music && !a5.n_2.m(fileName) && a5.n_2.l(a5.o_2.Y(fileName, ".", null, 2, null), "mov", true);
    }
}
