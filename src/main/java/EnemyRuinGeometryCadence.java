/*
 * Gives how long an enemy's ruin geometry stays active and its recast cooldown, which is the
 * lifetime plus 120 of downtime plus a random 0 to 60.
 */
import java.util.Random;

final class EnemyRuinGeometryCadence {
    private static final int NORMAL_LIFETIME = 300;
    private static final int ELITE_LIFETIME = 360;
    private static final int DOWNTIME = 120;
    private static final int COOLDOWN_VARIANCE = 61;

    private EnemyRuinGeometryCadence() {}

    static int lifetime(boolean elite) {
        return elite ? ELITE_LIFETIME : NORMAL_LIFETIME;
    }

    static int cooldown(boolean elite, Random random) {
        // A normal enemy gets 300 + 120 + 0..60, which is 420 to 480; an elite gets 480 to 540.
        return lifetime(elite) + DOWNTIME + random.nextInt(COOLDOWN_VARIANCE);
    }

    static int minimumCooldown(boolean elite) {
        return lifetime(elite) + DOWNTIME;
    }
}
