package app.processor

/**
 * A received file waiting to be saved: temp path, its file list, the sender's path, its kind, the
 * transfer name and the name the user gave it.
 */
class Asset(
    val path: String,
    val files: List<String>,
    val pathAtClient: String,
    val assetType: AssetType,
    val name: String,
    val nameDefineByUser: String
)

/** FileProcessor's name for the same thing. */
typealias ModelJson = Asset
