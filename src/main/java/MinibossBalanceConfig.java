/*
 * Loads miniboss tuning once, when the class is first used, from a pipe-delimited text file, and
 * falls back to built-in defaults when the file is missing or any row fails. Each data line has
 * four fields: scope, target, key and value. Each row overwrites one field of a Balance that
 * starts as defaultBalance(), so settings the file omits keep their defaults. GLOBAL rows set
 * Balance fields and KIND rows set the KindTuning of one named kind. defaultRows() emits rows that
 * reproduce the defaults, and the validate methods run the same parser and report its first error.
 */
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
import java.util.Set;

final class MinibossBalanceConfig {
  static final String FILE_NAME = "miniboss_balance.txt";

  /**
   * Computed once during class initialization, so the file is read a single time and later edits
   * are not picked up. Every caller gets this same mutable instance, and its fields are
   * package-visible.
   */
  private static final Balance BALANCE = loadBalance();

  private MinibossBalanceConfig() {}

  static Balance balance() {
    return BALANCE;
  }

  /**
   * Goes through Balance.kind, so a kind with no entry gets a fresh KindTuning with the
   * class-level defaults (title "Facet Regent") rather than null.
   */
  static KindTuning kind(MinibossKind kind) {
    return BALANCE.kind(kind);
  }

  /**
   * Each row has the four-cell shape parseRows(Iterable) accepts, with values rendered by
   * String.valueOf: sizeScale 1.22 becomes "1.22" and caster true becomes "true". Every key is one
   * the parser recognises, each scope|target|key appears once, and title and summary are
   * non-blank, so validateRows on this output returns an empty list.
   */
  static List<String[]> defaultRows() {
    List<String[]> rows = new ArrayList<String[]>();
    Balance defaults = defaultBalance();
    rows.add(row("GLOBAL", "all", "shapeMultiplierBase", defaults.shapeMultiplierBase));
    rows.add(row("GLOBAL", "all", "shapeMultiplierPerMod", defaults.shapeMultiplierPerMod));
    rows.add(row("GLOBAL", "all", "sizeFlatBonus", defaults.sizeFlatBonus));
    rows.add(row("GLOBAL", "all", "sizeScale", defaults.sizeScale));
    rows.add(row("GLOBAL", "all", "damageMultiplierBase", defaults.damageMultiplierBase));
    rows.add(row("GLOBAL", "all", "damageMultiplierPerMod", defaults.damageMultiplierPerMod));
    rows.add(row("GLOBAL", "all", "experienceMultiplierBase", defaults.experienceMultiplierBase));
    rows.add(row("GLOBAL", "all", "experienceMultiplierPerMod", defaults.experienceMultiplierPerMod));
    rows.add(row("GLOBAL", "all", "dropChanceBonusBase", defaults.dropChanceBonusBase));
    rows.add(row("GLOBAL", "all", "dropChanceBonusPerMod", defaults.dropChanceBonusPerMod));
    rows.add(row("GLOBAL", "all", "dropChanceCap", defaults.dropChanceCap));
    rows.add(row("GLOBAL", "all", "wakeCooldown", defaults.wakeCooldown));
    // This array fixes both which kinds get rows and their order. NONE is left out, and parseKind
    // would reject it anyway.
    for (MinibossKind kind : new MinibossKind[] {
      MinibossKind.HEXAGONE,
      MinibossKind.TRAP_A_ZOID,
      MinibossKind.HEPTICON
    }) {
      KindTuning tuning = defaults.kind(kind);
      rows.add(row("KIND", kind.name(), "title", tuning.title));
      rows.add(row("KIND", kind.name(), "role", tuning.role.name()));
      rows.add(row("KIND", kind.name(), "shape", tuning.shape.name()));
      rows.add(row("KIND", kind.name(), "affinity", tuning.affinity.name()));
      rows.add(row("KIND", kind.name(), "visualSides", tuning.visualSides));
      rows.add(row("KIND", kind.name(), "caster", tuning.caster));
      rows.add(row("KIND", kind.name(), "initialCooldown", tuning.initialCooldown));
      rows.add(row("KIND", kind.name(), "summary", tuning.summary));
    }
    return rows;
  }

  /**
   * Re-resolves the path instead of reusing the one chosen at class load, so a newer candidate
   * file may be checked here. Parsing stops at the first bad row, so at most one message is
   * returned.
   */
  static List<String> validateDataFile() {
    Path path = balancePath();
    // Unlike loadBalance, which quietly uses defaults in this case, validation reports a missing
    // file as an error.
    if (!Files.exists(path)) {
      return List.of("miniboss_balance.txt was not found");
    }
    try {
      parseRows(Files.readAllLines(path, StandardCharsets.UTF_8));
      return List.of();
    } catch (Exception ex) {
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

  /**
   * Any failure, whether I/O or parsing, discards the whole file. Nothing is applied partially, so
   * a bad last row also throws away every valid row before it.
   */
  private static Balance loadBalance() {
    Balance fallback = defaultBalance();
    Path path = balancePath();
    if (!Files.exists(path)) {
      return fallback;
    }
    try {
      return parseRows(Files.readAllLines(path, StandardCharsets.UTF_8));
    } catch (Exception ex) {
      return fallback;
    }
  }

  private static Balance parseRows(List<String> lines) {
    List<String[]> rows = new ArrayList<String[]>();
    for (int i = 0; i < lines.size(); i++) {
      String line = lines.get(i) == null ? "" : lines.get(i).trim();
      if (line.isEmpty() || line.startsWith("#")) {
        continue;
      }
      // The -1 limit keeps trailing empty fields. "GLOBAL|all|sizeScale|" therefore yields four
      // cells and fails later as "must be a number", instead of yielding three cells. A value that
      // contains "|" splits into five or more cells and is rejected, so no text value can contain
      // a pipe.
      String[] cells = line.split("\\|", -1);
      if (cells.length != 4) {
        throw new IllegalArgumentException(
          "miniboss_balance.txt:" + (i + 1) + " expected 4 fields but found " + cells.length);
      }
      rows.add(cells);
    }
    return parseRows(rows);
  }

  /**
   * Starts from a fresh default Balance so that rows only override values. Duplicate detection
   * uses the trimmed scope, target and key. GLOBAL targets are never checked, so
   * "GLOBAL|x|sizeScale" and "GLOBAL|all|sizeScale" are distinct identities, both apply, and the
   * later row wins.
   */
  private static Balance parseRows(Iterable<String[]> rows) {
    Balance balance = defaultBalance();
    Set<String> seen = new HashSet<String>();
    int rowNumber = 0;
    for (String[] row : rows) {
      rowNumber++;
      // Rows coming from the line parser already have four cells. This check matters for rows
      // passed straight in through validateRows.
      if (row.length != 4) {
        throw new IllegalArgumentException("Row " + rowNumber + " expected 4 fields");
      }
      String scope = row[0].trim();
      String target = row[1].trim();
      String key = row[2].trim();
      String value = row[3].trim();
      String identity = scope + "|" + target + "|" + key;
      if (!seen.add(identity)) {
        throw new IllegalArgumentException("Row " + rowNumber + " duplicates " + identity);
      }
      if ("GLOBAL".equals(scope)) {
        applyGlobal(balance, key, value, rowNumber);
      } else if ("KIND".equals(scope)) {
        MinibossKind kind = parseKind(target, rowNumber);
        // Returns the Balance's own KindTuning instance, so applyKind mutates the result in place.
        applyKind(balance.kind(kind), key, value, rowNumber);
      } else {
        throw new IllegalArgumentException("Row " + rowNumber + " has unknown scope " + scope);
      }
    }
    return balance;
  }

  /**
   * Integer keys go through Integer.parseInt, so "8.0" is rejected for wakeCooldown. There are no
   * range checks: a negative multiplier or a dropChanceCap above 1 is stored as given.
   */
  private static void applyGlobal(Balance balance, String key, String value, int rowNumber) {
    switch (key) {
      case "shapeMultiplierBase":
        balance.shapeMultiplierBase = parseDouble(value, key, rowNumber);
        break;
      case "shapeMultiplierPerMod":
        balance.shapeMultiplierPerMod = parseDouble(value, key, rowNumber);
        break;
      case "sizeFlatBonus":
        balance.sizeFlatBonus = parseInt(value, key, rowNumber);
        break;
      case "sizeScale":
        balance.sizeScale = parseDouble(value, key, rowNumber);
        break;
      case "damageMultiplierBase":
        balance.damageMultiplierBase = parseDouble(value, key, rowNumber);
        break;
      case "damageMultiplierPerMod":
        balance.damageMultiplierPerMod = parseDouble(value, key, rowNumber);
        break;
      case "experienceMultiplierBase":
        balance.experienceMultiplierBase = parseDouble(value, key, rowNumber);
        break;
      case "experienceMultiplierPerMod":
        balance.experienceMultiplierPerMod = parseDouble(value, key, rowNumber);
        break;
      case "dropChanceBonusBase":
        balance.dropChanceBonusBase = parseDouble(value, key, rowNumber);
        break;
      case "dropChanceBonusPerMod":
        balance.dropChanceBonusPerMod = parseDouble(value, key, rowNumber);
        break;
      case "dropChanceCap":
        balance.dropChanceCap = parseDouble(value, key, rowNumber);
        break;
      case "wakeCooldown":
        balance.wakeCooldown = parseInt(value, key, rowNumber);
        break;
      default:
        throw new IllegalArgumentException("Row " + rowNumber + " has unknown global key " + key);
    }
  }

  /**
   * Enum values must match a constant name exactly, case included, after trimming. Title and
   * summary are stored trimmed and cannot be blank.
   */
  private static void applyKind(KindTuning tuning, String key, String value, int rowNumber) {
    switch (key) {
      case "title":
        tuning.title = requireText(value, key, rowNumber);
        break;
      case "role":
        tuning.role = parseEnemyRole(value, rowNumber);
        break;
      case "shape":
        tuning.shape = parseShape(value, rowNumber);
        break;
      case "affinity":
        tuning.affinity = parseAffinity(value, rowNumber);
        break;
      case "visualSides":
        tuning.visualSides = parseInt(value, key, rowNumber);
        break;
      case "caster":
        tuning.caster = parseBoolean(value, key, rowNumber);
        break;
      case "initialCooldown":
        tuning.initialCooldown = parseInt(value, key, rowNumber);
        break;
      case "summary":
        tuning.summary = requireText(value, key, rowNumber);
        break;
      default:
        throw new IllegalArgumentException("Row " + rowNumber + " has unknown kind key " + key);
    }
  }

  /**
   * Global values come from the Balance field initializers, and per-kind values overwrite the
   * KindTuning initializers. A new instance is built on each call, so parsing never mutates the
   * fallback that loadBalance keeps.
   */
  private static Balance defaultBalance() {
    Balance balance = new Balance();

    KindTuning hexagone = balance.kind(MinibossKind.HEXAGONE);
    hexagone.title = "Hexagone";
    hexagone.role = EnemyRole.CASTER;
    hexagone.shape = ShapeChoice.CIRCLE;
    hexagone.affinity = Affinity.HYBRID;
    hexagone.visualSides = 6;
    hexagone.caster = true;
    hexagone.initialCooldown = 12;
    hexagone.summary = "Hexagone: dense caster miniboss. Pulling shots and collapsing fields drag you into bad angles.";

    KindTuning trapAZoid = balance.kind(MinibossKind.TRAP_A_ZOID);
    trapAZoid.title = "Trap-a-zoid";
    trapAZoid.role = EnemyRole.CHARGER;
    trapAZoid.shape = ShapeChoice.TRIANGLE;
    trapAZoid.affinity = Affinity.VITAL;
    trapAZoid.visualSides = 4;
    trapAZoid.caster = false;
    trapAZoid.initialCooldown = 18;
    trapAZoid.summary = "Trap-a-zoid: trap miniboss. Mines can ricochet, snare, or displace you.";

    KindTuning hepticon = balance.kind(MinibossKind.HEPTICON);
    hepticon.title = "Hepticon";
    hepticon.role = EnemyRole.CASTER;
    hepticon.shape = ShapeChoice.CIRCLE;
    hepticon.affinity = Affinity.HYBRID;
    hepticon.visualSides = 7;
    hepticon.caster = true;
    hepticon.initialCooldown = 24;
    hepticon.summary = "Hepticon: a folded ambusher whose seven traces tighten around moving targets.";

    return balance;
  }

  /**
   * An unknown name (IllegalArgumentException), a null value (NullPointerException) and NONE all
   * produce the same error message.
   */
  private static MinibossKind parseKind(String value, int rowNumber) {
    try {
      MinibossKind kind = MinibossKind.valueOf(value.trim());
      if (kind != MinibossKind.NONE) {
        return kind;
      }
    } catch (Exception ignored) {
    }
    throw new IllegalArgumentException("Row " + rowNumber + " has invalid miniboss kind " + value);
  }

  private static EnemyRole parseEnemyRole(String value, int rowNumber) {
    try {
      return EnemyRole.valueOf(value.trim());
    } catch (Exception ex) {
      throw new IllegalArgumentException("Row " + rowNumber + " has invalid enemy role " + value);
    }
  }

  private static ShapeChoice parseShape(String value, int rowNumber) {
    try {
      return ShapeChoice.valueOf(value.trim());
    } catch (Exception ex) {
      throw new IllegalArgumentException("Row " + rowNumber + " has invalid shape " + value);
    }
  }

  private static Affinity parseAffinity(String value, int rowNumber) {
    try {
      return Affinity.valueOf(value.trim());
    } catch (Exception ex) {
      throw new IllegalArgumentException("Row " + rowNumber + " has invalid affinity " + value);
    }
  }

  /**
   * Matching ignores case, so "TRUE" and "False" are accepted. "1", "yes" and blank values are
   * rejected.
   */
  private static boolean parseBoolean(String value, String key, int rowNumber) {
    if ("true".equalsIgnoreCase(value)) {
      return true;
    }
    if ("false".equalsIgnoreCase(value)) {
      return false;
    }
    throw new IllegalArgumentException("Row " + rowNumber + " " + key + " must be true or false");
  }

  /**
   * Integer.parseInt accepts a sign such as "+5" and rejects values beyond the int range.
   * Double.parseDouble, used below, also accepts forms like "1e-2", "NaN" and "Infinity".
   */
  private static int parseInt(String value, String key, int rowNumber) {
    try {
      return Integer.parseInt(value.trim());
    } catch (Exception ex) {
      throw new IllegalArgumentException("Row " + rowNumber + " " + key + " must be an integer");
    }
  }

  private static double parseDouble(String value, String key, int rowNumber) {
    try {
      return Double.parseDouble(value.trim());
    } catch (Exception ex) {
      throw new IllegalArgumentException("Row " + rowNumber + " " + key + " must be a number");
    }
  }

  private static String requireText(String value, String key, int rowNumber) {
    if (value == null || value.trim().isEmpty()) {
      throw new IllegalArgumentException("Row " + rowNumber + " " + key + " cannot be blank");
    }
    return value.trim();
  }

  /**
   * String.valueOf on a Double uses Double.toString, whose output parses back to the same value
   * with parseDouble.
   */
  private static String[] row(String scope, String target, String key, Object value) {
    return new String[] {
      scope,
      target,
      key,
      String.valueOf(value)
    };
  }

  // Picks the most recently modified existing candidate file.
  private static Path balancePath() {
    // The strict > keeps the earlier candidate when timestamps tie, so list order breaks ties. A
    // candidate whose timestamp cannot be read is skipped.
    Path best = null;
    long bestModified = Long.MIN_VALUE;
    for (Path candidate : balancePathCandidates()) {
      try {
        if (!Files.exists(candidate)) {
          continue;
        }
        long modified = Files.getLastModifiedTime(candidate).toMillis();
        if (modified > bestModified) {
          bestModified = modified;
          best = candidate;
        }
      } catch (IOException ignored) {
      }
    }
    if (best != null) {
      return best;
    }
    // When no candidate exists, the result is a path that does not exist. loadBalance then uses
    // the defaults, and validateDataFile reports the file as not found.
    return Paths.get("outputs", "ShapeRPG", "data", FILE_NAME);
  }

  private static List<Path> balancePathCandidates() {
    List<Path> candidates = new ArrayList<Path>();
    // The four relative candidates resolve against the process working directory.
    candidates.add(Paths.get("data", FILE_NAME));
    candidates.add(Paths.get("outputs", "ShapeRPG", "data", FILE_NAME));
    candidates.add(Paths.get("..", "data", FILE_NAME));
    candidates.add(Paths.get("..", "..", "data", FILE_NAME));

    try {
      // The code source is either a jar file or a classes directory. For a jar, its containing
      // folder becomes the base. The candidates added are base/data and the base's parent/data.
      // Any failure here, such as a missing code source or a non-file URI, leaves only the
      // relative candidates.
      Path code = Paths.get(MinibossBalanceConfig.class.getProtectionDomain().getCodeSource().getLocation().toURI());
      Path base = Files.isRegularFile(code) ? code.getParent() : code;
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

  static final class Balance {
    double shapeMultiplierBase = 20.0;
    double shapeMultiplierPerMod = 3.0;
    int sizeFlatBonus = 18;
    double sizeScale = 1.22;
    double damageMultiplierBase = 1.18;
    double damageMultiplierPerMod = 0.05;
    double experienceMultiplierBase = 1.55;
    double experienceMultiplierPerMod = 0.12;
    double dropChanceBonusBase = 0.18;
    double dropChanceBonusPerMod = 0.02;
    double dropChanceCap = 0.58;
    int wakeCooldown = 8;

    /**
     * Entries are created lazily by kind() and are not copied on access.
     */
    private final Map<MinibossKind, KindTuning> kinds = new EnumMap<MinibossKind, KindTuning>(MinibossKind.class);

    KindTuning kind(MinibossKind kind) {
      return kinds.computeIfAbsent(kind, key -> new KindTuning());
    }
  }

  /**
   * These initializers apply only to kinds that defaultBalance does not fill in, and to fields of
   * those kinds that no row sets.
   */
  static final class KindTuning {
    String title = "Facet Regent";
    EnemyRole role = EnemyRole.CHARGER;
    ShapeChoice shape = ShapeChoice.CIRCLE;
    Affinity affinity = Affinity.HYBRID;
    int visualSides = 4;
    boolean caster = false;
    int initialCooldown = 12;
    String summary = "";
  }
}
