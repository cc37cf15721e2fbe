import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A character on the map: the hero (kind 0), an NPC (kinds 1 to 19) or an enemy (kind 20 and
 * up). Its look, box, speed and starting stats come from the sprite data of the stage pack:
 * /spr.sps maps a kind to "image,width,height,boxX,boxY,boxW,boxH,offX,offY,speed,team,hp,mp,
 * attack,defense" (loadSpriteData). Positions are map pixels; facings 5 to 8 are the diagonals
 * 5 (-x,-y), 6 (+x,-y), 7 (-x,+y) and 8 (+x,+y), and 1 to 4 the axis steps that canMove tests.
 */
public final class Actor {

    /** Frames in one animation, and ticks a frame is shown. */
    private static final int FRAMES = 4;
    private static final int FRAME_TICKS = 2;
    /** Ticks an enemy waits after an attack before it may attack again. */
    private static final int ATTACK_PAUSE = 20;

    public int kind;
    public int id;
    public int team;
    public int x;
    public int y;
    public int width = 16;
    public int height = 24;
    public int boxOffsetX = 2;
    public int boxOffsetY = 12;
    public int boxWidth = 12;
    public int boxHeight = 12;
    public int offsetX;
    public int offsetY = 24;
    /** How far right of its x an actor stands for the up-left (5) swing that may reach it. */
    public int swingOffsetX = 32;
    public int screenX;
    public int screenY;
    public byte facing = 7;
    /** The axis steps (1 y+, 2 y-, 3 x+, 4 x-, as stepHero takes them) that make up the facing. */
    public int[] directions = {1, 4};
    public int speed = 2;
    public boolean moving;
    public int stepX;
    public int stepY;
    public int tick;
    public byte state;
    public int animation;
    public int frame;
    public int frameTick;
    public boolean ready = true;
    public int pose;
    public int hitFlash;
    public int attackCooldown;
    /** Gone from the map: dead, not drawn, not hit. */
    public boolean removed;
    /** Takes part in the fight: enemies chase only while active. */
    public boolean active;
    public int hp;
    public int maxHp = 1;
    public int mp;
    public int maxMp = 1;
    public int attack;
    public int defense;
    public int agility;
    public int exp;
    public int level = 1;
    public int nextLevelExp;
    public int gold;
    public int skillPoints;
    public String message;
    public byte weapon;
    private Image image;

    public Actor(int kind, int id) {
        this.kind = kind;
        this.id = id;
        String[] keys = GameCanvas.spriteDataKeys;
        String[] values = GameCanvas.spriteDataValues;
        for (int i = 0; keys != null && i < keys.length; i++) {
            if (String.valueOf(kind).equals(keys[i]) && values[i] != null) {
                readSpriteData(values[i]);
                break;
            }
        }
        active = kind >= 20;
        moving = kind >= 20;
        setDirection(7);
    }

    private void readSpriteData(String data) {
        String[] fields = new String[15];
        int start = 0;
        for (int i = 0; i < fields.length; i++) {
            int end = data.indexOf(',', start);
            fields[i] = (end < 0 ? data.substring(start) : data.substring(start, end)).trim();
            start = end + 1;
        }
        try {
            image = Image.createImage(fields[0]);
        } catch (Exception e) {
            image = null;
        }
        width = Integer.parseInt(fields[1]);
        height = Integer.parseInt(fields[2]);
        boxOffsetX = Integer.parseInt(fields[3]);
        boxOffsetY = Integer.parseInt(fields[4]);
        boxWidth = Integer.parseInt(fields[5]);
        boxHeight = Integer.parseInt(fields[6]);
        offsetX = Integer.parseInt(fields[7]);
        offsetY = Integer.parseInt(fields[8]);
        speed = Integer.parseInt(fields[9]);
        team = Integer.parseInt(fields[10]);
        hp = maxHp = Integer.parseInt(fields[11]);
        mp = maxMp = Math.max(1, Integer.parseInt(fields[12]));
        attack = Integer.parseInt(fields[13]);
        defense = Integer.parseInt(fields[14]);
    }

    /** The hero's stats at level 1. */
    public void init() {
        level = 1;
        hp = maxHp = 100;
        mp = maxMp = 50;
        attack = 20;
        defense = 70;
        agility = 0;
        exp = 0;
        gold = 100;
        skillPoints = 2;
        state = 0;
        removed = false;
    }

    public void equip(byte itemId) {
        weapon = itemId;
    }

    public boolean containsPoint(int px, int py) {
        int left = x + boxOffsetX;
        int top = y + boxOffsetY;
        return px >= left && px < left + boxWidth && py >= top && py < top + boxHeight;
    }

    public void setDirection(int direction) {
        facing = (byte) direction;
        switch (direction) {
            case 5: directions = new int[] {2, 4}; break;
            case 6: directions = new int[] {2, 3}; break;
            case 7: directions = new int[] {1, 4}; break;
            case 8: directions = new int[] {1, 3}; break;
            default: break;
        }
    }

    /** Faces the axis step that stepHero takes as step, in canMove's numbering (1 y-, 2 y+, 3 x-, 4 x+). */
    public void turnTo(int step) {
        facing = (byte) (step == 1 ? 2 : step == 2 ? 1 : step == 3 ? 4 : 3);
    }

    public void setState(byte newState) {
        state = newState;
        frame = 0;
        frameTick = 0;
        ready = false;
        if (newState == 2 && team != 1) {
            hitFlash = ATTACK_PAUSE;
        }
    }

    /** Moves on the map only; the camera has scrolled by the same step. */
    public void move(int step) {
        switch (step) {
            case 1: y += speed; break;
            case 2: y -= speed; break;
            case 3: x += speed << 1; break;
            case 4: x -= speed << 1; break;
        }
    }

    /** Moves on the map and on the screen, unless the screen position would leave the rectangle. */
    public void moveWithin(int step, int left, int top, int right, int bottom) {
        int oldX = x;
        int oldY = y;
        move(step);
        int sx = screenX + x - oldX;
        int sy = screenY + y - oldY;
        if (sx < left || sy < top || sx + width > right || sy + height > bottom) {
            x = oldX;
            y = oldY;
            return;
        }
        screenX = sx;
        screenY = sy;
    }

    public void resetPosition() {
        x = 0;
        y = 0;
        screenX = 0;
        screenY = 0;
    }

    /**
     * Draws the actor at its map position plus the camera offset, then steps its animation and
     * timers: an action (any state but 0) ends with its animation, a dead actor then leaves the map.
     */
    public void draw(Graphics g, int camX, int camY) {
        if (hitFlash <= 0 || (hitFlash & 1) == 0) {
            if (image != null) {
                g.drawImage(image, x + camX, y + camY, Graphics.TOP | Graphics.LEFT);
            } else {
                g.setColor(team == 1 ? 0x3060ff : kind >= 20 ? 0xe03030 : 0x30c030);
                g.fillRect(x + camX, y + camY, width, height);
            }
        }
        if (hitFlash > 0) {
            hitFlash--;
        }
        if (attackCooldown > 0) {
            attackCooldown--;
        }
        if (pose > 0) {
            pose--;
        }
        if (++frameTick < FRAME_TICKS) {
            return;
        }
        frameTick = 0;
        if (++frame < FRAMES) {
            return;
        }
        frame = 0;
        if (state == 6) {
            removed = true;
        } else if (state != 0) {
            state = 0;
        }
        ready = true;
    }
}
