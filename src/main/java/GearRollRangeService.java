/*
 * Rolls a quality multiplier for gear stat parts and later reconstructs the range a stored roll
 * came from. rollBase and rollAffix pick a quality between a level-dependent minimum and maximum.
 * They scale the colour, physical, magic, max-shape and max-colour integers and the
 * cooldown-reduction and movement-speed values by it, then record it in the part's runtime
 * metadata under GEAR_ROLL_QUALITY. range reads that quality back, divides it out to approximate
 * the unrolled template, and rescales the template by the level's bounds to give the worst and
 * best values and a 0–100 percentile. overallPercentile averages those percentiles over an item's
 * base, prefix and suffix parts that carry nonzero stats.
 */
import java.util.Random;

final class GearRollRangeService {
    /**
     * Chooses which bound formulas range uses: BASE for an item's own stats, AFFIX for prefix and
     * suffix parts.
     */
    enum RollKind { BASE, AFFIX }

    /**
     * minimum and maximum are the part's stats rescaled at the lowest and highest quality for its
     * level; quality is the stored roll, or 1.0 when legacyEstimate is set because no positive
     * roll was stored.
     */
    record RollRange(GearNamePart minimum, GearNamePart maximum, double quality, double minimumQuality,
                     double maximumQuality, int percentile, boolean legacyEstimate) {}

    private GearRollRangeService() {}

    /**
     * Affix quality spans 0.82–1.06 at level 1 and widens to 0.90–1.18 at level 50 and above; at
     * level 25, progress is 24/49 ≈ 0.49, giving bounds ≈ 0.859 and ≈ 1.119.
     */
    static GearNamePart rollAffix(Random rng, GearNamePart template, int itemLevel) {
        double progress = levelProgress(itemLevel);
        return scale(template, quality(rng, 0.82 + progress * 0.08, 1.06 + progress * 0.12));
    }

    /**
     * Base quality has a narrower band than affixes: 0.92–1.05 at level 1, up to 0.95–1.12 at
     * level 50 and above.
     */
    static GearNamePart rollBase(Random rng, GearNamePart template, int itemLevel) {
        double progress = levelProgress(itemLevel);
        return scale(template, quality(rng, 0.92 + progress * 0.03, 1.05 + progress * 0.07));
    }

    /**
     * These four bound helpers repeat the formulas inlined in rollAffix and rollBase, and range
     * relies on them matching, so a change to one must be made to both.
     */
    static double affixMinimum(int itemLevel) { return 0.82 + levelProgress(itemLevel) * 0.08; }

    static double affixMaximum(int itemLevel) { return 1.06 + levelProgress(itemLevel) * 0.12; }

    static double baseMinimum(int itemLevel) { return 0.92 + levelProgress(itemLevel) * 0.03; }

    static double baseMaximum(int itemLevel) { return 1.05 + levelProgress(itemLevel) * 0.07; }

    /**
     * Percentile example: an affix at level 1 with quality 0.94 gives (0.94 − 0.82) / (1.06 −
     * 0.82) = 0.5, so 50; a legacy base part at level 1 assumes 1.0 and gets (1.0 − 0.92) / 0.13 ≈
     * 0.615, so 62.
     */
    static RollRange range(GearNamePart value, int itemLevel, RollKind kind) {
        // A null part reads as stored 0 and so becomes a legacy range; unscale and scaleValues
        // pass null through, so both ends of the range are null.
        double stored = value == null ? 0.0 : value.runtimeMetadata.value(GearRuntimeStatId.GEAR_ROLL_QUALITY);
        boolean legacy = stored <= 0.0;
        double quality = legacy ? 1.0 : stored;
        double minimum = kind == RollKind.BASE ? baseMinimum(itemLevel) : affixMinimum(itemLevel);
        double maximum = kind == RollKind.BASE ? baseMaximum(itemLevel) : affixMaximum(itemLevel);
        // Dividing by the stored quality only approximates the original template, because
        // scaledInt rounded each value and clamped it away from zero.
        GearNamePart scaleTemplate = unscale(value, quality);
        // Clamping keeps qualities outside the band, such as the assumed legacy 1.0 at high
        // levels, within 0–100; the 0.0001 floor guards the division.
        int percentile = (int) Math.round(100.0 * Math.max(0.0, Math.min(1.0,
                (quality - minimum) / Math.max(0.0001, maximum - minimum))));
        return new RollRange(scaleValues(scaleTemplate, minimum), scaleValues(scaleTemplate, maximum),
                quality, minimum, maximum, percentile, legacy);
    }

    /**
     * Counts skill points too, so a part whose only nonzero stats are skill points still
     * qualifies; a label alone does not.
     */
    static boolean hasRollableStats(GearNamePart value) {
        return value != null && !allZero(value);
    }

    /**
     * Example: base at 62, prefix at 50 and an all-zero suffix gives round(112 / 2) = 56; an item
     * with no rollable part, or a null item, gives 0.
     */
    static int overallPercentile(GearItem item) {
        if (item == null) return 0;
        // The parts and kinds arrays are paired by index, so the base part is measured with the
        // base bounds and both affixes with the affix bounds.
        GearNamePart[] parts = {basePart(item), prefixPart(item), suffixPart(item)};
        RollKind[] kinds = {RollKind.BASE, RollKind.AFFIX, RollKind.AFFIX};
        int total = 0;
        int count = 0;
        for (int index = 0; index < parts.length; index++) {
            if (!hasRollableStats(parts[index])) continue;
            total += range(parts[index], item.itemLevel, kinds[index]).percentile();
            count++;
        }
        return count == 0 ? 0 : (int) Math.round(total / (double) count);
    }

    /**
     * Levels at or below 1 map to 0 and level 50 and above map to 1, linearly between; level 10
     * gives 9/49 ≈ 0.184.
     */
    private static double levelProgress(int itemLevel) {
        return Math.max(0.0, Math.min(1.0, (Math.max(1, itemLevel) - 1) / 49.0));
    }

    /**
     * Without a Random the roll is the deterministic midpoint; otherwise nextDouble's [0, 1) range
     * puts the result in [minimum, maximum).
     */
    private static double quality(Random rng, double minimum, double maximum) {
        if (rng == null) return (minimum + maximum) * 0.5;
        return minimum + rng.nextDouble() * Math.max(0.0, maximum - minimum);
    }

    /**
     * withStat adds to any GEAR_ROLL_QUALITY already in the template's metadata rather than
     * replacing it, so templates are expected to carry none.
     */
    private static GearNamePart scale(GearNamePart template, double quality) {
        GearNamePart scaled = scaleValues(template, quality);
        return scaled == null ? null : scaled.withMetadata(scaled.runtimeMetadata
                .withStat(GearRuntimeStatId.GEAR_ROLL_QUALITY, quality));
    }

    private static GearNamePart scaleValues(GearNamePart template, double quality) {
        // An unlabelled part with every stat zero is returned as the same object; && binds tighter
        // than ||, so a labelled all-zero part is still rebuilt.
        if (template == null || template.label.isBlank() && allZero(template)) return template;
        return new GearNamePart(template.label, template.effect,
                scaledInt(template.red, quality), scaledInt(template.green, quality),
                scaledInt(template.blue, quality), scaledInt(template.yellow, quality),
                scaledInt(template.physical, quality), scaledInt(template.magic, quality),
                scaledInt(template.maxShape, quality), scaledInt(template.maxColor, quality),
                template.skillPoints, template.activeSkillPoints,
                template.cooldownReduction * quality, template.movementSpeed * quality)
                .withMetadata(template.runtimeMetadata);
    }

    /**
     * There is no zero guard on the divisor, since range passes either 1.0 or a positive stored
     * quality.
     */
    private static GearNamePart unscale(GearNamePart value, double quality) {
        if (value == null) return null;
        return new GearNamePart(value.label, value.effect,
                unscaledInt(value.red, quality), unscaledInt(value.green, quality),
                unscaledInt(value.blue, quality), unscaledInt(value.yellow, quality),
                unscaledInt(value.physical, quality), unscaledInt(value.magic, quality),
                unscaledInt(value.maxShape, quality), unscaledInt(value.maxColor, quality),
                value.skillPoints, value.activeSkillPoints,
                value.cooldownReduction / quality, value.movementSpeed / quality)
                .withMetadata(value.runtimeMetadata);
    }

    /**
     * Unlike scaledInt there is no clamp away from zero here, only rounding.
     */
    private static int unscaledInt(int value, double quality) {
        return value == 0 ? 0 : (int) Math.round(value / quality);
    }

    /**
     * A nonzero stat never rounds to zero and keeps its sign: −1 at quality 0.3 rounds to 0 and is
     * clamped back to −1.
     */
    private static int scaledInt(int value, double quality) {
        if (value == 0) return 0;
        int scaled = (int) Math.round(value * quality);
        return value > 0 ? Math.max(1, scaled) : Math.min(-1, scaled);
    }

    /**
     * Compares doubles to exactly 0.0, so any tiny nonzero cooldown or speed value counts as a
     * stat.
     */
    private static boolean allZero(GearNamePart value) {
        return value.red == 0 && value.green == 0 && value.blue == 0 && value.yellow == 0
                && value.physical == 0 && value.magic == 0 && value.maxShape == 0
                && value.maxColor == 0 && value.skillPoints == 0 && value.activeSkillPoints == 0
                && value.cooldownReduction == 0.0 && value.movementSpeed == 0.0;
    }

    /**
     * The base part has an empty label and effect and carries the item's base metadata, so range
     * can find the quality stored when the base was rolled.
     */
    private static GearNamePart basePart(GearItem item) {
        return new GearNamePart("", "", item.baseRed, item.baseGreen, item.baseBlue,
                item.baseYellow, item.basePhysical, item.baseMagic, item.baseMaxShape,
                item.baseMaxColor, item.baseSkillPoints, item.baseActiveSkillPoints,
                item.baseCooldownReduction, item.baseMovementSpeed)
                .withMetadata(item.baseRuntimeMetadata());
    }

    /**
     * Rebuilds the prefix as a part with its own label, effect and metadata so range reads the
     * prefix's stored quality.
     */
    private static GearNamePart prefixPart(GearItem item) {
        return new GearNamePart(item.prefix, item.prefixEffect, item.prefixRed, item.prefixGreen,
                item.prefixBlue, item.prefixYellow, item.prefixPhysical, item.prefixMagic,
                item.prefixMaxShape, item.prefixMaxColor, item.prefixSkillPoints,
                item.prefixActiveSkillPoints, item.prefixCooldownReduction, item.prefixMovementSpeed)
                .withMetadata(item.prefixRuntimeMetadata());
    }

    /**
     * Same as the prefix, using the suffix fields and suffix metadata.
     */
    private static GearNamePart suffixPart(GearItem item) {
        return new GearNamePart(item.suffix, item.suffixEffect, item.suffixRed, item.suffixGreen,
                item.suffixBlue, item.suffixYellow, item.suffixPhysical, item.suffixMagic,
                item.suffixMaxShape, item.suffixMaxColor, item.suffixSkillPoints,
                item.suffixActiveSkillPoints, item.suffixCooldownReduction, item.suffixMovementSpeed)
                .withMetadata(item.suffixRuntimeMetadata());
    }
}
