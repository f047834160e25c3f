/*
 * Supplies numeric tuning values addressed by a scope, id and key, which are joined into one
 * "scope|id|key" string. A built-in table of defaults is fixed when the class loads. A four-field,
 * pipe-separated text file is then read once, from the most recently modified of several candidate
 * locations, and its rows override matching defaults. Any error in that file discards it entirely,
 * so the game runs on defaults alone. Lookups go through value, and the validate methods rerun the
 * same parser to report the first problem found without touching the loaded values.
 */
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class RuntimeBalanceConfig {
  /**
   * Name of the balance file, looked up in every candidate directory and used as the prefix of
   * line-level error messages.
   */
  static final String FILE_NAME = "runtime_balance.txt";

  /**
   * Must stay declared before VALUES: static fields initialize in textual order, and loadValues
   * and parseRows copy and check this map, so with the order swapped it would still be null when
   * VALUES is built.
   */
  private static final Map<String, Double> DEFAULTS = defaults();
  /**
   * Loaded once when the class initializes, so later edits to the file are not picked up. It
   * always holds every default key, because both the fallback and the parser start from a copy of
   * DEFAULTS.
   */
  private static final Map<String, Double> VALUES = loadValues();

  private RuntimeBalanceConfig() {
  }

  /**
   * Rounds half up and clamps below at zero, e.g. 7.5 gives 8 and 4.4 gives 4.
   */
  static int intValue(String scope, String id, String key) {
    return Math.max(0, (int) Math.round(value(scope, id, key)));
  }

  /**
   * Returns the value unrounded, so fractional tuning such as 0.002 keeps its precision.
   */
  static double doubleValue(String scope, String id, String key) {
    return value(scope, id, key);
  }

  /**
   * Reads only the built-in table and ignores the file, so a caller can compare a loaded value
   * against its default; an unknown triple yields 0.0.
   */
  static double defaultValue(String scope, String id, String key) {
    String compound = lookup(scope, id, key);
    return DEFAULTS.getOrDefault(compound, 0.0);
  }

  /**
   * Rows come out in the order the defaults were declared, since DEFAULTS is a LinkedHashMap, with
   * each value rendered by String.valueOf, e.g. "90.0". Every row has a known key and a
   * non-negative number, so passing the result to validateRows yields an empty list.
   */
  static List<String[]> defaultRows() {
    List<String[]> rows = new ArrayList<>();
    for (String compound : DEFAULTS.keySet()) {
      rows.add(row(compound, DEFAULTS.get(compound)));
    }
    return rows;
  }

  /**
   * Checks the same file that loadValues would read. Returns an empty list when it parses,
   * otherwise a single message for the first failure (missing file, unreadable file or bad row).
   * The parsed result is discarded, so VALUES is unchanged.
   */
  static List<String> validateDataFile() {
    Path path = balancePath();
    if (!Files.exists(path)) {
      return List.of(FILE_NAME + " was not found");
    }
    try {
      // Any exception, including I/O errors from reading, is caught below and reported by its
      // message.
      parseRows(Files.readAllLines(path, StandardCharsets.UTF_8));
      return List.of();
    } catch (Exception error) {
      return List.of(error.getMessage());
    }
  }

  /**
   * Validates rows already split into fields, such as rows held in memory, under the same rules as
   * the file; row numbers in messages count list entries from 1.
   */
  static List<String> validateRows(List<String[]> rows) {
    try {
      // The cast selects the Iterable overload that checks fields, rather than the line-based one.
      parseRows((Iterable<String[]>) rows);
      return List.of();
    } catch (Exception error) {
      return List.of(error.getMessage());
    }
  }

  /**
   * The file value wins, then the built-in default, then 0.0. Since VALUES already contains every
   * default, only a triple absent from both reaches 0.0.
   */
  private static double value(String scope, String id, String key) {
    String compound = lookup(scope, id, key);
    return VALUES.getOrDefault(compound, DEFAULTS.getOrDefault(compound, 0.0));
  }

  /**
   * On a missing file or any read or parse failure this returns a fresh copy of the defaults, so
   * one bad row disables all overrides rather than applying some of them.
   */
  private static Map<String, Double> loadValues() {
    Path path = balancePath();
    if (!Files.exists(path)) {
      return new HashMap<>(DEFAULTS);
    }
    try {
      return parseRows(Files.readAllLines(path, StandardCharsets.UTF_8));
    } catch (Exception ignored) {
      return new HashMap<>(DEFAULTS);
    }
  }

  private static Map<String, Double> parseRows(List<String> lines) {
    List<String[]> rows = new ArrayList<>();
    for (int lineIndex = 0; lineIndex < lines.size(); lineIndex++) {
      String line = lines.get(lineIndex) == null ? "" : lines.get(lineIndex).trim();
      if (line.isEmpty() || line.startsWith("#")) {
        continue;
      }
      // The -1 limit keeps trailing empty fields: "A|b|c|" splits into four parts with an empty
      // value, which is later rejected as not a number, instead of three parts failing the field
      // count.
      String[] parts = line.split("\\|", -1);
      if (parts.length != 4) {
        throw new IllegalArgumentException(FILE_NAME + ":" + (lineIndex + 1)
            + " expected 4 fields but found " + parts.length);
      }
      rows.add(parts);
    }
    return parseRows((Iterable<String[]>) rows);
  }

  private static Map<String, Double> parseRows(Iterable<String[]> rows) {
    // Starts from a copy of the defaults, so keys not listed keep their default value; nothing is
    // returned unless the loop finishes without throwing.
    Map<String, Double> parsed = new HashMap<>(DEFAULTS);
    Set<String> seen = new HashSet<>();
    int rowNumber = 0;
    for (String[] parts : rows) {
      rowNumber++;
      if (parts.length != 4) {
        throw new IllegalArgumentException("Row " + rowNumber + " expected 4 fields");
      }
      // Each of the three name fields is trimmed and checked separately, so the message names the
      // field that failed.
      String scope = requireId(parts[0], "scope", rowNumber);
      String id = requireId(parts[1], "id", rowNumber);
      String key = requireId(parts[2], "key", rowNumber);
      String compound = lookup(scope, id, key);
      // Only keys present in the defaults table may be overridden; a misspelled key fails the
      // whole load rather than being silently ignored.
      if (!DEFAULTS.containsKey(compound)) {
        throw new IllegalArgumentException("Row " + rowNumber
            + " has unknown runtime balance key " + compound);
      }
      // Set.add returns false for a compound already seen, so a second row for the same key is an
      // error even when both rows give the same value.
      if (!seen.add(compound)) {
        throw new IllegalArgumentException("Row " + rowNumber + " duplicates " + compound);
      }
      // Stored under the compound rebuilt from trimmed fields, so spaces around names cannot
      // create a separate key.
      parsed.put(compound, parseNonNegativeDouble(parts[3], compound, rowNumber));
    }
    return parsed;
  }

  /**
   * After trimming, accepts a letter followed by letters, digits or underscores; null counts as
   * empty and fails, as do "3D" and "Red-1". Because '|' is excluded, a valid field can never
   * shift the parts of a compound.
   */
  private static String requireId(String value, String field, int rowNumber) {
    String text = value == null ? "" : value.trim();
    if (!text.matches("[A-Za-z][A-Za-z0-9_]*")) {
      throw new IllegalArgumentException("Row " + rowNumber + " " + field + " must be an identifier");
    }
    return text;
  }

  private static double parseNonNegativeDouble(String value, String name, int rowNumber) {
    try {
      // A null value throws here and is caught, so it ends in the same error as unparseable text.
      double parsed = Double.parseDouble(value.trim());
      // NaN fails this comparison and is rejected, and negative values fall through to the throw,
      // while -0.0 compares equal to 0.0 and is kept.
      if (parsed >= 0.0) {
        return parsed;
      }
    } catch (Exception ignored) {
      // Reported below.
    }
    // Reached both for negative numbers and for any parse failure, which share one message.
    throw new IllegalArgumentException("Row " + rowNumber + " " + name + " must be a non-negative number");
  }

  /**
   * Builds the complete set of recognised keys with their default values; a key can be tuned from
   * the file only if it is listed here. Insertion order is kept for defaultRows.
   */
  private static Map<String, Double> defaults() {
    Map<String, Double> values = new LinkedHashMap<>();
    put(values, "Effects", "FloatingText", "max", 90);
    put(values, "Effects", "ClutterShard", "max", 220);
    put(values, "Effects", "EnemyHitParticle", "max", 180);
    put(values, "Effects", "WakeBubble", "max", 180);
    put(values, "Effects", "BossParticle", "max", 180);
    put(values, "Effects", "SquarePulse", "max", 70);
    put(values, "Effects", "EnemyCorpse", "max", 90);
    put(values, "Effects", "DeathShard", "max", 96);
    put(values, "Effects", "ShapeLeechText", "cooldownFrames", 8);
    put(values, "Runtime", "SemanticEntities", "globalMax", 2048);
    put(values, "Runtime", "SemanticEntities", "friendlyMax", 1536);
    put(values, "Runtime", "SemanticEntities", "hostileMax", 768);
    put(values, "Runtime", "SemanticEntities", "hitboxMax", 512);
    put(values, "Runtime", "SemanticEntities", "projectileMax", 1024);
    put(values, "Runtime", "SemanticEntities", "fieldMax", 384);
    put(values, "Runtime", "SemanticEntities", "summonMax", 192);
    put(values, "Runtime", "SemanticEntities", "trapMax", 256);
    put(values, "Runtime", "SemanticEntities", "perActionKindMax", 320);
    put(values, "Runtime", "SemanticEntities", "perTickSpawnMax", 384);
    put(values, "Runtime", "SemanticGraph", "membershipCellSize", 30);
    put(values, "Player", "Body", "size", 36.0);
    put(values, "Player", "Movement", "speed", 4.4);
    put(values, "Player", "Movement", "collisionPushBudget", 18);
    put(values, "Player", "Movement", "collisionPushMaxStep", 7.5);
    put(values, "Player", "Combat", "attackRange", 62.0);
    put(values, "Player", "Combat", "knockbackForce", 24.0);
    put(values, "Player", "Combat", "damageFlashFrames", 18.0);
    put(values, "Player", "Progression", "colorPowerLevel", 30.0);
    put(values, "Player", "Progression", "levelCap", 50.0);
    put(values, "Player", "Dash", "cooldownFrames", 240.0);
    put(values, "PlayerResource", "ShapeCapacity", "base", 92.0);
    put(values, "PlayerResource", "ShapeCapacity", "perGreen", 8.0);
    put(values, "PlayerResource", "ShapeRegen", "basePerSecond", 0.7);
    put(values, "PlayerResource", "ShapeRegen", "perGreen", 0.12);
    put(values, "PlayerResource", "ColorCapacity", "base", 48.0);
    put(values, "PlayerResource", "ColorCapacity", "perBlue", 5.0);
    put(values, "PlayerResource", "ColorRegen", "basePerSecond", 2.2);
    put(values, "PlayerResource", "ColorRegen", "perBlue", 0.08);
    put(values, "PlayerResource", "ColorRegen", "perLevel", 0.08);
    put(values, "ColorSystem", "Red", "damagePerPoint", 2.2);
    put(values, "ColorSystem", "Red", "forcePerPoint", 0.002);
    put(values, "ColorSystem", "Red", "forceCap", 0.18);
    put(values, "ColorSystem", "Red", "baseImpactForcePerPoint", 0.02);
    put(values, "ColorSystem", "Green", "persistencePerPoint", 0.002);
    put(values, "ColorSystem", "Green", "persistenceCap", 0.18);
    put(values, "ColorSystem", "Blue", "fieldAreaPerPoint", 0.002);
    put(values, "ColorSystem", "Blue", "fieldAreaCap", 0.18);
    put(values, "ColorSystem", "Yellow", "critChancePerPoint", 0.008);
    put(values, "ColorSystem", "Yellow", "critChanceCap", 0.85);
    put(values, "ColorSystem", "Yellow", "critDamagePerPoint", 0.004);
    put(values, "Inventory", "MapBag", "slots", 60);
    put(values, "Inventory", "MapBag", "columns", 12);
    put(values, "Inventory", "MapBag", "cellSize", 48);
    put(values, "Inventory", "MapBag", "gap", 10);
    put(values, "Inventory", "GearBag", "slots", 100);
    put(values, "Inventory", "GearBag", "columns", 10);
    put(values, "Inventory", "GearBag", "visibleSlots", 100);
    put(values, "Inventory", "GearBag", "cellSize", 92);
    put(values, "Inventory", "GearBag", "gap", 8);
    put(values, "Inventory", "GearMods", "slots", 32);
    put(values, "Inventory", "Stash", "slots", 100);
    put(values, "Inventory", "Stash", "columns", 10);
    put(values, "World", "BaseMap", "width", 3000.0);
    put(values, "World", "BaseMap", "height", 2100.0);
    put(values, "World", "Grid", "tileSize", 30);
    put(values, "World", "Grid", "mapDetailScale", 2.0);
    put(values, "World", "Grid", "chunkTiles", 8);
    put(values, "World", "ViewportCache", "padding", 360);
    put(values, "World", "ViewportCache", "step", 180);
    put(values, "World", "Spatial", "cellSize", 240);
    put(values, "Memory", "NexusCacheTrim", "heapUsedMb", 1024);
    put(values, "Memory", "NexusCacheTrim", "heapCommittedPercent", 62);
    put(values, "EnemyCollision", "ActorCrowd", "cellSize", 84);
    put(values, "UI", "Tooltip", "hoverDelayFrames", 8.0);
    put(values, "UI", "PassiveTreeViewportCache", "minPadding", 320);
    put(values, "UI", "PassiveTreeViewportCache", "maxPadding", 1200);
    put(values, "DevTools", "MusicBrowser", "visibleRows", 14);
    put(values, "DevTools", "MusicBrowser", "controlCount", 6);
    put(values, "MapDrops", "PortalGuarantee", "defeatedKills", 8.0);
    put(values, "MapDrops", "PortalExtraChance", "base", 0.008);
    put(values, "MapDrops", "PortalExtraChance", "eliteBonus", 0.018);
    put(values, "MapDrops", "PortalExtraChance", "hazardScale", 0.002);
    put(values, "MapDrops", "ModifierChance", "base", 0.04);
    put(values, "MapDrops", "ModifierChance", "eliteBonus", 0.06);
    put(values, "MapDrops", "ModifierChance", "hazardScale", 0.012);
    put(values, "MapDrops", "RarityRoll", "depthCap", 20);
    put(values, "MapDrops", "RarityRoll", "depthScale", 0.003);
    put(values, "MapDrops", "RarityRoll", "rarityModScale", 0.022);
    put(values, "MapDrops", "RarityRoll", "hazardModScale", 0.01);
    put(values, "MapDrops", "RarityThreshold", "legendary", 0.998);
    put(values, "MapDrops", "RarityThreshold", "rare", 0.965);
    put(values, "MapDrops", "RarityThreshold", "uncommon", 0.66);
    put(values, "ActiveSkillVfx", "TriangleRiftSparks", "baseCount", 8);
    put(values, "ActiveSkillVfx", "TriangleRiftSparks", "countPerStack", 3);
    put(values, "ActiveSkillVfx", "TriangleRiftSparks", "baseSpeed", 1.2);
    put(values, "ActiveSkillVfx", "TriangleRiftSparks", "randomSpeed", 2.6);
    put(values, "ActiveSkillVfx", "TriangleRiftSparks", "speedPerStack", 0.12);
    put(values, "ActiveSkillVfx", "TriangleRiftSparks", "originOffset", 18.0);
    put(values, "ActiveSkillVfx", "TriangleRiftSparks", "offsetPerStack", 6.0);
    put(values, "ActiveSkillVfx", "TriangleRiftSparks", "baseRadius", 4.0);
    put(values, "ActiveSkillVfx", "TriangleRiftSparks", "randomRadius", 5.0);
    put(values, "ActiveSkillVfx", "TriangleRiftSparks", "baseLife", 18);
    put(values, "ActiveSkillVfx", "TriangleRiftSparks", "randomLife", 16);
    put(values, "ActiveSkillVfx", "ApexMirage", "baseCount", 20);
    put(values, "ActiveSkillVfx", "ApexMirage", "empoweredCount", 28);
    put(values, "ActiveSkillVfx", "ApexMirage", "angleJitter", 1.1);
    put(values, "ActiveSkillVfx", "ApexMirage", "baseSpeed", 1.5);
    put(values, "ActiveSkillVfx", "ApexMirage", "randomSpeed", 3.0);
    put(values, "ActiveSkillVfx", "ApexMirage", "empoweredRandomSpeed", 4.0);
    put(values, "ActiveSkillVfx", "ApexMirage", "originOffset", 12.0);
    put(values, "ActiveSkillVfx", "ApexMirage", "randomOffset", 18.0);
    put(values, "ActiveSkillVfx", "ApexMirage", "baseRadius", 4.0);
    put(values, "ActiveSkillVfx", "ApexMirage", "randomRadius", 4.0);
    put(values, "ActiveSkillVfx", "ApexMirage", "empoweredRandomRadius", 6.0);
    put(values, "ActiveSkillVfx", "ApexMirage", "baseLife", 18);
    put(values, "ActiveSkillVfx", "ApexMirage", "randomLife", 12);
    put(values, "ActiveSkillVfx", "ApexMirage", "empoweredRandomLife", 18);
    put(values, "ActiveSkillVfx", "ApexMirage", "warmColorChance", 0.45);
    put(values, "ActiveSkillVfx", "ApexMirage", "destinationEvery", 3);
    put(values, "ActiveSkillVfx", "ApexMirage", "oldEmpoweredStacks", 5);
    put(values, "ActiveSkillVfx", "ApexMirage", "oldStacks", 3);
    put(values, "ActiveSkillVfx", "ApexMirage", "newEmpoweredStacks", 3);
    put(values, "ActiveSkillVfx", "ApexMirage", "newStacks", 2);
    put(values, "ActiveSkillRuntime", "CooldownReduction", "gearScale", 0.6);
    put(values, "ActiveSkillRuntime", "CooldownReduction", "blueScale", 0.006);
    put(values, "ActiveSkillRuntime", "CooldownReduction", "effectCountScale", 0.022);
    put(values, "ActiveSkillRuntime", "SquareBulwark", "durationScaledFloor", 220);
    put(values, "ActiveSkillRuntime", "ColorCost", "minimum", 1.5);
    put(values, "ActiveSkillRuntime", "Radius", "base", 40.0);
    put(values, "ActiveSkillRuntime", "Radius", "perSlot", 5.0);
    put(values, "Renderer", "BossParticle", "cacheSize", 1536);
    put(values, "Renderer", "BossParticle", "alphaBucketMin", 1);
    put(values, "Renderer", "BossParticle", "alphaBucketMax", 6);
    put(values, "Renderer", "BossParticle", "alphaBucketBias", 20);
    put(values, "Renderer", "BossParticle", "alphaBucketStep", 40);
    put(values, "Renderer", "BossParticle", "radiusBucketMin", 2);
    put(values, "Renderer", "BossParticle", "radiusBucketMax", 14);
    put(values, "Renderer", "BossParticle", "radiusBucketStep", 2);
    put(values, "Renderer", "BossParticle", "drawAlphaMax", 240);
    put(values, "Renderer", "BossParticle", "pad", 3);
    put(values, "Renderer", "BossParticle", "outlineAlphaMax", 160);
    put(values, "Renderer", "BossParticle", "colorQuantizeStep", 32);
    put(values, "Renderer", "SemanticAction", "bodySpriteCacheSize", 3072);
    put(values, "Renderer", "SemanticAction", "bodySpriteCachePixels", 16_000_000);
    put(values, "Renderer", "SemanticAction", "autonomousPoseCacheSize", 1024);
    put(values, "Renderer", "SemanticAction", "autonomousPoseCachePixels", 6_000_000);
    put(values, "Renderer", "SemanticAction", "pressureRelayCacheSize", 256);
    put(values, "Renderer", "SemanticAction", "pressureRelayCachePixels", 1_500_000);
    put(values, "Renderer", "SemanticAction", "polygonParticleCacheSize", 128);
    put(values, "Renderer", "SemanticAction", "polygonParticleCachePixels", 32_000);
    put(values, "Renderer", "EnemyFieldMask", "tileSize", 64);
    put(values, "Renderer", "EnemyFieldMask", "maxTiles", 64);
    put(values, "Renderer", "EnemyFieldMask", "maxClusterPixels", 720_000);
    put(values, "Interaction", "Stash", "range", 86.0);
    put(values, "Interaction", "Crafting", "range", 86.0);
    put(values, "Interaction", "EchoArchive", "range", 86.0);
    put(values, "Interaction", "NexusPortalStation", "range", 92.0);
    put(values, "Interaction", "GeometryPush", "force", 5.6);
    put(values, "DevTools", "CraftingMaterial", "grant", 25);
    put(values, "RenderPressure", "Profiler", "paintMs", 15.5);
    put(values, "RenderPressure", "Profiler", "paint10sMs", 13.5);
    put(values, "RenderPressure", "Profiler", "collisionChecks", 42);
    put(values, "RenderPressure", "Population", "activeCount", 240);
    put(values, "RenderPressure", "Population", "visibleEnemies", 42);
    put(values, "Projectile", "Player", "wallCheckInterval", 3);
    put(values, "Projectile", "Player", "wallCheckBudget", 18);
    put(values, "Projectile", "Player", "maxActive", 1_200);
    put(values, "Projectile", "Player", "maxSpawnsPerTick", 180);
    put(values, "Projectile", "RetaliationShard", "maxSpawnsPerTick", 64);
    put(values, "EnemyCollision", "PairSolver", "budget", 220);
    put(values, "EnemyCollision", "Separation", "queryRadius", 92.0);
    put(values, "EnemyCollision", "Separation", "minWeight", 0.18);
    put(values, "EnemyCollision", "Separation", "maxWeight", 0.42);
    put(values, "Director", "Spawn", "postPortalGraceFrames", 210);
    put(values, "Director", "Prewarm", "perTick", 3);
    put(values, "Director", "Prewarm", "queueLimit", 90);
    return values;
  }

  /**
   * Whole-number defaults are widened to double here, so every value is stored as a double and
   * integer callers read it back through intValue.
   */
  private static void put(Map<String, Double> values, String scope, String id, String key, double value) {
    values.put(lookup(scope, id, key), value);
  }

  /**
   * Joining with '|' matches the file's field separator, so a compound splits back into scope, id
   * and key.
   */
  private static String lookup(String scope, String id, String key) {
    return scope + "|" + id + "|" + key;
  }

  /**
   * Relies on the compound holding exactly two separators, which holds for every key in DEFAULTS.
   */
  private static String[] row(String compound, double value) {
    String[] parts = compound.split("\\|", -1);
    return new String[] {parts[0], parts[1], parts[2], String.valueOf(value)};
  }

  /**
   * Among the candidates that exist, picks the one modified most recently; the strict comparison
   * keeps the earlier candidate on a tie, and candidates whose time can't be read are skipped.
   * When none exist it still returns the outputs path, so callers see a missing file and fall back
   * to defaults.
   */
  private static Path balancePath() {
    Path best = null;
    long bestModified = Long.MIN_VALUE;
    for (Path candidate : balancePathCandidates()) {
      try {
        if (!Files.exists(candidate)) {
          continue;
        }
        long modified = Files.getLastModifiedTime(candidate).toMillis();
        if (modified > bestModified) {
          best = candidate;
          bestModified = modified;
        }
      } catch (IOException ignored) {
        // Try the next candidate.
      }
    }
    // Relative paths resolve against the process working directory.
    return best != null ? best : Paths.get("outputs", "ShapeRPG", "data", FILE_NAME);
  }

  /**
   * Lists four paths relative to the working directory, then up to two beside the code location:
   * its data directory and its parent's data directory. Any failure resolving the code location
   * leaves only the relative ones.
   */
  private static List<Path> balancePathCandidates() {
    List<Path> candidates = new ArrayList<>();
    candidates.add(Paths.get("data", FILE_NAME));
    candidates.add(Paths.get("outputs", "ShapeRPG", "data", FILE_NAME));
    candidates.add(Paths.get("..", "data", FILE_NAME));
    candidates.add(Paths.get("..", "..", "data", FILE_NAME));
    try {
      Path source = Paths.get(RuntimeBalanceConfig.class.getProtectionDomain()
          .getCodeSource()
          .getLocation()
          .toURI());
      // A JAR location is a regular file, so its containing directory is used; a classes directory
      // is used as it is.
      Path sourceDirectory = Files.isRegularFile(source) ? source.getParent() : source;
      if (sourceDirectory != null) {
        candidates.add(sourceDirectory.resolve("data").resolve(FILE_NAME));
        Path parent = sourceDirectory.getParent();
        if (parent != null) {
          candidates.add(parent.resolve("data").resolve(FILE_NAME));
        }
      }
    } catch (Exception ignored) {
      // Fall back to the relative candidates only.
    }
    return candidates;
  }
}
