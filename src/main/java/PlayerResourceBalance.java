/** Player resource growth formulas. */
final class PlayerResourceBalance {
    /**
     * Every tuning value is read once, when the class initializes, from the PlayerResource section
     * of RuntimeBalanceConfig.
     */
    static final double BASE_MAX_SHAPE = RuntimeBalanceConfig.doubleValue(
            "PlayerResource", "ShapeCapacity", "base");
    static final double MAX_SHAPE_PER_GREEN = RuntimeBalanceConfig.doubleValue(
            "PlayerResource", "ShapeCapacity", "perGreen");
    static final double BASE_SHAPE_REGEN_PER_SECOND = RuntimeBalanceConfig.doubleValue(
            "PlayerResource", "ShapeRegen", "basePerSecond");
    static final double SHAPE_REGEN_PER_GREEN = RuntimeBalanceConfig.doubleValue(
            "PlayerResource", "ShapeRegen", "perGreen");

    static final double BASE_MAX_COLOR = RuntimeBalanceConfig.doubleValue(
            "PlayerResource", "ColorCapacity", "base");
    static final double MAX_COLOR_PER_BLUE = RuntimeBalanceConfig.doubleValue(
            "PlayerResource", "ColorCapacity", "perBlue");
    static final double BASE_COLOR_REGEN_PER_SECOND = RuntimeBalanceConfig.doubleValue(
            "PlayerResource", "ColorRegen", "basePerSecond");
    static final double COLOR_REGEN_PER_BLUE = RuntimeBalanceConfig.doubleValue(
            "PlayerResource", "ColorRegen", "perBlue");
    static final double COLOR_REGEN_PER_LEVEL = RuntimeBalanceConfig.doubleValue(
            "PlayerResource", "ColorRegen", "perLevel");

    private PlayerResourceBalance() { }

    /**
     * Capacity is (base + green share + bonus) × (1 + modifier). Negative inputs clamp to zero, so
     * they never shrink capacity. Example: if the base were 100, the green share 20 and the bonus
     * 5, a modifier of 0.2 would give 125 × 1.2 = 150.
     */
    static double maxShape(double totalGreen, double bonusMaxShape, double modifierPercent) {
        double base = BASE_MAX_SHAPE + shapeCapacityFromGreen(totalGreen)
                + Math.max(0, bonusMaxShape);
        return base * (1.0 + Math.max(0, modifierPercent));
    }

    static double shapeCapacityFromGreen(double totalGreen) {
        return Math.max(0, totalGreen) * MAX_SHAPE_PER_GREEN;
    }

    /**
     * Regen is additive only, with no percentage modifier. Negative green or bonus counts as zero.
     */
    static double shapeRegenPerSecond(double totalGreen, double bonusRegen) {
        return BASE_SHAPE_REGEN_PER_SECOND
                + Math.max(0, totalGreen) * SHAPE_REGEN_PER_GREEN
                + Math.max(0, bonusRegen);
    }

    /**
     * Uses the same shape as maxShape, with blue in place of green.
     */
    static double maxColor(double totalBlue, double bonusMaxColor, double modifierPercent) {
        double base = BASE_MAX_COLOR + colorCapacityFromBlue(totalBlue)
                + Math.max(0, bonusMaxColor);
        return base * (1.0 + Math.max(0, modifierPercent));
    }

    static double colorCapacityFromBlue(double totalBlue) {
        return Math.max(0, totalBlue) * MAX_COLOR_PER_BLUE;
    }

    /**
     * The level term starts above level 1. Example: level 1 or below adds nothing, and level 5
     * adds 4 × COLOR_REGEN_PER_LEVEL.
     */
    static double colorRegenPerSecond(int level, double totalBlue, double bonusRegen) {
        return BASE_COLOR_REGEN_PER_SECOND
                + Math.max(0, totalBlue) * COLOR_REGEN_PER_BLUE
                + Math.max(0, level - 1) * COLOR_REGEN_PER_LEVEL
                + Math.max(0, bonusRegen);
    }

    /**
     * Gives the level term of colorRegenPerSecond on its own, clamped the same way, so it can be
     * shown apart from the total.
     */
    static double levelColorRegenPerSecond(int level) {
        return Math.max(0, level - 1) * COLOR_REGEN_PER_LEVEL;
    }

    /**
     * Gives the blue term of colorRegenPerSecond on its own, with the same clamp.
     */
    static double blueColorRegenPerSecond(double totalBlue) {
        return Math.max(0, totalBlue) * COLOR_REGEN_PER_BLUE;
    }

}
