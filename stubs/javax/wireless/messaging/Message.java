/*
 * Stand-in for the Wireless Messaging API (JSR 120), which no registry here serves: only the
 * members the game calls. Part of the SMS billing stand-in, see XConnection.
 */
package javax.wireless.messaging;

public interface Message {
    void setAddress(String address);
}
