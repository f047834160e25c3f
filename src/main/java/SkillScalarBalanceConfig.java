/*
 * Loads per-shape skill scaling numbers from a text file of shape|key|value rows, laid over
 * built-in defaults, and hands them out as SkillScalingProfile objects. The balance is read once,
 * when the class loads, and a missing or invalid file falls back to the defaults in full. The same
 * parser checks the data file or in-memory rows, and rowsFor turns a balance back into rows in a
 * fixed order, so defaults or edited rows can be written out again. The file is picked from
 * several candidate paths by newest modification time.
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

final class SkillScalarBalanceConfig {
  static final String FILE_NAME = "skill_scalar_balance.txt";

  /**
   * Set during class initialization, so edits to the file after that are not seen by
   * profileForShape; validateDataFile rereads the file on every call.
   */
  private static final Balance BALANCE = loadBalance();

  private SkillScalarBalanceConfig() {}

  /**
   * Each call builds a new SkillScalingProfile from the loaded Profile for that shape.
   */
  static SkillScalingProfile profileForShape(ShapeChoice shape) {
    return BALANCE.profile(shape).toScalingProfile(shape);
  }

  static List<String[]> defaultRows() {
    return rowsFor(defaultBalance());
  }

  /**
   * Sends caller rows through the parser and back: values are trimmed and reformatted, keys the
   * rows leave out are filled from defaults, and the output follows rowsFor's order. For example,
   * a lone row {SQUARE, redDamage, " 2 "} yields all 51 rows, with SQUARE redDamage as "2.0".
   * Invalid rows throw IllegalArgumentException instead of returning messages.
   */
  static List<String[]> normalizedRows(List<String[]> rows) {
    return rowsFor(parseRows(rows));
  }

  /**
   * Rereads the file at the chosen path on each call and reports at most one message, from the
   * first row that fails; an empty list means the file parsed.
   */
  static List<String> validateDataFile() {
    Path path = balancePath();
    if (!Files.exists(path)) return List.of(FILE_NAME + " was not found");
    try {
      parseRows(Files.readAllLines(path, StandardCharsets.UTF_8));
      return List.of();
    } catch (Exception exception) {
      return List.of(exception.getMessage());
    }
  }

  static List<String> validateRows(List<String[]> rows) {
    try {
      parseRows(rows);
      return List.of();
    } catch (Exception exception) {
      return List.of(exception.getMessage());
    }
  }

  /**
   * Emits 17 rows per shape for SQUARE, CIRCLE and TRIANGLE in that order, 51 in all. Numbers go
   * through String.valueOf, so 7.5 becomes "7.5" and 0 becomes "0.0", and tags are comma-joined,
   * which parseTags splits back apart.
   */
  private static List<String[]> rowsFor(Balance balance) {
    List<String[]> rows = new ArrayList<>();
    for (ShapeChoice shape : List.of(ShapeChoice.SQUARE, ShapeChoice.CIRCLE, ShapeChoice.TRIANGLE)) {
      Profile profile = balance.profile(shape);
      rows.add(row(shape, "genericStrikeBase", profile.genericStrikeBase));
      rows.add(row(shape, "redDamage", profile.redDamage));
      rows.add(row(shape, "greenDamage", profile.greenDamage));
      rows.add(row(shape, "blueDamage", profile.blueDamage));
      rows.add(row(shape, "physicalDamage", profile.physicalDamage));
      rows.add(row(shape, "magicDamage", profile.magicDamage));
      rows.add(row(shape, "maxShapeDamage", profile.maxShapeDamage));
      rows.add(row(shape, "shapeRegenDamage", profile.shapeRegenDamage));
      rows.add(row(shape, "buildPhysicalWeight", profile.buildPhysicalWeight));
      rows.add(row(shape, "buildMagicWeight", profile.buildMagicWeight));
      rows.add(row(shape, "buildShapeWeight", profile.buildShapeWeight));
      rows.add(row(shape, "buildColorWeight", profile.buildColorWeight));
      rows.add(row(shape, "buildRedWeight", profile.buildRedWeight));
      rows.add(row(shape, "buildGreenWeight", profile.buildGreenWeight));
      rows.add(row(shape, "buildBlueWeight", profile.buildBlueWeight));
      rows.add(row(shape, "buildYellowWeight", profile.buildYellowWeight));
      rows.add(row(shape, "tags", String.join(",", profile.tags)));
    }
    return rows;
  }

  /**
   * Any parse failure drops the whole file, not just the bad row, and the error is swallowed here;
   * validateDataFile gives the reason.
   */
  private static Balance loadBalance() {
    Path path = balancePath();
    if (!Files.exists(path)) return defaultBalance();
    try {
      return parseRows(Files.readAllLines(path, StandardCharsets.UTF_8));
    } catch (Exception exception) {
      return defaultBalance();
    }
  }

  /**
   * After trimming, blank lines and lines starting with # are skipped. The -1 split limit keeps
   * trailing empty fields, so "SQUARE|tags|" gives three parts with an empty value rather than two
   * parts.
   */
  private static Balance parseRows(List<String> lines) {
    List<String[]> rows = new ArrayList<>();
    for (int lineIndex = 0; lineIndex < lines.size(); lineIndex++) {
      String trimmed = lines.get(lineIndex) == null ? "" : lines.get(lineIndex).trim();
      if (trimmed.isEmpty() || trimmed.startsWith("#")) continue;
      String[] parts = trimmed.split("\\|", -1);
      if (parts.length != 3) {
        throw new IllegalArgumentException(FILE_NAME + ":" + (lineIndex + 1) + " expected 3 fields but found " + parts.length);
      }
      rows.add(parts);
    }
    // Errors from this second pass count only the rows kept above, so their row number can differ
    // from the file line number when comments or blank lines come first.
    return parseRows(rows);
  }

  private static Balance parseRows(Iterable<String[]> rows) {
    // Starting from the defaults means any key the rows omit keeps its default value; the rows
    // only override.
    Balance balance = defaultBalance();
    Set<String> seen = new HashSet<>();
    int rowNumber = 0;
    for (String[] parts : rows) {
      rowNumber++;
      if (parts.length != 3) throw new IllegalArgumentException("Row " + rowNumber + " expected 3 fields");
      ShapeChoice shape = parseShape(parts[0], rowNumber);
      String field = parts[1].trim();
      String value = parts[2].trim();
      // Duplicates are checked per shape and trimmed key, so the same key may appear once for each
      // shape.
      String duplicateKey = shape.name() + "|" + field;
      if (!seen.add(duplicateKey)) {
        throw new IllegalArgumentException("Row " + rowNumber + " duplicates " + duplicateKey);
      }
      // Rows apply in order, and the first bad row aborts the whole parse.
      apply(balance.profile(shape), field, value, rowNumber);
    }
    return balance;
  }

  /**
   * Keys match exactly and are case-sensitive. Each key sets one Profile field, and tags replaces
   * the whole list.
   */
  private static void apply(Profile profile, String field, String value, int rowNumber) {
    switch (field) {
      case "genericStrikeBase" -> profile.genericStrikeBase = parseBoolean(value, field, rowNumber);
      case "redDamage" -> profile.redDamage = parseNonNegativeDouble(value, field, rowNumber);
      case "greenDamage" -> profile.greenDamage = parseNonNegativeDouble(value, field, rowNumber);
      case "blueDamage" -> profile.blueDamage = parseNonNegativeDouble(value, field, rowNumber);
      case "physicalDamage" -> profile.physicalDamage = parseNonNegativeDouble(value, field, rowNumber);
      case "magicDamage" -> profile.magicDamage = parseNonNegativeDouble(value, field, rowNumber);
      case "maxShapeDamage" -> profile.maxShapeDamage = parseNonNegativeDouble(value, field, rowNumber);
      case "shapeRegenDamage" -> profile.shapeRegenDamage = parseNonNegativeDouble(value, field, rowNumber);
      case "buildPhysicalWeight" -> profile.buildPhysicalWeight = parseNonNegativeDouble(value, field, rowNumber);
      case "buildMagicWeight" -> profile.buildMagicWeight = parseNonNegativeDouble(value, field, rowNumber);
      case "buildShapeWeight" -> profile.buildShapeWeight = parseNonNegativeDouble(value, field, rowNumber);
      case "buildColorWeight" -> profile.buildColorWeight = parseNonNegativeDouble(value, field, rowNumber);
      case "buildRedWeight" -> profile.buildRedWeight = parseNonNegativeDouble(value, field, rowNumber);
      case "buildGreenWeight" -> profile.buildGreenWeight = parseNonNegativeDouble(value, field, rowNumber);
      case "buildBlueWeight" -> profile.buildBlueWeight = parseNonNegativeDouble(value, field, rowNumber);
      case "buildYellowWeight" -> profile.buildYellowWeight = parseNonNegativeDouble(value, field, rowNumber);
      case "tags" -> profile.tags = parseTags(value);
      default -> throw new IllegalArgumentException("Row " + rowNumber + " has unknown skill scalar key " + field);
    }
  }

  private static Balance defaultBalance() {
    Balance balance = new Balance();
    // Arguments follow the Profile constructor order: the flag, seven damage scalars from
    // redDamage to shapeRegenDamage, eight build weights from buildPhysicalWeight to
    // buildYellowWeight, then tags. For example, SQUARE's 7.5 is shapeRegenDamage and its 6.0 is
    // buildGreenWeight.
    balance.profiles.put(ShapeChoice.SQUARE, new Profile(
        false,
        0.00, 0.00, 0.00, 0.12, 0.00, 0.12, 7.5,
        0.45, 0.00, 0.14, 0.00, 1.8, 6.0, 0.6, 1.2,
        List.of("Shape", "Regen", "Geometry", "Defense")
    ));
    balance.profiles.put(ShapeChoice.CIRCLE, new Profile(
        true,
        0.00, 0.00, 0.00, 0.00, 0.45, 0.00, 0.0,
        0.15, 0.45, 0.00, 0.018, 0.8, 0.8, 6.0, 1.4,
        List.of("Magic", "Field", "Surface")
    ));
    balance.profiles.put(ShapeChoice.TRIANGLE, new Profile(
        true,
        0.00, 0.00, 0.00, 0.82, 0.00, 0.00, 0.00,
        0.35, 0.00, 0.00, 0.00, 6.0, 0.8, 1.4, 2.2,
        List.of("Physical", "Projectile", "Mobility")
    ));
    return balance;
  }

  /**
   * Trims the value, then needs the exact enum constant name, so "square" is rejected; any failure
   * becomes a row-numbered IllegalArgumentException.
   */
  private static ShapeChoice parseShape(String value, int rowNumber) {
    try {
      return ShapeChoice.valueOf(value.trim());
    } catch (Exception exception) {
      throw new IllegalArgumentException("Row " + rowNumber + " has invalid shape " + value);
    }
  }

  /**
   * Accepts true or false in any letter case after trimming; anything else, including an empty
   * value, is an error.
   */
  private static boolean parseBoolean(String value, String field, int rowNumber) {
    if ("true".equalsIgnoreCase(value.trim())) return true;
    if ("false".equalsIgnoreCase(value.trim())) return false;
    throw new IllegalArgumentException("Row " + rowNumber + " " + field + " must be true or false");
  }

  /**
   * NaN fails the >= 0.0 test and is rejected, as are negatives and unparsable text, while
   * positive infinity passes. For example, " 1.5 " gives 1.5 and "-1" throws.
   */
  private static double parseNonNegativeDouble(String value, String field, int rowNumber) {
    try {
      double parsed = Double.parseDouble(value.trim());
      if (parsed >= 0.0) return parsed;
    } catch (Exception ignored) {
    }
    throw new IllegalArgumentException("Row " + rowNumber + " " + field + " must be a non-negative number");
  }

  /**
   * Keeps first-seen order while dropping blanks and repeats, so "Magic, ,Field,Magic" gives
   * [Magic, Field] and an empty value gives an empty list; the result is unmodifiable.
   */
  private static List<String> parseTags(String value) {
    List<String> tags = new ArrayList<>();
    for (String candidate : value.split(",")) {
      String tag = candidate.trim();
      if (!tag.isBlank() && !tags.contains(tag)) tags.add(tag);
    }
    return List.copyOf(tags);
  }

  private static String[] row(ShapeChoice shape, String field, Object value) {
    return new String[] {shape.name(), field, String.valueOf(value)};
  }

  // The most recently modified existing candidate wins.
  private static Path balancePath() {
    Path newestCandidate = null;
    long newestModified = Long.MIN_VALUE;
    for (Path path : balancePathCandidates()) {
      try {
        if (!Files.exists(path)) continue;
        long modified = Files.getLastModifiedTime(path).toMillis();
        // Only a strictly newer time replaces the pick, so on equal times the earlier candidate in
        // the list wins; a candidate whose time can't be read is skipped.
        if (modified > newestModified) {
          newestModified = modified;
          newestCandidate = path;
        }
      } catch (IOException ignored) {
      }
    }
    // When no candidate exists, this path is returned anyway, and callers check Files.exists on
    // it.
    return newestCandidate != null ? newestCandidate : Paths.get("outputs", "ShapeRPG", "data", FILE_NAME);
  }

  /**
   * The first four paths are relative to the working directory. The last two come from where this
   * class was loaded: a jar's folder or a classes directory, plus its parent. If the code source
   * can't be resolved, only the first four are tried.
   */
  private static List<Path> balancePathCandidates() {
    List<Path> candidates = new ArrayList<>();
    candidates.add(Paths.get("data", FILE_NAME));
    candidates.add(Paths.get("outputs", "ShapeRPG", "data", FILE_NAME));
    candidates.add(Paths.get("..", "data", FILE_NAME));
    candidates.add(Paths.get("..", "..", "data", FILE_NAME));
    try {
      Path codeSource = Paths.get(SkillScalarBalanceConfig.class.getProtectionDomain().getCodeSource().getLocation().toURI());
      Path codeDir = Files.isRegularFile(codeSource) ? codeSource.getParent() : codeSource;
      if (codeDir != null) {
        candidates.add(codeDir.resolve("data").resolve(FILE_NAME));
        Path parent = codeDir.getParent();
        if (parent != null) candidates.add(parent.resolve("data").resolve(FILE_NAME));
      }
    } catch (Exception ignored) {
    }
    return candidates;
  }

  private static final class Balance {
    private final Map<ShapeChoice, Profile> profiles = new EnumMap<>(ShapeChoice.class);

    /**
     * A shape with no entry gets a copy of its default profile, so parseRows has a Profile to
     * write into.
     */
    Profile profile(ShapeChoice shape) {
      return profiles.computeIfAbsent(shape, ignored -> defaultBalance().profile(shape).copy());
    }
  }

  /**
   * Fields are mutable so apply can set them one row at a time; tags is copied into an
   * unmodifiable list, which rejects null elements.
   */
  private static final class Profile {
    boolean genericStrikeBase;
    double redDamage;
    double greenDamage;
    double blueDamage;
    double physicalDamage;
    double magicDamage;
    double maxShapeDamage;
    double shapeRegenDamage;
    double buildPhysicalWeight;
    double buildMagicWeight;
    double buildShapeWeight;
    double buildColorWeight;
    double buildRedWeight;
    double buildGreenWeight;
    double buildBlueWeight;
    double buildYellowWeight;
    List<String> tags;

    Profile(
        boolean genericStrikeBase,
        double redDamage,
        double greenDamage,
        double blueDamage,
        double physicalDamage,
        double magicDamage,
        double maxShapeDamage,
        double shapeRegenDamage,
        double buildPhysicalWeight,
        double buildMagicWeight,
        double buildShapeWeight,
        double buildColorWeight,
        double buildRedWeight,
        double buildGreenWeight,
        double buildBlueWeight,
        double buildYellowWeight,
        List<String> tags
    ) {
      this.genericStrikeBase = genericStrikeBase;
      this.redDamage = redDamage;
      this.greenDamage = greenDamage;
      this.blueDamage = blueDamage;
      this.physicalDamage = physicalDamage;
      this.magicDamage = magicDamage;
      this.maxShapeDamage = maxShapeDamage;
      this.shapeRegenDamage = shapeRegenDamage;
      this.buildPhysicalWeight = buildPhysicalWeight;
      this.buildMagicWeight = buildMagicWeight;
      this.buildShapeWeight = buildShapeWeight;
      this.buildColorWeight = buildColorWeight;
      this.buildRedWeight = buildRedWeight;
      this.buildGreenWeight = buildGreenWeight;
      this.buildBlueWeight = buildBlueWeight;
      this.buildYellowWeight = buildYellowWeight;
      this.tags = List.copyOf(tags);
    }

    SkillScalingProfile toScalingProfile(ShapeChoice shape) {
      return new SkillScalingProfile(
          shape,
          genericStrikeBase,
          redDamage,
          greenDamage,
          blueDamage,
          physicalDamage,
          magicDamage,
          maxShapeDamage,
          shapeRegenDamage,
          buildPhysicalWeight,
          buildMagicWeight,
          buildShapeWeight,
          buildColorWeight,
          buildRedWeight,
          buildGreenWeight,
          buildBlueWeight,
          buildYellowWeight,
          tags
      );
    }

    /**
     * Gives an independent Profile with the same values, and its constructor copies tags again.
     */
    Profile copy() {
      return new Profile(
          genericStrikeBase,
          redDamage,
          greenDamage,
          blueDamage,
          physicalDamage,
          magicDamage,
          maxShapeDamage,
          shapeRegenDamage,
          buildPhysicalWeight,
          buildMagicWeight,
          buildShapeWeight,
          buildColorWeight,
          buildRedWeight,
          buildGreenWeight,
          buildBlueWeight,
          buildYellowWeight,
          tags
      );
    }
  }
}
