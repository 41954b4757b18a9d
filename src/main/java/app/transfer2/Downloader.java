package app.transfer2;

import app.sync.LogFileWriter;

import download.DownloadListener;
import download.FileDownloader;
import download.HttpClientFactory;

import i4.n_2;

import t4.l_2;

/**
 * Wraps FileDownloader with up to maxRetries start attempts and forwards progress to the listener.
 */
public final class Downloader implements DownloadListener {

    public final TransferListener listener;
    public final LogFileWriter logger;
    public FileDownloader task;
    public HttpClientFactory downloadInfo;
    public boolean cancelled;
    public final int maxRetries = 12;
    public int retryCount;
    public boolean failed;
    public boolean downloading;
    public String filePath;

    public Downloader(String url, String filePath, TransferListener listener, final LogFileWriter logger) {
        this.listener = listener;
        this.logger = logger;
        task = new FileDownloader(url, filePath, true, this, new l_2() {
            @Override
            public Object i(Object message) {
                logger.write((String) message);
                return n_2.a;
            }
        });
    }

    @Override
    public void onInfoReceived(HttpClientFactory downloadInfo) {
        failed = false;
        this.downloadInfo = downloadInfo;
    }

    /**
     * The first callback after downloading becomes false only sets the flag and is not reported.
     * filePath stays null until onFileSaved.
     */
    @Override
    public void onProgress(long bytesRead, long totalBytesRead, long contentLength) {
        if (!downloading) {
            downloading = true;
            return;
        }
        logger.write("bytesRead: " + bytesRead + " : totalBytesRead: " + totalBytesRead + " contentLength: " + contentLength);
        if (listener != null) {
            listener.onBytesTransferred(filePath, bytesRead);
        }
    }

    @Override
    public void onFileSaved(long size, String filePath) {
        logger.write(filePath + " : " + size);
        this.filePath = filePath;
    }

    @Override
    public void onComplete() {

    }

    /**
     * The flag is set before cancelling the task, so the retry loop sees it and stops.
     */
    public final void cancel() {
        cancelled = true;
        task.cancel();
    }

    public final HttpClientFactory downloadOrThrow() throws InterruptedException {
        return download();
    }

    /**
     * Retries while not cancelled, retryCount < 12 and failed, sleeping 5 s after each throw.
     * failed is cleared only by onInfoReceived. retryCount is never reset, so later calls share
     * the same budget. Returns the last info received, or null if none arrived.
     */
    public final HttpClientFactory download() throws InterruptedException {
        downloading = true;
        boolean result;

        do {
            try {
                retryCount++;
                task.start();
                result = true;
            } catch (Throwable e) {
                logger.write("file downloading fail causes: " + e.getMessage());
                e.printStackTrace();
                result = false;
                failed = true;
                downloading = false;
            }
            if (!cancelled) {
                if (!result) {
                    Thread.sleep(5000);
                }
            }
        } while (!cancelled &&
                retryCount < maxRetries &&
                failed);

        return downloadInfo;
    }
}
