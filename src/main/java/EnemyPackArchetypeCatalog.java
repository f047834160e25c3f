/*
 * Loads weighted enemy-pack plans from a pipe-delimited text file when the class initializes and
 * hands one out per pack by depth-filtered weighted random choice. It falls back to built-in
 * defaults when no file is found or any read or parse step fails. Each line gives an id, goal,
 * minimum depth, weight and a comma list of slots, each with an enemy role, a party role and an
 * optional tactical skill. SAME leaves the enemy role for the caller to supply through Plan.slot
 * and is accepted only in MONOCULTURE plans. Loading, validation and the defaults all go through
 * parse, so every plan list meets the same checks.
 */
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

final class EnemyPackArchetypeCatalog {
    static final String FILE_NAME = "enemy_pack_archetypes.txt";
    /**
     * Read once at class load: choose keeps using this list after the file changes, while
     * validateDataFile reads the file again.
     */
    private static final List<Plan> PLANS = load();

    private EnemyPackArchetypeCatalog() {
    }

    /**
     * A tacticalSkillType of −1 means the slot has no skill; parse uses it when the third field is
     * absent or blank.
     */
    record Slot(EnemyRole enemyRole, EnemyPartyRole partyRole, int tacticalSkillType) {
    }

    record Plan(String id, EnemyPackGoal goal, int minimumDepth, int weight, List<Slot> slots) {
        boolean monoculture() {
            return goal == EnemyPackGoal.MONOCULTURE;
        }

        /**
         * floorMod wraps any index, negative or past the end, so with 3 slots index 4 gives slot 1
         * and −1 gives slot 2. A null (SAME) role is replaced by monocultureRole.
         */
        Slot slot(int index, EnemyRole monocultureRole) {
            Slot slot = slots.get(Math.floorMod(index, slots.size()));
            return slot.enemyRole == null
                    ? new Slot(monocultureRole, slot.partyRole, slot.tacticalSkillType)
                    : slot;
        }
    }

    /**
     * Depth below 1 counts as 1, and only plans with minimumDepth ≤ depth share the weight. With
     * the defaults at depth 2 the weights are 12, 26 and 28 (total 66). A roll of 40 goes 28, then
     * 2, then −26, so protection is chosen.
     */
    static Plan choose(Random random, int depth) {
        int clampedDepth = Math.max(1, depth);
        int totalWeight = 0;
        for (Plan plan : PLANS) {
            if (plan.minimumDepth <= clampedDepth) {
                totalWeight += plan.weight;
            }
        }
        // Weights are parsed as positive, so a zero total means no plan is eligible at this depth,
        // and the first plan is used.
        if (totalWeight <= 0) {
            return PLANS.get(0);
        }
        int selected = random.nextInt(totalWeight);
        for (Plan plan : PLANS) {
            if (plan.minimumDepth > clampedDepth) {
                continue;
            }
            selected -= plan.weight;
            if (selected < 0) {
                return plan;
            }
        }
        return PLANS.get(0);
    }

    /**
     * Reports problems without changing the loaded PLANS: an empty list means the file parsed.
     * parse stops at its first error, so at most one message is returned.
     */
    static List<String> validateDataFile() {
        Path dataPath = dataPath();
        if (!Files.exists(dataPath)) {
            return List.of(FILE_NAME + " was not found");
        }
        try {
            parse(Files.readAllLines(dataPath, StandardCharsets.UTF_8));
            return List.of();
        } catch (Exception error) {
            return List.of(error.getMessage());
        }
    }

    /**
     * Built-in plans in the same file syntax, so skill names resolve through
     * EnemyActionId.parseSelectableSkill and the SAME rule is checked here too.
     */
    static List<Plan> defaultPlans() {
        return parse(List.of(
                "monoculture|MONOCULTURE|1|12|SAME:FRONTLINE,SAME:STRIKER,SAME:STRIKER",
                "pursuit|PURSUIT|1|26|CHARGER:STRIKER,CHARGER:STRIKER,CASTER:ARTILLERY,BLOCKER:FRONTLINE",
                "protection|PROTECTION|2|28|BLOCKER:FRONTLINE:BULWARK_SEED,CASTER:SUPPORT:MENDING_NODE,CHARGER:STRIKER,BLOCKER:FRONTLINE:BULWARK_SEED",
                "crossfire|CROSSFIRE|3|24|CASTER:ARTILLERY:FRACTURE_MINE,CASTER:ARTILLERY:VECTOR_GATE,BLOCKER:FRONTLINE,CHARGER:STRIKER",
                "siege|SIEGE|4|22|BLOCKER:FRONTLINE:BULWARK_SEED,CASTER:ARTILLERY:FRACTURE_MINE,CASTER:SUPPORT:MENDING_NODE,CHARGER:STRIKER",
                "containment|CONTAINMENT|4|22|BLOCKER:FRONTLINE:BULWARK_SEED,BLOCKER:FRONTLINE,CASTER:SUPPORT:VECTOR_GATE,CHARGER:STRIKER",
                "attrition|ATTRITION|5|20|CASTER:SUPPORT:MENDING_NODE,BLOCKER:FRONTLINE,CASTER:ARTILLERY:FRACTURE_MINE,CHARGER:STRIKER"));
    }

    private static List<Plan> load() {
        Path dataPath = dataPath();
        if (Files.exists(dataPath)) {
            try {
                // Any exception here falls back to the defaults silently, so validateDataFile is
                // the way to see the reason.
                return parse(Files.readAllLines(dataPath, StandardCharsets.UTF_8));
            } catch (Exception ignored) {
            }
        }
        return defaultPlans();
    }

    private static List<Plan> parse(List<String> lines) {
        List<Plan> plans = new ArrayList<>();
        // Blank and # lines are counted too, so error messages point at the real line of the file.
        int lineNumber = 0;
        for (String line : lines) {
            lineNumber++;
            String trimmed = line == null ? "" : line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                continue;
            }
            // The −1 limit keeps trailing empty fields, so a line ending in "|" still has 5 fields
            // and fails on its empty slot list instead.
            String[] fields = trimmed.split("\\|", -1);
            if (fields.length != 5) {
                throw new IllegalArgumentException(FILE_NAME + ":" + lineNumber + " expected 5 fields");
            }
            String id = fields[0].trim();
            EnemyPackGoal goal = parseEnum(EnemyPackGoal.class, fields[1], lineNumber, "goal");
            int minimumDepth = parsePositive(fields[2], lineNumber, "minimumDepth");
            int weight = parsePositive(fields[3], lineNumber, "weight");
            List<Slot> slots = new ArrayList<>();
            for (String rawSlot : fields[4].split(",")) {
                String[] slotFields = rawSlot.trim().split(":", -1);
                if (slotFields.length < 2 || slotFields.length > 3) {
                    throw new IllegalArgumentException(FILE_NAME + ":" + lineNumber + " invalid slot " + rawSlot);
                }
                EnemyRole enemyRole = "SAME".equalsIgnoreCase(slotFields[0].trim())
                        ? null
                        : parseEnum(EnemyRole.class, slotFields[0], lineNumber, "enemy role");
                EnemyPartyRole partyRole = parseEnum(EnemyPartyRole.class, slotFields[1], lineNumber, "party role");
                // An empty third part, as in "BLOCKER:FRONTLINE:", gives no skill rather than an
                // error.
                int tacticalSkillType = slotFields.length == 3 && !slotFields[2].isBlank()
                        ? EnemyActionId.parseSelectableSkill(slotFields[2], lineNumber)
                        : -1;
                slots.add(new Slot(enemyRole, partyRole, tacticalSkillType));
            }
            if (id.isEmpty() || slots.isEmpty()) {
                throw new IllegalArgumentException(FILE_NAME + ":" + lineNumber + " requires an id and slots");
            }
            // SAME produces a null role, which only MONOCULTURE plans may hold.
            if (goal != EnemyPackGoal.MONOCULTURE && slots.stream().anyMatch(slot -> slot.enemyRole == null)) {
                throw new IllegalArgumentException(FILE_NAME + ":" + lineNumber + " SAME is reserved for MONOCULTURE");
            }
            plans.add(new Plan(id, goal, minimumDepth, weight, List.copyOf(slots)));
        }
        // A file with only blanks and comments is rejected, so load falls back to the defaults.
        if (plans.isEmpty()) {
            throw new IllegalArgumentException(FILE_NAME + " contains no plans");
        }
        return List.copyOf(plans);
    }

    /**
     * Zero, negative and non-numeric values all fail with the same message.
     */
    private static int parsePositive(String raw, int lineNumber, String fieldName) {
        try {
            int value = Integer.parseInt(raw.trim());
            if (value > 0) {
                return value;
            }
        } catch (NumberFormatException ignored) {
        }
        throw new IllegalArgumentException(FILE_NAME + ":" + lineNumber + " " + fieldName + " must be positive");
    }

    /**
     * Matches case-insensitively; any failure, including a name that is not a constant, becomes an
     * IllegalArgumentException carrying the line number.
     */
    private static <T extends Enum<T>> T parseEnum(Class<T> type, String raw, int lineNumber, String label) {
        try {
            return Enum.valueOf(type, raw.trim().toUpperCase());
        } catch (Exception error) {
            throw new IllegalArgumentException(FILE_NAME + ":" + lineNumber + " invalid " + label + " " + raw);
        }
    }

    /**
     * Of four candidate paths relative to the working directory, the most recently modified
     * existing one wins, and a failed timestamp read skips that candidate. With none present it
     * returns data/FILE_NAME, which load then finds missing.
     */
    private static Path dataPath() {
        Path newest = null;
        long newestModified = Long.MIN_VALUE;
        for (Path candidate : List.of(
                Paths.get("data", FILE_NAME),
                Paths.get("outputs", "ShapeRPG", "data", FILE_NAME),
                Paths.get("..", "data", FILE_NAME),
                Paths.get("..", "..", "data", FILE_NAME))) {
            try {
                if (Files.exists(candidate) && Files.getLastModifiedTime(candidate).toMillis() > newestModified) {
                    newest = candidate;
                    newestModified = Files.getLastModifiedTime(candidate).toMillis();
                }
            } catch (IOException ignored) {
            }
        }
        return newest == null ? Paths.get("data", FILE_NAME) : newest;
    }
}
