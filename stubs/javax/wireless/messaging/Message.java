/* Stand-in for the WMA interface javax.wireless.messaging.Message, which no Maven package serves. */
package javax.wireless.messaging;

public interface Message {
    String getAddress();
}
