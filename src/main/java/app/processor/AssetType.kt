package app.processor

/** The kind of a received file, which decides the public folder it is saved to. */
enum class AssetType {
    Music, Movie, Picture, File
}
