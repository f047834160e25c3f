/*
 * Turns gear runtime metadata, free-text effect descriptions and skill descriptions with tags into
 * short display labels ("chips") and pipe-separated tag lines. Metadata goes through
 * metadataMechanics, effect text through parseEffect, and skill text and tags through
 * addSkillTagFact, parseEffect and parseSkillData; each path fills a list of MechanicFact objects.
 * aggregateFacts merges that list into one fact per MechanicType, and chipsForFacts then renders
 * each fact's label and lets aggregate fold identical labels into "label xN". The class keeps no
 * state: every method is static and each call builds its own lists.
 */
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holder for static methods only; the private constructor means it is never instantiated.
 */
final class ChipService {
    private ChipService() {}

    /**
     * A null gear yields an immutable empty list. Otherwise the facts come from the gear's runtime
     * metadata, already merged by type.
     */
    static List<MechanicFact> gearMechanics(GearItem gear) {
        if (gear == null) return List.of();
        return metadataMechanics(gear.runtimeMetadata());
    }

    /**
     * Facts of different types can share a label, so the chip list may contain entries like
     * "Sunder x2".
     */
    static List<String> gearEffectChips(GearItem gear) {
        return chipsForFacts(gearMechanics(gear));
    }

    static String gearEffectTagLine(GearItem gear) {
        return tagLine("@tags", gearEffectChips(gear));
    }

    /**
     * A non-blank etchedAffix only gates the result. The chips come from etchedRuntimeMetadata and
     * the affix text itself is never parsed.
     */
    static List<String> etchedEffectChips(GearItem gear) {
        if (gear == null || gear.etchedAffix == null || gear.etchedAffix.isBlank()) return List.of();
        List<MechanicFact> metadataFacts = metadataMechanics(gear.etchedRuntimeMetadata());
        return chipsForFacts(metadataFacts);
    }

    /**
     * The order of calls fixes the order of the output, because aggregateFacts keys a
     * LinkedHashMap by the first fact of each type. Several stats share a type and so add up under
     * the first label present. For example, INCOMING_DAMAGE_REDUCTION 0.10 and
     * SHIELDED_DAMAGE_REDUCTION 0.05 become one "D. Reduction 15%". With only ALL_DROP_BONUS set,
     * the RARE_FIND chip reads "Gear Find".
     */
    private static List<MechanicFact> metadataMechanics(GearRuntimeMetadata metadata) {
        List<MechanicFact> facts = new ArrayList<>();
        // Null or empty metadata returns a mutable empty list without running aggregation.
        if (metadata == null || metadata.isEmpty()) return facts;
        // Stat values are fractions; addMetadataPercent scales them to percentages and skips any
        // that are not positive.
        addMetadataPercent(facts, metadata, GearRuntimeStatId.INCOMING_DAMAGE_REDUCTION, MechanicType.DAMAGE_REDUCTION, "D. Reduction");
        addMetadataPercent(facts, metadata, GearRuntimeStatId.SHIELDED_DAMAGE_REDUCTION, MechanicType.DAMAGE_REDUCTION, "Shielded DR");
        addMetadataPercent(facts, metadata, GearRuntimeStatId.SHIELD_CAPACITY, MechanicType.SHIELD_CAPACITY, "Shield Cap");
        addMetadataPercent(facts, metadata, GearRuntimeStatId.BARRIER_EFFICIENCY, MechanicType.BARRIER_EFFICIENCY, "Barrier Eff");
        addMetadataPercent(facts, metadata, GearRuntimeStatId.GLANCE_REDUCTION, MechanicType.GLANCING_CHARGE, "Glance");
        addMetadataPercent(facts, metadata, GearRuntimeStatId.VIRAL_SPREAD_RANGE, MechanicType.VENOM_RANGE, "Viral Range");
        addMetadataPercent(facts, metadata, GearRuntimeStatId.VIRAL_SPREAD_CHANCE, MechanicType.VENOM_CHANCE, "Viral Chance");
        addMetadataPercent(facts, metadata, GearRuntimeStatId.DOT_DAMAGE_BONUS, MechanicType.DOT_DAMAGE, "DoT Damage");
        addMetadataPercent(facts, metadata, GearRuntimeStatId.ON_HIT_SUNDER_CHANCE, MechanicType.SUNDER_CHANCE, "Sunder");
        addMetadataPercent(facts, metadata, GearRuntimeStatId.ON_HIT_SLOW_CHANCE, MechanicType.SLOW_CHANCE, "Slow");
        addMetadataPercent(facts, metadata, GearRuntimeStatId.ON_HIT_MARK_CHANCE, MechanicType.MARK_APPLY, "Mark");
        addMetadataPercent(facts, metadata, GearRuntimeStatId.NEGATE_CHANCE, MechanicType.NEGATE_CHANCE, "Negate");
        addMetadataPercent(facts, metadata, GearRuntimeStatId.CRIT_CHANCE, MechanicType.CRIT_CHANCE, "Crit");
        addMetadataPercent(facts, metadata, GearRuntimeStatId.RARE_DROP_BONUS, MechanicType.RARE_FIND, "Rare Find");
        addMetadataPercent(facts, metadata, GearRuntimeStatId.ALL_DROP_BONUS, MechanicType.RARE_FIND, "Gear Find");
        addMetadataPercent(facts, metadata, GearRuntimeStatId.DASH_MOVEMENT_SPEED, MechanicType.MOVE_SPEED, "Move Speed");
        addMetadataPercent(facts, metadata, GearRuntimeStatId.INCOMING_DEBUFF_REDUCTION, MechanicType.DEBUFF_MITIGATION, "Debuff Mit");
        addMetadataPercent(facts, metadata, GearRuntimeStatId.ACTIVE_SKILL_ECHO_CHANCE, MechanicType.ECHO_CHANCE, "Echo");
        addMetadataPercent(facts, metadata, GearRuntimeStatId.SUNDERED_DAMAGE_BONUS, MechanicType.SUNDER_DAMAGE, "Sunder Dmg");
        addMetadataPercent(facts, metadata, GearRuntimeStatId.AFTERIMAGE_DAMAGE_BONUS, MechanicType.NEXT_SKILL_DAMAGE, "Next Skill Dmg");
        addMetadataPercent(facts, metadata, GearRuntimeStatId.SHAPE_REGEN_CRIT_CHANCE, MechanicType.REGEN_CRIT, "Regen Crit");
        addMetadataPercent(facts, metadata, GearRuntimeStatId.REGEN_CRIT_BONUS, MechanicType.SHAPE_RESTORE, "Shape Restore");
        // Either dash-related stat being positive also adds a valueless "After Dash" trigger chip
        // next to its own percentage chip.
        if (metadata.value(GearRuntimeStatId.DASH_MOVEMENT_SPEED) > 0.0 || metadata.value(GearRuntimeStatId.AFTERIMAGE_DAMAGE_BONUS) > 0.0) {
            facts.add(new MechanicFact(MechanicType.DASH_TRIGGER, "After Dash", 0.0, 1));
        }
        // Effect-flag facts mostly carry value 0, so chipLabel shows the bare label. Duplicate
        // types, such as SUNDER_APPLY from several flags, collapse into one fact in
        // aggregateFacts.
        if (metadata.has(GearEffectId.TRIGGERED_PROJECTILE_SUNDER)) {
            facts.add(new MechanicFact(MechanicType.SUNDER_APPLY, "Sunder", 0.0, 1));
        }
        if (metadata.has(GearEffectId.TRIGGERED_PROJECTILE_FORK)) {
            facts.add(new MechanicFact(MechanicType.FORK_COUNT, "Fork", 1.0, 1));
        }
        if (metadata.has(GearEffectId.AEGIS_RADIUS) || metadata.has(GearEffectId.AEGIS_SUNDER)) {
            facts.add(new MechanicFact(MechanicType.AEGIS_STEP, "Aegis Step", 0.0, 1));
        }
        if (metadata.has(GearEffectId.AEGIS_SUNDER) || metadata.has(GearEffectId.DASH_WAKE_SUNDER)) {
            facts.add(new MechanicFact(MechanicType.SUNDER_APPLY, "Sunder", 0.0, 1));
        }
        if (metadata.has(GearEffectId.DASH_WAKE_SIZE) || metadata.has(GearEffectId.DASH_WAKE_LINGERING) || metadata.has(GearEffectId.DASH_WAKE_SUNDER)) {
            facts.add(new MechanicFact(MechanicType.RAZOR_WAKE, "Razor Wake", 0.0, 1));
        }
        if (metadata.has(GearEffectId.PHASE_CUT) || metadata.has(GearEffectId.PHASE_SLOW)) {
            facts.add(new MechanicFact(MechanicType.PHASE_THREAD, "Phase Thread", 0.0, 1));
        }
        if (metadata.has(GearEffectId.PHASE_CUT)) {
            facts.add(new MechanicFact(MechanicType.CUT, "Cut", 0.0, 1));
        }
        if (metadata.has(GearEffectId.PHASE_SLOW) || metadata.has(GearEffectId.ECHO_SLOW)) {
            facts.add(new MechanicFact(MechanicType.SLOW_APPLY, "Slow", 0.0, 1));
        }
        if (metadata.has(GearEffectId.ECHO_NOVA)) {
            facts.add(new MechanicFact(MechanicType.NOVA, "Nova", 0.0, 1));
        }
        if (metadata.has(GearEffectId.ECHO_NOVA) || metadata.has(GearEffectId.ECHO_SLOW)) {
            facts.add(new MechanicFact(MechanicType.ECHO_REVERSAL, "Echo Reversal", 0.0, 1));
        }
        if (metadata.has(GearEffectId.NEGATED_HITS_RESTORE_SHAPE)) {
            facts.add(new MechanicFact(MechanicType.SHAPE_RESTORE, "Shape Restore", 0.0, 1));
        }
        if (metadata.has(GearEffectId.PERSISTENT_REACH)) {
            // Fixed values here are shown through the default percent formatting, e.g. "Persistent
            // Area 12%".
            facts.add(new MechanicFact(MechanicType.AREA_EFFECT, "Persistent Area", 12.0, 1));
        }
        if (metadata.has(GearEffectId.PERSISTENT_DURATION)) {
            // The figure lives in the label because a non-zero DURATION_SECONDS value would render
            // as seconds; with value 0 chipLabel adds no suffix.
            facts.add(new MechanicFact(MechanicType.DURATION_SECONDS, "Persistent Duration +16%", 0.0, 1));
        }
        if (metadata.has(GearEffectId.STATUS_CATALYST)) {
            // If INCOMING_DEBUFF_REDUCTION was positive, this merges into that earlier
            // DEBUFF_MITIGATION fact, which keeps the label "Debuff Mit".
            facts.add(new MechanicFact(MechanicType.DEBUFF_MITIGATION, "Status Duration +20%", 0.0, 1));
        }
        if (metadata.has(GearEffectId.TRIGGER_AMPLIFIER)) {
            facts.add(new MechanicFact(MechanicType.SKILL_DAMAGE, "Triggered Damage", 12.0, 1));
        }
        if (metadata.has(GearEffectId.CONTROL_TENSION)) {
            facts.add(new MechanicFact(MechanicType.CONTROL, "Displacement Force", 18.0, 1));
        }
        if (metadata.has(GearEffectId.PROTECTION_RESONANCE)) {
            // Three flags share DEFENSE, so only the first one present names the chip and their
            // values sum. PROTECTION_RESONANCE with GUARDWEAVE gives "Protection 15%"; GUARDWEAVE
            // with ANTIBODY_CASING gives "Hit Guard".
            facts.add(new MechanicFact(MechanicType.DEFENSE, "Protection", 15.0, 1));
        }
        if (metadata.has(GearEffectId.GUARANTEED_VIRAL_SPREAD)) {
            // Merges into "Viral Chance" when VIRAL_SPREAD_CHANCE was positive, and likewise
            // "Glance Charges +1" merges into "Glance".
            facts.add(new MechanicFact(MechanicType.VENOM_CHANCE, "Guaranteed Viral Spread", 0.0, 1));
        }
        if (metadata.has(GearEffectId.RESERVE_FACET)) {
            facts.add(new MechanicFact(MechanicType.GLANCING_CHARGE, "Glance Charges +1", 0.0, 1));
        }
        if (metadata.has(GearEffectId.GUARDWEAVE)) {
            facts.add(new MechanicFact(MechanicType.DEFENSE, "Hit Guard", 0.0, 1));
        }
        if (metadata.has(GearEffectId.ANTIBODY_CASING)) {
            facts.add(new MechanicFact(MechanicType.DEFENSE, "Antibody +1", 0.0, 1));
        }
        if (metadata.has(GearEffectId.RESERVOIR_COIL)) {
            facts.add(new MechanicFact(MechanicType.VENOM_STACK, "Status Capacity +2", 0.0, 1));
        }
        return aggregateFacts(facts);
    }

    /**
     * Example: a stored 0.125 becomes 12.5, which chipLabel shows as "12.5%". Zero or negative
     * values add nothing.
     */
    private static void addMetadataPercent(List<MechanicFact> facts, GearRuntimeMetadata metadata, GearRuntimeStatId id, MechanicType type, String label) {
        double value = metadata.value(id);
        if (value > 0.0) facts.add(new MechanicFact(type, label, value * 100.0, 1));
    }

    static String tagLine(String header, List<String> chips) {
        if (chips == null || chips.isEmpty()) return "";
        return header + "|" + String.join("|", chips);
    }

    static List<String> effectChips(String text) {
        return chipsForFacts(effectMechanics(text));
    }

    static String skillMechanicTagLine(String description, List<String> skillTags) {
        return tagLine("@skilltags", skillMechanicChips(description, skillTags));
    }

    static String skillDetailTagLines(String description) {
        if (description == null || description.isBlank()) return "No mechanical data available yet.";
        // A trailing "\r" left by splitting CRLF text is removed later by trim.
        String[] lines = description.split("\\n");
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            // Fields within a line are separated by runs of three or more whitespace characters.
            String[] fields = line.split("\\s{3,}");
            for (String field : fields) {
                if (field.isBlank()) continue;
                String label = field.trim();
                if (out.length() > 0) out.append("\n");
                out.append("@detail|").append(label);
            }
        }
        return out.length() == 0 ? "No mechanical data available yet." : out.toString();
    }

    static List<String> skillMechanicChips(String description, List<String> skillTags) {
        return chipsForFacts(skillMechanics(description, skillTags));
    }

    /**
     * Tags are read first, then effect phrases, then skill data. aggregateFacts keeps the first
     * label per type, so tag labels win. For example, tag "Chain" adds CHAIN_COUNT 0 and "chains
     * 3" in the text adds 3; combine keeps the larger value, giving "Chain 3".
     */
    static List<MechanicFact> skillMechanics(String description, List<String> skillTags) {
        List<MechanicFact> facts = new ArrayList<>();
        if (skillTags != null) {
            for (String tag : skillTags) addSkillTagFact(facts, tag);
        }
        if (description != null && !description.isBlank()) {
            parseEffect(description, facts);
            parseSkillData(description, facts);
        }
        return aggregateFacts(facts);
    }

    /**
     * Unlike skillMechanics, only the effect phrases are scanned here; skill data markers and tags
     * are ignored.
     */
    static List<MechanicFact> effectMechanics(String effect) {
        List<MechanicFact> facts = new ArrayList<>();
        if (effect == null || effect.isBlank()) return facts;
        parseEffect(effect, facts);
        return aggregateFacts(facts);
    }

    /**
     * Rendering happens after type merging, so only labels shared by different types are counted
     * by aggregate.
     */
    private static List<String> chipsForFacts(List<MechanicFact> facts) {
        List<String> out = new ArrayList<>();
        if (facts == null || facts.isEmpty()) return out;
        for (MechanicFact fact : facts) out.add(fact.chipLabel());
        return aggregate(out);
    }

    /**
     * Phrases are matched on the lowercased text, while percentages are pulled from the original
     * text by position. The last argument of addPercentFact selects which percentage token to use,
     * counting from 0.
     */
    private static void parseEffect(String effect, List<MechanicFact> facts) {
        String e = effect.toLowerCase(Locale.ROOT);
        if (e.contains("reduces incoming damage")) addPercentFact(facts, MechanicType.DAMAGE_REDUCTION, "D. Reduction", effect, 0);
        if (e.contains("shield capacity")) addPercentFact(facts, MechanicType.SHIELD_CAPACITY, "Shield Cap", effect, 0);
        if (e.contains("viral spreads") || e.contains("venom spreads")) addPercentFact(facts, MechanicType.VENOM_RANGE, "Viral Range", effect, 0);
        if (e.contains("spread chance") || e.contains("viral contagion spreads") || e.contains("venom contagion spreads")) {
            // Without a "contagion spreads" phrase, the chance is taken from the second
            // percentage. For example, "Viral spreads 20% farther; spread chance +10%" gives
            // "Viral Chance 10%".
            int index = (e.contains("viral contagion spreads") || e.contains("venom contagion spreads")) ? 0 : 1;
            addPercentFact(facts, MechanicType.VENOM_CHANCE, "Viral Chance", effect, index);
        }
        // When a spread-range phrase is also present, its percentage counts as the first one, so
        // the DoT bonus is read from the second.
        if (e.contains("damage-over-time effects deal")) addPercentFact(facts, MechanicType.DOT_DAMAGE, "DoT Damage", effect, (e.contains("viral spreads") || e.contains("venom spreads")) ? 1 : 0);
        // The if/else means one effect yields either a sunder chance with a percentage or a plain
        // sunder application, never both.
        if (e.contains("chance") && e.contains("sunder")) addPercentFact(facts, MechanicType.SUNDER_CHANCE, "Sunder", effect, 0);
        else if (e.contains("apply sunder") || e.contains("applies sunder") || e.contains("to sunder for")) facts.add(new MechanicFact(MechanicType.SUNDER_APPLY, "Sunder", 0.0, 1));
        // Any text containing "slow" without "chance" counts as a slow application, including
        // forms like "slowed".
        if (e.contains("chance") && e.contains("slow")) addPercentFact(facts, MechanicType.SLOW_CHANCE, "Slow", effect, 0);
        else if (e.contains("slow")) facts.add(new MechanicFact(MechanicType.SLOW_APPLY, "Slow", 0.0, 1));
        // addPercentFact adds the fact even when no percentage is found. Its value is then 0 and
        // the chip shows the label alone.
        if (e.contains("negate all damage") || e.contains("negated hits")) addPercentFact(facts, MechanicType.NEGATE_CHANCE, "Negate", effect, 0);
        if (e.contains("restore shape") || e.contains("restores shape")) addPercentFact(facts, MechanicType.SHAPE_RESTORE, "Shape Restore", effect, 0);
        // "critical chance" takes precedence; "chance to crit" is read as regeneration crit only
        // when it is absent.
        if (e.contains("critical chance")) addPercentFact(facts, MechanicType.CRIT_CHANCE, "Crit", effect, 0);
        else if (e.contains("chance to crit")) addPercentFact(facts, MechanicType.REGEN_CRIT, "Regen Crit", effect, 0);
        if (e.contains("rare gear drop chance")) addPercentFact(facts, MechanicType.RARE_FIND, "Rare Find", effect, 0);
        if (e.contains("movement speed")) addPercentFact(facts, MechanicType.MOVE_SPEED, "Move Speed", effect, 0);
        if (e.contains("incoming debuffs last")) addPercentFact(facts, MechanicType.DEBUFF_MITIGATION, "Debuff Mit", effect, 0);
        if (e.contains("after dashing")) facts.add(new MechanicFact(MechanicType.DASH_TRIGGER, "After Dash", 0.0, 1));
        if (e.contains("echo once")) addPercentFact(facts, MechanicType.ECHO_CHANCE, "Echo", effect, 0);
        if (e.contains("echo reversal")) facts.add(new MechanicFact(MechanicType.ECHO_REVERSAL, "Echo Reversal", 0.0, 1));
        if (e.contains("detonation slows enemies")) facts.add(new MechanicFact(MechanicType.SLOW_APPLY, "Slow", 0.0, 1));
        // "sundered" in the text switches both the type and the label, so this bonus can merge
        // with the sunder-damage fact below.
        if (e.contains("skill hits deal") && e.contains("increased damage")) addPercentFact(facts, e.contains("sundered") ? MechanicType.SUNDER_DAMAGE : MechanicType.SKILL_DAMAGE, e.contains("sundered") ? "Sunder Dmg" : "Skill Dmg", effect, 0);
        // When the text also mentions a chance, that chance percentage is taken to come first, so
        // the damage bonus is read from the second token.
        if (e.contains("sundered enemies take") && e.contains("more damage")) addPercentFact(facts, MechanicType.SUNDER_DAMAGE, "Sunder Dmg", effect, e.contains("chance") ? 1 : 0);
        if (e.contains("next skill deals") && e.contains("increased damage")) addPercentFact(facts, MechanicType.NEXT_SKILL_DAMAGE, "Next Skill Dmg", effect, 0);
        if (e.contains("fork one additional time") || e.contains("projectiles can fork")) facts.add(new MechanicFact(MechanicType.FORK_COUNT, "Fork", 1.0, 1));
        if (e.contains("triggered projectile") || e.contains("projectile hits apply")) facts.add(new MechanicFact(MechanicType.TRIGGERED_PROJECTILE, "Triggered Proj", 0.0, 1));
        if (e.contains("projectile nova")) facts.add(new MechanicFact(MechanicType.NOVA, "Nova", 0.0, 1));
        if (e.contains("aegis step")) facts.add(new MechanicFact(MechanicType.AEGIS_STEP, "Aegis Step", 0.0, 1));
        if (e.contains("pulse is larger")) facts.add(new MechanicFact(MechanicType.PULSE_SIZE, "Pulse Size", 0.0, 1));
        if (e.contains("razor wake")) facts.add(new MechanicFact(MechanicType.RAZOR_WAKE, "Razor Wake", 0.0, 1));
        if (e.contains("trail is larger")) facts.add(new MechanicFact(MechanicType.TRAIL_SIZE, "Trail Size", 0.0, 1));
        if (e.contains("trail deals more damage")) facts.add(new MechanicFact(MechanicType.TRAIL_DAMAGE, "Trail Damage", 0.0, 1));
        if (e.contains("trail lasts longer")) facts.add(new MechanicFact(MechanicType.TRAIL_DURATION, "Trail Duration", 0.0, 1));
        if (e.contains("phase thread")) facts.add(new MechanicFact(MechanicType.PHASE_THREAD, "Phase Thread", 0.0, 1));
        if (e.contains("cuts enemies")) facts.add(new MechanicFact(MechanicType.CUT, "Cut", 0.0, 1));
        if (e.contains("shape regeneration ticks") || e.contains("regeneration crits")) facts.add(new MechanicFact(MechanicType.REGEN_CRIT, "Regen Crit", 0.0, 1));
        // Reads the second percentage, since the first belongs to the crit chance in this
        // phrasing.
        if (e.contains("regeneration crits restore")) addPercentFact(facts, MechanicType.SHAPE_RESTORE, "Shape Restore", effect, 1);
    }

    /**
     * Numeric markers take the first number anywhere after the first occurrence of the marker. For
     * example, "Cooldown: 45 frames" gives "Cooldown 45f", and "Radius 2.5" gives "Radius 2.5".
     */
    private static void parseSkillData(String description, List<MechanicFact> facts) {
        String d = description.toLowerCase(Locale.ROOT);
        addNumberFact(facts, MechanicType.DAMAGE_HIT, "Damage", description, "damage/hit");
        addNumberFact(facts, MechanicType.COOLDOWN_FRAMES, "Cooldown", description, "cooldown");
        addNumberFact(facts, MechanicType.COLOR_COST, "Color Cost", description, "color");
        addNumberFact(facts, MechanicType.DURATION_SECONDS, "Duration", description, "duration");
        addNumberFact(facts, MechanicType.RADIUS, "Radius", description, "radius");
        addNumberFact(facts, MechanicType.RANGE, "Range", description, "range");
        addNumberFact(facts, MechanicType.CHAIN_COUNT, "Chain", description, "chains");
        addNumberFact(facts, MechanicType.PIERCE_COUNT, "Pierce", description, "pierce");
        if (d.contains("no color cost")) facts.add(new MechanicFact(MechanicType.NO_COLOR_COST, "No Cost", 0.0, 1));
        if (d.contains("absorbs enemy projectiles")) facts.add(new MechanicFact(MechanicType.PROJECTILE_ABSORB, "Absorb Proj", 0.0, 1));
        // The absorb percentage is the first percentage token anywhere in the description.
        if (d.contains("absorbs") && d.contains("incoming damage")) addPercentFact(facts, MechanicType.DAMAGE_ABSORB, "Absorb", description, 0);
        if (d.contains("viral") || d.contains("poison")) facts.add(new MechanicFact(MechanicType.POISON_APPLY, "Viral", 0.0, 1));
        if (d.contains("viral stack") || d.contains("viral stacks") || d.contains("venom stack") || d.contains("venom stacks")) facts.add(new MechanicFact(MechanicType.VENOM_STACK, "Viral Stack", 0.0, 1));
        if (d.contains("heals on hit") || d.contains("restoring shape") || d.contains("restores shape") || d.contains("shape heals")) facts.add(new MechanicFact(MechanicType.SHAPE_RESTORE, "Shape Restore", 0.0, 1));
        if (d.contains("pulls enemies") || d.contains("pulls them")) facts.add(new MechanicFact(MechanicType.PULL, "Pull", 0.0, 1));
        if (d.contains("knockback") || d.contains("hold space")) facts.add(new MechanicFact(MechanicType.CONTROL, "Control", 0.0, 1));
        if (d.contains("marks enemies") || d.contains("marks chained")) facts.add(new MechanicFact(MechanicType.MARK_APPLY, "Mark", 0.0, 1));
        if (d.contains("side spears") || d.contains("inward shards") || d.contains("sunder shards")) facts.add(new MechanicFact(MechanicType.TRIGGERED_PROJECTILE, "Triggered Proj", 0.0, 1));
        if (d.contains("detonates viral") || d.contains("detonates venom")) facts.add(new MechanicFact(MechanicType.VENOM_DETONATE, "Viral Detonate", 0.0, 1));
        // These are plain substring checks, so any word containing them, such as "pools" or
        // "auras", also counts as an area.
        if (d.contains("pool") || d.contains("aura") || d.contains("maelstrom") || d.contains("plates")) facts.add(new MechanicFact(MechanicType.AREA_EFFECT, "Area", 0.0, 1));
    }

    /**
     * Every "+" is stripped and the result trimmed before an exact, case-sensitive match; "Chain+"
     * becomes "Chain", while "chain" is ignored. Grouped cases keep the tag itself as the label,
     * so "Shield" and "Barrier" both yield DEFENSE facts that merge under whichever came first.
     */
    private static void addSkillTagFact(List<MechanicFact> facts, String rawTag) {
        String tag = rawTag == null ? "" : rawTag.replace("+", "").trim();
        if (tag.isBlank()) return;
        switch (tag) {
            case "Physical" -> facts.add(new MechanicFact(MechanicType.PHYSICAL, "Physical", 0.0, 1));
            case "Magic" -> facts.add(new MechanicFact(MechanicType.MAGIC, "Magic", 0.0, 1));
            case "Poison", "Viral" -> facts.add(new MechanicFact(MechanicType.POISON_APPLY, "Viral", 0.0, 1));
            case "DoT" -> facts.add(new MechanicFact(MechanicType.DOT_DAMAGE, "DoT", 0.0, 1));
            case "Sunder" -> facts.add(new MechanicFact(MechanicType.SUNDER_APPLY, "Sunder", 0.0, 1));
            case "Slow" -> facts.add(new MechanicFact(MechanicType.SLOW_APPLY, "Slow", 0.0, 1));
            case "Fork" -> facts.add(new MechanicFact(MechanicType.FORK_COUNT, "Fork", 1.0, 1));
            case "Chain" -> facts.add(new MechanicFact(MechanicType.CHAIN_COUNT, "Chain", 0.0, 1));
            case "Pierce" -> facts.add(new MechanicFact(MechanicType.PIERCE_COUNT, "Pierce", 0.0, 1));
            case "Projectile" -> facts.add(new MechanicFact(MechanicType.PROJECTILE, "Projectile", 0.0, 1));
            case "Barrier", "Shield", "Defense", "Absorb" -> facts.add(new MechanicFact(MechanicType.DEFENSE, tag, 0.0, 1));
            case "Heal", "Regen", "Leech" -> facts.add(new MechanicFact(MechanicType.SHAPE_RESTORE, tag, 0.0, 1));
            case "Pull" -> facts.add(new MechanicFact(MechanicType.PULL, "Pull", 0.0, 1));
            case "Crit" -> facts.add(new MechanicFact(MechanicType.CRIT_CHANCE, "Crit", 0.0, 1));
            case "Nova" -> facts.add(new MechanicFact(MechanicType.NOVA, "Nova", 0.0, 1));
            case "Mobility", "Blink" -> facts.add(new MechanicFact(MechanicType.MOBILITY, tag, 0.0, 1));
            case "Aura", "Zone", "Area" -> facts.add(new MechanicFact(MechanicType.AREA_EFFECT, tag, 0.0, 1));
            // Unrecognised tags add nothing.
            default -> {}
        }
    }

    /**
     * Zero, negative or missing numbers add nothing, unlike addPercentFact.
     */
    private static void addNumberFact(List<MechanicFact> facts, MechanicType type, String label, String text, String marker) {
        double value = numberAfter(text, marker);
        if (value > 0.0) facts.add(new MechanicFact(type, label, value, 1));
    }

    // Returns the first number that follows the marker (case-insensitive), or 0 if none.
    private static double numberAfter(String text, String marker) {
        String lower = text.toLowerCase(Locale.ROOT);
        int index = lower.indexOf(marker.toLowerCase(Locale.ROOT));
        if (index < 0) return 0.0;
        // The pattern accepts an optional minus sign and one decimal part; negative results are
        // later dropped by addNumberFact.
        Matcher matcher = Pattern.compile("-?\\d+(?:\\.\\d+)?").matcher(text.substring(index + marker.length()));
        if (!matcher.find()) return 0.0;
        try { return Double.parseDouble(matcher.group()); } catch (NumberFormatException ignored) { return 0.0; }
    }

    /**
     * Always adds a fact; a missing percentage turns into value 0.
     */
    private static void addPercentFact(List<MechanicFact> facts, MechanicType type, String label, String effect, int occurrence) {
        String value = percentAt(effect, occurrence);
        facts.add(new MechanicFact(type, label, percentValue(value), 1));
    }

    /**
     * An empty token from percentAt, or a failed parse, gives 0.
     */
    private static double percentValue(String raw) {
        if (raw == null || raw.isBlank()) return 0.0;
        try { return Double.parseDouble(raw.replace("%", "")); } catch (NumberFormatException ignored) { return 0.0; }
    }

    // Returns the zero-based n-th percentage token in the text, or "" if there is none.
    private static String percentAt(String effect, int occurrence) {
        // A negative occurrence or null text gives "".
        if (effect == null || occurrence < 0) return "";
        // Example: in "+15% now, 30% later", occurrence 1 returns "30%". A leading "+" is never
        // part of the token, while a "-" is.
        Matcher matcher = Pattern.compile("-?\\d+(?:\\.\\d+)?%").matcher(effect);
        int seen = 0;
        while (matcher.find()) {
            if (seen++ == occurrence) return matcher.group();
        }
        return "";
    }

    /**
     * The LinkedHashMap keeps types in order of first appearance, and combine keeps the earlier
     * fact's label. Null entries are skipped.
     */
    private static List<MechanicFact> aggregateFacts(List<MechanicFact> facts) {
        Map<MechanicType, MechanicFact> out = new LinkedHashMap<>();
        for (MechanicFact fact : facts) {
            if (fact == null) continue;
            out.put(fact.type, out.containsKey(fact.type) ? out.get(fact.type).combine(fact) : fact);
        }
        return new ArrayList<>(out.values());
    }

    /**
     * Labels are trimmed and counted in first-seen order. For example, [Slow, Crit, Slow] becomes
     * [Slow x2, Crit]; null or blank labels are dropped.
     */
    private static List<String> aggregate(List<String> values) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (String v : values) {
            if (v == null || v.isBlank()) continue;
            counts.merge(v.trim(), 1, Integer::sum);
        }
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            out.add(e.getValue() <= 1 ? e.getKey() : e.getKey() + " x" + e.getValue());
        }
        return out;
    }

    /**
     * The type decides how facts merge in combine and how chipLabel formats their value.
     */
    enum MechanicType {
        DAMAGE_REDUCTION, SHIELD_CAPACITY, BARRIER_EFFICIENCY, GLANCING_CHARGE, VENOM_RANGE, VENOM_CHANCE, DOT_DAMAGE,
        SUNDER_CHANCE, SUNDER_APPLY, SLOW_CHANCE, SLOW_APPLY, NEGATE_CHANCE, SHAPE_RESTORE, CRIT_CHANCE, REGEN_CRIT,
        RARE_FIND, MOVE_SPEED, DEBUFF_MITIGATION, ECHO_CHANCE, SKILL_DAMAGE, SUNDER_DAMAGE, NEXT_SKILL_DAMAGE,
        FORK_COUNT, TRIGGERED_PROJECTILE, NOVA, AEGIS_STEP, PULSE_SIZE, RAZOR_WAKE, TRAIL_SIZE, TRAIL_DAMAGE,
        TRAIL_DURATION, PHASE_THREAD, CUT, ECHO_REVERSAL, DAMAGE_HIT, COOLDOWN_FRAMES, COLOR_COST, DURATION_SECONDS,
        RADIUS, RANGE, CHAIN_COUNT, PIERCE_COUNT, NO_COLOR_COST, PROJECTILE_ABSORB, DAMAGE_ABSORB, POISON_APPLY,
        VENOM_STACK, PULL, CONTROL, MARK_APPLY, VENOM_DETONATE, AREA_EFFECT, PHYSICAL, MAGIC, PROJECTILE,
        DEFENSE, MOBILITY, DASH_TRIGGER
    }

    /**
     * Immutable value object. count records how many facts were merged into this one but is not
     * used when rendering.
     */
    static final class MechanicFact {
        final MechanicType type;
        final String label;
        final double value;
        final int count;

        MechanicFact(MechanicType type, String label, double value, int count) {
            this.type = type;
            this.label = label;
            this.value = value;
            this.count = count;
        }

        String chipLabel() {
            // The default suffix is a percentage and is shown only for positive values. The listed
            // types replace it with their own formatting.
            String suffix = value > 0.0 ? " " + formatValue(value) : "";
            // A fork chip always shows at least "+1": value 0 gives "Fork +1" and 2.4 rounds to
            // "Fork +2".
            if (type == MechanicType.FORK_COUNT) suffix = " +" + (int) Math.max(1.0, Math.rint(value));
            else if (type == MechanicType.COOLDOWN_FRAMES) suffix = value > 0.0 ? " " + formatPlain(value) + "f" : "";
            else if (type == MechanicType.COLOR_COST) suffix = value > 0.0 ? " " + formatPlain(value) : "";
            else if (type == MechanicType.DURATION_SECONDS) suffix = value > 0.0 ? " " + formatPlain(value) + "s" : "";
            else if (type == MechanicType.RADIUS || type == MechanicType.RANGE || type == MechanicType.DAMAGE_HIT
                || type == MechanicType.CHAIN_COUNT || type == MechanicType.PIERCE_COUNT) suffix = value > 0.0 ? " " + formatPlain(value) : "";
            return label + suffix;
        }

        // Percent-style facts add up; counts and plain measurements keep the larger value.
        MechanicFact combine(MechanicFact other) {
            // Percentage-style values add up; for example, two "Crit 5%" facts give "Crit 10%".
            // For the listed count and measurement types, the larger value is kept, so two radii
            // of 3 and 5 give "Radius 5".
            double next = value + other.value;
            if (type == MechanicType.FORK_COUNT || type == MechanicType.COOLDOWN_FRAMES || type == MechanicType.COLOR_COST
                || type == MechanicType.DURATION_SECONDS || type == MechanicType.RADIUS || type == MechanicType.RANGE
                || type == MechanicType.DAMAGE_HIT || type == MechanicType.CHAIN_COUNT || type == MechanicType.PIERCE_COUNT) {
                next = Math.max(value, other.value);
            }
            return new MechanicFact(type, label, next, count + other.count);
        }

        private static String formatValue(double value) {
            // Values within 0.001 of a whole number print as integers, e.g. 12.0004 gives "12%".
            // Others print with one decimal, e.g. 12.34 gives "12.3%".
            if (Math.abs(value - Math.rint(value)) < 0.001) return Integer.toString((int) Math.rint(value)) + "%";
            return String.format(Locale.ROOT, "%.1f%%", value);
        }

        private static String formatPlain(double value) {
            // Same rounding rule as formatValue but without the "%" sign; units such as "f" or "s"
            // are appended by chipLabel.
            if (Math.abs(value - Math.rint(value)) < 0.001) return Integer.toString((int) Math.rint(value));
            return String.format(Locale.ROOT, "%.1f", value);
        }
    }
}
