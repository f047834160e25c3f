import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Component rows of every action recipe. A row is
 * ownerType|ownerId|actionId|order|componentType|componentId|key=value;key=value, and the rows of
 * one owner and action form that action's recipe. The built-in rows hold every recipe the game
 * compiles; a data file only needs the recipes it replaces, since each recipe it names replaces
 * the built-in one as a whole and any other recipe it names is added. A missing file, or a file
 * with any invalid row, gives the built-in rows.
 */
final class ActionComponentBalanceConfig {
  static final String FILE_NAME = "action_component_balance.txt";
  /**
   * The same count is enforced when splitting file lines and when checking each parsed row.
   */
  private static final int FIELD_COUNT = 7;

  private ActionComponentBalanceConfig() {}

  /**
   * The component types of ActionSemanticSchema.componentSchema, in schema order.
   */
  enum ComponentType {
    TELEGRAPH,
    PROJECTILE_EMITTER,
    FIELD,
    MELEE_STRIKE,
    SUMMON,
    TRAP,
    MOVEMENT,
    STATE,
    STATUS_EFFECT,
    PLACEMENT_PATTERN,
    REPEAT_PATTERN,
    REPEAT_DELAY,
    PRESENTATION
  }

  /**
   * Who casts the action. PLAYER recipes use a shape name, or SharedTechniqueGlyphLoadout.OWNER_ID
   * for shared techniques; ENEMY and PASSIVE recipes use GLOBAL_OWNER_ID; BOSS and MINIBOSS
   * recipes use the BossKind or MinibossKind name.
   */
  enum OwnerType {
    PLAYER,
    ENEMY,
    BOSS,
    MINIBOSS,
    PASSIVE
  }

  /**
   * Exact, case-sensitive owner id for ENEMY and PASSIVE recipes.
   */
  static final String GLOBAL_OWNER_ID = "GLOBAL";

  /**
   * One parsed row: the recipe it belongs to and its component.
   */
  record ComponentRow(OwnerType ownerType, String ownerId, String actionId, ActionComponent component) {}

  static List<String[]> defaultRows() {
    List<String[]> rows = new ArrayList<>();
    // Each array is cloned because ROWS is an unmodifiable list whose arrays are still mutable and
    // shared. Callers may then edit the returned rows without changing the built-in recipes.
    for (String[] row : DefaultRecipes.ROWS) rows.add(row.clone());
    return rows;
  }

  /**
   * The built-in rows with the recipes named by the given rows replaced or added; invalid rows
   * throw.
   */
  static List<String[]> normalizedRows(List<String[]> rows) {
    // Rows are parsed first so the merge sees trimmed, canonical rows. Any invalid row throws
    // before anything is merged.
    return merge(parseRows(rows));
  }

  /**
   * Parsing stops at the first bad row, so the list holds at most one message. The rows are
   * checked but not merged.
   */
  static List<String> validateRows(List<String[]> rows) {
    try {
      parseRows(rows);
      return List.of();
    } catch (Exception e) {
      return List.of(e.getMessage());
    }
  }

  /**
   * Reports problems as a list instead of throwing; an empty list means the file parsed.
   */
  static List<String> validateDataFile() {
    Path path = ActiveSkillBalanceConfig.balancePath(FILE_NAME);
    // Unlike loadRows, a missing file is reported here as a problem rather than quietly giving the
    // built-in rows.
    if (!Files.exists(path)) return List.of(FILE_NAME + " was not found");
    try {
      // Only parsing runs here. An empty list means loadRows would merge this file rather than
      // fall back.
      parseLines(Files.readAllLines(path, StandardCharsets.UTF_8));
      return List.of();
    } catch (Exception e) {
      return List.of(e.getMessage());
    }
  }

  /**
   * Reads the data file on every call, so a reload sees edits made since the last one.
   */
  static List<String[]> loadRows() {
    Path path = ActiveSkillBalanceConfig.balancePath(FILE_NAME);
    if (!Files.exists(path)) return defaultRows();
    try {
      return merge(parseLines(Files.readAllLines(path, StandardCharsets.UTF_8)));
    } catch (Exception e) {
      // One bad row anywhere discards the whole file and falls back to the built-in rows. Valid
      // recipes in that file are not applied either.
      return defaultRows();
    }
  }

  /**
   * Parses one row; the row number is used in error messages only.
   */
  static ComponentRow parseRow(String[] fields, int row) {
    // Rows from normalizedRows and validateRows never pass through parseLines, so the field count
    // and null check are repeated here.
    if (fields == null || fields.length != FIELD_COUNT) {
      throw new IllegalArgumentException("Row " + row + " expected " + FIELD_COUNT + " fields");
    }
    OwnerType ownerType = parseEnum(OwnerType.class, fields[0], "owner type", row);
    String ownerId = requireText(fields[1], "owner id", row);
    // The action id is made canonical before the duplicate check and the merge, so both compare
    // canonical ids.
    String actionId = canonicalActionId(ownerType, ownerId, requireText(fields[2], "action id", row), row);
    int order;
    try {
      // Any failure here, whether text that is not a number, a null field or an overflow, becomes
      // -1. That way non-numeric and negative orders share the one message below.
      order = Integer.parseInt(fields[3].trim());
    } catch (RuntimeException e) {
      order = -1;
    }
    // Zero is accepted even though built-in orders start at 10. A data file can therefore place a
    // component before every built-in one.
    if (order < 0) {
      throw new IllegalArgumentException("Row " + row + " order must be a non-negative integer");
    }
    ComponentType type = parseEnum(ComponentType.class, fields[4], "component type", row);
    String componentId = requireText(fields[5], "component id", row);
    // Executor and factory cut ids at ' ' and '#' to find repeats, so those characters would
    // make the id of another component.
    if (componentId.indexOf(' ') >= 0 || componentId.indexOf('#') >= 0) {
      throw new IllegalArgumentException("Row " + row + " component id " + componentId
          + " must not contain spaces or #");
    }
    ActionParameters parameters;
    try {
      // The parser's message gets the row prefix so every error names its row.
      parameters = ActionParameters.parse(fields[6]);
    } catch (IllegalArgumentException e) {
      throw new IllegalArgumentException("Row " + row + " " + e.getMessage());
    }
    // Keys with a fixed vocabulary (shape, material, visual, particles, aim, source, target, ...)
    // take only the values ActionSemanticSchema lists.
    for (Map.Entry<String, String> entry : parameters.values().entrySet()) {
      // An empty choice set means the key is free-form. Only keys with a listed vocabulary are
      // checked, and they match case-sensitively.
      Set<String> choices = ActionSemanticSchema.choices(entry.getKey());
      if (!choices.isEmpty() && !choices.contains(entry.getValue())) {
        throw new IllegalArgumentException("Row " + row + " " + entry.getKey() + "=" + entry.getValue()
            + " is not one of " + choices);
      }
    }
    return new ComponentRow(ownerType, ownerId, actionId,
        new ActionComponent(order, type, componentId, parameters));
  }

  /**
   * Blank lines and lines starting with # are skipped, and the split keeps trailing empty fields.
   */
  private static List<String[]> parseLines(List<String> lines) {
    List<String[]> raw = new ArrayList<>();
    for (int i = 0; i < lines.size(); i++) {
      String trimmed = lines.get(i) == null ? "" : lines.get(i).trim();
      if (trimmed.isEmpty() || trimmed.startsWith("#")) continue;
      // The -1 limit keeps trailing empty fields. For example, "PLAYER|SQUARE|X|10|STATE|s|"
      // splits into 7 fields with an empty parameter field. Without it the split gives 6 and the
      // row is rejected.
      String[] fields = trimmed.split("\\|", -1);
      if (fields.length != FIELD_COUNT) {
        // This message counts file lines, including blank and comment lines, while later errors
        // from parseRows count data rows only.
        throw new IllegalArgumentException(FILE_NAME + ":" + (i + 1)
            + " expected " + FIELD_COUNT + " fields but found " + fields.length);
      }
      raw.add(fields);
    }
    // Splitting is finished for every line before any row is checked, so a field-count error on a
    // later line is reported ahead of a content error on an earlier one.
    return parseRows(raw);
  }

  /**
   * Checks every row and returns trimmed copies. Row numbers count data rows, not file lines.
   */
  private static List<String[]> parseRows(List<String[]> rows) {
    List<String[]> parsed = new ArrayList<>();
    Set<String> seen = new HashSet<>();
    int row = 0;
    for (String[] fields : rows) {
      row++;
      ComponentRow component = parseRow(fields, row);
      // Duplicates are checked on recipe plus order, so one recipe cannot have two components at
      // the same order. Different recipes may reuse an order freely. The set spans the whole call,
      // and the first duplicate throws.
      String duplicateKey = ActionRecipe.key(component.ownerType(), component.ownerId(), component.actionId())
          + "|" + component.component().order;
      if (!seen.add(duplicateKey)) {
        throw new IllegalArgumentException("Row " + row + " duplicates " + duplicateKey);
      }
      // The stored row holds trimmed values, the canonical action id and the re-encoded
      // parameters. Built-in rows use enum names, so this keeps recipeKey in merge matching them.
      // A retired skill name and its current id also land on the same key.
      parsed.add(new String[] {
          component.ownerType().name(), component.ownerId(), component.actionId(),
          String.valueOf(component.component().order), component.component().type.name(),
          component.component().id, component.component().parameters.encoded()
      });
    }
    return parsed;
  }

  /**
   * A recipe named by the override rows takes the place of the built-in recipe of the same key;
   * recipes the built-in rows lack are appended in the order the overrides name them.
   */
  private static List<String[]> merge(List<String[]> overrides) {
    // The LinkedHashMap keeps first-appearance order, which fixes the order of appended recipes.
    Map<String, List<String[]>> replacements = new LinkedHashMap<>();
    for (String[] row : overrides) {
      // Rows are grouped by recipe even when one recipe's rows are scattered through the file.
      // Inside a recipe they keep file order and are not sorted by their order field.
      replacements.computeIfAbsent(recipeKey(row), ignored -> new ArrayList<>()).add(row);
    }
    List<String[]> merged = new ArrayList<>();
    Set<String> placed = new HashSet<>();
    // Built-in rows of one recipe sit next to each other, so a replacement goes in where that
    // recipe's first built-in row was, and the later built-in rows with the same key are dropped
    // because the key is already placed. Each replaced recipe therefore appears once, in its
    // built-in position.
    for (String[] row : defaultRows()) {
      String key = recipeKey(row);
      List<String[]> replacement = replacements.get(key);
      if (replacement == null) {
        merged.add(row);
      } else if (placed.add(key)) {
        merged.addAll(replacement);
      }
    }
    // Any key still unplaced names a recipe the built-in rows lack, so it is appended after all
    // built-in recipes in the order the overrides first named it. With no overrides, the result is
    // just a fresh copy of the built-in rows.
    replacements.forEach((key, rows) -> {
      if (placed.add(key)) merged.addAll(rows);
    });
    return merged;
  }

  /**
   * Rows reaching here are parsed or built-in, so they always have the three key fields.
   */
  private static String recipeKey(String[] row) {
    return row[0] + "|" + row[1] + "|" + row[2];
  }

  /**
   * Player skills must belong to the shape that owns them, as ActiveSkillBalanceConfig requires,
   * and retired skill names map onto their current ids; the other owner ids must name an owner
   * the runtime compiles for.
   */
  private static String canonicalActionId(OwnerType ownerType, String ownerId, String actionId, int row) {
    // Only PLAYER rows can change the action id. For BOSS and MINIBOSS only the owner is checked,
    // and for ENEMY and PASSIVE only the owner. Their action ids just have to be non-blank.
    switch (ownerType) {
      case PLAYER -> {
        if (SharedTechniqueGlyphLoadout.OWNER_ID.equals(ownerId)) {
          // The result is the enum name, so the trimmed text has to match a
          // SharedTechniqueCatalog.Id exactly, case included.
          return parseEnum(SharedTechniqueCatalog.Id.class, actionId, "shared technique", row).name();
        }
        // The shape owner is checked before the skill id is parsed, and the row stores the
        // returned id's name.
        return ActiveSkillBalanceConfig.ActiveSkillId.parse(actionId,
            parseEnum(ShapeChoice.class, ownerId, "player owner", row), row).name();
      }
      case BOSS -> parseEnum(BossKind.class, ownerId, "boss owner", row);
      case MINIBOSS -> {
        // NONE is a valid MinibossKind constant but is rejected as an owner.
        if (parseEnum(MinibossKind.class, ownerId, "miniboss owner", row) == MinibossKind.NONE) {
          throw new IllegalArgumentException("Row " + row + " has invalid miniboss owner NONE");
        }
      }
      case ENEMY, PASSIVE -> {
        // ownerId is already trimmed, so surrounding spaces pass, but the comparison is
        // case-sensitive.
        if (!GLOBAL_OWNER_ID.equals(ownerId)) {
          throw new IllegalArgumentException("Row " + row + " " + ownerType + " owner must be "
              + GLOBAL_OWNER_ID);
        }
      }
    }
    return actionId;
  }

  private static String requireText(String value, String label, int row) {
    // A null field counts as blank.
    String trimmed = value == null ? "" : value.trim();
    if (trimmed.isEmpty()) throw new IllegalArgumentException("Row " + row + " has a blank " + label);
    return trimmed;
  }

  private static <E extends Enum<E>> E parseEnum(Class<E> type, String value, String label, int row) {
    try {
      // A null value throws on trim and is reported as invalid like any unknown name. Names must
      // match the constant exactly after trimming.
      return Enum.valueOf(type, value.trim());
    } catch (RuntimeException e) {
      throw new IllegalArgumentException("Row " + row + " has invalid " + label + " " + value);
    }
  }

  /**
   * The built-in recipes. Each one follows what the project says of its action: the description
   * in Text (skill.action.*, technique.*), EnemyActionId's summary, and the sizes, counts and
   * multipliers of ActiveSkillBalanceConfig, SharedTechniqueCatalog, EnemySkillBalanceConfig,
   * BossActionBalanceConfig and MinibossActionBalanceConfig. Orders step by 10 so a data file
   * can slot a component between two built-in ones.
   */
  private static final class DefaultRecipes {
    /**
     * These are short aliases for the builder calls below. PLACEMENT_PATTERN has no alias and no
     * built-in recipe uses it.
     */
    private static final ComponentType TELEGRAPH = ComponentType.TELEGRAPH;
    private static final ComponentType PROJECTILE = ComponentType.PROJECTILE_EMITTER;
    private static final ComponentType FIELD = ComponentType.FIELD;
    private static final ComponentType STRIKE = ComponentType.MELEE_STRIKE;
    private static final ComponentType SUMMON = ComponentType.SUMMON;
    private static final ComponentType TRAP = ComponentType.TRAP;
    private static final ComponentType MOVEMENT = ComponentType.MOVEMENT;
    private static final ComponentType STATE = ComponentType.STATE;
    private static final ComponentType STATUS = ComponentType.STATUS_EFFECT;
    private static final ComponentType PATTERN = ComponentType.REPEAT_PATTERN;
    private static final ComponentType DELAY = ComponentType.REPEAT_DELAY;
    private static final ComponentType PRESENTATION = ComponentType.PRESENTATION;

    /**
     * This is built once, when the class is initialised. List.copyOf keeps the list itself
     * unmodifiable, but not the arrays inside it.
     */
    static final List<String[]> ROWS = build();

    private final List<String[]> rows = new ArrayList<>();
    /**
     * This is mutable builder state and is only used by the single build() call during class
     * initialisation.
     */
    private OwnerType ownerType;
    private String ownerId;
    private String actionId;
    private int order;

    private DefaultRecipes recipe(OwnerType type, String owner, String action) {
      ownerType = type;
      ownerId = owner;
      actionId = action;
      // Each recipe restarts numbering, so orders only need to be unique inside a recipe.
      order = 0;
      return this;
    }

    private DefaultRecipes add(ComponentType type, String id, String parameters) {
      // The order goes up before the row is added, so a recipe's components get 10, 20, 30 and so
      // on. For SQUARE_BLOCK_RAM that makes the cast PRESENTATION 10, the ram STRIKE 20 and the
      // damage STATUS 30.
      order += 10;
      rows.add(new String[] {ownerType.name(), ownerId, actionId, String.valueOf(order), type.name(), id, parameters});
      return this;
    }

    /**
     * The cast pose of a player action, read from its PRESENTATION component.
     */
    private DefaultRecipes gesture(String gesture, int anticipation, int recovery, double intensity) {
      // The gesture is a component too and takes the first order slot of any recipe that calls it
      // first. The double is concatenated as Java prints it, so 0.85 becomes "0.85" and 1.0
      // becomes "1.0".
      return add(PRESENTATION, "cast", "gesture=" + gesture + ";anticipationFrames=" + anticipation
          + ";recoveryFrames=" + recovery + ";intensity=" + intensity);
    }

    private DefaultRecipes player(ActiveSkillBalanceConfig.ActiveSkillId id) {
      // The owner is the skill's own shape, which is what canonicalActionId requires of PLAYER
      // rows.
      return recipe(OwnerType.PLAYER, id.shape.name(), id.name());
    }

    private static List<String[]> build() {
      // The call order here sets the order of the built-in rows. That order decides where replaced
      // recipes land and where appended ones follow.
      DefaultRecipes d = new DefaultRecipes();
      d.squareSkills();
      d.circleSkills();
      d.triangleSkills();
      d.sharedTechniques();
      d.enemyActions();
      d.enemyProfiles();
      d.bossActions();
      d.minibossActions();
      d.passiveTriggers();
      return List.copyOf(d.rows);
    }

    private void squareSkills() {
      // "Drive a square impact through the front line and build Guard from the hit."
      player(ActiveSkillBalanceConfig.ActiveSkillId.SQUARE_BLOCK_RAM)
          .gesture("THRUST", 3, 8, 0.85)
          .add(STRIKE, "ram", "shape=SQUARE;source=caster;radius=34;width=64;depth=52;duration=10;spawnOffset=42;"
              + "consumeOnHit=false;filledCollision=true;visualPrimitive=SQUARE;material=squareMasonry;visual=impactBody;"
              + "particles=plateFragments;tags=Guard")
          .add(STATUS, "damage", "triggerFrom=ram;damage=1.0;knockback=6")
          .add(STATUS, "guard", "triggerFrom=ram;target=self;stacks=1;maxStacks=4;duration=240;mitigation=0.12")
          .add(PRESENTATION, "impact", "trigger=damage;triggerFrom=damage;primitive=SQUARE;count=6;duration=14;"
              + "spread=1.0;speed=2.2;color=#84C4FF;secondaryColor=#F7CD5C");
      // A movable bastion: tethers nearby enemies, Guard on contact, reacts to statuses.
      player(ActiveSkillBalanceConfig.ActiveSkillId.SQUARE_ANCHOR_BASTION)
          .gesture("CONSTRUCT", 5, 10, 0.9)
          .add(SUMMON, "bastion", "shape=SQUARE;source=target;target=area;castRange=260;radius=30;width=60;depth=60;"
              + "duration=600;visualPrimitive=SQUARE;material=squareMasonry;visual=kineticBody;particles=fortificationSparks;"
              + "aiCoverAnchor=true;tags=Guard,Tether")
          .add(STATUS, "displacementTether", "triggerFrom=bastion;tetherRadius=132;tetherMaxTargets=3;tetherReturnForce=7.5;"
              + "tetherDamage=0.18;tetherBossDamage=0.12;tetherSnapCooldown=24")
          .add(STATUS, "kineticBody", "triggerFrom=bastion;mass=3.0;solid=true;friction=0.9;pushTransfer=1.0;"
              + "collisionDamage=0.35;crushDamage=0.6")
          .add(STATUS, "geometryReactor", "triggerFrom=bastion;explodeOnSunder=true;controlOnSlow=true;controlOnStun=true;"
              + "pulseOnViral=true;moveOnKnockback=true;explosionDamage=0.8;controlDamage=0.25;viralDamage=0.2;"
              + "removeOnSunder=false")
          .add(STATUS, "guard", "triggerFrom=bastion;target=self;stacks=1;maxStacks=4;duration=240;mitigation=0.12");
      // A two-step square verdict forward, then two reactive pillars in a line.
      player(ActiveSkillBalanceConfig.ActiveSkillId.SQUARE_PILLAR_VOLLEY)
          .gesture("SLAM", 4, 10, 1.0)
          .add(DELAY, "verdictSteps", "count=2;delay=8")
          .add(STRIKE, "verdict", "shape=SQUARE;source=caster;radius=32;width=60;depth=46;duration=10;formation=forward;"
              + "startDistance=40;spacing=44;consumeOnHit=false;visualPrimitive=SQUARE;material=pillarVolley;visual=impactBody")
          .add(STATUS, "damage", "triggerFrom=verdict;damage=1.0;knockback=9")
          .add(DELAY, "pillarDelay", "firstDelay=16")
          .add(PATTERN, "pillarLine", "count=2;formation=sourceTarget;spacing=72")
          .add(SUMMON, "pillar", "shape=SQUARE;source=caster;radius=20;width=36;depth=36;startDistance=64;duration=420;"
              + "visualPrimitive=SQUARE;material=pillarVolley;visual=kineticBody;particles=plateFragments")
          .add(STATUS, "kineticBody", "triggerFrom=pillar;mass=2.4;solid=true;collisionDamage=0.3;crushDamage=0.45")
          .add(STATUS, "geometryReactor", "triggerFrom=pillar;explodeOnSunder=true;controlOnSlow=true;controlOnStun=true;"
              + "pulseOnViral=true;moveOnKnockback=true;explosionDamage=0.9;controlDamage=0.3;viralDamage=0.25;"
              + "removeOnSunder=true");
      // Regenerating plates (skill.semantic.state.plating): each reduces damage and feeds a
      // projectile, and a plate shed onto an attacker bursts when it is Sundered (the keys
      // SemanticStateTooltipService reads). Like the reservoir it is a state-only action: no
      // entity at cast, so ActiveActionSemanticIndex and the tooltip treat it as a passive state.
      player(ActiveSkillBalanceConfig.ActiveSkillId.SQUARE_IRON_REPRISAL)
          .gesture("ATTUNE", 2, 6, 0.6)
          .add(STATE, "plating", "effect=plating;state=plating;target=self;source=self;duration=0;maxStacks=5;"
              + "startingStacks=2;regenInterval=150;regenAmount=1;mitigationPerStack=0.04;projectileSpend=plating;"
              + "projectileBonusCount=1;detonateDamage=0.5;detonateDamagePerStack=0.25;tags=Guard,Defense");
      // A charged point-blank slam in every direction; charge widens the slam and raises the
      // launch impulse given to nearby kinetic geometry.
      player(ActiveSkillBalanceConfig.ActiveSkillId.SQUARE_KINETIC_VERDICT)
          .gesture("SLAM", 6, 12, 1.2)
          .add(STRIKE, "verdict", "shape=SQUARE;source=caster;spawnOffset=0;radius=96;width=150;depth=150;"
              + "chargeMinWidth=84;chargeMinDepth=84;duration=12;consumeOnHit=false;filledCollision=true;"
              + "geometryImpactScope=allKinetic;geometryImpactDirection=radial;geometryImpulseMin=3;"
              + "geometryImpulseMax=24;geometryImpulseExponent=1.65;visualPrimitive=SQUARE;material=squareMasonry;"
              + "visual=impactPulse;particles=plateFragments")
          .add(STATUS, "damage", "triggerFrom=verdict;damage=1.0;knockback=14");
      // Four immense walls around the aimed area that close inward and crush what they catch.
      player(ActiveSkillBalanceConfig.ActiveSkillId.SQUARE_NO_EXIT)
          .gesture("CONSTRUCT", 6, 12, 1.1)
          .add(SUMMON, "wall", "shape=SQUARE;source=target;target=area;castRange=420;count=4;formation=inward;"
              + "anchorDistance=150;radius=34;width=190;depth=26;duration=240;visualPrimitive=SQUARE;material=squareMasonry;"
              + "visual=blockerFormation;presentation=orientedBlocker")
          .add(STATUS, "kineticBody", "triggerFrom=wall;mass=6.0;solid=true;initialSpeed=2.4;friction=0.985;"
              + "collisionDamage=0.4;crushDamage=1.1;nearbyBodyDamageScale=0.5;nearbyBodyRadius=220;nearbyBodyCap=6;"
              + "pushesBodies=true;bodyCollisions=true")
          .add(STATUS, "geometryReactor", "triggerFrom=wall;explodeOnSunder=true;controlOnSlow=true;controlOnStun=true;"
              + "pulseOnViral=true;explosionDamage=0.7;controlDamage=0.3;viralDamage=0.2;removeOnSunder=false");
    }

    private void circleSkills() {
      // A circular wave that pushes enemies and turns the impact into Ripple Shield.
      player(ActiveSkillBalanceConfig.ActiveSkillId.CIRCLE_RIPPLE_PUSH)
          .gesture("EMANATE", 3, 8, 0.8)
          .add(STRIKE, "wave", "shape=CIRCLE;source=caster;radius=46;spawnOffset=44;duration=12;consumeOnHit=false;"
              + "visualPrimitive=RING;material=cyanWave;visual=wave;particles=bubbles")
          .add(STATUS, "damage", "triggerFrom=wave;damage=1.0;knockback=12")
          .add(STATUS, "shield", "triggerFrom=wave;target=self;shieldPercent=0.35;duration=180");
      // A viral field that damages, infects and sustains the caster while enemies stay inside.
      player(ActiveSkillBalanceConfig.ActiveSkillId.CIRCLE_VIRAL_GYRE)
          .gesture("EMANATE", 4, 10, 0.9)
          .add(FIELD, "gyre", "shape=CIRCLE;source=target;target=area;castRange=320;radius=84;duration=240;tick=20;"
              + "damage=0.22;visualPrimitive=CIRCLE;material=viralPuddle;visual=microbialField;particles=viralBubbles;"
              + "motion=swirl")
          .add(STATUS, "viralStack", "triggerFrom=gyre;duration=150;maxStacks=12")
          .add(STATUS, "selfHeal", "triggerFrom=gyre;target=self;heal=0.006");
      // A lasting bloom fed by Viral stacks without consuming them; afflicted enemies make it
      // grow and spread their status with each pulse.
      player(ActiveSkillBalanceConfig.ActiveSkillId.CIRCLE_CONTAGION_BLOOM)
          .gesture("INSCRIBE", 4, 10, 0.9)
          .add(FIELD, "bloom", "shape=CIRCLE;source=target;target=area;castRange=360;radius=64;duration=420;tick=30;"
              + "damage=0.3;visualPrimitive=CIRCLE;material=corruptedGarden;visual=statusGarden;particles=corruptedGarden")
          .add(STATUS, "stackDetonate", "triggerFrom=bloom;status=viral;damagePerStack=0.08;healingFraction=0.02;"
              + "resourcePerStack=0.5;consumeStatus=false")
          .add(STATUS, "statusAssimilator", "triggerFrom=bloom;statuses=viral,slow,sunder,mark;growthPerStatus=16;"
              + "maxGrowth=64;statusDuration=150");
      // Stored infection (skill.semantic.state.reservoir): Viral kills add stacks, the next direct
      // hit spends them.
      player(ActiveSkillBalanceConfig.ActiveSkillId.CIRCLE_VIRAL_RESERVOIR)
          .gesture("ATTUNE", 2, 6, 0.6)
          .add(STATE, "reservoir", "effect=reservoir;state=reservoir;target=self;source=self;duration=0;maxStacks=10;"
              + "stacksPerKill=1;maxSpend=10;damagePerStackScale=0.025;statusDuration=150;keyword=Reservoir;"
              + "trigger=directDamage;tags=Viral");
      // A roaming host that hunts enemies and leaves infectious growths behind.
      player(ActiveSkillBalanceConfig.ActiveSkillId.CIRCLE_PATIENT_ZERO)
          .gesture("ASSEMBLE", 5, 10, 0.9)
          .add(SUMMON, "host", "shape=CIRCLE;source=target;target=area;castRange=260;radius=20;duration=720;"
              + "visualPrimitive=CIRCLE;material=viralPuddle;visual=payloadHost;particles=viralBubbles;companionHud=true;"
              + "companionLabel=Patient Zero;destructible=true;summonShape=120")
          .add(STATUS, "mobileHost", "triggerFrom=host;moveSpeed=1.6;leash=420;emitEvery=60;emitRadius=34;"
              + "emitDuration=150;emitTick=24;minion=true;destructible=true;minionLabel=Patient Zero;minionCap=1;summonShape=120")
          .add(STATUS, "damage", "triggerFrom=host;damage=0.25")
          .add(STATUS, "viralStack", "triggerFrom=host;duration=150;maxStacks=12");
      // Binds infected enemies into one organism that echoes growth, pulses and death blooms.
      player(ActiveSkillBalanceConfig.ActiveSkillId.CIRCLE_COMMON_ORGANISM)
          .gesture("INSCRIBE", 6, 12, 1.0)
          .add(FIELD, "organism", "shape=CIRCLE;source=target;target=area;castRange=420;radius=150;duration=600;tick=45;"
              + "damage=0.12;visualPrimitive=CIRCLE;material=greenHalo;visual=network;particles=viralBubbles")
          .add(STATUS, "statusNetwork", "triggerFrom=organism;memberStatus=viral;maxMembers=12;linkRange=220;"
              + "bossProxyEvery=90")
          .add(STATUS, "viralStack", "triggerFrom=organism;duration=180;maxStacks=12");
    }

    private void triangleSkills() {
      // A fast triangular dart that deals direct damage and leeches Shape.
      player(ActiveSkillBalanceConfig.ActiveSkillId.TRIANGLE_APEX_DART)
          .gesture("PROJECT", 2, 6, 0.8)
          .add(PROJECTILE, "dart", "shape=TRIANGLE;source=caster;aim=smartForward;speed=13;radius=10;duration=42;"
              + "spawnOffset=22;visualPrimitive=TRIANGLE;material=warmShard;visual=projectileBody")
          .add(STATUS, "damage", "triggerFrom=dart;damage=1.0")
          .add(STATUS, "leech", "triggerFrom=dart;percent=0.04");
      // A charged piercing beam (72 charge frames); only full power damages hostile geometry.
      player(ActiveSkillBalanceConfig.ActiveSkillId.TRIANGLE_PRISMATIC_LANCE)
          .gesture("PROJECT", 6, 10, 1.1)
          .add(TELEGRAPH, "chargeGuide", "mode=castGuide;shape=LINE;source=caster;target=aim;windup=72")
          .add(STRIKE, "lance", "shape=LINE;source=caster;radius=14;width=34;depth=520;chargeMinWidth=12;"
              + "centerOffset=depthHalf;duration=14;consumeOnHit=false;filledCollision=true;geometryImpact=fullCharge;"
              + "visualPrimitive=RAY;material=voidShard;visual=rayHit;particles=riftNeedles;tags=Pierce")
          .add(STATUS, "damage", "triggerFrom=lance;damage=1.0");
      // A solid, movable turret that launches void needles, harder at afflicted targets.
      player(ActiveSkillBalanceConfig.ActiveSkillId.TRIANGLE_RIFT_SENTINEL)
          .gesture("CONSTRUCT", 4, 10, 0.9)
          .add(SUMMON, "sentinel", "shape=TRIANGLE;source=target;target=area;castRange=300;radius=22;width=44;depth=44;"
              + "duration=720;visualPrimitive=TRIANGLE;material=voidShard;visual=riftApex;particles=riftNeedles;"
              + "articulatedTurret=true;companionHud=true;companionLabel=Rift Sentinel;tick=40")
          .add(STATUS, "targetTurret", "triggerFrom=sentinel;range=320;maxTargets=2;damage=0.55;projectilePayloadId=needle;"
              + "priorityStatuses=viral,slow,sunder,mark;statusDamageMultiplier=1.5")
          .add(STATUS, "kineticBody", "triggerFrom=sentinel;mass=2.0;solid=true;friction=0.9")
          .add(PROJECTILE, "needle", "trigger=turretPulse;shape=TRIANGLE;source=caster;aim=target;speed=11;radius=7;"
              + "duration=40;visualPrimitive=TRIANGLE;material=voidShard;visual=needle")
          .add(STATUS, "damage", "triggerFrom=needle;damage=1.0");
      // Disjointed void apices; three of them bind a darklight field between them.
      player(ActiveSkillBalanceConfig.ActiveSkillId.TRIANGLE_VOID_CONSTELLATION)
          .gesture("ASSEMBLE", 3, 8, 0.8)
          .add(SUMMON, "apex", "shape=TRIANGLE;source=target;target=area;castRange=380;radius=16;width=32;depth=32;"
              + "duration=900;visualPrimitive=TRIANGLE;material=voidShard;visual=artilleryApex;particles=riftNeedles;tick=30")
          .add(STATUS, "targetTurret", "triggerFrom=apex;range=260;maxTargets=1;damage=0.2;networkId=voidConstellation;"
              + "networkMaxActive=3;networkLinkRange=420;networkDamagePerLink=0.25;networkField=true");
      // A slow luminous axis that keeps piercing; friendly projectiles crossing it accelerate,
      // hit harder and pierce two more enemies.
      player(ActiveSkillBalanceConfig.ActiveSkillId.TRIANGLE_REFRACTION_RAIL)
          .gesture("PROJECT", 4, 8, 0.9)
          .add(PROJECTILE, "rail", "shape=LINE;source=caster;aim=smartForward;speed=2.4;radius=16;width=24;depth=150;"
              + "duration=150;pierce=12;consumeOnHit=false;visualPrimitive=LINE;material=beam;visual=transversal")
          .add(STATUS, "damage", "triggerFrom=rail;damage=0.45")
          .add(STATUS, "projectileModifier", "triggerFrom=rail;damageMultiplier=1.35;speedMultiplier=1.4;pierceBonus=2;"
              + "maxInputs=12;align=host;inheritHostPayloads=true");
      // A temporary constellation around the aimed point that attacks along linked paths;
      // afflicted enemies become vertices and take 55% more damage.
      player(ActiveSkillBalanceConfig.ActiveSkillId.TRIANGLE_CONSTELLATION_ROUTING)
          .gesture("INSCRIBE", 4, 10, 1.0)
          .add(FIELD, "constellation", "shape=TRIANGLE;source=target;target=area;castRange=420;radius=150;duration=300;"
              + "visualPrimitive=STAR;material=voidShard;visual=constellationGraph;particles=riftNeedles")
          .add(STATUS, "targetGraph", "triggerFrom=constellation;memberStatus=viral,slow,sunder,mark;maxVertices=8;"
              + "baseVertices=4;edgeWidth=18;routeRange=260;routeDamageMultiplier=1.0;prioritizeStatus=true;"
              + "pulseEvery=30;pulseDamage=0.4;statusDamageMultiplier=1.55");
    }

    /**
     * SharedTechniqueCatalog's defaults: a resonance pulse and the two passive techniques.
     */
    private void sharedTechniques() {
      // Owned by SharedTechniqueGlyphLoadout.OWNER_ID, so canonicalActionId checks the action
      // against SharedTechniqueCatalog.Id rather than a shape's skills.
      recipe(OwnerType.PLAYER, SharedTechniqueGlyphLoadout.OWNER_ID, SharedTechniqueCatalog.Id.CONCORDANT_PULSE.name())
          .gesture("EMANATE", 4, 8, 0.9)
          .add(FIELD, "pulse", "shape=CIRCLE;source=target;target=area;castRange=560;radius=150;duration=18;"
              + "damage=0.78;range=560;cooldownFrames=840;maxTargets=6;entityDamageScale=0.35;multiTargetExponent=0.50;"
              + "visualPrimitive=RING;material=cyanWave;visual=impactPulse");
      // There is no gesture call, so this recipe has no PRESENTATION component and its STATE sits
      // at order 10.
      recipe(OwnerType.PLAYER, SharedTechniqueGlyphLoadout.OWNER_ID, SharedTechniqueCatalog.Id.RESERVE_LATTICE.name())
          .add(STATE, "reserve", "effect=reserveDefense;state=reserveLattice;target=self;duration=0;startingCharges=1;"
              + "maxCharges=2;regenInterval=360;damageReduction=0.30;triggerShapeFraction=0.06");
      // This recipe also has no gesture, so its STATE is at order 10.
      recipe(OwnerType.PLAYER, SharedTechniqueGlyphLoadout.OWNER_ID, SharedTechniqueCatalog.Id.LASTING_GEOMETRY.name())
          .add(STATE, "remnant", "effect=remnant;state=lastingGeometry;target=self;duration=720;remnantDuration=720;maxRemnants=4;"
              + "remnantRange=180;damage=0.62;fallbackActionCount=3;fallbackRemnantRadius=42");
    }

    /**
     * Enemy recipes always use GLOBAL_OWNER_ID, the only owner id accepted for ENEMY rows.
     */
    private DefaultRecipes enemy(String action) {
      return recipe(OwnerType.ENEMY, GLOBAL_OWNER_ID, action);
    }

    /**
     * The 17 selectable EnemyActionIds. Telegraph type, size, windup and damage multiplier stay in
     * EnemySkillBalanceConfig; each recipe repeats the telegraph type and the normal/elite sizes
     * so its bodies match the warning, and runtime*Base keys hand the area over to the live
     * telegraph. Hostile recipes have no TELEGRAPH component: the enemy has already telegraphed
     * when the action fires.
     */
    private void enemyActions() {
      // Basic enemy projectile cast.
      enemy("BOLT")
          .add(PROJECTILE, "bolt", "shape=TRIANGLE;source=caster;aim=target;speed=6.0;radius=9;duration=96;"
              + "spawnOffset=16;visualPrimitive=TRIANGLE;material=warmShard;visual=projectileBody;telegraphType=LINE;"
              + "sound=projectile")
          .add(STATUS, "damage", "triggerFrom=bolt;damage=1.0");
      // Multi-shot projectile cast, also used by Sovereign enemies.
      enemy("VOLLEY")
          .add(PATTERN, "volleyFan", "count=3;formation=fan;spread=0.22")
          .add(PROJECTILE, "volley", "shape=TRIANGLE;source=caster;aim=target;speed=5.6;radius=8;duration=100;"
              + "spawnOffset=16;visualPrimitive=TRIANGLE;material=warmShard;visual=projectileBody;telegraphType=LINE;"
              + "sound=projectile;volleyProfile=true;volleyCount=3;sovereignCount=5;projectileVolleySpeed=5.6")
          .add(STATUS, "damage", "triggerFrom=volley;damage=1.0");
      // Close-range circular burst.
      enemy("NOVA")
          .add(STRIKE, "nova", "shape=CIRCLE;source=caster;anchorDistance=0;radius=78;radiusElite=96;duration=12;"
              + "consumeOnHit=false;visualPrimitive=RING;material=violetBurst;visual=burst;telegraphType=CIRCLE;sound=nova")
          .add(STATUS, "damage", "triggerFrom=nova;damage=1.0");
      // Tide Snare: a circle field that slows and controls space.
      enemy("SLOW_FIELD")
          .add(FIELD, "tide", "shape=CIRCLE;source=target;radius=72;radiusElite=92;runtimeRadiusBase=72;"
              + "runtimeRadiusBaseElite=92;duration=150;tick=20;damage=0.2;visualPrimitive=RING;material=cyanWave;"
              + "visual=slowField;telegraphType=RING;sound=slowField")
          .add(STATUS, "slow", "triggerFrom=tide;strength=0.35;duration=90");
      // Line dash and cut: the caster advances along the telegraph behind its strike.
      enemy("LUNGE")
          .add(STRIKE, "lunge", "shape=LINE;source=caster;radius=24;width=46;widthElite=56;depth=170;depthElite=210;"
              + "runtimeWidthBase=46;runtimeWidthBaseElite=56;runtimeDepthBase=170;runtimeDepthBaseElite=210;"
              + "centerOffset=depthHalf;duration=10;consumeOnHit=false;visualPrimitive=LINE;material=redImpact;"
              + "visual=impactBody;telegraphType=LINE;sound=lunge;sourceAdvanceScale=0.85;sourceClearanceScale=1.2")
          .add(STATUS, "damage", "triggerFrom=lunge;damage=1.0;knockback=5");
      // Close-range area slam.
      enemy("GROUND_SLAM")
          .add(STRIKE, "slam", "shape=CIRCLE;source=caster;anchorDistance=0;radius=82;radiusElite=104;duration=12;"
              + "consumeOnHit=false;visualPrimitive=RING;material=redImpact;visual=impactPulse;color=#FFC460;"
              + "telegraphType=RING;sound=slam")
          .add(STATUS, "damage", "triggerFrom=slam;damage=1.0;knockback=8");
      // Signal Ray: a long-range ray along the telegraph.
      enemy("RAY")
          .add(STRIKE, "ray", "shape=LINE;source=caster;radius=22;width=44;widthElite=58;depth=660;depthElite=760;"
              + "runtimeWidthBase=44;runtimeWidthBaseElite=58;runtimeDepthBase=660;runtimeDepthBaseElite=760;"
              + "centerOffset=depthHalf;duration=14;consumeOnHit=false;visualPrimitive=RAY;material=beam;visual=rayHit;"
              + "telegraphType=RAY;sound=ray")
          .add(STATUS, "damage", "triggerFrom=ray;damage=1.0");
      // Bulwark Field: a square field that absorbs projectiles.
      enemy("SQUARE_BULWARK_FIELD")
          .add(FIELD, "bulwark", "shape=SQUARE;source=target;radius=96;radiusElite=122;runtimeRadiusBase=96;"
              + "runtimeRadiusBaseElite=122;duration=240;projectileBlockCapacity=6;projectileBlockPulseDamage=0.4;"
              + "visualPrimitive=SQUARE;material=blueGuard;visual=blocker;color=#84C4FF;telegraphType=RING;sound=slowField");
      // Aftershock Field: a square field that deals repeated aftershock damage.
      enemy("SQUARE_AFTERSHOCK_FIELD")
          .add(FIELD, "aftershock", "shape=SQUARE;source=target;radius=92;radiusElite=118;runtimeRadiusBase=92;"
              + "runtimeRadiusBaseElite=118;duration=150;tick=30;damage=0.5;visualPrimitive=SQUARE;"
              + "material=yellowFracture;visual=fractureField;color=#F7CD5C;telegraphType=RING;sound=slam");
      // Spore: a circle projectile that slows and suppresses healing.
      enemy("CIRCLE_SPORE")
          .add(PROJECTILE, "spore", "shape=CIRCLE;source=caster;aim=target;speed=5.2;radius=11;duration=110;"
              + "spawnOffset=16;visualPrimitive=CIRCLE;material=greenPool;visual=spore;particles=viralBubbles;"
              + "color=#4ED87C;telegraphType=LINE;sound=projectile;suppressesHealing=true;slowStrength=0.3")
          .add(STATUS, "damage", "triggerFrom=spore;damage=1.0;suppressHealing=true")
          .add(STATUS, "slow", "triggerFrom=spore;strength=0.3;duration=90");
      // Renewal Field: a circle support field that restores nearby enemies.
      enemy("CIRCLE_RENEWAL_FIELD")
          .add(FIELD, "renewal", "shape=CIRCLE;source=target;radius=106;radiusElite=132;runtimeRadiusBase=106;"
              + "runtimeRadiusBaseElite=132;duration=180;tick=30;visualPrimitive=CIRCLE;material=greenHalo;"
              + "visual=statusGarden;color=#74F4A2;telegraphType=RING;sound=slowField")
          .add(STATUS, "allyHeal", "triggerFrom=renewal;healPercent=0.04;feedbackCadence=30;feedbackFrames=18");
      // Needle: a triangle precision projectile.
      enemy("TRIANGLE_NEEDLE")
          .add(PROJECTILE, "needle", "shape=TRIANGLE;source=caster;aim=target;speed=8.4;radius=7;duration=80;"
              + "spawnOffset=16;visualPrimitive=TRIANGLE;material=warmShard;visual=needle;color=#FF8054;"
              + "telegraphType=LINE;sound=projectile")
          .add(STATUS, "damage", "triggerFrom=needle;damage=1.0");
      // Vector Haste: a triangle support field that wakes and accelerates enemies.
      enemy("TRIANGLE_HASTE_FIELD")
          .add(FIELD, "haste", "shape=TRIANGLE;source=target;radius=116;radiusElite=146;runtimeRadiusBase=116;"
              + "runtimeRadiusBaseElite=146;duration=180;visualPrimitive=TRIANGLE;material=goldHaste;visual=halo;"
              + "color=#FFD660;telegraphType=RING;sound=slowField")
          .add(STATUS, "allyAdvance", "triggerFrom=haste;speed=1.6;feedbackFrames=18");
      // Bulwark Seed: temporary geometry that intercepts projectiles.
      enemy("BULWARK_SEED")
          .add(SUMMON, "seed", "shape=SQUARE;source=target;target=area;radius=46;radiusElite=58;runtimeRadiusBase=46;"
              + "runtimeRadiusBaseElite=58;duration=300;projectileBlockCapacity=4;visualPrimitive=SQUARE;"
              + "material=blueGuard;visual=blocker;color=#74A8DA;telegraphType=CIRCLE;sound=slowField");
      // Mending Node: a temporary node that repairs nearby enemies.
      enemy("MENDING_NODE")
          .add(SUMMON, "node", "shape=CIRCLE;source=target;target=area;radius=54;radiusElite=68;runtimeRadiusBase=54;"
              + "runtimeRadiusBaseElite=68;duration=300;visualPrimitive=CIRCLE;material=greenHalo;visual=halo;"
              + "color=#70E29A;telegraphType=CIRCLE;sound=slowField")
          .add(STATUS, "allyHeal", "triggerFrom=node;healPercent=0.03;queryRadiusBonus=60;feedbackCadence=30;"
              + "feedbackFrames=18");
      // Vector Gate: a directional lane ahead of the caster that accelerates enemies.
      enemy("VECTOR_GATE")
          .add(FIELD, "gate", "shape=LINE;source=forwardAnchor;centerDistance=90;radius=36;width=72;widthElite=90;"
              + "depth=180;depthElite=220;runtimeWidthBase=72;runtimeWidthBaseElite=90;runtimeDepthBase=180;"
              + "runtimeDepthBaseElite=220;duration=210;visualPrimitive=LINE;material=goldHaste;visual=linkedGate;"
              + "color=#FFCA58;telegraphType=LINE;sound=slowField")
          .add(STATUS, "allyAdvance", "triggerFrom=gate;speed=2.2;feedbackFrames=18");
      // Fracture Mine: a visible mine that bursts into damaging fragments.
      enemy("FRACTURE_MINE")
          .add(TRAP, "mine", "shape=TRIANGLE;source=target;target=area;radius=46;radiusElite=58;triggerRadius=46;"
              + "triggerRadiusElite=58;duration=420;armedDelay=20;onTrigger=projectileNova;triggerCount=6;"
              + "triggerSpeed=5.0;triggerDuration=70;triggerRadiusEffect=8;triggerDamage=1.0;visualPrimitive=DIAMOND;"
              + "material=violetRift;visual=trap;color=#D370FF;telegraphType=CIRCLE;sound=projectile");
    }

    /**
     * Profiles read by EnemySemanticActionRuntime before the action's own commands: one per
     * EnemyAbilityKit.ShapeKit and one for the of Sparks affix. They only set profile keys, so
     * their STATE component builds no entity.
     */
    private void enemyProfiles() {
      // Profile action ids are plain strings. For ENEMY rows the parser only checks that they are
      // non-blank.
      enemy("ENEMY_PROFILE_SQUARE")
          .add(STATE, "kitProfile", "target=self;duration=1;castSparks=14;projectileSpeedMultiplier=0.95");
      enemy("ENEMY_PROFILE_CIRCLE")
          .add(STATE, "kitProfile", "target=self;duration=1;castSparks=12;projectileDurationBonus=8");
      enemy("ENEMY_PROFILE_TRIANGLE")
          .add(STATE, "kitProfile", "target=self;duration=1;projectileSpeedMultiplier=1.15;castSparks=10");
      enemy("ENEMY_PROFILE_PENTAGON")
          .add(STATE, "kitProfile", "target=self;duration=1;ricochetBudget=1;castSparks=16");
      enemy("ENEMY_PROFILE_SPARK")
          .add(STATE, "sparkProfile", "target=self;duration=1;projectileRadius=7;projectileSpeedMultiplier=1.25;"
              + "projectileDamageMultiplier=0.8;appliesStun=true;stunDuration=12;castSparks=20");
    }

    private DefaultRecipes boss(BossKind kind, String action) {
      return recipe(OwnerType.BOSS, kind.name(), action);
    }

    /**
     * The 11 actions of BossActionBalanceConfig. BossSemanticTuning sizes hitboxes and fields
     * from the telegraph, sets the shots, life and speed of the "bolt" projectiles, and gives the
     * payload on "bolt" the projectile damage multiplier, so those values here are the phase-one
     * defaults of the config.
     */
    private void bossActions() {
      // PRISM_LINE: an aimed line with a projectile payload (5 shots).
      boss(BossKind.PRISM_WARDEN, "PRISM_LINE")
          .add(STRIKE, "line", "shape=LINE;source=caster;radius=29;width=58;depth=760;centerOffset=depthHalf;"
              + "duration=12;consumeOnHit=false;visualPrimitive=RAY;material=beam;visual=rayHit;color=#FF4A6C;"
              + "secondaryColor=#FFDA90")
          .add(STATUS, "damage", "triggerFrom=line;damage=1.0")
          .add(PROJECTILE, "bolt", "shape=TRIANGLE;source=caster;aim=target;formation=parallel;count=5;spacing=18;"
              + "spawnOffset=42;speed=7.2;radius=18;duration=104;visualPrimitive=TRIANGLE;material=prismaticSlag;"
              + "visual=shard;color=#FF4A6C;secondaryColor=#FFDA90")
          .add(STATUS, "damage", "triggerFrom=bolt;damage=0.45");
      // PRISM_CIRCLE: a circle under the player that lasts 42 frames.
      boss(BossKind.PRISM_WARDEN, "PRISM_CIRCLE")
          .add(FIELD, "circle", "shape=CIRCLE;source=target;target=area;radius=118;duration=42;tick=14;damage=0.95;"
              + "visualPrimitive=CIRCLE;material=violetBurst;visual=impactPulse;color=#FF4A6C;secondaryColor=#FFDA90");
      // PRISM_RING: a ring around the warden (52 frames) that staggers it when it fires.
      boss(BossKind.PRISM_WARDEN, "PRISM_RING")
          .add(FIELD, "ring", "shape=CIRCLE;source=caster;target=self;radius=220;duration=52;tick=13;damage=0.72;"
              + "knockback=10;visualPrimitive=RING;material=violetBurst;visual=wave;color=#FF4A6C;secondaryColor=#FFDA90");
      // PRISM_FAN: three aimed lines, each with its own projectile payload.
      boss(BossKind.PRISM_WARDEN, "PRISM_FAN")
          .add(STRIKE, "line", "shape=LINE;source=caster;radius=23;width=46;depth=680;centerOffset=depthHalf;"
              + "duration=12;consumeOnHit=false;visualPrimitive=RAY;material=beam;visual=rayHit;color=#FF4A6C;"
              + "secondaryColor=#FFDA90")
          .add(STATUS, "damage", "triggerFrom=line;damage=1.0")
          .add(PROJECTILE, "bolt", "shape=TRIANGLE;source=caster;aim=target;formation=parallel;count=5;spacing=15;"
              + "spawnOffset=42;speed=7.2;radius=18;duration=104;visualPrimitive=TRIANGLE;material=prismaticSlag;"
              + "visual=shard;color=#FF4A6C;secondaryColor=#FFDA90")
          .add(STATUS, "damage", "triggerFrom=bolt;damage=0.45");
      // The three STAR ray actions: a blocked-length ray with a 4-shot projectile payload.
      starRay("STAR_PHASE_TWO_RAYS", 34, 860);
      starRay("STAR_RAY_BURST", 36, 940);
      starRay("STAR_SUNBEAM_SWEEP", 48, 1040);
      // STAR_SPIN: a spinning burst around the reaver that knocks back (34).
      boss(BossKind.STAR_REAVER, "STAR_SPIN")
          .add(STRIKE, "spin", "shape=CIRCLE;source=caster;spawnOffset=0;radius=176;duration=14;consumeOnHit=false;"
              + "visualPrimitive=STAR;material=redFracture;visual=directionalSpokes;motion=spin;color=#FF5C3E;"
              + "secondaryColor=#FFE69A")
          .add(STATUS, "damage", "triggerFrom=spin;damage=1.0;knockback=34");
      // STAR_TRIANGLE_SLAM: triangular slams along an arc.
      boss(BossKind.STAR_REAVER, "STAR_TRIANGLE_SLAM")
          .add(STRIKE, "slam", "shape=TRIANGLE;source=caster;radius=60;width=120;depth=186;centerOffset=depthHalf;"
              + "duration=12;consumeOnHit=false;visualPrimitive=TRIANGLE;material=redImpact;visual=impactBody;"
              + "color=#FF5C3E;secondaryColor=#FFE69A")
          .add(STATUS, "damage", "triggerFrom=slam;damage=1.0;knockback=6");
      // STAR_TRIANGLE_MINEFIELD: mines laid along a lane.
      boss(BossKind.STAR_REAVER, "STAR_TRIANGLE_MINEFIELD")
          .add(TRAP, "mine", "shape=TRIANGLE;source=target;target=area;radius=30;triggerRadius=48;duration=360;"
              + "armedDelay=12;damage=1.0;visualPrimitive=TRIANGLE;material=redFracture;visual=trap;color=#FF5C3E;"
              + "secondaryColor=#FFE69A");
      // STAR_HAZARD: star-shaped hazards dropped at random.
      boss(BossKind.STAR_REAVER, "STAR_HAZARD")
          .add(FIELD, "hazard", "shape=CIRCLE;source=target;target=area;radius=76;duration=36;tick=12;damage=0.48;"
              + "visualPrimitive=STAR;material=judgementSky;visual=fallingImpact;color=#FF5C3E;secondaryColor=#FFE69A");
    }

    /**
     * Derived values, with examples from the three calls. Radius is width / 2 by integer division:
     * 34 gives 17, 36 gives 18 and 48 gives 24. Spacing is Math.round(width * 0.34): 11.56 rounds
     * to 12, 12.24 to 12 and 16.32 to 16. Duration is length / 10 with a floor of 18: 860 gives
     * 86, 940 gives 94 and 1040 gives 104. The floor only applies to lengths under 180.
     */
    private void starRay(String action, int width, int length) {
      boss(BossKind.STAR_REAVER, action)
          .add(STRIKE, "ray", "shape=LINE;source=caster;radius=" + width / 2 + ";width=" + width + ";depth=" + length
              + ";centerOffset=depthHalf;duration=12;consumeOnHit=false;visualPrimitive=RAY;material=beam;visual=rayHit;"
              + "color=#FF5C3E;secondaryColor=#FFE69A")
          .add(STATUS, "damage", "triggerFrom=ray;damage=1.0")
          .add(PROJECTILE, "bolt", "shape=TRIANGLE;source=caster;aim=target;formation=parallel;count=4;spacing="
              + Math.round(width * 0.34) + ";spawnOffset=58;speed=10.4;radius=14;duration=" + Math.max(18, length / 10)
              + ";visualPrimitive=TRIANGLE;material=warmShard;visual=shard;color=#FF5C3E;secondaryColor=#FFE69A")
          .add(STATUS, "damage", "triggerFrom=bolt;damage=0.48");
    }

    private DefaultRecipes miniboss(MinibossKind kind, String action) {
      return recipe(OwnerType.MINIBOSS, kind.name(), action);
    }

    /**
     * The 7 actions of MinibossActionBalanceConfig. MinibossSemanticTuning writes the config's
     * radius, duration, counts, speed and colours over these values and sets the "damage" and
     * "pull" payloads, so the values here are the config defaults.
     */
    private void minibossActions() {
      // HEXAGONE COLLAPSE: blink beside the player and collapse a pulling vortex on them.
      miniboss(MinibossKind.HEXAGONE, "COLLAPSE")
          .add(MOVEMENT, "blink", "motion=blink;source=self;target=player;distance=84")
          .add(FIELD, "collapse", "shape=CIRCLE;source=target;target=area;radius=118;duration=150;tick=14;"
              + "visualPrimitive=HEXAGON;material=purpleVortex;visual=vortex;motion=swirl;sound=slowField;sparksBase=12")
          .add(STATUS, "damage", "triggerFrom=collapse;damage=0.18")
          .add(STATUS, "pull", "triggerFrom=collapse;strength=1.65");
      // HEXAGONE PULL_VOLLEY: a fan of pulling projectiles that ricochet once.
      miniboss(MinibossKind.HEXAGONE, "PULL_VOLLEY")
          .add(PROJECTILE, "volley", "shape=CIRCLE;source=caster;aim=target;formation=fan;count=3;spread=0.18;"
              + "spawnOffset=32;speed=4.9;radius=22;duration=128;ricochet=1;visualPrimitive=HEXAGON;"
              + "material=purpleVortex;visual=orb;volleySound=true;sparksBase=18")
          .add(STATUS, "damage", "triggerFrom=volley;damage=0.36")
          .add(STATUS, "pull", "triggerFrom=volley;strength=0.58");
      // TRAP_A_ZOID MINES: scattered contact mines, at most 12 at once.
      miniboss(MinibossKind.TRAP_A_ZOID, "MINES")
          .add(TRAP, "mine", "shape=SQUARE;source=caster;target=area;count=3;formation=fanScatter;spread=0.48;"
              + "angleJitter=0.36;distanceMin=62;distanceRandom=150;spacing=76;radius=34;triggerRadius=34;duration=300;"
              + "rearmCooldown=10;consumeOnHit=false;damage=0.12;maxActive=12;visualPrimitive=DIAMOND;material=violetRift;"
              + "visual=trap;sparksBase=10;sparksPerCount=2")
          .add(STATUS, "damage", "triggerFrom=mine;damage=0.12");
      // TRAP_A_ZOID SHRAPNEL_SWEEP: a wide fan of ricocheting shrapnel.
      miniboss(MinibossKind.TRAP_A_ZOID, "SHRAPNEL_SWEEP")
          .add(PROJECTILE, "shrapnel", "shape=TRIANGLE;source=caster;aim=target;formation=fan;count=5;spread=0.22;"
              + "spawnOffset=38;speed=5.8;radius=18;duration=112;ricochet=2;visualPrimitive=DIAMOND;material=yellowFracture;"
              + "visual=shard;volleySound=true;sparksBase=14")
          .add(STATUS, "damage", "triggerFrom=shrapnel;damage=0.38");
      // HEPTICON SEVENTH_LATTICE: seven pulling lattice nodes around the player.
      miniboss(MinibossKind.HEPTICON, "SEVENTH_LATTICE")
          .add(FIELD, "lattice", "shape=CIRCLE;source=target;target=area;count=7;formation=radial;anchorDistance=120;"
              + "radius=38;duration=90;tick=30;visualPrimitive=HEPTAGON;material=purpleVortex;visual=glyph;"
              + "sound=slowField;sparksBase=14;sparksPerCount=1")
          .add(STATUS, "damage", "triggerFrom=lattice;damage=0.36")
          .add(STATUS, "pull", "triggerFrom=lattice;strength=0.9");
      // HEPTICON FOLDED_LUNGE: blink 140 toward the player and cut along the aim.
      miniboss(MinibossKind.HEPTICON, "FOLDED_LUNGE")
          .add(MOVEMENT, "blink", "motion=blink;source=self;target=player;distance=140")
          .add(STRIKE, "lunge", "shape=LINE;source=caster;radius=1;width=44;depth=140;centerOffset=depthHalf;duration=8;"
              + "consumeOnHit=false;visualPrimitive=HEPTAGON;material=violetBurst;visual=impactBody;sound=lunge;"
              + "sparksBase=12")
          .add(STATUS, "damage", "triggerFrom=lunge;damage=0.82");
      // HEPTICON RADIAL_SLAM: a slam in every direction around the caster.
      miniboss(MinibossKind.HEPTICON, "RADIAL_SLAM")
          .add(STRIKE, "slam", "shape=CIRCLE;source=caster;spawnOffset=0;radius=112;duration=9;consumeOnHit=false;"
              + "visualPrimitive=HEPTAGON;material=violetBurst;visual=impactPulse;sound=nova;sparksBase=10")
          .add(STATUS, "damage", "triggerFrom=slam;damage=0.52;knockback=8");
    }

    /**
     * The two recipes PassiveSemanticTriggerService compiles: one shard per burst angle, and the
     * summon whose radius, life and damage become an orbiting facet.
     */
    private void passiveTriggers() {
      // PASSIVE rows use GLOBAL_OWNER_ID as well, since no other owner id passes for that owner
      // type.
      recipe(OwnerType.PASSIVE, GLOBAL_OWNER_ID, "PASSIVE_RETALIATION_SHARD")
          .add(PROJECTILE, "shard", "shape=TRIANGLE;source=caster;aim=radial;speed=7.5;radius=9;duration=48;"
              + "spawnOffset=14;visualPrimitive=TRIANGLE;material=warmShard;visual=shard")
          .add(STATUS, "damage", "triggerFrom=shard;damage=1.0");
      recipe(OwnerType.PASSIVE, GLOBAL_OWNER_ID, "PASSIVE_ORBITING_FACET")
          .add(SUMMON, "facet", "shape=TRIANGLE;source=caster;target=self;radius=42;width=16;depth=16;duration=300;"
              + "damage=0.6;areaScalesBody=false;visualPrimitive=DIAMOND;material=prismaticSlag;visual=orb");
    }
  }
}
