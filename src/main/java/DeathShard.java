/*
 * Holds one particle's position, velocity, rotation, spin and remaining life; maxLife keeps the
 * starting life so it can be compared with life.
 */
import java.awt.Color;

class DeathShard {
    double x, y, vx, vy, angle;
    final double spin;
    int life;
    final int maxLife;
    final int size;
    final Color color;

    DeathShard(double x, double y, double vx, double vy, int size, int life, double angle, double spin, Color color) {
        this.x = x; this.y = y; this.vx = vx; this.vy = vy; this.size = size; this.life = life; this.maxLife = life;
        this.angle = angle; this.spin = spin; this.color = color;
    }
}
