/**
 * One moving piece of a skill effect. x and y are the top-left of its frame box in map pixels;
 * it moves by dx, dy each advance and dies once its age passes maxAge.
 */
public final class Particle {
    public int x;
    public int y;
    public int dx;
    public int dy;
    public int age;
    public int maxAge;
    public boolean dead;

    public Particle(int x, int y, int dx, int dy, int maxAge) {
        this.x = x;
        this.y = y;
        this.dx = dx;
        this.dy = dy;
        this.maxAge = maxAge;
    }
}
