import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Frames cut from one image stream. A plain PNG stream is one frame. Any other stream is a frame
 * table followed by the PNG the frames are cut from: a byte count, then count times
 * (short x, short y, short width, short height).
 */
public final class SpriteSheet {
    private Image[] frames;

    public SpriteSheet(int mode, InputStream in, int screenW, int screenH) throws IOException {
        if (in == null) {
            throw new IOException("no image stream");
        }
        DataInputStream data = new DataInputStream(new BufferedInputStream(in));
        data.mark(1);
        if (data.readUnsignedByte() == 0x89) {
            data.reset();
            frames = new Image[] {Image.createImage(data)};
            data.close();
            return;
        }
        data.reset();
        short[] table = new short[data.readUnsignedByte() * 4];
        for (int i = 0; i < table.length; i++) {
            table[i] = data.readShort();
        }
        Image atlas = Image.createImage(data);
        data.close();
        frames = new Image[table.length / 4];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = Image.createImage(atlas, table[i * 4], table[i * 4 + 1], table[i * 4 + 2], table[i * 4 + 3], Sprite.TRANS_NONE);
        }
    }

    public Image getFrame(int index) {
        return frames[index];
    }
}
