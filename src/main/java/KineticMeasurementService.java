/*
 * Turns abstract mass units and knockback into kilogram, newton-second and newton estimates using
 * fixed factors, and formats them as labels. Force is derived from impulse by dividing by a fixed
 * 0.09 s impact time, so every label for a given knockback scales together.
 */
import java.util.Locale;

/**
 * Rough physical estimates and display labels for mass, impulse and force.
 */
final class KineticMeasurementService {
    private static final double KILOGRAMS_PER_MASS_UNIT = 24.0;
    private static final double NEWTON_SECONDS_PER_KNOCKBACK = 14.0;
    private static final double STANDARD_IMPACT_SECONDS = 0.09;

    private KineticMeasurementService() {}

    /**
     * Mass is floored at 0.1 units, so the smallest estimate is 2.4 kg.
     */
    static double estimatedMassKilograms(double massUnits) {
        return Math.max(0.1, massUnits) * KILOGRAMS_PER_MASS_UNIT;
    }

    static double estimatedImpulseNewtonSeconds(double knockback) {
        return Math.max(0.0, knockback) * NEWTON_SECONDS_PER_KNOCKBACK;
    }

    /** Converts impulse to force using a nominal 90 millisecond impact duration. */
    static double estimatedPeakForceNewtons(double knockback) {
        return estimatedImpulseNewtonSeconds(knockback) / STANDARD_IMPACT_SECONDS;
    }

    static String massLabel(double massUnits) {
        return whole(estimatedMassKilograms(massUnits)) + " kg";
    }

    static String impulseLabel(double knockback) {
        return whole(estimatedImpulseNewtonSeconds(knockback)) + " N·s";
    }

    static String forceLabel(double knockback) {
        double newtons = estimatedPeakForceNewtons(knockback);
        // Values of 1000 N or more switch to kN. For example, knockback 10 gives 140 N·s, then
        // 1555.6 N, shown as "1.6 kN".
        if (newtons >= 1_000.0) {
            return String.format(Locale.ROOT, "%.1f kN", newtons / 1_000.0);
        }
        return whole(newtons) + " N";
    }

    /**
     * Uses Locale.ROOT grouping with no decimals. For example, 1234.6 becomes "1,235".
     */
    private static String whole(double value) {
        return String.format(Locale.ROOT, "%,.0f", value);
    }
}
