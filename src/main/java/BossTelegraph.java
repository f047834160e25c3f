/*
 * Holds one boss attack warning: its shape, position, facing, hit size, a windup countdown, damage
 * and color. It also keeps a separate warning width and length, which start equal to the hit size.
 * coverProjectileLanes can enlarge only that warning area so it spans a projectile spread, and
 * tick counts the windup down. multiplayerSnapshot packs the warning size, the remaining and total
 * windup, and the color into a telegraph entity for network sync.
 */
import dev.branolio.simulation.DynamicWorldSnapshot;
import dev.branolio.simulation.EntityId;

import java.awt.Color;

class BossTelegraph {
    /**
     * Offset added to the index passed to multiplayerSnapshot to form the entity id.
     */
    private static final long NETWORK_ID_BASE = 9_500_000_000_000_000L;
    final BossTelegraphType type;
    final double x, y, angle;
    final int width, length, radius;
    /**
     * These start equal to width and length, and only coverProjectileLanes changes them, never
     * below the hit size.
     */
    private int warningWidth, warningLength;
    /**
     * Not final: tick decrements it with no lower bound, so it can go negative, and snapshots
     * clamp it at zero.
     */
    int windup;
    final int maxWindup;
    final double damage;
    final Color color;
    final String actionId;

    BossTelegraph(BossTelegraphType type, double x, double y, double angle, int width, int length, int radius,
            int windup, double damage, Color color) {
        // Uses the type's enum name as the action id.
        this(type, x, y, angle, width, length, radius, windup, damage, color, type.name());
    }

    BossTelegraph(BossTelegraphType type, double x, double y, double angle, int width, int length, int radius,
            int windup, double damage, Color color, String actionId) {
        this.type = type;
        this.x = x;
        this.y = y;
        this.angle = angle;
        this.width = width;
        this.warningWidth = width;
        this.length = length;
        this.warningLength = length;
        this.radius = radius;
        this.windup = windup;
        this.maxWindup = windup;
        this.damage = damage;
        this.color = color;
        this.actionId = actionId;
    }

    int warningWidth() {
        return warningWidth;
    }

    int warningLength() {
        return warningLength;
    }

    // Grows the warning area of line and ray telegraphs so it covers every projectile lane.
    void coverProjectileLanes(BossActionBalanceConfig.ActionTuning tuning) {
        // Other shapes and volleys with no shots keep the warning equal to the hit size.
        if (type != BossTelegraphType.LINE && type != BossTelegraphType.RAY) return;
        if (tuning.projectileShots <= 0) return;
        int actualProjectileRadius = tuning.projectileRadius(width);
        // The width must reach the outer lane centres plus one projectile radius on each side. For
        // example, 3 shots, width 20, offset scale 1.0 and radius 6 give ceil(2*20*1.0 + 12) = 52.
        int neededWidth = (int) Math.ceil((tuning.projectileShots - 1) * width * tuning.projectileOffsetScale
                + actualProjectileRadius * 2.0);
        warningWidth = Math.max(width, neededWidth);
        // The needed length is the forward spawn offset, plus the distance travelled over the
        // projectile's life, plus one radius.
        int neededLength = (int) Math.ceil(tuning.projectileSpawnForward
                + tuning.projectileSpeed * tuning.projectileLife(length)
                + actualProjectileRadius);
        warningLength = Math.max(length, neededLength);
    }

    void tick() {
        windup--;
    }

    DynamicWorldSnapshot.EntityState multiplayerSnapshot(int index) {
        // A null or blank action id falls back to the type name, and longer ids are cut to their
        // first 96 characters.
        String label = actionId != null && !actionId.isBlank() ? actionId.substring(0, Math.min(96, actionId.length())) : type.name();
        // The warning size is sent, not the hit size, and the total windup is sent as at least 1.
        DynamicWorldSnapshot.EntityPresentation presentation = new DynamicWorldSnapshot.EntityPresentation(
                label,
                "boss",
                type.name(),
                "telegraph",
                "boss",
                "default",
                color.getRGB(),
                color.getRGB(),
                Math.max(0, warningWidth()),
                Math.max(0, warningLength()),
                Math.max(0, windup),
                Math.max(1, maxWindup),
                0,
                -1,
                -1,
                1);
        // The entity sits at the telegraph's position and angle with zero velocity, and its radius
        // is clamped at zero.
        return new DynamicWorldSnapshot.EntityState(
                new EntityId(NETWORK_ID_BASE + index),
                DynamicWorldSnapshot.Kind.TELEGRAPH,
                type.name(),
                0,
                x,
                y,
                0,
                0,
                Math.max(0, radius),
                angle,
                0,
                0,
                1,
                presentation);
    }
}
