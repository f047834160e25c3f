/*
 * Provides per-kind silhouette profiles for minibosses, read once from a pipe-separated text file
 * when the class is initialised. Each non-comment line maps a kind to a count, an orbit radius, a
 * duration, descending health thresholds and two lag values, and a single malformed line rejects
 * the whole file. When the file is missing or invalid, load falls back to one built-in profile,
 * while validateDataFile re-reads the file and reports the first error instead.
 */
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

final class MinibossSilhouetteConfig {
    static final String FILE_NAME = "miniboss_silhouette_profiles.txt";

    record Profile(
            int count,
            double orbitRadius,
            int duration,
            double[] healthThresholds,
            int trueTellLag,
            int decoyLagSpan) {
        Profile {
            // Thresholds are cloned here and again on read, and null becomes an empty array, so
            // callers cannot change a stored profile's array.
            healthThresholds = healthThresholds == null ? new double[0] : healthThresholds.clone();
        }

        public double[] healthThresholds() {
            return healthThresholds.clone();
        }
    }

    /**
     * Loaded at class initialisation, so later edits to the file are not seen by profile.
     */
    private static final Map<MinibossKind, Profile> PROFILES = load();

    private MinibossSilhouetteConfig() {}

    static Profile profile(MinibossKind kind) {
        // Returns null for a null kind or for any kind the loaded data does not list.
        return kind == null ? null : PROFILES.get(kind);
    }

    static List<String> validateDataFile() {
        // Returns an empty list when the file parses and otherwise one message; the cached
        // profiles are left unchanged.
        Path path = dataPath();
        if (!Files.exists(path)) return List.of(FILE_NAME + " was not found");
        try {
            parse(Files.readAllLines(path, StandardCharsets.UTF_8));
            return List.of();
        } catch (RuntimeException | IOException error) {
            return List.of(error.getMessage());
        }
    }

    private static Map<MinibossKind, Profile> load() {
        Path path = dataPath();
        if (Files.exists(path)) {
            try {
                return parse(Files.readAllLines(path, StandardCharsets.UTF_8));
            } catch (RuntimeException | IOException ignored) {
                // Fall back to the built-in profile.
            }
        }
        // The built-in data covers only HEPTICON, so every other kind has no profile when the file
        // cannot be used.
        Map<MinibossKind, Profile> fallback = new EnumMap<>(MinibossKind.class);
        fallback.put(MinibossKind.HEPTICON, new Profile(
                7, 142.0, 210, new double[]{1.01, 0.64, 0.31}, 8, 15));
        return fallback;
    }

    private static Map<MinibossKind, Profile> parse(List<String> lines) {
        Map<MinibossKind, Profile> parsed = new EnumMap<>(MinibossKind.class);
        int lineNumber = 0;
        for (String rawLine : lines) {
            lineNumber++;
            String line = rawLine == null ? "" : rawLine.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            // The -1 limit keeps trailing empty fields, so a line ending in '|' passes the field
            // count and then fails the numeric checks.
            String[] fields = line.split("\\|", -1);
            if (fields.length != 7) {
                throw new IllegalArgumentException(FILE_NAME + ":" + lineNumber
                        + " expected 7 fields");
            }
            MinibossKind kind = parseKind(fields[0], lineNumber);
            // Minimums: count and decoy lag span at least 2, duration and true tell lag at least
            // 1, orbit radius above zero.
            Profile profile = new Profile(
                    positiveInt(fields[1], "count", lineNumber, 2),
                    positiveDouble(fields[2], "orbit radius", lineNumber),
                    positiveInt(fields[3], "duration", lineNumber, 1),
                    thresholds(fields[4], lineNumber),
                    positiveInt(fields[5], "true tell lag", lineNumber, 1),
                    positiveInt(fields[6], "decoy lag span", lineNumber, 2));
            // A second line for the same kind fails the whole parse rather than replacing the
            // first.
            if (parsed.putIfAbsent(kind, profile) != null) {
                throw new IllegalArgumentException(FILE_NAME + ":" + lineNumber
                        + " duplicates " + kind);
            }
        }
        return parsed;
    }

    private static MinibossKind parseKind(String raw, int lineNumber) {
        try {
            // Names must match an enum constant exactly after trimming, and NONE is rejected like
            // an unknown name.
            MinibossKind kind = MinibossKind.valueOf(raw.trim());
            if (kind != MinibossKind.NONE) return kind;
        } catch (RuntimeException ignored) {
            // Reported below with file location.
        }
        throw new IllegalArgumentException(FILE_NAME + ":" + lineNumber
                + " invalid miniboss kind " + raw);
    }

    /**
     * Each threshold must be positive, at most 1.01 and strictly below the previous one, so the
     * first is checked only against 1.01. Example: '1.01,0.64,0.31' passes, while '0.6,0.6' or
     * '1.2' fails. An empty field splits into one blank piece and fails.
     */
    private static double[] thresholds(String raw, int lineNumber) {
        String[] pieces = raw.split(",");
        List<Double> values = new ArrayList<>();
        double previous = Double.POSITIVE_INFINITY;
        for (String piece : pieces) {
            double value = positiveDouble(piece, "health threshold", lineNumber);
            if (value > 1.01 || value >= previous) {
                throw new IllegalArgumentException(FILE_NAME + ":" + lineNumber
                        + " health thresholds must descend from at most 1.01");
            }
            values.add(value);
            previous = value;
        }
        double[] result = new double[values.size()];
        for (int i = 0; i < values.size(); i++) result[i] = values.get(i);
        return result;
    }

    /**
     * Unparsable text and values under the minimum raise the same message with its file location.
     */
    private static int positiveInt(String raw, String label, int lineNumber, int minimum) {
        try {
            int value = Integer.parseInt(raw.trim());
            if (value >= minimum) return value;
        } catch (RuntimeException ignored) {
            // Reported below with file location.
        }
        throw new IllegalArgumentException(FILE_NAME + ":" + lineNumber + " " + label
                + " must be at least " + minimum);
    }

    private static double positiveDouble(String raw, String label, int lineNumber) {
        try {
            double value = Double.parseDouble(raw.trim());
            if (value > 0.0) return value;
        } catch (RuntimeException ignored) {
            // Reported below with file location.
        }
        throw new IllegalArgumentException(FILE_NAME + ":" + lineNumber + " " + label
                + " must be positive");
    }

    private static Path dataPath() {
        // Checks three folders under the working directory in order and returns the first file
        // that exists. If none exists, it returns the plain data path, which then reads as not
        // found.
        Path root = Paths.get("").toAbsolutePath().normalize();
        for (Path candidate : List.of(
                root.resolve("data").resolve(FILE_NAME),
                root.resolve("outputs/ShapeRPG/data").resolve(FILE_NAME),
                root.resolve("../data").resolve(FILE_NAME).normalize())) {
            if (Files.exists(candidate)) return candidate;
        }
        return root.resolve("data").resolve(FILE_NAME);
    }
}
