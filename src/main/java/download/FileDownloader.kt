/*
 * Downloads one URL to a file in a directory, optionally resuming a partial file. start first
 * fetches the content length with a separate request. resolveUniqueDownloadInfo then picks the
 * output file and starting byte, and downloadRange requests that byte range and streams the body
 * to disk. Every response passes through an interceptor that wraps its body in
 * ProgressResponseBody, so reads report progress to the listener. cancel aborts only the range
 * request stored in call.
 */
package download

import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody

import okio.buffer
import okio.sink

import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

class FileDownloader(
    private val url: String,
    private val destinationFilePath: String,
    private val resume: Boolean,
    private val progressListener: DownloadProgressListener?,
    private val logger: (message: String) -> Unit
) {

    /**
     * Holds the range request once started so cancel can reach it; null before start.
     */
    private var call: Call? = null

    private val client =
        OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS).connectTimeout(30, TimeUnit.SECONDS)
            .connectTimeout(30, TimeUnit.SECONDS).addInterceptor { chain ->
                val originalResponse = chain.proceed(chain.request())
                originalResponse.newBuilder()
                    .body(ProgressResponseBody(originalResponse.body!!, progressListener)).build()
            }.build()

    fun cancel() {
        call?.cancel()
    }

    fun start() {
        val downloadInfo = createDownloadInfo(this.url)
        downloadRange(downloadInfo)
    }

    private fun createDownloadInfo(url: String): DownloadInfo {
        val totalLength = fetchContentLength(url)
        // Takes the text after the last slash as the file name, so for .../files/app.apk it is
        // app.apk.
        val index = url.lastIndexOf("/") + 1
        val fileName: String = url.substring(index)
        val downloadInfo = DownloadInfo(
            url, fileName, this.destinationFilePath, totalLength
        )
        return resolveUniqueDownloadInfo(downloadInfo, this.resume)
    }

    /**
     * Returns -1 when the request throws, the status is not successful, or the body reports zero
     * length. A -1 length makes resolveUniqueDownloadInfo skip its rename loop and makes
     * downloadRange send an open-ended range.
     */
    private fun fetchContentLength(url: String): Long {
        val request: Request = Request.Builder().url(url).build()
        var contentLength: Long = -1
        try {
            val response: Response = client.newCall(request).execute()
            if (response.isSuccessful) {
                contentLength = response.body!!.contentLength()
                if (contentLength == 0L) {
                    contentLength = -1
                }
            }
            response.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return contentLength
    }

    /**
     * Writes the response body to the local file.
     *
     * @param responseBody The response body from okhttp.
     */
    private fun writeResponseBody(
        responseBody: ResponseBody,
        currentDownloadInfo: DownloadInfo
    ) {
        progressListener?.onStart(
            currentDownloadInfo.totalLength, currentDownloadInfo.directory
        )
        progressListener?.onProgress(
            currentDownloadInfo.rangeStart, currentDownloadInfo.rangeStart, currentDownloadInfo.totalLength
        )
        // directory here holds the full path of the output file, as set by
        // resolveUniqueDownloadInfo.
        val file = File(currentDownloadInfo.directory)
        // Appends only when resuming from rangeStart, so a resumed download continues after the bytes
        // already written and a new one replaces an old file of the same name.
        val bufferedSink = file.sink(currentDownloadInfo.rangeStart > 0).buffer()
        val source: okio.Source = responseBody.source()
        bufferedSink.use { it.writeAll(source) }
    }

    @Throws(IOException::class)
    private fun downloadRange(downloadInfo: DownloadInfo) {
        // With rangeStart 500 and totalLength 1000 the header is bytes=500-999; with a length of
        // -1 it is bytes=500-, asking for the rest of the resource.
        val request: Request = Request.Builder().addHeader(
            "RANGE", "bytes=" + downloadInfo.rangeStart + "-" + (if (downloadInfo.totalLength > 0) downloadInfo.totalLength - 1 else "")
        ).url(this.url).build()
        call = client.newCall(request)
        val response: Response = call!!.execute()
        if (!response.isSuccessful) {
            response.close()
            throw IOException("Unexpected error $response")
        }
        writeResponseBody(response.body!!, downloadInfo)
        progressListener?.onComplete(downloadInfo)
    }
}
