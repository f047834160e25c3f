import java.awt.Color;

/**
 * Plain mutable hit particle; maxLife keeps the starting life so the renderer can fade it out.
 */
class EnemyHitParticle {
    double x;
    double y;
    double vx;
    double vy;
    double radius;
    int life;
    final int maxLife;
    final Color color;

    EnemyHitParticle(double x, double y, double vx, double vy, double radius, int life, Color color) {
        this.x = x;
        this.y = y;
        this.vx = vx;
        this.vy = vy;
        this.radius = radius;
        this.life = life;
        this.maxLife = life;
        this.color = color;
    }
}
