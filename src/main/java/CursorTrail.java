/**
 * Plain mutable cursor trail particle; TransientVisualEffectSystem moves, damps and shrinks it
 * until its life runs out or it gets too small.
 */
class CursorTrail {
    /**
     * Fields are package-private and unsynchronized. The effect system changes them in place.
     */
    double x;
    double y;
    double vx;
    double vy;
    double size;
    int life;

    CursorTrail(double x, double y, double vx, double vy, double size, int life) {
        this.x = x;
        this.y = y;
        this.vx = vx;
        this.vy = vy;
        this.size = size;
        this.life = life;
    }
}
