/*
 * Holds tuning numbers for each boss kind. They are read once from a pipe-delimited text file when
 * the class is first used, then kept in a static table for the rest of the run. Each data line has
 * four fields: scope, kind, key and value. Parsing starts from built-in defaults and applies each
 * row through a validating per-key parser. It then insists that every kind has every required key,
 * so a file that loads replaces the defaults completely. A missing file or any parse error at load
 * silently falls back to the defaults, and the validate methods surface those same errors as
 * messages. defaultRows writes the defaults back out in the row form the parser accepts.
 */
import java.awt.Color;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

final class BossBalanceConfig {
    static final String FILE_NAME = "boss_balance.txt";

    /**
     * Keys each boss kind must supply. parseRows checks every BossKind constant against this list
     * after reading all rows, and applyKind and defaultRows cover the same keys, so a new tuning
     * field has to be added in all three places.
     */
    private static final List<String> REQUIRED_KIND_KEYS = List.of(
        "titleKey", "size", "shapeBase", "shapePerDepth", "damageBase", "damagePerDepth", "color",
        "initialAttackCooldown", "phaseTwoShapePercent", "telegraphLimitPhaseOne", "telegraphLimitPhaseTwo",
        "attackCooldownBasePhaseOne", "attackCooldownRandomPhaseOne", "attackCooldownBasePhaseTwo",
        "attackCooldownRandomPhaseTwo", "incomingDamageMitigation", "incomingDamageSoftCapPercent",
        "incomingDamageSoftCapRemainder", "ambientHazardCadencePhaseOne", "ambientHazardCadencePhaseTwo",
        "phaseTwoBurstCadence", "phaseTwoBurstOffset"
    );

    /**
     * Built during class initialization, so loading reads the file at most once per run, while
     * validateDataFile rereads it on every call.
     */
    private static final Balance BALANCE = loadBalance();

    private BossBalanceConfig() {}

    /**
     * Returns the tuning held in the loaded table. A kind with no entry gets a fresh tuning with
     * the field initializers, created on first request.
     */
    static KindTuning kind(BossKind kind) {
        return BALANCE.kind(kind);
    }

    /**
     * Emits one row per kind and key, in the same order as REQUIRED_KIND_KEYS. Numbers go through
     * String.valueOf and the color through toHex, so the warden's size becomes {"KIND",
     * "PRISM_WARDEN", "size", "126"} and the whole list passes validateRows.
     */
    static List<String[]> defaultRows() {
        List<String[]> rows = new ArrayList<>();
        Balance defaults = defaultBalance();
        for (BossKind kind : BossKind.values()) {
            KindTuning tuning = defaults.kind(kind);
            rows.add(row("KIND", kind.name(), "titleKey", tuning.titleKey));
            rows.add(row("KIND", kind.name(), "size", tuning.size));
            rows.add(row("KIND", kind.name(), "shapeBase", tuning.shapeBase));
            rows.add(row("KIND", kind.name(), "shapePerDepth", tuning.shapePerDepth));
            rows.add(row("KIND", kind.name(), "damageBase", tuning.damageBase));
            rows.add(row("KIND", kind.name(), "damagePerDepth", tuning.damagePerDepth));
            rows.add(row("KIND", kind.name(), "color", toHex(tuning.color)));
            rows.add(row("KIND", kind.name(), "initialAttackCooldown", tuning.initialAttackCooldown));
            rows.add(row("KIND", kind.name(), "phaseTwoShapePercent", tuning.phaseTwoShapePercent));
            rows.add(row("KIND", kind.name(), "telegraphLimitPhaseOne", tuning.telegraphLimitPhaseOne));
            rows.add(row("KIND", kind.name(), "telegraphLimitPhaseTwo", tuning.telegraphLimitPhaseTwo));
            rows.add(row("KIND", kind.name(), "attackCooldownBasePhaseOne", tuning.attackCooldownBasePhaseOne));
            rows.add(row("KIND", kind.name(), "attackCooldownRandomPhaseOne", tuning.attackCooldownRandomPhaseOne));
            rows.add(row("KIND", kind.name(), "attackCooldownBasePhaseTwo", tuning.attackCooldownBasePhaseTwo));
            rows.add(row("KIND", kind.name(), "attackCooldownRandomPhaseTwo", tuning.attackCooldownRandomPhaseTwo));
            rows.add(row("KIND", kind.name(), "incomingDamageMitigation", tuning.incomingDamageMitigation));
            rows.add(row("KIND", kind.name(), "incomingDamageSoftCapPercent", tuning.incomingDamageSoftCapPercent));
            rows.add(row("KIND", kind.name(), "incomingDamageSoftCapRemainder", tuning.incomingDamageSoftCapRemainder));
            rows.add(row("KIND", kind.name(), "ambientHazardCadencePhaseOne", tuning.ambientHazardCadencePhaseOne));
            rows.add(row("KIND", kind.name(), "ambientHazardCadencePhaseTwo", tuning.ambientHazardCadencePhaseTwo));
            rows.add(row("KIND", kind.name(), "phaseTwoBurstCadence", tuning.phaseTwoBurstCadence));
            rows.add(row("KIND", kind.name(), "phaseTwoBurstOffset", tuning.phaseTwoBurstOffset));
        }
        return rows;
    }

    /**
     * Reports problems in the file that loading would pick, as at most one message: either "not
     * found" or the first error parseRows throws. An empty list means the file parsed fully.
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
            return List.of(ex.getMessage());
        }
    }

    /**
     * Checks rows that are already split into fields, without touching the file. Only the first
     * failure is reported.
     */
    static List<String> validateRows(List<String[]> rows) {
        try {
            parseRows(rows);
            return List.of();
        } catch (Exception ex) {
            return List.of(ex.getMessage());
        }
    }

    /**
     * Any failure here, whether an I/O error or a validation error, yields the defaults silently.
     * validateDataFile explains why a file was ignored.
     */
    private static Balance loadBalance() {
        Path path = balancePath();
        if (!Files.exists(path)) return defaultBalance();
        try {
            return parseRows(Files.readAllLines(path, StandardCharsets.UTF_8));
        } catch (Exception ex) {
            return defaultBalance();
        }
    }

    /**
     * Turns raw file lines into four-field rows, skipping lines that are blank or start with #
     * after trimming. Errors here name the file line, but later errors count only data rows, so
     * the two numberings differ when comments or blanks come before the bad row.
     */
    private static Balance parseRows(List<String> lines) {
        List<String[]> rows = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i) == null ? "" : lines.get(i).trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            // The -1 limit keeps trailing empty fields, so "KIND|PRISM_WARDEN|size|" gives four
            // parts with an empty value, which the key's parser then rejects. A value that itself
            // contains a pipe yields five parts and fails here.
            String[] parts = line.split("\\|", -1);
            if (parts.length != 4) {
                throw new IllegalArgumentException(FILE_NAME + ":" + (i + 1) + " expected 4 fields but found " + parts.length);
            }
            rows.add(parts);
        }
        // Resolves to the Iterable<String[]> overload, since a List<String[]> cannot match
        // List<String>.
        return parseRows(rows);
    }

    /**
     * Starts from the defaults and overwrites them row by row. Because the final check demands
     * every key for every kind, a successful parse leaves no default value in use.
     */
    private static Balance parseRows(Iterable<String[]> rows) {
        Balance balance = defaultBalance();
        Set<String> duplicates = new HashSet<>();
        int rowNumber = 0;
        for (String[] row : rows) {
            rowNumber++;
            if (row.length != 4) {
                throw new IllegalArgumentException("Row " + rowNumber + " expected 4 fields");
            }
            String scope = row[0].trim();
            String kindText = row[1].trim();
            String key = row[2].trim();
            String value = row[3].trim();
            // The set both rejects a repeated row, even when both copies carry the same value, and
            // records which keys were seen for the completeness check below. The duplicate check
            // runs before the scope check.
            String duplicateKey = scope + "|" + kindText + "|" + key;
            if (!duplicates.add(duplicateKey)) {
                throw new IllegalArgumentException("Row " + rowNumber + " duplicates " + duplicateKey);
            }
            if (!"KIND".equals(scope)) {
                throw new IllegalArgumentException("Row " + rowNumber + " has unknown scope " + scope);
            }
            KindTuning tuning = balance.kind(parseKind(kindText, rowNumber));
            applyKind(tuning, key, value, rowNumber);
        }
        // Runs only after every row has been accepted. The message names the first missing pair in
        // enum order, then key-list order.
        for (BossKind kind : BossKind.values()) {
            for (String key : REQUIRED_KIND_KEYS) {
                String duplicateKey = "KIND|" + kind.name() + "|" + key;
                if (!duplicates.contains(duplicateKey)) {
                    throw new IllegalArgumentException(FILE_NAME + " is missing " + duplicateKey);
                }
            }
        }
        return balance;
    }

    /**
     * Sends one key to its parser, which trims, range-checks and throws with the row number. The
     * field is assigned only after the parse succeeds.
     */
    private static void applyKind(KindTuning tuning, String key, String value, int rowNumber) {
        switch (key) {
            case "titleKey" -> tuning.titleKey = requireText(value, key, rowNumber);
            case "size" -> tuning.size = parsePositiveInt(value, key, rowNumber);
            case "shapeBase" -> tuning.shapeBase = parseNonNegativeDouble(value, key, rowNumber);
            case "shapePerDepth" -> tuning.shapePerDepth = parseNonNegativeDouble(value, key, rowNumber);
            case "damageBase" -> tuning.damageBase = parseNonNegativeDouble(value, key, rowNumber);
            case "damagePerDepth" -> tuning.damagePerDepth = parseNonNegativeDouble(value, key, rowNumber);
            case "color" -> tuning.color = parseColor(value, rowNumber);
            case "initialAttackCooldown" -> tuning.initialAttackCooldown = parseNonNegativeInt(value, key, rowNumber);
            case "phaseTwoShapePercent" -> tuning.phaseTwoShapePercent = parseUnitDouble(value, key, rowNumber);
            case "telegraphLimitPhaseOne" -> tuning.telegraphLimitPhaseOne = parsePositiveInt(value, key, rowNumber);
            case "telegraphLimitPhaseTwo" -> tuning.telegraphLimitPhaseTwo = parsePositiveInt(value, key, rowNumber);
            case "attackCooldownBasePhaseOne" -> tuning.attackCooldownBasePhaseOne = parsePositiveInt(value, key, rowNumber);
            case "attackCooldownRandomPhaseOne" -> tuning.attackCooldownRandomPhaseOne = parsePositiveInt(value, key, rowNumber);
            case "attackCooldownBasePhaseTwo" -> tuning.attackCooldownBasePhaseTwo = parsePositiveInt(value, key, rowNumber);
            case "attackCooldownRandomPhaseTwo" -> tuning.attackCooldownRandomPhaseTwo = parsePositiveInt(value, key, rowNumber);
            case "incomingDamageMitigation" -> tuning.incomingDamageMitigation = parseUnitDouble(value, key, rowNumber);
            case "incomingDamageSoftCapPercent" -> tuning.incomingDamageSoftCapPercent = parseUnitDouble(value, key, rowNumber);
            case "incomingDamageSoftCapRemainder" -> tuning.incomingDamageSoftCapRemainder = parseUnitDouble(value, key, rowNumber);
            case "ambientHazardCadencePhaseOne" -> tuning.ambientHazardCadencePhaseOne = parsePositiveInt(value, key, rowNumber);
            case "ambientHazardCadencePhaseTwo" -> tuning.ambientHazardCadencePhaseTwo = parsePositiveInt(value, key, rowNumber);
            case "phaseTwoBurstCadence" -> tuning.phaseTwoBurstCadence = parsePositiveInt(value, key, rowNumber);
            case "phaseTwoBurstOffset" -> tuning.phaseTwoBurstOffset = parseNonNegativeInt(value, key, rowNumber);
            default -> throw new IllegalArgumentException("Row " + rowNumber + " has unknown boss key " + key);
        }
    }

    /**
     * Sets the built-in tuning for the two named kinds. Fields not set here keep the KindTuning
     * initializers, so both kinds get an initialAttackCooldown of 90, and the warden's hazard and
     * burst fields are 46, 36, 104 and 22.
     */
    private static Balance defaultBalance() {
        Balance balance = new Balance();

        KindTuning prismWarden = balance.kind(BossKind.PRISM_WARDEN);
        prismWarden.titleKey = "boss.prismWarden";
        prismWarden.size = 126;
        prismWarden.shapeBase = 12150.0;
        prismWarden.shapePerDepth = 450.0;
        prismWarden.damageBase = 26.0;
        prismWarden.damagePerDepth = 2.4;
        prismWarden.color = new Color(184, 142, 255);
        prismWarden.phaseTwoShapePercent = 0.45;
        prismWarden.telegraphLimitPhaseOne = 4;
        prismWarden.telegraphLimitPhaseTwo = 4;
        prismWarden.attackCooldownBasePhaseOne = 92;
        prismWarden.attackCooldownRandomPhaseOne = 42;
        prismWarden.attackCooldownBasePhaseTwo = 62;
        prismWarden.attackCooldownRandomPhaseTwo = 34;
        prismWarden.incomingDamageMitigation = 0.30;
        prismWarden.incomingDamageSoftCapPercent = 0.016;
        prismWarden.incomingDamageSoftCapRemainder = 0.45;

        KindTuning starReaver = balance.kind(BossKind.STAR_REAVER);
        starReaver.titleKey = "boss.starReaver";
        starReaver.size = 142;
        starReaver.shapeBase = 56000.0;
        starReaver.shapePerDepth = 850.0;
        starReaver.damageBase = 52.0;
        starReaver.damagePerDepth = 2.8;
        starReaver.color = new Color(255, 186, 92);
        starReaver.phaseTwoShapePercent = 0.50;
        starReaver.telegraphLimitPhaseOne = 13;
        starReaver.telegraphLimitPhaseTwo = 14;
        starReaver.attackCooldownBasePhaseOne = 84;
        starReaver.attackCooldownRandomPhaseOne = 28;
        starReaver.attackCooldownBasePhaseTwo = 70;
        starReaver.attackCooldownRandomPhaseTwo = 26;
        starReaver.incomingDamageMitigation = 0.22;
        starReaver.incomingDamageSoftCapPercent = 0.012;
        starReaver.incomingDamageSoftCapRemainder = 0.45;
        starReaver.ambientHazardCadencePhaseOne = 46;
        starReaver.ambientHazardCadencePhaseTwo = 36;
        starReaver.phaseTwoBurstCadence = 104;
        starReaver.phaseTwoBurstOffset = 22;

        return balance;
    }

    /**
     * valueOf needs the exact constant name and is case-sensitive, so "prism_warden" fails. Any
     * exception it throws becomes a row-numbered error.
     */
    private static BossKind parseKind(String text, int rowNumber) {
        try {
            return BossKind.valueOf(text.trim());
        } catch (Exception ex) {
            throw new IllegalArgumentException("Row " + rowNumber + " has invalid boss kind " + text);
        }
    }

    /**
     * Accepts only # followed by exactly six hex digits, in either case. Shorthand such as #FFF,
     * or an alpha channel, is rejected.
     */
    private static Color parseColor(String text, int rowNumber) {
        String color = text.trim();
        if (!color.matches("#[0-9a-fA-F]{6}")) {
            throw new IllegalArgumentException("Row " + rowNumber + " color must be #RRGGBB");
        }
        // The six digits form a 24-bit RGB value with alpha fixed opaque, so "#B88EFF" gives red
        // 184, green 142, blue 255.
        return new Color(Integer.parseInt(color.substring(1), 16));
    }

    /**
     * Non-numeric text, values beyond the int range and negatives all end at the same message. The
     * catch only swallows the parse error, and the throw below covers both paths.
     */
    private static int parseNonNegativeInt(String text, String key, int rowNumber) {
        try {
            int value = Integer.parseInt(text.trim());
            if (value >= 0) return value;
        } catch (Exception ignored) {
            // Handled below with a shared message.
        }
        throw new IllegalArgumentException("Row " + rowNumber + " " + key + " must be a non-negative integer");
    }

    private static int parsePositiveInt(String text, String key, int rowNumber) {
        try {
            int value = Integer.parseInt(text.trim());
            if (value > 0) return value;
        } catch (Exception ignored) {
            // Handled below with a shared message.
        }
        throw new IllegalArgumentException("Row " + rowNumber + " " + key + " must be a positive integer");
    }

    private static double parseNonNegativeDouble(String text, String key, int rowNumber) {
        try {
            double value = Double.parseDouble(text.trim());
            // "NaN" parses but fails this comparison, so it is rejected like a negative value.
            if (value >= 0.0) return value;
        } catch (Exception ignored) {
            // Handled below with a shared message.
        }
        throw new IllegalArgumentException("Row " + rowNumber + " " + key + " must be a non-negative number");
    }

    /**
     * Reuses the non-negative check, so the accepted range is 0 to 1 inclusive. Fractions are
     * written as 0.30, not as 30.
     */
    private static double parseUnitDouble(String text, String key, int rowNumber) {
        double value = parseNonNegativeDouble(text, key, rowNumber);
        if (value <= 1.0) return value;
        throw new IllegalArgumentException("Row " + rowNumber + " " + key + " must be between 0 and 1");
    }

    /**
     * Returns the trimmed text, so spaces around a title key are dropped.
     */
    private static String requireText(String text, String key, int rowNumber) {
        if (text == null || text.trim().isEmpty()) {
            throw new IllegalArgumentException("Row " + rowNumber + " " + key + " cannot be blank");
        }
        return text.trim();
    }

    private static String[] row(String scope, String kind, String key, Object value) {
        return new String[] {scope, kind, key, String.valueOf(value)};
    }

    /**
     * Writes uppercase hex, two digits per channel, and drops alpha. It is the inverse of
     * parseColor, so Color(184, 142, 255) becomes "#B88EFF".
     */
    private static String toHex(Color color) {
        return String.format("#%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue());
    }

    /**
     * Among the candidate locations that exist, picks the most recently modified file. On a tie
     * the earlier candidate wins because the comparison is strict, and a candidate whose timestamp
     * cannot be read is skipped.
     */
    private static Path balancePath() {
        Path latest = null;
        long latestModified = Long.MIN_VALUE;
        for (Path candidate : balancePathCandidates()) {
            try {
                if (!Files.exists(candidate)) continue;
                long modified = Files.getLastModifiedTime(candidate).toMillis();
                if (modified > latestModified) {
                    latestModified = modified;
                    latest = candidate;
                }
            } catch (IOException ignored) {
                // Try the next likely location.
            }
        }
        // With no candidate present, this fallback path is returned anyway. Callers check whether
        // it exists themselves.
        return latest != null ? latest : Paths.get("outputs", "ShapeRPG", "data", FILE_NAME);
    }

    /**
     * Candidates relative to the working directory come first, then paths based on where this
     * class was loaded from.
     */
    private static List<Path> balancePathCandidates() {
        List<Path> candidates = new ArrayList<>();
        candidates.add(Paths.get("data", FILE_NAME));
        candidates.add(Paths.get("outputs", "ShapeRPG", "data", FILE_NAME));
        candidates.add(Paths.get("..", "data", FILE_NAME));
        candidates.add(Paths.get("..", "..", "data", FILE_NAME));
        try {
            Path codeLocation = Paths.get(BossBalanceConfig.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            // When the class comes from an archive file, its containing directory is used; when it
            // comes from a class directory, that directory itself is used. A data folder beside it
            // and one level up are both tried.
            Path codeDir = Files.isRegularFile(codeLocation) ? codeLocation.getParent() : codeLocation;
            if (codeDir != null) {
                candidates.add(codeDir.resolve("data").resolve(FILE_NAME));
                Path parent = codeDir.getParent();
                if (parent != null) {
                    candidates.add(parent.resolve("data").resolve(FILE_NAME));
                }
            }
        } catch (Exception ignored) {
            // Code-source discovery is optional; skipped when unavailable.
        }
        return candidates;
    }

    /**
     * Maps each kind to its tuning, creating entries lazily.
     */
    static final class Balance {
        private final Map<BossKind, KindTuning> kinds = new EnumMap<>(BossKind.class);

        KindTuning kind(BossKind kind) {
            return kinds.computeIfAbsent(kind, ignored -> new KindTuning());
        }
    }

    /**
     * Mutable tuning for one kind. The initializers match the warden's defaults and fill in any
     * field defaultBalance leaves unset.
     */
    static final class KindTuning {
        String titleKey = "boss.prismWarden";
        int size = 126;
        double shapeBase = 12150.0;
        double shapePerDepth = 450.0;
        double damageBase = 26.0;
        double damagePerDepth = 2.4;
        Color color = new Color(184, 142, 255);
        int initialAttackCooldown = 90;
        double phaseTwoShapePercent = 0.45;
        int telegraphLimitPhaseOne = 4;
        int telegraphLimitPhaseTwo = 4;
        int attackCooldownBasePhaseOne = 92;
        int attackCooldownRandomPhaseOne = 42;
        int attackCooldownBasePhaseTwo = 62;
        int attackCooldownRandomPhaseTwo = 34;
        double incomingDamageMitigation = 0.30;
        double incomingDamageSoftCapPercent = 0.016;
        double incomingDamageSoftCapRemainder = 0.45;
        int ambientHazardCadencePhaseOne = 46;
        int ambientHazardCadencePhaseTwo = 36;
        int phaseTwoBurstCadence = 104;
        int phaseTwoBurstOffset = 22;

        /**
         * Grows linearly with depth: the warden at depth 3 gets 12150 + 3 × 450 = 13500.
         */
        double shapeForDepth(int depth) {
            return shapeBase + depth * shapePerDepth;
        }

        /**
         * Same linear form as the shape: the warden at depth 3 deals 26 + 3 × 2.4 = 33.2.
         */
        double damageForDepth(int depth) {
            return damageBase + depth * damagePerDepth;
        }

        /**
         * Only phase 2 selects the phase-two value. Any other number, including 0 or 3, uses phase
         * one.
         */
        int telegraphLimit(int phase) {
            return phase == 2 ? telegraphLimitPhaseTwo : telegraphLimitPhaseOne;
        }

        /**
         * Ranges from base to base plus random minus 1. The warden in phase one gets 92 plus 0 to
         * 41, so 92 to 133.
         */
        int attackCooldown(int phase, Random random) {
            int base = phase == 2 ? attackCooldownBasePhaseTwo : attackCooldownBasePhaseOne;
            int random_ = phase == 2 ? attackCooldownRandomPhaseTwo : attackCooldownRandomPhaseOne;
            // Math.max keeps nextInt's bound positive, since nextInt throws on a bound of zero or
            // less.
            return base + random.nextInt(Math.max(1, random_));
        }

        /**
         * Uses the same phase rule as telegraphLimit.
         */
        int ambientHazardCadence(int phase) {
            return phase == 2 ? ambientHazardCadencePhaseTwo : ambientHazardCadencePhaseOne;
        }
    }
}
