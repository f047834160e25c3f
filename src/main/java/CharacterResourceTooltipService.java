/*
 * Builds tooltip text for the shape and colour resources: capacity breakdowns listing current,
 * maximum, base, stat bonus, gear and passive values, and recovery breakdowns per tick and per
 * second. Base values and stat-derived parts come from PlayerResourceBalance. All decimal output
 * uses Locale.ROOT so the separator is always '.'.
 */
import java.util.Locale;

final class CharacterResourceTooltipService {
    private CharacterResourceTooltipService() { }

    /**
     * current, maximum, base and the green bonus are rounded to whole numbers. Gear shows its flat
     * value with the raw value in parentheses. bonusPercent is a fraction, so 0.125 prints +12.5%.
     */
    static String shapeCapacity(double current, double maximum, double green, int gearFlat, int gearRaw,
                                double bonusPercent) {
        return Text.t("character.tooltip.shapeTitle") + "\n"
                + Text.t("character.tooltip.current") + ": " + whole(current) + "\n"
                + Text.t("character.tooltip.maximum") + ": " + whole(maximum) + "\n"
                + Text.t("character.tooltip.base") + ": " + whole(PlayerResourceBalance.BASE_MAX_SHAPE) + "\n"
                + Text.t("character.tooltip.green") + ": +" + whole(PlayerResourceBalance.shapeCapacityFromGreen(green)) + "\n"
                + Text.t("character.tooltip.gear") + ": +" + gearFlat + " (" + gearRaw + " raw)\n"
                + Text.t("character.tooltip.passives") + ": +" + oneDecimal(bonusPercent * 100.0) + "%";
    }

    static String shapeRecovery(double rate, double interval, double green, double nodeRate) {
        return Text.t("character.tooltip.shapeRegenTitle") + "\n"
                + Text.f("character.tooltip.tickEvery", wholeFloor(rate * interval), oneDecimal(interval)) + "\n"
                + Text.f("character.tooltip.ratePerSecond", twoDecimals(rate)) + "\n"
                + Text.f("character.tooltip.basePerSecond", twoDecimals(PlayerResourceBalance.BASE_SHAPE_REGEN_PER_SECOND)) + "\n"
                + Text.f("character.tooltip.greenPerSecond", twoDecimals(Math.max(0.0, green) * PlayerResourceBalance.SHAPE_REGEN_PER_GREEN)) + "\n"
                + Text.f("character.tooltip.regenNodes", twoDecimals(nodeRate));
    }

    static String colorCapacity(double current, double maximum, double blue, int gearFlat, int gearRaw,
                                double bonusPercent) {
        return Text.t("character.tooltip.colorTitle") + "\n"
                + Text.t("character.tooltip.current") + ": " + whole(current) + "\n"
                + Text.t("character.tooltip.maximum") + ": " + whole(maximum) + "\n"
                + Text.t("character.tooltip.base") + ": " + whole(PlayerResourceBalance.BASE_MAX_COLOR) + "\n"
                + Text.t("character.tooltip.blue") + ": +" + whole(PlayerResourceBalance.colorCapacityFromBlue(blue)) + "\n"
                + Text.t("character.tooltip.gear") + ": +" + gearFlat + " (" + gearRaw + " raw)\n"
                + Text.t("character.tooltip.passives") + ": +" + oneDecimal(bonusPercent * 100.0) + "%";
    }

    /**
     * Follows the same layout as shapeRecovery, with an extra per-level term and a flat passive
     * amount from nodePool.
     */
    static String colorRecovery(int level, double rate, double interval, double blue, double nodePool) {
        return Text.t("character.tooltip.colorRegenTitle") + "\n"
                + Text.f("character.tooltip.tickEvery", wholeFloor(rate * interval), oneDecimal(interval)) + "\n"
                + Text.f("character.tooltip.ratePerSecond", twoDecimals(rate)) + "\n"
                + Text.f("character.tooltip.basePerSecond", twoDecimals(PlayerResourceBalance.BASE_COLOR_REGEN_PER_SECOND)) + "\n"
                + Text.f("character.tooltip.bluePerSecond", twoDecimals(PlayerResourceBalance.blueColorRegenPerSecond(blue))) + "\n"
                + Text.f("character.tooltip.levelPerSecond", twoDecimals(PlayerResourceBalance.levelColorRegenPerSecond(level))) + "\n"
                + Text.f("character.tooltip.passiveFlat", twoDecimals(nodePool));
    }

    private static int whole(double value) {
        // Math.round rounds halves up, so 2.5 shows as 3 and -2.5 shows as -2.
        return (int) Math.round(value);
    }

    private static int wholeFloor(double value) {
        return (int) Math.floor(value);
    }

    private static String oneDecimal(double value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }

    private static String twoDecimals(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }
}
