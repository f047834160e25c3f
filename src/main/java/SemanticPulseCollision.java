/**
 * Decides whether one row of a pulse ring hits a target body, treating the ring as a band with a
 * hollow centre that skipClear disables.
 */
final class SemanticPulseCollision {
    private SemanticPulseCollision() {
    }

    static boolean intersects(double originX, double originY, double baseRadius, int index, int count, boolean skipClear,
                              double targetX, double targetY, double emitterRadius, int entityRadius, int robotSide) {
        // Rows with a lower index reach further: index 0 of 4 adds 44, index 2 of 4 adds 22.
        double rowRadius = baseRadius + (1.0 - (double) index / Math.max(1, count)) * 44.0;
        if (!ActorCollisionGeometry.circleIntersectsBody(originX, originY, rowRadius, targetX, targetY, emitterRadius,
                entityRadius, robotSide)) {
            return false;
        }
        return skipClear || Math.hypot(targetX - originX, targetY - originY) > Math.max(
                0.0, rowRadius - 34.0 - emitterRadius);
    }
}
