/*
 * Estimates how much one more point in each of the four primary stats would help an autoplaying
 * character, and turns that into gear-weight preferences. evaluate calls the PlayerResourceBalance
 * formulas at the current point count and at one point more, and takes the difference as the
 * marginal gain. It then weights capacity, regeneration, cooldown and damage gains by pressure
 * values clamped to 0..1. Each stat's result is stored as a Marginal in an immutable Evaluation.
 * That Evaluation scales every utility to 0..8 against the best stat and can add those preferences
 * to a BuildProfile.
 */
import java.util.EnumMap;
import java.util.Map;

/**
 * Deterministic marginal-utility estimator for mixed primary-stat autoplay.
 */
final class AutonomousMarginalStatEvaluator {

    /**
     * The three pressure values are meant as 0..1 weights: evaluate clamps them through unit, and
     * any non-finite pressure counts as 0.
     */
    record Inputs(ShapeChoice shape,
                  int level,
                  int red,
                  int green,
                  int blue,
                  int yellow,
                  double effectiveGearShape,
                  double effectiveGearColor,
                  double maxShapeBonus,
                  double maxColorBonus,
                  double shapeRegenFlat,
                  double colorRegenFlat,
                  double attackMultiplier,
                  double baseDamage,
                  double critChanceBonus,
                  double critDamageBonus,
                  double blueCooldownThroughput,
                  double resourcePressure,
                  double cooldownPressure,
                  double survivalPressure) {}

    /**
     * Each field is the gain from a single extra point in one stat; utility is the comparable
     * score used for ranking and is never negative.
     */
    record Marginal(double capacity,
                    double recoveryPerSecond,
                    double cooldownThroughput,
                    double directDamage,
                    double expectedCriticalDamage,
                    double utility) {}

    record Evaluation(Map<PrimaryStat, Marginal> values) {
        Evaluation {
            // Map.copyOf makes the map immutable and throws on null keys or values.
            values = Map.copyOf(values);
        }

        Marginal marginal(PrimaryStat stat) {
            // A stat with no entry, as in the empty Evaluation returned for null inputs, reads as
            // an all-zero Marginal.
            return values.getOrDefault(stat, new Marginal(0, 0, 0, 0, 0, 0));
        }

        /**
         * Scales a stat's utility against the largest one, rounded. For example, RED 90 and BLUE
         * 45 give RED 8 and BLUE 4.
         */
        int preference(PrimaryStat stat) {
            double best = values.values().stream()
                    .mapToDouble(Marginal::utility)
                    .max()
                    .orElse(0.0);
            // An empty map, or one where every utility is zero, gives every stat a preference of
            // 0.
            if (best <= 0.0) return 0;
            return (int) Math.round(8.0 * marginal(stat).utility / best);
        }

        void applyToGearProfile(BuildProfile profile) {
            if (profile == null) return;
            // Each preference point adds 0.42 weight, so the best stat gains 8 × 0.42 = 3.36.
            profile.redWeight += preference(PrimaryStat.RED) * 0.42;
            profile.greenWeight += preference(PrimaryStat.GREEN) * 0.42;
            profile.blueWeight += preference(PrimaryStat.BLUE) * 0.42;
            profile.yellowWeight += preference(PrimaryStat.YELLOW) * 0.42;
        }
    }

    private AutonomousMarginalStatEvaluator() {}

    static Evaluation evaluate(Inputs inputs) {
        if (inputs == null || inputs.shape == null) return new Evaluation(Map.of());
        SkillScalingProfile profile = SkillScalingProfile.forShape(inputs.shape);
        double maxShape = PlayerResourceBalance.maxShape(
                inputs.green, inputs.effectiveGearShape, inputs.maxShapeBonus);
        double maxColor = PlayerResourceBalance.maxColor(
                inputs.blue, inputs.effectiveGearColor, inputs.maxColorBonus);
        // Capacity gain is the max with green + 1 minus the current max. Blue and maxColor are
        // handled the same way on the next line.
        double shapeCapacity = PlayerResourceBalance.maxShape(
                inputs.green + 1, inputs.effectiveGearShape, inputs.maxShapeBonus) - maxShape;
        double colorCapacity = PlayerResourceBalance.maxColor(
                inputs.blue + 1, inputs.effectiveGearColor, inputs.maxColorBonus) - maxColor;
        double shapeRegen = PlayerResourceBalance.shapeRegenPerSecond(
                inputs.green + 1, inputs.shapeRegenFlat)
                - PlayerResourceBalance.shapeRegenPerSecond(
                inputs.green, inputs.shapeRegenFlat);
        double colorRegen = PlayerResourceBalance.colorRegenPerSecond(
                inputs.level, inputs.blue + 1, inputs.colorRegenFlat)
                - PlayerResourceBalance.colorRegenPerSecond(
                inputs.level, inputs.blue, inputs.colorRegenFlat);
        // A negative attack multiplier is treated as 0, which zeroes every attack-scaled damage
        // gain.
        double attack = Math.max(0.0, inputs.attackMultiplier);
        double redDamage = attack * (ColorSystemBalance.RED_DAMAGE_PER_POINT
                + profile.redDamage);
        double greenDamage = attack * profile.greenDamage;
        // Only SQUARE turns green's extra shape capacity and regeneration into damage, through the
        // profile's coefficients.
        if (inputs.shape == ShapeChoice.SQUARE) {
            greenDamage += attack * (shapeCapacity * profile.maxShapeDamage
                    + shapeRegen * profile.shapeRegenDamage);
        }
        double blueDamage = attack * profile.blueDamage;
        double currentCrit = critChance(inputs.yellow, inputs.critChanceBonus);
        double nextCrit = critChance(inputs.yellow + 1, inputs.critChanceBonus);
        double currentCritMultiplier = criticalMultiplier(
                inputs.yellow, inputs.critDamageBonus);
        double nextCritMultiplier = criticalMultiplier(
                inputs.yellow + 1, inputs.critDamageBonus);
        double base = Math.max(0.0, inputs.baseDamage);
        // Expected damage factor is 1 + p·(m − 1); the gain is next minus current, times base. For
        // example, with base 100, p going .10→.12 and m going 2.0→2.1, the factor goes 1.10→1.132,
        // a gain of 3.2. Once chance hits its cap, only the multiplier adds gain.
        double criticalGain = base * (1.0
                + nextCrit * (nextCritMultiplier - 1.0)
                - (1.0 + currentCrit * (currentCritMultiplier - 1.0)));
        double survivalNeed = unit(inputs.survivalPressure);
        double resourceNeed = unit(inputs.resourcePressure);
        double cooldownNeed = unit(inputs.cooldownPressure);

        EnumMap<PrimaryStat, Marginal> values = new EnumMap<>(PrimaryStat.class);
        values.put(PrimaryStat.RED, marginal(0, 0, 0, redDamage, 0,
                damageUtility(redDamage, inputs.baseDamage)
                        * (1.0 + cooldownNeed * 0.15)));
        // Regeneration counts twelve times capacity, taken as a percentage of current max shape
        // and raised by up to 3.4× under full survival pressure. For example, capacity 2, regen
        // 0.5 and max 100 give 8, or 27.2 at survival 1.
        double greenUtility = 100.0 * (shapeCapacity
                + shapeRegen * 12.0) / Math.max(1.0, maxShape) * (1.0 + survivalNeed * 2.4)
                + damageUtility(greenDamage, inputs.baseDamage);
        values.put(PrimaryStat.GREEN, marginal(shapeCapacity, shapeRegen, 0, greenDamage, 0, greenUtility));
        // This mirrors green with resource and cooldown weights, plus cooldown throughput at 180
        // per unit scaled up to 2.8×.
        double blueUtility = 100.0 * (colorCapacity + colorRegen * 12.0) / Math.max(1.0, maxColor)
                * (1.0 + resourceNeed * 3.0 + cooldownNeed * 0.35)
                + Math.max(0.0, inputs.blueCooldownThroughput) * 180.0
                * (1.0 + cooldownNeed * 1.8)
                + damageUtility(blueDamage, inputs.baseDamage);
        values.put(PrimaryStat.BLUE, marginal(colorCapacity, colorRegen, inputs.blueCooldownThroughput, blueDamage, 0, blueUtility));
        // Yellow is valued only through its expected critical gain.
        values.put(PrimaryStat.YELLOW, marginal(0, 0, 0, 0, criticalGain, damageUtility(criticalGain, inputs.baseDamage) * (1.0 + cooldownNeed * 0.1)));
        return new Evaluation(values);
    }

    private static Marginal marginal(double capacity,
                                     double recovery,
                                     double cooldown,
                                     double direct,
                                     double expectedCritical,
                                     double utility) {
        // Cooldown and utility are floored at zero; the other gains are kept as computed, even if
        // negative.
        return new Marginal(capacity, recovery,
                Math.max(0.0, cooldown), direct, expectedCritical,
                Math.max(0.0, utility));
    }

    private static double damageUtility(double gain, double baseDamage) {
        // Gain is measured against base damage, with base floored at 1. For example, a gain of 5
        // on base 100 gives 9.
        return 180.0 * Math.max(0.0, gain) / Math.max(1.0, baseDamage);
    }

    /**
     * Chance is a 3% base plus points and gear, capped at YELLOW_CRIT_CHANCE_CAP; negative points
     * count as zero.
     */
    private static double critChance(int points, double gear) {
        return Math.min(ColorSystemBalance.YELLOW_CRIT_CHANCE_CAP,
                0.03 + Math.max(0, points)
                        * ColorSystemBalance.YELLOW_CRIT_CHANCE_PER_POINT + gear);
    }

    /**
     * Critical hits deal 1.65× scaled by one plus gear and per-point bonuses.
     */
    private static double criticalMultiplier(int points, double gear) {
        return 1.65 * (1.0 + gear
                + Math.max(0, points)
                * ColorSystemBalance.YELLOW_CRIT_DAMAGE_PER_POINT);
    }

    private static double unit(double value) {
        // Clamps to 0..1 and maps NaN or infinity to 0.
        return Double.isFinite(value) ? Math.max(0.0, Math.min(1.0, value)) : 0.0;
    }
}
