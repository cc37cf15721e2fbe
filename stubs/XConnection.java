/*
 * Stand-in for the phone's SMS billing service. There is no SMS service here, so opening the
 * connection fails and every purchase answers unpaid.
 */
import java.io.IOException;
import javax.wireless.messaging.MessageConnection;

public final class XConnection implements MessageConnection {
    /** Stays false in the game; only a test sets it, to have the stand-in answer paid. */
    static boolean paidInTest;

    public XConnection() throws IOException {
        if (!paidInTest) {
            throw new IOException("no SMS service");
        }
    }

    public void close() {
    }
}
