/*
 * Receives a MessageQueue batch and returns true once it is sent.
 */
package app.transfer2;

import java.util.ArrayList;

public interface MessageSink {
    public boolean send(ArrayList<Message2> points);
}
