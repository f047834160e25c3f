/*
 * Holds one hostile ray beam's position, angle, length, width, colour and remaining life, and
 * turns it into a multiplayer entity snapshot. The beam keeps its starting life as maxLife so a
 * snapshot can report both values. Only x, y and life can change after construction.
 */
import dev.branolio.simulation.DynamicWorldSnapshot;
import dev.branolio.simulation.EntityId;

import java.awt.Color;

class EnemyRayBeam {
    final Enemy source;
    double x;
    double y;
    final double angle;
    final double length;
    final int width;
    int life;
    final int maxLife;
    final Color color;

    EnemyRayBeam(double x, double y, double angle, double length, int width, int life, Color color) {
        // Delegates with a null source, so beams made this way have no owning enemy.
        this(null, x, y, angle, length, width, life, color);
    }

    EnemyRayBeam(Enemy source, double x, double y, double angle, double length, int width, int life, Color color) {
        this.source = source;
        this.x = x;
        this.y = y;
        this.angle = angle;
        this.length = length;
        this.width = width;
        this.life = life;
        // maxLife captures the starting life once, and life then changes on its own.
        this.maxLife = life;
        this.color = color;
    }

    /**
     * Each snapshot id is this base plus the caller's offset, so two beams given the same offset
     * get the same id.
     */
    private static final long NETWORK_ID_BASE = 8_900_000_000_000_000L;

    DynamicWorldSnapshot.EntityState multiplayerSnapshot(int offset) {
        // Clamps keep the reported length and life at zero or above and maxLife at one or above,
        // so a spent beam still reports life 0 of at least 1; a length of 12.6 rounds to 13.
        DynamicWorldSnapshot.EntityPresentation presentation = new DynamicWorldSnapshot.EntityPresentation(
            "enemy-ray",
            "beam",
            "RAY",
            "energy",
            "hostile",
            "default",
            color.getRGB(),
            color.getRGB(),
            width,
            Math.max(0, (int) Math.round(length)),
            Math.max(0, life),
            Math.max(1, maxLife),
            0,
            -1,
            -1,
            0);
        // The value passed after the two zeros that follow x and y is half the width, never below
        // 1.0: width 1 gives 1.0 and width 10 gives 5.0.
        return new DynamicWorldSnapshot.EntityState(
            new EntityId(NETWORK_ID_BASE + offset),
            DynamicWorldSnapshot.Kind.ENEMY_RAY,
            "RAY",
            0L,
            x,
            y,
            0.0,
            0.0,
            Math.max(1.0, width * 0.5),
            angle,
            0.0,
            0.0,
            0,
            presentation);
    }
}
