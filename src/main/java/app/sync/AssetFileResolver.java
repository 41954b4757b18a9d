/*
 * Maps an asset type to the file it should be stored at.
 */
package app.sync;

import app.processor.AssetType;

import java.io.File;

public interface AssetFileResolver {
    File resolveAssetFile(AssetType assetType);
}
