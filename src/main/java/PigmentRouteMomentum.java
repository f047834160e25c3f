/**
 * Grants a temporary speed boost once a player has travelled an unbroken REQUIRED_DISTANCE over
 * pigment. tick samples the tile under the player and feeds update, which keeps the last position,
 * the run's origin and two countdowns that drop by one per call; multiplier, active and
 * remainingTicks read the boost.
 */
final class PigmentRouteMomentum {

    static final double REQUIRED_DISTANCE = 96.0;
    static final double SPEED_MULTIPLIER = 1.12;
    static final int ACTIVE_TICKS = 90;
    static final int RECOVERY_TICKS = 240;

    private Object map;
    private double lastX;
    private double lastY;
    private double originX;
    private double originY;
    private boolean initialized;
    private boolean touchingPigment;
    private int activeTicks;
    private int recoveryTicks;

    double multiplier() {
        return activeTicks > 0 ? SPEED_MULTIPLIER : 1.0;
    }

    int remainingTicks() {
        return activeTicks;
    }

    boolean active() {
        return activeTicks > 0;
    }

    boolean update(
            Object map,
            double x,
            double y,
            boolean pigment,
            boolean normalTraversal
    ) {
        double distance = Math.hypot(x - lastX, y - lastY);
        // A first call, a different map object, abnormal traversal or a jump over 96 units resets
        // all state, ending any active boost.
        if (!initialized || this.map != map || !normalTraversal || distance > REQUIRED_DISTANCE) {
            this.map = map;
            initialized = true;
            originX = x;
            lastX = x;
            originY = y;
            lastY = y;
            touchingPigment = false;
            recoveryTicks = 0;
            activeTicks = 0;
            return false;
        }
        // A single step this long does not count as travelling along the pigment.
        if (distance > 24.0) {
            pigment = false;
        }
        lastX = x;
        lastY = y;
        if (activeTicks > 0) {
            activeTicks--;
        }
        if (recoveryTicks > 0) {
            recoveryTicks--;
        }
        // The origin follows the player unless this and the previous sample were both on pigment
        // with recovery over; at 4 units a tick the award comes 24 ticks into a run.
        if (!pigment || !touchingPigment || recoveryTicks > 0) {
            originX = x;
            originY = y;
        }
        boolean award = pigment && touchingPigment && recoveryTicks == 0
                && Math.hypot(x - originX, y - originY) >= REQUIRED_DISTANCE;
        touchingPigment = pigment;
        if (award) {
            activeTicks = ACTIVE_TICKS;
            // A new award becomes possible 330 ticks after this one.
            recoveryTicks = ACTIVE_TICKS + RECOVERY_TICKS;
            originX = x;
            originY = y;
        }
        return award;
    }

    static boolean tick(
            PlayerRuntimeState user,
            WorldSurfaceRuntime surfaces,
            int tileSize,
            Object map
    ) {
        // Math.floor keeps negative coordinates below zero: x = -5 with tileSize 32 gives column
        // -1.
        int row = (int) Math.floor(user.y / tileSize);
        int column = (int) Math.floor(user.x / tileSize);
        boolean pigment = surfaces.intensity(row, column, WorldSurfaceRuntime.Kind.PIGMENT) > 0
                && !surfaces.hostile(row, column, WorldSurfaceRuntime.Kind.PIGMENT);
        return user.movement.pigmentRoute.update(
                map,
                user.x,
                user.y,
                pigment && user.movement.dashVelocityTimer <= 0,
                !user.defeated
                        && !user.disconnected()
        );
    }
}
