package app.transfer2;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zenvira.smartio.App;

import app.sync.DeviceInfo;
import app.transfer.SmartioConfig;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;

/**
 * Class that handles all the read/write and connection logic.
 */
public class SocketConnection {

    public enum ConnectionState {
        CONNECTING,
        CONNECTED,
        ERROR,
        DISCONNECT
    }

    public Handler handler;
    public ConnectionListener listener;
    public String remoteIp;
    public Socket socket;
    public volatile boolean connected;
    public volatile WriteThread writer;
    public SocketReader reader;
    public long lastActivity = 0;
    public boolean timeoutEnabled = false;


    public SocketConnection(Handler uiHandler, ConnectionListener callback) {
        handler = uiHandler;
        listener = callback;
    }

    private void notifyAddressChanged() {
        listener.onDebugMessage(getRemoteAddress());
    }

    private void notifyDisconnected() {
        listener.onConnectionClosed(remoteIp, this);
    }

    // =========================================
    // Outgoing Commands
    // =========================================

    /**
     * Send a command to Writer Thread. Waits until the writer's pending writes
     * drop below a limit that depends on the command type.
     *
     * @param cmd  Command string
     * @param data Data for the command
     * @return true if socket is writable, else false
     */
    public boolean sendCommand(String cmd, byte[] data) {
        // Pick the write limit based on command
        long limit = WriteThread.maxPendingWrites;
        if (cmd.equalsIgnoreCase(StringUtils.reconnectCommand) || cmd.equalsIgnoreCase(StringUtils.resumeCommand)) {
            limit = WriteThread.reconnectLimit;
        } else if (cmd.equalsIgnoreCase(StringUtils.bufferCommand)) {
            limit = WriteThread.bufferLimit;
        } else if (cmd.equalsIgnoreCase(StringUtils.retryCommand)) {
            limit = WriteThread.retryLimit;
        } else if (cmd.equalsIgnoreCase(StringUtils.resendCommand)) {
            limit = WriteThread.retryLimit;
        }

        // Idle while the writer has at least {@code limit} pending writes
        WriteThread w;
        while (connected && (w = writer) != null && w.pendingCount >= limit) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (connected && writer != null) {
            writeBytes(data);
            return true;
        }
        return false;
    }

    /**
     * Sends data to Writer thread to be written on the socket. Will wait
     * if pending writes limit is reached.
     *
     * @param message data to write
     * @return true if socket is writable, else false
     */
    public boolean sendBytes(byte[] message) {

        // Idle as we are pushing too much data already
        // Queued threshold is hit, wait till a few writes are completed
        WriteThread w;
        while (connected && (w = writer) != null && w.pendingCount >= WriteThread.maxPendingWrites) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (connected && writer != null) {
            writeBytes(message);
            return true;
        }
        return false;
    }

    public void acquireLocks() {
        if (reader != null) {
            reader.acquireWifiLock();
        }
        if (writer != null) {
            writer.acquireWifiLock();
        }
    }

    /**
     * Simplified disconnection. Cleans everything and disconnects.
     */
    public synchronized void disconnect() {

        // Stop connections
        connected = false;

        // Stop writer
        if (writer != null) {
            writer.reset();
        }
        setState(ConnectionState.DISCONNECT);
        writer = null;

        // Stop reader
        if (reader != null) {
            reader.shutdown();
        }
        reader = null;

        if (socket != null) {
            Log.v("called_cancel", "cancel");
            try {
                socket.shutdownInput();
                socket.shutdownOutput();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                socket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        socket = null;
    }

    public void closeSocket() {
        Log.v("connectionIssue", "closeConnectedSock");
        if (socket != null) {
            try {
                socket.shutdownInput();
                socket.shutdownOutput();
                socket.close();
            } catch (IOException e) {
                Log.v("connectionIssue", "closeConnectedSock exp = " + e.getMessage());
                e.printStackTrace();
            }
            socket = null;
        }
    }

    /**
     * Hands a connect request for the given address to the writer thread.
     *
     * @param address Address to connect to (tcp)
     * @param port    sent as the message's first argument
     * @param delay   sent as the message's second argument
     */
    public boolean postStatus(String address, int port, int delay) {
        remoteIp = address;
        Message message = Message.obtain();
        message.what = 1;
        message.obj = address;
        message.arg1 = port;
        message.arg2 = delay;
        writer.connect(message);
        return true;
    }


    // =========================================
    // Notify-to-UI utilities
    // =========================================

    /**
     * Posts the remote host's address to the listener on the handler's thread,
     * for debugging purpose.
     */
    public void notifyChanged() {
        if (listener != null) {
            handler.post(() -> { notifyAddressChanged();});
        }
    }

    /**
     * Notify the handler that connection has been lost.
     */
    public void onConnectionLost() {
        if(listener != null) {
            handler.post(() -> { notifyDisconnected(); });
        }
        disconnect();
    }

    // =========================================
    // Getters
    // =========================================

    public String getRemoteAddress() {
        return remoteIp;
    }

    public long getLastActivity() {
        return lastActivity;
    }

    public SocketReader getReader() {
        return reader;
    }

    public Socket getSocket() {
        return socket;
    }

    public ConnectionState getConnectionState() {
        if (writer == null) {
            return ConnectionState.ERROR;
        }
        return writer.getConnectionState();
    }

    // =========================================
    // Status checks
    // =========================================
    /**
     * @return true while the connection is active
     */
     public boolean isActive() {
        return connected;
    }

    /**
     * Checks the internal state of the socket and returns whether its connected. This method does not
     * imply that read & write threads are successfully attached.
     *
     * @return True if connected
     */
    public boolean isSocketConnected() {
        if (socket != null) {
            try {
                return socket.isConnected();
            } catch (Exception e) {
                Log.v("connectionIssue", "isSocketConnected Exception = " + e.getMessage());
                e.printStackTrace();
            }
        }
        return false;
    }

    // =========================================
    // Request dispatcher
    // =========================================

    /**
     * Hands a received message to the listener.
     *
     * @param req Message Object
     * @return the listener's result, or true if there is no listener
     */
    public boolean dispatchRequest(Message2 req) {
        System.currentTimeMillis();
        if (listener != null) {
            return listener.handlePacket(req);
        } else {
            return true;
        }
    }


    /**
     * Write the specified message through the writer thread without checking
     * the pending count, and records the time of the activity.
     *
     * @param message message to write
     */
    public void writeBytes(byte[] message) {
        // do not allow writes if disconnected
        if (connected && writer != null) {
            writer.write(message);
        }
        lastActivity = System.currentTimeMillis();
    }

    public void sendHandshake() {

        if (App.getInstance().secondaryTransferMode){
            sendBytes(new  Message2(SmartioConfig.transferModeCommand, "1".getBytes(), true).toBytes());
        }
        String localName = AccountName.getLocalName(App.getContext());
        String address = AccountName.getLocalAddress(App.getContext(), App.getInstance().isConnected);
        String version = DeviceInfo.getOsName(false);


        String handShake = localName + "|" + address + "|" + version + "|" + 1;
        sendBytes(new  Message2(SmartioConfig.handshakeCommand, handShake.getBytes(), true).toBytes());
    }

    public void sendTrackingBytes(byte[] message) {
        if (connected) {
            if (writer != null) {
                // only send when nothing is pending
                if(writer.pendingCount <= 0) {
                    Log.v("trackingSocket", " sent");
                    writer.write(message);
                }
            }
        }
        lastActivity = System.currentTimeMillis();
    }

    /**
     * Start the IO activity wen connection socket is ready.
     *
     * @param connected connected socket object
     */
    public void onSocketReady(Socket connected, boolean isClient) {
        // set connection configuration after its ready
        if (connected != null) {
            try {
                connected.setKeepAlive(true);
                connected.setTcpNoDelay(true);

                Log.v("socketOption", "set: " + (SmartioConfig.bufferSize+2));
                Log.v("socketOption", "ReceiveBufferSize: " + connected.getReceiveBufferSize());
                Log.v("socketOption", "getTcpNoDelay: " + connected.getTcpNoDelay());
                Log.v("socketOption", "traffic: " + connected.getTrafficClass());
                Log.v("socketOption", "KeepAlive: " + connected.getKeepAlive());

            } catch (SocketException e) {
                e.printStackTrace();
                Log.v("socketOption", "SocketException: " + e.getMessage());
            }
        }


        if (connected == null) {
            if (remoteIp == null) {
                remoteIp = "";
            }
            onConnectionLost();
        } else {
            if (!this.connected) {
                return;
            }
            this.socket = connected;
            this.remoteIp = connected.getInetAddress().getHostAddress();
            writer.setSocket(connected);
            reader.setSocket(connected);
            try {
                Log.v("SocketTimeOut", "timeOut = " + connected.getSoTimeout());
            } catch (SocketException e) {
                e.printStackTrace();
            }
        }
    }

    public void setReadTimeout(int time) {
        Log.v("SocketTimeOut", "time = " + time);
        if (!timeoutEnabled) {
            return;
        }
        if (socket != null) {
            try {
                socket.setSoTimeout(time);
            } catch (SocketException e) {
                e.printStackTrace();
            }
        }
    }

    // =========================================
    // Threads Start
    // =========================================

    /**
     * Start Reader & Writer service.
     */
    public void start() {
        connected = true;

        reader = new SocketReader(this);
        reader.start();

        writer = new WriteThread(this);
        writer.start();
        writer.initHandler();
    }

    /**
     * Asks the reading thread to pause.
     */
    public void stopReading() {
        Log.v("connectionIssue", "stopReading");
        reader.setPaused(true);
    }

    public void setState(ConnectionState state) {
        if (writer != null) {
            writer.state = state;
        }
    }

}
