/*
 * Loads a weighted list of gear etches from a pipe-separated data file and rolls random etches
 * from it. Loading runs once at class initialization: dataPath finds the file, fromLines checks
 * each line and turns it into a Definition, and the constructor rejects an empty list or a
 * repeated id and sums the weights. roll picks a Definition with chance proportional to its
 * weight. That Definition's roll then uses its RollProfile to turn the source item's level and
 * rarity into stats, attaches its effect ids, and builds the localized name and effect text.
 */
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

final class GearEtchCatalog {
    private static final String FILE_NAME = "gear_etches.txt";
    /**
     * Built in the static initializer, so a missing or malformed file fails class initialization
     * the first time the class is touched.
     */
    private static final GearEtchCatalog CURRENT = loadDefault();

    private final List<Definition> definitions;
    private final Map<String, Definition> byId;
    private final int totalWeight;

    /**
     * When built by fromLines, the keys are trimmed and non-blank, effects holds at least one id,
     * and both lists are unmodifiable.
     */
    record Definition(String id, String nameKey, String effectKey, String statKey, int weight,
                      RollProfile rollProfile, List<GearEffectId> effects, List<String> tags) {
        EtchRoll roll(Random random, GearItem source, boolean permanent, int rarityShift) {
            // The budget is a third of item level (integer division) plus the rarity multiplier
            // and shift, clamped to 2..18. For example, level 30, multiplier 2 and shift 0 give 10
            // + 2 = 12, while level 90 with multiplier 4 gives 34 and clamps to 18.
            int maximum = Math.max(2, Math.min(18, source.itemLevel / 3 + source.rarity.multiplier + rarityShift));
            // Potency is uniform in [0.85, 1.40) and feeds only the stat formulas; effectText sees
            // the unscaled budget.
            double potency = 0.85 + random.nextDouble() * 0.55;
            GearNamePart statPart = rollProfile.stats(maximum, potency);
            for (GearEffectId effect : effects) statPart = statPart.withEffect(effect);
            // A permanent roll gets a localized prefix placed directly in front of the localized
            // etch name.
            String permanence = permanent ? Text.t("etch.permanentPrefix") : "";
            String effectTail = rollProfile.effectText(effectKey, maximum);
            return new EtchRoll(permanence + Text.t(nameKey), effectTail, statPart);
        }
    }

    /**
     * Each profile maps budget m and potency p onto one fixed slot layout. Potency reaches only
     * the slots built with round or the two double terms; the rest depend on m alone through the
     * quarter, third and half helpers.
     */
    enum RollProfile {
        /**
         * With m = 12 and p = 1.0 this yields ints 0, 4, 3, 0, 0, 0, 22, 12, because 12 * 1.8 =
         * 21.6 rounds to 22.
         */
        STATUS_CATALYST { GearNamePart stats(int m, double p) {
            return part("etch.sporeglass.stat", 0, maxThird(m), maxQuarter(m),
                    0, 0, 0, round(m * 1.8 * p), m, 0.0, 0.0);
        }},
        TRIGGER_AMPLIFIER { GearNamePart stats(int m, double p) {
            return part("etch.reactionPrism.stat", round(m * 0.6 * p), 0, maxThird(m),
                    0, 0, 0, 0, 0, 0.0007 * m * p, 0.0);
        }},
        PERSISTENT_REACH { GearNamePart stats(int m, double p) {
            return part("etch.horizonRoot.stat", 0, maxThird(m), maxThird(m),
                    0, 0, 0, 0, 0, 0.0005 * m * p, 0.0);
        }},
        CONTROL_TENSION { GearNamePart stats(int m, double p) {
            return part("etch.tensionWire.stat", maxThird(m), 0, 0,
                    maxQuarter(m), 0, 0, 0, 0, 0.0, 0.003 * p);
        }},
        PROTECTION_RESONANCE { GearNamePart stats(int m, double p) {
            return part("etch.concordWard.stat", 0, round(m * 1.2 * p), round(m * 0.8 * p),
                    0, 0, 0, 0, 0, 0.0, 0.0);
        }},
        VIRAL_LENS { GearNamePart stats(int m, double p) {
            GearNamePart base = part("etch.venomLens.stat", 0, round(m * 1.3 * p),
                    0, m, 0, 0, 0, 0, 0.0, 0.0);
            // The extra spread-range stat and the formatted effect text share the value 18 + m, so
            // m = 12 gives a stat of 0.30 and shows 30 in the text.
            return base.withStat(GearRuntimeStatId.VIRAL_SPREAD_RANGE, (18 + m) / 100.0);
        } String effectText(String t, int m) { return Text.f(t, 18 + m); }},
        PERSISTENT_DURATION { GearNamePart stats(int m, double p) {
            return part("etch.deepTrace.stat", 0, maxThird(m), 0, maxThird(m),
                    0, 0, 0, 0, 0.0006 * m * p, 0.0);
        }},
        RESERVE_FACET { GearNamePart stats(int m, double p) {
            return part("etch.reserveFacet.stat", 0, maxHalf(m), maxThird(m),
                    0, 0, 0, 0, 0, 0.0, 0.0);
        }},
        GUARDWEAVE { GearNamePart stats(int m, double p) {
            return part("etch.guardweave.stat", maxThird(m), maxHalf(m), 0,
                    0, 0, 0, 0, 0, 0.0, 0.0);
        }},
        ANTIBODY_CASING { GearNamePart stats(int m, double p) {
            return part("etch.antibodyCasing.stat", 0, maxHalf(m), maxThird(m),
                    0, 0, 0, 0, 0, 0.0, 0.0);
        }},
        RESERVOIR_COIL { GearNamePart stats(int m, double p) {
            return part("etch.reservoirCoil.stat", 0, maxThird(m), maxHalf(m),
                    0, 0, 0, 0, 0, 0.0, 0.0);
        }},
        PAYLOAD_RELAY { GearNamePart stats(int m, double p) {
            return part("etch.payloadRelay.stat", maxThird(m), 0, maxThird(m),
                    0, 0, 0, 0, 0, 0.0, 0.0);
        }},
        SATURATION_VALVE { GearNamePart stats(int m, double p) {
            return part("etch.saturationValve.stat", 0, 0, maxHalf(m),
                    maxThird(m), 0, 0, 0, 0, 0.0, 0.0);
        }},
        COUNTERWEIGHT { GearNamePart stats(int m, double p) {
            return part("etch.counterweight.stat", 0, maxHalf(m), 0,
                    maxThird(m), 0, 0, 0, 0, 0.0, 0.0);
        }},
        BRANCH_CAPACITOR { GearNamePart stats(int m, double p) {
            return part("etch.branchCapacitor.stat", maxHalf(m), 0, 0,
                    maxThird(m), 0, 0, 0, 0, 0.0, 0.0);
        }},
        CLOSED_CIRCUIT { GearNamePart stats(int m, double p) {
            return part("etch.closedCircuit.stat", 0, maxThird(m), maxHalf(m),
                    0, 0, 0, 0, 0, 0.0, 0.0);
        }},
        COLLISION_LEDGER { GearNamePart stats(int m, double p) {
            return part("etch.collisionLedger.stat", maxHalf(m), maxThird(m),
                    0, 0, 0, 0, 0, 0, 0.0, 0.0);
        }},
        RARITY_VECTOR { GearNamePart stats(int m, double p) {
            GearNamePart base = part("etch.gleamVector.stat", 0, maxThird(m),
                    maxThird(m), maxHalf(m), 0, 0, round(m * 0.8 * p),
                    round(m * 0.8 * p), 0.0005 * m * p, 0.0);
            // Same pattern as VIRAL_LENS with base 5: m = 12 adds 0.17 to RARE_DROP_BONUS and
            // shows 17 in the text.
            return base.withStat(GearRuntimeStatId.RARE_DROP_BONUS, (5 + m) / 100.0);
        } String effectText(String t, int m) { return Text.f(t, 5 + m); }},
        PASSIVE_VIRAL_PAYLOAD { GearNamePart stats(int m, double p) {
            return part("etch.contagionMatrix.stat", 0, maxThird(m),
                    maxHalf(m), 0, 0, 0, 0, 0, 0.0, 0.0);
        }};

        abstract GearNamePart stats(int maximum, double potency);
        /**
         * The default ignores the budget and only resolves the key, so only the two overriding
         * profiles put a number into the effect text.
         */
        String effectText(String template, int maximum) { return Text.t(template); }

        /**
         * Wraps the values in a GearNamePart with an empty first string, the localized stat label,
         * eight ints, two fixed zeros and the two doubles.
         */
        private static GearNamePart part(String statKey, int v0, int v1, int v2, int v3, int v4, int v5, int v6,
                                         int v7, double d0, double d1) {
            return new GearNamePart("", Text.t(statKey), v0, v1, v2, v3, v4, v5, v6, v7, 0, 0, d0, d1);
        }

        /**
         * These helpers use floor division with a lower bound of 1, so the minimum budget of 2
         * still yields 1. For m = 12, quarter, third and half are 3, 4 and 6.
         */
        private static int maxQuarter(int maximum) { return Math.max(1, maximum / 4); }
        private static int maxThird(int maximum) { return Math.max(1, maximum / 3); }
        private static int maxHalf(int maximum) { return Math.max(1, maximum / 2); }
        private static int round(double value) { return (int)Math.round(value); }
    }

    private GearEtchCatalog(List<Definition> definitions) {
        if (definitions.isEmpty()) throw new IllegalArgumentException("gear_etches.txt must define at least one etch");
        Map<String, Definition> ids = new LinkedHashMap<>();
        int weight = 0;
        for (Definition definition : definitions) {
            // putIfAbsent returns the earlier entry on a clash. Since fromLines normalizes ids,
            // ids that differ only in case or surrounding spaces count as duplicates.
            if (ids.putIfAbsent(definition.id(), definition) != null) {
                throw new IllegalArgumentException("gear_etches.txt contains duplicate id " + definition.id());
            }
            weight += definition.weight();
        }
        // The list is copied, so later changes to the caller's list do not reach the catalog;
        // LinkedHashMap keeps byId in file order.
        this.definitions = Collections.unmodifiableList(new ArrayList<>(definitions));
        this.byId = Collections.unmodifiableMap(ids);
        this.totalWeight = weight;
    }

    static GearEtchCatalog current() { return CURRENT; }
    List<Definition> definitions() { return definitions; }
    /**
     * Applies the same trim and lower-casing as parsing, so lookups ignore case and padding; an
     * unknown id gives null.
     */
    Definition definition(String id) { return byId.get(normalize(id)); }

    EtchRoll roll(Random random, GearItem source, boolean permanent, int rarityShift) {
        // Subtracts each weight in turn until the draw goes negative. With weights 3 and 1, draws
        // 0 to 2 go below zero at the first definition, while draw 3 reaches 0 there and -1 at the
        // second.
        int selected = random.nextInt(totalWeight);
        for (Definition definition : definitions) {
            selected -= definition.weight();
            if (selected < 0) return definition.roll(random, source, permanent, rarityShift);
        }
        // Fallback to the last definition if no running value went negative.
        return definitions.get(definitions.size() - 1).roll(random, source, permanent, rarityShift);
    }

    static GearEtchCatalog fromLines(List<String> lines) {
        List<Definition> parsed = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            // The -1 limit keeps trailing empty fields, so a line ending in '|' (empty tags) still
            // has 8 fields. Field order is id, name key, effect key, stat key, weight, profile,
            // effects, tags.
            String[] f = line.split("\\|", -1);
            // Reported line numbers are 1-based and count skipped blank and '#' lines, so they
            // match the file.
            if (f.length != 8) throw new IllegalArgumentException("gear_etches.txt:" + (i + 1) + " expected 8 fields");
            int weight = positiveInt(f[4], i + 1);
            RollProfile profile;
            // Profile names match regardless of case. Locale.ROOT avoids locale-specific
            // upper-casing, and a valueOf failure is rethrown with the line number.
            try { profile = RollProfile.valueOf(f[5].trim().toUpperCase(Locale.ROOT)); }
            catch (RuntimeException exception) {
                throw new IllegalArgumentException("gear_etches.txt:" + (i + 1) + " unknown roll profile " + f[5]);
            }
            List<GearEffectId> effects = parseEffects(f[6], i + 1);
            parsed.add(new Definition(normalize(f[0]), required(f[1], i + 1, "name key"),
                    required(f[2], i + 1, "effect key"), required(f[3], i + 1, "stat key"),
                    weight, profile, effects, splitList(f[7])));
        }
        return new GearEtchCatalog(parsed);
    }

    private static GearEtchCatalog loadDefault() {
        Path path = dataPath();
        try { return fromLines(Files.readAllLines(path, StandardCharsets.UTF_8)); }
        catch (IOException exception) { throw new IllegalStateException("Unable to load " + path, exception); }
    }

    private static Path dataPath() {
        return RuntimeDataPaths.expected(FILE_NAME);
    }

    /**
     * Effect names are split by commas like tags and matched to GearEffectId constants ignoring
     * case; an empty list is rejected after the loop.
     */
    private static List<GearEffectId> parseEffects(String raw, int line) {
        List<GearEffectId> result = new ArrayList<>();
        for (String text : splitList(raw)) {
            try { result.add(GearEffectId.valueOf(text.toUpperCase(Locale.ROOT))); }
            catch (RuntimeException exception) {
                throw new IllegalArgumentException("gear_etches.txt:" + line + " unknown effect id " + text);
            }
        }
        if (result.isEmpty()) throw new IllegalArgumentException("gear_etches.txt:" + line + " etch must declare an effect id");
        return Collections.unmodifiableList(result);
    }

    /**
     * Blank entries are dropped, so 'a, ,b' gives [a, b] and an empty field gives an empty list.
     */
    private static List<String> splitList(String raw) {
        List<String> result = new ArrayList<>();
        for (String part : raw.split(",")) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty()) result.add(trimmed);
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Unparseable text and values of zero or less both end in the same error.
     */
    private static int positiveInt(String raw, int line) {
        try {
            int value = Integer.parseInt(raw.trim());
            if (value > 0) return value;
        } catch (RuntimeException ignored) {}
        throw new IllegalArgumentException("gear_etches.txt:" + line + " weight must be positive");
    }

    private static String required(String raw, int line, String name) {
        String trimmed = raw.trim();
        if (!trimmed.isEmpty()) return trimmed;
        throw new IllegalArgumentException("gear_etches.txt:" + line + " missing " + name);
    }

    /**
     * A null id becomes the empty string instead of throwing.
     */
    private static String normalize(String raw) { return raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT); }
}
