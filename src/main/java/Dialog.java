import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Image;

/**
 * A resource pack: a folder on the class path (for example /co or /0) whose files are its
 * entries, named like "/var.s". Text entries are UTF-8.
 */
public final class Dialog {
    private String pack;

    public Dialog(String pack) {
        this.pack = pack;
    }

    /** 0 when the pack holds the entry, -1 when it does not. */
    public int indexOf(String entry) {
        InputStream in = open(entry);
        if (in == null) {
            return -1;
        }
        close(in);
        return 0;
    }

    /** The whole entry, or null when the pack does not hold it. */
    public byte[] getBytes(String entry) {
        InputStream in = open(entry);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            close(in);
        }
    }

    public String getText(String entry) {
        byte[] bytes = getBytes(entry);
        if (bytes == null) {
            return null;
        }
        try {
            return new String(bytes, "UTF-8");
        } catch (IOException e) {
            return new String(bytes);
        }
    }

    public Image getImage(String entry) {
        byte[] bytes = getBytes(entry);
        return bytes == null ? null : Image.createImage(bytes, 0, bytes.length);
    }

    public void release() {
        pack = null;
    }

    private InputStream open(String entry) {
        return pack == null ? null : getClass().getResourceAsStream(pack + entry);
    }

    private static void close(InputStream in) {
        try {
            in.close();
        } catch (IOException e) {
        }
    }
}
