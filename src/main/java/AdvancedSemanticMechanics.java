/**
 * Small static helpers for motion and limits: an impulse scaled by sensitivity over mass, friction
 * as a kept fraction, rotation, an angular-spacing check against other directions, and two integer
 * caps; vector results come back in the Velocity record.
 */
final class AdvancedSemanticMechanics {
    private AdvancedSemanticMechanics() {
    }

    static Velocity applyImpulse(double x, double y, double directionX, double directionY,
            double impulse, double sensitivity, double mass) {
        // Mass is floored at 0.1 and negative impulse or sensitivity count as 0; impulse 10,
        // sensitivity 0.5 and mass 2 add 2.5 times the direction, which is not normalized here.
        double safeMass = Math.max(0.1, mass);
        double delta = Math.max(0.0, impulse) * Math.max(0.0, sensitivity) / safeMass;
        return new Velocity(x + directionX * delta, y + directionY * delta);
    }

    static Velocity applyFriction(double x, double y, double friction) {
        // friction is the fraction of velocity kept, clamped to [0, 1].
        double retained = Math.max(0.0, Math.min(1.0, friction));
        return new Velocity(x * retained, y * retained);
    }

    static Velocity rotate(double x, double y, double radians) {
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        return new Velocity(x * cos - y * sin, x * sin + y * cos);
    }

    static boolean angularlyDistinct(double x, double y, double[] otherXs, double[] otherYs,
            int count, double requiredRadians) {
        double angle = Math.atan2(y, x);
        int limit = Math.min(Math.max(0, count), Math.min(otherXs.length, otherYs.length));
        for (int index = 0; index < limit; index++) {
            double otherAngle = Math.atan2(otherYs[index], otherXs[index]);
            // Wraps the angle difference into [-π, π], so 350 degrees against 10 degrees counts as
            // 20 degrees apart.
            double difference = Math.atan2(Math.sin(angle - otherAngle), Math.cos(angle - otherAngle));
            if (Math.abs(difference) < Math.max(0.0, requiredRadians)) {
                return false;
            }
        }
        return true;
    }

    static int sharedStackTarget(int eventCeiling, int effectCeiling, int hardCap) {
        // Takes the larger ceiling and caps it by hardCap, with negatives read as 0; ceilings 3
        // and 5 with cap 4 give 4.
        return Math.min(Math.max(0, hardCap),
                Math.max(Math.max(0, eventCeiling), Math.max(0, effectCeiling)));
    }

    static int graphChainBudget(int maximumNodes, int hardCap) {
        // One less than the node count, capped by hardCap; 5 nodes with cap 10 give 4.
        return Math.min(Math.max(0, hardCap),
                Math.max(0, maximumNodes - 1));
    }

    record Velocity(double x, double y) {
        double speed() {
            return Math.hypot(x, y);
        }
    }
}
