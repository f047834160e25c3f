/**
 * Holds color-system tuning numbers, each read from RuntimeBalanceConfig under the "ColorSystem"
 * section with one preset per color. Because every field is static final, the values are read once
 * when the class is first initialized and stay fixed for the life of the class. Later config
 * changes do not reach them.
 */
final class ColorSystemBalance {
    static final double RED_DAMAGE_PER_POINT =
            value("Red", "damagePerPoint");

    static final double RED_FORCE_PER_POINT =
            value("Red", "forcePerPoint");

    static final double RED_FORCE_CAP =
            value("Red", "forceCap");

    static final double RED_BASE_IMPACT_FORCE_PER_POINT =
            value("Red", "baseImpactForcePerPoint");

    static final double GREEN_PERSISTENCE_PER_POINT =
            value("Green", "persistencePerPoint");

    static final double GREEN_PERSISTENCE_CAP =
            value("Green", "persistenceCap");

    static final double BLUE_FIELD_AREA_PER_POINT =
            value("Blue", "fieldAreaPerPoint");

    static final double BLUE_FIELD_AREA_CAP =
            value("Blue", "fieldAreaCap");

    static final double YELLOW_CRIT_CHANCE_PER_POINT =
            value("Yellow", "critChancePerPoint");

    static final double YELLOW_CRIT_CHANCE_CAP =
            value("Yellow", "critChanceCap");

    static final double YELLOW_CRIT_DAMAGE_PER_POINT =
            value("Yellow", "critDamagePerPoint");

    private ColorSystemBalance() {}

    /**
     * Runs during static initialization. An unchecked exception thrown by the lookup would
     * therefore surface as a class initialization error on first use of any constant.
     */
    private static double value(String preset, String field) {
        return RuntimeBalanceConfig.doubleValue(
                "ColorSystem",
                preset,
                field);
    }
}
