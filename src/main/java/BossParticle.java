/*
 * Mutable particle spawned around bosses. It keeps position, velocity, radius and a life
 * countdown, and maxLife holds the starting life so the remaining life can be compared with it.
 * multiplayerSnapshot packs the current state into a snapshot entity of the boss-particle kind.
 */
import dev.branolio.simulation.DynamicWorldSnapshot;
import dev.branolio.simulation.EntityId;

import java.awt.Color;

class BossParticle {
    double x;
    double y;
    double vx;
    double vy;
    double radius;
    int life;
    final int maxLife;
    final Color color;

    BossParticle(double x, double y, double vx, double vy, double radius, int life, Color color) {
        this.x = x;
        this.y = y;
        this.vx = vx;
        this.vy = vy;
        this.radius = radius;
        this.life = life;
        this.maxLife = life;
        this.color = color;
    }

    /**
     * Builds a world snapshot entry so the particle can be shown in multiplayer.
     */
    DynamicWorldSnapshot.EntityState multiplayerSnapshot() {
        // Life is clamped to zero and maxLife to at least 1 in both the presentation and the
        // entity state, so a particle past its last frame still reports a valid life ratio.
        DynamicWorldSnapshot.EntityPresentation presentation = new DynamicWorldSnapshot.EntityPresentation(
                "bossParticle",
                "particle",
                "CIRCLE",
                "native",
                "bossParticle",
                "default",
                color.getRGB(),
                color.getRGB(),
                0,
                0,
                Math.max(0, life),
                Math.max(1, maxLife),
                0,
                -1,
                -1,
                0);
        return new DynamicWorldSnapshot.EntityState(
                new EntityId(1L),
                DynamicWorldSnapshot.Kind.BOSS_PARTICLE,
                "bossParticle",
                0L,
                x,
                y,
                vx,
                vy,
                radius,
                0.0,
                Math.max(0, life),
                Math.max(1, maxLife),
                0,
                presentation);
    }
}
