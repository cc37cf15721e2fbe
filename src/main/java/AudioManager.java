import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sliding panel: a tip or hint (style 3, top-anchored text box that leaves after its time), a
 * banner (style 0, bottom-anchored text box with a picture, closed by the game), a menu (style 1,
 * top-anchored text box whose line highlightedLine is lit, closed by the game) or a menu panel
 * (style 2, the current screen drawn by GameCanvas.drawFilledPanel, closed by the game). It slides
 * from its start position to its target, a third of the way each update and at least its step.
 */
public final class AudioManager {
    public boolean finished;
    public Object content;
    public Image image;
    public int timer;
    public int highlightedLine;
    private Image[] images;
    private String[] lines;
    private int x;
    private int y;
    private int targetX;
    private int targetY;
    private int stepX;
    private int stepY;
    private int duration;
    private byte style;
    private int offsetY;

    public AudioManager(Image[] images, String[] lines, int x, int y, int targetX, int targetY, int stepX, int stepY, int duration, byte style) {
        this.images = images;
        this.lines = lines;
        this.content = lines;
        this.x = x;
        this.y = y;
        this.targetX = targetX;
        this.targetY = targetY;
        this.stepX = stepX;
        this.stepY = stepY;
        this.duration = duration;
        this.style = style;
    }

    public void setOffsetY(int offsetY) {
        this.offsetY = offsetY;
    }

    public void update() {
        if (finished) {
            return;
        }
        x = slide(x, targetX, stepX);
        y = slide(y, targetY, stepY);
        if (x == targetX && y == targetY && ++timer > duration && style == 3) {
            finished = true;
        }
    }

    private static int slide(int from, int to, int step) {
        int move = Math.max(Math.abs(to - from) / 3, Math.abs(step));
        if (move == 0 || Math.abs(to - from) <= move) {
            return to;
        }
        return to > from ? from + move : from - move;
    }

    public void draw(Graphics g) {
        if (finished) {
            return;
        }
        int w = GameCanvas.screenWidth;
        int h = GameCanvas.screenHeight;
        g.setClip(0, 0, w, h);
        if (style == 2) {
            ARPGMIDlet.canvas.drawFilledPanel(g, x, y + offsetY, w, h);
            g.setClip(0, 0, w, h);
            return;
        }
        int count = lines == null ? 0 : lines.length;
        int left = image != null ? image.getWidth() + 6 : 6;
        int boxHeight = Math.max(count * GameCanvas.lineHeight, image != null ? image.getHeight() : 0) + 8;
        int top = style == 0 ? y - boxHeight : y;
        g.setColor(0x2b2015);
        g.fillRect(x, top, w - 2 * Math.max(x, 0), boxHeight);
        g.setColor(0xd8c088);
        g.drawRect(x, top, w - 2 * Math.max(x, 0) - 1, boxHeight - 1);
        if (image != null) {
            g.drawImage(image, x + 3, top + 4, Graphics.TOP | Graphics.LEFT);
        } else if (images != null && images[0] != null) {
            g.drawImage(images[0], x + 2, top + 4, Graphics.TOP | Graphics.LEFT);
            left = images[0].getWidth() + 4;
        }
        g.setFont(GameCanvas.font);
        for (int i = 0; i < count; i++) {
            g.setColor(style == 1 && i == highlightedLine ? 0x00ff00 : 0xffffff);
            g.drawString(lines[i], x + left, top + 4 + i * GameCanvas.lineHeight, Graphics.TOP | Graphics.LEFT);
        }
    }
}
