package app.transfer2;

import app.sync.LogFileWriter;

import download.DownloadInfo;
import download.FileDownloader;
import download.DownloadProgressListener;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Wraps FileDownloader with up to maxRetries start attempts and forwards progress to the listener.
 */
public final class Downloader implements DownloadProgressListener {

    public final TransferListener listener;
    public final LogFileWriter logger;
    public FileDownloader task;
    public DownloadInfo downloadInfo;
    public boolean cancelled;
    public final int maxRetries = 12;
    public int retryCount;
    public boolean failed;
    public boolean downloading;
    public String filePath;
    /** The row (category) whose transferred bytes the progress adds to. */
    public final String capability;

    public Downloader(String url, String filePath, String capability, TransferListener listener, final LogFileWriter logger) {
        this.capability = capability;
        this.listener = listener;
        this.logger = logger;
        task = new FileDownloader(url, filePath, true, this, new Function1<String, Unit>() {
            @Override
            public Unit invoke(String message) {
                logger.write(message);
                return Unit.INSTANCE;
            }
        });
    }

    @Override
    public void onComplete(DownloadInfo downloadInfo) {
        failed = false;
        this.downloadInfo = downloadInfo;
    }

    /**
     * The first callback after downloading becomes false only sets the flag and is not reported.
     */
    @Override
    public void onProgress(long bytesRead, long totalBytesRead, long contentLength) {
        if (!downloading) {
            downloading = true;
            return;
        }
        logger.write("bytesRead: " + bytesRead + " : totalBytesRead: " + totalBytesRead + " contentLength: " + contentLength);
        if (listener != null) {
            listener.onBytesTransferred(capability, bytesRead);
        }
    }

    @Override
    public void onStart(long size, String filePath) {
        logger.write(filePath + " : " + size);
        this.filePath = filePath;
    }

    @Override
    public void onFinished() {

    }

    /**
     * The flag is set before cancelling the task, so the retry loop sees it and stops.
     */
    public final void cancel() {
        cancelled = true;
        task.cancel();
    }

    public final DownloadInfo downloadOrThrow() throws InterruptedException {
        return download();
    }

    /**
     * Retries while not cancelled, retryCount < 12 and failed, sleeping 5 s after each throw.
     * failed is cleared only by onComplete. retryCount is never reset, so later calls share
     * the same budget. Returns the last info received, or null if none arrived.
     */
    public final DownloadInfo download() throws InterruptedException {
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
