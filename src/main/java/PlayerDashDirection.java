/**
 * Turns a direction vector into a unit vector for a dash, using the pointer vector when the first
 * is near zero and +x when both are; for example (3, 4) becomes (0.6, 0.8).
 */
final class PlayerDashDirection {
    private static final double MINIMUM_LENGTH = 0.001;

    private PlayerDashDirection() {
    }

    static Direction resolve(double dirX, double dirY, double pointerWorldX, double pointerWorldY) {
        double x = dirX;
        double y = dirY;
        double length = Math.hypot(x, y);
        if (length <= MINIMUM_LENGTH) {
            // No usable primary direction: fall back to the secondary vector
            x = pointerWorldX;
            y = pointerWorldY;
            length = Math.hypot(x, y);
        }
        if (length <= MINIMUM_LENGTH) {
            return new Direction(1.0, 0.0);
        }
        return new Direction(x / length, y / length);
    }

    record Direction(double x, double y) {
    }
}
