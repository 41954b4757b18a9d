/*
 * Wraps an OkHttp response body so each read from its source reports progress to an optional
 * listener, while length and type come from the wrapped body.
 */
package download

import okhttp3.MediaType
import okhttp3.ResponseBody

import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Source
import okio.buffer

class ProgressResponseBody(val responseBody: ResponseBody, val listener: DownloadProgressListener?) :
    ResponseBody() {
    private var bufferedSource: BufferedSource? = null

    override fun contentLength(): Long {
        return responseBody.contentLength()
    }

    override fun contentType(): MediaType? {
        return responseBody.contentType()
    }

    override fun source(): BufferedSource {
        // Built once and cached, so repeated source() calls share one stream and one running byte
        // count.
        if (bufferedSource == null) {
            bufferedSource = wrapSource(responseBody.source()).buffer()
        }
        return bufferedSource!!
    }

    fun wrapSource(source: Source): Source {
        return object : ForwardingSource(source) {
            var totalBytesRead = 0L
            override fun read(sink: Buffer, byteCount: Long): Long {
                val bytesRead = super.read(sink, byteCount)
                // read() returns the number of bytes read, or -1 if this source is exhausted.
                totalBytesRead += if (bytesRead != -1L) bytesRead else 0
                if (bytesRead == -1L) {
                    listener?.onFinished()
                } else {
                    // Passes the bytes of this read, the running total and the wrapped body's
                    // length, which can be -1 when unknown.
                    listener?.onProgress(bytesRead, totalBytesRead, responseBody.contentLength())
                }
                return bytesRead
            }
        }
    }
}
