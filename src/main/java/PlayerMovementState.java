/*
 * Holds the player's movement state: cosmetic timers, the active dash velocity, surface momentum
 * and dash upgrade flags. A dash starts with beginDash, which turns a direction into a velocity of
 * the given speed and arms a tick countdown. Each swept movement step then goes through
 * completeDashStep, which may bounce the velocity off a wall once and counts down until
 * stopDashVelocity zeroes the dash. applySurfaceDrag scales the dash velocity by the surface's
 * retention, and tickPresentationTimers counts the cosmetic timers down on their own.
 */
import dev.branolio.simulation.SurfaceMotionPolicy;

/** Owns movement-owned player timers, dash vectors, ability lifecycle, and traversal traces. */
final class PlayerMovementState {
    final PigmentRouteMomentum pigmentRoute = new PigmentRouteMomentum();

    int movementParticleCooldown;
    int dashCooldown; int dashReadyFlashTimer;
    int dashInvulnerabilityTimer;
    int dashTrailTimer;
    /**
     * Ticks of dash motion left; while positive, dashCollisionRadius also halves the body for
     * Phase Thread.
     */
    int dashVelocityTimer;
    /**
     * Allows one wall bounce per dash; cleared by the first ricochet or when the dash stops.
     */
    boolean dashRicochetAvailable;
    double dashTraversalOriginX;
    double dashTraversalOriginY;
    double dashLastOpenX;
    double dashLastOpenY;
    int quicksilverTraceTimer;
    boolean afterimageThreadReady;
    double dashVelocityX;
    double dashVelocityY;
    double surfaceMomentumX;
    double surfaceMomentumY;
    /**
     * Read by dashReach and dashCollisionRadius to pick the Phase Thread values.
     */
    DashUpgradeChoice dashTier10Choice = DashUpgradeChoice.NONE;
    DashEcho dashEcho;
    boolean dashAegisReady;
    boolean dashAegisPulsePending;

    void beginDash(double dirX, double dirY, double speed, int durationTicks, boolean dashRicochetAvailable) {
        double length = Math.hypot(dirX, dirY);
        // A near-zero direction cannot be normalized, so it is rejected. Example: direction (3,4)
        // has length 5, and speed 10 gives velocity (6,8).
        if (length <= 0.001) throw new IllegalArgumentException("dash direction is required");
        dashVelocityX = dirX / length * speed;
        dashVelocityY = dirY / length * speed;
        // A duration of zero or less still gives one tick, so the next completeDashStep moves once
        // before stopping.
        dashVelocityTimer = Math.max(1, durationTicks);
        this.dashRicochetAvailable = dashRicochetAvailable;
    }

    void completeDashStep(WorldCollisionSystem.SweptMovement movement) {
        // The bounce is applied before the countdown, so on a dash's final tick stopDashVelocity
        // zeroes the reflected velocity straight after.
        applyDashRicochet(movement);
        dashVelocityTimer = Math.max(0, dashVelocityTimer - 1);
        if (dashVelocityTimer <= 0) stopDashVelocity();
    }

    void tickPresentationTimers() {
        movementParticleCooldown = decrement(movementParticleCooldown);
        dashReadyFlashTimer = decrement(dashReadyFlashTimer);
        dashTrailTimer = decrement(dashTrailTimer);
        quicksilverTraceTimer = decrement(quicksilverTraceTimer);
    }

    void stopDashVelocity() {
        dashVelocityTimer = 0;
        dashRicochetAvailable = false;
        dashVelocityX = 0;
        dashVelocityY = 0;
    }

    void applySurfaceDrag(int surfaceType, int surfaceLevel) {
        // Both components are scaled by the same factor, so the dash keeps its direction and only
        // loses speed.
        double retention = SurfaceMotionPolicy.retention(1.0, surfaceType, surfaceLevel);
        dashVelocityX *= retention;
        dashVelocityY *= retention;
        // Surface momentum is dropped whenever drag is applied, not scaled.
        clearSurfaceMomentum();
    }

    void clearSurfaceMomentum() {
        surfaceMomentumX = 0;
        surfaceMomentumY = 0;
    }

    void clearAegis() { dashAegisReady = false; dashAegisPulsePending = false; }

    /** Phase Thread travels half again as far. */
    double dashReach() { return dashTier10Choice == DashUpgradeChoice.PHASE_THREAD ? 1.5 : 1.0; }

    /** Phase Thread's slimmer collision profile: half the body while its dash moves. */
    double dashCollisionRadius(double radius) {
        // The radius is halved only while a dash is moving. Example: radius 20 gives 10 during a
        // Phase Thread dash and 20 otherwise.
        return dashVelocityTimer > 0 && dashTier10Choice == DashUpgradeChoice.PHASE_THREAD ? radius * 0.5 : radius;
    }
    /**
     * Floors at zero so the timers never go negative.
     */
    private static int decrement(int value) { return Math.max(0, value - 1); }

    boolean applyDashRicochet(WorldCollisionSystem.SweptMovement movement) {
        // With no collision, or with the bounce already spent, the velocity is left as it is.
        if (!movement.collided() || !dashRicochetAvailable) return false;
        double normalX = movement.normalX();
        double normalY = movement.normalY();
        double dot = dashVelocityX * normalX + dashVelocityY * normalY;
        // Mirrors the velocity with v − 2(v·n)n, which needs a unit-length normal, then keeps 62%
        // of it. Example: v=(10,0) and n=(−1,0) give dot −10, a mirror of (−10,0) and a result of
        // (−6.2,0).
        dashVelocityX = (dashVelocityX - 2.0 * dot * normalX) * 0.62;
        dashVelocityY = (dashVelocityY - 2.0 * dot * normalY) * 0.62;
        dashRicochetAvailable = false;
        return true;
    }
}
