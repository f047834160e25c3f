/*
 * Holds one finished portal run's statistics, modifier counts and chromatic preservation numbers,
 * clamps them on construction, and converts them to and from a pipe-delimited text form. Records
 * are joined with semicolons into a depth-keyed map for saving. encode and decode share an
 * append-only field order, so older, shorter records still read. Every constructor chains into the
 * one taking a PortalPreservationResult, which computes the rank last from the fields already
 * assigned. The only mutable state is the condition string, which is set through withConditions
 * and written as an optional trailing field.
 */
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class PortalRunRecord {
    // Persisted extension: prepared board conditions. Empty for records saved
    // without the condition segment, which are then reported as unknown.
    private String conditions = "";
    final String areaName;
    final int depth;
    final int elapsedFrames;
    final int idleFrames;
    final int enemiesKilled;
    final int eventsCompleted;
    final int clutterDestroyed;
    final int clutterRemaining;
    final int damageDealt;
    final int damageTaken;
    final int risk;
    final int reward;
    final int eliteMods;
    final int packMods;
    final int rarityMods;
    final int hazardMods;
    final int sizeMods;
    final int clutterMods;
    final int tesseraMods;
    final int eventMods;
    final int minibossMods;
    final int environmentMods;
    final int chromaticNodesStabilized;
    final int chromaticColorPermille;
    final int chromaticObjectiveNodes;
    final int chromaticColorCapacityPermille;
    final int chromaticRedCapacityPermille;
    final int chromaticRedSavedPermille;
    final int chromaticGreenCapacityPermille;
    final int chromaticGreenSavedPermille;
    final int chromaticBlueCapacityPermille;
    final int chromaticBlueSavedPermille;
    final int chromaticYellowCapacityPermille;
    final int chromaticYellowSavedPermille;
    final PortalRunRank rank;

    /**
     * Builds a dot-separated string: the literal 1, the primary ordinal, the support and weather
     * ordinals (-1 when null), and the seed in unsigned base 36. For example, primary 2, no
     * support, weather 0 and seed 35 give "1.2.-1.0.z". Repeating the same inputs is accepted, but
     * different inputs throw once a value is set. It returns this so it can follow construction
     * directly.
     */
    PortalRunRecord withConditions(
            MapBiome primary,
            MapBiome support,
            RecursionBoard.Weather weather,
            long seed) {
        final String next = "1." + primary.ordinal() + "."
                + (support == null ? -1 : support.ordinal()) + "."
                + (weather == null ? -1 : weather.ordinal()) + "."
                + Long.toUnsignedString(seed, 36);
        if (!conditions.isEmpty() && !conditions.equals(next)) {
            throw new IllegalStateException("Run conditions are already frozen");
        }
        conditions = next;
        return this;
    }

    /**
     * Joins the condition string, depth and all ten modifier counts with colons, so two runs share
     * a key only when all of them match. A legacy record has an empty condition part, so its key
     * starts with a colon and equal legacy runs collapse to one key.
     */
    String conditionKey() {
        return conditions + ":" + depth + ":" + eliteMods + ":" + packMods
                + ":" + rarityMods + ":" + hazardMods + ":" + sizeMods
                + ":" + clutterMods + ":" + tesseraMods + ":" + eventMods
                + ":" + minibossMods + ":" + environmentMods;
    }

    boolean knownConditions() {
        return !conditions.isEmpty();
    }

    /**
     * Reads back the pieces that withConditions wrote and ignores the leading 1. A negative
     * support ordinal means no support, and a negative weather ordinal reads as Stable. The seed
     * is shown as stored, still in base 36.
     */
    String conditionLabel() {
        if (conditions.isEmpty()) {
            return "Legacy record: terrain, weather and seed were not recorded";
        }
        try {
            String[] pieces = conditions.split("\\.");
            MapBiome primary = MapBiome.values()[Integer.parseInt(pieces[1])];
            int supportOrdinal = Integer.parseInt(pieces[2]);
            MapBiome support = supportOrdinal < 0
                    ? null : MapBiome.values()[supportOrdinal];
            int weatherOrdinal = Integer.parseInt(pieces[3]);
            String weather = weatherOrdinal < 0
                    ? "Stable" : RecursionBoard.Weather.values()[weatherOrdinal].label;
            return BiomeBlendProfile.of(primary, support).label()
                    + " / " + weather + " / Seed " + pieces[4];
        } catch (RuntimeException ignored) {
            return "Unknown saved conditions";
        }
    }

    /** Constructor without the environment modifier count, which defaults to zero. */
    PortalRunRecord(
            String areaName, int depth, int elapsedFrames, int idleFrames,
            int enemiesKilled, int eventsCompleted, int clutterDestroyed,
            int clutterRemaining, int damageDealt, int damageTaken, int risk,
            int reward, int eliteMods, int packMods, int rarityMods,
            int hazardMods, int sizeMods, int clutterMods, int tesseraMods,
            int eventMods, int minibossMods) {
        // Chains down through the 24-argument form to the main constructor, so clamping and
        // ranking happen in one place.
        this(areaName, depth, elapsedFrames, idleFrames, enemiesKilled,
                eventsCompleted, clutterDestroyed, clutterRemaining, damageDealt,
                damageTaken, risk, reward, eliteMods, packMods, rarityMods,
                hazardMods, sizeMods, clutterMods, tesseraMods, eventMods,
                minibossMods, 0);
    }

    /** Constructor without chromatic preservation data. */
    PortalRunRecord(
            String areaName, int depth, int elapsedFrames, int idleFrames,
            int enemiesKilled, int eventsCompleted, int clutterDestroyed,
            int clutterRemaining, int damageDealt, int damageTaken, int risk,
            int reward, int eliteMods, int packMods, int rarityMods,
            int hazardMods, int sizeMods, int clutterMods, int tesseraMods,
            int eventMods, int minibossMods, int environmentMods) {
        // Zero nodes and zero permille become an empty legacy result with zero capacity.
        this(areaName, depth, elapsedFrames, idleFrames, enemiesKilled,
                eventsCompleted, clutterDestroyed, clutterRemaining, damageDealt,
                damageTaken, risk, reward, eliteMods, packMods, rarityMods,
                hazardMods, sizeMods, clutterMods, tesseraMods, eventMods,
                minibossMods, environmentMods, 0, 0);
    }

    /** Integer convenience constructor building a legacy preservation result. */
    PortalRunRecord(
            String areaName, int depth, int elapsedFrames, int idleFrames,
            int enemiesKilled, int eventsCompleted, int clutterDestroyed,
            int clutterRemaining, int damageDealt, int damageTaken, int risk,
            int reward, int eliteMods, int packMods, int rarityMods,
            int hazardMods, int sizeMods, int clutterMods, int tesseraMods,
            int eventMods, int minibossMods, int environmentMods,
            int stabilizedNodes, int savedColorPermille) {
        this(areaName, depth, elapsedFrames, idleFrames, enemiesKilled,
                eventsCompleted, clutterDestroyed, clutterRemaining, damageDealt,
                damageTaken, risk, reward, eliteMods, packMods, rarityMods,
                hazardMods, sizeMods, clutterMods, tesseraMods, eventMods,
                minibossMods, environmentMods,
                legacyPreservation(stabilizedNodes, savedColorPermille));
    }

    /**
     * Clamps every count to zero or more and depth to at least one; for example, depth -3 is
     * stored as 1 and damageTaken -20 as 0. The chromatic fields are copied exactly as the
     * preservation result reports them, without clamping.
     */
    PortalRunRecord(
            String areaName, int depth, int elapsedFrames, int idleFrames,
            int enemiesKilled, int eventsCompleted, int clutterDestroyed,
            int clutterRemaining, int damageDealt, int damageTaken, int risk,
            int reward, int eliteMods, int packMods, int rarityMods,
            int hazardMods, int sizeMods, int clutterMods, int tesseraMods,
            int eventMods, int minibossMods, int environmentMods,
            PortalPreservationResult preservation) {
        // A null, empty or whitespace-only name becomes the fallback name, so encode has text to
        // write.
        this.areaName = areaName == null || areaName.isBlank() ? "Unknown Echo" : areaName;
        this.depth = Math.max(1, depth);
        this.elapsedFrames = Math.max(0, elapsedFrames);
        this.idleFrames = Math.max(0, idleFrames);
        this.enemiesKilled = Math.max(0, enemiesKilled);
        this.eventsCompleted = Math.max(0, eventsCompleted);
        this.clutterDestroyed = Math.max(0, clutterDestroyed);
        this.clutterRemaining = Math.max(0, clutterRemaining);
        this.damageDealt = Math.max(0, damageDealt);
        this.damageTaken = Math.max(0, damageTaken);
        this.risk = Math.max(0, risk);
        this.reward = Math.max(0, reward);
        this.eliteMods = Math.max(0, eliteMods);
        this.packMods = Math.max(0, packMods);
        this.rarityMods = Math.max(0, rarityMods);
        this.hazardMods = Math.max(0, hazardMods);
        this.sizeMods = Math.max(0, sizeMods);
        this.clutterMods = Math.max(0, clutterMods);
        this.tesseraMods = Math.max(0, tesseraMods);
        this.eventMods = Math.max(0, eventMods);
        this.minibossMods = Math.max(0, minibossMods);
        this.environmentMods = Math.max(0, environmentMods);
        // A null result falls back to EMPTY, so every chromatic field is still assigned.
        PortalPreservationResult p = preservation == null
                ? PortalPreservationResult.EMPTY : preservation;
        this.chromaticNodesStabilized = p.stabilizedNodes();
        this.chromaticColorPermille = p.savedColorPermille();
        this.chromaticObjectiveNodes = p.objectiveNodes();
        this.chromaticColorCapacityPermille = p.totalCapacityPermille();
        this.chromaticRedCapacityPermille = p.redCapacityPermille();
        this.chromaticRedSavedPermille = p.redSavedPermille();
        this.chromaticGreenCapacityPermille = p.greenCapacityPermille();
        this.chromaticGreenSavedPermille = p.greenSavedPermille();
        this.chromaticBlueCapacityPermille = p.blueCapacityPermille();
        this.chromaticBlueSavedPermille = p.blueSavedPermille();
        this.chromaticYellowCapacityPermille = p.yellowCapacityPermille();
        this.chromaticYellowSavedPermille = p.yellowSavedPermille();
        // Must stay last, because forRun is handed this record and every field it might read has
        // to be set first.
        this.rank = PortalRunRank.forRun(this);
    }

    /**
     * Treats 60 frames as one second, so 90 frames give 1.5.
     */
    double elapsedSeconds() {
        return elapsedFrames / 60.0;
    }

    String elapsedText() {
        return framesText(elapsedFrames);
    }

    String idleText() {
        return framesText(idleFrames);
    }

    /**
     * Rounds to the nearest whole second before splitting into minutes and two-digit seconds: 7290
     * frames are 121.5 s, which round to 122 and show as 2:02. Minutes never wrap into hours.
     */
    private static String framesText(int frames) {
        int seconds = Math.max(0, (int)Math.round(frames / 60.0));
        return String.format(Locale.ROOT, "%d:%02d",
                seconds / 60, seconds % 60);
    }

    int modTotal() {
        return eliteMods + packMods + rarityMods + hazardMods + sizeMods
                + clutterMods + tesseraMods + eventMods + minibossMods
                + environmentMods;
    }

    /**
     * Uses the letter order E P R H S C T V M W, which is the field order in encode.
     */
    String modSummary() {
        if (modTotal() <= 0) return "No modifiers";
        return "E" + eliteMods + " P" + packMods + " R" + rarityMods
                + " H" + hazardMods + " S" + sizeMods + " C" + clutterMods
                + " T" + tesseraMods + " V" + eventMods + " M" + minibossMods
                + " W" + environmentMods;
    }

    /** Stable pipe-delimited format. It intentionally avoids locale-sensitive text. */
    String encode() {
        // Writes 34 fields with the name first and the eight per-colour values last, then adds the
        // condition string as a 35th field only when it is set. decode depends on these positions,
        // so a new field must go at the end. safe turns pipes and semicolons in the name into
        // slashes, so the name cannot split a field or a record.
        return safe(areaName) + "|" + depth + "|" + elapsedFrames + "|" + idleFrames
                + "|" + enemiesKilled + "|" + eventsCompleted + "|" + clutterDestroyed
                + "|" + clutterRemaining + "|" + damageDealt + "|" + damageTaken
                + "|" + risk + "|" + reward + "|" + eliteMods + "|" + packMods
                + "|" + rarityMods + "|" + hazardMods + "|" + sizeMods
                + "|" + clutterMods + "|" + tesseraMods + "|" + eventMods
                + "|" + minibossMods + "|" + environmentMods
                + "|" + chromaticNodesStabilized + "|" + chromaticColorPermille
                + "|" + chromaticObjectiveNodes + "|" + chromaticColorCapacityPermille
                + "|" + chromaticRedCapacityPermille + "|" + chromaticRedSavedPermille
                + "|" + chromaticGreenCapacityPermille + "|" + chromaticGreenSavedPermille
                + "|" + chromaticBlueCapacityPermille + "|" + chromaticBlueSavedPermille
                + "|" + chromaticYellowCapacityPermille + "|" + chromaticYellowSavedPermille
                + (conditions.isEmpty() ? "" : "|" + conditions);
    }

    /**
     * Returns null for blank text, fewer than 17 values or any unparsable number, and each value
     * is trimmed before parsing.
     */
    static PortalRunRecord decode(String text) {
        if (text == null || text.isBlank()) return null;
        String[] p = text.split("\\|", -1);
        // Fields are append-only: the shortest records have 17 values, idle
        // time is present from 21 values and damage from 19. Missing newer
        // fields default to zero.
        if (p.length < 17) return null;
        try {
            int at = 0;
            // A 20-value record therefore has damage but no idle time, and its 20th value is the
            // miniboss count.
            boolean hasIdleTime = p.length >= 21;
            boolean hasFirstCombat = p.length >= 19;
            final String areaName = restore(p[at++]);
            // Reads strictly left to right through at, so this declaration order must match
            // encode. Values after the event count are read only while text remains.
            final int depth = parse(p[at++]), elapsed = parse(p[at++]),
                    idle = hasIdleTime ? parse(p[at++]) : 0,
                    kills = parse(p[at++]), events = parse(p[at++]), destroyed = parse(p[at++]),
                    remaining = parse(p[at++]), dealt = hasFirstCombat ? parse(p[at++]) : 0,
                    taken = hasFirstCombat ? parse(p[at++]) : 0,
                    risk = parse(p[at++]), reward = parse(p[at++]),
                    elite = parse(p[at++]), pack = parse(p[at++]), rarity = parse(p[at++]),
                    hazard = parse(p[at++]), size = parse(p[at++]), clutter = parse(p[at++]),
                    tessera = parse(p[at++]), event = parse(p[at++]),
                    miniboss = at < p.length ? parse(p[at++]) : 0,
                    environment = at < p.length ? parse(p[at++]) : 0,
                    legacyNodes = at < p.length ? parse(p[at++]) : 0,
                    legacyPermille = at < p.length ? parse(p[at++]) : 0;
            // Records that end with the two legacy chromatic values keep a legacy result built
            // from those values.
            PortalPreservationResult detailed =
                    legacyPreservation(legacyNodes, legacyPermille);
            // The ten detailed values sit at positions 24 to 33, so at least 34 values are needed.
            // A record with 25 to 33 values keeps the legacy result and ignores the extras.
            if (at + 9 < p.length) {
                // The legacy node count and permille are placed between the objective node count
                // and the capacity, which is the argument order chromaticPreservation uses.
                detailed = new PortalPreservationResult(
                        parse(p[at++]), legacyNodes,
                        parse(p[at++]), legacyPermille,
                        parse(p[at++]), parse(p[at++]),
                        parse(p[at++]), parse(p[at++]),
                        parse(p[at++]), parse(p[at++]),
                        parse(p[at++]), parse(p[at]));
            }
            PortalRunRecord restored = new PortalRunRecord(
                    areaName, depth, elapsed, idle,
                    kills, events, destroyed, remaining, dealt, taken,
                    risk, reward, elite, pack, rarity, hazard,
                    size, clutter, tessera, event, miniboss,
                    environment, detailed);
            // The optional condition segment follows the 34 numeric and name
            // fields; anything outside the expected character set is ignored.
            if (p.length > 34 && p[34].matches("[0-9a-z.\\-]{1,64}"))
                restored.conditions = p[34];
            return restored;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Writes the records in ascending depth order. The map keys themselves are not written,
     * because deserializeMap rekeys each record by its own depth.
     */
    static String serializeMap(Map<Integer, PortalRunRecord> records) {
        if (records == null || records.isEmpty()) return "";
        List<PortalRunRecord> sorted = new ArrayList<>(records.values());
        sorted.sort(Comparator.comparingInt(record -> record.depth));
        StringBuilder out = new StringBuilder();
        for (PortalRunRecord record : sorted) {
            if (out.length() > 0) out.append(";");
            out.append(record.encode());
        }
        return out.toString();
    }

    /**
     * Skips tokens that decode to null. For a repeated depth the later token wins, and the key
     * keeps its first position in the insertion-ordered map. The result is a fresh map and is
     * never null.
     */
    static Map<Integer, PortalRunRecord> deserializeMap(String text) {
        Map<Integer, PortalRunRecord> result = new LinkedHashMap<>();
        if (text == null || text.isBlank()) return result;
        for (String token : text.split(";")) {
            PortalRunRecord record = decode(token);
            if (record != null) result.put(record.depth, record);
        }
        return result;
    }

    /** Higher rank, then higher risk and reward win; a shorter time breaks the tie. */
    boolean isBetterThan(PortalRunRecord other) {
        if (other == null) return true;
        // Ranks are compared by enum ordinal. For example, with equal ranks, risk 5 beats risk 3
        // whatever the rewards.
        if (rank.ordinal() != other.rank.ordinal()) return rank.ordinal() > other.rank.ordinal();
        if (risk != other.risk) return risk > other.risk;
        if (reward != other.reward) return reward > other.reward;
        // Equal frames return false, so a complete tie is not better.
        return elapsedFrames < other.elapsedFrames;
    }

    private static int parse(String text) {
        return Integer.parseInt(text.trim());
    }

    private static String safe(String text) {
        return text == null ? "" : text.replace("|", "/").replace(";", "/");
    }

    /**
     * Trims the stored name, and a name that trims to empty becomes the fallback in the
     * constructor.
     */
    private static String restore(String value) { return value == null ? "" : value.trim(); }

    // A legacy record only stores its stabilized node count, which therefore
    // also serves as the denominator for its preservation percentage.
    int chromaticColorPercent() {
        return chromaticPreservation().integrityPercent();
    }

    int chromaticIntegrityPermille() {
        return chromaticPreservation().integrityPermille();
    }

    /**
     * Builds a fresh result from the stored fields on every call, in the same argument order
     * decode uses.
     */
    PortalPreservationResult chromaticPreservation() {
        return new PortalPreservationResult(chromaticObjectiveNodes,
                chromaticNodesStabilized,
                chromaticColorCapacityPermille, chromaticColorPermille,
                chromaticRedCapacityPermille, chromaticRedSavedPermille,
                chromaticGreenCapacityPermille, chromaticGreenSavedPermille,
                chromaticBlueCapacityPermille, chromaticBlueSavedPermille,
                chromaticYellowCapacityPermille,
                chromaticYellowSavedPermille);
    }

    /**
     * Counts each stabilized node as one objective node worth a full 1000 permille, and clamps
     * saved colour into that capacity. For example, 3 nodes with 4200 permille give capacity 3000
     * and saved 3000, and -5 nodes give zero throughout.
     */
    private static PortalPreservationResult legacyPreservation(int stabilized, int permille) {
        int nodes = Math.max(0, stabilized);
        int denominator = nodes * 1000;
        return new PortalPreservationResult(nodes, nodes, denominator,
                Math.max(0, Math.min(denominator, permille)),
                0, 0, 0, 0, 0, 0, 0, 0);
    }
}
