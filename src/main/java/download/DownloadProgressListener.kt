package download

/** What FileDownloader reports while it writes a download to its file. */
interface DownloadProgressListener {
    /** Writing starts: the total length (-1 when unknown) and the file path. */
    fun onStart(totalLength: Long, filePath: String)

    fun onProgress(bytesRead: Long, totalBytesRead: Long, contentLength: Long)

    /** The whole body is written. */
    fun onComplete(downloadInfo: DownloadInfo)

    /** The response body reached its end. */
    fun onFinished()
}
