/*
 * Chooses the output file and resume offset for a download, creating the directory if needed and
 * rejecting names that resolve outside it.
 */
package download

import java.io.File
import java.io.IOException

fun resolveUniqueDownloadInfo(downloadInfo: DownloadInfo, resume: Boolean): DownloadInfo {
    val fileName = downloadInfo.fileName
    val totalLength = downloadInfo.totalLength
    val downloadDirectory: File = File(downloadInfo.directory)
    if (!downloadDirectory.exists()) {
        downloadDirectory.mkdir()
    }
    var outputFile: File = requireWithinDirectory(downloadDirectory, File(downloadDirectory, fileName))
    // Resumes only when asked and the file exists, starting after its current length.
    var rangeStart: Long = if (outputFile.exists() && resume) {
        outputFile.length()
    } else {
        0
    }
    if (totalLength != -1L) {
        var index = 1
        // A file already at least totalLength long counts as complete, so numbered names are tried
        // until one is shorter. For example, video.mp4 already full at 100 bytes leads to
        // video(1).mp4, which, if absent, has length 0 and ends the loop. The split uses the first
        // dot, so a.tar.gz becomes a(1).tar.gz.
        while (rangeStart >= totalLength) {
            val fileExtIndex = fileName.indexOf(".")
            val newFileName = if (fileExtIndex == -1) {
                fileName + "(" + index + ")"
            } else {
                val endName = fileName.substring(0, fileExtIndex)
                val ext = fileName.substring(fileExtIndex)
                endName + "(" + index + ")" + ext
            }
            outputFile = requireWithinDirectory(downloadDirectory, File(downloadInfo.directory, newFileName))
            rangeStart = outputFile.length()
            index++
        }
    }
    return downloadInfo.copy(
        fileName = outputFile.name, directory = outputFile.path, rangeStart = rangeStart
    )
}

private fun requireWithinDirectory(directory: File, file: File): File {
    val basePath = directory.canonicalFile.toPath()
    if (!file.canonicalFile.toPath().startsWith(basePath)) {
        throw IOException("Download file name resolves outside the destination directory")
    }
    return file
}
