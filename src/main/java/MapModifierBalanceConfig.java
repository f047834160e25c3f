/*
 * Loads a pipe-delimited text table that overrides the tunable fields of map modifier catalog
 * entries, and checks that table for errors. applyTo overwrites the given entries in place and
 * records the outcome in the shared statusLabel. validateDataFile parses the same file into a
 * fresh copy of the defaults and reports the error instead. Both find the file through
 * balancePath, which picks the most recently modified copy among several locations. Both then
 * parse it with applyLines, whose field parsers turn any bad value into an
 * IllegalArgumentException naming the file and line.
 */
import java.awt.Color;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

final class MapModifierBalanceConfig {
    static final String FILE_NAME = "map_modifier_balance.txt";
    /**
     * Read through statusLabel(). Only applyTo changes it, to one of three forms: defaults, the
     * loaded path, or invalid.
     */
    private static String statusLabel = "map modifier defaults";

    private MapModifierBalanceConfig() {}

    /**
     * Mutates the passed entries directly. A missing file leaves them unchanged. Any read or parse
     * failure is caught and shows only in the label, so callers never see the exception.
     */
    static void applyTo(MapModifierCatalog.Entry[] entries) {
        Path path = balancePath();
        if (!Files.exists(path)) {
            statusLabel = "map modifier defaults";
            return;
        }
        try {
            applyLines(entries, Files.readAllLines(path, StandardCharsets.UTF_8));
            statusLabel = "map modifier data " + path;
        } catch (Exception ex) {
            statusLabel = "map modifier data invalid";
        }
    }

    /**
     * Parses into a throwaway copy from defaultEntries, so the live catalog and statusLabel are
     * untouched. applyLines throws at the first bad line, so the list holds at most one problem.
     * An empty list means the file parsed and covered every entry.
     */
    static List<String> validateDataFile() {
        List<String> problems = new ArrayList<>();
        Path path = balancePath();
        if (!Files.exists(path)) {
            problems.add(FILE_NAME + " was not found");
            return problems;
        }
        MapModifierCatalog.Entry[] entries = MapModifierCatalog.defaultEntries();
        try {
            applyLines(entries, Files.readAllLines(path, StandardCharsets.UTF_8));
        } catch (Exception ex) {
            problems.add(ex.getMessage());
        }
        return problems;
    }

    static String statusLabel() {
        return statusLabel;
    }

    /**
     * Each non-comment line sets one entry, and every entry in the array must be set exactly once.
     * The fields, in order, are: type, labelKey, compactLabel, color, devGrantRarity,
     * devGrantCount, standardDropAllowed, bossDropAllowed, riskWeight, rewardWeight, lowMood,
     * highMood and place.
     */
    private static void applyLines(MapModifierCatalog.Entry[] entries, List<String> lines) {
        EnumSet<MapItemType> seen = EnumSet.noneOf(MapItemType.class);
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            // Trimming first means indented comments and whitespace-only lines are skipped too.
            String body = line == null ? "" : line.trim();
            if (body.isEmpty() || body.startsWith("#")) {
                continue;
            }
            // The -1 limit keeps trailing empty fields. A 13-field line with an extra trailing '|'
            // splits into 14 parts and is rejected rather than quietly accepted.
            String[] parts = body.split("\\|", -1);
            if (parts.length != 13) {
                throw new IllegalArgumentException(FILE_NAME + ":" + (i + 1)
                        + " expected 13 fields but found " + parts.length);
            }
            // The type must be an enum constant and also have an entry in the array. This lookup
            // runs before the duplicate check, so an unknown type is reported first.
            MapItemType type = parseMapItemType(parts[0], i);
            MapModifierCatalog.Entry entry = entry(entries, type);
            if (entry == null) {
                throw new IllegalArgumentException(FILE_NAME + ":" + (i + 1)
                        + " " + type + " is not a map modifier");
            }
            if (!seen.add(type)) {
                throw new IllegalArgumentException(FILE_NAME + ":" + (i + 1)
                        + " duplicates " + type);
            }
            entry.labelKey = nonBlank(parts[1], "labelKey", i);
            entry.compactLabel = nonBlank(parts[2], "compactLabel", i);
            entry.color = parseColor(parts[3], i);
            entry.devGrantRarity = parseRarity(parts[4], i);
            entry.devGrantCount = parseNonNegativeInt(parts[5], "devGrantCount", i);
            entry.standardDropAllowed = parseBoolean(parts[6], "standardDropAllowed", i);
            entry.bossDropAllowed = parseBoolean(parts[7], "bossDropAllowed", i);
            entry.riskWeight = parseNonNegativeInt(parts[8], "riskWeight", i);
            entry.rewardWeight = parseNonNegativeInt(parts[9], "rewardWeight", i);
            entry.lowMood = nonBlank(parts[10], "lowMood", i);
            entry.highMood = nonBlank(parts[11], "highMood", i);
            entry.place = nonBlank(parts[12], "place", i);
        }
        // Any entry in the array that no line named fails the whole load here.
        for (MapModifierCatalog.Entry entry : entries) {
            if (!seen.contains(entry.type)) {
                throw new IllegalArgumentException(FILE_NAME + " is missing " + entry.type);
            }
        }
    }

    private static MapModifierCatalog.Entry entry(
            MapModifierCatalog.Entry[] entries, MapItemType type) {
        for (MapModifierCatalog.Entry entry : entries) {
            if (entry.type == type) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Enum.valueOf is case-sensitive after trimming, so 'elite_mod' fails while 'ELITE_MOD' works.
     */
    private static MapItemType parseMapItemType(String value, int index) {
        try {
            return MapItemType.valueOf(value.trim());
        } catch (Exception ex) {
            throw new IllegalArgumentException(
                    FILE_NAME + ":" + (index + 1)
                            + " has unknown map item type " + value);
        }
    }

    private static Rarity parseRarity(String value, int index) {
        try {
            return Rarity.valueOf(value.trim());
        } catch (Exception ex) {
            throw new IllegalArgumentException(
                    FILE_NAME + ":" + (index + 1)
                            + " has unknown rarity " + value);
        }
    }

    /**
     * Accepts exactly '#' plus six hex digits. For example, '#FF8E74' parses as 0xFF8E74, giving
     * Color(255, 142, 116). Shorthand like '#F84' fails the length check.
     */
    private static Color parseColor(String value, int index) {
        String body = value.trim();
        if (!body.startsWith("#") || body.length() != 7) {
            throw new IllegalArgumentException(
                    FILE_NAME + ":" + (index + 1) + " color must be #RRGGBB");
        }
        try {
            return new Color(Integer.parseInt(body.substring(1), 16));
        } catch (Exception ex) {
            throw new IllegalArgumentException(
                    FILE_NAME + ":" + (index + 1) + " color must be #RRGGBB");
        }
    }

    /**
     * The comparison ignores case, so 'TRUE' and 'False' pass, while 'yes' or '1' are rejected.
     */
    private static boolean parseBoolean(String value, String field, int index) {
        String body = value.trim();
        if ("true".equalsIgnoreCase(body)) {
            return true;
        }
        if ("false".equalsIgnoreCase(body)) {
            return false;
        }
        throw new IllegalArgumentException(
                FILE_NAME + ":" + (index + 1) + " " + field
                        + " must be true or false");
    }

    /**
     * A value such as '-3' parses but skips the return and reaches the throw. Non-numbers and
     * values beyond int range throw NumberFormatException, which ends in the same message.
     */
    private static int parseNonNegativeInt(String value, String field, int index) {
        try {
            int parsed = Integer.parseInt(value.trim());
            if (parsed >= 0) {
                return parsed;
            }
        } catch (Exception ignored) {
            // Converted to a stable file diagnostic below.
        }
        throw new IllegalArgumentException(
                FILE_NAME + ":" + (index + 1) + " " + field
                        + " must be a non-negative integer");
    }

    private static String nonBlank(String value, String field, int index) {
        String body = value.trim();
        if (body.isEmpty()) {
            throw new IllegalArgumentException(
                    FILE_NAME + ":" + (index + 1) + " " + field
                            + " cannot be blank");
        }
        return body;
    }

    /**
     * Among existing candidates, picks the one with the latest modification time. On a tie, the
     * earlier candidate wins because the comparison is strict. If none exists, the outputs path is
     * returned anyway, and callers' exists checks then treat the file as absent.
     */
    private static Path balancePath() {
        Path newest = null;
        long newestModified = Long.MIN_VALUE;
        for (Path candidate : balancePathCandidates()) {
            try {
                if (!Files.exists(candidate)) {
                    continue;
                }
                long modified = Files.getLastModifiedTime(candidate).toMillis();
                if (modified > newestModified) {
                    newest = candidate;
                    newestModified = modified;
                }
            } catch (IOException ignored) {
                // Try the next candidate.
            }
        }
        if (newest != null) {
            return newest;
        }
        return Paths.get("outputs", "ShapeRPG", "data", FILE_NAME);
    }

    /**
     * Starts with four paths relative to the working directory, then adds up to two derived from
     * where this class was loaded.
     */
    private static List<Path> balancePathCandidates() {
        List<Path> candidates = new ArrayList<>();
        candidates.add(Paths.get("data", FILE_NAME));
        candidates.add(Paths.get("outputs", "ShapeRPG", "data", FILE_NAME));
        candidates.add(Paths.get("..", "data", FILE_NAME));
        candidates.add(Paths.get("..", "..", "data", FILE_NAME));
        try {
            Path source = Paths.get(MapModifierBalanceConfig.class
                    .getProtectionDomain().getCodeSource().getLocation().toURI());
            // A regular-file code source, such as a jar, contributes its directory as root. A
            // class directory is used as the root itself.
            Path root = Files.isRegularFile(source) ? source.getParent() : source;
            if (root != null) {
                candidates.add(root.resolve("data").resolve(FILE_NAME));
                Path parent = root.getParent();
                if (parent != null) {
                    candidates.add(parent.resolve("data").resolve(FILE_NAME));
                }
            }
        } catch (Exception ignored) {
            // Working-directory-relative candidates remain available.
        }
        return candidates;
    }
}
