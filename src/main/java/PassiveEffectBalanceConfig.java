/*
 * Loads per-effect aura drawing settings from a pipe-separated text file into immutable Definition
 * objects, held in a static map that is built once when the class initializes. Several candidate
 * file locations are probed and the most recently modified existing one is read; if none exists or
 * any row fails, the built-in default rows are parsed instead. File lines and in-memory rows go
 * through the same validation pass, which checks scope, identifiers and duplicates and requires
 * all thirteen keys per effect before converting values to enums, colors and non-negative numbers.
 * The validate helpers report the first failure as a message instead of throwing.
 */
import java.awt.Color;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

final class PassiveEffectBalanceConfig {
    static final String FILE_NAME = "passive_effect_balance.txt";
    private static final String SCOPE = "PASSIVE_EFFECT";
    /**
     * Every effect id must supply each of these keys; extra keys are accepted and stored but never
     * read.
     */
    private static final String[] REQUIRED_KEYS = {
            "path", "motePrimitive", "primaryColor", "secondaryColor", "radius", "radiusPulse",
            "moteCount", "moteSize", "pulseRate", "spinRate", "frameAlpha", "moteFillAlpha", "moteStrokeAlpha"
    };
    /**
     * Must be declared before DEFINITIONS: static initializers run in text order, and
     * loadDefinitions falls back to these rows, which would still be null if the order were
     * swapped.
     */
    private static final List<String[]> DEFAULT_ROWS = createDefaultRows();
    private static final Map<String, Definition> DEFINITIONS = loadDefinitions();

    enum AuraPath {
        SQUARE,
        CIRCLE,
        TRIANGLE
    }

    enum AuraPrimitive {
        SQUARE,
        CIRCLE,
        TRIANGLE
    }

    /**
     * Parsing guarantees non-null enums and colors and non-negative numbers, but puts no upper
     * bound on the alpha values.
     */
    static final class Definition {
        final String id;
        final AuraPath path;
        final AuraPrimitive motePrimitive;
        final Color primaryColor;
        final Color secondaryColor;
        final int radius;
        final int radiusPulse;
        final int moteCount;
        final int moteSize;
        final double pulseRate;
        final double spinRate;
        final int frameAlpha;
        final int moteFillAlpha;
        final int moteStrokeAlpha;

        private Definition(String id, AuraPath path, AuraPrimitive motePrimitive, Color primaryColor,
                Color secondaryColor, int radius, int radiusPulse, int moteCount, int moteSize,
                double pulseRate, double spinRate, int frameAlpha, int moteFillAlpha, int moteStrokeAlpha) {
            this.id = id;
            this.path = path;
            this.motePrimitive = motePrimitive;
            this.primaryColor = primaryColor;
            this.secondaryColor = secondaryColor;
            this.radius = radius;
            this.radiusPulse = radiusPulse;
            this.moteCount = moteCount;
            this.moteSize = moteSize;
            this.pulseRate = pulseRate;
            this.spinRate = spinRate;
            this.frameAlpha = frameAlpha;
            this.moteFillAlpha = moteFillAlpha;
            this.moteStrokeAlpha = moteStrokeAlpha;
        }
    }

    private PassiveEffectBalanceConfig() {
    }

    /**
     * Lookup is exact and case-sensitive, and an unknown id throws rather than returning null.
     */
    static Definition definition(String passiveEffectId) {
        Definition definition = DEFINITIONS.get(passiveEffectId);
        if (definition == null) {
            throw new IllegalArgumentException("Missing passive effect definition: " + passiveEffectId);
        }
        return definition;
    }

    /**
     * Each row array is cloned so callers can edit the returned rows without altering
     * DEFAULT_ROWS, which the loading fallback depends on; the strings themselves are immutable.
     */
    static List<String[]> defaultRows() {
        List<String[]> copy = new ArrayList<>();
        for (String[] row : DEFAULT_ROWS) {
            copy.add(row.clone());
        }
        return copy;
    }

    /**
     * The parsed map is discarded: parseRows runs only to throw on the first bad row, which also
     * guarantees four non-null fields before they are trimmed, e.g. " radius " becomes "radius".
     */
    static List<String[]> normalizedRows(List<String[]> rows) {
        parseRows(rows);
        List<String[]> normalized = new ArrayList<>();
        for (String[] row : rows) {
            normalized.add(new String[] { row[0].trim(), row[1].trim(), row[2].trim(), row[3].trim() });
        }
        return normalized;
    }

    /**
     * The path is resolved again at call time, so this may check a different candidate file from
     * the one loaded at startup.
     */
    static List<String> validateDataFile() {
        Path path = balancePath();
        if (!Files.exists(path)) {
            return List.of(FILE_NAME + " was not found");
        }
        try {
            parseRows(Files.readAllLines(path, StandardCharsets.UTF_8));
            return List.of();
        } catch (Exception ex) {
            // An IOException while reading is reported the same way as a parse error.
            return List.of(ex.getMessage());
        }
    }

    /**
     * Returns an empty list when valid, otherwise a single message for the first failure.
     */
    static List<String> validateRows(List<String[]> rows) {
        try {
            parseRows(rows);
            return List.of();
        } catch (Exception ex) {
            return List.of(ex.getMessage());
        }
    }

    // Falls back to the built-in rows when the data file is missing or invalid.
    private static Map<String, Definition> loadDefinitions() {
        // balancePath never returns null; when no candidate exists it returns a default path,
        // which then fails the exists check.
        Path path = balancePath();
        if (!Files.exists(path)) {
            return parseRows(DEFAULT_ROWS);
        }
        try {
            return parseRows(Files.readAllLines(path, StandardCharsets.UTF_8));
        } catch (Exception ex) {
            // One bad row discards the whole file, not just that row.
            return parseRows(DEFAULT_ROWS);
        }
    }

    /**
     * Chosen by overload resolution for raw List<String> from Files.readAllLines; a List<String[]>
     * such as DEFAULT_ROWS goes to the Iterable overload instead.
     */
    private static Map<String, Definition> parseRows(List<String> lines) {
        List<String[]> rows = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            // Null lines become blank and are skipped, and trimming first lets indented "#" lines
            // count as comments.
            String line = lines.get(i) == null ? "" : lines.get(i).trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // The -1 limit keeps trailing empty fields, so "PASSIVE_EFFECT|a|b|" gives four parts
            // and fails later as a blank value, while a value containing '|' gives five parts and
            // fails here.
            String[] parts = line.split("\\|", -1);
            if (parts.length != 4) {
                // The number reported is the 1-based physical line, counting blanks and comments,
                // unlike the data-row count used in the second pass.
                throw new IllegalArgumentException(FILE_NAME + ":" + (i + 1) + " expected 4 fields but found " + parts.length);
            }
            rows.add(parts);
        }
        return parseRows(rows);
    }

    private static Map<String, Definition> parseRows(Iterable<String[]> rows) {
        // Insertion order keeps definitions in first-seen id order; the per-id key maps need no
        // order.
        Map<String, Map<String, String>> values = new LinkedHashMap<>();
        Set<String> seen = new HashSet<>();
        // Counts only data rows, so "Row 3" may not match the third line of the file.
        int rowNumber = 0;
        for (String[] parts : rows) {
            rowNumber++;
            if (parts.length != 4) {
                throw new IllegalArgumentException("Row " + rowNumber + " expected 4 fields");
            }
            String scope = requireScope(parts[0], rowNumber);
            String id = requireId(parts[1], "id", rowNumber);
            String key = requireId(parts[2], "key", rowNumber);
            String value = requireText(parts[3], key, rowNumber);
            // Scope is always the same constant, so this effectively rejects a repeated id and key
            // pair; a second viralReservoir radius row throws here.
            if (!seen.add(scope + "|" + id + "|" + key)) {
                throw new IllegalArgumentException("Row " + rowNumber + " duplicates " + scope + "|" + id + "|" + key);
            }
            values.computeIfAbsent(id, ignored -> new HashMap<>()).put(key, value);
        }
        Map<String, Definition> definitions = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, String>> entry : values.entrySet()) {
            String id = entry.getKey();
            Map<String, String> value = entry.getValue();
            // Checked only after every row is read, so keys may appear in any order and rows of
            // different ids may be interleaved.
            for (String required : REQUIRED_KEYS) {
                if (!value.containsKey(required)) {
                    throw new IllegalArgumentException(FILE_NAME + " is missing " + SCOPE + "|" + id + "|" + required);
                }
            }
            // valueOf needs the exact constant name: "circle" throws with the enum's own message,
            // not one naming the file, and the first failing id stops the whole parse.
            definitions.put(id, new Definition(
                    id,
                    AuraPath.valueOf(value.get("path")),
                    AuraPrimitive.valueOf(value.get("motePrimitive")),
                    parseColor(value.get("primaryColor"), id, "primaryColor"),
                    parseColor(value.get("secondaryColor"), id, "secondaryColor"),
                    parseInt(value.get("radius"), id, "radius"),
                    parseInt(value.get("radiusPulse"), id, "radiusPulse"),
                    parseInt(value.get("moteCount"), id, "moteCount"),
                    parseInt(value.get("moteSize"), id, "moteSize"),
                    parseDouble(value.get("pulseRate"), id, "pulseRate"),
                    parseDouble(value.get("spinRate"), id, "spinRate"),
                    parseInt(value.get("frameAlpha"), id, "frameAlpha"),
                    parseInt(value.get("moteFillAlpha"), id, "moteFillAlpha"),
                    parseInt(value.get("moteStrokeAlpha"), id, "moteStrokeAlpha")));
        }
        return definitions;
    }

    private static String requireScope(String value, int rowNumber) {
        String normalized = value == null ? "" : value.trim();
        if (!SCOPE.equals(normalized)) {
            throw new IllegalArgumentException("Row " + rowNumber + " scope must be " + SCOPE);
        }
        return normalized;
    }

    private static String requireId(String value, String field, int rowNumber) {
        String normalized = value == null ? "" : value.trim();
        // An identifier starts with a letter and continues with letters, digits or underscores, so
        // "3d" and "radius-pulse" are rejected.
        if (!normalized.matches("[A-Za-z][A-Za-z0-9_]*")) {
            throw new IllegalArgumentException("Row " + rowNumber + " " + field + " must be an identifier");
        }
        return normalized;
    }

    private static String requireText(String value, String field, int rowNumber) {
        String normalized = value == null ? "" : value.trim();
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException("Row " + rowNumber + " " + field + " cannot be blank");
        }
        return normalized;
    }

    private static Color parseColor(String value, String id, String key) {
        String normalized = value.trim();
        // Exactly six hex digits after '#'; no alpha channel and no shorthand like "#FFF".
        if (!normalized.matches("#[0-9a-fA-F]{6}")) {
            throw new IllegalArgumentException(FILE_NAME + " " + SCOPE + "|" + id + "|" + key + " must be #RRGGBB");
        }
        // For "#4E9A7E" the hex 4E9A7E becomes red 78, green 154, blue 126, with alpha fixed at
        // 255 by this Color constructor.
        return new Color(Integer.parseInt(normalized.substring(1), 16));
    }

    /**
     * Zero is allowed; a parse failure and a negative value give the same message, and "1.5" fails
     * while "+5" passes Integer.parseInt.
     */
    private static int parseInt(String value, String id, String key) {
        try {
            int parsed = Integer.parseInt(value.trim());
            if (parsed >= 0) {
                return parsed;
            }
        } catch (Exception ignored) {
        }
        throw new IllegalArgumentException(FILE_NAME + " " + SCOPE + "|" + id + "|" + key + " must be a non-negative integer");
    }

    /**
     * Exponent forms such as "7.5e-2" parse, and "NaN" is rejected because NaN >= 0.0 is false.
     */
    private static double parseDouble(String value, String id, String key) {
        try {
            double parsed = Double.parseDouble(value.trim());
            if (parsed >= 0.0) {
                return parsed;
            }
        } catch (Exception ignored) {
        }
        throw new IllegalArgumentException(FILE_NAME + " " + SCOPE + "|" + id + "|" + key + " must be a non-negative number");
    }

    /**
     * Three effects, each with all thirteen required keys, one row per key under the same scope,
     * so these rows satisfy the validation they fall back through.
     */
    private static List<String[]> createDefaultRows() {
        ArrayList<String[]> rows = new ArrayList<>();
        add(rows, "ironReprisalGuard", "path", "SQUARE");
        add(rows, "ironReprisalGuard", "motePrimitive", "SQUARE");
        add(rows, "ironReprisalGuard", "primaryColor", "#607E5C");
        add(rows, "ironReprisalGuard", "secondaryColor", "#F7CD5C");
        add(rows, "ironReprisalGuard", "radius", "34");
        add(rows, "ironReprisalGuard", "radiusPulse", "5");
        add(rows, "ironReprisalGuard", "moteCount", "8");
        add(rows, "ironReprisalGuard", "moteSize", "4");
        add(rows, "ironReprisalGuard", "pulseRate", "0.075");
        add(rows, "ironReprisalGuard", "spinRate", "0.018");
        add(rows, "ironReprisalGuard", "frameAlpha", "42");
        add(rows, "ironReprisalGuard", "moteFillAlpha", "72");
        add(rows, "ironReprisalGuard", "moteStrokeAlpha", "150");

        add(rows, "viralReservoir", "path", "CIRCLE");
        add(rows, "viralReservoir", "motePrimitive", "CIRCLE");
        add(rows, "viralReservoir", "primaryColor", "#4E9A7E");
        add(rows, "viralReservoir", "secondaryColor", "#AE74FF");
        add(rows, "viralReservoir", "radius", "30");
        add(rows, "viralReservoir", "radiusPulse", "3");
        add(rows, "viralReservoir", "moteCount", "7");
        add(rows, "viralReservoir", "moteSize", "2");
        add(rows, "viralReservoir", "pulseRate", "0.052");
        add(rows, "viralReservoir", "spinRate", "0.018");
        add(rows, "viralReservoir", "frameAlpha", "22");
        add(rows, "viralReservoir", "moteFillAlpha", "38");
        add(rows, "viralReservoir", "moteStrokeAlpha", "92");

        add(rows, "voidConstellation", "path", "TRIANGLE");
        add(rows, "voidConstellation", "motePrimitive", "TRIANGLE");
        add(rows, "voidConstellation", "primaryColor", "#481C5C");
        add(rows, "voidConstellation", "secondaryColor", "#B02A42");
        add(rows, "voidConstellation", "radius", "42");
        add(rows, "voidConstellation", "radiusPulse", "4");
        add(rows, "voidConstellation", "moteCount", "3");
        add(rows, "voidConstellation", "moteSize", "9");
        add(rows, "voidConstellation", "pulseRate", "0.075");
        add(rows, "voidConstellation", "spinRate", "0.0028");
        add(rows, "voidConstellation", "frameAlpha", "24");
        add(rows, "voidConstellation", "moteFillAlpha", "150");
        add(rows, "voidConstellation", "moteStrokeAlpha", "120");
        return rows;
    }

    /**
     * Prefixes the fixed scope so default rows have the same four-field shape as file rows.
     */
    private static void add(List<String[]> rows, String id, String key, String value) {
        rows.add(new String[] { SCOPE, id, key, value });
    }

    // Picks the most recently modified existing candidate file.
    private static Path balancePath() {
        Path best = null;
        long bestModified = Long.MIN_VALUE;
        for (Path candidate : balancePathCandidates()) {
            try {
                if (!Files.exists(candidate)) {
                    continue;
                }
                // Strictly greater means that on equal timestamps the earlier candidate in the
                // list wins.
                long modified = Files.getLastModifiedTime(candidate).toMillis();
                if (modified > bestModified) {
                    best = candidate;
                    bestModified = modified;
                }
            } catch (IOException ignored) {
            }
        }
        // The fallback is the second candidate, returned even though it does not exist, so callers
        // see it as missing.
        return best == null ? Paths.get("outputs", "ShapeRPG", "data", FILE_NAME) : best;
    }

    /**
     * The first four paths are relative to the working directory, so which files exist depends on
     * where the program is launched.
     */
    private static List<Path> balancePathCandidates() {
        List<Path> candidates = new ArrayList<>();
        candidates.add(Paths.get("data", FILE_NAME));
        candidates.add(Paths.get("outputs", "ShapeRPG", "data", FILE_NAME));
        candidates.add(Paths.get("..", "data", FILE_NAME));
        candidates.add(Paths.get("..", "..", "data", FILE_NAME));
        try {
            // A jar file resolves to its containing directory, while a class directory is used as
            // it is; data folders beside it and in its parent are added.
            Path codePath = Paths.get(PassiveEffectBalanceConfig.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            Path codeDirectory = Files.isRegularFile(codePath) ? codePath.getParent() : codePath;
            if (codeDirectory != null) {
                candidates.add(codeDirectory.resolve("data").resolve(FILE_NAME));
                Path parent = codeDirectory.getParent();
                if (parent != null) {
                    candidates.add(parent.resolve("data").resolve(FILE_NAME));
                }
            }
        } catch (Exception ignored) {
        }
        return candidates;
    }
}
