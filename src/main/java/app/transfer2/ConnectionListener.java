package app.transfer2;

/** What a SocketConnection tells its owner (SenderSession on the sender, TransferManager on the receiver). */
public interface ConnectionListener {

    /** A message arrived; returns whether it was handled. */
    boolean handlePacket(Message2 message);

    /** The connection to host was lost or closed. */
    void onConnectionClosed(String host, SocketConnection source);

    /** The connection to host could not be made. */
    void onDebugMessage(String host);
}
