/*
 * Stand-in for the phone's SMS billing service. There is no SMS service here, so opening the
 * connection fails and every purchase answers unpaid.
 */
import java.io.IOException;
import javax.wireless.messaging.MessageConnection;

public final class XConnection implements MessageConnection {

    public XConnection() throws IOException {
        throw new IOException("no SMS service");
    }

    public void close() {
    }
}
