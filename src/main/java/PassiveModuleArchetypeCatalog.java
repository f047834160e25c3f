/*
 * Parses the module archetype data file into immutable Definition records, loaded once when the
 * class initializes. fromLines turns each non-blank, non-'#' line into exactly 16 pipe-separated
 * fields, checking blank text, positive numbers, hex colours and effect:value lists, then the
 * constructor rejects duplicate ids and an empty file. The catalog keeps both the file-ordered
 * list and a map by normalized id, and definition normalizes the requested id before the lookup.
 */
import java.awt.Color;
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

/**
 * Immutable data-backed palette of passive module categories. File order is kept;
 * lookups go by normalized id.
 */
final class PassiveModuleArchetypeCatalog {
    private static final String FILE_NAME = "passive_module_archetypes.txt";
    /**
     * A missing file or bad line fails class initialization, so any first use of the class throws.
     */
    private static final PassiveModuleArchetypeCatalog CURRENT = loadDefault();

    /**
     * One "effectId:value" pair from a semantics field.
     */
    record SemanticValue(String effectId, double value) {}
    /**
     * The id is stored normalized, the colour comes from Color.decode, faces and copyLimit are
     * positive integers and the three weights are positive numbers.
     */
    record Definition(String id, String label, String theme, Color color, int faces,
                      int copyLimit, double squareWeight, double triangleWeight,
                      double circleWeight, List<String> names, List<String> socketNames,
                      String majorEffect, String minorEffect, List<SemanticValue> majorSemantics,
                      List<SemanticValue> minorSemantics, String bossProxy) {
        /**
         * Indexes wrap with floorMod, so any int picks a name: with 3 names, -1 selects index 2.
         * An empty list makes floorMod divide by zero and throw ArithmeticException.
         */
        String name(int i) { return names.get(Math.floorMod(i, names.size())); }
        String socketName(int i) { return socketNames.get(Math.floorMod(i, socketNames.size())); }
    }

    private final List<Definition> definitions;
    private final Map<String, Definition> byId;

    private PassiveModuleArchetypeCatalog(List<Definition> definitions) {
        Map<String, Definition> map = new LinkedHashMap<>();
        for (Definition d : definitions) {
            // Ids are already normalized by fromLines, so this catches case-only duplicates.
            if (map.putIfAbsent(d.id(), d) != null) throw new IllegalArgumentException(
                    FILE_NAME + " contains duplicate id " + d.id());
        }
        if (definitions.isEmpty()) throw new IllegalArgumentException(
                FILE_NAME + " must define at least one archetype");
        this.definitions = Collections.unmodifiableList(new ArrayList<>(definitions));
        this.byId = Collections.unmodifiableMap(map);
    }

    static PassiveModuleArchetypeCatalog current() { return CURRENT; }
    List<Definition> definitions() { return definitions; }
    /**
     * Returns null for an unknown id; " Spore " and "spore" find the same entry.
     */
    Definition definition(String id) { return byId.get(normalize(id)); }

    /**
     * Unlike the icon catalog there is no header-row skip, so every non-comment line must be a
     * full record. i is zero-based and messages add 1.
     */
    static PassiveModuleArchetypeCatalog fromLines(List<String> lines) {
        List<Definition> definitions = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            if (f.length != 16) throw new IllegalArgumentException(
                    FILE_NAME + ":" + (i + 1) + " expected 16 fields");
            // The id is normalized but not required, so a blank id is stored as "". A Color.decode
            // failure is not wrapped and surfaces without a line number.
            definitions.add(new Definition(normalize(f[0]), required(f[1], i), required(f[2], i),
                    Color.decode(required(f[3], i)), positiveInt(f[4], i), positiveInt(f[5], i),
                    positiveDouble(f[6], i), positiveDouble(f[7], i), positiveDouble(f[8], i),
                    list(f[9]), list(f[10]), required(f[11], i), required(f[12], i),
                    semantics(f[13], i), semantics(f[14], i), required(f[15], i)));
        }
        return new PassiveModuleArchetypeCatalog(definitions);
    }

    private static PassiveModuleArchetypeCatalog loadDefault() {
        Path path = dataPath();
        try { return fromLines(Files.readAllLines(path, StandardCharsets.UTF_8)); }
        catch (IOException e) { throw new IllegalStateException("Unable to load " + path, e); }
    }

    private static Path dataPath() {
        return RuntimeDataPaths.expected(FILE_NAME);
    }

    /**
     * Reads a comma list such as "burn:0.5,slow:2" into two values; an empty field gives an empty
     * list. The limit of 2 leaves "a:b:c" with value "b:c", which fails to parse.
     */
    private static List<SemanticValue> semantics(String raw, int lineIndex) {
        List<SemanticValue> rows = new ArrayList<>();
        for (String item : list(raw)) {
            String[] parts = item.split(":", 2);
            if (parts.length != 2) throw new IllegalArgumentException(
                    FILE_NAME + ":" + (lineIndex + 1) + " invalid semantic " + item);
            try {
                rows.add(new SemanticValue(parts[0].trim(), Double.parseDouble(parts[1].trim())));
            } catch (RuntimeException e) { throw new IllegalArgumentException(
                    FILE_NAME + ":" + (lineIndex + 1) + " invalid semantic " + item); }
        }
        return Collections.unmodifiableList(rows);
    }

    private static List<String> list(String raw) {
        List<String> values = new ArrayList<>();
        // Blank items are dropped, so "a,,b " gives [a, b] and an all-blank field gives an empty
        // list.
        for (String item : raw.split(",")) if (!item.isBlank()) values.add(item.trim());
        return Collections.unmodifiableList(values);
    }

    private static String required(String value, int lineIndex) {
        String trimmed = value.trim();
        if (trimmed.isEmpty()) throw new IllegalArgumentException(
                FILE_NAME + ":" + (lineIndex + 1) + " contains a blank field");
        return trimmed;
    }

    /**
     * Zero, negative and non-numeric input all produce the same message.
     */
    private static int positiveInt(String value, int lineIndex) {
        try {
            int parsed = Integer.parseInt(value.trim());
            if (parsed > 0) return parsed;
        } catch (RuntimeException ignored) {}
        throw new IllegalArgumentException(FILE_NAME + ":" + (lineIndex + 1)
                + " expected a positive integer");
    }

    private static double positiveDouble(String value, int lineIndex) {
        try {
            // NaN fails the > 0 check, while "Infinity" passes it.
            double parsed = Double.parseDouble(value.trim());
            if (parsed > 0.0) return parsed;
        } catch (RuntimeException ignored) {}
        throw new IllegalArgumentException(FILE_NAME + ":" + (lineIndex + 1)
                + " expected a positive number");
    }

    /**
     * Null becomes the empty string.
     */
    private static String normalize(String value) { return value == null ? "" : value.trim().toLowerCase(Locale.ROOT); }
}
