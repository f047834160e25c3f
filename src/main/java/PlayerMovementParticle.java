/*
 * Mutable state of one movement particle: position, velocity, rotation and remaining life, with
 * shape, color and spin fixed at creation.
 */
import java.awt.Color;

class PlayerMovementParticle {
    double x;
    double y;
    double vx;
    double vy;
    double angle;
    final double spin;
    double size;
    int life;
    final int maxLife;
    final ShapeChoice shape;
    final Color color;

    PlayerMovementParticle(ShapeChoice shape, double x, double y, double vx, double vy, double size, int life, double angle, double spin, Color color) {
        this.shape = shape;
        this.x = x;
        this.y = y;
        this.vx = vx;
        this.vy = vy;
        this.size = size;
        this.life = life;
        // maxLife keeps the starting life as a reference for how much remains.
        this.maxLife = life;
        this.angle = angle;
        this.spin = spin;
        this.color = color;
    }
}
