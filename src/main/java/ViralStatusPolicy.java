/** Shared tunables/formulas for viral status interactions. */
final class ViralStatusPolicy {
    static final int TICK_INTERVAL = 30;
    static final int INITIAL_TICK = 12;
    static final int BASE_MAX_STACKS = 12;
    static final int BASE_DURATION = 120;
    static final int SPREAD_TICK = 18;
    static final int SPREAD_DURATION = 105;
    static final int SPREAD_MIN_STACKS = 3;
    static final int SPREAD_RANGE = 150;
    static final double SPREAD_CHANCE = 0.34;
    static final double SPREAD_DAMAGE_SCALE = 0.72;

    private ViralStatusPolicy() {
    }

    static int effectiveMaxStacks(int baseMaxStacks, int extraStacks) {
        // A non-positive base falls back to BASE_MAX_STACKS, and negative extra stacks count as
        // zero. For example, base 0 with 3 extra gives 15.
        int base = baseMaxStacks > 0 ? baseMaxStacks : BASE_MAX_STACKS;
        return Math.max(1, base) + Math.max(0, extraStacks);
    }

    static int effectiveDuration(int applicationDuration, double durationBonus, double durationMultiplier) {
        // The bonus and the multiplier add into a single factor, and the result is rounded and
        // kept at least 1. For example, duration 0 with 0.25 and 0.1 gives round(120 × 1.35) =
        // 162.
        int base = applicationDuration > 0 ? applicationDuration : BASE_DURATION;
        return Math.max(1, (int) Math.round(base
                * (1.0 + durationBonus + durationMultiplier)));
    }
}
