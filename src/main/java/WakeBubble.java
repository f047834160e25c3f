/*
 * Mutable particle state holding position, velocity, radius, remaining life, colour and a homing
 * flag; maxLife keeps the starting life while life is free to change.
 */
import java.awt.Color;

class WakeBubble {
    double x, y, vx, vy;
    double radius;
    int life;
    final int maxLife;
    final Color color;
    final boolean homesToPlayer;

    WakeBubble(double x, double y, double vx, double vy, double radius,
               int life, Color color) {
        // The seven-argument form leaves homesToPlayer false.
        this(x, y, vx, vy, radius, life, color, false);
    }

    WakeBubble(double x, double y, double vx, double vy, double radius,
               int life, Color color, boolean homesToPlayer) {
        this.x = x;
        this.y = y;
        this.vx = vx;
        this.vy = vy;
        this.radius = radius;
        this.life = life;
        this.maxLife = life;
        this.color = color;
        this.homesToPlayer = homesToPlayer;
    }
}
