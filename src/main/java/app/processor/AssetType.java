package app.processor;

/**
 * Kind of a received media file; picks the public folder it is saved under.
 */
public enum AssetType {
    Music, Movie, Picture, File
}
