package app.processor

/**
 * A received file handed to FileProcessor: where it is now, the info that came with it, its path on the sender,
 * its kind, its name and the name it is saved under.
 */
data class Asset(
    val path: String,
    val files: List<String>,
    val pathAtClient: String,
    val assetType: AssetType,
    val name: String,
    val nameDefineByUser: String
)
