/*
 * Loads per-shape active skill tuning once, at class initialization, from a pipe-separated text
 * file. If the file is missing or any row fails to parse, built-in defaults are used instead. Each
 * data row holds a shape, an action (an enum name, an alias, or a slot number), a key and a value.
 * Parsing starts from the defaults and overrides single fields, rejecting duplicate rows and
 * out-of-range values. Static accessors turn a shape's slot into an action id and return its
 * mutable tuning. rowsFor writes a balance back out as rows, and the validate methods report the
 * first parse error as a single message.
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
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class ActiveSkillBalanceConfig {
  static final String FILE_NAME = "active_skill_balance.txt";
  /**
   * Computed once when the class initializes, so edits to the file after that are not seen by the
   * accessors.
   */
  private static final Balance BALANCE = loadBalance();

  private ActiveSkillBalanceConfig() {}

  static ActiveSkillId actionIdForSlot(ShapeChoice shape, int slot) {
    return BALANCE.actionIdForSlot(shape, slot);
  }

  /**
   * Resolves the slot through the loadout first, so a slot remapped by a defaultSlot row returns
   * the remapped skill's tuning.
   */
  static SkillTuning skill(ShapeChoice shape, int slot) {
    ActiveSkillId id = actionIdForSlot(shape, slot);
    return BALANCE.skill(shape, id);
  }

  static SkillTuning skill(ActiveSkillId id) {
    return BALANCE.skill(id.shape, id);
  }

  /**
   * Tuning is keyed by the shape passed in, not by id.shape, so a mismatched pair reads a
   * separate, lazily created entry.
   */
  static SkillTuning skill(ShapeChoice shape, ActiveSkillId id) {
    return BALANCE.skill(shape, id);
  }

  static List<String[]> defaultRows() {
    return rowsFor(defaultBalance());
  }

  /**
   * Throws on invalid rows. Otherwise re-emits every key for every id: missing keys are filled
   * from defaults, aliases and slot numbers become canonical names, and damageMultiplier comes
   * back as scalarValue.
   */
  static List<String[]> normalizedRows(List<String[]> rows) {
    return rowsFor(parseRows(rows));
  }

  private static List<String[]> rowsFor(Balance balance) {
    List<String[]> rows = new ArrayList<>();
    for (ActiveSkillId id : ActiveSkillId.values()) {
      SkillTuning skill = balance.skill(id.shape, id);
      rows.add(row(id.shape, id, "defaultSlot", skill.defaultSlot));
      rows.add(row(id.shape, id, "colorCost", skill.colorCost));
      rows.add(row(id.shape, id, "cooldownFrames", skill.cooldownFrames));
      rows.add(row(id.shape, id, "scalarValue", skill.scalarValue));
      rows.add(row(id.shape, id, "unlockLevel", skill.unlockLevel));
      rows.add(row(id.shape, id, "cooldownReductionCap", skill.cooldownReductionCap));
      rows.add(row(id.shape, id, "cooldownFloor", skill.cooldownFloor));
      rows.add(row(id.shape, id, "chargeFrames", skill.chargeFrames));
      rows.add(row(id.shape, id, "minimumChargeDamage", skill.minimumChargeDamage));
      rows.add(row(id.shape, id, "minimumChargeRatio", skill.minimumChargeRatio));
      rows.add(row(id.shape, id, "chargeDamageExponent", skill.chargeDamageExponent));
      // GRADIENT is the field default, so it is left out; with the built-in defaults only
      // SQUARE_KINETIC_VERDICT gets this row.
      if (skill.chargePresentation != ChargePresentation.GRADIENT) {
        rows.add(row(id.shape, id, "chargePresentation", skill.chargePresentation));
      }
    }
    return rows;
  }

  /**
   * Six ids per shape, with default slots 0 to 5; defaultForSlot depends on each shape/slot pair
   * being unique.
   */
  enum ActiveSkillId {
    SQUARE_BLOCK_RAM(ShapeChoice.SQUARE, 0),
    SQUARE_ANCHOR_BASTION(ShapeChoice.SQUARE, 1),
    SQUARE_PILLAR_VOLLEY(ShapeChoice.SQUARE, 2),
    SQUARE_IRON_REPRISAL(ShapeChoice.SQUARE, 3),
    SQUARE_KINETIC_VERDICT(ShapeChoice.SQUARE, 4),
    SQUARE_NO_EXIT(ShapeChoice.SQUARE, 5),
    CIRCLE_RIPPLE_PUSH(ShapeChoice.CIRCLE, 0),
    CIRCLE_VIRAL_GYRE(ShapeChoice.CIRCLE, 1),
    CIRCLE_CONTAGION_BLOOM(ShapeChoice.CIRCLE, 2),
    CIRCLE_VIRAL_RESERVOIR(ShapeChoice.CIRCLE, 3),
    CIRCLE_PATIENT_ZERO(ShapeChoice.CIRCLE, 4),
    CIRCLE_COMMON_ORGANISM(ShapeChoice.CIRCLE, 5),
    TRIANGLE_APEX_DART(ShapeChoice.TRIANGLE, 0),
    TRIANGLE_PRISMATIC_LANCE(ShapeChoice.TRIANGLE, 1),
    TRIANGLE_RIFT_SENTINEL(ShapeChoice.TRIANGLE, 2),
    TRIANGLE_VOID_CONSTELLATION(ShapeChoice.TRIANGLE, 3),
    TRIANGLE_REFRACTION_RAIL(ShapeChoice.TRIANGLE, 4),
    TRIANGLE_CONSTELLATION_ROUTING(ShapeChoice.TRIANGLE, 5);

    final ShapeChoice shape;
    final int defaultSlot;

    ActiveSkillId(ShapeChoice shape, int defaultSlot) {
      this.shape = shape;
      this.defaultSlot = defaultSlot;
    }

    /**
     * Linear scan over all values; any slot outside 0 to 5 throws, for example an actionIdForSlot
     * call with slot 6.
     */
    static ActiveSkillId defaultForSlot(ShapeChoice shape, int slot) {
      for (ActiveSkillId id : values()) {
        if (id.shape == shape && id.defaultSlot == slot) return id;
      }
      throw new IllegalArgumentException("No default active skill for " + shape + " slot " + slot);
    }

    /**
     * The wrong-shape error already starts with "Row ", so it is rethrown unchanged; any other
     * failure, such as an unknown name from valueOf, becomes the generic invalid-id message. For
     * example, CIRCLE_RIPPLE_PUSH under SQUARE reports that it does not belong to SQUARE.
     */
    static ActiveSkillId parse(String value, ShapeChoice expectedShape, int row) {
      try {
        ActiveSkillId id = fromPersistentId(value);
        if (id.shape != expectedShape) {
          throw new IllegalArgumentException("Row " + row + " action " + value
              + " does not belong to " + expectedShape);
        }
        return id;
      } catch (IllegalArgumentException e) {
        if (e.getMessage() != null && e.getMessage().startsWith("Row ")) throw e;
        throw new IllegalArgumentException("Row " + row
            + " has invalid active skill action id " + value);
      }
    }

    /**
     * Trims the input and maps the listed alias names onto existing constants; every other name is
     * returned trimmed and unchanged.
     */
    static String canonicalId(String value) {
      String trimmed = value.trim();
      switch (trimmed) {
        case "TRIANGLE_RIFT_APEX":
        case "TRIANGLE_BLOOD_MARK":
          return "TRIANGLE_RIFT_SENTINEL";
        case "TRIANGLE_REFRACTION_LATTICE":
          return "TRIANGLE_PRISMATIC_LANCE";
        case "TRIANGLE_TRANSVERSAL":
          return "TRIANGLE_REFRACTION_RAIL";
        default:
          return trimmed;
      }
    }

    static ActiveSkillId fromPersistentId(String value) {
      return ActiveSkillId.valueOf(canonicalId(value));
    }
  }

  /**
   * Returns an empty list on success, or a single message for a missing file or the first error,
   * so callers can show it without catching.
   */
  static List<String> validateDataFile() {
    Path path = balancePath(FILE_NAME);
    if (!Files.exists(path)) return List.of(FILE_NAME + " was not found");
    try {
      parseRows(Files.readAllLines(path, StandardCharsets.UTF_8));
      return List.of();
    } catch (Exception e) {
      return List.of(e.getMessage());
    }
  }

  static List<String> validateRows(List<String[]> rows) {
    try {
      parseRows(rows);
      return List.of();
    } catch (Exception e) {
      return List.of(e.getMessage());
    }
  }

  /**
   * Any exception, including read errors, discards the whole file, so one bad row reverts every
   * skill to defaults.
   */
  private static Balance loadBalance() {
    Path path = balancePath(FILE_NAME);
    if (!Files.exists(path)) return defaultBalance();
    try {
      return parseRows(Files.readAllLines(path, StandardCharsets.UTF_8));
    } catch (Exception e) {
      return defaultBalance();
    }
  }

  /**
   * Blank lines and lines starting with # are skipped. The -1 split limit keeps trailing empty
   * fields, so "a|b|c|" has 4 fields while "a|b|c" fails. This stage reports 1-based file line
   * numbers.
   */
  private static Balance parseRows(List<String> lines) {
    List<String[]> raw = new ArrayList<>();
    for (int i = 0; i < lines.size(); i++) {
      String trimmed = lines.get(i) == null ? "" : lines.get(i).trim();
      if (trimmed.isEmpty() || trimmed.startsWith("#")) continue;
      String[] fields = trimmed.split("\\|", -1);
      if (fields.length != 4) {
        throw new IllegalArgumentException(FILE_NAME + ":" + (i + 1)
            + " expected 4 fields but found " + fields.length);
      }
      raw.add(fields);
    }
    return parseRows(raw);
  }

  /**
   * row counts only the rows given here, so after comment lines are skipped it can differ from the
   * file line. The duplicate key uses canonical names, so an alias and its target, or a slot
   * number and its default id, collide.
   */
  private static Balance parseRows(Iterable<String[]> source) {
    Balance balance = defaultBalance();
    Set<String> seen = new HashSet<>();
    int row = 0;
    for (String[] fields : source) {
      row++;
      if (fields.length != 4) {
        throw new IllegalArgumentException("Row " + row + " expected 4 fields");
      }
      ShapeChoice shape = parseShape(fields[0], row);
      ActiveSkillId id = parseActionId(fields[1], shape, row);
      String key = fields[2].trim();
      String value = fields[3].trim();
      String duplicateKey = shape.name() + "|" + id.name() + "|" + key;
      if (!seen.add(duplicateKey)) {
        throw new IllegalArgumentException("Row " + row + " duplicates " + duplicateKey);
      }
      apply(balance, id, key, value, row);
    }
    return balance;
  }

  private static ActiveSkillId parseActionId(
      String value, ShapeChoice shape, int row) {
    String trimmed = value.trim();
    // An all-digit action is a default slot index resolved through the enum, not through the
    // current loadout, so it names the same skill even after a defaultSlot remap.
    if (trimmed.matches("\\d+")) {
      return ActiveSkillId.defaultForSlot(shape, parseSlot(trimmed, row));
    }
    return ActiveSkillId.parse(trimmed, shape, row);
  }

  /**
   * Rows are applied in order onto one shared balance. A defaultSlot row also overwrites that slot
   * in the loadout; the skill's old slot keeps its previous mapping. For example, SQUARE_NO_EXIT
   * with defaultSlot 0 makes slot 0 resolve to it while slot 5 still does too.
   */
  private static void apply(Balance balance, ActiveSkillId id, String key, String value, int row) {
    SkillTuning skill = balance.skill(id.shape, id);
    switch (key) {
      case "defaultSlot":
        int slot = parseSlot(value, row);
        skill.defaultSlot = slot;
        balance.mapSlot(id.shape, slot, id);
        break;
      case "colorCost":
        skill.colorCost = parseNonNegativeDouble(value, key, row);
        break;
      case "cooldownFrames":
        skill.cooldownFrames = parseNonNegativeInt(value, key, row);
        break;
      case "scalarValue":
      // damageMultiplier writes the same field as scalarValue; as separate keys both may appear,
      // and the later row wins.
      case "damageMultiplier":
        skill.scalarValue = parseNonNegativeDouble(value, key, row);
        break;
      case "unlockLevel":
        skill.unlockLevel = parsePositiveInt(value, key, row);
        break;
      case "cooldownReductionCap":
        skill.cooldownReductionCap = parseUnitDouble(value, key, row);
        break;
      case "cooldownFloor":
        skill.cooldownFloor = parseNonNegativeInt(value, key, row);
        break;
      case "chargeFrames":
        skill.chargeFrames = parseNonNegativeInt(value, key, row);
        break;
      case "minimumChargeDamage":
        skill.minimumChargeDamage = parseUnitDouble(value, key, row);
        break;
      case "minimumChargeRatio":
        skill.minimumChargeRatio = parseUnitDouble(value, key, row);
        break;
      case "chargeDamageExponent":
        skill.chargeDamageExponent = parseNonNegativeDouble(value, key, row);
        break;
      case "chargePresentation":
        skill.chargePresentation = parseChargePresentation(value, row);
        break;
      default:
        throw new IllegalArgumentException(
            "Row " + row + " has unknown active skill key " + key);
    }
  }

  /**
   * Builds a fresh instance on every call, so parseRows can mutate it freely. Each value row is
   * colorCost, cooldownFrames, scalarValue, unlockLevel, cooldownReductionCap and cooldownFloor,
   * and the row index is the slot.
   */
  private static Balance defaultBalance() {
    Balance balance = new Balance();

    addShape(balance, ShapeChoice.SQUARE, new ActiveSkillId[] {
      ActiveSkillId.SQUARE_BLOCK_RAM, ActiveSkillId.SQUARE_ANCHOR_BASTION,
      ActiveSkillId.SQUARE_PILLAR_VOLLEY, ActiveSkillId.SQUARE_IRON_REPRISAL,
      ActiveSkillId.SQUARE_KINETIC_VERDICT, ActiveSkillId.SQUARE_NO_EXIT
    }, new double[][] {
      {0, 32, 0.98, 1, 0.32, 24}, {10, 210, 1.10, 2, 0.46, 120},
      {8, 120, 1.24, 3, 0.55, 42}, {0, 24, 1.00, 4, 0.55, 12},
      {8, 240, 1.35, 5, 0.55, 42}, {14, 720, 1.65, 6, 0.55, 600}
    });
    addShape(balance, ShapeChoice.CIRCLE, new ActiveSkillId[] {
      ActiveSkillId.CIRCLE_RIPPLE_PUSH, ActiveSkillId.CIRCLE_VIRAL_GYRE,
      ActiveSkillId.CIRCLE_CONTAGION_BLOOM, ActiveSkillId.CIRCLE_VIRAL_RESERVOIR,
      ActiveSkillId.CIRCLE_PATIENT_ZERO, ActiveSkillId.CIRCLE_COMMON_ORGANISM
    }, new double[][] {
      {0, 23, 0.78, 1, 0.32, 18}, {15, 130, 1.10, 2, 0.46, 70},
      {24, 36, 0.96, 3, 0.55, 20}, {8, 180, 1.00, 4, 0.55, 90},
      {44, 210, 1.05, 5, 0.55, 120}, {24, 1200, 2.55, 6, 0.55, 42}
    });
    addShape(balance, ShapeChoice.TRIANGLE, new ActiveSkillId[] {
      ActiveSkillId.TRIANGLE_APEX_DART, ActiveSkillId.TRIANGLE_PRISMATIC_LANCE,
      ActiveSkillId.TRIANGLE_RIFT_SENTINEL, ActiveSkillId.TRIANGLE_VOID_CONSTELLATION,
      ActiveSkillId.TRIANGLE_REFRACTION_RAIL, ActiveSkillId.TRIANGLE_CONSTELLATION_ROUTING
    }, new double[][] {
      {0, 29, 1.04, 1, 0.32, 24}, {8, 210, 2.00, 2, 0.46, 76},
      {8, 120, 1.00, 3, 0.55, 42}, {4, 0, 1.00, 4, 0.55, 0},
      {8, 68, 1.35, 5, 0.55, 42}, {12, 98, 2.65, 6, 0.55, 42}
    });
    // These two skills are the only defaults with charge settings; every other skill keeps
    // SkillTuning's initializers, such as chargeFrames 0.
    SkillTuning lance = balance.skill(ShapeChoice.TRIANGLE,
        ActiveSkillId.TRIANGLE_PRISMATIC_LANCE);
    lance.chargeFrames = 72;
    lance.minimumChargeDamage = 0.00;
    lance.minimumChargeRatio = 0.25;
    lance.chargeDamageExponent = 2.00;
    SkillTuning verdict = balance.skill(ShapeChoice.SQUARE,
        ActiveSkillId.SQUARE_KINETIC_VERDICT);
    verdict.chargeFrames = 84;
    verdict.minimumChargeDamage = 0.30;
    verdict.minimumChargeRatio = 0.15;
    verdict.chargeDamageExponent = 1.65;
    verdict.chargePresentation = ChargePresentation.KINETIC_STAGES;
    return balance;
  }

  /**
   * ids and values are parallel arrays indexed by slot. The loop runs over values.length, so ids
   * must be at least as long, and the int fields are truncated by the casts.
   */
  private static void addShape(Balance b, ShapeChoice shape, ActiveSkillId[] ids,
      double[][] values) {
    for (int slot = 0; slot < values.length; slot++) {
      ActiveSkillId id = ids[slot];
      SkillTuning skill = b.skill(shape, id);
      skill.defaultSlot = slot;
      skill.colorCost = values[slot][0];
      skill.cooldownFrames = (int) values[slot][1];
      skill.scalarValue = values[slot][2];
      skill.unlockLevel = (int) values[slot][3];
      skill.cooldownReductionCap = values[slot][4];
      skill.cooldownFloor = (int) values[slot][5];
      b.mapSlot(shape, slot, id);
    }
  }

  private static ShapeChoice parseShape(String value, int row) {
    try {
      return ShapeChoice.valueOf(value.trim());
    } catch (Exception e) {
      throw new IllegalArgumentException("Row " + row + " has invalid shape " + value);
    }
  }

  /**
   * Accepts 0 to 5 inclusive; "6" and negative values are rejected, which keeps defaultForSlot
   * from throwing for numeric actions.
   */
  private static int parseSlot(String value, int row) {
    int slot = parseNonNegativeInt(value, "slot", row);
    if (slot >= 6) throw new IllegalArgumentException("Row " + row + " slot must be between 0 and 5");
    return slot;
  }

  /**
   * A parse failure and a negative number produce the same message, because the catch falls
   * through to the single throw.
   */
  private static int parseNonNegativeInt(String value, String key, int row) {
    try {
      int parsed = Integer.parseInt(value.trim());
      if (parsed >= 0) return parsed;
    } catch (Exception e) {
      // Error reported below.
    }
    throw new IllegalArgumentException("Row " + row + " " + key
        + " must be a non-negative integer");
  }

  private static int parsePositiveInt(String value, String key, int row) {
    int parsed = parseNonNegativeInt(value, key, row);
    if (parsed > 0) return parsed;
    throw new IllegalArgumentException("Row " + row + " " + key + " must be positive");
  }

  /**
   * NaN fails the >= 0 comparison, so it is reported like any other invalid number.
   */
  private static double parseNonNegativeDouble(String value, String key, int row) {
    try {
      double parsed = Double.parseDouble(value.trim());
      if (parsed >= 0) return parsed;
    } catch (Exception e) {
      // Error reported below.
    }
    throw new IllegalArgumentException("Row " + row + " " + key
        + " must be a non-negative number");
  }

  private static double parseUnitDouble(String value, String key, int row) {
    double parsed = parseNonNegativeDouble(value, key, row);
    if (parsed <= 1) return parsed;
    throw new IllegalArgumentException("Row " + row + " " + key
        + " must be between 0 and 1");
  }

  /**
   * String.valueOf prints ints without a decimal point, doubles in Java's default form (0.98) and
   * enums by name, which parse back through the same key parsers.
   */
  private static String[] row(ShapeChoice shape, ActiveSkillId id, String key, Object value) {
    return new String[] { shape.name(), id.name(), key, String.valueOf(value) };
  }

  /**
   * Picks the most recently modified existing candidate. The strict > keeps the earlier candidate
   * on a tie. If none exists, it returns a path that may not exist, so callers check Files.exists
   * themselves.
   */
  static Path balancePath(String fileName) {
    Path newest = null;
    long newestModified = Long.MIN_VALUE;
    for (Path candidate : balancePathCandidates(fileName)) {
      try {
        if (!Files.exists(candidate)) continue;
        long modified = Files.getLastModifiedTime(candidate).toMillis();
        if (modified > newestModified) {
          newestModified = modified;
          newest = candidate;
        }
      } catch (IOException e) {
        // Another candidate may still contain a readable file.
      }
    }
    if (newest != null) return newest;
    return Paths.get("outputs", "ShapeRPG", "data", fileName);
  }

  /**
   * Relative candidates resolve against the working directory. The extra candidates are data
   * folders beside the code location and its parent, added only if that location can be resolved.
   */
  private static List<Path> balancePathCandidates(String fileName) {
    List<Path> candidates = new ArrayList<>();
    candidates.add(Paths.get("data", fileName));
    candidates.add(Paths.get("outputs", "ShapeRPG", "data", fileName));
    candidates.add(Paths.get("..", "data", fileName));
    candidates.add(Paths.get("..", "..", "data", fileName));
    try {
      Path code = Paths.get(ActiveSkillBalanceConfig.class.getProtectionDomain()
          .getCodeSource().getLocation().toURI());
      // A jar's location is a file, so its directory is used; a classes directory is used as is.
      Path root = Files.isRegularFile(code) ? code.getParent() : code;
      if (root != null) {
        candidates.add(root.resolve("data").resolve(fileName));
        Path parent = root.getParent();
        if (parent != null) candidates.add(parent.resolve("data").resolve(fileName));
      }
    } catch (Exception e) {
      // Relative candidates remain usable.
    }
    return candidates;
  }

  /**
   * Holds tuning per shape and id, plus the per-shape slot-to-id loadout. Both maps fill lazily,
   * so reads also create entries.
   */
  private static final class Balance {
    private final Map<ShapeChoice, Map<ActiveSkillId, SkillTuning>> skills =
        new EnumMap<>(ShapeChoice.class);
    private final Map<ShapeChoice, Map<Integer, ActiveSkillId>> loadout =
        new EnumMap<>(ShapeChoice.class);

    SkillTuning skill(ShapeChoice shape, ActiveSkillId id) {
      return skills.computeIfAbsent(shape, ignored -> new LinkedHashMap<>())
          .computeIfAbsent(id, ignored -> new SkillTuning(id.defaultSlot));
    }

    /**
     * A missing slot falls back to the enum default and is cached. defaultForSlot throws for an
     * unknown slot before anything is stored.
     */
    ActiveSkillId actionIdForSlot(ShapeChoice shape, int slot) {
      return loadout.computeIfAbsent(shape, ignored -> new LinkedHashMap<>())
          .computeIfAbsent(slot, ignoredSlot -> ActiveSkillId.defaultForSlot(shape, ignoredSlot));
    }

    void mapSlot(ShapeChoice shape, int slot, ActiveSkillId id) {
      loadout.computeIfAbsent(shape, ignored -> new LinkedHashMap<>()).put(slot, id);
    }
  }

  /**
   * Mutable holder shared by reference. The field initializers supply the value for any key no row
   * sets; for example, minimumChargeDamage 1.0 with chargeFrames 0 means no charge scaling by
   * default.
   */
  static final class SkillTuning {
    int defaultSlot;
    double colorCost;
    int cooldownFrames;
    double scalarValue = 1.0;
    int unlockLevel = 1;
    double cooldownReductionCap = 0.55;
    int cooldownFloor = 42;
    int chargeFrames = 0;
    double minimumChargeDamage = 1.0;
    double minimumChargeRatio = 0.0;
    double chargeDamageExponent = 1.0;
    ChargePresentation chargePresentation = ChargePresentation.GRADIENT;

    SkillTuning(int defaultSlot) {
      this.defaultSlot = defaultSlot;
    }
  }

  enum ChargePresentation { GRADIENT, KINETIC_STAGES }

  /**
   * Upper-cased with Locale.ROOT, so "kinetic_stages" is accepted regardless of the system locale.
   */
  private static ChargePresentation parseChargePresentation(String value, int row) {
    try {
      return ChargePresentation.valueOf(value.trim().toUpperCase(Locale.ROOT));
    } catch (RuntimeException e) {
      throw new IllegalArgumentException("Row " + row
          + " has invalid chargePresentation " + value);
    }
  }
}
