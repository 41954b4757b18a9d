package download

/**
 * One download: where from, the file name, and where to (the folder; after resolveUniqueDownloadInfo the full file
 * path), its length (-1 when unknown) and the offset to continue from.
 */
data class DownloadInfo(
    val url: String,
    val fileName: String,
    val directory: String,
    val totalLength: Long,
    val rangeStart: Long = 0
) {
    fun getFilePath(): String = directory
}
