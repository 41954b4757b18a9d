/*
 * Reads length-prefixed packets from a socket on its own thread and hands them to a second worker
 * thread for dispatch. Each packet is a 4-byte big-endian length followed by that many body bytes;
 * complete bodies are queued to ProcessWorker, which wraps each in a Message2 and passes it to the
 * owning SocketConnection. The read thread waits on lock until setSocket or shutdown sets
 * streamReady, and on end of stream or an error it reports the loss to the connection, whose
 * disconnect calls shutdown to stop both threads. A high-performance Wi-Fi lock is held while
 * reading.
 */
package app.transfer2;

import android.app.ActivityManager;
import android.content.Context;
import android.net.wifi.WifiManager;

import com.zenvira.smartio.App;

import app.sync.Stopwatch;
import app.transfer.SmartioConfig;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Thread that reads data from the socket
 */
public class SocketReader extends Thread {

    /**
     * Monitor guarding streamReady: setSocket and shutdown set the flag and notify, and run waits
     * on it and clears it.
     */
    public final Object lock = new Object();
    public final SocketConnection connection;

    public BufferedInputStream inputStream;
    public Stopwatch readStats;
    public Stopwatch workStats;
    public ProcessWorker processor;
    /**
     * Thread running processor, kept so shutdown can interrupt a blocked queue.take.
     */
    private volatile Thread processThread;


    public final WifiManager.WifiLock wifiLock;
    public volatile boolean running;
    public boolean streamReady;
    /**
     * Holds the 4-byte length header, possibly filled across several reads; headerBytes counts how
     * many of its bytes have arrived.
     */
    public byte[] headerBuffer;
    public int headerBytes;
    public int sequence = 1;
    /**
     * Initial allocation for a packet body; the buffer grows as data arrives.
     */
    private static final int READ_CHUNK = 64 * 1024;
    /**
     * Single-thread pool
     */
    public ExecutorService executor = Executors.newFixedThreadPool(1);

    public SocketReader(SocketConnection connection) {
        super("TCP Read Thread");
        this.setPriority(MAX_PRIORITY);
        this.readStats = Stopwatch.create();
        this.workStats = Stopwatch.create();
        this.connection = connection;
        WifiManager manager = (WifiManager) App.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Created here but acquired only through acquireWifiLock, at the start of run or when the
        // connection asks, and released when run ends.
        this.wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "ReadThread:mWifiLock");

        headerBuffer = new byte[4];
        processor = new ProcessWorker();
    }

    public void acquireWifiLock() {
        if (wifiLock != null && !wifiLock.isHeld()) {
            wifiLock.acquire();
        }
    }

    /**
     * Clears running first so both loops exit, interrupts the worker out of queue.take, closes the
     * stream so a blocked read fails, and sets streamReady so a thread waiting on lock wakes and
     * sees that running is false.
     */
    public void shutdown() {
        running = false;
        Thread worker = processThread;
        if (worker != null) {
            worker.interrupt();
        }
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            inputStream = null;
        }
        synchronized (lock) {
            lock.notify();
            streamReady = true;
        }
    }

    public void setPaused(boolean paused) {

    }

    public long getReadDuration() {
        return readStats.getTotalElapsed();
    }

    public long getWorkDuration() {
        return workStats.getTotalElapsed();
    }

    public final void releaseWifiLock() {
        try {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }


    /**
     * Closes any previous stream, wraps the new socket's input in a buffer, then wakes run to
     * start reading it.
     */
    public void setSocket(Socket socket) {
        try {
            if (inputStream != null) {
                inputStream.close();
            }
            this.inputStream = new BufferedInputStream(socket.getInputStream());
        } catch (IOException e) {
            e.printStackTrace();
        }
        synchronized (lock) {
            lock.notify();
            streamReady = true;
        }
    }

    public void resetStats() {
        readStats = Stopwatch.create();
        workStats = Stopwatch.create();
    }

    /**
     * Reads exactly size body bytes. The buffer starts at the smaller of size and 64 KiB and
     * doubles as it fills, capped at size, so a 200000-byte packet grows 65536, 131072, 200000. A
     * negative length or an early end of stream throws IOException; a size of zero returns an
     * empty array.
     */
    private byte[] readPacket(int size) throws IOException {
        if (size < 0) {
            throw new IOException("Invalid packet length: " + size);
        }
        byte[] data = new byte[Math.min(size, READ_CHUNK)];
        int dataBytes = 0;
        while (dataBytes < size) {
            if (dataBytes == data.length) {
                // The long arithmetic keeps the doubling from overflowing int before the cap is
                // applied.
                data = Arrays.copyOf(data, (int) Math.min((long) size, (long) data.length * 2));
            }
            int read = inputStream.read(data, dataBytes, data.length - dataBytes);
            if (read == -1) {
                throw new IOException("Stream ended before packet was complete");
            }
            dataBytes += read;
        }
        return data;
    }

    @Override
    public void run() {
        running = true;

        // create thread to handle queued messages
        Thread dq = new Thread(processor);
        processThread = dq;
        dq.setName("ProcessWorkerOfReadThread");
        dq.setPriority(Thread.MAX_PRIORITY);
        dq.start();

        acquireWifiLock();

        //start read
        while (running) {
            // Blocks until a stream is supplied or shutdown is called; the flag is consumed so the
            // next pass waits again.
            synchronized (lock) {
                while (!streamReady) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                streamReady = false;
            }

            try {
                //start loop inner
                while (connection.getSocket() != null && connection.getSocket().isConnected() && running && inputStream != null) {
                    try {
                        while (true) {

                            // A single read may return fewer header bytes than asked for;
                            // headerBytes carries the partial count to the next read.
                            int leftBytes = 4 - headerBytes;
                            int read = inputStream.read(headerBuffer, headerBytes, leftBytes);
                            if (read == -1) {
                                break; //stream read ended
                            }

                            headerBytes += read;

                            if (headerBytes == 4) {
                                headerBytes = 0;


                                readStats.restart();
                                // ByteBuffer reads big-endian, so header bytes 00 00 01 00 give a
                                // size of 256.
                                int size = ByteBuffer.wrap(headerBuffer).getInt();

                                byte[] data = readPacket(size);
                                int dataBytes = data.length;


                                // Zero-length packets are dropped. readStats is restarted for
                                // every packet but accumulates only for bodies whose first byte is
                                // not receiverMarker.
                                if (dataBytes > 0) {
                                    if (data[0] != SmartioConfig.receiverMarker) {
                                        readStats.accumulate();
                                    }
                                    processor.enqueue(new Packet(data));
                                }
                            }
                        }
                    } catch (SocketTimeoutException ex) {
                        App.getInstance().logger.write("-------------------");
                        App.getInstance().logger.write("Reader thread, connection disconnect, causes = " + ex.getMessage());
                        App.getInstance().logger.write("-------------------");
                        ex.printStackTrace();
                    } catch (Exception ex) {
                        App.getInstance().logger.write("-------------------");
                        App.getInstance().logger.write("Reader thread,connection disconnect, causes = " + ex.getMessage());
                        App.getInstance().logger.write("-------------------");
                        ex.printStackTrace();
                    }

                    // Any partial header is discarded so the next stream starts aligned on a fresh
                    // length.
                    headerBytes = 0;

                    // notify connection lost if still running
                    if (running) {
                        // Skipped after a stop requested through shutdown; otherwise
                        // onConnectionLost runs disconnect, which calls shutdown and ends both
                        // loops.
                        connection.onConnectionLost();
                    }
                }

            } catch (Exception e1) {
                e1.printStackTrace();
                App.getInstance().logger.write("-------------------");
                App.getInstance().logger.write("connection disconnect, causes = " + e1.getMessage());
                App.getInstance().logger.write("-------------------");
            }
        }

        releaseWifiLock();
    }


    public class ProcessWorker implements Runnable {
        public BlockingQueue<Packet> queue = new LinkedBlockingDeque<>();

        /**
         * Back-pressure: each time the queue holds 30, 45, 60 and so on packets, the read thread
         * sleeps in one-second steps while memory is low, which also pauses socket reads.
         */
        public void enqueue(Packet packet) {
            if (queue.size() >= 30 && queue.size() % 15 == 0) {
                while (isMemoryLow()) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            queue.add(packet);
        }

        /**
         * Low means at most 15 percent of total memory is available; 500 MB free of 4000 MB is
         * 12.5 percent, so it returns true.
         */
        public boolean isMemoryLow() {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) App.getInstance().getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);
            double availableMegs = mi.availMem;
            double percentAvail = availableMegs / mi.totalMem * 100.0;
            return percentAvail <= 15;
        }

        @Override
        public void run() {
            while (running) {
                try {
                    // take blocks until a packet arrives; an interrupt from shutdown throws, is
                    // caught, and the loop ends because running is already false.
                    Packet packet = queue.take();
                    Message2 readMessage = new Message2(packet.data);

                    workStats.restart();
                    // A packet taken after shutdown has begun is not dispatched.
                    if (running) {
                        connection.dispatchRequest(readMessage);
                    }
                    workStats.accumulate();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Carries one packet body from the read thread to the worker thread.
     */
    public class Packet {
        public byte[] data;

        public Packet(byte[] data){
            this.data = data;
        }
    }
}
