/*
 * Keeps an authored multiplier per feature, chosen by personality, plus a learned fractional
 * offset, and value multiplies the two. observe shifts the offsets using a reward and a feature
 * vector indexed by Feature ordinal, bounded at plus or minus 0.28. resetLearned restores the
 * authored priors, and diagnostic prints only offsets big enough to show.
 */
package dev.branolio.simulation.autonomy;

import dev.branolio.simulation.AuthoritativeBotController;

import java.util.Arrays;
import java.util.Locale;

/**
 * Bounded learned modifiers for the authored Personality policy. The authored
 * value remains the prior; online updates only adjust a clamped residual of
 * learned preference.
 */
public final class AutonomyPolicyWeights {
    /**
     * Step size per observation, scaled by the clamped reward and the feature value.
     */
    private static final double LEARNING_RATE = 0.018;
    /**
     * Bound on each learned offset, so value stays within 0.72 to 1.28 times the authored weight.
     */
    private static final double MAX_OFFSET = 0.28;

    public enum Feature {
        DAMAGE,
        AREA,
        DEFENSE,
        CONTROL,
        MOBILITY,
        KNOCKBACK,
        GEOMETRY,
        EFFICIENCY,
        FIRING_LANE,
        PERSISTENCE,
        SETUP
    }

    /**
     * Indexed by Feature ordinal, so reordering the enum changes which incoming feature entry
     * drives each weight.
     */
    private final double[] authored = new double[Feature.values().length];
    private final double[] learned = new double[Feature.values().length];
    private long observations;

    public AutonomyPolicyWeights(AuthoritativeBotController.Personality personality) {
        Arrays.fill(authored, 1.0);
        // A null personality falls back to BALANCED, and personalities with no case keep every
        // weight at 1.0.
        AuthoritativeBotController.Personality safePersonality = personality == null
                ? AuthoritativeBotController.Personality.BALANCED : personality;
        switch (safePersonality) {
            case VANGUARD -> {
                authored[Feature.DAMAGE.ordinal()] = 1.22;
                authored[Feature.KNOCKBACK.ordinal()] = 1.20;
                authored[Feature.DEFENSE.ordinal()] = 0.88;
            }
            case SURVIVOR -> {
                authored[Feature.DEFENSE.ordinal()] = 1.28;
                authored[Feature.CONTROL.ordinal()] = 1.12;
                authored[Feature.EFFICIENCY.ordinal()] = 1.12;
            }
            case SKIRMISHER -> {
                authored[Feature.MOBILITY.ordinal()] = 1.26;
                authored[Feature.FIRING_LANE.ordinal()] = 1.18;
                authored[Feature.CONTROL.ordinal()] = 1.10;
            }
            default -> {}
        }
    }

    public double value(Feature feature) {
        // Example: VANGUARD damage at the maximum offset gives 1.22 × 1.28 = 1.5616.
        return authored[feature.ordinal()] * (1.0 + learned[feature.ordinal()]);
    }

    public double learnedOffset(Feature feature) {
        return learned[feature.ordinal()];
    }

    public long observations() {
        return observations;
    }

    public void observe(double reward, double[] features) {
        if (features == null) return;
        // Reward is clamped to [-1, 1], with non-finite values treated as 0 and causing no change.
        double scale = Math.max(-1.0, Math.min(1.0, finite(reward)));
        for (Feature feature : Feature.values()) {
            // Missing, non-positive or non-finite entries become 0 and are skipped.
            double featureValue = feature.ordinal() < features.length
                    ? Math.max(0.0, Math.min(1.0, finite(features[feature.ordinal()]))) : 0.0;
            if (featureValue <= 0.0) continue;
            // Example: reward 0.5 and feature 0.8 move the offset by 0.018 × 0.5 × 0.8 = 0.0072.
            learned[feature.ordinal()] = clamp(
                    learned[feature.ordinal()] + LEARNING_RATE * scale * featureValue,
                    -MAX_OFFSET,
                    MAX_OFFSET
            );
        }
        // Counts every call with a non-null vector, even one that changed nothing.
        observations++;
    }

    public void resetLearned() {
        Arrays.fill(learned, 0.0);
        observations = 0L;
    }

    public String diagnostic() {
        StringBuilder builder = new StringBuilder("learn=").append(observations).append('[');
        boolean first = true;
        for (Feature feature : Feature.values()) {
            double offset = learned[feature.ordinal()];
            // Offsets under 0.005 are hidden; output looks like
            // learn=12[damage+0.03,defense-0.01].
            if (Math.abs(offset) < 0.005) continue;
            if (!first) builder.append(',');
            first = false;
            builder.append(feature.name().toLowerCase(Locale.ROOT))
                    .append(offset >= 0.0 ? "+" : "")
                    .append(String.format(Locale.ROOT, "%.2f", offset));
        }
        return builder.append(']').toString();
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private static double finite(double value) {
        return Double.isFinite(value) ? value : 0.0;
    }
}
