/*
 * Holds one colored particle's moving position, velocity and rotation angle plus its remaining
 * life. Size, spin, color and starting life are fixed at construction.
 */
import java.awt.Color;

class ClutterShard {
    double x, y;
    double vx, vy;
    final int size;
    int life;
    final int maxLife;
    double angle;
    final double spin;
    final Color color;

    ClutterShard(double x, double y, double vx, double vy, int size, int life, double angle, double spin, Color color) {
        this.x = x;
        this.y = y;
        this.vx = vx;
        this.vy = vy;
        this.size = size;
        this.life = life;
        // Keeps the starting life, which stays fixed while the mutable life field changes.
        this.maxLife = life;
        this.angle = angle;
        this.spin = spin;
        this.color = color;
    }
}
