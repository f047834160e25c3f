/*
 * Loads per-skill enemy tuning (ranges, cooldowns, windups, telegraph shape and size, damage
 * multiplier) once, when the class initializes, from a pipe-separated text file. If the file is
 * absent or any row fails, the built-in defaults are used instead. Each row reads
 * scope|skill|field|value and overrides one field on a copy of the defaults, so a file needs only
 * the values it changes. The file is picked from several candidate paths, and the most recently
 * modified one is used. defaultRows exports the defaults in the same row shape, and the two
 * validate methods report the first error as a single message without changing the loaded balance.
 */
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

final class EnemySkillBalanceConfig {
  static final String FILE_NAME = "enemy_skill_balance.txt";

  /**
   * Filled once during class initialization and never reloaded, so edits to the file take effect
   * only in a new run. Any failure while loading falls back to defaults silently.
   */
  private static final Balance BALANCE = loadBalance();

  private EnemySkillBalanceConfig() {}

  /**
   * A skill id absent from the balance is not rejected: Balance.skill creates, caches and returns
   * a SkillTuning that holds only its field initializer values.
   */
  static SkillTuning skill(int skill) {
    return BALANCE.skill(skill);
  }

  /**
   * Emits 19 rows per skill, one for each field that apply accepts, in the order defaultBalance
   * registered the skills; with the 17 defaults that is 323 rows. Values go through
   * String.valueOf, so doubles appear as "120.0" and booleans as "true", and both forms parse
   * back.
   */
  static List<String[]> defaultRows() {
    List<String[]> rows = new ArrayList<String[]>();
    Balance defaults = defaultBalance();
    for (int skill : defaults.skillOrder) {
      SkillTuning tuning = defaults.skill(skill);
      String skillName = EnemyActionId.skillName(skill);
      rows.add(row("SKILL", skillName, "minRange", tuning.minRange));
      rows.add(row("SKILL", skillName, "maxRangeNormal", tuning.maxRangeNormal));
      rows.add(row("SKILL", skillName, "maxRangeElite", tuning.maxRangeElite));
      rows.add(row("SKILL", skillName, "lineOfSightRequired", tuning.lineOfSightRequired));
      rows.add(row("SKILL", skillName, "cooldownBaseNormal", tuning.cooldownBaseNormal));
      rows.add(row("SKILL", skillName, "cooldownRandomNormal", tuning.cooldownRandomNormal));
      rows.add(row("SKILL", skillName, "cooldownBaseElite", tuning.cooldownBaseElite));
      rows.add(row("SKILL", skillName, "cooldownRandomElite", tuning.cooldownRandomElite));
      rows.add(row("SKILL", skillName, "windupNormal", tuning.windupNormal));
      rows.add(row("SKILL", skillName, "windupElite", tuning.windupElite));
      rows.add(row("SKILL", skillName, "telegraphType", tuning.telegraphType.name()));
      rows.add(row("SKILL", skillName, "widthNormal", tuning.widthNormal));
      rows.add(row("SKILL", skillName, "widthElite", tuning.widthElite));
      rows.add(row("SKILL", skillName, "lengthNormal", tuning.lengthNormal));
      rows.add(row("SKILL", skillName, "lengthElite", tuning.lengthElite));
      rows.add(row("SKILL", skillName, "radiusNormal", tuning.radiusNormal));
      rows.add(row("SKILL", skillName, "radiusElite", tuning.radiusElite));
      rows.add(row("SKILL", skillName, "targetClamp", tuning.targetClamp));
      rows.add(row("SKILL", skillName, "damageMultiplier", tuning.damageMultiplier));
    }
    return rows;
  }

  /**
   * Resolves the path again through balancePath, so it checks whichever candidate is newest now,
   * which may differ from the file loaded at startup. Returns an empty list when the file is
   * valid.
   */
  static List<String> validateDataFile() {
    Path path = balancePath();
    if (!Files.exists(path)) return List.of(FILE_NAME + " was not found");
    try {
      parseRows(Files.readAllLines(path, StandardCharsets.UTF_8));
      return List.of();
    } catch (Exception ex) {
      return List.of(ex.getMessage());
    }
  }

  /**
   * Rows given here skip the blank and '#' filtering done for file lines, so every array must be a
   * real four-field row.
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
   * A single bad row discards the whole file: the result is the full default set, not the defaults
   * plus the rows that parsed.
   */
  private static Balance loadBalance() {
    Path path = balancePath();
    if (!Files.exists(path)) return defaultBalance();
    try {
      return parseRows(Files.readAllLines(path, StandardCharsets.UTF_8));
    } catch (Exception ignored) {
      return defaultBalance();
    }
  }

  /**
   * Blank lines and lines starting with '#' are skipped after trimming. Errors here give the
   * 1-based file line, while the Iterable overload counts only the rows that survived the filter.
   * The split limit of -1 keeps trailing empty fields, so "SKILL|BOLT|minRange|" has 4 fields and
   * fails on its value. "SKILL|BOLT|minRange" has 3 fields and fails here, as does any value
   * containing '|'.
   */
  private static Balance parseRows(List<String> lines) {
    List<String[]> rows = new ArrayList<String[]>();
    for (int i = 0; i < lines.size(); i++) {
      String line = lines.get(i) == null ? "" : lines.get(i).trim();
      if (line.isEmpty() || line.startsWith("#")) continue;
      String[] fields = line.split("\\|", -1);
      if (fields.length != 4) {
        throw new IllegalArgumentException(FILE_NAME + ":" + (i + 1) + " expected 4 fields but found " + fields.length);
      }
      rows.add(fields);
    }
    return parseRows(rows);
  }

  /**
   * Starts from a fresh default balance so each row overrides just one field. Scope must equal
   * "SKILL" exactly after trimming, and field names match case-sensitively in apply.
   */
  private static Balance parseRows(Iterable<String[]> rows) {
    Balance loaded = defaultBalance();
    Set<String> seen = new HashSet<String>();
    int rowNumber = 0;
    for (String[] fields : rows) {
      rowNumber++;
      if (fields.length != 4) throw new IllegalArgumentException("Row " + rowNumber + " expected 4 fields");
      String scope = fields[0].trim();
      if (!"SKILL".equals(scope)) throw new IllegalArgumentException("Row " + rowNumber + " has unknown scope " + scope);
      int key = parseSkill(fields[1], rowNumber);
      String field = fields[2].trim();
      String value = fields[3].trim();
      // The duplicate key uses the parsed numeric skill id, for example "0|minRange". Any two
      // spellings that parseSkill maps to the same id therefore still collide. The check runs
      // before apply, so a duplicate is rejected even when both values are valid.
      if (!seen.add(key + "|" + field)) {
        throw new IllegalArgumentException("Row " + rowNumber + " duplicates " + fields[1] + "|" + field);
      }
      apply(loaded.skill(key), field, value, rowNumber);
    }
    return loaded;
  }

  /**
   * The cooldownRandom fields must be positive, not just non-negative, because they become the
   * exclusive bound of Random.nextInt in SkillTuning.cooldown. An unrecognized field name fails
   * the whole parse rather than being ignored.
   */
  private static void apply(SkillTuning skill, String field, String value, int rowNumber) {
    switch (field) {
      case "minRange" -> skill.minRange = parseNonNegativeDouble(value, field, rowNumber);
      case "maxRangeNormal" -> skill.maxRangeNormal = parseNonNegativeDouble(value, field, rowNumber);
      case "maxRangeElite" -> skill.maxRangeElite = parseNonNegativeDouble(value, field, rowNumber);
      case "lineOfSightRequired" -> skill.lineOfSightRequired = parseBoolean(value, field, rowNumber);
      case "cooldownBaseNormal" -> skill.cooldownBaseNormal = parseNonNegativeInt(value, field, rowNumber);
      case "cooldownRandomNormal" -> skill.cooldownRandomNormal = parsePositiveInt(value, field, rowNumber);
      case "cooldownBaseElite" -> skill.cooldownBaseElite = parseNonNegativeInt(value, field, rowNumber);
      case "cooldownRandomElite" -> skill.cooldownRandomElite = parsePositiveInt(value, field, rowNumber);
      case "windupNormal" -> skill.windupNormal = parseNonNegativeInt(value, field, rowNumber);
      case "windupElite" -> skill.windupElite = parseNonNegativeInt(value, field, rowNumber);
      case "telegraphType" -> skill.telegraphType = parseTelegraphType(value, rowNumber);
      case "widthNormal" -> skill.widthNormal = parseNonNegativeInt(value, field, rowNumber);
      case "widthElite" -> skill.widthElite = parseNonNegativeInt(value, field, rowNumber);
      case "lengthNormal" -> skill.lengthNormal = parseNonNegativeInt(value, field, rowNumber);
      case "lengthElite" -> skill.lengthElite = parseNonNegativeInt(value, field, rowNumber);
      case "radiusNormal" -> skill.radiusNormal = parseNonNegativeInt(value, field, rowNumber);
      case "radiusElite" -> skill.radiusElite = parseNonNegativeInt(value, field, rowNumber);
      case "targetClamp" -> skill.targetClamp = parseNonNegativeDouble(value, field, rowNumber);
      case "damageMultiplier" -> skill.damageMultiplier = parseNonNegativeDouble(value, field, rowNumber);
      default -> throw new IllegalArgumentException("Row " + rowNumber + " has unknown enemy skill key " + field);
    }
  }

  /**
   * Returns a new instance on every call, so parseRows can mutate its copy freely. The call order
   * here fixes skillOrder and hence the row order of defaultRows.
   */
  private static Balance defaultBalance() {
    Balance balance = new Balance();
    add(balance, EnemySkillService.BOLT, 120, 560, 560, true, 145, 80, 95, 60, 30, 38,
      BossTelegraphType.LINE, 36, 44, 560, 560, 0, 0, 0.0, 0.75);
    add(balance, EnemySkillService.VOLLEY, 120, 560, 560, true, 145, 80, 95, 60, 30, 38,
      BossTelegraphType.LINE, 60, 84, 560, 560, 0, 0, 0.0, 0.54);
    add(balance, EnemySkillService.NOVA, 0, 210, 260, false, 185, 80, 135, 60, 30, 38,
      BossTelegraphType.CIRCLE, 0, 0, 0, 0, 78, 96, 0.0, 0.88);
    add(balance, EnemySkillService.SLOW_FIELD, 0, 245, 290, false, 300, 150, 220, 110, 30, 38,
      BossTelegraphType.RING, 0, 0, 0, 0, 72, 92, 260.0, 0.30);
    add(balance, EnemySkillService.LUNGE, 86, 220, 260, true, 181, 80, 115, 60, 28, 24,
      BossTelegraphType.LINE, 46, 56, 170, 210, 0, 0, 0.0, 0.82);
    add(balance, EnemySkillService.GROUND_SLAM, 0, 128, 150, false, 191, 80, 123, 60, 38, 32,
      BossTelegraphType.RING, 0, 0, 0, 0, 82, 104, 0.0, 0.72);
    add(balance, EnemySkillService.RAY, 150, 660, 760, false, 221, 80, 147, 60, 54, 46,
      BossTelegraphType.RAY, 44, 58, 660, 760, 0, 0, 0.0, 1.05);
    add(balance, EnemySkillService.SQUARE_BULWARK_FIELD, 0, 245, 290, false, 179, 80, 190, 70, 34, 30,
      BossTelegraphType.RING, 0, 0, 0, 0, 96, 122, 0.0, 0.0);
    add(balance, EnemySkillService.SQUARE_AFTERSHOCK_FIELD, 0, 245, 290, false, 187, 80, 172, 70, 40, 34,
      BossTelegraphType.RING, 0, 0, 0, 0, 92, 118, 0.0, 0.34);
    add(balance, EnemySkillService.CIRCLE_SPORE, 105, 580, 650, true, 145, 80, 95, 60, 30, 26,
      BossTelegraphType.LINE, 44, 54, 520, 520, 0, 0, 0.0, 0.40);
    add(balance, EnemySkillService.CIRCLE_RENEWAL_FIELD, 0, 245, 290, false, 179, 80, 190, 70, 34, 30,
      BossTelegraphType.RING, 0, 0, 0, 0, 106, 132, 0.0, 0.0);
    add(balance, EnemySkillService.TRIANGLE_NEEDLE, 105, 580, 650, true, 145, 80, 95, 60, 30, 26,
      BossTelegraphType.LINE, 28, 34, 620, 620, 0, 0, 0.0, 0.50);
    add(balance, EnemySkillService.TRIANGLE_HASTE_FIELD, 0, 245, 290, false, 179, 80, 176, 70, 34, 30,
      BossTelegraphType.RING, 0, 0, 0, 0, 116, 146, 0.0, 0.0);
    add(balance, EnemySkillService.BULWARK_SEED, 70, 390, 440, false, 245, 70, 180, 55, 42, 34,
      BossTelegraphType.CIRCLE, 0, 0, 0, 0, 46, 58, 210.0, 0.0);
    add(balance, EnemySkillService.MENDING_NODE, 0, 390, 440, false, 280, 70, 205, 55, 46, 38,
      BossTelegraphType.CIRCLE, 0, 0, 0, 0, 54, 68, 180.0, 0.0);
    add(balance, EnemySkillService.VECTOR_GATE, 80, 460, 520, false, 230, 70, 165, 55, 38, 32,
      BossTelegraphType.LINE, 72, 90, 180, 220, 0, 0, 230.0, 0.0);
    add(balance, EnemySkillService.FRACTURE_MINE, 100, 520, 600, true, 250, 80, 180, 60, 44, 36,
      BossTelegraphType.CIRCLE, 0, 0, 0, 0, 46, 58, 260.0, 0.38);
    return balance;
  }

  /**
   * The arguments are positional and several neighbours share a type. For example, BOLT passes 145
   * then 80 as cooldownBaseNormal and cooldownRandomNormal, so swapping two ints still compiles
   * but changes the tuning.
   */
  private static void add(Balance balance, int skill, double minRange, double maxNormal, double maxElite,
      boolean lineOfSight, int cooldownNormal, int cooldownRandomNormal, int cooldownElite,
      int cooldownRandomElite, int windupNormal, int windupElite, BossTelegraphType type,
      int widthNormal, int widthElite, int lengthNormal, int lengthElite, int radiusNormal,
      int radiusElite, double targetClamp, double damageMultiplier) {
    SkillTuning skillBalance = balance.skill(skill);
    skillBalance.minRange = minRange;
    skillBalance.maxRangeNormal = maxNormal;
    skillBalance.maxRangeElite = maxElite;
    skillBalance.lineOfSightRequired = lineOfSight;
    skillBalance.cooldownBaseNormal = cooldownNormal;
    skillBalance.cooldownRandomNormal = cooldownRandomNormal;
    skillBalance.cooldownBaseElite = cooldownElite;
    skillBalance.cooldownRandomElite = cooldownRandomElite;
    skillBalance.windupNormal = windupNormal;
    skillBalance.windupElite = windupElite;
    skillBalance.telegraphType = type;
    skillBalance.widthNormal = widthNormal;
    skillBalance.widthElite = widthElite;
    skillBalance.lengthNormal = lengthNormal;
    skillBalance.lengthElite = lengthElite;
    skillBalance.radiusNormal = radiusNormal;
    skillBalance.radiusElite = radiusElite;
    skillBalance.targetClamp = targetClamp;
    skillBalance.damageMultiplier = damageMultiplier;
  }

  /**
   * Any exception from the skill parser propagates out of parseRows unchanged.
   */
  private static int parseSkill(String raw, int rowNumber) {
    return EnemyActionId.parseSelectableSkill(raw, rowNumber);
  }

  /**
   * Enum valueOf is case-sensitive, so only the exact constant name, such as "RING", is accepted;
   * a miss is rethrown with the row number.
   */
  private static BossTelegraphType parseTelegraphType(String raw, int rowNumber) {
    try {
      return BossTelegraphType.valueOf(raw.trim());
    } catch (Exception ex) {
      throw new IllegalArgumentException("Row " + rowNumber + " has invalid telegraph type " + raw);
    }
  }

  /**
   * Case-insensitive, so "TRUE" works, but "1", "yes" or an empty value is rejected.
   */
  private static boolean parseBoolean(String raw, String field, int rowNumber) {
    if ("true".equalsIgnoreCase(raw)) return true;
    if ("false".equalsIgnoreCase(raw)) return false;
    throw new IllegalArgumentException("Row " + rowNumber + " " + field + " must be true or false");
  }

  /**
   * A malformed number and a negative one end at the same message: "1.5" and "-3" both fail, while
   * "0" passes.
   */
  private static int parseNonNegativeInt(String raw, String field, int rowNumber) {
    try {
      int value = Integer.parseInt(raw.trim());
      if (value >= 0) return value;
    } catch (Exception ignored) {
    }
    throw new IllegalArgumentException("Row " + rowNumber + " " + field + " must be a non-negative integer");
  }

  /**
   * "0" passes the non-negative check and is then rejected with the positive-integer message.
   */
  private static int parsePositiveInt(String raw, String field, int rowNumber) {
    int value = parseNonNegativeInt(raw, field, rowNumber);
    if (value > 0) return value;
    throw new IllegalArgumentException("Row " + rowNumber + " " + field + " must be a positive integer");
  }

  /**
   * Double.parseDouble accepts "NaN", but NaN >= 0.0 is false, so it falls through to the error.
   */
  private static double parseNonNegativeDouble(String raw, String field, int rowNumber) {
    try {
      double value = Double.parseDouble(raw.trim());
      if (value >= 0.0) return value;
    } catch (Exception ignored) {
    }
    throw new IllegalArgumentException("Row " + rowNumber + " " + field + " must be a non-negative number");
  }

  /**
   * Used only by defaultRows to build the same four-field shape that parseRows reads back.
   */
  private static String[] row(String scope, String key, String field, Object value) {
    return new String[] {scope, key, field, String.valueOf(value)};
  }

  // The most recently modified existing candidate wins.
  private static Path balancePath() {
    // If two candidates have the same timestamp, the strict comparison keeps the one listed first.
    // A candidate whose timestamp cannot be read is skipped. If none exist, the outputs path is
    // returned anyway, so callers' Files.exists check fails and defaults or "was not found"
    // result.
    Path newest = null;
    long newestTime = Long.MIN_VALUE;
    for (Path candidate : balancePathCandidates()) {
      try {
        if (!Files.exists(candidate)) continue;
        long time = Files.getLastModifiedTime(candidate).toMillis();
        if (time > newestTime) {
          newestTime = time;
          newest = candidate;
        }
      } catch (IOException ignored) {
      }
    }
    return newest != null ? newest : Paths.get("outputs", "ShapeRPG", "data", FILE_NAME);
  }

  /**
   * The four paths relative to the working directory come first. Two more come from where this
   * class was loaded: a jar file's directory or the classes directory itself, plus its parent. If
   * the code source cannot be turned into a file path, those two are silently left out.
   */
  private static List<Path> balancePathCandidates() {
    List<Path> candidates = new ArrayList<Path>();
    candidates.add(Paths.get("data", FILE_NAME));
    candidates.add(Paths.get("outputs", "ShapeRPG", "data", FILE_NAME));
    candidates.add(Paths.get("..", "data", FILE_NAME));
    candidates.add(Paths.get("..", "..", "data", FILE_NAME));
    try {
      Path codePath = Paths.get(EnemySkillBalanceConfig.class.getProtectionDomain()
        .getCodeSource().getLocation().toURI());
      // A jar is a regular file, so its containing directory is the base; a classes directory is
      // used as is.
      Path base = Files.isRegularFile(codePath) ? codePath.getParent() : codePath;
      if (base != null) {
        candidates.add(base.resolve("data").resolve(FILE_NAME));
        Path parent = base.getParent();
        if (parent != null) candidates.add(parent.resolve("data").resolve(FILE_NAME));
      }
    } catch (Exception ignored) {
    }
    return candidates;
  }

  /**
   * Pairs the lookup map with a list that records the order in which skills were first requested.
   */
  private static final class Balance {
    private final Map<Integer, SkillTuning> skills = new HashMap<Integer, SkillTuning>();
    private final List<Integer> skillOrder = new ArrayList<Integer>();

    SkillTuning skill(int key) {
      // The containsKey check keeps each id in skillOrder once, and adding before computeIfAbsent
      // records the first request.
      if (!skills.containsKey(key)) skillOrder.add(key);
      return skills.computeIfAbsent(key, ignored -> new SkillTuning());
    }
  }

  /**
   * The field initializers form the baseline for any skill that has no add call: a line telegraph
   * reaching 560 with minimum range 0, zero radius and zero target clamp.
   */
  static final class SkillTuning {
    double minRange;
    double maxRangeNormal = 560;
    double maxRangeElite = 560;
    boolean lineOfSightRequired = true;
    int cooldownBaseNormal = 145;
    int cooldownRandomNormal = 80;
    int cooldownBaseElite = 95;
    int cooldownRandomElite = 60;
    int windupNormal = 30;
    int windupElite = 38;
    BossTelegraphType telegraphType = BossTelegraphType.LINE;
    int widthNormal = 36;
    int widthElite = 44;
    int lengthNormal = 560;
    int lengthElite = 560;
    int radiusNormal;
    int radiusElite;
    double targetClamp;
    double damageMultiplier = 0.75;

    /**
     * Both ends are inclusive: for NOVA's default normal range of 0 to 210, distance 210 is usable
     * and 210.5 is not.
     */
    boolean canUse(boolean elite, double distance) {
      return distance >= minRange && distance <= (elite ? maxRangeElite : maxRangeNormal);
    }

    /**
     * nextInt(bound) yields 0 to bound-1, so the default BOLT cooldown is 145 to 224 for normal
     * enemies and 95 to 154 for elites. Math.max keeps the bound at least 1 if a zero is ever
     * stored, in which case the random part is always 0.
     */
    int cooldown(boolean elite, Random random) {
      return elite
        ? cooldownBaseElite + random.nextInt(Math.max(1, cooldownRandomElite))
        : cooldownBaseNormal + random.nextInt(Math.max(1, cooldownRandomNormal));
    }

    int windup(boolean elite) {
      return elite ? windupElite : windupNormal;
    }

    /**
     * In every default entry, width and length are zero for CIRCLE and RING skills and radius is
     * zero for LINE and RAY skills, so the dimension a shape does not use reads 0.
     */
    int width(boolean elite) {
      return elite ? widthElite : widthNormal;
    }

    int length(boolean elite) {
      return elite ? lengthElite : lengthNormal;
    }

    int radius(boolean elite) {
      return elite ? radiusElite : radiusNormal;
    }
  }
}
