/*
 * Immutable bundle of numeric runtime stats keyed by GearRuntimeStatId, plus a set of GearEffectId
 * flags, carried by gear parts. Each with-method either returns the same instance when nothing
 * changes or builds a new one from copied maps, so existing instances are never altered and EMPTY
 * can serve as the shared starting point. encode and decode convert to and from comma-separated
 * "s:NAME:value" and "e:NAME" entries. migrateLegacyText builds metadata from free effect text by
 * reading percentages for known phrases through EffectTextParser.
 */
import dev.branolio.effects.CompiledEffectText;
import dev.branolio.effects.EffectTextParser;

import java.util.EnumMap;
import java.util.EnumSet;

final class GearRuntimeMetadata {
    static final GearRuntimeMetadata EMPTY =
            new GearRuntimeMetadata(new EnumMap<>(GearRuntimeStatId.class), EnumSet.noneOf(GearEffectId.class));

    /**
     * A missing stat reads as 0.0; withStat never inserts a value smaller in magnitude than 1e-7.
     */
    private final EnumMap<GearRuntimeStatId, Double> stats;
    private final EnumSet<GearEffectId> effects;

    private GearRuntimeMetadata(EnumMap<GearRuntimeStatId, Double> stats, EnumSet<GearEffectId> effects) {
        this.stats = stats;
        this.effects = effects;
    }

    /**
     * A null or absent stat yields 0.0, so callers cannot tell an unset stat from a zero one.
     */
    double value(GearRuntimeStatId stat) {
        return stat == null ? 0.0 : stats.getOrDefault(stat, 0.0);
    }

    boolean has(GearEffectId effect) {
        return effect != null && effects.contains(effect);
    }

    boolean isEmpty() {
        return stats.isEmpty() && effects.isEmpty();
    }

    /**
     * Adds to the existing value rather than replacing it: two calls with 0.3 give 0.6. A sum that
     * cancels leaves a stored 0.0 entry, which value reports as 0.0 and encode skips, though
     * isEmpty then returns false.
     */
    GearRuntimeMetadata withStat(GearRuntimeStatId stat, double value) {
        if (stat == null || Math.abs(value) < 0.0000001) return this;
        EnumMap<GearRuntimeStatId, Double> copy = new EnumMap<>(stats);
        copy.merge(stat, value, Double::sum);
        return new GearRuntimeMetadata(copy, effects.clone());
    }

    /**
     * Returns the same instance for null or an effect already present, so repeated adds are
     * harmless.
     */
    GearRuntimeMetadata withEffect(GearEffectId effect) {
        if (effect == null || effects.contains(effect)) return this;
        EnumSet<GearEffectId> copy = effects.clone();
        copy.add(effect);
        return new GearRuntimeMetadata(new EnumMap<>(stats), copy);
    }

    /**
     * Sums the other side's stats into this one and unions the effects, walking every enum
     * constant through value and has; null or empty input returns this unchanged.
     */
    GearRuntimeMetadata plus(GearRuntimeMetadata other) {
        if (other == null || other.isEmpty()) return this;
        GearRuntimeMetadata result = this;
        for (GearRuntimeStatId stat : GearRuntimeStatId.values()) {
            result = result.withStat(stat, other.value(stat));
        }
        for (GearEffectId effect : GearEffectId.values()) {
            if (other.has(effect)) result = result.withEffect(effect);
        }
        return result;
    }

    /**
     * Stats come out in enum declaration order, followed by effects in EnumSet order, e.g.
     * "s:CRIT_CHANCE:0.05"; near-zero stats are omitted, so decode(encode()) drops them.
     */
    String encode() {
        StringBuilder builder = new StringBuilder();
        for (GearRuntimeStatId stat : GearRuntimeStatId.values()) {
            double value = value(stat);
            if (Math.abs(value) < 0.0000001) continue;
            append(builder, "s:" + stat.name() + ":" + Double.toString(value));
        }
        for (GearEffectId effect : effects) {
            append(builder, "e:" + effect.name());
        }
        return builder.toString();
    }

    /**
     * Malformed entries are skipped one by one: an unknown enum name or an unparsable number
     * throws IllegalArgumentException (NumberFormatException is a subclass), and other shapes
     * match neither branch. Repeated stat entries sum through withStat.
     */
    static GearRuntimeMetadata decode(String encoded) {
        if (encoded == null || encoded.isBlank()) return EMPTY;
        GearRuntimeMetadata result = EMPTY;
        for (String entry : encoded.split(",")) {
            // The -1 limit keeps trailing empty fields, so "s:X:" has three parts and fails in
            // parseDouble instead of being treated as a two-part entry.
            String[] part = entry.split(":", -1);
            try {
                if (part.length == 3 && "s".equals(part[0])) {
                    result = result.withStat(GearRuntimeStatId.valueOf(part[1]), Double.parseDouble(part[2]));
                } else if (part.length == 2 && "e".equals(part[0])) {
                    result = result.withEffect(GearEffectId.valueOf(part[1]));
                }
            } catch (IllegalArgumentException ignored) {}
        }
        return result;
    }

    /**
     * Each phrase's percent is stored as a fraction, so 15 becomes 0.15, and a percent of zero
     * adds nothing; phrases sharing a stat, such as the two echo and the two spread phrases, add
     * together.
     */
    static GearRuntimeMetadata migrateLegacyText(String text) {
        if (text == null || text.isBlank()) return EMPTY;
        CompiledEffectText parsed = EffectTextParser.compile(text);
        GearRuntimeMetadata result = EMPTY;
        result = percent(result, parsed, GearRuntimeStatId.ON_HIT_SUNDER_CHANCE, "chance on hit to Sunder");
        result = percent(result, parsed, GearRuntimeStatId.ON_HIT_SLOW_CHANCE, "chance on hit to Slow");
        result = percent(result, parsed, GearRuntimeStatId.ON_HIT_MARK_CHANCE, "chance on hit to Mark");
        result = percent(result, parsed, GearRuntimeStatId.NEGATE_CHANCE, "chance when hit to negate");
        result = percent(result, parsed, GearRuntimeStatId.INCOMING_DAMAGE_REDUCTION, "Reduces incoming damage by");
        result = percent(result, parsed, GearRuntimeStatId.ACTIVE_SKILL_ECHO_CHANCE,
                "chance for projectile and non-duration skills to echo");
        result = percent(result, parsed, GearRuntimeStatId.ACTIVE_SKILL_ECHO_CHANCE, "chance for active skills to echo");
        result = percent(result, parsed, GearRuntimeStatId.DASH_MOVEMENT_SPEED, "After dashing, gain");
        result = percent(result, parsed, GearRuntimeStatId.SHIELDED_DAMAGE_REDUCTION,
                "While you have a shield, reduces incoming damage by");
        result = percent(result, parsed, GearRuntimeStatId.VIRAL_SPREAD_RANGE, "Viral spreads");
        result = percent(result, parsed, GearRuntimeStatId.VIRAL_SPREAD_RANGE, "Venom spreads");
        result = percent(result, parsed, GearRuntimeStatId.VIRAL_SPREAD_CHANCE,
                "increased spread chance");
        result = percent(result, parsed, GearRuntimeStatId.SUNDERED_DAMAGE_BONUS,
                "increased damage to Sundered enemies");
        result = percent(result, parsed, GearRuntimeStatId.AFTERIMAGE_DAMAGE_BONUS,
                "your next skill deals");
        result = percent(result, parsed, GearRuntimeStatId.DOT_DAMAGE_BONUS,
                "Damage-over-time effects deal");
        result = percent(result, parsed, GearRuntimeStatId.INCOMING_DEBUFF_REDUCTION,
                "Incoming debuffs last");
        result = percent(result, parsed, GearRuntimeStatId.SHAPE_REGEN_CRIT_CHANCE,
                "Shape regeneration ticks a");
        result = percent(result, parsed, GearRuntimeStatId.REGEN_CRIT_BONUS,
                "Regeneration crits restore");
        result = percent(result, parsed, GearRuntimeStatId.CRIT_CHANCE,
                "Increases critical chance by");
        result = percent(result, parsed, GearRuntimeStatId.RARE_DROP_BONUS,
                "Increases rare gear drop chance by");
        result = percent(result, parsed, GearRuntimeStatId.ALL_DROP_BONUS,
                "Increases all gear drop chance by");
        result = percent(result, parsed, GearRuntimeStatId.SHIELD_CAPACITY,
                "Increases Shield capacity by");
        // Effect flags are decided by each GearEffectId's own matchesLegacy test against the
        // parsed text.
        for (GearEffectId effect : GearEffectId.values()) {
            if (effect.matchesLegacy(parsed)) result = result.withEffect(effect);
        }
        return result;
    }

    private static GearRuntimeMetadata percent(GearRuntimeMetadata metadata,
                                               CompiledEffectText parsed,
                                               GearRuntimeStatId stat, String phrase) {
        return metadata.withStat(stat, parsed.percent(phrase) / 100.0);
    }

    /**
     * Puts a comma only between entries, never leading or trailing.
     */
    private static void append(StringBuilder builder, String part) {
        if (builder.length() > 0) builder.append(',');
        builder.append(part);
    }
}
