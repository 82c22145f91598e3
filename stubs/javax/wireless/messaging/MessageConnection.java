/* Stand-in for the WMA interface javax.wireless.messaging.MessageConnection, with the members SmsSender calls. */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    Message newMessage(String type);

    void send(Message message) throws IOException;
}
