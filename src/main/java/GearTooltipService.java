/*
 * Builds the tagged text for gear tooltips and stat comparisons, one line per entry with a leading
 * @tag and |-separated fields for a renderer to parse. tooltip copies the caller's Context into an
 * immutable ContextSnapshot and combines it with the item and both display flags into a cache key.
 * It then hands that same snapshot to buildTooltip as its Context, so the built text matches the
 * values it is keyed by. buildTooltip appends identity, dye, effect, stat-total and etch sections,
 * then either keycap hints or a construction breakdown; statParts and rangeStatTagLine turn raw
 * numbers into labelled chips.
 */
import dev.branolio.cache.RenderCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class GearTooltipService {
    /**
     * Static, so one cache is shared by every caller of this class; the name and 128 are passed to
     * RenderCache as given. Entries are keyed by TooltipCacheKey, so reuse depends on record
     * equality of the item, the captured stats and both flags.
     */
    private static final RenderCache<TooltipCacheKey, String> TEXT_CACHE =
            new RenderCache<>("gearTooltipTextCache", 128);

    /**
     * Private constructor: the class only holds static helpers.
     */
    private GearTooltipService() {
    }

    /**
     * Short form with no construction breakdown and no Alt hint, so it shares cache entries with
     * any other call that passes both flags false for an equal item and equal captured stats.
     */
    static String tooltip(GearItem item, Context context) {
        return tooltip(item, context, false, false);
    }

    static String tooltip(GearItem item, Context context, boolean constructionDetails, boolean altCompareHint) {
        // The snapshot is taken before the lookup because it is part of the key: if the player's
        // primary stats or investments change, the key changes and fresh text is built instead of
        // reusing text made from old values.
        ContextSnapshot snapshot = ContextSnapshot.capture(item, context);
        TooltipCacheKey key = new TooltipCacheKey(item, snapshot, constructionDetails, altCompareHint);
        // buildTooltip gets the snapshot rather than the live context, so the text reflects
        // exactly the values stored in the key even if the context changes while building.
        return TEXT_CACHE.getOrCreate(key, () -> buildTooltip(item, snapshot, constructionDetails, altCompareHint));
    }

    /**
     * Only the key's components decide reuse; anything else read while building, such as Text.t
     * labels or helper-service results, stays fixed in cached text until this is called.
     */
    static void clearCache() {
        TEXT_CACHE.clear();
    }

    static int cacheSize() {
        return TEXT_CACHE.size();
    }

    static String comparison(GearItem item, GearItem equipped, Context context) {
        GearComparisonCardModel.Card card = GearComparisonCardModel.compare(item, equipped);
        StringBuilder builder = new StringBuilder();
        builder.append("Direct stat comparison\n");
        builder.append("@detail|Replacing: ").append(card.equipped()).append("\n");
        builder.append("@divider|Stat changes\n");
        for (GearComparisonCardModel.Delta delta : card.deltas()) {
            builder.append("@compare|").append(delta.label()).append("|").append(delta.value()).append("\n");
        }
        if (card.deltas().isEmpty()) {
            builder.append("No direct stat changes.\n");
        }
        builder.append("@detail|Direct stat differences; attunement and special behaviors must also be considered. Percent values are percentage-point changes.\n");
        if (equipped != null) {
            builder.append("@divider|Currently equipped\n");
            // Uses the caller's context, so the equipped item's attunement status is computed
            // against the same current investments.
            builder.append(tooltip(equipped, context, false, false));
        }
        return builder.toString();
    }

    /**
     * Sections go out in a fixed order: name, rarity/base/level tags, core identity, dye, effects,
     * defense, stat totals, etch summary, then either keycap hints or construction details. Here
     * context is always the ContextSnapshot passed from tooltip.
     */
    private static String buildTooltip(GearItem item, Context context, boolean constructionDetails, boolean altCompareHint) {
        StringBuilder builder = new StringBuilder();
        builder.append(item.name).append("\n");
        builder.append("@tags|").append(item.rarity.label)
                .append("|").append(GearAffixService.gearBaseLabel(item))
                .append("|").append(Text.t("item.itemLevel")).append(" ").append(item.itemLevel)
                .append("\n");
        builder.append(gearIdentityTooltipLine(item, context)).append("\n");
        appendDyeIdentity(builder, item);
        // Generic effect chips are listed only when the item has no prefix, suffix or etched
        // effect text, so they never repeat the affix effect lines below. prefixEffect and
        // suffixEffect must be non-null here since isBlank is called on them directly; only
        // etchedEffect is null-checked.
        if (item.prefixEffect.isBlank() && item.suffixEffect.isBlank()
                && (item.etchedEffect == null || item.etchedEffect.isBlank())) {
            for (String chip : ChipService.gearEffectChips(item)) {
                builder.append("@effect|").append(chip).append("\n");
            }
        }
        // The affix-name divider is written only when that affix has effect text, and
        // appendGearEffectLine skips blank text, so a blank effect yields neither line.
        if (!item.prefixEffect.isBlank()) {
            builder.append("@divider|").append(item.prefix).append("\n");
        }
        appendGearEffectLine(builder, item.prefixEffect);
        if (!item.suffixEffect.isBlank()) {
            builder.append("@divider|").append(item.suffix).append("\n");
        }
        appendGearEffectLine(builder, item.suffixEffect);
        String defense = PeripheralDefenseProfile.description(item.baseRuntimeMetadata());
        if (!defense.isBlank()) {
            builder.append("@effect|Defense — ").append(defense).append("\n");
        }

        builder.append("@divider|").append(Text.t("item.total")).append("\n");
        // Primary colour totals come from the context, while shape, colour, physical, magic, skill
        // points, cooldown and movement come from the item's own fields. statParts drops zero and
        // negative values, so an item with nothing positive prints only the divider.
        for (String statPart : statParts(
                context.gearPrimaryStat(item, PrimaryStat.RED),
                context.gearPrimaryStat(item, PrimaryStat.GREEN),
                context.gearPrimaryStat(item, PrimaryStat.BLUE),
                context.gearPrimaryStat(item, PrimaryStat.YELLOW),
                item.maxShape,
                item.maxColor,
                item.physical,
                item.magic,
                item.skillPoints,
                item.activeSkillPoints,
                item.cooldownReduction,
                item.movementSpeed
        )) {
            builder.append("@stat|").append(statPart).append("\n");
        }
        // appendEtchSummary leaves its last line without a newline; the leading newline of the
        // keycap or construction text that follows closes it.
        appendEtchSummary(builder, item);

        // Short form stops here with a Ctrl hint pointing at the construction view, plus the Alt
        // hint when requested; everything below is skipped.
        if (!constructionDetails) {
            builder.append("\n@keycap|Ctrl|").append(Text.t("item.constructionDetails"));
            if (altCompareHint) {
                builder.append("\n@keycap|Alt|Compare");
            }
            return builder.toString();
        }

        // Stat lines already end in a newline, so this yields a blank line between the totals and
        // the construction section.
        builder.append("\n");
        builder.append("@divider|").append(Text.t("item.construction")).append("\n");
        builder.append(Text.t("item.baseRoll")).append(":\n");
        // Base stats use RollKind.BASE and the @base tag, while affixes below use RollKind.AFFIX
        // and @tags, so range lookup and rendering treat them differently.
        appendRollBreakdown(builder, basePart(item), item.itemLevel, GearRollRangeService.RollKind.BASE, "@base");

        if (!item.dyeLattice().isEmpty()) {
            appendDyeConstruction(builder, item);
        }

        // A prefix or suffix section appears only when the affix has a name; the sealed marker
        // goes between the label and the name when the sealed flag is set.
        if (!item.prefix.isBlank()) {
            builder.append("Legacy ").append(Text.t("item.prefix"))
                    .append(item.prefixSealed ? " (" + Text.t("item.sealed") + ")" : "")
                    .append(" - ").append(item.prefix).append(":\n");
            appendGearEffectLine(builder, item.prefixEffect);
            appendRollBreakdown(builder, prefixPart(item), item.itemLevel, GearRollRangeService.RollKind.AFFIX, "@tags");
        }

        if (!item.suffix.isBlank()) {
            builder.append("Legacy ").append(Text.t("item.suffix"))
                    .append(item.suffixSealed ? " (" + Text.t("item.sealed") + ")" : "")
                    .append(" - ").append(item.suffix).append(":\n");
            appendGearEffectLine(builder, item.suffixEffect);
            appendRollBreakdown(builder, suffixPart(item), item.itemLevel, GearRollRangeService.RollKind.AFFIX, "@tags");
        }

        // Etch rolls pass 0 for skill points and active skill points, so those chips never appear
        // for an etch, and the line is left out when every etched value is zero or less.
        if (item.etchedAffix != null && !item.etchedAffix.isBlank()) {
            builder.append("@detail|").append(Text.t("item.etch")).append(" rolls\n");
            List<String> etchParts = statParts(
                    item.etchedRed,
                    item.etchedGreen,
                    item.etchedBlue,
                    item.etchedYellow,
                    item.etchedMaxShape,
                    item.etchedMaxColor,
                    item.etchedPhysical,
                    item.etchedMagic,
                    0,
                    0,
                    item.etchedCooldownReduction,
                    item.etchedMovementSpeed
            );
            if (!etchParts.isEmpty()) {
                builder.append(ChipService.tagLine("@tags", etchParts)).append("\n");
            }
        }

        // The construction form ends with the Alt hint alone; no Ctrl hint is added because the
        // details are already shown.
        if (altCompareHint) {
            builder.append("\n@keycap|Alt|Compare");
        }
        return builder.toString();
    }

    /**
     * Writes nothing when there is no etched affix name. The normalized effect line is skipped
     * when null or blank, leaving only the divider.
     */
    private static void appendEtchSummary(StringBuilder builder, GearItem item) {
        if (item.etchedAffix == null || item.etchedAffix.isBlank()) {
            return;
        }
        String normalized = GearAffixService.normalizedEtchedEffect(item.etchedAffix, item.etchedEffect);
        builder.append("\n@divider|").append(Text.t("item.etch")).append(" — ").append(item.etchedAffix);
        if (normalized != null && !normalized.isBlank()) {
            builder.append("\n@effect|").append(normalized);
        }
    }

    /**
     * An empty lattice prints Uncolored 0/capacity; otherwise the composition and filled total
     * over capacity, e.g. Red 2 and Blue 1 with total 3 and capacity 5 gives "Dye: Red 2 + Blue 1
     * · 3/5". Capacity depends only on item level.
     */
    private static void appendDyeIdentity(StringBuilder builder, GearItem item) {
        GearDyeLattice lattice = item.dyeLattice();
        if (lattice.isEmpty()) {
            builder.append("@detail|Dye: Uncolored 0/").append(GearDyeLattice.capacity(item.itemLevel)).append("\n");
            return;
        }
        builder.append("@detail|Dye: ").append(dyeComposition(lattice))
                .append(" · ").append(lattice.total())
                .append("/").append(GearDyeLattice.capacity(item.itemLevel))
                .append("\n");
    }

    /**
     * Called only for a non-empty lattice. The dye is compiled into a GearNamePart so its effect
     * and stats print like an affix, but through statTagLine, so dye stats show no roll range, and
     * a part with no positive stats prints the no-direct-stats label.
     */
    private static void appendDyeConstruction(StringBuilder builder, GearItem item) {
        GearDyeLattice lattice = item.dyeLattice();
        GearNamePart part = GearStructuralDyeService.compile(item, lattice);
        builder.append("@detail|Dye rolls — ").append(GearStructuralDyeService.dyeFormName(lattice)).append("\n");
        builder.append("@effect|").append(part.effect).append("\n");
        builder.append(statTagLine("@tags",
                part.red,
                part.green,
                part.blue,
                part.yellow,
                part.maxShape,
                part.maxColor,
                part.physical,
                part.magic,
                part.skillPoints,
                part.activeSkillPoints,
                part.cooldownReduction,
                part.movementSpeed))
                .append("\n");
    }

    /**
     * Colours with a zero or negative count are left out and the rest keep red, green, blue,
     * yellow order joined by " + "; with none positive the result is an empty string.
     */
    private static String dyeComposition(GearDyeLattice lattice) {
        List<String> parts = new ArrayList<>();
        if (lattice.red() > 0) {
            parts.add("Red " + lattice.red());
        }
        if (lattice.green() > 0) {
            parts.add("Green " + lattice.green());
        }
        if (lattice.blue() > 0) {
            parts.add("Blue " + lattice.blue());
        }
        if (lattice.yellow() > 0) {
            parts.add("Yellow " + lattice.yellow());
        }
        return String.join(" + ", parts);
    }

    /**
     * A part with no rollable stats gets a single no-direct-stats line under the given tag.
     * Otherwise the range supplies percentile, quality bounds and minimum and maximum parts; a
     * legacy estimate prints a legacy label in place of the percentile. Example: percentile 73
     * with quality 0.812 to 1.0 gives "...: 73/100 | ...: 81%-100%".
     */
    private static void appendRollBreakdown(
            StringBuilder builder,
            GearNamePart part,
            int itemLevel,
            GearRollRangeService.RollKind kind,
            String tag
    ) {
        if (!GearRollRangeService.hasRollableStats(part)) {
            builder.append(tag).append("|").append(Text.t("item.noDirectStats")).append("\n");
            return;
        }
        GearRollRangeService.RollRange range = GearRollRangeService.range(part, itemLevel, kind);
        if (range.legacyEstimate()) {
            builder.append("@detail|").append(Text.t("item.rollLegacy")).append(" | ");
        } else {
            builder.append("@detail|").append(Text.t("item.rollPercentile")).append(": ")
                    .append(range.percentile()).append("/100 | ");
        }
        builder.append(Text.t("item.rollQualityRange")).append(": ")
                .append(formatQuality(range.minimumQuality()))
                .append("-")
                .append(formatQuality(range.maximumQuality()))
                .append("\n");
        builder.append(rangeStatTagLine(tag, part, range.minimum(), range.maximum())).append("\n");
    }

    /**
     * Rounds a fraction to a whole percent: 0.815 gives 82% and 0.8149 gives 81%.
     */
    private static String formatQuality(double value) {
        return Math.round(value * 100.0) + "%";
    }

    /**
     * Each flat stat shows its rolled value and a bracketed range, and only when the rolled value
     * is positive; skill points and active skill points print without a range. Cooldown is shown
     * as a reduction with a minus sign, movement speed with a plus.
     */
    private static String rangeStatTagLine(String tag, GearNamePart part, GearNamePart min, GearNamePart max) {
        List<String> parts = new ArrayList<>();
        addRangeStatPart(parts, Text.t("item.stat.red"), part.red, min.red, max.red);
        addRangeStatPart(parts, Text.t("item.stat.green"), part.green, min.green, max.green);
        addRangeStatPart(parts, Text.t("item.stat.blue"), part.blue, min.blue, max.blue);
        addRangeStatPart(parts, Text.t("item.stat.yellow"), part.yellow, min.yellow, max.yellow);
        addRangeStatPart(parts, Text.t("item.stat.shape"), part.maxShape, min.maxShape, max.maxShape);
        addRangeStatPart(parts, Text.t("item.stat.color"), part.maxColor, min.maxColor, max.maxColor);
        addRangeStatPart(parts, Text.t("item.stat.physical"), part.physical, min.physical, max.physical);
        addRangeStatPart(parts, Text.t("item.stat.magic"), part.magic, min.magic, max.magic);
        if (part.skillPoints > 0) {
            parts.add(Text.t("item.stat.skillPoints") + " +" + part.skillPoints);
        }
        if (part.activeSkillPoints > 0) {
            parts.add(Text.t("item.stat.activeSkillPoints") + " +" + part.activeSkillPoints);
        }
        addRangePercentPart(parts, Text.t("item.stat.cooldown"), part.cooldownReduction, min.cooldownReduction, max.cooldownReduction, true);
        addRangePercentPart(parts, Text.t("item.stat.moveSpeed"), part.movementSpeed, min.movementSpeed, max.movementSpeed, false);
        return ChipService.tagLine(tag, parts);
    }

    private static void addRangeStatPart(List<String> parts, String label, int value, int min, int max) {
        if (value > 0) {
            parts.add(label + " +" + value + " [" + min + "-" + max + "]");
        }
    }

    /**
     * Values are fractions: value 0.05, min 0.03, max 0.06 with reduction true gives "<label>
     * -5.0% [3.0%-6.0%]". Zero or negative values add nothing.
     */
    private static void addRangePercentPart(List<String> parts, String label, double value, double min, double max, boolean reduction) {
        if (value <= 0.0) {
            return;
        }
        parts.add(label + (reduction ? " -" : " +") + formatPercent(value)
                + " [" + formatPercent(min) + "-" + formatPercent(max) + "]");
    }

    /**
     * Locale.ROOT keeps the decimal separator as a dot whatever the default locale.
     */
    private static String formatPercent(double value) {
        return String.format(Locale.ROOT, "%.1f%%", value * 100.0);
    }

    /**
     * GearNamePart's constructor takes physical and magic before max shape and max colour, unlike
     * statParts; keep this argument order when adding fields. The base part carries empty name and
     * effect strings.
     */
    private static GearNamePart basePart(GearItem item) {
        return new GearNamePart(
                "",
                "",
                item.baseRed,
                item.baseGreen,
                item.baseBlue,
                item.baseYellow,
                item.basePhysical,
                item.baseMagic,
                item.baseMaxShape,
                item.baseMaxColor,
                item.baseSkillPoints,
                item.baseActiveSkillPoints,
                item.baseCooldownReduction,
                item.baseMovementSpeed
        ).withMetadata(item.baseRuntimeMetadata());
    }

    /**
     * Same argument order as basePart, filled from the prefix fields and tagged with the prefix
     * metadata.
     */
    private static GearNamePart prefixPart(GearItem item) {
        return new GearNamePart(
                item.prefix,
                item.prefixEffect,
                item.prefixRed,
                item.prefixGreen,
                item.prefixBlue,
                item.prefixYellow,
                item.prefixPhysical,
                item.prefixMagic,
                item.prefixMaxShape,
                item.prefixMaxColor,
                item.prefixSkillPoints,
                item.prefixActiveSkillPoints,
                item.prefixCooldownReduction,
                item.prefixMovementSpeed
        ).withMetadata(item.prefixRuntimeMetadata());
    }

    /**
     * Same argument order as basePart, filled from the suffix fields and tagged with the suffix
     * metadata.
     */
    private static GearNamePart suffixPart(GearItem item) {
        return new GearNamePart(
                item.suffix,
                item.suffixEffect,
                item.suffixRed,
                item.suffixGreen,
                item.suffixBlue,
                item.suffixYellow,
                item.suffixPhysical,
                item.suffixMagic,
                item.suffixMaxShape,
                item.suffixMaxColor,
                item.suffixSkillPoints,
                item.suffixActiveSkillPoints,
                item.suffixCooldownReduction,
                item.suffixMovementSpeed
        ).withMetadata(item.suffixRuntimeMetadata());
    }

    private static String gearMechanicTagLine(GearItem item) {
        List<String> parts = ChipService.gearEffectChips(item);
        if (parts.isEmpty()) {
            parts = List.of(Text.t("item.directStats"));
        }
        return ChipService.tagLine("@tags", parts);
    }

    /**
     * A Prismatic identity with a positive value is always reported active. A single primary
     * colour compares the player's investment in it, excluding gear, with the item's requirement:
     * with requirement 20, investment 15 shows "Attunement 15/20" and 20 or more shows "Attuned
     * +bonus". Any other identity, or a value of zero or less, reads Unfocused.
     */
    private static String gearIdentityTooltipLine(GearItem item, Context context) {
        PrimaryStat identity = GearAffixService.baseIdentity(item);
        int baseIdentityValue = GearAffixService.baseIdentityValue(item);
        if (identity == PrimaryStat.PRISMATIC && baseIdentityValue > 0) {
            return "@metric|Core identity: Prismatic +" + baseIdentityValue + "|Always active";
        }
        if (isPrimaryColor(identity) && baseIdentityValue > 0) {
            int required = GearAffixService.attunementRequirement(item);
            int investment = context.primaryInvestmentWithoutGear(identity);
            // The bonus is computed either way but only printed when attuned.
            int bonus = GearAffixService.attunementBonus(item, investment >= required);
            String status = investment >= required
                    ? "Attuned +" + bonus
                    : "Attunement " + investment + "/" + required;
            return "@metric|Core identity: " + identity.label + " +" + baseIdentityValue + "|" + status;
        }
        return "@metric|Core identity: Unfocused";
    }

    /**
     * Null or blank effects add nothing, so callers can pass any affix effect without checking it
     * first.
     */
    private static void appendGearEffectLine(StringBuilder builder, String effect) {
        if (effect == null || effect.isBlank()) {
            return;
        }
        builder.append("@effect|").append(effect).append("\n");
    }

    /**
     * Joins the chips with "|" after the prefix and substitutes the no-direct-stats label when no
     * value is positive, so the line is never the bare prefix.
     */
    private static String statTagLine(
            String prefix,
            int red,
            int green,
            int blue,
            int yellow,
            int maxShape,
            int maxColor,
            int physical,
            int magic,
            int skillPoints,
            int activeSkillPoints,
            double cooldownReduction,
            double movementSpeed
    ) {
        List<String> parts = statParts(
                red,
                green,
                blue,
                yellow,
                maxShape,
                maxColor,
                physical,
                magic,
                skillPoints,
                activeSkillPoints,
                cooldownReduction,
                movementSpeed
        );
        if (parts.isEmpty()) {
            return prefix + "|" + Text.t("item.noDirectStats");
        }
        return prefix + "|" + String.join("|", parts);
    }

    /**
     * Fixed chip order: four colours, shape, colour, physical, magic, skill points, active skill
     * points, cooldown, movement speed; only positive values appear. Percent fractions are scaled
     * by 100 and formatted with the default locale, e.g. cooldown 0.125 gives "-12.5%".
     */
    private static List<String> statParts(
            int red,
            int green,
            int blue,
            int yellow,
            int maxShape,
            int maxColor,
            int physical,
            int magic,
            int skillPoints,
            int activeSkillPoints,
            double cooldownReduction,
            double movementSpeed
    ) {
        List<String> parts = new ArrayList<>();
        addStatPart(parts, Text.t("item.stat.red"), red);
        addStatPart(parts, Text.t("item.stat.green"), green);
        addStatPart(parts, Text.t("item.stat.blue"), blue);
        addStatPart(parts, Text.t("item.stat.yellow"), yellow);
        addStatPart(parts, Text.t("item.stat.shape"), maxShape);
        addStatPart(parts, Text.t("item.stat.color"), maxColor);
        addStatPart(parts, Text.t("item.stat.physical"), physical);
        addStatPart(parts, Text.t("item.stat.magic"), magic);
        if (skillPoints > 0) {
            parts.add(Text.t("item.stat.skillPoints") + " +" + skillPoints);
        }
        if (activeSkillPoints > 0) {
            parts.add(Text.t("item.stat.activeSkillPoints") + " +" + activeSkillPoints);
        }
        if (cooldownReduction > 0) {
            parts.add(Text.t("item.stat.cooldown") + " -" + String.format("%.1f", cooldownReduction * 100) + "%");
        }
        if (movementSpeed > 0) {
            parts.add(Text.t("item.stat.moveSpeed") + " +" + String.format("%.1f", movementSpeed * 100) + "%");
        }
        return parts;
    }

    private static void addStatPart(List<String> parts, String label, int value) {
        if (value > 0) {
            parts.add(label + " +" + value);
        }
    }

    /**
     * PRISMATIC and any other non-colour value return false, which keeps them out of the
     * attunement branch.
     */
    private static boolean isPrimaryColor(PrimaryStat stat) {
        return stat == PrimaryStat.RED
                || stat == PrimaryStat.GREEN
                || stat == PrimaryStat.BLUE
                || stat == PrimaryStat.YELLOW;
    }

    /**
     * Supplies per-item colour totals and gear-free investment levels; tooltip reads it through
     * ContextSnapshot.capture, so an implementation is queried eight times per tooltip call, cache
     * hit or not.
     */
    interface Context {
        int gearPrimaryStat(GearItem item, PrimaryStat stat);
        int primaryInvestmentWithoutGear(PrimaryStat stat);
    }

    /**
     * Record equality covers all four components, so the same item seen with different stats or
     * flags gets its own entry.
     */
    private record TooltipCacheKey(
            GearItem item,
            ContextSnapshot context,
            boolean constructionDetails,
            boolean altCompareHint
    ) {
    }

    /**
     * Immutable copy of the eight values a Context yields for one item, itself a Context so
     * buildTooltip can read from it. gearPrimaryStat ignores its item argument and returns the
     * captured values, so a snapshot is only valid for the item it was captured for.
     */
    private record ContextSnapshot(
            int red,
            int green,
            int blue,
            int yellow,
            int redInvestment,
            int greenInvestment,
            int blueInvestment,
            int yellowInvestment
    ) implements Context {
        static ContextSnapshot capture(GearItem item, Context context) {
            return new ContextSnapshot(
                    context.gearPrimaryStat(item, PrimaryStat.RED),
                    context.gearPrimaryStat(item, PrimaryStat.GREEN),
                    context.gearPrimaryStat(item, PrimaryStat.BLUE),
                    context.gearPrimaryStat(item, PrimaryStat.YELLOW),
                    context.primaryInvestmentWithoutGear(PrimaryStat.RED),
                    context.primaryInvestmentWithoutGear(PrimaryStat.GREEN),
                    context.primaryInvestmentWithoutGear(PrimaryStat.BLUE),
                    context.primaryInvestmentWithoutGear(PrimaryStat.YELLOW)
            );
        }

        @Override
        public int gearPrimaryStat(GearItem item, PrimaryStat stat) {
            // Any PrimaryStat other than the four colours, such as PRISMATIC, yields 0.
            return switch (stat) {
                case RED -> red;
                case GREEN -> green;
                case BLUE -> blue;
                case YELLOW -> yellow;
                default -> 0;
            };
        }

        @Override
        public int primaryInvestmentWithoutGear(PrimaryStat stat) {
            return switch (stat) {
                case RED -> redInvestment;
                case GREEN -> greenInvestment;
                case BLUE -> blueInvestment;
                case YELLOW -> yellowInvestment;
                default -> 0;
            };
        }
    }
}
