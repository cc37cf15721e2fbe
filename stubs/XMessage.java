/*
 * Stand-in for the phone's SMS billing service: the text message the game fills in before a
 * purchase. It holds the address and text; nothing is sent from here (see XConnection).
 */
import javax.wireless.messaging.TextMessage;

public final class XMessage implements TextMessage {
    private String address;
    private String text;

    public void setAddress(String address) {
        this.address = address;
    }

    public void setPayloadText(String text) {
        this.text = text;
    }
}
