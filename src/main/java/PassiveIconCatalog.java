/*
 * Assigns each passive skill node a renderer icon profile made of a primary and a secondary motif,
 * a frame and a variant number. profileFor collects the node's effect rows from
 * PassiveNodeSemanticConfig, sorts them into a semantic key and caches one Profile per key in a
 * concurrent map, so minor nodes with equal effects share a profile while each major node is keyed
 * by its own id. A node whose id appears in the pipe-delimited data file, read once when the class
 * initializes, takes its authored motifs and frame. Other nodes get motifs from keyword matching
 * over effect ids and their semantic category, target and tags, falling back to the node's primary
 * stat. validateMajorCoverage checks the authored file against a node array in both directions.
 */
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Visual identity for passives. This catalog maps node semantics to symbolic renderer
 * motifs; major nodes may use data-authored definitions.
 */
final class PassiveIconCatalog {
    /**
     * Used both to resolve the data path and as the prefix of every parse error message.
     */
    static final String FILE_NAME = "passive_icon_catalog.txt";
    /**
     * Loaded during class initialization, so a missing file or a bad line makes the first use of
     * the class fail with ExceptionInInitializerError.
     */
    private static final PassiveIconCatalog CURRENT = loadDefault();

    /**
     * CORE, RELAY, CIRCUIT, DEBT, BOUNDARY, GATE and ECHO are never produced by keyword matching
     * or the stat fallback; they appear only through authored definitions.
     */
    enum Motif {
        NONE, NODE, CORE, PROJECTILE, AREA, FIELD, STATUS, GUARD, SHIELD, COLOR, SHAPE,
        REGEN, MOBILITY, TRIGGER, SUMMON, DAMAGE, CRIT, DURATION, COOLDOWN, DASH, FORK, CHAIN,
        RICOCHET, PIERCE, VIRAL, SLOW, SUNDER, BLEED, MARK, KNOCKBACK, SIPHON, DROP, RELAY,
        CIRCUIT, DEBT, GEOMETRY, MYCELIUM, SPORE, BLOOM, BOUNDARY, GATE, ECHO
    }

    /**
     * NONE must stay first, because derived major frames are chosen from index 1 upward and minor
     * nodes always get NONE.
     */
    enum Frame { NONE, ORBIT, RAYS, BRANCH, CIRCUIT, WAVE, CORNERS, SPLIT, BOUNDARY, PULSE }

    /**
     * One authored file row; its variant is used as written and may be negative, unlike derived
     * variants.
     */
    record Definition(String nodeId, Motif primary, Motif secondary, Frame frame, int variant) {}
    /**
     * cacheKey is the key the profile is stored under; major is true for authored profiles and for
     * nodes classified as major.
     */
    record Profile(String cacheKey, Motif primary, Motif secondary, Frame frame, int variant,
            boolean major) {}

    /**
     * Keyed by the normalized node id, so lookups ignore case and surrounding whitespace.
     */
    private final Map<String, Definition> majorDefinitions;
    /**
     * Gains one entry per distinct key and is never cleared; the concurrent map lets profileFor
     * run from several threads.
     */
    private final Map<String, Profile> profiles = new ConcurrentHashMap<>();

    private PassiveIconCatalog(Map<String, Definition> majorDefinitions) {
        this.majorDefinitions = Collections.unmodifiableMap(
                new LinkedHashMap<>(majorDefinitions));
    }

    static PassiveIconCatalog current() { return CURRENT; }

    Profile profileFor(SkillNode node) {
        // A null node gets a fresh placeholder that is not cached.
        if (node == null) return new Profile("empty", Motif.NODE, Motif.NONE, Frame.NONE, 0, false);
        // Copied into a new list so that sorting leaves the config's rows untouched.
        List<PassiveNodeSemanticConfig.Row> rows = new ArrayList<>(
                PassiveNodeSemanticConfig.current().rowsForNode(node.id));
        // Sorting by effect id makes the key independent of config order: rows slow and bleed in
        // either order give "bleed+slow".
        rows.sort(Comparator.comparing(PassiveNodeSemanticConfig.Row::effectId));
        String semanticKey = semanticKey(rows, node.stat);
        // Either the large flag or one of the two major roles is enough to treat the node as
        // major.
        boolean major = node.large
                || node.passiveRole == PassiveNodeRole.MODULE_MAJOR
                || node.passiveRole == PassiveNodeRole.REGION_ROOT;
        // Example: a minor node with effects Bleed and slow maps to "minor|bleed+slow", while a
        // major node "Root_A" maps to "major|root_a|…", giving each major node its own entry.
        String key = major ? "major|" + normalize(node.id) + "|" + semanticKey
                : "minor|" + semanticKey;
        // The profile is built only for the first node that reaches a key; later nodes with the
        // same key receive that first profile.
        return profiles.computeIfAbsent(key,
                ignored -> createProfile(node, rows, semanticKey, major, key));
    }

    /**
     * Two nodes with equal identity keys are drawn with the same icon.
     */
    String identityKey(SkillNode node) { return profileFor(node).cacheKey(); }

    /**
     * Only MODULE_MAJOR and REGION_ROOT roles count here, not the large flag. An empty result
     * means nodes and file agree; a null array reports every authored entry as unknown.
     */
    List<String> validateMajorCoverage(SkillNode[] nodes) {
        List<String> problems = new ArrayList<>();
        Set<String> actual = new LinkedHashSet<>();
        if (nodes != null) for (SkillNode node : nodes) {
            // && binds tighter than ||, so the node is skipped when it is null or has neither
            // major role.
            if (node == null || node.passiveRole != PassiveNodeRole.MODULE_MAJOR
                    && node.passiveRole != PassiveNodeRole.REGION_ROOT) continue;
            String key = normalize(node.id);
            actual.add(key);
            if (!majorDefinitions.containsKey(key)) problems.add(
                    "Missing authored passive icon for " + node.id);
        }
        // Second pass reports authored ids that matched no major node in the array.
        for (String key : majorDefinitions.keySet()) if (!actual.contains(key))
            problems.add("Passive icon catalog references unknown major node "
                    + majorDefinitions.get(key).nodeId());
        return Collections.unmodifiableList(problems);
    }

    int authoredMajorCount() { return majorDefinitions.size(); }

    private Profile createProfile(SkillNode node, List<PassiveNodeSemanticConfig.Row> rows,
            String semanticKey, boolean major, String cacheKey) {
        // The authored lookup runs for every node, minor ones included, and a hit always yields
        // major=true with the authored frame.
        Definition authored = majorDefinitions.get(normalize(node.id));
        if (authored != null) return new Profile(cacheKey, authored.primary(), authored.secondary(),
                authored.frame(), authored.variant(), true);
        List<Motif> motifs = semanticMotifs(rows, node.stat);
        Motif primary = motifs.isEmpty() ? fallback(node.stat) : motifs.get(0);
        Motif secondary = motifs.size() > 1 ? motifs.get(1) : Motif.NONE;
        // The mask clears the sign bit, giving 0 to Integer.MAX_VALUE; major nodes hash their raw
        // id and minor nodes their semantic key. Example frame pick: with 10 frames there are 9
        // choices, so variant 20 gives floorMod(20, 9) = 2, index 3, BRANCH.
        int variant = (major ? node.id : semanticKey).hashCode() & 0x7fffffff;
        // Major nodes pick any frame except NONE (index 0).
        Frame frame = major
                ? Frame.values()[1 + Math.floorMod(variant, Frame.values().length - 1)]
                : Frame.NONE;
        return new Profile(cacheKey, primary, secondary, frame, variant, major);
    }

    /**
     * Each row's text is its effect id plus, when PassiveSemanticConfig knows it, the category,
     * target and tags, lowercased before matching. The LinkedHashSet keeps first-found order and
     * drops repeats, so the first two entries become primary and secondary.
     */
    private static List<Motif> semanticMotifs(List<PassiveNodeSemanticConfig.Row> rows,
            PrimaryStat stat) {
        LinkedHashSet<Motif> motifs = new LinkedHashSet<>();
        for (PassiveNodeSemanticConfig.Row row : rows) {
            PassiveSemanticConfig.Row semantic = PassiveSemanticConfig.current()
                    .row(row.effectId());
            StringBuilder text = new StringBuilder(row.effectId());
            if (semantic != null) text.append(' ').append(semantic.category().name()).append(' ')
                    .append(semantic.target()).append(' ').append(semantic.tags());
            addSemanticMotifs(motifs, text.toString().toLowerCase(Locale.ROOT));
        }
        // With no keyword hit the list holds only the stat fallback, so it is never empty.
        if (motifs.isEmpty()) motifs.add(fallback(stat));
        return List.copyOf(motifs);
    }

    /**
     * Tests run in this fixed order, so within one row an earlier test wins primary: text "bleed
     * slow" yields SLOW before BLEED. Matching is by substring, so "marked" adds MARK and "branch"
     * adds FORK.
     */
    private static void addSemanticMotifs(Set<Motif> motifs, String semantics) {
        if (contains(semantics, "mycel", "fungal")) motifs.add(Motif.MYCELIUM);
        if (contains(semantics, "spore")) motifs.add(Motif.SPORE);
        if (contains(semantics, "bloom", "growth")) motifs.add(Motif.BLOOM);
        if (contains(semantics, "viral")) motifs.add(Motif.VIRAL);
        if (contains(semantics, "sunder")) motifs.add(Motif.SUNDER);
        if (contains(semantics, "slow")) motifs.add(Motif.SLOW);
        if (contains(semantics, "mark")) motifs.add(Motif.MARK);
        if (contains(semantics, "bleed")) motifs.add(Motif.BLEED);
        if (contains(semantics, "guard")) motifs.add(Motif.GUARD);
        if (contains(semantics, "shield", "barrier")) motifs.add(Motif.SHIELD);
        if (contains(semantics, "fork", "branch")) motifs.add(Motif.FORK);
        if (contains(semantics, "chain")) motifs.add(Motif.CHAIN);
        if (contains(semantics, "ricochet")) motifs.add(Motif.RICOCHET);
        if (contains(semantics, "pierce", "coring")) motifs.add(Motif.PIERCE);
        if (contains(semantics, "projectile", "needle")) motifs.add(Motif.PROJECTILE);
        if (contains(semantics, "area")) motifs.add(Motif.AREA);
        if (contains(semantics, "field", "aura")) motifs.add(Motif.FIELD);
        if (contains(semantics, "dash")) motifs.add(Motif.DASH);
        if (contains(semantics, "movement", "speed", "mobility")) motifs.add(Motif.MOBILITY);
        if (contains(semantics, "cooldown", "tempo")) motifs.add(Motif.COOLDOWN);
        if (contains(semantics, "duration")) motifs.add(Motif.DURATION);
        if (contains(semantics, "crit")) motifs.add(Motif.CRIT);
        if (contains(semantics, "knockback", "pull", "control", "displacement"))
            motifs.add(Motif.KNOCKBACK);
        if (contains(semantics, "leech", "siphon")) motifs.add(Motif.SIPHON);
        if (contains(semantics, "regen", "recovery", "healing")) motifs.add(Motif.REGEN);
        if (contains(semantics, "color")) motifs.add(Motif.COLOR);
        if (contains(semantics, "shape")) motifs.add(Motif.SHAPE);
        if (contains(semantics, "facet", "summon", "minion", "host")) motifs.add(Motif.SUMMON);
        if (contains(semantics, "echo", "retaliation", "trigger")) motifs.add(Motif.TRIGGER);
        if (contains(semantics, "drop", "fortune", "abundance")) motifs.add(Motif.DROP);
        if (contains(semantics, "geometry", "persistent")) motifs.add(Motif.GEOMETRY);
        // " hit" needs a preceding space, so it matches only a later word, never the start of the
        // effect id.
        if (contains(semantics, "damage", "attack", " hit", "dot")) motifs.add(Motif.DAMAGE);
        if (contains(semantics, "status")) motifs.add(Motif.STATUS);
    }

    /**
     * Plain case-sensitive substring test; callers lowercase the text first.
     */
    private static boolean contains(String text, String... terms) {
        for (String term : terms) if (text.contains(term)) return true;
        return false;
    }

    /**
     * A null stat and any stat without a case here both map to NODE.
     */
    private static Motif fallback(PrimaryStat stat) {
        if (stat == null) return Motif.NODE;
        return switch (stat) {
            case RED -> Motif.DAMAGE;
            case GREEN -> Motif.GUARD;
            case BLUE -> Motif.COLOR;
            case YELLOW -> Motif.MOBILITY;
            default -> Motif.NODE;
        };
    }

    /**
     * With no rows the key falls back to the stat, e.g. "stat:red" or "stat:none"; otherwise
     * normalized effect ids are joined by '+' in sorted order.
     */
    private static String semanticKey(List<PassiveNodeSemanticConfig.Row> rows, PrimaryStat stat) {
        if (rows.isEmpty()) return "stat:" + (stat == null ? "none" : stat.name().toLowerCase(Locale.ROOT));
        StringBuilder result = new StringBuilder();
        for (PassiveNodeSemanticConfig.Row row : rows) {
            if (!result.isEmpty()) result.append('+');
            result.append(normalize(row.effectId()));
        }
        return result.toString();
    }

    /**
     * Expects NodeId|Primary|Secondary|Frame|Variant per line; blank lines, '#' lines and any row
     * whose first field is "NodeId" in any case are skipped. Splitting with limit -1 keeps
     * trailing empty fields, so a line ending in '|' still counts five fields and then fails on
     * the blank value.
     */
    static PassiveIconCatalog fromLines(List<String> lines) {
        Map<String, Definition> majors = new LinkedHashMap<>();
        int lineNumber = 0;
        for (String line : lines) {
            // Counts every line, skipped ones included, so error messages point at the real file
            // line.
            lineNumber++;
            String clean = line == null ? "" : line.trim();
            if (clean.isEmpty() || clean.startsWith("#")) continue;
            String[] fields = clean.split("\\|", -1);
            if (fields.length > 0 && "NodeId".equalsIgnoreCase(fields[0])) continue;
            if (fields.length != 5) throw new IllegalArgumentException(
                    FILE_NAME + ":" + lineNumber + " expected 5 fields");
            Definition definition = new Definition(required(fields[0], lineNumber),
                    parseEnum(Motif.class, fields[1], lineNumber),
                    parseEnum(Motif.class, fields[2], lineNumber),
                    parseEnum(Frame.class, fields[3], lineNumber), parseInt(fields[4], lineNumber));
            // Duplicates are found after normalization, so "Core" and "core" on two lines clash.
            if (majors.putIfAbsent(normalize(definition.nodeId()), definition) != null)
                throw new IllegalArgumentException(FILE_NAME + ":" + lineNumber
                        + " duplicate node " + definition.nodeId());
        }
        return new PassiveIconCatalog(majors);
    }

    /**
     * Read errors become IllegalStateException; parse errors propagate as
     * IllegalArgumentException.
     */
    private static PassiveIconCatalog loadDefault() {
        Path path = dataPath();
        try { return fromLines(Files.readAllLines(path, StandardCharsets.UTF_8)); }
        catch (IOException e) { throw new IllegalStateException("Unable to load " + path, e); }
    }

    private static Path dataPath() {
        return RuntimeDataPaths.expected(FILE_NAME);
    }

    private static String required(String value, int lineNumber) {
        String trimmed = value == null ? "" : value.trim();
        if (trimmed.isEmpty()) throw new IllegalArgumentException(
                FILE_NAME + ":" + lineNumber + " blank field");
        return trimmed;
    }

    /**
     * Any parse failure is reported as an invalid variant; negative values are accepted.
     */
    private static int parseInt(String value, int lineNumber) {
        try { return Integer.parseInt(value.trim()); }
        catch (RuntimeException e) { throw new IllegalArgumentException(
                FILE_NAME + ":" + lineNumber + " invalid variant " + value); }
    }

    /**
     * Trimmed and uppercased first, so " orbit " parses as ORBIT.
     */
    private static <T extends Enum<T>> T parseEnum(Class<T> type, String value, int lineNumber) {
        try { return Enum.valueOf(type, value.trim().toUpperCase(Locale.ROOT)); }
        catch (RuntimeException e) { throw new IllegalArgumentException(FILE_NAME + ":"
                + lineNumber + " invalid " + type.getSimpleName() + " " + value); }
    }

    /**
     * Null becomes the empty string.
     */
    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
