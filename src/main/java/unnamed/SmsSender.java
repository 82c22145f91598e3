/*
 * Sends one text message to the given address through the wireless messaging API. Returns false
 * when opening, building or sending fails and true otherwise; a connection that was opened is
 * always closed.
 */
package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender {
    public static boolean sendSms(String destAddress, String text) {
        MessageConnection conn = null;
        try {
            conn = (MessageConnection) Connector.open("sms://" + destAddress);
            TextMessage message = (TextMessage) conn.newMessage("text");
            message.setPayloadText(text);
            conn.send(message);
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ignored) {
            }
        }
        return true;
    }
}
