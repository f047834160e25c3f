/*
 * Builds one catalog of technique profiles at class initialization. It reads
 * shared_technique_balance.txt from the most recently modified candidate location, or uses
 * built-in defaults when no file exists or it fails to parse. Both sources go through the same
 * parse, which reads pipe-separated id|key|value lines and demands a complete section for every
 * id. Parse lifts six fixed fields into a Profile and keeps all other keys as raw string
 * parameters, which Profile converts on demand with caller-supplied fallbacks. validateDataFile
 * repeats the read and parse so that the error load swallowed can be reported.
 */
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Catalogue and type-safe parser for the shared technique choices. Defaults
 * live in this source file and can be overridden by a strictly validated
 * plain-text file in a data directory.
 */
final class SharedTechniqueCatalog {
    static final String FILE_NAME = "shared_technique_balance.txt";

    /**
     * FILE_NAME is a compile-time constant and so is ready for load; the final catalog is built
     * once and never reloaded.
     */
    private static final SharedTechniqueCatalog CURRENT = load();

    private final Map<Id, Profile> profiles;

    enum Id {
        CONCORDANT_PULSE,
        RESERVE_LATTICE,
        LASTING_GEOMETRY
    }

    enum SlotMode {
        ACTIVE,
        PASSIVE
    }

    /**
     * Raw values are retained so gameplay code can type-check its exact
     * requirements while this catalogue owns file loading and validation.
     */
    record Profile(Id id,
                   String effect,
                   SlotMode slotMode,
                   String nameKey,
                   String descriptionKey,
                   String iconRecipeId,
                   int unlockLevel,
                   Map<String, String> parameters) {
        /**
         * A missing key becomes an empty string that parseInt rejects, so absent and malformed
         * values both return the fallback; with the defaults, intValue("maxTargets", 1) gives 6.
         */
        int intValue(String key, int fallback) {
            try {
                return Integer.parseInt(parameters.getOrDefault(key, "").trim());
            } catch (RuntimeException invalid) {
                return fallback;
            }
        }

        double doubleValue(String key, double fallback) {
            try {
                return Double.parseDouble(parameters.getOrDefault(key, "").trim());
            } catch (RuntimeException invalid) {
                return fallback;
            }
        }

        /**
         * Unlike the numeric helpers, a present but non-boolean value does not fall back:
         * Boolean.parseBoolean treats anything other than true (in any case) as false, so "yes"
         * reads as false.
         */
        boolean booleanValue(String key, boolean fallback) {
            String value = parameters.get(key);
            return value == null || value.isBlank() ? fallback : Boolean.parseBoolean(value.trim());
        }
    }

    /**
     * Copies into a fresh EnumMap before wrapping, so the caller's map cannot change it and
     * iteration follows enum order.
     */
    private SharedTechniqueCatalog(Map<Id, Profile> profiles) {
        this.profiles = Collections.unmodifiableMap(new EnumMap<>(profiles));
    }

    static SharedTechniqueCatalog current() {
        return CURRENT;
    }

    /**
     * Catalogs come only from parse, which rejects any missing id, so this exception does not
     * arise for them.
     */
    Profile profile(Id id) {
        Profile profile = profiles.get(id);
        if (profile == null) {
            throw new IllegalArgumentException("Missing shared technique profile: " + id);
        }
        return profile;
    }

    List<Profile> profiles() {
        return List.copyOf(profiles.values());
    }

    /**
     * With the defaults every unlockLevel is 10, so level 9 gives false and level 10 gives true.
     */
    boolean unlocked(Id id, int playerLevel) {
        return playerLevel >= profile(id).unlockLevel();
    }

    /**
     * Returns an empty list when the file parses, otherwise one message. A missing file is
     * reported because dataPath names a fallback path even when no candidate exists.
     */
    static List<String> validateDataFile() {
        Path path = dataPath();
        if (!Files.exists(path)) {
            return List.of(FILE_NAME + " was not found");
        }
        try {
            parse(Files.readAllLines(path, StandardCharsets.UTF_8));
            return List.of();
        } catch (RuntimeException | IOException ex) {
            return List.of(ex.getMessage());
        }
    }

    /**
     * An invalid file is discarded entirely in favor of the defaults; valid sections are not
     * merged.
     */
    private static SharedTechniqueCatalog load() {
        Path path = dataPath();
        if (Files.exists(path)) {
            try {
                return parse(Files.readAllLines(path, StandardCharsets.UTF_8));
            } catch (RuntimeException | IOException ignored) {
                // Fall back to defaults; validateDataFile reports the precise error.
            }
        }
        return defaults();
    }

    private static SharedTechniqueCatalog parse(List<String> lines) {
        Map<Id, Map<String, String>> raw = new EnumMap<>(Id.class);
        for (int index = 0; index < lines.size(); index++) {
            String line = lines.get(index) == null ? "" : lines.get(index).trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // Limit -1 keeps trailing empty fields, so "CONCORDANT_PULSE|range|" has three fields
            // and fails the blank check rather than the field count. A value containing | yields
            // four fields and is rejected.
            String[] fields = line.split("\\|", -1);
            if (fields.length != 3) {
                // Line numbers are 1-based and count blank and comment lines.
                throw new IllegalArgumentException(FILE_NAME + ":" + (index + 1)
                        + " expected 3 fields");
            }
            final Id id;
            try {
                id = Id.valueOf(fields[0].trim());
            } catch (RuntimeException unknown) {
                throw new IllegalArgumentException(FILE_NAME + ":" + (index + 1)
                        + " unknown technique " + fields[0].trim());
            }
            String key = fields[1].trim();
            String value = fields[2].trim();
            if (key.isBlank() || value.isBlank()) {
                throw new IllegalArgumentException(FILE_NAME + ":" + (index + 1)
                        + " key and value are required");
            }
            // putIfAbsent returns the earlier value when a key repeats, which flags the duplicate;
            // LinkedHashMap keeps parameters in file order.
            if (raw.computeIfAbsent(id, ignored -> new LinkedHashMap<>())
                    .putIfAbsent(key, value) != null) {
                throw new IllegalArgumentException(FILE_NAME + ":" + (index + 1)
                        + " duplicates " + id + "." + key);
            }
        }

        Map<Id, Profile> result = new EnumMap<>(Id.class);
        for (Id id : Id.values()) {
            Map<String, String> values = raw.get(id);
            if (values == null) {
                throw new IllegalArgumentException(FILE_NAME + " is missing " + id);
            }
            String effect = required(values, id, "effect");
            SlotMode slotMode;
            try {
                // Names must match the enum exactly, such as ACTIVE; because the exception from
                // required is also caught here, a missing slotMode is reported as invalid too.
                slotMode = SlotMode.valueOf(required(values, id, "slotMode"));
            } catch (RuntimeException invalid) {
                throw new IllegalArgumentException(FILE_NAME + " has an invalid "
                        + id + ".slotMode");
            }
            String nameKey = required(values, id, "nameKey");
            String descriptionKey = required(values, id, "descriptionKey");
            String iconRecipeId = required(values, id, "iconRecipe");
            int unlockLevel = positiveInt(required(values, id, "unlockLevel"),
                    id + ".unlockLevel");

            // Removing the six fixed keys leaves only the extra keys as parameters; their names
            // are never checked, so an unknown key is kept.
            Map<String, String> parameters = new LinkedHashMap<>(values);
            parameters.remove("effect");
            parameters.remove("slotMode");
            parameters.remove("nameKey");
            parameters.remove("descriptionKey");
            parameters.remove("iconRecipe");
            parameters.remove("unlockLevel");
            result.put(id, new Profile(id, effect, slotMode, nameKey,
                    descriptionKey, iconRecipeId, unlockLevel,
                    Collections.unmodifiableMap(parameters)));
        }
        return new SharedTechniqueCatalog(result);
    }

    private static String required(Map<String, String> values, Id id, String key) {
        String value = values.get(key);
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(FILE_NAME + " is missing " + id + "." + key);
        }
        return value;
    }

    /**
     * Zero, negatives and non-numbers all produce the same message, so unlockLevel 0 and
     * unlockLevel x fail alike.
     */
    private static int positiveInt(String value, String field) {
        try {
            int parsed = Integer.parseInt(value);
            if (parsed > 0) {
                return parsed;
            }
        } catch (RuntimeException ignored) {
            // Unified invalid-field error below.
        }
        throw new IllegalArgumentException(field + " must be a positive integer");
    }

    /**
     * Defaults are written as lines in the file format and run through parse, so they meet the
     * same checks. unlockLevel is always 10, and iconRecipe travels as an ordinary key=value
     * parameter until parse lifts it out.
     */
    private static SharedTechniqueCatalog defaults() {
        List<String> lines = new ArrayList<>();
        addDefaults(lines, Id.CONCORDANT_PULSE, "resonance", SlotMode.ACTIVE,
                "technique.concordant.name",
                "technique.concordant.desc",
                "iconRecipe=shared.concordantPulse.v1",
                "cooldownFrames=840", "range=560", "pulseRadius=150",
                "maxTargets=6", "baseDamageScale=0.78",
                "entityDamageScale=0.35", "multiTargetExponent=0.50");
        addDefaults(lines, Id.RESERVE_LATTICE, "reserveDefense", SlotMode.PASSIVE,
                "technique.reserve.name",
                "technique.reserve.desc",
                "iconRecipe=shared.reserveLattice.v1",
                "startingCharges=1", "maxCharges=2",
                "generationCooldownFrames=360",
                "triggerShapeFraction=0.06",
                "damageReduction=0.30");
        addDefaults(lines, Id.LASTING_GEOMETRY, "remnant", SlotMode.PASSIVE,
                "technique.lasting.name",
                "technique.lasting.desc",
                "iconRecipe=shared.lastingGeometry.v1",
                "remnantDurationFrames=720", "remnantRadius=180",
                "maxRemnants=4", "aftershockDamageScale=0.62",
                "fallbackActionCount=3", "fallbackRemnantRadius=42");
        return parse(lines);
    }

    private static void addDefaults(List<String> lines, Id id, String effect,
                                    SlotMode slotMode, String nameKey,
                                    String descriptionKey,
                                    String... parameters) {
        lines.add(id + "|effect|" + effect);
        lines.add(id + "|slotMode|" + slotMode);
        lines.add(id + "|nameKey|" + nameKey);
        lines.add(id + "|descriptionKey|" + descriptionKey);
        lines.add(id + "|unlockLevel|10");
        for (String parameter : parameters) {
            // Splits at the first '=', so a value may itself contain '='. Each parameter must
            // contain one: otherwise indexOf gives -1, substring throws, and the class fails to
            // initialize.
            int split = parameter.indexOf('=');
            lines.add(id + "|" + parameter.substring(0, split) + "|"
                    + parameter.substring(split + 1));
        }
    }

    /**
     * The existing candidate with the latest modification time wins; strict > keeps the earlier
     * candidate on a tie, and unreadable timestamps are skipped. With none present, the outputs
     * path is returned, which then reads as absent.
     */
    private static Path dataPath() {
        Path newestPath = null;
        long newestTimestamp = Long.MIN_VALUE;
        for (Path path : dataPathCandidates()) {
            try {
                if (Files.exists(path)) {
                    long timestamp = Files.getLastModifiedTime(path).toMillis();
                    if (timestamp > newestTimestamp) {
                        newestPath = path;
                        newestTimestamp = timestamp;
                    }
                }
            } catch (IOException ignored) {
                // Skip a candidate whose timestamp cannot be read.
            }
        }
        return newestPath != null ? newestPath : Paths.get("outputs", "ShapeRPG", "data", FILE_NAME);
    }

    /**
     * Relative candidates resolve against the working directory. For a jar the code base is its
     * parent directory, and for a classes directory it is that directory; data folders under the
     * base and under its parent are added. Any failure resolving the location drops only those
     * candidates.
     */
    private static List<Path> dataPathCandidates() {
        List<Path> paths = new ArrayList<>();
        paths.add(Paths.get("data",FILE_NAME));
        paths.add(Paths.get("outputs","ShapeRPG","data",FILE_NAME));
        paths.add(Paths.get("..","data",FILE_NAME));
        paths.add(Paths.get("..","..","data",FILE_NAME));
        try {
            Path code = Paths.get(SharedTechniqueCatalog.class.getProtectionDomain()
                    .getCodeSource().getLocation().toURI());
            Path base = Files.isRegularFile(code) ? code.getParent() : code;
            if (base != null) {
                paths.add(base.resolve("data").resolve(FILE_NAME));
                if (base.getParent() != null) {
                    paths.add(base.getParent().resolve("data").resolve(FILE_NAME));
                }
            }
        } catch (Exception ignored) {
            // Candidates next to the code location are optional.
        }
        return paths;
    }
}
