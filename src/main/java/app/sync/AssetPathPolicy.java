/*
 * Decides whether an asset path is allowed, and maps asset ids to paths.
 */
package app.sync;

import app.processor.AssetType;

public interface AssetPathPolicy {
    boolean isAssetAllowed(AssetType assetType, String filePath);
    String resolveAssetPath(String assetId);
}
