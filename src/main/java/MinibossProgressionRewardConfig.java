/*
 * Maps miniboss kinds to defeat rewards, read once when the class initialises from a
 * pipe-separated file found relative to the working directory. load uses the parsed file if it
 * exists and parses, and otherwise the built-in Hepticon entry. validateDataFile runs the same
 * parser and returns error messages instead of falling back.
 */
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Defeat rewards connected to authored minibosses, keyed by the miniboss kind.
 */
final class MinibossProgressionRewardConfig {
    static final String FILE_NAME = "miniboss_progression_rewards.txt";

    record Reward(StoryFlag milestone, String glyph, String titleKey, String bodyKey) {}

    /**
     * Filled during class initialisation, so the first lookup triggers the file read.
     */
    private static final Map<MinibossKind, Reward> REWARDS = load();

    private MinibossProgressionRewardConfig() { }

    /** Returns the authored progression reward, or null for procedural minibosses. */
    static Reward rewardFor(MinibossKind kind) {
        return kind == null ? null : REWARDS.get(kind);
    }

    /**
     * Returns an empty list when the file parses and one message otherwise; the parsed map is
     * discarded.
     */
    static List<String> validateDataFile() {
        Path path = dataPath();
        if (!Files.exists(path)) return List.of(FILE_NAME + " was not found");
        try {
            parse(Files.readAllLines(path, StandardCharsets.UTF_8));
            return List.of();
        } catch (RuntimeException | IOException exception) {
            return List.of(exception.getMessage());
        }
    }

    private static Map<MinibossKind, Reward> load() {
        Path path = dataPath();
        if (Files.exists(path)) {
            try {
                // A file that parses but has no entries yields an empty map, not the defaults.
                return parse(Files.readAllLines(path, StandardCharsets.UTF_8));
            } catch (RuntimeException | IOException ignored) {
                // The compiled defaults below keep a missing/edited data file safe.
            }
        }
        return defaults();
    }

    /**
     * Every line that is not blank or a # comment must read kind|milestone|glyph|titleKey|bodyKey.
     * Any bad line or repeated kind throws, so a single error rejects the whole file.
     */
    private static Map<MinibossKind, Reward> parse(List<String> lines) {
        Map<MinibossKind, Reward> result = new EnumMap<>(MinibossKind.class);
        int lineNumber = 0;
        for (String raw : lines) {
            ++lineNumber;
            String line = raw == null ? "" : raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            // The -1 limit keeps trailing empty fields, so "HEPTICON|HEPTICON_DEFEATED|G|T|" has 5
            // fields and fails on the missing body key.
            String[] fields = line.split("\\|", -1);
            if (fields.length != 5) {
                throw new IllegalArgumentException(FILE_NAME + ":" + lineNumber
                        + " expected 5 fields");
            }
            MinibossKind kind = parseKind(fields[0], lineNumber);
            StoryFlag milestone = parseMilestone(fields[1], lineNumber);
            String glyph = require(fields[2], "glyph", lineNumber);
            String titleKey = require(fields[3], "title key", lineNumber);
            String bodyKey = require(fields[4], "body key", lineNumber);
            if (result.putIfAbsent(kind, new Reward(milestone, glyph, titleKey, bodyKey)) != null) {
                throw new IllegalArgumentException(FILE_NAME + ":" + lineNumber
                        + " duplicates " + kind);
            }
        }
        return result;
    }

    private static Map<MinibossKind, Reward> defaults() {
        Map<MinibossKind, Reward> result = new EnumMap<>(MinibossKind.class);
        result.put(MinibossKind.HEPTICON, new Reward(StoryFlag.HEPTICON_DEFEATED,
                "Tether", "miniboss.hepticon.reward.title", "miniboss.hepticon.reward.body"));
        return result;
    }

    /**
     * Unknown names and NONE end in the same error, which carries the line number.
     */
    private static MinibossKind parseKind(String raw, int lineNumber) {
        try {
            MinibossKind kind = MinibossKind.valueOf(raw.trim());
            if (kind != MinibossKind.NONE) return kind;
        } catch (RuntimeException ignored) {
            // Reported below together with the line number.
        }
        throw new IllegalArgumentException(FILE_NAME + ":" + lineNumber
                + " invalid miniboss kind " + raw);
    }

    private static StoryFlag parseMilestone(String raw, int lineNumber) {
        try {
            return StoryFlag.valueOf(raw.trim());
        } catch (RuntimeException ignored) {
            throw new IllegalArgumentException(FILE_NAME + ":" + lineNumber
                    + " invalid milestone " + raw);
        }
    }

    private static String require(String raw, String label, int lineNumber) {
        if (raw == null || raw.trim().isEmpty()) {
            throw new IllegalArgumentException(FILE_NAME + ":" + lineNumber
                    + " missing " + label);
        }
        return raw.trim();
    }

    /**
     * Checks three directories under the working directory in order; if none has the file, it
     * returns the first path so that validateDataFile reports the file as missing.
     */
    private static Path dataPath() {
        Path working = Paths.get("").toAbsolutePath().normalize();
        for (Path candidate : List.of(
                working.resolve("data").resolve(FILE_NAME),
                working.resolve("outputs/ShapeRPG/data").resolve(FILE_NAME),
                working.resolve("../data").resolve(FILE_NAME).normalize())) {
            if (Files.exists(candidate)) return candidate;
        }
        return working.resolve("data").resolve(FILE_NAME);
    }
}
