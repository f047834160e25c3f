/*
 * Holds attack tuning for each boss and action: a built-in default table that an optional
 * pipe-separated text file can override one key at a time. When the class initialises, it finds
 * the newest existing candidate data file and splits its lines into kind|action|key|value rows.
 * Each row is applied to a fresh copy of the defaults, and any read or parse failure silently
 * falls back to the plain defaults. Callers read the shared ActionTuning objects by id or by
 * choreography. The same parser backs validation helpers, which report the first error, and
 * normalization helpers, which re-emit every tuning field as rows. Wherever actions are listed,
 * they follow the order they were first added, so defaults come before ids that only the file
 * introduces.
 */
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class BossActionBalanceConfig {
    /**
     * Used to build every candidate path and to prefix line-level parse errors.
     */
    static final String FILE_NAME = "boss_action_balance.txt";
    /**
     * Built once, when the class first initialises. Later edits to the file are not seen by
     * action(...) lookups, although validateDataFile reads the file again.
     */
    private static final Balance BALANCE = loadBalance();

    private BossActionBalanceConfig() {
    }

    static ActionTuning action(BossKind kind, String actionId) {
        // Balance.action creates the entry when it is missing. An unknown id therefore returns a
        // tuning with ActionTuning's field defaults, adds it to the shared table, and from then on
        // it shows up in actions(kind) and in choreography lookups.
        return BALANCE.action(kind, actionId);
    }

    /**
     * Returns the first action of the kind with this choreography and throws if none match. Every
     * new ActionTuning starts as AIMED_LINE, so an action added only through the file can share a
     * choreography with PRISM_LINE; the built-in actions come first, so they keep theirs.
     */
    static ActionTuning action(BossKind kind, Choreography choreography) {
        ActionTuning match = null;
        // Balance.kind creates an empty map for a kind that has no actions, so such a kind falls
        // through to the throw rather than hitting a null map.
        for (ActionTuning tuning : BALANCE.kind(kind).values()) {
            if (tuning.choreography != choreography || match != null) {
                continue;
            }
            match = tuning;
        }
        if (match == null) {
            throw new IllegalStateException("Missing " + kind + " boss action choreography " + choreography);
        }
        return match;
    }

    static List<ActionTuning> actions(BossKind kind) {
        // List.copyOf gives an unmodifiable list, but its elements are the live ActionTuning
        // objects held in BALANCE.
        return List.copyOf(BALANCE.kind(kind).values());
    }

    static List<String[]> defaultRows() {
        // Built from a fresh default table, not from BALANCE, so file overrides never show up
        // here.
        return rowsFor(defaultBalance());
    }

    static List<String[]> normalizedRows(List<String[]> rows) {
        // A List<String[]> matches only the Iterable overload of parseRows, so these rows skip the
        // line-splitting step. Output is the full table: one override row comes back as every row
        // for every action, with that single value changed.
        return rowsFor(parseRows(rows));
    }

    private static List<String[]> rowsFor(Balance balance) {
        List<String[]> rows = new ArrayList<>();
        // Emits 43 rows per action, one for each key that apply accepts, with kinds in BossKind
        // declaration order and actions in insertion order. The key strings here must match
        // apply's cases exactly, or normalized output would no longer parse back.
        for (BossKind kind : BossKind.values()) {
            for (ActionTuning action : balance.kind(kind).values()) {
                // String.valueOf turns enums into their names and doubles into forms such as 1.15
                // or 0.0, and the parsers accept both back.
                rows.add(row(kind, action.id, "type", action.type));
                rows.add(row(kind, action.id, "choreography", action.choreography));
                rows.add(row(kind, action.id, "widthPhaseOne", action.widthPhaseOne));
                rows.add(row(kind, action.id, "widthPhaseTwo", action.widthPhaseTwo));
                rows.add(row(kind, action.id, "lengthPhaseOne", action.lengthPhaseOne));
                rows.add(row(kind, action.id, "lengthPhaseTwo", action.lengthPhaseTwo));
                rows.add(row(kind, action.id, "radiusPhaseOne", action.radiusPhaseOne));
                rows.add(row(kind, action.id, "radiusPhaseTwo", action.radiusPhaseTwo));
                rows.add(row(kind, action.id, "windupPhaseOne", action.windupPhaseOne));
                rows.add(row(kind, action.id, "windupPhaseTwo", action.windupPhaseTwo));
                rows.add(row(kind, action.id, "damageMultiplierPhaseOne", action.damageMultiplierPhaseOne));
                rows.add(row(kind, action.id, "damageMultiplierPhaseTwo", action.damageMultiplierPhaseTwo));
                rows.add(row(kind, action.id, "countPhaseOne", action.countPhaseOne));
                rows.add(row(kind, action.id, "countPhaseTwo", action.countPhaseTwo));
                rows.add(row(kind, action.id, "angleStep", action.angleStep));
                rows.add(row(kind, action.id, "sweepWidthPhaseOne", action.sweepWidthPhaseOne));
                rows.add(row(kind, action.id, "sweepWidthPhaseTwo", action.sweepWidthPhaseTwo));
                rows.add(row(kind, action.id, "delayStepPhaseOne", action.delayStepPhaseOne));
                rows.add(row(kind, action.id, "delayStepPhaseTwo", action.delayStepPhaseTwo));
                rows.add(row(kind, action.id, "ringPhaseOne", action.ringPhaseOne));
                rows.add(row(kind, action.id, "ringPhaseTwo", action.ringPhaseTwo));
                rows.add(row(kind, action.id, "movementLockBonus", action.movementLockBonus));
                rows.add(row(kind, action.id, "soundUrgency", action.soundUrgency));
                rows.add(row(kind, action.id, "particleCount", action.particleCount));
                rows.add(row(kind, action.id, "projectileShots", action.projectileShots));
                rows.add(row(kind, action.id, "projectileOffsetScale", action.projectileOffsetScale));
                rows.add(row(kind, action.id, "projectileSpawnForward", action.projectileSpawnForward));
                rows.add(row(kind, action.id, "projectileMinRadius", action.projectileMinRadius));
                rows.add(row(kind, action.id, "projectileRadiusDivisor", action.projectileRadiusDivisor));
                rows.add(row(kind, action.id, "projectileLife", action.projectileLife));
                rows.add(row(kind, action.id, "projectileMinLife", action.projectileMinLife));
                rows.add(row(kind, action.id, "projectileLifeLengthDivisor", action.projectileLifeLengthDivisor));
                rows.add(row(kind, action.id, "projectileDamageMultiplier", action.projectileDamageMultiplier));
                rows.add(row(kind, action.id, "projectileSpeed", action.projectileSpeed));
                rows.add(row(kind, action.id, "spinKnockback", action.spinKnockback));
                rows.add(row(kind, action.id, "blockedPlacementRadius", action.blockedPlacementRadius));
                rows.add(row(kind, action.id, "fallbackDistanceMultiplier", action.fallbackDistanceMultiplier));
                rows.add(row(kind, action.id, "laneOffset", action.laneOffset));
                rows.add(row(kind, action.id, "randomAngleJitter", action.randomAngleJitter));
                rows.add(row(kind, action.id, "distanceStep", action.distanceStep));
                rows.add(row(kind, action.id, "distanceJitter", action.distanceJitter));
                rows.add(row(kind, action.id, "fallbackBaseRange", action.fallbackBaseRange));
                rows.add(row(kind, action.id, "fallbackRandomRange", action.fallbackRandomRange));
            }
        }
        return rows;
    }

    static List<String> validateDataFile() {
        // The path is resolved again on each call, so if files changed after class initialisation
        // this can check a different file from the one that was loaded.
        Path path = balancePath();
        if (!Files.exists(path)) return List.of(FILE_NAME + " was not found");
        try {
            // The parsed table is discarded; only whether parsing throws matters. The first
            // failure becomes the single entry of the returned list.
            parseRows(Files.readAllLines(path, StandardCharsets.UTF_8));
            return List.of();
        } catch (Exception exception) {
            return List.of(exception.getMessage());
        }
    }

    static List<String> validateRows(List<String[]> rows) {
        try {
            // Rows checked here skip the 4-field line check, but the Iterable overload still
            // rejects any row whose length is not 4.
            parseRows(rows);
            return List.of();
        } catch (Exception exception) {
            return List.of(exception.getMessage());
        }
    }

    private static Balance loadBalance() {
        Path path = balancePath();
        // balancePath returns a fallback path even when no candidate exists, which is why
        // existence is tested here.
        if (!Files.exists(path)) return defaultBalance();
        try {
            return parseRows(Files.readAllLines(path, StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            return defaultBalance();
        }
    }

    private static Balance parseRows(List<String> lines) {
        List<String[]> rows = new ArrayList<>();
        for (int index = 0; index < lines.size(); index++) {
            // A null line becomes empty and is skipped. Trimming first lets indented lines and
            // indented '#' comments through.
            String raw = lines.get(index) == null ? "" : lines.get(index).trim();
            if (raw.isEmpty() || raw.startsWith("#")) continue;
            // The -1 limit keeps trailing empty fields. "PRISM_WARDEN|PRISM_LINE|windupPhaseOne|"
            // gives 4 pieces and is later rejected by the value parser; three fields, or a value
            // containing '|', gives a count other than 4 and fails here.
            String[] pieces = raw.split("\\|", -1);
            if (pieces.length != 4) {
                throw new IllegalArgumentException(FILE_NAME + ":" + (index + 1)
                    + " expected 4 fields but found " + pieces.length);
            }
            rows.add(pieces);
        }
        return parseRows(rows);
    }

    // Rows override values on top of the built-in defaults.
    private static Balance parseRows(Iterable<String[]> rows) {
        // Starting from fresh defaults means each row replaces one field and every other field
        // keeps its default; empty input yields exactly the default table.
        Balance balance = defaultBalance();
        Set<String> seen = new HashSet<>();
        int rowNumber = 0;
        for (String[] row : rows) {
            rowNumber++;
            if (row.length != 4) {
                throw new IllegalArgumentException("Row " + rowNumber + " expected 4 fields");
            }
            // The kind, action id and key are trimmed, and the value is trimmed on the next lines.
            BossKind kind = parseKind(row[0], rowNumber);
            String actionId = requireText(row[1], "action", rowNumber);
            String key = requireText(row[2], "key", rowNumber);
            String value = row[3].trim();
            // Duplicates are compared after trimming, so " PRISM_LINE" and "PRISM_LINE" collide.
            // The same key under a different action or kind is allowed.
            String seenKey = kind.name() + "|" + actionId + "|" + key;
            if (!seen.add(seenKey)) {
                throw new IllegalArgumentException("Row " + rowNumber + " duplicates " + seenKey);
            }
            // balance.action runs before apply checks the key, so an unknown id creates a new
            // action. A bad key still aborts the whole parse, and the half-built table is dropped.
            apply(balance.action(kind, actionId), key, value, rowNumber);
        }
        return balance;
    }

    private static void apply(ActionTuning action, String key, String value, int rowNumber) {
        // Keys are matched case-sensitively as exact strings. The two divisor keys use
        // parsePositiveDouble, so projectileRadius and projectileLife never divide by zero because
        // of a file value.
        switch (key) {
            case "type" -> action.type = parseTelegraphType(value, rowNumber);
            case "choreography" -> action.choreography = parseChoreography(value, rowNumber);
            case "widthPhaseOne" -> action.widthPhaseOne = parseNonNegativeInt(value, key, rowNumber);
            case "widthPhaseTwo" -> action.widthPhaseTwo = parseNonNegativeInt(value, key, rowNumber);
            case "lengthPhaseOne" -> action.lengthPhaseOne = parseNonNegativeInt(value, key, rowNumber);
            case "lengthPhaseTwo" -> action.lengthPhaseTwo = parseNonNegativeInt(value, key, rowNumber);
            case "radiusPhaseOne" -> action.radiusPhaseOne = parseNonNegativeInt(value, key, rowNumber);
            case "radiusPhaseTwo" -> action.radiusPhaseTwo = parseNonNegativeInt(value, key, rowNumber);
            case "windupPhaseOne" -> action.windupPhaseOne = parseNonNegativeInt(value, key, rowNumber);
            case "windupPhaseTwo" -> action.windupPhaseTwo = parseNonNegativeInt(value, key, rowNumber);
            case "damageMultiplierPhaseOne" -> action.damageMultiplierPhaseOne = parseNonNegativeDouble(value, key, rowNumber);
            case "damageMultiplierPhaseTwo" -> action.damageMultiplierPhaseTwo = parseNonNegativeDouble(value, key, rowNumber);
            case "countPhaseOne" -> action.countPhaseOne = parseNonNegativeInt(value, key, rowNumber);
            case "countPhaseTwo" -> action.countPhaseTwo = parseNonNegativeInt(value, key, rowNumber);
            case "angleStep" -> action.angleStep = parseNonNegativeDouble(value, key, rowNumber);
            case "sweepWidthPhaseOne" -> action.sweepWidthPhaseOne = parseNonNegativeDouble(value, key, rowNumber);
            case "sweepWidthPhaseTwo" -> action.sweepWidthPhaseTwo = parseNonNegativeDouble(value, key, rowNumber);
            case "delayStepPhaseOne" -> action.delayStepPhaseOne = parseNonNegativeInt(value, key, rowNumber);
            case "delayStepPhaseTwo" -> action.delayStepPhaseTwo = parseNonNegativeInt(value, key, rowNumber);
            case "ringPhaseOne" -> action.ringPhaseOne = parseNonNegativeDouble(value, key, rowNumber);
            case "ringPhaseTwo" -> action.ringPhaseTwo = parseNonNegativeDouble(value, key, rowNumber);
            case "movementLockBonus" -> action.movementLockBonus = parseNonNegativeInt(value, key, rowNumber);
            case "soundUrgency" -> action.soundUrgency = parseNonNegativeInt(value, key, rowNumber);
            case "particleCount" -> action.particleCount = parseNonNegativeInt(value, key, rowNumber);
            case "projectileShots" -> action.projectileShots = parseNonNegativeInt(value, key, rowNumber);
            case "projectileOffsetScale" -> action.projectileOffsetScale = parseNonNegativeDouble(value, key, rowNumber);
            case "projectileSpawnForward" -> action.projectileSpawnForward = parseNonNegativeDouble(value, key, rowNumber);
            case "projectileMinRadius" -> action.projectileMinRadius = parseNonNegativeInt(value, key, rowNumber);
            case "projectileRadiusDivisor" -> action.projectileRadiusDivisor = parsePositiveDouble(value, key, rowNumber);
            case "projectileLife" -> action.projectileLife = parseNonNegativeInt(value, key, rowNumber);
            case "projectileMinLife" -> action.projectileMinLife = parseNonNegativeInt(value, key, rowNumber);
            case "projectileLifeLengthDivisor" -> action.projectileLifeLengthDivisor = parsePositiveDouble(value, key, rowNumber);
            case "projectileDamageMultiplier" -> action.projectileDamageMultiplier = parseNonNegativeDouble(value, key, rowNumber);
            case "projectileSpeed" -> action.projectileSpeed = parseNonNegativeDouble(value, key, rowNumber);
            case "spinKnockback" -> action.spinKnockback = parseNonNegativeDouble(value, key, rowNumber);
            case "blockedPlacementRadius" -> action.blockedPlacementRadius = parseNonNegativeInt(value, key, rowNumber);
            case "fallbackDistanceMultiplier" -> action.fallbackDistanceMultiplier = parseNonNegativeDouble(value, key, rowNumber);
            case "laneOffset" -> action.laneOffset = parseNonNegativeDouble(value, key, rowNumber);
            case "randomAngleJitter" -> action.randomAngleJitter = parseNonNegativeDouble(value, key, rowNumber);
            case "distanceStep" -> action.distanceStep = parseNonNegativeDouble(value, key, rowNumber);
            case "distanceJitter" -> action.distanceJitter = parseNonNegativeDouble(value, key, rowNumber);
            case "fallbackBaseRange" -> action.fallbackBaseRange = parseNonNegativeDouble(value, key, rowNumber);
            case "fallbackRandomRange" -> action.fallbackRandomRange = parseNonNegativeDouble(value, key, rowNumber);
            default -> throw new IllegalArgumentException("Row " + rowNumber + " has unknown boss action key " + key);
        }
    }

    private static Balance defaultBalance() {
        // The insertion order below fixes the order of actions(kind), the order of rowsFor output,
        // and which action wins a choreography lookup; reordering these calls changes all three.
        Balance balance = new Balance();
        // The positional arguments are width, length, radius, windup and damage multiplier, each
        // for phase one then phase two. Line-type actions set width and length and leave radius 0,
        // while circle, ring, spin and star actions do the reverse.
        add(balance, BossKind.PRISM_WARDEN, "PRISM_LINE", BossTelegraphType.LINE, 58, 74, 760, 760, 0, 0, 54, 42, 1.15D, 1.15D)
            .choreography = Choreography.AIMED_LINE;
        add(balance, BossKind.PRISM_WARDEN, "PRISM_CIRCLE", BossTelegraphType.CIRCLE, 0, 0, 0, 0, 118, 150, 62, 50, 0.95D, 0.95D)
            .choreography = Choreography.PLAYER_CIRCLE;
        add(balance, BossKind.PRISM_WARDEN, "PRISM_RING", BossTelegraphType.RING, 0, 0, 0, 0, 220, 260, 68, 58, 0.72D, 0.72D)
            .movementLockBonus = 4;
        balance.action(BossKind.PRISM_WARDEN, "PRISM_RING").choreography = Choreography.SELF_RING;
        ActionTuning prismFan = add(balance, BossKind.PRISM_WARDEN, "PRISM_FAN", BossTelegraphType.LINE, 46, 46, 680, 680, 0, 0, 48, 48, 0.78D, 0.78D);
        prismFan.choreography = Choreography.AIMED_FAN;
        prismFan.countPhaseOne = 3;
        prismFan.countPhaseTwo = 3;
        prismFan.angleStep = 0.42D;

        ActionTuning starPhaseTwoRays = add(balance, BossKind.STAR_REAVER, "STAR_PHASE_TWO_RAYS", BossTelegraphType.RAY, 34, 34, 860, 860, 0, 0, 44, 44, 0.68D, 0.68D);
        starPhaseTwoRays.choreography = Choreography.PHASE_RADIAL;
        starPhaseTwoRays.countPhaseOne = 10;
        starPhaseTwoRays.countPhaseTwo = 10;
        ActionTuning starRayBurst = add(balance, BossKind.STAR_REAVER, "STAR_RAY_BURST", BossTelegraphType.RAY, 36, 42, 940, 940, 0, 0, 52, 46, 0.86D, 0.86D);
        starRayBurst.choreography = Choreography.RADIAL_BURST;
        starRayBurst.countPhaseOne = 10;
        starRayBurst.countPhaseTwo = 14;
        starRayBurst.movementLockBonus = 10;
        starRayBurst.particleCount = 22;
        starRayBurst.soundUrgency = 58;
        ActionTuning starSunbeamSweep = add(balance, BossKind.STAR_REAVER, "STAR_SUNBEAM_SWEEP", BossTelegraphType.RAY, 48, 54, 1040, 1040, 0, 0, 48, 40, 0.95D, 0.95D);
        starSunbeamSweep.choreography = Choreography.AIMED_SWEEP;
        starSunbeamSweep.countPhaseOne = 7;
        starSunbeamSweep.countPhaseTwo = 9;
        starSunbeamSweep.sweepWidthPhaseOne = 0.92D;
        starSunbeamSweep.sweepWidthPhaseTwo = 1.18D;
        starSunbeamSweep.delayStepPhaseOne = 6;
        starSunbeamSweep.delayStepPhaseTwo = 5;
        starSunbeamSweep.movementLockBonus = 14;
        starSunbeamSweep.particleCount = 30;
        starSunbeamSweep.soundUrgency = 62;
        ActionTuning starSpin = add(balance, BossKind.STAR_REAVER, "STAR_SPIN", BossTelegraphType.SPIN, 0, 0, 0, 0, 176, 214, 42, 36, 1.25D, 1.55D);
        starSpin.choreography = Choreography.SELF_SPIN;
        starSpin.movementLockBonus = 20;
        starSpin.particleCount = 28;
        starSpin.soundUrgency = 52;
        starSpin.spinKnockback = 34.0D;
        ActionTuning triangleSlam = add(balance, BossKind.STAR_REAVER, "STAR_TRIANGLE_SLAM", BossTelegraphType.TRIANGLE, 120, 138, 186, 186, 0, 0, 34, 32, 1.18D, 1.18D);
        triangleSlam.choreography = Choreography.ARC_SLAM;
        triangleSlam.countPhaseOne = 5;
        triangleSlam.countPhaseTwo = 8;
        triangleSlam.angleStep = 0.62D;
        triangleSlam.delayStepPhaseOne = 11;
        triangleSlam.delayStepPhaseTwo = 11;
        triangleSlam.ringPhaseOne = 198.0D;
        triangleSlam.ringPhaseTwo = 236.0D;
        triangleSlam.movementLockBonus = 8;
        triangleSlam.particleCount = 22;
        triangleSlam.soundUrgency = 42;
        triangleSlam.blockedPlacementRadius = 32;
        triangleSlam.fallbackDistanceMultiplier = 0.62D;
        ActionTuning triangleMinefield = add(balance, BossKind.STAR_REAVER, "STAR_TRIANGLE_MINEFIELD", BossTelegraphType.TRIANGLE, 96, 108, 142, 142, 0, 0, 54, 46, 0.82D, 0.82D);
        triangleMinefield.choreography = Choreography.LANE_MINEFIELD;
        triangleMinefield.countPhaseOne = 5;
        triangleMinefield.countPhaseTwo = 7;
        triangleMinefield.delayStepPhaseOne = 7;
        triangleMinefield.delayStepPhaseTwo = 7;
        triangleMinefield.ringPhaseOne = 238.0D;
        triangleMinefield.ringPhaseTwo = 260.0D;
        triangleMinefield.movementLockBonus = 42;
        triangleMinefield.particleCount = 24;
        triangleMinefield.soundUrgency = 42;
        triangleMinefield.blockedPlacementRadius = 30;
        triangleMinefield.laneOffset = 0.24D;
        triangleMinefield.randomAngleJitter = 0.14D;
        triangleMinefield.angleStep = 0.09D;
        triangleMinefield.distanceStep = 34.0D;
        triangleMinefield.distanceJitter = 18.0D;
        triangleMinefield.fallbackBaseRange = 62.0D;
        triangleMinefield.fallbackRandomRange = 46.0D;
        add(balance, BossKind.STAR_REAVER, "STAR_HAZARD", BossTelegraphType.STAR, 0, 0, 0, 0, 76, 92, 46, 40, 0.48D, 0.64D)
            .choreography = Choreography.RANDOM_HAZARD;

        // Runs after all adds and finds entries by id. A misspelled id here would create a new
        // action instead of failing, because Balance.action creates missing entries.
        configureFirePayload(balance.action(BossKind.PRISM_WARDEN, "PRISM_LINE"), 5, 0.32D, 42.0D, 18, 3.0D, 104, 0, 10.0D, 0.45D, 7.2D);
        configureFirePayload(balance.action(BossKind.PRISM_WARDEN, "PRISM_FAN"), 5, 0.32D, 42.0D, 18, 3.0D, 104, 0, 10.0D, 0.45D, 7.2D);
        // A fixedLife of 0 makes projectileLife(length) compute max(18, round(length / 10.0)); a
        // length of 940 gives 94, whereas the PRISM entries above always return 104.
        configureFirePayload(balance.action(BossKind.STAR_REAVER, "STAR_PHASE_TWO_RAYS"), 4, 0.34D, 58.0D, 14, 3.0D, 0, 18, 10.0D, 0.48D, 10.4D);
        configureFirePayload(balance.action(BossKind.STAR_REAVER, "STAR_RAY_BURST"), 4, 0.34D, 58.0D, 14, 3.0D, 0, 18, 10.0D, 0.48D, 10.4D);
        configureFirePayload(balance.action(BossKind.STAR_REAVER, "STAR_SUNBEAM_SWEEP"), 4, 0.34D, 58.0D, 14, 3.0D, 0, 18, 10.0D, 0.48D, 10.4D);
        // These two actions get only a fixed life; projectileShots stays at 0.
        balance.action(BossKind.PRISM_WARDEN, "PRISM_CIRCLE").projectileLife = 42;
        balance.action(BossKind.PRISM_WARDEN, "PRISM_RING").projectileLife = 52;
        return balance;
    }

    private static ActionTuning add(Balance balance, BossKind kind, String actionId, BossTelegraphType type,
                                    int widthP1, int widthP2, int lengthP1, int lengthP2, int radiusP1, int radiusP2,
                                    int telegraphP1, int telegraphP2, double damageP1, double damageP2) {
        // Creates the entry on first use, which is what places the action in its kind's insertion
        // order.
        ActionTuning tuning = balance.action(kind, actionId);
        tuning.type = type;
        tuning.widthPhaseOne = widthP1;
        tuning.widthPhaseTwo = widthP2;
        tuning.lengthPhaseOne = lengthP1;
        tuning.lengthPhaseTwo = lengthP2;
        tuning.radiusPhaseOne = radiusP1;
        tuning.radiusPhaseTwo = radiusP2;
        tuning.windupPhaseOne = telegraphP1;
        tuning.windupPhaseTwo = telegraphP2;
        tuning.damageMultiplierPhaseOne = damageP1;
        tuning.damageMultiplierPhaseTwo = damageP2;
        return tuning;
    }

    private static void configureFirePayload(ActionTuning tuning, int shots, double offsetScale, double spawnForward,
                                           int minimumRadius, double radiusDivisor, int fixedLife, int minimumLife,
                                           double lifeLengthDivisor, double damageMultiplier, double speed) {
        tuning.projectileShots = shots;
        tuning.projectileOffsetScale = offsetScale;
        tuning.projectileSpawnForward = spawnForward;
        tuning.projectileMinRadius = minimumRadius;
        tuning.projectileRadiusDivisor = radiusDivisor;
        // A fixedLife above zero makes projectileLife(length) ignore minimumLife and
        // lifeLengthDivisor.
        tuning.projectileLife = fixedLife;
        tuning.projectileMinLife = minimumLife;
        tuning.projectileLifeLengthDivisor = lifeLengthDivisor;
        tuning.projectileDamageMultiplier = damageMultiplier;
        tuning.projectileSpeed = speed;
    }

    private static BossKind parseKind(String raw, int rowNumber) {
        try {
            // Enum valueOf needs the exact, case-sensitive name. A null raw throws from trim, and
            // the catch turns that into the same row error.
            return BossKind.valueOf(raw.trim());
        } catch (Exception ignored) {
            throw new IllegalArgumentException("Row " + rowNumber + " has invalid boss kind " + raw);
        }
    }

    private static BossTelegraphType parseTelegraphType(String raw, int rowNumber) {
        try {
            return BossTelegraphType.valueOf(raw.trim());
        } catch (Exception ignored) {
            throw new IllegalArgumentException("Row " + rowNumber + " has invalid telegraph type " + raw);
        }
    }

    private static Choreography parseChoreography(String raw, int rowNumber) {
        try {
            return Choreography.valueOf(raw.trim());
        } catch (Exception ignored) {
            throw new IllegalArgumentException("Row " + rowNumber + " has invalid boss choreography " + raw);
        }
    }

    private static int parseNonNegativeInt(String raw, String key, int rowNumber) {
        try {
            // Decimals such as "3.5" and values outside int range throw, and they end up with the
            // same message as negatives.
            int value = Integer.parseInt(raw.trim());
            if (value >= 0) return value;
        } catch (Exception ignored) {
        }
        throw new IllegalArgumentException("Row " + rowNumber + " " + key + " must be a non-negative integer");
    }

    private static double parseNonNegativeDouble(String raw, String key, int rowNumber) {
        try {
            // NaN fails the >= test and is rejected, while -0.0 passes because -0.0 >= 0.0 is true
            // in Java.
            double value = Double.parseDouble(raw.trim());
            if (value >= 0.0D) return value;
        } catch (Exception ignored) {
        }
        throw new IllegalArgumentException("Row " + rowNumber + " " + key + " must be a non-negative number");
    }

    private static double parsePositiveDouble(String raw, String key, int rowNumber) {
        // Zero passes the first check and is rejected here; negative input still gets the
        // non-negative message from the inner parser.
        double value = parseNonNegativeDouble(raw, key, rowNumber);
        if (value > 0.0D) return value;
        throw new IllegalArgumentException("Row " + rowNumber + " " + key + " must be positive");
    }

    private static String requireText(String value, String label, int rowNumber) {
        // Null or whitespace-only text is rejected. The trimmed form is what becomes the map id
        // and part of the duplicate key.
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException("Row " + rowNumber + " " + label + " cannot be blank");
        }
        return value.trim();
    }

    private static String[] row(BossKind kind, String actionId, String key, Object value) {
        // Every field is rendered through String.valueOf, so normalized output uses Java's default
        // text for numbers and enum names.
        return new String[]{kind.name(), actionId, key, String.valueOf(value)};
    }

    // Picks the most recently modified existing candidate file.
    private static Path balancePath() {
        Path newest = null;
        // Long.MIN_VALUE ensures the first existing candidate is always taken.
        long newestModified = Long.MIN_VALUE;
        for (Path candidate : balancePathCandidates()) {
            try {
                if (!Files.exists(candidate)) continue;
                long modified = Files.getLastModifiedTime(candidate).toMillis();
                // The strict comparison means a tie keeps the candidate that comes earlier in list
                // order.
                if (modified > newestModified) {
                    newestModified = modified;
                    newest = candidate;
                }
            } catch (IOException ignored) {
            }
        }
        // The fallback is returned even though it does not exist, so callers must test it with
        // Files.exists.
        return newest == null ? Paths.get("outputs", "ShapeRPG", "data", FILE_NAME) : newest;
    }

    private static List<Path> balancePathCandidates() {
        List<Path> candidates = new ArrayList<>();
        // The four fixed candidates are relative, so they resolve against the process working
        // directory.
        candidates.add(Paths.get("data", FILE_NAME));
        candidates.add(Paths.get("outputs", "ShapeRPG", "data", FILE_NAME));
        candidates.add(Paths.get("..", "data", FILE_NAME));
        candidates.add(Paths.get("..", "..", "data", FILE_NAME));
        try {
            // getCodeSource may be null and toURI may fail. The catch drops only the
            // location-based candidates and keeps the four fixed ones.
            Path codeLocation = Paths.get(BossActionBalanceConfig.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            // When running from a jar, the code location is the jar file, so its folder is used;
            // when running from a class directory, the directory itself is used. A data folder is
            // then looked for there and one level above.
            Path base = Files.isRegularFile(codeLocation) ? codeLocation.getParent() : codeLocation;
            if (base != null) {
                candidates.add(base.resolve("data").resolve(FILE_NAME));
                Path parent = base.getParent();
                if (parent != null) {
                    candidates.add(parent.resolve("data").resolve(FILE_NAME));
                }
            }
        } catch (Exception ignored) {
        }
        return candidates;
    }

    /**
     * File rows name these constants exactly. Every new ActionTuning starts as AIMED_LINE until a
     * default or a choreography row changes it.
     */
    enum Choreography {
        AIMED_LINE,
        PLAYER_CIRCLE,
        SELF_RING,
        AIMED_FAN,
        PHASE_RADIAL,
        RADIAL_BURST,
        AIMED_SWEEP,
        SELF_SPIN,
        ARC_SLAM,
        LANE_MINEFIELD,
        RANDOM_HAZARD
    }

    private static final class Balance {
        /**
         * EnumMap keys follow BossKind order, and each inner LinkedHashMap keeps actions in the
         * order they were added.
         */
        private final Map<BossKind, Map<String, ActionTuning>> actions = new EnumMap<>(BossKind.class);

        Map<String, ActionTuning> kind(BossKind kind) {
            // Even reads create the kind's map, so lookups can grow the table.
            return actions.computeIfAbsent(kind, unused -> new LinkedHashMap<>());
        }

        ActionTuning action(BossKind kind, String actionId) {
            // The ActionTuning::new mapping function receives the missing id and passes it to the
            // constructor, so id always equals the map key.
            return kind(kind).computeIfAbsent(actionId, ActionTuning::new);
        }
    }

    /**
     * Plain mutable fields written by defaultBalance, configureFirePayload and apply; the phase
     * accessors below choose between each phase-one and phase-two pair.
     */
    static final class ActionTuning {
        final String id;
        BossTelegraphType type = BossTelegraphType.LINE;
        Choreography choreography = Choreography.AIMED_LINE;
        int widthPhaseOne;
        int widthPhaseTwo;
        int lengthPhaseOne;
        int lengthPhaseTwo;
        int radiusPhaseOne;
        int radiusPhaseTwo;
        int windupPhaseOne;
        int windupPhaseTwo;
        /**
         * The multipliers start at 1.0 and the counts at 1, so an action created only from file
         * rows scales damage by one and uses a single count until those keys are set.
         */
        double damageMultiplierPhaseOne = 1.0D;
        double damageMultiplierPhaseTwo = 1.0D;
        int countPhaseOne = 1;
        int countPhaseTwo = 1;
        double angleStep;
        double sweepWidthPhaseOne;
        double sweepWidthPhaseTwo;
        int delayStepPhaseOne;
        int delayStepPhaseTwo;
        double ringPhaseOne;
        double ringPhaseTwo;
        int movementLockBonus;
        int soundUrgency;
        int particleCount;
        int projectileShots;
        double projectileOffsetScale;
        double projectileSpawnForward;
        int projectileMinRadius;
        /**
         * Divisors default to 1.0, so an unconfigured projectileRadius(length) returns
         * max(projectileMinRadius, length).
         */
        double projectileRadiusDivisor = 1.0D;
        int projectileLife;
        int projectileMinLife;
        double projectileLifeLengthDivisor = 1.0D;
        double projectileDamageMultiplier = 1.0D;
        double projectileSpeed;
        double spinKnockback;
        int blockedPlacementRadius;
        double fallbackDistanceMultiplier;
        double laneOffset;
        double randomAngleJitter;
        double distanceStep;
        double distanceJitter;
        double fallbackBaseRange;
        double fallbackRandomRange;

        ActionTuning(String id) {
            this.id = id;
        }

        /**
         * Only phase == 2 selects the phase-two value; any other phase, including 0 or 3, falls
         * back to phase one.
         */
        int width(int phase) { return phase == 2 ? widthPhaseTwo : widthPhaseOne; }
        int length(int phase) { return phase == 2 ? lengthPhaseTwo : lengthPhaseOne; }
        int radius(int phase) { return phase == 2 ? radiusPhaseTwo : radiusPhaseOne; }
        int windup(int phase) { return phase == 2 ? windupPhaseTwo : windupPhaseOne; }
        double damageMultiplier(int phase) { return phase == 2 ? damageMultiplierPhaseTwo : damageMultiplierPhaseOne; }
        int count(int phase) { return phase == 2 ? countPhaseTwo : countPhaseOne; }
        double sweepWidth(int phase) { return phase == 2 ? sweepWidthPhaseTwo : sweepWidthPhaseOne; }
        int delayStep(int phase) { return phase == 2 ? delayStepPhaseTwo : delayStepPhaseOne; }
        double ring(int phase) { return phase == 2 ? ringPhaseTwo : ringPhaseOne; }
        int projectileRadius(int length) {
            // With the STAR payload's divisor 3.0 and minimum 14, a length of 940 gives
            // round(313.33) = 313, while a length of 30 gives 10, which is raised to 14.
            return Math.max(projectileMinRadius, (int) Math.round(length / projectileRadiusDivisor));
        }
        int projectileLife(int length) {
            // A positive fixed life always wins over the length-based formula.
            if (projectileLife > 0) return projectileLife;
            return Math.max(projectileMinLife, (int) Math.round(length / projectileLifeLengthDivisor));
        }
    }
}
