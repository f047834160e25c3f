/**
 * Resolves a circle's contact with blocked space, reflecting velocity on the blocked axes.
 */
final class KineticWallCollisionService {
    interface BlockedQuery {
        boolean blocked(double centreX, double centreY, double radius);
    }

    record Response(double x, double y, double velocityX, double velocityY) {}

    private KineticWallCollisionService() {}

    /**
     * Each axis is tested alone to find which one the wall blocks; a blocked axis is reflected and
     * a free axis keeps 96% of its velocity.
     */
    static Response rebound(double currentX, double currentY, double proposedX, double proposedY,
                            double velocityX, double velocityY, double radius, double restitution,
                            BlockedQuery query) {
        boolean hitX = query.blocked(proposedX, currentY, radius);
        boolean hitY = query.blocked(currentX, proposedY, radius);
        if (!hitX && !hitY) {
            // Only the diagonal move is blocked, so reflect on both axes.
            hitX = true;
            hitY = true;
        }
        double speed = Math.hypot(velocityX, velocityY);
        // Restitution is clamped to 0.08 to 0.78, then raised to floors of 0.24 or 0.42 at higher
        // speeds, so fast hits always rebound noticeably.
        double scale = clamp(restitution, 0.08, 0.78);
        if (speed >= 0.12) scale = Math.max(0.24, scale);
        if (speed >= 0.75) scale = Math.max(0.42, scale);
        double sliceX = 0.96;
        double sliceY = 0.96;
        double newVelocityX = hitX ? -velocityX * scale : velocityX * sliceX;
        double newVelocityY = hitY ? -velocityY * scale : velocityY * sliceY;
        // A blocked collision must visibly leave the wall.
        double minimumBounce = clamp(speed * 0.62, 0.42, 1.35);
        if (hitX && Math.abs(velocityX) > 0.05 && Math.abs(newVelocityX) < minimumBounce) {
            newVelocityX = -Math.copySign(minimumBounce, velocityX);
        }
        if (hitY && Math.abs(velocityY) > 0.05 && Math.abs(newVelocityY) < minimumBounce) {
            newVelocityY = -Math.copySign(minimumBounce, velocityY);
        }
        // Step away from the wall along the rebound velocity on each blocked axis.
        double freedomFrames = 0.64;
        double finalX = hitX ? currentX + newVelocityX * freedomFrames : proposedX;
        double finalY = hitY ? currentY + newVelocityY * freedomFrames : proposedY;
        if (query.blocked(finalX, finalY, radius)) {
            // Separation failed: back away against the incoming velocity, or stay at the pre-step position.
            double normalLength = Math.max(0.001, Math.hypot(velocityX, velocityY));
            // Back-off distance is at least 2px and at most the larger of 3px or 32% of the
            // radius.
            double backingAway = Math.min(Math.max(2.0, speed * 0.5), Math.max(3.0, radius * 0.32));
            finalX = currentX - (velocityX / normalLength) * backingAway;
            finalY = currentY - (velocityY / normalLength) * backingAway;
            if (query.blocked(finalX, finalY, radius)) {
                finalX = currentX;
                finalY = currentY;
            }
        }
        return new Response(finalX, finalY, newVelocityX, newVelocityY);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
