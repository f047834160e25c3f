/*
 * Decides whether each glyph is unlocked, using one row per glyph that names an unlock rule
 * (starter, player level, dungeon depth or a named milestone), a threshold and an enabled flag.
 * Rows start from the built-in defaults and are overridden per glyph by a pipe-separated data file
 * found near the working directory. The loaded table is held in a shared volatile singleton that
 * reload replaces wholesale. Completed milestones are a separate shared set that
 * setCompletedMilestones swaps in. Glyph names and milestone keys are compared after trimming and
 * lower-casing, so lookups ignore case and surrounding spaces.
 */
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Progression gates for glyphs, loaded from the data file on top of built-in
 * default rows.  A glyph without a row is never available.
 */
final class ActionGlyphProgressionConfig {
    static final String FILE_NAME = "glyph_progression.txt";

    /**
     * A blank or unknown unlock type parses as LEVEL rather than failing, so a typo such as
     * "levle" becomes a level gate.
     */
    enum UnlockType { STARTER, LEVEL, DEPTH, MILESTONE, HIDDEN, DISABLED;
        static UnlockType parse(String value) {
            if (value == null || value.isBlank()) return LEVEL;
            try { return UnlockType.valueOf(value.trim().toUpperCase(Locale.ROOT)); } catch (IllegalArgumentException ignored) { return LEVEL; }
        }
    }

    record Row(String glyph, UnlockType unlockType, String unlockValue, String tier, boolean enabled, String notes) {}

    /**
     * Loaded during class initialisation, so the data file is read the first time the class is
     * used; volatile lets other threads see the instance that reload swaps in.
     */
    private static volatile ActionGlyphProgressionConfig INSTANCE = loadDefault();
    /**
     * Holds normalised keys only; isAvailable normalises the row's unlock value before looking it
     * up.
     */
    private static volatile Set<String> COMPLETED_MILESTONES = Set.of();

    private final Map<String, Row> rows;

    private ActionGlyphProgressionConfig(Map<String, Row> rows) { this.rows = Collections.unmodifiableMap(new LinkedHashMap<>(rows)); }
    static ActionGlyphProgressionConfig current() { return INSTANCE; }
    static void reload() { INSTANCE = loadDefault(); }

    /**
     * Returns a fresh mutable list on each call; callers that change it do not affect the defaults
     * that later loads start from.
     */
    static List<Row> defaultRows() {
        List<Row> result = new ArrayList<>();
        result.add(new Row("Area", UnlockType.STARTER, "1", "Fundamental", true, "Teaches geometry scaling."));
        result.add(new Row("Damage", UnlockType.STARTER, "1", "Fundamental", true, "Teaches direct hit scaling."));
        result.add(new Row("Duration", UnlockType.STARTER, "1", "Fundamental", true, "Teaches timer scaling."));
        result.add(new Row("Efficiency", UnlockType.STARTER, "1", "Resource", true, "Teaches resource tuning."));
        result.add(new Row("Cooldown", UnlockType.LEVEL, "3", "Resource", true, "Second resource tuning glyph."));
        result.add(new Row("Sunder", UnlockType.LEVEL, "4", "Mutator", true, "Adds Sunder to damaging hits after the passive-board basics."));
        result.add(new Row("Projectile Speed", UnlockType.LEVEL, "5", "Projectile", true, "Projectile feel tuning."));
        result.add(new Row("Slow", UnlockType.DEPTH, "3", "Mutator", true, "Early control status after a few combat rooms."));
        result.add(new Row("Fork", UnlockType.DEPTH, "4", "Projectile", true, "Early projectile branching hook."));
        result.add(new Row("Leech", UnlockType.LEVEL, "3", "Mutator", true, "Early sustain option alongside first resource tuning."));
        result.add(new Row("Status Duration", UnlockType.DEPTH, "5", "Status", true, "Scoped status support."));
        result.add(new Row("Projectile Duration", UnlockType.DEPTH, "6", "Projectile", true, "Scoped projectile support."));
        result.add(new Row("Solvent", UnlockType.DEPTH, "5", "Surface", true, "Introduces mobile surface chemistry."));
        result.add(new Row("Resin", UnlockType.DEPTH, "6", "Surface", true, "Introduces adhesive surface chemistry."));
        result.add(new Row("Ricochet", UnlockType.DEPTH, "7", "Projectile", true, "Projectile rebound branch."));
        result.add(new Row("Pigment", UnlockType.DEPTH, "8", "Surface", true, "Introduces chromatic surface chemistry."));
        result.add(new Row("Pierce", UnlockType.DEPTH, "8", "Projectile", true, "Projectile pass-through branch."));
        result.add(new Row("Mark", UnlockType.DEPTH, "9", "Mutator", true, "Focused status branch before the first boss."));
        result.add(new Row("Chain", UnlockType.LEVEL, "10", "Projectile", true, "Projectile chaining branch."));
        result.add(new Row("Lattice", UnlockType.DEPTH, "10", "Surface", true, "Introduces structural surface chemistry."));
        result.add(new Row("DoT Damage", UnlockType.DEPTH, "11", "Damage", true, "Scoped damage-over-time support after the first boss gate."));
        result.add(new Row("Viral", UnlockType.DEPTH, "12", "Mutator", true, "Viral branch seed."));
        result.add(new Row("Filament", UnlockType.DEPTH, "12", "Surface", true, "Introduces living surface chemistry."));
        result.add(new Row("Autonomy", UnlockType.DEPTH, "12", "Minion", true, "Creates roaming minions and awakens world objects struck by the action."));
        result.add(new Row("Pursuit", UnlockType.DEPTH, "12", "Minion", true, "Mobility support for native and Autonomy-created minions."));
        result.add(new Row("Persistence", UnlockType.DEPTH, "12", "Minion", true, "Duration support for native and Autonomy-created minions."));
        result.add(new Row("Carapace", UnlockType.DEPTH, "12", "Minion", true, "Integrity support for native and Autonomy-created minions."));
        result.add(new Row("Relay", UnlockType.DEPTH, "12", "Minion", true, "Connective surface support for minion formations."));
        result.add(new Row("Custodian", UnlockType.DEPTH, "12", "Minion", true, "Projectile interception support for minions."));
        result.add(new Row("Vector", UnlockType.DEPTH, "12", "Minion", true, "Kinetic attack support for awakened geometry."));
        result.add(new Row("Siphon", UnlockType.LEVEL, "12", "Resource", true, "Color recovery branch."));
        result.add(new Row("Guard", UnlockType.DEPTH, "13", "Defense", true, "Adds Guard generation to damaging hits."));
        result.add(new Row("Shield", UnlockType.DEPTH, "14", "Defense", true, "Adds Ripple Shield generation to damaging hits."));
        result.add(new Row("Heal", UnlockType.LEVEL, "15", "Defense", true, "Adds immediate Shape recovery to damaging hits."));
        result.add(new Row("Bleed", UnlockType.DEPTH, "16", "Mutator", true, "Damage-over-time status branch."));
        result.add(new Row("Knockback", UnlockType.DEPTH, "17", "Control", true, "Forced movement branch."));
        result.add(new Row("Pull", UnlockType.DEPTH, "18", "Control", true, "Positioning branch."));
        result.add(new Row("Stun", UnlockType.DEPTH, "19", "Control", true, "Adds a brief Stun to damaging hits."));
        result.add(new Row("Tether", UnlockType.MILESTONE, "HEPTICON_DEFEATED", "Control", true, "Earned by reading and defeating Hepticon's tether lattice."));
        result.add(new Row("Echo", UnlockType.MILESTONE, "STAR_REAVER_DEFEATED", "Trigger", true, "Earned by defeating Star Reaver."));
        return result;
    }

    /**
     * Adds a hidden, disabled placeholder for each registry glyph that has no row, so a full
     * listing can show them. These placeholders are not put into the lookup map, and isAvailable
     * still reports those glyphs as unavailable because no row exists.
     */
    List<Row> rows() {
        List<Row> result = new ArrayList<>(rows.values());
        for (String glyph : ActionGlyphEffectRegistry.implementedGlyphNames()) {
            if (!rows.containsKey(normalize(glyph))) result.add(new Row(glyph, UnlockType.HIDDEN, "", "Advanced", false, "Hidden until an unlock rule is assigned."));
        }
        return Collections.unmodifiableList(result);
    }

    boolean isAvailable(String glyph, int performanceLevel) { return isAvailable(glyph, performanceLevel, -1); }
    /**
     * A disabled row is locked whatever its type. STARTER and LEVEL both compare the performance
     * level, so a Cooldown row with LEVEL 3 is locked at level 2 and open at level 3. A missing or
     * non-numeric threshold counts as 1. The two-argument overload passes depth -1, so any DEPTH
     * row with a threshold of 0 or more stays locked there.
     */
    boolean isAvailable(String glyph, int performanceLevel, int depth) {
        Row row = rows.get(normalize(glyph));
        if (row == null) return false;
        if (!row.enabled()) return false;
        return switch (row.unlockType()) {
            case STARTER, LEVEL -> performanceLevel >= intValue(row.unlockValue(), 1);
            case DEPTH -> depth >= intValue(row.unlockValue(), 1);
            // A milestone row such as HEPTICON_DEFEATED matches the completed key
            // "hepticon_defeated" once setCompletedMilestones has received it in any case.
            case MILESTONE -> COMPLETED_MILESTONES.contains(normalize(row.unlockValue()));
            case HIDDEN, DISABLED -> false;
        };
    }
    /**
     * Replaces the whole set rather than adding to it; null or blank keys are dropped, and a null
     * argument clears every milestone.
     */
    static void setCompletedMilestones(Iterable<String> milestoneKeys) {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        if (milestoneKeys != null) for (String key : milestoneKeys) if (key != null && !key.isBlank()) result.add(normalize(key));
        COMPLETED_MILESTONES = Set.copyOf(result);
    }

    private static ActionGlyphProgressionConfig loadDefault() {
        Path path = dataPath();
        // An existing but unreadable file falls through to the built-in defaults, the same result
        // as having no file at all.
        if (Files.exists(path)) try { return fromLines(Files.readAllLines(path, StandardCharsets.UTF_8)); } catch (IOException ignored) {}
        Map<String, Row> defaults = new LinkedHashMap<>();
        for (Row row : defaultRows()) defaults.put(normalize(row.glyph()), row);
        return new ActionGlyphProgressionConfig(defaults);
    }

    /**
     * File rows are layered on top of the defaults, so a file that lists only a few glyphs still
     * leaves every other default row in place.
     */
    static ActionGlyphProgressionConfig fromLines(List<String> lines) {
        Map<String, Row> result = new LinkedHashMap<>();
        for (Row row : defaultRows()) result.put(normalize(row.glyph()), row);
        if (lines == null) return new ActionGlyphProgressionConfig(result);
        for (String line : lines) {
            // Lines starting with # are comments, which skips the first line that toLines writes.
            if (line == null || line.isBlank() || line.startsWith("#")) continue;
            String[] parts = line.split("\\|", -1);
            // A first column of "Glyph" in any case is the header row that toLines writes, so it
            // is skipped too.
            if (parts.length < 1 || parts[0].isBlank() || "Glyph".equalsIgnoreCase(parts[0])) continue;
            // Missing trailing columns get fallbacks: the type becomes LEVEL, the value "", the
            // tier "Advanced" and the notes "". enabled stays true when the column is absent, but
            // a present value other than "true" in any case, including a blank one, turns the row
            // off. For example, "Fork|DEPTH|6" replaces the default Fork row with an enabled DEPTH
            // 6 gate.
            Row row = new Row(parts[0].trim(), parts.length > 1 ? UnlockType.parse(parts[1]) : UnlockType.LEVEL,
                parts.length > 2 ? parts[2].trim() : "", parts.length > 3 ? parts[3].trim() : "Advanced",
                parts.length <= 4 || Boolean.parseBoolean(parts[4].trim()),
                parts.length > 5 ? parts[5].trim() : "");
            result.put(normalize(row.glyph()), row);
        }
        return new ActionGlyphProgressionConfig(result);
    }

    /**
     * Writes a commented header and a plain header row before the data, and fromLines skips both,
     * so its output can be read back.
     */
    static List<String> toLines(List<Row> rows) {
        List<String> lines = new ArrayList<>();
        lines.add("# Glyph|UnlockType|UnlockValue|Tier|Enabled|Notes");
        lines.add("Glyph|UnlockType|UnlockValue|Tier|Enabled|Notes");
        for (Row row : rows) lines.add(row.glyph() + '|' + row.unlockType().name() + '|' + row.unlockValue() + '|' + row.tier() + '|' + row.enabled() + '|' + row.notes());
        return lines;
    }

    /**
     * Tries data/ under the working directory, then an outputs data folder, then ../data, and
     * takes the first that exists. If none exists it returns the first path, which loadDefault
     * then finds absent and falls back to the defaults.
     */
    private static Path dataPath() {
        Path cwd = Path.of("").toAbsolutePath().normalize();
        for (Path candidate : List.of(cwd.resolve("data").resolve(FILE_NAME), cwd.resolve("outputs/ShapeRPG/data").resolve(FILE_NAME), cwd.resolve("../data").resolve(FILE_NAME).normalize())) if (Files.exists(candidate)) return candidate;
        return cwd.resolve("data").resolve(FILE_NAME);
    }
    private static int intValue(String value, int fallback) {
        // A blank value becomes the fallback before parsing, and unparseable text such as "abc"
        // returns the fallback, so 1 for every caller here.
        try { return Integer.parseInt(value == null || value.isBlank() ? String.valueOf(fallback) : value.trim()); } catch (NumberFormatException ignored) { return fallback; }
    }
    /**
     * Null maps to "", so a null glyph name finds no row rather than throwing.
     */
    private static String normalize(String value) { return value == null ? "" : value.trim().toLowerCase(Locale.ROOT); }
}
