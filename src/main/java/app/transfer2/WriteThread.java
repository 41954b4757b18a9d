/*
 * Sends length-prefixed byte frames over one TCP socket from background threads while holding a
 * high-performance Wi-Fi lock. There are two paths. A HandlerThread's WriteHandler runs connection
 * attempts and any write messages posted to it. A separate WriteSender thread, started in the
 * constructor, drains a bounded queue fed by write(). The handler can only be built after start(),
 * because initHandler blocks in getLooper until onLooperPrepared publishes the looper. setSocket
 * attaches the output stream both paths write to, and reset closes it, stops the sender and
 * releases the lock.
 */
package app.transfer2;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.zenvira.smartio.App;
import com.zenvira.smartio.AppUtils;

import app.transfer.SmartioConfig;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import app.sync.Logger;
import app.sync.Stopwatch;

public class WriteThread extends HandlerThread {

    /**
     * Back-pressure bound for enqueue. A producer sleeps while more than five frames wait, so one
     * caller can fill the queue to at most six.
     */
    public static int maxPendingWrites = 5;
    public static int retryLimit = 15;
    public static int reconnectLimit = 15;
    public static int bufferLimit = 200;

    public final SocketConnection connection;
    public Looper looper;
    public WriteHandler handler;
    public BufferedOutputStream outputStream;
    public WriteSender writeSender;

    /**
     * Restarted each time the sender takes a frame and accumulated at the end of each pass through
     * the sender loop.
     */
    public Stopwatch session = Stopwatch.create();
    /**
     * connect and enqueue add one, and the handler and sender subtract one after handling.
     * setSocket and reset set the count to zero; only addPending takes pendingLock.
     */
    public int pendingCount = 0;
    private final Object pendingLock = new Object();
    public SocketConnection.ConnectionState state = null;
    public final WifiManager.WifiLock wifiLock;

    public WriteThread(SocketConnection connection) {
        super("TCP Writer Thread");
        setPriority(Thread.MAX_PRIORITY);
        this.connection = connection;
        // WIFI_MODE_FULL_HIGH_PERF keeps the Wi-Fi radio active at full performance while the lock
        // is held. The sender acquires it when its loop begins.
        WifiManager wifiManager = (WifiManager) App.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "WriteThread:mWifiLock");
        // The sender starts here, before any socket exists. Frames it takes before setSocket
        // attaches a stream are dropped.
        writeSender = new WriteSender();
        Thread writeSenderThread = new Thread(writeSender);
        writeSenderThread.setName("WriteSenderThread");
        writeSenderThread.setPriority(Thread.MAX_PRIORITY);
        writeSenderThread.start();
    }

    /**
     * The isHeld check keeps repeated calls from stacking acquisitions, so one release frees the
     * lock.
     */
    public void acquireWifiLock() {
        synchronized (wifiLock) {
            if (wifiLock != null && !wifiLock.isHeld()) {
                wifiLock.acquire();
            }
        }
    }

    public void reset() {
        looper = null;
        handler = null;

        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            outputStream = null;
        }

        if (writeSender != null) {
            writeSender.stop();
            writeSender = null;
        }
        pendingCount = 0;
        releaseWifiLock();
    }

    /**
     * Reports ERROR until connect() first sets a state.
     */
    public SocketConnection.ConnectionState getConnectionState() {
        synchronized (this) {
            if (state == null) {
                return SocketConnection.ConnectionState.ERROR;
            }
            return state;
        }
    }

    @Override
    public Looper getLooper() {
        synchronized (this) {
            // Loops on wait(), so a spurious wakeup or a swallowed interrupt just waits again
            // until onLooperPrepared sets looper. If called before start(), the caller blocks
            // until the thread prepares its looper.
            while (looper == null) {
                Log.d(WriteThread.class.getName(), "Waiting for Looper...");
                try {
                    wait();
                } catch (InterruptedException ignored) {

                }
            }
            return looper;
        }
    }

    private void addPending(int delta) {
        synchronized (pendingLock) {
            pendingCount += delta;
        }
    }

    public final void logMessage(String msg){
        // Verbose logging is turned off.
    }

    /**
     * Any failure from release is only logged, so reset always goes on.
     */
    public final void releaseWifiLock() {
        synchronized (wifiLock) {
            try {
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
    }

    /**
     * Marks CONNECTING and counts the message before posting it, so initHandler must have run
     * first. The message carries the host in obj and the port in arg1, and arg2 == 1 allows
     * retries.
     */
    public void connect(Message message) {
        this.state = SocketConnection.ConnectionState.CONNECTING;
        addPending(1);
        handler.sendMessage(message);
    }

    /**
     * Can block the caller while the queue is full. Frames sent here go only through the sender
     * thread, never the handler.
     */
    public void write(byte[] data) {
        writeSender.enqueue(data);
    }

    /**
     * Closes any previous stream, wraps the new socket's output in a buffer and zeroes the pending
     * count.
     */
    public void setSocket(Socket socket) {
        if(outputStream != null){
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            outputStream = new BufferedOutputStream(socket.getOutputStream());
        } catch (IOException e) {
            e.printStackTrace();
        }
        pendingCount = 0;
    }


    @Override
    public void onLooperPrepared() {
        super.onLooperPrepared();
        Log.d(WriteThread.class.getName(), "initializing Looper...");
        // Setting looper under the monitor and calling notifyAll wakes every thread waiting in
        // getLooper.
        synchronized (this) {
            looper = Looper.myLooper();
            notifyAll();
        }
        Log.d(WriteThread.class.getName(), "Looper initialized, devices Notified...");
    }

    /**
     * Builds the handler once. Because it waits in getLooper, it must be called after start().
     */
    public synchronized void initHandler() {
        if (handler == null) {
            handler = new WriteHandler(getLooper());
        }
    }

    public class WriteHandler extends Handler {
        private static final int CONNECT = 1;
        private static final int WRITE = 2;

        public WriteHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CONNECT: {
                    boolean success = false;
                    int attemptCount = 0;
                    String cause = "";
                    // With reconnect set, the loop makes up to 13 back-to-back attempts
                    // (attemptCount 0 through 12) with no delay between them. Without it, there is
                    // one attempt. Each failed attempt closes its own socket.
                    String aHost = (String) msg.obj;
                    int aListeningPort = msg.arg1;
                    boolean reconnect = msg.arg2 == 1;
                    do {
                        Socket socket = null;
                        try {
                            App.getInstance().logger.write("Try to connect with socket, aHost = " + aHost + ", listening port = " + aListeningPort);
                            state = SocketConnection.ConnectionState.CONNECTING;
                            socket = new Socket();
                            // Both buffers are two bytes above SmartioConfig.bufferSize.
                            // bind(null) picks an ephemeral local port, and connect gives up after
                            // 10 seconds.
                            socket.setSendBufferSize(SmartioConfig.bufferSize + 2);
                            socket.setReceiveBufferSize(SmartioConfig.bufferSize + 2);
                            socket.bind(null);
                            socket.connect(new InetSocketAddress(aHost, aListeningPort), 10000);
                            connection.onSocketReady(socket, true);
                            // CONNECTED is set only after the handshake goes out without an
                            // IOException, so a failed handshake also counts as a failed attempt.
                            connection.sendHandshake();
                            state = SocketConnection.ConnectionState.CONNECTED;
                            App.getInstance().logger.write("Writer thread connected");
                            success = true;
                        } catch (IOException e) {
                            state = SocketConnection.ConnectionState.ERROR;
                            e.printStackTrace();
                            success = false;
                            Logger.logInfo(WriteHandler.class.getName(), "Exception while Connecting: " + e.getMessage());
                            cause = e.getMessage();
                            App.getInstance().logger.write("Error in connection, Causes = " + cause + "\n retryCount = " + attemptCount);
                            if (socket != null) {
                                try {
                                    socket.close();
                                } catch (IOException ignored) {
                                }
                            }
                        }
                        attemptCount++;
                    } while (!success && attemptCount <= 12 && reconnect);
                    // Once every attempt has failed, the connection closes its socket and is
                    // notified, and state stays ERROR.
                    if (!success) {
                        App.getInstance().logger.write("Error in connection, Causes = " + cause);
                        connection.closeSocket();
                        connection.notifyChanged();
                   }
                    break;
                }
                case WRITE: {
                    // Uses the same length-then-payload framing as the sender. A failed write is
                    // only logged, and the message still counts as handled.
                    byte[] data = (byte[]) msg.obj;
                    if (outputStream != null) {
                        byte[] sizeInBytes = AppUtils.intToBytes(data.length);
                        try {
                            outputStream.write(sizeInBytes);
                            outputStream.write(data);
                            outputStream.flush();
                        } catch (Exception e) {
                            e.printStackTrace();
                            App.getInstance().logger.write("-------------------");
                            App.getInstance().logger.write("Writer thread, connection disconnect, causes = " + e.getMessage());
                            App.getInstance().logger.write("-------------------");
                        }
                    } else {
                        // With no stream attached, the connection is told the link is lost.
                        state = SocketConnection.ConnectionState.ERROR;
                        connection.onConnectionLost();
                    }
                    break;
                }
            }
            // Runs after every message, balancing the one that connect() adds.
            addPending(-1);
        }
    }

    public class WriteSender implements Runnable {

        public final BlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
        /**
         * stopped is checked around take(). stop() queues an empty frame so a thread blocked on an
         * empty queue wakes up.
         */
        public volatile boolean stopped;

        public void stop() {
            stopped = true;
            queue.offer(new byte[0]);
        }

        /**
         * Polls every 10 ms instead of blocking on the queue. An interrupt is logged and waiting
         * resumes. If stop() ends the wait, the frame is discarded and never counted.
         */
        public void enqueue(byte[] data) {
            while (!stopped && queue.size() > maxPendingWrites) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (stopped) return;
            addPending(1);
            queue.add(data);
        }

        @Override
        public void run() {
            acquireWifiLock();
            while (true) {
                if (stopped) {
                    return;
                }
                try {
                    byte[] data = queue.take();
                    logMessage("take data from Queue: " + queue.size());
                    // Checked again after take(), so the wake-up frame from stop() is never
                    // written.
                    if (stopped) {
                        return;
                    }
                    addPending(-1);
                    session.restart();
                    if (stopped) {
                        return;
                    }
                    if (data == null) {
                        continue;
                    }
                    // A frame taken before the socket is attached is dropped; later frames still go.
                    if (outputStream == null) {
                        continue;
                    }
                    // Each frame is its length followed by the payload.
                    byte[] sizeInBytes = AppUtils.intToBytes(data.length);
                    // An IOException is logged and the loop moves on to the next frame, so a
                    // broken socket does not end the sender thread.
                    try {
                        logMessage("try to write data");
                        outputStream.write(sizeInBytes);
                        outputStream.write(data);
                        outputStream.flush();
                        logMessage("Done");
                    } catch (IOException e) {
                        logMessage("IOException: " + e.getMessage());
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                        logMessage("Exception: " + e.getMessage());
                        if(e instanceof SocketException){
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    logMessage("347, Exception: " + e.getMessage());
                }
                session.accumulate();
            }
            releaseWifiLock();
        }
    }
}
