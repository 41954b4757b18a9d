package app.transfer2;

/** Commands SocketConnection.sendCommand gives their own pending-write limits. */
public class StringUtils {
    public static String reconnectCommand = "reconnect";
    public static String resumeCommand = "resume";
    public static String bufferCommand = "buffer";
    public static String retryCommand = "retry";
    public static String resendCommand = "resend";
}
