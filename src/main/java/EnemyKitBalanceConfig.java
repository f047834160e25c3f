/*
 * Chooses which skill an enemy uses from a pipe-delimited balance table. The table is loaded once
 * into BALANCE when the class initialises, from the newest data file found, or from the built-in
 * defaultRows when no file exists or the file fails to parse. Rows are either PREFERRED, which
 * maps a role and shape kit to one skill, or SELECT, a distance-gated rule with a priority, a
 * weight and an enabled flag. selectSkill filters the SELECT rules by role, kit, elite flag and
 * distance, keeps the lowest priority and breaks ties by weight, while prewarmSkills lists every
 * skill an enemy could use. validateDataFile and validateRows run the same parser but return its
 * error message instead of falling back.
 */
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

final class EnemyKitBalanceConfig {
    static final String FILE_NAME = "enemy_kit_balance.txt";

    private static final String ANY_KIT = "ANY";
    /**
     * Filled during class initialisation, so errors in the data file are not reported here;
     * loadBalance falls back to the default table instead.
     */
    private static final Balance BALANCE = loadBalance();

    private EnemyKitBalanceConfig() {}

    static int preferredRangedSkill(Enemy enemy) {
        EnemyAbilityKit.ShapeKit kit = EnemyAbilityKit.shapeKit(enemy);
        // A null enemy is treated as a CASTER, and the result is 0 when no PREFERRED row exists
        // for the role and kit.
        EnemyRole role = enemy == null ? EnemyRole.CASTER : enemy.role;
        Integer preferred = BALANCE.preferred(role, kit);
        return preferred == null ? 0 : preferred;
    }

    /**
     * Without a random source, ties at the best priority resolve to the first matching rule in
     * table order.
     */
    static int selectSkill(Enemy enemy, double dist) {
        return selectSkill(enemy, dist, null);
    }

    static int selectSkill(Enemy enemy, double dist, Random rng) {
        EnemyAbilityKit.ShapeKit kit = EnemyAbilityKit.shapeKit(enemy);
        EnemyRole role = enemy == null ? EnemyRole.CASTER : enemy.role;
        boolean elite = enemy != null && enemy.elite;
        List<SelectionRule> matches = new ArrayList<>();
        int bestPriority = Integer.MAX_VALUE;

        // Keep only the matching rules with the lowest priority value.
        for (SelectionRule rule : BALANCE.selectionRules) {
            if (!rule.matches(role, kit, elite, dist)) {
                continue;
            }
            // A strictly lower priority discards earlier matches, and equal priorities accumulate
            // in table order. Example: a normal CHARGER with the CIRCLE kit at distance 150 fails
            // GROUND_SLAM (0 to 98) but matches SLOW_FIELD at priority 20, which beats
            // CIRCLE_SPORE at 30.
            if (rule.priority < bestPriority) {
                matches.clear();
                bestPriority = rule.priority;
            }
            if (rule.priority == bestPriority) {
                matches.add(rule);
            }
        }
        // Returns -1 when no rule matches at this distance.
        return chooseWeighted(matches, rng);
    }

    static int[] prewarmSkills(Enemy enemy) {
        if (enemy == null) {
            return new int[0];
        }
        EnemyAbilityKit.ShapeKit kit = EnemyAbilityKit.shapeKit(enemy);
        EnemyRole role = enemy.role == null ? EnemyRole.CASTER : enemy.role;
        // Insertion order is kept and duplicates collapse, so the array lists the enemy's own
        // skills first, then the preferred skill, then rule skills in table order.
        LinkedHashSet<Integer> skills = new LinkedHashSet<>();
        addSkill(skills, enemy.skillType);
        addSkill(skills, enemy.rangedSkillType);
        addSkill(skills, enemy.tacticalSkillType);
        Integer preferred = BALANCE.preferred(role, kit);
        if (preferred != null) {
            skills.add(preferred);
        }
        // Distance is ignored here, so every enabled rule for this role, kit and elite state
        // contributes its skill.
        for (SelectionRule rule : BALANCE.selectionRules) {
            if (rule.matchesProfile(role, kit, enemy.elite)) {
                skills.add(rule.skill);
            }
        }
        // These modifier-specific skills are added only for the listed shape kits.
        if (enemy.hasModifier(EnemyModifierId.REFRACTION) && kit == EnemyAbilityKit.ShapeKit.PENTAGON) {
            skills.add(6);
        }
        if (enemy.hasModifier(EnemyModifierId.SPARKS) && kit == EnemyAbilityKit.ShapeKit.TRIANGLE) {
            skills.add(1);
        }
        return skills.stream().mapToInt(Integer::intValue).toArray();
    }

    private static void addSkill(Set<Integer> target, int skill) {
        // Negative skill values are skipped.
        if (skill >= 0) {
            target.add(skill);
        }
    }

    /**
     * Built-in table used when no data file is found or the file fails to parse; each row has the
     * same 11 fields as a full data line.
     */
    static List<String[]> defaultRows() {
        List<String[]> rows = new ArrayList<>();
        addPreferred(rows, EnemyRole.CASTER, EnemyAbilityKit.ShapeKit.CIRCLE, "CIRCLE_SPORE");
        addPreferred(rows, EnemyRole.CASTER, EnemyAbilityKit.ShapeKit.SQUARE, "SQUARE_AFTERSHOCK_FIELD");
        addPreferred(rows, EnemyRole.CASTER, EnemyAbilityKit.ShapeKit.TRIANGLE, "TRIANGLE_NEEDLE");
        addPreferred(rows, EnemyRole.CASTER, EnemyAbilityKit.ShapeKit.PENTAGON, "NOVA");
        addPreferred(rows, EnemyRole.CHARGER, EnemyAbilityKit.ShapeKit.CIRCLE, "CIRCLE_SPORE");
        addPreferred(rows, EnemyRole.CHARGER, EnemyAbilityKit.ShapeKit.SQUARE, "SQUARE_BULWARK_FIELD");
        addPreferred(rows, EnemyRole.CHARGER, EnemyAbilityKit.ShapeKit.TRIANGLE, "TRIANGLE_NEEDLE");
        addPreferred(rows, EnemyRole.CHARGER, EnemyAbilityKit.ShapeKit.PENTAGON, "RAY");
        addPreferred(rows, EnemyRole.BLOCKER, EnemyAbilityKit.ShapeKit.CIRCLE, "CIRCLE_RENEWAL_FIELD");
        addPreferred(rows, EnemyRole.BLOCKER, EnemyAbilityKit.ShapeKit.SQUARE, "SQUARE_BULWARK_FIELD");
        addPreferred(rows, EnemyRole.BLOCKER, EnemyAbilityKit.ShapeKit.TRIANGLE, "TRIANGLE_HASTE_FIELD");
        addPreferred(rows, EnemyRole.BLOCKER, EnemyAbilityKit.ShapeKit.PENTAGON, "NOVA");

        // Priority decides order, so the close GROUND_SLAM at 10 wins whenever the distance is
        // within 0 to 98 (116 for elites), and the ANY LUNGE at 70 applies only when nothing lower
        // matches.
        addSelection(rows, EnemyRole.CHARGER, ANY_KIT, "GROUND_SLAM", 0, 98, 0, 116, 10, 100);
        addSelection(rows, EnemyRole.CHARGER, EnemyAbilityKit.ShapeKit.CIRCLE.name(), "SLOW_FIELD", 0, 190, 0, 230, 20, 100);
        addSelection(rows, EnemyRole.CHARGER, EnemyAbilityKit.ShapeKit.CIRCLE.name(), "CIRCLE_SPORE", 0, 9999, 0, 9999, 30, 100);
        addSelection(rows, EnemyRole.CHARGER, EnemyAbilityKit.ShapeKit.SQUARE.name(), "GROUND_SLAM", 0, 130, 0, 155, 40, 100);
        addSelection(rows, EnemyRole.CHARGER, EnemyAbilityKit.ShapeKit.TRIANGLE.name(), "LUNGE", 86, 240, 86, 280, 50, 100);
        addSelection(rows, EnemyRole.CHARGER, EnemyAbilityKit.ShapeKit.PENTAGON.name(), "RAY", 145, 560, 145, 660, 60, 100);
        addSelection(rows, EnemyRole.CHARGER, ANY_KIT, "LUNGE", 86, 220, 86, 260, 70, 100);

        addSelection(rows, EnemyRole.BLOCKER, ANY_KIT, "GROUND_SLAM", 0, 92, 0, 108, 10, 100);
        addSelection(rows, EnemyRole.BLOCKER, EnemyAbilityKit.ShapeKit.CIRCLE.name(), "CIRCLE_RENEWAL_FIELD", 0, 240, 0, 285, 20, 100);
        addSelection(rows, EnemyRole.BLOCKER, EnemyAbilityKit.ShapeKit.TRIANGLE.name(), "TRIANGLE_HASTE_FIELD", 0, 280, 0, 330, 30, 100);
        addSelection(rows, EnemyRole.BLOCKER, EnemyAbilityKit.ShapeKit.SQUARE.name(), "SQUARE_BULWARK_FIELD", 0, 230, 0, 270, 40, 100);
        addSelection(rows, EnemyRole.BLOCKER, EnemyAbilityKit.ShapeKit.PENTAGON.name(), "NOVA", 0, 220, 0, 260, 50, 100);
        // A second, wider ANY GROUND_SLAM at priority 60 applies only when no lower-priority
        // blocker rule matches the distance.
        addSelection(rows, EnemyRole.BLOCKER, ANY_KIT, "GROUND_SLAM", 0, 128, 0, 150, 60, 100);
        return rows;
    }

    /**
     * Checks the file that balancePath selects at call time, which can differ from the one loaded
     * at class initialisation. A missing file is reported here, whereas loading silently uses the
     * defaults.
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
            // Parsing stops at the first exception, so at most one error is returned.
            return List.of(ex.getMessage());
        }
    }

    static List<String> validateRows(List<String[]> rows) {
        try {
            parseRows(rows);
            return List.of();
        } catch (Exception ex) {
            return List.of(ex.getMessage());
        }
    }

    static String skillName(int skill) {
        return EnemyActionId.skillName(skill);
    }

    /**
     * Any read or parse error falls back to the full default table rather than keeping the rows
     * parsed so far.
     */
    private static Balance loadBalance() {
        Path path = balancePath();
        if (!Files.exists(path)) {
            return parseRows(defaultRows());
        }
        try {
            return parseRows(Files.readAllLines(path, StandardCharsets.UTF_8));
        } catch (Exception ex) {
            return parseRows(defaultRows());
        }
    }

    private static Balance parseRows(List<String> lines) {
        List<String[]> rows = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i) == null ? "" : lines.get(i).trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // The -1 limit keeps trailing empty fields, so a line ending in a pipe still counts
            // its empty last column toward the 8 or 11 required.
            String[] parts = line.split("\\|", -1);
            if (parts.length != 8 && parts.length != 11) {
                // This message cites the 1-based file line, but the second pass numbers only the
                // kept rows, so its Row numbers skip comments and blank lines.
                throw new IllegalArgumentException(FILE_NAME + ":" + (i + 1) + " expected 8 or 11 fields but found " + parts.length);
            }
            rows.add(parts);
        }
        return parseRows(rows);
    }

    /**
     * Throws on the first bad row, so a Balance is returned only for a wholly valid table.
     * Eight-field SELECT rows default to priority row*10, weight 100 and enabled, so the fourth
     * data row gets priority 40.
     */
    private static Balance parseRows(Iterable<String[]> rows) {
        Balance balance = new Balance();
        Set<String> preferredKeys = new HashSet<>();
        int row = 0;
        for (String[] parts : rows) {
            row++;
            if (parts.length != 8 && parts.length != 11) {
                throw new IllegalArgumentException("Row " + row + " expected 8 or 11 fields");
            }
            String type = parts[0].trim();
            EnemyRole role = parseRole(parts[1], row);
            String kit = parseKit(parts[2], type, row);
            int skill = parseSkill(parts[3], row);

            if ("PREFERRED".equals(type)) {
                String key = role.name() + "|" + kit;
                // Each role and kit pair may appear only once as PREFERRED; a repeat is an error
                // rather than an override.
                if (!preferredKeys.add(key)) {
                    throw new IllegalArgumentException("Row " + row + " duplicates preferred " + key);
                }
                balance.setPreferred(role, kit, skill);
            } else if ("SELECT".equals(type)) {
                balance.selectionRules.add(new SelectionRule(
                        role,
                        kit,
                        skill,
                        parseRange(parts[4], "minNormal", row),
                        parseRange(parts[5], "maxNormal", row),
                        parseRange(parts[6], "minElite", row),
                        parseRange(parts[7], "maxElite", row),
                        parts.length > 8 ? parseNonNegativeInt(parts[8], "priority", row) : row * 10,
                        parts.length > 9 ? parseNonNegativeDouble(parts[9], "weight", row) : 100.0,
                        parts.length > 10 ? parseBoolean(parts[10], "enabled", row) : true));
            } else {
                throw new IllegalArgumentException("Row " + row + " has unknown row type " + type);
            }
        }
        return balance;
    }

    private static EnemyRole parseRole(String raw, int row) {
        try {
            return EnemyRole.valueOf(raw.trim());
        } catch (Exception ex) {
            throw new IllegalArgumentException("Row " + row + " has invalid role " + raw);
        }
    }

    private static String parseKit(String raw, String type, int row) {
        String kit = raw.trim();
        // ANY is accepted only in SELECT rows; PREFERRED rows must name a real shape kit, because
        // lookups use the kit's enum name.
        if ("SELECT".equals(type) && ANY_KIT.equals(kit)) {
            return kit;
        }
        try {
            EnemyAbilityKit.ShapeKit.valueOf(kit);
            return kit;
        } catch (Exception ex) {
            throw new IllegalArgumentException("Row " + row + " has invalid shape kit " + raw);
        }
    }

    private static int parseSkill(String raw, int row) {
        return EnemyActionId.parseSelectableSkill(raw, row);
    }

    private static double parseRange(String raw, String field, int row) {
        return parseNonNegativeDouble(raw, field, row);
    }

    /**
     * Unparseable text and negative values produce the same error message.
     */
    private static int parseNonNegativeInt(String raw, String field, int row) {
        try {
            int parsed = Integer.parseInt(raw.trim());
            if (parsed >= 0) {
                return parsed;
            }
        } catch (Exception ignored) {
        }
        throw new IllegalArgumentException("Row " + row + " " + field + " must be a non-negative integer");
    }

    /**
     * NaN also fails here, because it is not >= 0.
     */
    private static double parseNonNegativeDouble(String raw, String field, int row) {
        try {
            double parsed = Double.parseDouble(raw.trim());
            if (parsed >= 0) {
                return parsed;
            }
        } catch (Exception ignored) {
        }
        throw new IllegalArgumentException("Row " + row + " " + field + " must be a non-negative number");
    }

    /**
     * The match is case-insensitive; any other text is rejected rather than read as false.
     */
    private static boolean parseBoolean(String raw, String field, int row) {
        if ("true".equalsIgnoreCase(raw)) {
            return true;
        }
        if ("false".equalsIgnoreCase(raw)) {
            return false;
        }
        throw new IllegalArgumentException("Row " + row + " " + field + " must be true or false");
    }

    private static void addPreferred(List<String[]> rows, EnemyRole role, EnemyAbilityKit.ShapeKit kit, String skill) {
        // PREFERRED rows are padded with range, priority, weight and enabled fields that parseRows
        // ignores for this row type, so they keep the 11-field shape.
        rows.add(new String[] {"PREFERRED", role.name(), kit.name(), skill, "0", "0", "0", "0", "0", "100", "true"});
    }

    private static void addSelection(List<String[]> rows, EnemyRole role, String kit, String skill,
            double minNormal, double maxNormal, double minElite, double maxElite, int priority, double weight) {
        rows.add(new String[] {"SELECT", role.name(), kit, skill,
                String.valueOf(minNormal), String.valueOf(maxNormal),
                String.valueOf(minElite), String.valueOf(maxElite),
                String.valueOf(priority), String.valueOf(weight), "true"});
    }

    /**
     * Returns -1 for no matches, and the first rule when there is no random source, a single match
     * or zero total weight.
     */
    private static int chooseWeighted(List<SelectionRule> matches, Random rng) {
        if (matches.isEmpty()) {
            return -1;
        }
        if (rng == null || matches.size() == 1) {
            return matches.get(0).skill;
        }
        double total = 0.0;
        for (SelectionRule rule : matches) {
            total += Math.max(0.0, rule.weight);
        }
        if (total <= 0.0) {
            return matches.get(0).skill;
        }
        // Example: weights 100 and 300 give a total of 400. A roll of 0.5 becomes 200, drops to
        // 100 after the first rule and to -200 after the second, so the second rule is chosen.
        double roll = rng.nextDouble() * total;
        for (SelectionRule rule : matches) {
            roll -= Math.max(0.0, rule.weight);
            if (roll <= 0.0) {
                return rule.skill;
            }
        }
        // Covers floating-point rounding that can leave the roll slightly above zero after every
        // weight has been subtracted.
        return matches.get(matches.size() - 1).skill;
    }

    // Picks the most recently modified existing candidate file.
    private static Path balancePath() {
        Path selected = null;
        long newestModified = Long.MIN_VALUE;
        for (Path candidate : balancePathCandidates()) {
            try {
                if (!Files.exists(candidate)) {
                    continue;
                }
                long modified = Files.getLastModifiedTime(candidate).toMillis();
                // The comparison is strictly greater, so on equal timestamps the earlier candidate
                // wins; candidates whose timestamp cannot be read are skipped.
                if (modified > newestModified) {
                    newestModified = modified;
                    selected = candidate;
                }
            } catch (IOException ignored) {
            }
        }
        if (selected != null) {
            return selected;
        }
        // When no candidate exists, this path is returned and callers find it missing: loadBalance
        // uses the defaults and validateDataFile reports it.
        return Paths.get("outputs", "ShapeRPG", "data", FILE_NAME);
    }

    /**
     * The first four paths are relative to the working directory. The rest are resolved from where
     * the class was loaded, using a jar file's parent or the class directory itself, plus that
     * base's parent.
     */
    private static List<Path> balancePathCandidates() {
        List<Path> candidates = new ArrayList<>();
        candidates.add(Paths.get("data", FILE_NAME));
        candidates.add(Paths.get("outputs", "ShapeRPG", "data", FILE_NAME));
        candidates.add(Paths.get("..", "data", FILE_NAME));
        candidates.add(Paths.get("..", "..", "data", FILE_NAME));
        try {
            Path location = Paths.get(EnemyKitBalanceConfig.class.getProtectionDomain()
                    .getCodeSource().getLocation().toURI());
            Path base = Files.isRegularFile(location) ? location.getParent() : location;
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
     * Parsed table: preferred skills keyed by role and then by shape-kit name, plus SELECT rules
     * in row order, which selectSkill uses as its tie order.
     */
    private static final class Balance {
        private final Map<EnemyRole, Map<String, Integer>> preferred = new EnumMap<>(EnemyRole.class);
        private final List<SelectionRule> selectionRules = new ArrayList<>();

        void setPreferred(EnemyRole role, String kit, int skill) {
            preferred.computeIfAbsent(role, ignored -> new HashMap<>()).put(kit, skill);
        }

        Integer preferred(EnemyRole role, EnemyAbilityKit.ShapeKit kit) {
            Map<String, Integer> roleRules = preferred.get(role);
            // Returns null when the role has no PREFERRED rows or lacks this kit.
            return roleRules == null ? null : roleRules.get(kit.name());
        }
    }

    private static final class SelectionRule {
        private final EnemyRole role;
        private final String kit;
        private final int skill;
        private final double minNormal;
        private final double maxNormal;
        private final double minElite;
        private final double maxElite;
        private final int priority;
        private final double weight;
        private final boolean enabled;

        SelectionRule(EnemyRole role, String kit, int skill,
                double minNormal, double maxNormal, double minElite, double maxElite,
                int priority, double weight, boolean enabled) {
            this.role = role;
            this.kit = kit;
            this.skill = skill;
            this.minNormal = minNormal;
            this.maxNormal = maxNormal;
            this.minElite = minElite;
            this.maxElite = maxElite;
            this.priority = priority;
            this.weight = weight;
            this.enabled = enabled;
        }

        /**
         * The distance bounds are inclusive at both ends, and the elite or normal band is chosen
         * by the enemy's elite flag.
         */
        boolean matches(EnemyRole role, EnemyAbilityKit.ShapeKit esk, boolean elite, double dist) {
            if (!matchesProfile(role, esk, elite)) {
                return false;
            }
            double min = elite ? minElite : minNormal;
            double max = elite ? maxElite : maxNormal;
            return dist >= min && dist <= max;
        }

        boolean matchesProfile(EnemyRole role, EnemyAbilityKit.ShapeKit esk, boolean elite) {
            // Disabled rules, zero-weight rules and rules for other roles are never matched, so
            // they never reach chooseWeighted.
            if (!enabled || weight <= 0.0 || this.role != role) {
                return false;
            }
            if (!ANY_KIT.equals(kit) && !this.kit.equals(esk.name())) {
                return false;
            }
            double min = elite ? minElite : minNormal;
            double max = elite ? maxElite : maxNormal;
            // An inverted band, such as min 100 and max 50, turns the rule off for that tier,
            // which lets one row apply only to elites or only to normal enemies.
            return max >= min;
        }
    }
}
