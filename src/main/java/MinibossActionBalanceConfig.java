/*
 * Loads tuning values for each miniboss kind and action once, at class initialization, from a
 * pipe-delimited text file. It falls back to built-in defaults when no file is found or any row
 * fails. Each data row has four fields (kind, action id, key, value) and overrides one field on
 * top of the defaults, so a file lists only what it changes. Lookups go through a Balance that
 * creates tuning entries on demand and records the order in which action ids were first seen for
 * each kind. The validation methods run the same parser but return the first error message instead
 * of throwing, and defaultRows emits the defaults in the same four-field shape.
 */
import java.awt.Color;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class MinibossActionBalanceConfig {
    static final String FILE_NAME = "miniboss_action_balance.txt";

    /**
     * Built once by the static initializer, so edits to the file after the class loads are not
     * picked up; every public lookup reads and can add to this one shared instance.
     */
    private static final Balance BALANCE = loadBalance();

    private MinibossActionBalanceConfig() {
    }

    /**
     * Unknown kind and id pairs are not rejected: Balance.action stores a new ActionTuning with
     * zero numeric fields and the class's initializer colors, and that id then also shows up in
     * actionIds. The returned object is the live shared entry, so writes to it change what later
     * callers see.
     */
    static ActionTuning action(MinibossKind kind, String actionId) {
        return BALANCE.action(kind, actionId);
    }

    /**
     * Order is first-lookup order: the default ids come first (HEXAGONE gives COLLAPSE then
     * PULL_VOLLEY), then new ids from the file in row order, then ids first asked for through
     * action. A kind with no actions gives an empty list, and the copy keeps callers from changing
     * the stored order.
     */
    static List<String> actionIds(MinibossKind kind) {
        return List.copyOf(BALANCE.order.getOrDefault(kind, List.of()));
    }

    /**
     * Reads a fresh defaultBalance rather than BALANCE, so file overrides never appear here. Each
     * action yields one row for each of the 29 keys that apply accepts, so the seven default
     * actions give 203 rows, and these rows pass validateRows. Int fields print without a decimal
     * point, which parseInt requires, while doubles print like "360.0", which parseDouble accepts.
     */
    static List<String[]> defaultRows() {
        List<String[]> rows = new ArrayList<>();
        Balance defaults = defaultBalance();
        // EnumMap key iteration follows the enum's declaration order.
        for (MinibossKind kind : defaults.order.keySet()) {
            for (String actionId : defaults.order.get(kind)) {
                ActionTuning tuning = defaults.action(kind, actionId);
                rows.add(row(kind, actionId, "range", tuning.range));
                rows.add(row(kind, actionId, "chance", tuning.chance));
                rows.add(row(kind, actionId, "cooldown", tuning.cooldown));
                rows.add(row(kind, actionId, "radius", tuning.radius));
                rows.add(row(kind, actionId, "radiusPerMod", tuning.radiusPerMod));
                rows.add(row(kind, actionId, "duration", tuning.duration));
                rows.add(row(kind, actionId, "damageMultiplier", tuning.damageMultiplier));
                rows.add(row(kind, actionId, "pullStrength", tuning.pullStrength));
                rows.add(row(kind, actionId, "hitCooldown", tuning.hitCooldown));
                rows.add(row(kind, actionId, "blinkDistance", tuning.blinkDistance));
                rows.add(row(kind, actionId, "countBase", tuning.countBase));
                rows.add(row(kind, actionId, "countPerTwoMods", tuning.countPerTwoMods));
                rows.add(row(kind, actionId, "countBonusCap", tuning.countBonusCap));
                rows.add(row(kind, actionId, "spreadStep", tuning.spreadStep));
                rows.add(row(kind, actionId, "angleJitter", tuning.angleJitter));
                rows.add(row(kind, actionId, "spawnOffset", tuning.spawnOffset));
                rows.add(row(kind, actionId, "speed", tuning.speed));
                rows.add(row(kind, actionId, "ricochetBudget", tuning.ricochetBudget));
                rows.add(row(kind, actionId, "attemptMultiplier", tuning.attemptMultiplier));
                rows.add(row(kind, actionId, "distanceMin", tuning.distanceMin));
                rows.add(row(kind, actionId, "distanceRandom", tuning.distanceRandom));
                rows.add(row(kind, actionId, "maxActive", tuning.maxActive));
                rows.add(row(kind, actionId, "spacing", tuning.spacing));
                rows.add(row(kind, actionId, "sparksBase", tuning.sparksBase));
                rows.add(row(kind, actionId, "sparksPerCount", tuning.sparksPerCount));
                rows.add(row(kind, actionId, "fillColor", toHex(tuning.fillColor)));
                rows.add(row(kind, actionId, "lineColor", toHex(tuning.lineColor)));
                rows.add(row(kind, actionId, "accentColor", toHex(tuning.accentColor)));
                rows.add(row(kind, actionId, "sparkColor", toHex(tuning.sparkColor)));
            }
        }
        return rows;
    }

    /**
     * Checks the same file loadBalance would choose through balancePath. It returns an empty list
     * when the file parses, or otherwise a single message, and it never replaces the already
     * loaded BALANCE.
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
     * These arrays skip the blank and comment filtering done for file lines, so every array counts
     * as a row, and the row numbers in messages are 1-based positions in this list.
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
     * Any failure, whether a read error, a bad value or a duplicate key, discards the whole file
     * and not only the bad row. The defaults are then used without any message, so
     * validateDataFile is the way to see why.
     */
    private static Balance loadBalance() {
        Path path = balancePath();
        if (!Files.exists(path)) {
            return defaultBalance();
        }
        try {
            return parseRows(Files.readAllLines(path, StandardCharsets.UTF_8));
        } catch (Exception ex) {
            return defaultBalance();
        }
    }

    private static Balance parseRows(List<String> lines) {
        List<String[]> rows = new ArrayList<>();
        for (int index = 0; index < lines.size(); index++) {
            String line = lines.get(index) == null ? "" : lines.get(index).trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // A limit of -1 keeps trailing empty fields, so "HEXAGONE|COLLAPSE|range|" has 4
            // fields with an empty value, which then fails in parseDouble instead of being
            // miscounted as 3. Any extra pipe gives 5 or more fields and is rejected.
            String[] row = line.split("\\|", -1);
            if (row.length != 4) {
                throw new IllegalArgumentException(FILE_NAME + ":" + (index + 1) + " expected 4 fields but found " + row.length);
            }
            rows.add(row);
        }
        return parseRows(rows);
    }

    /**
     * Starts from the defaults so rows only override them. A row naming a new action id creates an
     * entry that starts at zero with the initializer colors.
     */
    private static Balance parseRows(Iterable<String[]> rows) {
        Balance balance = defaultBalance();
        Set<String> seen = new HashSet<>();
        int rowNumber = 0;
        for (String[] row : rows) {
            rowNumber++;
            // File rows were already checked, but arrays passed to validateRows were not.
            if (row.length != 4) {
                throw new IllegalArgumentException("Row " + rowNumber + " expected 4 fields");
            }
            MinibossKind kind = parseKind(row[0], rowNumber);
            String actionId = requireText(row[1], "action", rowNumber);
            String key = row[2].trim();
            String value = row[3].trim();
            // Kind, action id and key are all trimmed but compared case-sensitively, so two rows
            // for the same field fail even when their values are equal.
            String duplicateKey = kind.name() + "|" + actionId + "|" + key;
            if (!seen.add(duplicateKey)) {
                throw new IllegalArgumentException("Row " + rowNumber + " duplicates " + duplicateKey);
            }
            // Balance.action registers a new id in the order list here, before apply can still
            // throw.
            apply(balance.action(kind, actionId), key, value, rowNumber);
        }
        return balance;
    }

    /**
     * Keys must match exactly, including case, and a misspelled key aborts the whole load. Int
     * fields reject decimals, so a cooldown written as "92.0" fails.
     */
    private static void apply(ActionTuning tuning, String key, String value, int rowNumber) {
        switch (key) {
            case "range" -> tuning.range = parseDouble(value, key, rowNumber);
            case "chance" -> tuning.chance = parseDouble(value, key, rowNumber);
            case "cooldown" -> tuning.cooldown = parseInt(value, key, rowNumber);
            case "radius" -> tuning.radius = parseInt(value, key, rowNumber);
            case "radiusPerMod" -> tuning.radiusPerMod = parseInt(value, key, rowNumber);
            case "duration" -> tuning.duration = parseInt(value, key, rowNumber);
            case "damageMultiplier" -> tuning.damageMultiplier = parseDouble(value, key, rowNumber);
            case "pullStrength" -> tuning.pullStrength = parseDouble(value, key, rowNumber);
            case "hitCooldown" -> tuning.hitCooldown = parseInt(value, key, rowNumber);
            case "blinkDistance" -> tuning.blinkDistance = parseDouble(value, key, rowNumber);
            case "countBase" -> tuning.countBase = parseInt(value, key, rowNumber);
            case "countPerTwoMods" -> tuning.countPerTwoMods = parseInt(value, key, rowNumber);
            case "countBonusCap" -> tuning.countBonusCap = parseInt(value, key, rowNumber);
            case "spreadStep" -> tuning.spreadStep = parseDouble(value, key, rowNumber);
            case "angleJitter" -> tuning.angleJitter = parseDouble(value, key, rowNumber);
            case "spawnOffset" -> tuning.spawnOffset = parseDouble(value, key, rowNumber);
            case "speed" -> tuning.speed = parseDouble(value, key, rowNumber);
            case "ricochetBudget" -> tuning.ricochetBudget = parseInt(value, key, rowNumber);
            case "attemptMultiplier" -> tuning.attemptMultiplier = parseInt(value, key, rowNumber);
            case "distanceMin" -> tuning.distanceMin = parseDouble(value, key, rowNumber);
            case "distanceRandom" -> tuning.distanceRandom = parseDouble(value, key, rowNumber);
            case "maxActive" -> tuning.maxActive = parseInt(value, key, rowNumber);
            case "spacing" -> tuning.spacing = parseDouble(value, key, rowNumber);
            case "sparksBase" -> tuning.sparksBase = parseInt(value, key, rowNumber);
            case "sparksPerCount" -> tuning.sparksPerCount = parseInt(value, key, rowNumber);
            case "fillColor" -> tuning.fillColor = parseColor(value, key, rowNumber);
            case "lineColor" -> tuning.lineColor = parseColor(value, key, rowNumber);
            case "accentColor" -> tuning.accentColor = parseColor(value, key, rowNumber);
            case "sparkColor" -> tuning.sparkColor = parseColor(value, key, rowNumber);
            default -> throw new IllegalArgumentException("Row " + rowNumber + " has unknown miniboss action key " + key);
        }
    }

    /**
     * Each action sets only the fields listed. The rest stay 0, and any unset colors keep
     * ActionTuning's initializers: PULL_VOLLEY sets only sparkColor, so its fill, line and accent
     * colors come from those initializers and its range and chance stay 0. The order of these
     * action calls fixes what actionIds reports.
     */
    private static Balance defaultBalance() {
        Balance balance = new Balance();

        ActionTuning collapse = balance.action(MinibossKind.HEXAGONE, "COLLAPSE");
        collapse.range = 360;
        collapse.chance = 0.62;
        collapse.cooldown = 92;
        collapse.radius = 118;
        collapse.radiusPerMod = 6;
        collapse.duration = 150;
        collapse.damageMultiplier = 0.18;
        collapse.pullStrength = 1.65;
        collapse.hitCooldown = 14;
        collapse.blinkDistance = 84;
        collapse.fillColor = new Color(34, 14, 58);
        collapse.lineColor = new Color(126, 74, 202);
        collapse.accentColor = new Color(224, 186, 255);
        collapse.sparkColor = new Color(58, 30, 86);

        ActionTuning pullVolley = balance.action(MinibossKind.HEXAGONE, "PULL_VOLLEY");
        pullVolley.cooldown = 34;
        pullVolley.countBase = 3;
        pullVolley.countPerTwoMods = 1;
        pullVolley.countBonusCap = 2;
        pullVolley.spreadStep = 0.18;
        pullVolley.spawnOffset = 32;
        pullVolley.radius = 22;
        pullVolley.duration = 128;
        pullVolley.damageMultiplier = 0.36;
        pullVolley.speed = 4.9;
        pullVolley.pullStrength = 0.58;
        pullVolley.ricochetBudget = 1;
        pullVolley.sparksBase = 18;
        pullVolley.sparkColor = new Color(108, 58, 146);

        ActionTuning mines = balance.action(MinibossKind.TRAP_A_ZOID, "MINES");
        mines.chance = 0.58;
        mines.cooldown = 210;
        mines.maxActive = 12;
        mines.spacing = 76;
        mines.countBase = 3;
        mines.countPerTwoMods = 1;
        mines.countBonusCap = 2;
        mines.attemptMultiplier = 4;
        mines.spreadStep = 0.48;
        mines.angleJitter = 0.36;
        mines.distanceMin = 62;
        mines.distanceRandom = 150;
        mines.radius = 34;
        mines.duration = 300;
        mines.damageMultiplier = 0.12;
        mines.hitCooldown = 10;
        mines.sparksBase = 10;
        mines.sparksPerCount = 2;
        mines.sparkColor = new Color(62, 116, 128);

        ActionTuning shrapnelSweep = balance.action(MinibossKind.TRAP_A_ZOID, "SHRAPNEL_SWEEP");
        shrapnelSweep.cooldown = 30;
        shrapnelSweep.countBase = 5;
        shrapnelSweep.countPerTwoMods = 1;
        shrapnelSweep.countBonusCap = 3;
        shrapnelSweep.spreadStep = 0.22;
        shrapnelSweep.spawnOffset = 38;
        shrapnelSweep.radius = 18;
        shrapnelSweep.duration = 112;
        shrapnelSweep.damageMultiplier = 0.38;
        shrapnelSweep.speed = 5.8;
        shrapnelSweep.ricochetBudget = 2;
        shrapnelSweep.sparksBase = 14;
        shrapnelSweep.sparkColor = new Color(95, 205, 146);

        ActionTuning seventhLattice = balance.action(MinibossKind.HEPTICON, "SEVENTH_LATTICE");
        seventhLattice.range = 520;
        seventhLattice.chance = 0.42;
        seventhLattice.cooldown = 105;
        seventhLattice.radius = 38;
        seventhLattice.radiusPerMod = 2;
        seventhLattice.duration = 90;
        seventhLattice.damageMultiplier = 0.36;
        seventhLattice.pullStrength = 0.9;
        seventhLattice.hitCooldown = 30;
        seventhLattice.countBase = 7;
        seventhLattice.sparksBase = 14;
        seventhLattice.sparksPerCount = 1;
        seventhLattice.fillColor = new Color(30, 29, 52);
        seventhLattice.lineColor = new Color(99, 94, 150);
        seventhLattice.accentColor = new Color(216, 208, 255);
        seventhLattice.sparkColor = new Color(170, 161, 216);

        ActionTuning foldedLunge = balance.action(MinibossKind.HEPTICON, "FOLDED_LUNGE");
        foldedLunge.range = 300;
        foldedLunge.chance = 0.48;
        foldedLunge.cooldown = 52;
        foldedLunge.radius = 1;
        foldedLunge.duration = 8;
        foldedLunge.damageMultiplier = 0.82;
        foldedLunge.blinkDistance = 140;
        foldedLunge.sparksBase = 12;
        foldedLunge.fillColor = new Color(27, 25, 48);
        foldedLunge.lineColor = new Color(126, 116, 190);
        foldedLunge.accentColor = new Color(232, 226, 255);
        foldedLunge.sparkColor = new Color(185, 174, 235);

        ActionTuning radialSlam = balance.action(MinibossKind.HEPTICON, "RADIAL_SLAM");
        radialSlam.cooldown = 26;
        radialSlam.radius = 112;
        radialSlam.duration = 9;
        radialSlam.damageMultiplier = 0.52;
        radialSlam.sparksBase = 10;
        radialSlam.fillColor = new Color(29, 27, 48);
        radialSlam.lineColor = new Color(116, 106, 178);
        radialSlam.accentColor = new Color(220, 212, 255);
        radialSlam.sparkColor = new Color(177, 164, 226);

        return balance;
    }

    /**
     * valueOf is case-sensitive after trimming. NONE is rejected the same way as an unknown name,
     * and a null value's NullPointerException is caught and ends in the same message.
     */
    private static MinibossKind parseKind(String value, int rowNumber) {
        try {
            MinibossKind kind = MinibossKind.valueOf(value.trim());
            if (kind != MinibossKind.NONE) {
                return kind;
            }
        } catch (Exception ignored) {
            // Reported below.
        }
        throw new IllegalArgumentException("Row " + rowNumber + " has invalid miniboss kind " + value);
    }

    /**
     * Surrounding spaces are allowed, but a decimal or a number outside int range fails with a
     * message naming the key. The original exception is dropped.
     */
    private static int parseInt(String value, String key, int rowNumber) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception ex) {
            throw new IllegalArgumentException("Row " + rowNumber + " " + key + " must be an integer");
        }
    }

    /**
     * Double.parseDouble also accepts forms such as "1e3", "NaN" and "Infinity", so those pass
     * validation.
     */
    private static double parseDouble(String value, String key, int rowNumber) {
        try {
            return Double.parseDouble(value.trim());
        } catch (Exception ex) {
            throw new IllegalArgumentException("Row " + rowNumber + " " + key + " must be a number");
        }
    }

    private static Color parseColor(String value, String key, int rowNumber) {
        String normalized = value == null ? "" : value.trim();
        // Exactly a # and six hex digits in either case, with no alpha channel: "#7E4ACA" becomes
        // 0x7E4ACA, that is red 126, green 74 and blue 202, fully opaque.
        if (!normalized.matches("#[0-9a-fA-F]{6}")) {
            throw new IllegalArgumentException("Row " + rowNumber + " " + key + " must be #RRGGBB");
        }
        return new Color(Integer.parseInt(normalized.substring(1), 16));
    }

    private static String requireText(String value, String key, int rowNumber) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException("Row " + rowNumber + " " + key + " cannot be blank");
        }
        // Returning the trimmed text makes " COLLAPSE " and "COLLAPSE" the same action for both
        // lookup and duplicate checks.
        return value.trim();
    }

    private static String[] row(MinibossKind kind, String actionId, String key, Object value) {
        return new String[]{kind.name(), actionId, key, String.valueOf(value)};
    }

    private static String toHex(Color color) {
        // Uppercase two-digit channels with alpha dropped, so for example Color(34, 14, 58)
        // becomes "#220E3A", which parseColor reads back to the same color.
        return String.format("#%02X%02X%02X", color.getRed(), color.getGreen(), color.getBlue());
    }

    // Uses the most recently modified existing candidate file.
    private static Path balancePath() {
        // A strict comparison means that when timestamps are equal the earlier candidate in the
        // list wins.
        Path newest = null;
        long newestModified = Long.MIN_VALUE;
        for (Path candidate : balancePathCandidates()) {
            try {
                // An IOException on one candidate skips only that candidate.
                if (!Files.exists(candidate)) {
                    continue;
                }
                long modified = Files.getLastModifiedTime(candidate).toMillis();
                if (modified > newestModified) {
                    newestModified = modified;
                    newest = candidate;
                }
            } catch (IOException ignored) {
                // Try the next likely location.
            }
        }
        if (newest != null) {
            return newest;
        }
        // Returned even when this file does not exist, so the callers' Files.exists check fails
        // and defaults or the not-found message follow.
        return Paths.get("outputs", "ShapeRPG", "data", FILE_NAME);
    }

    private static List<Path> balancePathCandidates() {
        // The fixed paths are relative and resolve against the process's working directory.
        List<Path> candidates = new ArrayList<>();
        candidates.add(Paths.get("data", FILE_NAME));
        candidates.add(Paths.get("outputs", "ShapeRPG", "data", FILE_NAME));
        candidates.add(Paths.get("..", "data", FILE_NAME));
        candidates.add(Paths.get("..", "..", "data", FILE_NAME));

        try {
            // The code source is either a jar file or a classes directory. For a jar its directory
            // is the root, so a jar at app/lib/game.jar adds app/lib/data and app/data. A
            // candidate listed twice does no harm because only a strictly newer time replaces the
            // choice.
            Path codePath = Paths.get(MinibossActionBalanceConfig.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            Path root = Files.isRegularFile(codePath) ? codePath.getParent() : codePath;
            if (root != null) {
                candidates.add(root.resolve("data").resolve(FILE_NAME));
                Path parent = root.getParent();
                if (parent != null) {
                    candidates.add(parent.resolve("data").resolve(FILE_NAME));
                }
            }
        } catch (Exception ignored) {
            // Fall back to the fixed candidates above.
        }
        return candidates;
    }

    /**
     * Mutable holder whose package-private fields are written by apply and defaultBalance and read
     * directly by callers. Numeric fields start at zero, and the color initializers equal
     * COLLAPSE's fill, line and accent colors and PULL_VOLLEY's spark color.
     */
    static final class ActionTuning {
        double range;
        double chance;
        int cooldown;
        int radius;
        int radiusPerMod;
        int duration;
        double damageMultiplier;
        double pullStrength;
        int hitCooldown;
        double blinkDistance;
        int countBase;
        int countPerTwoMods;
        int countBonusCap;
        double spreadStep;
        double angleJitter;
        double spawnOffset;
        double speed;
        int ricochetBudget;
        int attemptMultiplier;
        double distanceMin;
        double distanceRandom;
        int maxActive;
        double spacing;
        int sparksBase;
        int sparksPerCount;
        Color fillColor = new Color(34, 14, 58);
        Color lineColor = new Color(126, 74, 202);
        Color accentColor = new Color(224, 186, 255);
        Color sparkColor = new Color(108, 58, 146);

        int scaledCount(int modCount) {
            // The cap limits only the bonus, and a negative modCount is clamped to zero. With
            // PULL_VOLLEY (base 3, 1 per two mods, cap 2), 5 mods give 5 / 2 = 2, so 2 and a total
            // of 5. Nine mods give 4, capped to 2, which is still 5. With a cap of 0 there is
            // never a bonus.
            return countBase + Math.min(countBonusCap, Math.max(0, modCount / 2) * countPerTwoMods);
        }
    }

    /**
     * The HashMap of ids keeps no order, so the order list records each kind's ids in the order
     * they were first requested.
     */
    private static final class Balance {
        private final Map<MinibossKind, Map<String, ActionTuning>> actions = new EnumMap<>(MinibossKind.class);
        private final Map<MinibossKind, List<String>> order = new EnumMap<>(MinibossKind.class);

        ActionTuning action(MinibossKind kind, String actionId) {
            Map<String, ActionTuning> kindActions = actions.computeIfAbsent(kind, ignored -> new HashMap<>());
            // Checking before computeIfAbsent appends each id to order only once, which keeps
            // order and actions in step.
            if (!kindActions.containsKey(actionId)) {
                order.computeIfAbsent(kind, ignored -> new ArrayList<>()).add(actionId);
            }
            return kindActions.computeIfAbsent(actionId, ignored -> new ActionTuning());
        }
    }
}
