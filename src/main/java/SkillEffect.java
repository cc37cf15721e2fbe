/*
 * Plays a skill's hit effect: a few particles placed around an origin, drawn from a horizontal
 * strip of frames, moved and aged over time, and tested for contact with actors. The constructor
 * stores the image and origin, then lays out particles for the kind, reading
 * GameCanvas.hero.facing for most kinds, and sizes one frame from the image. Each draw call picks
 * frames from step and then increments it, while advance moves and ages the live particles and,
 * once none are live, sets finished and drops the image. checkHits shares the particles and their
 * dead flags with both: a hit kills the particle, damages and may push the victim, and on a kill
 * can set quest flags.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SkillEffect {

    /**
     * Number of equal-width frames side by side in image: 4 for kinds 9, 10, 11 and 12, and 3 for
     * every other kind placeParticles lays out. The image width is divided by it to get
     * frameWidth.
     */
    public int frameCount;
    /**
     * Width of one frame, used as the clip width in draw, as the shift between frames in the
     * strip, and as the width of the hit box checkHits probes from each particle.
     */
    public int frameWidth;
    /**
     * The full image height, since all frames lie in one row; used as the clip height and the
     * hit-box height.
     */
    public int frameHeight;
    /**
     * Particle positions are offsets from this origin, so it has to be assigned before
     * placeParticles runs.
     */
    public int originX; // 横坐标
    public int originY; // 纵坐标
    /**
     * Counts draw calls, not advance calls: draw adds one after drawing, and its per-kind ladders
     * read it to decide which particle shows which frame. Once step passes the last rung of a
     * ladder, that kind draws nothing more.
     */
    public int step;// 动画计步器
    /**
     * Needed by placeParticles for the frame size and by draw for every frame; releaseImage sets
     * it to null when the effect finishes.
     */
    public Image image = null; // 图片变量
    /**
     * checkHits skips any actor whose id equals this, so the caster is not hit by its own effect.
     */
    public int ownerId;// 攻击者ID
    /**
     * Chooses the particle layout in placeParticles, the frame ladder in draw and the state set on
     * a surviving victim in checkHits; kinds 101 and up share one generic path in draw.
     */
    public int kind;// 攻击类型
    /**
     * Base damage before the victim's defense is subtracted in checkHits.
     */
    public int damage;// 法术伤害
    /**
     * Set by advance once a call starts with no live particle; after that checkHits returns at
     * once.
     */
    public boolean finished = false;
    /**
     * True has the game advance the particles each frame and makes kinds 101 and above pick a
     * strip frame from step. False keeps the particles still and draws the image at each one with
     * no frame offset.
     */
    public boolean animating;
    /**
     * Built by placeParticles with the kind's particle count. A particle's dead flag is set by
     * ageing in advance or by a hit in checkHits.
     */
    public Particle[] particles;

    /**
     * The image must already be loaded, because placeParticles reads its size to work out the frame
     * width.
     */
    public SkillEffect(Image image, int x, int y, int damage, int kind, int ownerId) {
        this.damage = damage;
        this.image = image;
        this.originX = x;
        this.originY = y;
        // Zero puts every ladder in draw at its first rung, where only particle 0 shows frame 0.
        this.step = 0;
        this.kind = kind;
        this.ownerId = ownerId;
        // Must be set before placeParticles, because kinds 101 and 102 turn it back off inside
        // that call.
        this.animating = true;
        // Runs last since it reads originX, originY and image, all assigned above, and fills
        // frameCount, frameWidth and frameHeight.
        placeParticles(kind);
    }

    /**
     * Lays out the particles for kind relative to the origin and sets frameCount, then derives the
     * frame size from the image. For the kinds that test GameCanvas.hero.facing, the layout
     * follows the facing at the moment of creation; later turns of the hero do not move it. The
     * facing tests cover the values 5 to 8.
     */
    private void placeParticles(int kind) {
        switch (kind) {
            case 0:
                // Three particles on a diagonal trail from the origin, its direction taken from
                // the facing.
                particles = new Particle[3];
                // Each further particle sits 20 pixels left and 10 lower; with origin (100, 50)
                // the trail is (100, 50), (80, 60), (60, 70).
                if (GameCanvas.hero.facing == 7) {
                    particles[0] = new Particle(originX, originY, 0, 0, 6);
                    particles[1] = new Particle(originX - 20, originY + 10, 0, 0, 6);
                    particles[2] = new Particle(originX - 40, originY + 20, 0, 0, 6);
                } else if (GameCanvas.hero.facing == 6) {
                    particles[0] = new Particle(originX, originY, 0, 0, 6);
                    particles[1] = new Particle(originX + 20, originY - 10, 0, 0, 6);
                    particles[2] = new Particle(originX + 40, originY - 20, 0, 0, 6);
                } else if (GameCanvas.hero.facing == 5) {
                    particles[0] = new Particle(originX, originY, 0, 0, 6);
                    particles[1] = new Particle(originX - 20, originY - 10, 0, 0, 6);
                    particles[2] = new Particle(originX - 40, originY - 20, 0, 0, 6);
                } else if (GameCanvas.hero.facing == 8) {
                    particles[0] = new Particle(originX, originY, 0, 0, 6);
                    particles[1] = new Particle(originX + 20, originY + 10, 0, 0, 6);
                    particles[2] = new Particle(originX + 40, originY + 20, 0, 0, 6);
                }

                // Three frames, so the ladder for this kind in draw runs each particle through
                // frames 0, 1 and 2.
                frameCount = 3;
                break;
            // A fixed group of four points with no facing test, at offsets (-20, -20), (10, 0),
            // (-20, 10) and (-50, 0) from the origin.
            case 1:
                particles = new Particle[4];
                particles[0] = new Particle(originX - 20, originY - 20, 0, 0, 6);
                particles[1] = new Particle(originX + 10, originY, 0, 0, 6);
                particles[2] = new Particle(originX - 20, originY + 10, 0, 0, 6);
                particles[3] = new Particle(originX - 50, originY, 0, 0, 6);
                frameCount = 3;
                break;
            case 2:
            case 8:
            case 11:
                // Facings 5, 6 and 7 give the same column of points rising up to 60 pixels above
                // the origin; facing 8 keeps the x offsets but puts each later point 20 pixels
                // less high.
                particles = new Particle[4];
                if (GameCanvas.hero.facing == 7) {
                    particles[0] = new Particle(originX, originY, 0, 15, 9);
                    particles[1] = new Particle(originX + 20, originY - 40, 0, 15, 9);
                    particles[2] = new Particle(originX + 10, originY - 60, 0, 15, 9);
                    particles[3] = new Particle(originX, originY - 50, 0, 15, 9);
                } else if (GameCanvas.hero.facing == 6) {
                    particles[0] = new Particle(originX, originY, 0, 15, 9);
                    particles[1] = new Particle(originX + 20, originY - 40, 0, 15, 9);
                    particles[2] = new Particle(originX + 10, originY - 60, 0, 15, 9);
                    particles[3] = new Particle(originX, originY - 50, 0, 15, 9);
                } else if (GameCanvas.hero.facing == 5) {
                    particles[0] = new Particle(originX, originY, 0, 15, 9);
                    particles[1] = new Particle(originX + 20, originY - 40, 0, 15, 9);
                    particles[2] = new Particle(originX + 10, originY - 60, 0, 15, 9);
                    particles[3] = new Particle(originX, originY - 50, 0, 15, 9);
                } else if (GameCanvas.hero.facing == 8) {
                    particles[0] = new Particle(originX, originY, 0, 15, 9);
                    particles[1] = new Particle(originX + 20, originY - 20, 0, 15, 9);
                    particles[2] = new Particle(originX + 10, originY - 40, 0, 15, 9);
                    particles[3] = new Particle(originX, originY - 30, 0, 15, 9);
                }
                frameCount = 3;
                // Kind 11 shares the layout but has a four-frame strip, so its frameWidth is a
                // quarter of the image width rather than a third.
                if (kind == 11) {
                    frameCount = 4;
                }
                break;
            case 9:
            case 10:
            case 12:
                // Same points as kinds 2, 8 and 11, but the fifth argument is 19 for facings 6 and
                // 7 and 9 for facings 5 and 8.
                particles = new Particle[4];
                if (GameCanvas.hero.facing == 7) {
                    particles[0] = new Particle(originX, originY, 0, 15, 19);
                    particles[1] = new Particle(originX + 20, originY - 40, 0, 15, 19);
                    particles[2] = new Particle(originX + 10, originY - 60, 0, 15, 19);
                    particles[3] = new Particle(originX, originY - 50, 0, 15, 19);
                } else if (GameCanvas.hero.facing == 6) {
                    particles[0] = new Particle(originX, originY, 0, 15, 19);
                    particles[1] = new Particle(originX + 20, originY - 40, 0, 15, 19);
                    particles[2] = new Particle(originX + 10, originY - 60, 0, 15, 19);
                    particles[3] = new Particle(originX, originY - 50, 0, 15, 19);
                } else if (GameCanvas.hero.facing == 5) {
                    particles[0] = new Particle(originX, originY, 0, 15, 9);
                    particles[1] = new Particle(originX + 20, originY - 40, 0, 15, 9);
                    particles[2] = new Particle(originX + 10, originY - 60, 0, 15, 9);
                    particles[3] = new Particle(originX, originY - 50, 0, 15, 9);
                } else if (GameCanvas.hero.facing == 8) {
                    particles[0] = new Particle(originX, originY, 0, 15, 9);
                    particles[1] = new Particle(originX + 20, originY - 20, 0, 15, 9);
                    particles[2] = new Particle(originX + 10, originY - 40, 0, 15, 9);
                    particles[3] = new Particle(originX, originY - 30, 0, 15, 9);
                }
                frameCount = 4;
                break;
            case 3:
                // Every facing from 5 to 8 gives the same single particle at the origin.
                particles = new Particle[1];
                if (GameCanvas.hero.facing == 7) {
                    particles[0] = new Particle(originX, originY, 0, 0, 6);
                } else if (GameCanvas.hero.facing == 6) {
                    particles[0] = new Particle(originX, originY, 0, 0, 6);
                } else if (GameCanvas.hero.facing == 5) {
                    particles[0] = new Particle(originX, originY, 0, 0, 6);
                } else if (GameCanvas.hero.facing == 8) {
                    particles[0] = new Particle(originX, originY, 0, 0, 6);
                }
                frameCount = 3;
                break;
            case 4:
                // The first two points of the kind 0 trail, in the same four directions.
                particles = new Particle[2];
                if (GameCanvas.hero.facing == 7) {
                    particles[0] = new Particle(originX, originY, 0, 0, 6);
                    particles[1] = new Particle(originX - 20, originY + 10, 0, 0, 6);
                } else if (GameCanvas.hero.facing == 6) {
                    particles[0] = new Particle(originX, originY, 0, 0, 6);
                    particles[1] = new Particle(originX + 20, originY - 10, 0, 0, 6);
                } else if (GameCanvas.hero.facing == 5) {
                    particles[0] = new Particle(originX, originY, 0, 0, 6);
                    particles[1] = new Particle(originX - 20, originY - 10, 0, 0, 6);
                } else if (GameCanvas.hero.facing == 8) {
                    particles[0] = new Particle(originX, originY, 0, 0, 6);
                    particles[1] = new Particle(originX + 20, originY + 10, 0, 0, 6);
                }
                frameCount = 3;
                break;
            case 5:
                // Same layout and arguments as kind 0.
                particles = new Particle[3];
                if (GameCanvas.hero.facing == 7) {
                    particles[0] = new Particle(originX, originY, 0, 0, 6);
                    particles[1] = new Particle(originX - 20, originY + 10, 0, 0, 6);
                    particles[2] = new Particle(originX - 40, originY + 20, 0, 0, 6);
                } else if (GameCanvas.hero.facing == 6) {
                    particles[0] = new Particle(originX, originY, 0, 0, 6);
                    particles[1] = new Particle(originX + 20, originY - 10, 0, 0, 6);
                    particles[2] = new Particle(originX + 40, originY - 20, 0, 0, 6);
                } else if (GameCanvas.hero.facing == 5) {
                    particles[0] = new Particle(originX, originY, 0, 0, 6);
                    particles[1] = new Particle(originX - 20, originY - 10, 0, 0, 6);
                    particles[2] = new Particle(originX - 40, originY - 20, 0, 0, 6);
                } else if (GameCanvas.hero.facing == 8) {
                    particles[0] = new Particle(originX, originY, 0, 0, 6);
                    particles[1] = new Particle(originX + 20, originY + 10, 0, 0, 6);
                    particles[2] = new Particle(originX + 40, originY + 20, 0, 0, 6);
                }
                frameCount = 3;
                break;
            case 6:
                // Same layout as kind 1.
                particles = new Particle[4];
                particles[0] = new Particle(originX - 20, originY - 20, 0, 0, 6);
                particles[1] = new Particle(originX + 10, originY, 0, 0, 6);
                particles[2] = new Particle(originX - 20, originY + 10, 0, 0, 6);
                particles[3] = new Particle(originX - 50, originY, 0, 0, 6);
                frameCount = 3;
                break;
            case 7:
                // Kind 0's trail with 9 in place of 6 as the last argument.
                particles = new Particle[3];
                if (GameCanvas.hero.facing == 7) {
                    particles[0] = new Particle(originX, originY, 0, 0, 9);
                    particles[1] = new Particle(originX - 20, originY + 10, 0, 0, 9);
                    particles[2] = new Particle(originX - 40, originY + 20, 0, 0, 9);
                } else if (GameCanvas.hero.facing == 6) {
                    particles[0] = new Particle(originX, originY, 0, 0, 9);
                    particles[1] = new Particle(originX + 20, originY - 10, 0, 0, 9);
                    particles[2] = new Particle(originX + 40, originY - 20, 0, 0, 9);
                } else if (GameCanvas.hero.facing == 5) {
                    particles[0] = new Particle(originX, originY, 0, 0, 9);
                    particles[1] = new Particle(originX - 20, originY - 10, 0, 0, 9);
                    particles[2] = new Particle(originX - 40, originY - 20, 0, 0, 9);
                } else if (GameCanvas.hero.facing == 8) {
                    particles[0] = new Particle(originX, originY, 0, 0, 9);
                    particles[1] = new Particle(originX + 20, originY + 10, 0, 0, 9);
                    particles[2] = new Particle(originX + 40, originY + 20, 0, 0, 9);
                }
                frameCount = 3;
                break;
            // These kinds skip the facing test and, unlike all kinds above, give nonzero third and
            // fourth arguments, with 30 as the fifth.
            case 101:
            case 102:
                // The case labels already limit kind to 101 or 102, so exactly one of these
                // branches runs.
                if (kind == 101) {
                    particles = new Particle[3];
                    particles[0] = new Particle(originX, originY, 4, -2, 30);
                    particles[1] = new Particle(originX - 6, originY - 3, 4, -4, 30);
                    particles[2] = new Particle(originX + 1, originY + 4, -5, -4, 30);
                    frameCount = 3;
                } else if (kind == 102) {
                    particles = new Particle[4];
                    particles[0] = new Particle(originX, originY, 4, -2, 30);
                    particles[1] = new Particle(originX - 6, originY - 3, 4, -4, 30);
                    particles[2] = new Particle(originX + 1, originY + 4, -2, -4, 30);
                    particles[3] = new Particle(originX + 2, originY + 7, 8, 5, 30);
                    frameCount = 3;
                }
                // These kinds wait, unanimated, until the hero comes near; meanwhile draw shows
                // the image at each particle with no frame offset.
                this.animating = false;
                break;
        }
        // Frames sit side by side, so integer division gives one frame's width: a 96-pixel strip
        // of 3 frames gives 32, and a 100-pixel strip gives 33 with one pixel unused. kind must be
        // one of the listed cases; any other leaves frameCount at 0, and this division then throws
        // ArithmeticException.
        frameWidth = image.getWidth() / frameCount;
        frameHeight = image.getHeight();
    }

    /**
     * Shows each frame by clipping to a frameWidth by frameHeight box at the particle and drawing
     * the whole strip shifted left by frameWidth times the frame number; with 32-pixel frames,
     * frame 2 draws the strip 64 pixels left of the particle. xOffset and yOffset are added to
     * every position, shifting the whole effect. The clip is left at the last box when the method
     * returns, so later drawing with g needs its own setClip.
     */
    public final void draw(Graphics g, int xOffset, int yOffset) {
        // 帧图横向排列，用裁剪区按步数取出每个粒子当前的帧
        for (int i = 0; i < particles.length; i++) {
            if (particles[i].dead) {
                continue;
            }
            // Four-particle cascade: at step s particle p shows frame s - p while that is 0 to 2.
            // For example step 3 shows particle 1 at frame 2, particle 2 at frame 1 and particle 3
            // at frame 0; particle 3 shows its last frame at step 5, and from step 6 nothing is
            // drawn.
            if (kind == 6 || kind == 1 || kind == 9 || kind == 10 || kind == 12) {
                if (step < 1) {
                    g.setClip(particles[0].x + xOffset, particles[0].y + yOffset, frameWidth, frameHeight);
                    // At step 0 only particle 0 shows, at frame 0, so the strip is drawn without a
                    // left shift.
                    g.drawImage(image, (particles[0].x + xOffset), (particles[0].y + yOffset), Graphics.LEFT | Graphics.TOP);
                } else if (step < 2) {
                    // 1 2
                    g.setClip(particles[0].x + xOffset, particles[0].y + yOffset, frameWidth, frameHeight);
                    // Shifting the strip one frame width left moves particle 0 to frame 1 while
                    // particle 1 starts at frame 0.
                    g.drawImage(image, (particles[0].x + xOffset - frameWidth * 1), (particles[0].y + yOffset), Graphics.LEFT | Graphics.TOP);
                    g.setClip(particles[1].x + xOffset, particles[1].y + yOffset, frameWidth, frameHeight);
                    g.drawImage(image, (particles[1].x + xOffset), (particles[1].y + yOffset), Graphics.LEFT | Graphics.TOP);
                } else if (step < 3) {
                    // 1 2 3
                    g.setClip(particles[0].x + xOffset, particles[0].y + yOffset, frameWidth, frameHeight);
                    g.drawImage(image, (particles[0].x + xOffset - frameWidth * 2), (particles[0].y + yOffset), Graphics.LEFT | Graphics.TOP);
                    g.setClip(particles[1].x + xOffset, particles[1].y + yOffset, frameWidth, frameHeight);
                    g.drawImage(image, (particles[1].x + xOffset - frameWidth * 1), (particles[1].y + yOffset), Graphics.LEFT | Graphics.TOP);
                    g.setClip(particles[2].x + xOffset, particles[2].y + yOffset, frameWidth, frameHeight);
                    g.drawImage(image, (particles[2].x + xOffset), (particles[2].y + yOffset), Graphics.LEFT | Graphics.TOP);
                } else if (step < 4) {
                    // 2 3 4
                    g.setClip(particles[1].x + xOffset, particles[1].y + yOffset, frameWidth, frameHeight);
                    g.drawImage(image, (particles[1].x + xOffset - frameWidth * 2), (particles[1].y + yOffset), Graphics.LEFT | Graphics.TOP);
                    g.setClip(particles[2].x + xOffset, particles[2].y + yOffset, frameWidth, frameHeight);
                    g.drawImage(image, (particles[2].x + xOffset - frameWidth * 1), (particles[2].y + yOffset), Graphics.LEFT | Graphics.TOP);
                    g.setClip(particles[3].x + xOffset, particles[3].y + yOffset, frameWidth, frameHeight);
                    g.drawImage(image, (particles[3].x + xOffset), (particles[3].y + yOffset), Graphics.LEFT | Graphics.TOP);
                } else if (step < 5) {
                    // 3 4
                    g.setClip(particles[2].x + xOffset, particles[2].y + yOffset, frameWidth, frameHeight);
                    g.drawImage(image, (particles[2].x + xOffset - frameWidth * 2), (particles[2].y + yOffset), Graphics.LEFT | Graphics.TOP);
                    g.setClip(particles[3].x + xOffset, particles[3].y + yOffset, frameWidth, frameHeight);
                    g.drawImage(image, (particles[3].x + xOffset - frameWidth * 1), (particles[3].y + yOffset), Graphics.LEFT | Graphics.TOP);
                } else if (step < 6) {
                    // 4
                    g.setClip(particles[3].x + xOffset, particles[3].y + yOffset, frameWidth, frameHeight);
                    g.drawImage(image, (particles[3].x + xOffset - frameWidth * 2), (particles[3].y + yOffset), Graphics.LEFT | Graphics.TOP);
                }
            } else if (kind == 0) {
                // The same cascade over three particles: particle 2 shows its last frame at step
                // 4, and from step 5 nothing is drawn.
                if (step < 1) {
                    g.setClip(particles[0].x + xOffset, particles[0].y + yOffset, frameWidth, frameHeight);
                    g.drawImage(image, (particles[0].x + xOffset), (particles[0].y + yOffset), Graphics.LEFT | Graphics.TOP);
                } else if (step < 2) {
                    // 1 2
                    g.setClip(particles[0].x + xOffset, particles[0].y + yOffset, frameWidth, frameHeight);
                    g.drawImage(image, (particles[0].x + xOffset - frameWidth * 1), (particles[0].y + yOffset), Graphics.LEFT | Graphics.TOP);
                    g.setClip(particles[1].x + xOffset, particles[1].y + yOffset, frameWidth, frameHeight);
                    g.drawImage(image, (particles[1].x + xOffset), (particles[1].y + yOffset), Graphics.LEFT | Graphics.TOP);
                } else if (step < 3) {
                    // 1 2 3
                    g.setClip(particles[0].x + xOffset, particles[0].y + yOffset, frameWidth, frameHeight);
                    g.drawImage(image, (particles[0].x + xOffset - frameWidth * 2), (particles[0].y + yOffset), Graphics.LEFT | Graphics.TOP);
                    g.setClip(particles[1].x + xOffset, particles[1].y + yOffset, frameWidth, frameHeight);
                    g.drawImage(image, (particles[1].x + xOffset - frameWidth * 1), (particles[1].y + yOffset), Graphics.LEFT | Graphics.TOP);
                    g.setClip(particles[2].x + xOffset, particles[2].y + yOffset, frameWidth, frameHeight);
                    g.drawImage(image, (particles[2].x + xOffset), (particles[2].y + yOffset), Graphics.LEFT | Graphics.TOP);
                } else if (step < 4) {
                    // 2 3
                    g.setClip(particles[1].x + xOffset, particles[1].y + yOffset, frameWidth, frameHeight);
                    g.drawImage(image, (particles[1].x + xOffset - frameWidth * 2), (particles[1].y + yOffset), Graphics.LEFT | Graphics.TOP);
                    g.setClip(particles[2].x + xOffset, particles[2].y + yOffset, frameWidth, frameHeight);
                    g.drawImage(image, (particles[2].x + xOffset - frameWidth * 1), (particles[2].y + yOffset), Graphics.LEFT | Graphics.TOP);
                } else if (step < 5) {
                    // 3
                    g.setClip(particles[2].x + xOffset, particles[2].y + yOffset, frameWidth, frameHeight);
                    g.drawImage(image, (particles[2].x + xOffset - frameWidth * 2), (particles[2].y + yOffset), Graphics.LEFT | Graphics.TOP);
                }
            } else if (kind == 3) {
                // A single particle shows frames 0, 1 and 2 at steps 0, 1 and 2, then nothing.
                if (step < 1) {
                    g.setClip(particles[0].x + xOffset, particles[0].y + yOffset, frameWidth, frameHeight);
                    g.drawImage(image, (particles[0].x + xOffset), (particles[0].y + yOffset), Graphics.LEFT | Graphics.TOP);
                } else if (step < 2) {
                    g.setClip(particles[0].x + xOffset, particles[0].y + yOffset, frameWidth, frameHeight);
                    g.drawImage(image, (particles[0].x + xOffset - frameWidth * 1), (particles[0].y + yOffset), Graphics.LEFT | Graphics.TOP);
                } else if (step < 3) {
                    g.setClip(particles[0].x + xOffset, particles[0].y + yOffset, frameWidth, frameHeight);
                    g.drawImage(image, (particles[0].x + xOffset - frameWidth * 2), (particles[0].y + yOffset), Graphics.LEFT | Graphics.TOP);
                }
            } else if (kind == 4) {
                // Two-particle cascade: particle 1 shows its last frame at step 3, and from step 4
                // nothing is drawn.
                if (step < 1) {
                    g.setClip(particles[0].x + xOffset, particles[0].y + yOffset, frameWidth, frameHeight);
                    g.drawImage(image, (particles[0].x + xOffset), (particles[0].y + yOffset), Graphics.LEFT | Graphics.TOP);
                } else if (step < 2) {
                    // 1 2
                    g.setClip(particles[0].x + xOffset, particles[0].y + yOffset, frameWidth, frameHeight);
                    g.drawImage(image, (particles[0].x + xOffset - frameWidth * 1), (particles[0].y + yOffset), Graphics.LEFT | Graphics.TOP);
                    g.setClip(particles[1].x + xOffset, particles[1].y + yOffset, frameWidth, frameHeight);
                    g.drawImage(image, (particles[1].x + xOffset), (particles[1].y + yOffset), Graphics.LEFT | Graphics.TOP);
                } else if (step < 3) {
                    // 1 2
                    g.setClip(particles[0].x + xOffset, particles[0].y + yOffset, frameWidth, frameHeight);
                    g.drawImage(image, (particles[0].x + xOffset - frameWidth * 2), (particles[0].y + yOffset), Graphics.LEFT | Graphics.TOP);
                    g.setClip(particles[1].x + xOffset, particles[1].y + yOffset, frameWidth, frameHeight);
                    g.drawImage(image, (particles[1].x + xOffset - frameWidth * 1), (particles[1].y + yOffset), Graphics.LEFT | Graphics.TOP);
                } else if (step < 4) {
                    // 2
                    g.setClip(particles[1].x + xOffset, particles[1].y + yOffset, frameWidth, frameHeight);
                    g.drawImage(image, (particles[1].x + xOffset - frameWidth * 2), (particles[1].y + yOffset), Graphics.LEFT | Graphics.TOP);
                }
            } else if (kind == 5) {
                // Drawn exactly like kind 0, step for step.
                if (step < 1) {
                    g.setClip(particles[0].x + xOffset, particles[0].y + yOffset, frameWidth, frameHeight);
                    g.drawImage(image, (particles[0].x + xOffset), (particles[0].y + yOffset), Graphics.LEFT | Graphics.TOP);
                } else if (step < 2) {
                    // 1 2
                    g.setClip(particles[0].x + xOffset, particles[0].y + yOffset, frameWidth, frameHeight);
                    g.drawImage(image, (particles[0].x + xOffset - frameWidth * 1), (particles[0].y + yOffset), Graphics.LEFT | Graphics.TOP);
                    g.setClip(particles[1].x + xOffset, particles[1].y + yOffset, frameWidth, frameHeight);
                    g.drawImage(image, (particles[1].x + xOffset), (particles[1].y + yOffset), Graphics.LEFT | Graphics.TOP);
                } else if (step < 3) {
                    // 1 2 3
                    g.setClip(particles[0].x + xOffset, particles[0].y + yOffset, frameWidth, frameHeight);
                    g.drawImage(image, (particles[0].x + xOffset - frameWidth * 2), (particles[0].y + yOffset), Graphics.LEFT | Graphics.TOP);
                    g.setClip(particles[1].x + xOffset, particles[1].y + yOffset, frameWidth, frameHeight);
                    g.drawImage(image, (particles[1].x + xOffset - frameWidth * 1), (particles[1].y + yOffset), Graphics.LEFT | Graphics.TOP);
                    g.setClip(particles[2].x + xOffset, particles[2].y + yOffset, frameWidth, frameHeight);
                    g.drawImage(image, (particles[2].x + xOffset), (particles[2].y + yOffset), Graphics.LEFT | Graphics.TOP);
                } else if (step < 4) {
                    // 2 3
                    g.setClip(particles[1].x + xOffset, particles[1].y + yOffset, frameWidth, frameHeight);
                    g.drawImage(image, (particles[1].x + xOffset - frameWidth * 2), (particles[1].y + yOffset), Graphics.LEFT | Graphics.TOP);
                    g.setClip(particles[2].x + xOffset, particles[2].y + yOffset, frameWidth, frameHeight);
                    g.drawImage(image, (particles[2].x + xOffset - frameWidth * 1), (particles[2].y + yOffset), Graphics.LEFT | Graphics.TOP);
                } else if (step < 5) {
                    // 3
                    g.setClip(particles[2].x + xOffset, particles[2].y + yOffset, frameWidth, frameHeight);
                    g.drawImage(image, (particles[2].x + xOffset - frameWidth * 2), (particles[2].y + yOffset), Graphics.LEFT | Graphics.TOP);
                }
            } else if (kind == 7) {
                // Runs the three-particle cascade twice. Step 3 sets particle 0 back to frame 1,
                // particle 1 to frame 0 and particle 2 to frame 1; from step 4 particle p shows
                // frame s - 2 - p, so step 4 shows frames 2, 1 and 0, and step 6 shows only
                // particle 2 at frame 2.
                if (step < 1) {
                    g.setClip(particles[0].x + xOffset, particles[0].y + yOffset, frameWidth, frameHeight);
                    g.drawImage(image, (particles[0].x + xOffset), (particles[0].y + yOffset), Graphics.LEFT | Graphics.TOP);
                } else if (step < 2) {
                    // 1 2
                    g.setClip(particles[0].x + xOffset, particles[0].y + yOffset, frameWidth, frameHeight);
                    g.drawImage(image, (particles[0].x + xOffset - frameWidth * 1), (particles[0].y + yOffset), Graphics.LEFT | Graphics.TOP);
                    g.setClip(particles[1].x + xOffset, particles[1].y + yOffset, frameWidth, frameHeight);
                    g.drawImage(image, (particles[1].x + xOffset), (particles[1].y + yOffset), Graphics.LEFT | Graphics.TOP);
                } else if (step < 3) {
                    // 1 2 3
                    g.setClip(particles[0].x + xOffset, particles[0].y + yOffset, frameWidth, frameHeight);
                    g.drawImage(image, (particles[0].x + xOffset - frameWidth * 2), (particles[0].y + yOffset), Graphics.LEFT | Graphics.TOP);
                    g.setClip(particles[1].x + xOffset, particles[1].y + yOffset, frameWidth, frameHeight);
                    g.drawImage(image, (particles[1].x + xOffset - frameWidth * 1), (particles[1].y + yOffset), Graphics.LEFT | Graphics.TOP);
                    g.setClip(particles[2].x + xOffset, particles[2].y + yOffset, frameWidth, frameHeight);
                    g.drawImage(image, (particles[2].x + xOffset), (particles[2].y + yOffset), Graphics.LEFT | Graphics.TOP);
                } else if (step < 4) {
                    g.setClip(particles[0].x + xOffset, particles[0].y + yOffset, frameWidth, frameHeight);
                    g.drawImage(image, (particles[0].x + xOffset - frameWidth * 1), (particles[0].y + yOffset), Graphics.LEFT | Graphics.TOP);
                    g.setClip(particles[1].x + xOffset, particles[1].y + yOffset, frameWidth, frameHeight);
                    g.drawImage(image, (particles[1].x + xOffset), (particles[1].y + yOffset), Graphics.LEFT | Graphics.TOP);

                    g.setClip(particles[2].x + xOffset, particles[2].y + yOffset, frameWidth, frameHeight);
                    g.drawImage(image, (particles[2].x + xOffset - frameWidth * 1), (particles[2].y + yOffset), Graphics.LEFT | Graphics.TOP);
                } else if (step < 5) {
                    g.setClip(particles[0].x + xOffset, particles[0].y + yOffset, frameWidth, frameHeight);
                    g.drawImage(image, (particles[0].x + xOffset - frameWidth * 2), (particles[0].y + yOffset), Graphics.LEFT | Graphics.TOP);
                    g.setClip(particles[1].x + xOffset, particles[1].y + yOffset, frameWidth, frameHeight);
                    g.drawImage(image, (particles[1].x + xOffset - frameWidth * 1), (particles[1].y + yOffset), Graphics.LEFT | Graphics.TOP);

                    g.setClip(particles[2].x + xOffset, particles[2].y + yOffset, frameWidth, frameHeight);
                    g.drawImage(image, (particles[2].x + xOffset), (particles[2].y + yOffset), Graphics.LEFT | Graphics.TOP);
                } else if (step < 6) {
                    g.setClip(particles[1].x + xOffset, particles[1].y + yOffset, frameWidth, frameHeight);
                    g.drawImage(image, (particles[1].x + xOffset - frameWidth * 2), (particles[1].y + yOffset), Graphics.LEFT | Graphics.TOP);

                    g.setClip(particles[2].x + xOffset, particles[2].y + yOffset, frameWidth, frameHeight);
                    g.drawImage(image, (particles[2].x + xOffset - frameWidth * 1), (particles[2].y + yOffset), Graphics.LEFT | Graphics.TOP);
                } else if (step < 7) {
                    g.setClip(particles[2].x + xOffset, particles[2].y + yOffset, frameWidth, frameHeight);
                    g.drawImage(image, (particles[2].x + xOffset - frameWidth * 2), (particles[2].y + yOffset), Graphics.LEFT | Graphics.TOP);
                }
            } else if (kind == 8 || kind == 2 || kind == 11) {
                // A slower cascade over all four particles lasting nine steps: particle 0 holds
                // frame 0 for steps 0 and 1 and frame 1 for steps 2 and 3, particle 3 first shows
                // at step 5, holds frame 1 for steps 6 and 7 and shows frame 2 at step 8. From
                // step 9 nothing is drawn.
                if (step < 2) {
                    g.setClip(particles[0].x + xOffset, particles[0].y + yOffset, frameWidth, frameHeight);
                    g.drawImage(image, (particles[0].x + xOffset), (particles[0].y + yOffset), Graphics.LEFT | Graphics.TOP);
                } else if (step < 4) {
                    // 1 2
                    g.setClip(particles[0].x + xOffset, particles[0].y + yOffset, frameWidth, frameHeight);
                    g.drawImage(image, (particles[0].x + xOffset - frameWidth * 1), (particles[0].y + yOffset), Graphics.LEFT | Graphics.TOP);
                    g.setClip(particles[1].x + xOffset, particles[1].y + yOffset, frameWidth, frameHeight);
                    g.drawImage(image, (particles[1].x + xOffset), (particles[1].y + yOffset), Graphics.LEFT | Graphics.TOP);
                } else if (step < 5) {
                    // 1 2 3
                    g.setClip(particles[0].x + xOffset, particles[0].y + yOffset, frameWidth, frameHeight);
                    g.drawImage(image, (particles[0].x + xOffset - frameWidth * 2), (particles[0].y + yOffset), Graphics.LEFT | Graphics.TOP);
                    g.setClip(particles[1].x + xOffset, particles[1].y + yOffset, frameWidth, frameHeight);
                    g.drawImage(image, (particles[1].x + xOffset - frameWidth * 1), (particles[1].y + yOffset), Graphics.LEFT | Graphics.TOP);
                    g.setClip(particles[2].x + xOffset, particles[2].y + yOffset, frameWidth, frameHeight);
                    g.drawImage(image, (particles[2].x + xOffset), (particles[2].y + yOffset), Graphics.LEFT | Graphics.TOP);
                } else if (step < 6) {
                    g.setClip(particles[1].x + xOffset, particles[1].y + yOffset, frameWidth, frameHeight);
                    g.drawImage(image, (particles[1].x + xOffset - frameWidth * 1), (particles[1].y + yOffset), Graphics.LEFT | Graphics.TOP);
                    g.setClip(particles[2].x + xOffset, particles[2].y + yOffset, frameWidth, frameHeight);
                    g.drawImage(image, (particles[2].x + xOffset - frameWidth), (particles[2].y + yOffset), Graphics.LEFT | Graphics.TOP);
                    g.setClip(particles[3].x + xOffset, particles[3].y + yOffset, frameWidth, frameHeight);
                    g.drawImage(image, (particles[3].x + xOffset), (particles[3].y + yOffset), Graphics.LEFT | Graphics.TOP);
                } else if (step < 7) {
                    g.setClip(particles[1].x + xOffset, particles[1].y + yOffset, frameWidth, frameHeight);
                    g.drawImage(image, (particles[1].x + xOffset - frameWidth * 2), (particles[1].y + yOffset), Graphics.LEFT | Graphics.TOP);
                    g.setClip(particles[2].x + xOffset, particles[2].y + yOffset, frameWidth, frameHeight);
                    g.drawImage(image, (particles[2].x + xOffset - frameWidth), (particles[2].y + yOffset), Graphics.LEFT | Graphics.TOP);
                    g.setClip(particles[3].x + xOffset, particles[3].y + yOffset, frameWidth, frameHeight);
                    g.drawImage(image, (particles[3].x + xOffset - frameWidth), (particles[3].y + yOffset), Graphics.LEFT | Graphics.TOP);
                } else if (step < 8) {
                    g.setClip(particles[2].x + xOffset, particles[2].y + yOffset, frameWidth, frameHeight);
                    g.drawImage(image, (particles[2].x + xOffset - frameWidth * 2), (particles[2].y + yOffset), Graphics.LEFT | Graphics.TOP);

                    g.setClip(particles[3].x + xOffset, particles[3].y + yOffset, frameWidth, frameHeight);
                    g.drawImage(image, (particles[3].x + xOffset - frameWidth), (particles[3].y + yOffset), Graphics.LEFT | Graphics.TOP);
                } else if (step < 9) {
                    g.setClip(particles[3].x + xOffset, particles[3].y + yOffset, frameWidth, frameHeight);
                    g.drawImage(image, (particles[3].x + xOffset - frameWidth * 2), (particles[3].y + yOffset), Graphics.LEFT | Graphics.TOP);
                }
            } else if (kind >= 101) {
                // While animating, the frame is step modulo frameCount, so it loops for as long as
                // draw is called: with 3 frames, step 7 gives frame 1 and the strip shifts one
                // frame width left.
                g.setClip(particles[i].x + xOffset, particles[i].y + yOffset, frameWidth, frameHeight);
                if (!animating) {
                    g.drawImage(image, (particles[i].x + xOffset), (particles[i].y + yOffset), Graphics.LEFT | Graphics.TOP);
                } else {
                    g.drawImage(image, (particles[i].x + xOffset - frameWidth * (step % frameCount)), (particles[i].y + yOffset), Graphics.LEFT | Graphics.TOP);
                }
            }
        }
        // Incremented once per call for every kind, even when all particles are dead, so each
        // ladder above is timed by draw calls alone.
        step++;
    }

    /**
     * 动画计步
     */
    public final void advance() {
        // Counts particles that were live when this call began. The count is bumped after the age
        // test, so a particle that dies in this call still counts: with maxAge 6, the call that
        // raises age to 7 marks it dead yet keeps the effect running, and the next call finds
        // nothing live and finishes it.
        int liveCount = 0;
        for (int i = 0; i < particles.length; i++) {
            if (particles[i].dead) {
                continue;
            }
            // Moving comes before the age test, so a particle takes its last step on the call that
            // kills it.
            particles[i].x += particles[i].dx;
            particles[i].y += particles[i].dy;
            particles[i].age++;
            if (particles[i].age > particles[i].maxAge) {
                particles[i].dead = true;
            }
            liveCount++;
        }
        // Particles killed by hits in checkHits are skipped above too, so an effect whose
        // particles have all hit finishes on the next call.
        if (liveCount == 0) {
            finished = true;
            // After this image is null, and draw needs it for every frame, so callers have to
            // check finished before drawing.
            releaseImage();
        }
    }

    /**
     * 适时释放动画图像的内存
     */
    private void releaseImage() {
        // Dropping the reference lets the garbage collector reclaim the strip once nothing else
        // holds it; System.gc only asks the VM to run a collection.
        image = null;
        finished = true;
        System.gc();
    }

    /**
     * 该法术碰撞检测
     *
     * @param victim Actor 待碰撞角色
     */
    public final void checkHits(Actor victim) {
        // A finished effect has no live particle and no image, so it can hit nothing.
        if (finished) {
            return;
        }
        // At most one particle hits per call: the first one touching the victim ends the loop
        // through one of the breaks below, so one call damages a victim at most once.
        for (int i = 0; i < particles.length; i++) {
            // A particle that has hit or aged out hits nothing more.
            if (particles[i].dead) {
                continue;
            }
            int x = particles[i].x;
            int y = particles[i].y;
            // Skips the caster, so its own effect cannot hit it.
            if (ownerId != victim.id) {
                // Five probe points on the particle's frame box are tested against the victim: top
                // centre, left middle, right middle, bottom centre and centre, any one inside
                // counting as a hit. With a 32 by 24 frame at (100, 50) they are (116, 50), (100,
                // 62), (132, 62), (116, 74) and (116, 62).
                if (victim.containsPoint(x + frameWidth / 2, y)
                        || victim.containsPoint(x, y + frameHeight / 2)
                        || victim.containsPoint(x + frameWidth, y + frameHeight / 2)
                        || victim.containsPoint(x + frameWidth / 2, y + frameHeight)
                        || victim.containsPoint(x + frameWidth / 2, y + frameHeight / 2)) {
                    // The particle is spent on contact with any actor but the caster, even one
                    // below kind 20 that takes no damage.
                    particles[i].dead = true;
                    // Only actors of kind 20 or more take damage, get pushed and can die.
                    if (victim.kind >= 20) {
                        // Example: damage 60 against defense 25 removes 35 hp.
                        int hpLoss = damage - victim.defense;
                        if (hpLoss <= 0) // 没打破防御
                        {
                            // The unsigned shift clears the sign bit, so the random part is always
                            // 0 to 9. A hit that fails to beat defence still deals 10 to 19 damage.
                            // Example: damage 40 against defence 55 gives 10 plus that part.
                            hpLoss = (GameCanvas.random.nextInt() >>> 1) % 10 + 10;
                        }
                        // hp may drop below zero here; the death check below clamps it.
                        victim.hp -= hpLoss;
                        // Pushing happens only while the victim lies wholly inside the map, whose
                        // size is mapCols by mapRows tiles of 16 pixels, less a 16-pixel margin at
                        // right and bottom; with 40 columns the victim's right edge must stay
                        // below 624.
                        if (victim.x > 0 && victim.x + victim.width < ARPGMIDlet.canvas.mapCols * 16 - 16
                                && victim.y > 0 && victim.y + victim.height < ARPGMIDlet.canvas.mapRows * 16 - 16) {
                            // The victim moves by the particle's dx and dy, and the move is undone
                            // when canMove rejects the new position.
                            victim.x += particles[i].dx;
                            victim.y += particles[i].dy;
                            if (!ARPGMIDlet.canvas.canMove(victim)) {
                                victim.x -= particles[i].dx;
                                victim.y -= particles[i].dy;
                            }
                        }
                        // A drop to zero or below kills.
                        if (victim.hp <= 0) {
                            // Clamped so no negative hp is kept after death.
                            victim.hp = 0;
                            victim.setState((byte) 6);
                            ARPGMIDlet.canvas.giveKillReward(victim);
                            // The quest steps must happen in order: flag 0 is set by kind 22, and
                            // then kind 25 sets flag 1. Each step also checks
                            // GameCanvas.heroes[2].value, so a kill at the wrong stage gives the
                            // reward but does not advance the quest.
                            if ((victim.kind == 22) && (GameCanvas.questFlags[0] == 0) && (GameCanvas.heroes[2].value == 4)) {
                                GameCanvas.questFlags[0] = 1;
                                GameCanvas.showTip(7);
                                break;
                            } else if ((victim.kind == 25) && (GameCanvas.questFlags[0] == 1) && (GameCanvas.questFlags[1] == 0) && (GameCanvas.heroes[2].value == 11)) {
                                GameCanvas.questFlags[1] = 1;
                                GameCanvas.showTip(9);
                                break;
                            } else if ((victim.kind == 26) && (GameCanvas.questFlags[3] == 1) && (GameCanvas.questFlags[4] == 0) && (GameCanvas.heroes[2].value == 12)) {
                                // This step needs questFlags[3] to be 1 already, and questFlags[4]
                                // and heroes[2].value 12; it also sets task text 5. As in the
                                // steps above, the test on the flag being still 0 makes it fire
                                // once.
                                GameCanvas.questFlags[4] = 1;
                                GameCanvas.showTip(11);
                                GameCanvas.setTaskText(5);
                                break;
                            }
                        } else // 仍然存活，以下设置其被击后的状态
                        {
                            // A surviving victim has its attack cooldown reset to 0 and its state
                            // picked by the effect's kind: 6, 7, 8 and 10 give state 4; 0, 1, 2
                            // and 11 give state 1; 3, 4, 5, 9 and 12 give state 3. Kinds 101 and
                            // up match none, so the victim keeps its state.
                            victim.attackCooldown = 0;
                            if ((kind > 5 && kind < 9) || kind == 10) {
                                victim.setState((byte) 4);
                            } else if ((kind >= 0 && kind < 3) || kind == 11) {
                                victim.setState((byte) 1);
                            } else if ((kind > 2 && kind < 6) || kind == 9) {
                                victim.setState((byte) 3);
                            } else if (kind == 12) {
                                victim.setState((byte) 3);
                            }
                        }
                    }
                    // Ends the loop after the first particle that touches the victim, including a
                    // touch on an actor below kind 20 that took no damage.
                    break;
                }
            }
        }
    }
}
