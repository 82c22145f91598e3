/* Stand-in for the WMA interface javax.wireless.messaging.TextMessage, with the members SmsSender calls. */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    String getPayloadText();

    void setPayloadText(String text);
}
