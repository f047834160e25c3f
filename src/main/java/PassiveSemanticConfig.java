/*
 * Holds a table of passive effect definitions, each a nine-field row, keyed by its trimmed,
 * lowercased effect id and kept in insertion order. A process-wide instance is built when the
 * class initializes, by parsing the pipe-separated data file found through dataPath, or from the
 * built-in defaultRows when that file is absent or cannot be read. fromLines and toLines convert
 * between the rows and the file's text lines. validateRows and validateDataFile report content
 * problems as readable messages instead of throwing. reload swaps in a freshly loaded instance,
 * and row and rows read from whichever instance a caller holds.
 */
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class PassiveSemanticConfig {
    /**
     * Also prefixes parse errors, for example "passive_semantics.txt:7 expected 9 fields but found
     * 8".
     */
    static final String FILE_NAME = "passive_semantics.txt";

    /**
     * Built during class initialization and replaced as a whole by reload; volatile makes the
     * newest instance visible to threads that call current afterwards, while callers already
     * holding an older instance keep reading it unchanged.
     */
    private static volatile PassiveSemanticConfig INSTANCE = loadDefault();

    /**
     * Keys are normalize(effectId), so lookups ignore case and surrounding spaces; the map is an
     * unmodifiable copy and never changes after construction.
     */
    private final Map<String, Row> rows;

    /**
     * Each parse is lenient: a blank or unknown name yields the listed fallback instead of an
     * error, so parse("mult") gives SCALAR here, ADD for Operation, NONE for Scaling and ADDITIVE
     * for Stacking.
     */
    enum Category { SCALAR, STATUS, PROJECTILE, RESOURCE, TRIGGER, SUMMON, DEFENSE, MOBILITY; static Category parse(String v) { return parseEnum(Category.class, v, SCALAR); } }
    enum Operation { ADD, MULTIPLY, CHANCE, ENABLE, BUDGET, STACK_CAP, DURATION, EFFECTIVENESS; static Operation parse(String v) { return parseEnum(Operation.class, v, ADD); } }
    enum Scaling { NONE, GENERAL, SPECIFIC, MAJOR, KEYSTONE, UTILITY; static Scaling parse(String v) { return parseEnum(Scaling.class, v, NONE); } }
    enum Stacking { ADDITIVE, MULTIPLICATIVE, MAX, UNIQUE; static Stacking parse(String v) { return parseEnum(Stacking.class, v, ADDITIVE); } }

    /**
     * Value stays a string because ENABLE rows hold "true" or "false" while other operations hold
     * numbers; nothing here parses it into a number, and validateRows only checks its form.
     */
    record Row(
            String effectId,
            Category category,
            String target,
            Operation operation,
            String value,
            Scaling scaling,
            Stacking stacking,
            String tags,
            String description
    ) {}

    /**
     * Copying into a new LinkedHashMap keeps the caller's iteration order and detaches this
     * instance from later changes to the caller's map.
     */
    private PassiveSemanticConfig(Map<String, Row> rows) {
        this.rows = Collections.unmodifiableMap(new LinkedHashMap<>(rows));
    }

    /**
     * Returns the instance loaded at class initialization or by the latest reload.
     */
    static PassiveSemanticConfig current() { return INSTANCE; }
    /**
     * A malformed data file makes fromLines throw IllegalArgumentException, which propagates out
     * of reload and leaves the previous instance in place.
     */
    static void reload() { INSTANCE = loadDefault(); }
    /**
     * Returns a fresh snapshot in file or default order, so callers cannot change the table
     * through it.
     */
    List<Row> rows() { return Collections.unmodifiableList(new ArrayList<>(rows.values())); }
    /**
     * The id is normalized the same way as the keys, so row(" AREA_SIZE ") finds area_size; an
     * unknown id returns null. Lookup is by effect id, not by target, which often differs
     * (passive_coring_principle targets interaction.geometryPayload).
     */
    Row row(String id) { return rows.get(normalize(id)); }

    /**
     * Returns a new mutable list on each call; the order here becomes the iteration order of the
     * default instance. Every ENABLE row holds "true" with KEYSTONE scaling and UNIQUE stacking,
     * and every other row holds a numeric string.
     */
    static List<Row> defaultRows() {
        List<Row> rows = new ArrayList<>();
        rows.add(row("area_size", Category.SCALAR, "area.size", Operation.MULTIPLY, "0.04", Scaling.GENERAL, Stacking.ADDITIVE, "Area", "Increases area size."));
        rows.add(row("duration_generic", Category.SCALAR, "duration.generic", Operation.MULTIPLY, "0.04", Scaling.GENERAL, Stacking.ADDITIVE, "Duration", "Increases all effect durations."));
        rows.add(row("duration_projectile", Category.PROJECTILE, "projectile.duration", Operation.MULTIPLY, "0.05", Scaling.SPECIFIC, Stacking.ADDITIVE, "Projectile,Duration", "Increases projectile duration."));
        rows.add(row("duration_status", Category.STATUS, "status.duration", Operation.MULTIPLY, "0.06", Scaling.SPECIFIC, Stacking.ADDITIVE, "Status,Duration", "Increases status duration."));
        rows.add(row("damage_hit", Category.SCALAR, "damage.hit", Operation.MULTIPLY, "0.04", Scaling.GENERAL, Stacking.ADDITIVE, "Damage", "Increases skill hit damage."));
        rows.add(row("damage_attack", Category.SCALAR, "damage.attack", Operation.MULTIPLY, "0.04", Scaling.GENERAL, Stacking.ADDITIVE, "Damage", "Increases attack damage."));
        rows.add(row("damage_crit_chance", Category.SCALAR, "damage.critChance", Operation.ADD, "0.03", Scaling.SPECIFIC, Stacking.ADDITIVE, "Crit,Damage", "Increases critical chance."));
        rows.add(row("damage_crit", Category.SCALAR, "damage.crit", Operation.MULTIPLY, "0.06", Scaling.SPECIFIC, Stacking.ADDITIVE, "Crit,Damage", "Increases critical damage."));
        rows.add(row("damage_dot", Category.SCALAR, "damage.dot", Operation.MULTIPLY, "0.06", Scaling.SPECIFIC, Stacking.ADDITIVE, "DoT,Damage", "Increases damage-over-time."));
        rows.add(row("status_sunder_duration", Category.STATUS, "status.sunder.duration", Operation.MULTIPLY, "0.08", Scaling.SPECIFIC, Stacking.ADDITIVE, "Sunder,Status", "Sunder lasts longer."));
        rows.add(row("status_sunder_effectiveness", Category.STATUS, "status.sunder.effectiveness", Operation.MULTIPLY, "0.08", Scaling.SPECIFIC, Stacking.ADDITIVE, "Sunder,Status", "Sunder effects are stronger."));
        rows.add(row("status_slow_effectiveness", Category.STATUS, "status.slow.effectiveness", Operation.MULTIPLY, "0.08", Scaling.SPECIFIC, Stacking.ADDITIVE, "Slow,Status", "Slow is stronger."));
        rows.add(row("status_slow_duration", Category.STATUS, "status.slow.duration", Operation.MULTIPLY, "0.06", Scaling.SPECIFIC, Stacking.ADDITIVE, "Slow,Status,Duration", "Slow lasts longer."));
        rows.add(row("status_slow_action_speed", Category.STATUS, "status.slow.actionSpeed", Operation.MULTIPLY, "0.10", Scaling.MAJOR, Stacking.ADDITIVE, "Slow,Status,ActionSpeed", "Slow reduces enemy action speed."));
        rows.add(row("status_mark_duration", Category.STATUS, "status.mark.duration", Operation.MULTIPLY, "0.08", Scaling.SPECIFIC, Stacking.ADDITIVE, "Mark,Status", "Mark lasts longer."));
        rows.add(row("status_marked_damage", Category.STATUS, "status.mark.damage", Operation.MULTIPLY, "0.08", Scaling.MAJOR, Stacking.ADDITIVE, "Mark,Damage,Status", "Hits deal increased damage to Marked enemies."));
        rows.add(row("status_marked_crit_damage", Category.STATUS, "status.mark.critDamage", Operation.MULTIPLY, "0.10", Scaling.SPECIFIC, Stacking.ADDITIVE, "Mark,Crit,Status", "Critical hits against Marked enemies deal increased damage."));
        rows.add(row("status_bleed_duration", Category.STATUS, "status.bleed.duration", Operation.MULTIPLY, "0.10", Scaling.SPECIFIC, Stacking.ADDITIVE, "Bleed,Status,Duration", "Bleed lasts longer."));
        rows.add(row("status_bleed_tick_rate", Category.STATUS, "status.bleed.tickRate", Operation.MULTIPLY, "0.20", Scaling.SPECIFIC, Stacking.ADDITIVE, "Bleed,Status", "Bleed deals its stored damage faster."));
        rows.add(row("status_viral_duration", Category.STATUS, "status.viral.duration", Operation.MULTIPLY, "0.10", Scaling.SPECIFIC, Stacking.ADDITIVE, "Viral,Status,Duration", "Viral lasts longer."));
        rows.add(row("status_viral_stack_cap", Category.STATUS, "status.viral.maxStacks", Operation.ADD, "1", Scaling.KEYSTONE, Stacking.ADDITIVE, "Viral,Status", "Viral can gain an additional stack."));
        rows.add(row("projectile_fork_budget", Category.PROJECTILE, "projectile.fork.budget", Operation.ADD, "1", Scaling.KEYSTONE, Stacking.ADDITIVE, "Fork,Projectile", "Projectiles can Fork one additional time."));
        rows.add(row("projectile_chain_budget", Category.PROJECTILE, "projectile.chain.budget", Operation.ADD, "1", Scaling.KEYSTONE, Stacking.ADDITIVE, "Chain,Projectile", "Projectiles can Chain to one additional enemy."));
        rows.add(row("projectile_ricochet_budget", Category.PROJECTILE, "projectile.ricochet.budget", Operation.ADD, "1", Scaling.KEYSTONE, Stacking.ADDITIVE, "Ricochet,Projectile", "Projectiles can Ricochet one additional time."));
        rows.add(row("projectile_pierce_budget", Category.PROJECTILE, "projectile.pierce.budget", Operation.ADD, "1", Scaling.MAJOR, Stacking.ADDITIVE, "Pierce,Projectile", "Projectiles can pierce one additional enemy."));
        rows.add(row("projectile_speed", Category.PROJECTILE, "projectile.speed", Operation.MULTIPLY, "0.04", Scaling.SPECIFIC, Stacking.ADDITIVE, "Projectile,Speed", "Projectiles move faster."));
        rows.add(row("projectile_distance_damage", Category.PROJECTILE, "projectile.damage.distance", Operation.MULTIPLY, "0.16", Scaling.MAJOR, Stacking.ADDITIVE, "Projectile,Damage,Distance", "Projectiles deal more damage by distance traveled."));
        rows.add(row("projectile_size", Category.PROJECTILE, "projectile.size", Operation.MULTIPLY, "0.04", Scaling.SPECIFIC, Stacking.ADDITIVE, "Projectile,Size", "Projectile size is increased."));
        rows.add(row("projectile_knockback", Category.PROJECTILE, "projectile.knockback", Operation.MULTIPLY, "0.18", Scaling.MAJOR, Stacking.ADDITIVE, "Projectile,Knockback", "Projectiles gain knockback."));
        rows.add(row("control_knockback", Category.SCALAR, "control.knockback", Operation.MULTIPLY, "0.08", Scaling.SPECIFIC, Stacking.ADDITIVE, "Control,Knockback", "Skill hits gain knockback."));
        rows.add(row("projectile_status_spread_on_fork", Category.PROJECTILE, "projectile.fork.statusSpread", Operation.ENABLE, "true", Scaling.KEYSTONE, Stacking.UNIQUE, "Fork,Status", "Forked projectiles keep statuses that can spread."));
        rows.add(row("resource_color_regen_flat", Category.RESOURCE, "regen.color.flat", Operation.ADD, "0.48", Scaling.SPECIFIC, Stacking.ADDITIVE, "Color,Regen", "Increases Color regeneration."));
        rows.add(row("resource_shape_max", Category.RESOURCE, "resource.shape.max", Operation.MULTIPLY, "0.05", Scaling.GENERAL, Stacking.ADDITIVE, "Shape", "Increases maximum Shape."));
        rows.add(row("resource_color_max", Category.RESOURCE, "resource.color.max", Operation.MULTIPLY, "0.05", Scaling.GENERAL, Stacking.ADDITIVE, "Color", "Increases maximum Color."));
        rows.add(row("resource_shape_regen_flat", Category.RESOURCE, "regen.shape.flat", Operation.ADD, "0.6", Scaling.SPECIFIC, Stacking.ADDITIVE, "Shape,Regen", "Increases Shape regeneration."));
        rows.add(row("resource_shape_regen_tick", Category.RESOURCE, "regen.shape.tickValue", Operation.MULTIPLY, "0.04", Scaling.SPECIFIC, Stacking.ADDITIVE, "Shape,Regen", "Shape regeneration ticks restore more Shape."));
        rows.add(row("resource_color_regen_tick", Category.RESOURCE, "regen.color.tickValue", Operation.MULTIPLY, "0.04", Scaling.SPECIFIC, Stacking.ADDITIVE, "Color,Regen", "Color regeneration ticks restore more Color."));
        rows.add(row("resource_shape_regen_crit_chance", Category.RESOURCE, "regen.shape.critChance", Operation.ADD, "0.05", Scaling.MAJOR, Stacking.ADDITIVE, "Shape,Regen,Crit", "Shape regeneration ticks can critically heal."));
        rows.add(row("resource_color_siphon", Category.RESOURCE, "resource.color.siphon", Operation.MULTIPLY, "0.02", Scaling.SPECIFIC, Stacking.ADDITIVE, "Color,Siphon", "Compatible hits restore Color."));
        rows.add(row("resource_shape_siphon", Category.RESOURCE, "resource.shape.siphon", Operation.MULTIPLY, "0.02", Scaling.SPECIFIC, Stacking.ADDITIVE, "Shape,Siphon", "Compatible hits restore Shape."));
        rows.add(row("resource_leech_effectiveness", Category.RESOURCE, "resource.leech.effectiveness", Operation.MULTIPLY, "0.04", Scaling.SPECIFIC, Stacking.ADDITIVE, "Leech,Siphon", "Leech and Siphon effects are stronger."));
        rows.add(row("resource_leech_tick_rate", Category.RESOURCE, "resource.leech.tickRate", Operation.MULTIPLY, "0.10", Scaling.SPECIFIC, Stacking.ADDITIVE, "Leech,Siphon", "Leech and Siphon effects happen faster."));
        rows.add(row("resource_leech_crit_chance", Category.RESOURCE, "resource.leech.critChance", Operation.ADD, "0.05", Scaling.SPECIFIC, Stacking.ADDITIVE, "Leech,Siphon,Crit", "Leech ticks can critically heal."));
        rows.add(row("resource_siphon_effectiveness", Category.RESOURCE, "resource.siphon.effectiveness", Operation.MULTIPLY, "0.05", Scaling.SPECIFIC, Stacking.ADDITIVE, "Siphon", "Siphon effects are stronger."));
        rows.add(row("defense_guard_stack", Category.DEFENSE, "defense.guard.stacks", Operation.ADD, "1", Scaling.MAJOR, Stacking.ADDITIVE, "Guard,Defense", "Increases guard stack support."));
        rows.add(row("defense_guard_duration", Category.DEFENSE, "defense.guard.duration", Operation.MULTIPLY, "0.08", Scaling.SPECIFIC, Stacking.ADDITIVE, "Guard,Defense,Duration", "Guard stacks last longer."));
        rows.add(row("defense_guard_effectiveness", Category.DEFENSE, "defense.guard.effectiveness", Operation.MULTIPLY, "0.04", Scaling.SPECIFIC, Stacking.ADDITIVE, "Guard,Defense", "Guard effects are stronger."));
        rows.add(row("defense_shield_capacity", Category.DEFENSE, "defense.shield.capacity", Operation.MULTIPLY, "0.04", Scaling.SPECIFIC, Stacking.ADDITIVE, "Shield,Defense", "Increases Shield capacity."));
        // Negative values are allowed; isNumeric accepts the sign, so reductions are stored as
        // negative MULTIPLY values.
        rows.add(row("defense_debuff_duration_reduction", Category.DEFENSE, "defense.debuff.duration", Operation.MULTIPLY, "-0.04", Scaling.SPECIFIC, Stacking.ADDITIVE, "Debuff,Defense", "Incoming debuffs last less time."));
        rows.add(row("trigger_shielded_retaliation_shard", Category.TRIGGER, "trigger.shielded.retaliation.shard", Operation.ENABLE, "true", Scaling.KEYSTONE, Stacking.UNIQUE, "Shield,Retaliation,Trigger", "While Shielded, incoming damage releases retaliation shards."));
        rows.add(row("trigger_orbiting_facet_on_debuffed_kill", Category.TRIGGER, "trigger.kill.debuffed.summonFacet", Operation.CHANCE, "0.02", Scaling.KEYSTONE, Stacking.ADDITIVE, "Facet,Trigger", "Killing a debuffed enemy can summon an orbiting facet."));
        rows.add(row("trigger_retaliation_shard", Category.TRIGGER, "trigger.retaliation.shard", Operation.ENABLE, "true", Scaling.KEYSTONE, Stacking.UNIQUE, "Retaliation,Trigger", "Retaliation releases damaging shards."));
        rows.add(row("passive_payload_relay", Category.TRIGGER, "interaction.payloadRelay", Operation.ENABLE, "true", Scaling.KEYSTONE, Stacking.UNIQUE, "Sequence,Status,Interaction", "A hit from a different action reapplies one status used by the previous action."));
        rows.add(row("passive_saturation_valve", Category.TRIGGER, "interaction.saturationValve", Operation.ENABLE, "true", Scaling.KEYSTONE, Stacking.UNIQUE, "Viral,Status,Interaction", "Viral saturation releases a damage pulse."));
        rows.add(row("passive_counterweight", Category.TRIGGER, "interaction.counterweight", Operation.ENABLE, "true", Scaling.KEYSTONE, Stacking.UNIQUE, "Protection,Trigger,Interaction", "Protection stores power for a triggered effect."));
        rows.add(row("passive_branch_capacitor", Category.TRIGGER, "interaction.branchCapacitor", Operation.ENABLE, "true", Scaling.KEYSTONE, Stacking.UNIQUE, "Projectile,Branch,Interaction", "Unused projectile branches are stored on targets."));
        rows.add(row("passive_closed_circuit", Category.TRIGGER, "interaction.closedCircuit", Operation.ENABLE, "true", Scaling.KEYSTONE, Stacking.UNIQUE, "Trigger,Payload,Interaction", "Triggered effects copy one compatible status, recovery, knockback, or pull effect from their source."));
        rows.add(row("passive_collision_ledger", Category.TRIGGER, "interaction.collisionLedger", Operation.ENABLE, "true", Scaling.KEYSTONE, Stacking.UNIQUE, "Control,Displacement,Interaction", "Displacement stores collision damage."));
        rows.add(row("passive_closed_path", Category.MOBILITY, "interaction.closedPath", Operation.ENABLE, "true", Scaling.KEYSTONE, Stacking.UNIQUE, "Movement,Field,Geometry", "Crossing your movement trail closes it into a damaging field."));
        rows.add(row("passive_residual_self", Category.MOBILITY, "interaction.residualSelf", Operation.ENABLE, "true", Scaling.KEYSTONE, Stacking.UNIQUE, "Dash,Echo,Geometry", "Dashing leaves an afterimage that repeats your next action."));
        rows.add(row("passive_boundary_conditions", Category.PROJECTILE, "interaction.boundaryConditions", Operation.ENABLE, "true", Scaling.KEYSTONE, Stacking.UNIQUE, "Projectile,Field,Geometry", "Projectiles crossing your fields travel along their boundary before relaunching."));
        rows.add(row("passive_chromatic_overdraft", Category.RESOURCE, "interaction.chromaticOverdraft", Operation.ENABLE, "true", Scaling.KEYSTONE, Stacking.UNIQUE, "Color,Resource,Trigger", "One action can spend missing Color as debt. Repaying it releases that action's pulse."));
        rows.add(row("passive_conservation_of_form", Category.SUMMON, "interaction.conservationOfForm", Operation.ENABLE, "true", Scaling.KEYSTONE, Stacking.UNIQUE, "Persistent,Summon,Geometry", "Expired persistent geometry becomes a seed for your next action."));
        rows.add(row("passive_failed_proof", Category.TRIGGER, "interaction.failedProof", Operation.ENABLE, "true", Scaling.KEYSTONE, Stacking.UNIQUE, "Critical,Sequence,Geometry", "Critical hits leave a proof that a different action repeats around the target."));
        rows.add(row("passive_coring_principle", Category.PROJECTILE, "interaction.geometryPayload", Operation.ENABLE, "true", Scaling.KEYSTONE, Stacking.UNIQUE, "Projectile,Pierce,Geometry", "Piercing projectiles extract and carry generated geometry until their next hit or expiry."));
        rows.add(row("passive_distributed_shape", Category.DEFENSE, "interaction.distributedShape", Operation.ENABLE, "true", Scaling.KEYSTONE, Stacking.UNIQUE, "Minion,Defense,Shape", "A nearby minion receives part of post-mitigation damage."));
        rows.add(row("passive_host_ecology", Category.SUMMON, "interaction.hostEcology", Operation.ENABLE, "true", Scaling.KEYSTONE, Stacking.UNIQUE, "Minion,Surface,Substrate", "Minions adapt their defenses, movement, and deposits to local substrate."));
        rows.add(row("viral_spread_range", Category.STATUS, "viral.spread.range", Operation.MULTIPLY, "0.04", Scaling.SPECIFIC, Stacking.ADDITIVE, "Viral,Spread", "Viral effects spread farther."));
        rows.add(row("viral_spread_chance", Category.STATUS, "viral.spread.chance", Operation.MULTIPLY, "0.04", Scaling.SPECIFIC, Stacking.ADDITIVE, "Viral,Spread", "Viral effects spread more often."));
        rows.add(row("cooldown_active", Category.MOBILITY, "cooldown.active", Operation.MULTIPLY, "-0.03", Scaling.GENERAL, Stacking.ADDITIVE, "Cooldown,Tempo", "Reduces active skill cooldowns."));
        rows.add(row("movement_speed", Category.MOBILITY, "movement.speed", Operation.MULTIPLY, "0.02", Scaling.GENERAL, Stacking.ADDITIVE, "Movement", "Increases movement speed."));
        rows.add(row("movement_speed_on_hit", Category.MOBILITY, "movement.speed.onHit", Operation.MULTIPLY, "0.02", Scaling.SPECIFIC, Stacking.ADDITIVE, "Movement,Hit", "Hits grant temporary movement speed."));
        rows.add(row("movement_dash_cooldown", Category.MOBILITY, "movement.dash.cooldown", Operation.MULTIPLY, "-0.03", Scaling.GENERAL, Stacking.ADDITIVE, "Dash,Cooldown", "Reduces dash cooldown."));
        rows.add(row("healing_skill", Category.RESOURCE, "healing.skill", Operation.MULTIPLY, "0.03", Scaling.SPECIFIC, Stacking.ADDITIVE, "Healing", "Skill healing restores more Shape."));
        rows.add(row("trigger_echo_active", Category.TRIGGER, "trigger.echo.active", Operation.CHANCE, "0.02", Scaling.KEYSTONE, Stacking.ADDITIVE, "Echo,Trigger", "Active skills can echo."));
        rows.add(row("square_keystone_iron_wake", Category.TRIGGER, "square.keystone.ironWake", Operation.ENABLE, "true", Scaling.KEYSTONE, Stacking.UNIQUE, "Square,Keystone,Dash,Geometry,Knockback", "Dashing leaves a damaging wake of raised geometry."));
        rows.add(row("echo_effectiveness", Category.TRIGGER, "echo.effectiveness", Operation.MULTIPLY, "0.05", Scaling.SPECIFIC, Stacking.ADDITIVE, "Echo", "Echoed skills are more effective."));
        rows.add(row("facet_duration", Category.SUMMON, "facet.duration", Operation.MULTIPLY, "0.04", Scaling.SPECIFIC, Stacking.ADDITIVE, "Facet,Duration", "Orbiting facets last longer."));
        rows.add(row("facet_damage", Category.SUMMON, "facet.damage", Operation.MULTIPLY, "0.04", Scaling.SPECIFIC, Stacking.ADDITIVE, "Facet,Damage", "Orbiting facets deal more damage."));
        rows.add(row("facet_duration_doubled", Category.SUMMON, "facet.duration.doubled", Operation.ENABLE, "true", Scaling.KEYSTONE, Stacking.UNIQUE, "Facet,Duration", "Orbiting facet duration is doubled."));
        rows.add(row("retaliation_shard_damage", Category.TRIGGER, "trigger.retaliation.shard.damage", Operation.MULTIPLY, "0.04", Scaling.SPECIFIC, Stacking.ADDITIVE, "Retaliation,Trigger", "Retaliation shards deal more damage."));
        rows.add(row("retaliation_shard_inherit_projectile", Category.TRIGGER, "trigger.retaliation.shard.inheritProjectile", Operation.ENABLE, "true", Scaling.KEYSTONE, Stacking.UNIQUE, "Retaliation,Projectile", "Retaliation shards inherit the source action's Fork, Chain, Ricochet, and Pierce effects."));
        rows.add(row("drop_rare", Category.RESOURCE, "drop.rare", Operation.MULTIPLY, "0.04", Scaling.GENERAL, Stacking.ADDITIVE, "Drop", "Increases rare gear drop chance."));
        rows.add(row("drop_all", Category.RESOURCE, "drop.all", Operation.MULTIPLY, "0.04", Scaling.GENERAL, Stacking.ADDITIVE, "Drop", "Increases all gear drop chance."));
        return rows;
    }

    /**
     * Parses rows from text lines; each kept line must have exactly nine pipe-separated fields in
     * Row order, while missing or unknown enum names fall back to their defaults.
     */
    static PassiveSemanticConfig fromLines(List<String> lines) {
        Map<String, Row> rows = new LinkedHashMap<>();
        // Only null selects the defaults; an empty list, or one holding only comments and headers,
        // yields a table with no rows.
        if (lines == null) {
            for (Row row : defaultRows()) rows.put(normalize(row.effectId()), row);
            return new PassiveSemanticConfig(rows);
        }
        // Counts every line, including skipped ones, so the number in an error message matches the
        // line's position in the file.
        int lineNo = 0;
        for (String line : lines) {
            lineNo++;
            // The "#" test uses the untrimmed line, so a comment indented with spaces is treated
            // as data and usually fails the field count.
            if (line == null || line.isBlank() || line.startsWith("#")) continue;
            // The -1 limit keeps trailing empty fields, so "a|b|||||||" still counts as nine
            // fields instead of two.
            String[] parts = line.split("\\|", -1);
            // Skips rows without an id and the column header row
            if (parts.length < 1 || parts[0].isBlank() || "EffectId".equalsIgnoreCase(parts[0])) continue;
            // For example "x|SCALAR|t|ADD|1" splits into five fields and throws, which aborts the
            // whole parse rather than skipping the line.
            if (parts.length != 9) throw new IllegalArgumentException(FILE_NAME + ":" + lineNo + " expected 9 fields but found " + parts.length);
            // Text fields are trimmed here, while enum fields are trimmed inside parseEnum.
            Row row = new Row(parts[0].trim(), Category.parse(parts[1]), parts[2].trim(), Operation.parse(parts[3]), parts[4].trim(), Scaling.parse(parts[5]), Stacking.parse(parts[6]), parts[7].trim(), parts[8].trim());
            // A repeated id, compared after normalization, replaces the earlier row's fields but
            // keeps the earlier row's position in the order.
            rows.put(normalize(row.effectId()), row);
        }
        return new PassiveSemanticConfig(rows);
    }

    /**
     * Produces lines that fromLines reads back: enums are written by name and re-parsed
     * case-insensitively, but text loses surrounding spaces when read back.
     */
    static List<String> toLines(List<Row> rows) {
        List<String> lines = new ArrayList<>();
        // fromLines skips this line because it starts with "#".
        lines.add("# EffectId|Category|Target|Operation|Value|Scaling|Stacking|Tags|Description");
        // fromLines skips this line because its first field equals "EffectId", ignoring case.
        lines.add("EffectId|Category|Target|Operation|Value|Scaling|Stacking|Tags|Description");
        // Fields are joined without escaping, so a "|" inside any text field, such as a
        // description, makes fromLines find more than nine fields and throw; a null text field is
        // written as the word "null".
        for (Row row : rows) lines.add(row.effectId() + "|" + row.category().name() + "|" + row.target() + "|" + row.operation().name() + "|" + row.value() + "|" + row.scaling().name() + "|" + row.stacking().name() + "|" + row.tags() + "|" + row.description());
        return lines;
    }

    /**
     * Returns an empty list when the file parses and every row passes validateRows, otherwise
     * messages describing what failed.
     */
    static List<String> validateDataFile() {
        Path path = dataPath();
        if (!Files.exists(path)) return List.of(FILE_NAME + " was not found");
        try {
            // Rows reach validateRows after fromLines has keyed them by normalized id, so an id
            // repeated in the file appears once, with the fields of its last line.
            PassiveSemanticConfig cfg = fromLines(Files.readAllLines(path, StandardCharsets.UTF_8));
            return validateRows(cfg.rows());
        } catch (Exception ex) {
            return List.of(ex.getMessage());
        }
    }

    /**
     * Checks each row independently and collects every problem instead of stopping at the first,
     * so one row can add several messages; row numbers are 1-based list positions, not file lines.
     */
    static List<String> validateRows(List<Row> rows) {
        List<String> problems = new ArrayList<>();
        // Only the keys matter; put returns the previous value, which is non-null exactly when the
        // normalized id was already seen, so "Area_Size" after "area_size" is reported as a
        // duplicate.
        Map<String, Boolean> ids = new LinkedHashMap<>();
        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i);
            int display = i + 1;
            if (!isIdentifier(row.effectId())) problems.add("Row " + display + ": effect id must be an identifier");
            if (ids.put(normalize(row.effectId()), true) != null) problems.add("Row " + display + ": duplicate effect id " + row.effectId());
            if (row.target() == null || row.target().isBlank()) problems.add("Row " + display + ": target cannot be blank");
            // Only a non-blank value reaches the operation-specific check, so a blank value adds
            // one message, not two.
            if (row.value() == null || row.value().isBlank()) problems.add("Row " + display + ": value cannot be blank");
            else if (row.operation() == Operation.ENABLE) {
                // Accepts "TRUE" or " false " because the value is trimmed and lowercased before
                // comparison.
                String value = row.value().trim().toLowerCase(Locale.ROOT);
                if (!"true".equals(value) && !"false".equals(value)) problems.add("Row " + display + ": ENABLE value must be true or false");
            } else if (!isNumeric(row.value())) problems.add("Row " + display + ": value must be numeric for " + row.operation());
            if (row.description() == null || row.description().isBlank()) problems.add("Row " + display + ": description cannot be blank");
        }
        return problems;
    }

    /**
     * Missing file or read failure falls back to the built-in rows; a file that exists and parses
     * is used as-is, even if it yields no rows.
     */
    private static PassiveSemanticConfig loadDefault() {
        Path path = dataPath();
        if (Files.exists(path)) {
            // Only IOException is caught; a field-count error throws IllegalArgumentException,
            // which escapes and, during class initialization, surfaces as
            // ExceptionInInitializerError.
            try { return fromLines(Files.readAllLines(path, StandardCharsets.UTF_8)); }
            catch (IOException ignored) {}
        }
        // Keys the defaults the same way fromLines does, so a later default row with an equal
        // normalized id would replace the earlier one.
        Map<String, Row> rows = new LinkedHashMap<>();
        for (Row row : defaultRows()) rows.put(normalize(row.effectId()), row);
        return new PassiveSemanticConfig(rows);
    }

    private static Row row(String id, Category category, String target, Operation operation, String value, Scaling scaling, Stacking stacking, String tags, String description) {
        return new Row(id, category, target, operation, value, scaling, stacking, tags, description);
    }

    /**
     * Both loading and validation resolve the file through this one location.
     */
    private static Path dataPath() { return RuntimeDataPaths.expected(FILE_NAME); }
    /**
     * Requires a letter first, then letters, digits or underscores, ignoring surrounding spaces,
     * so "drop_all" passes and "2x" or "area-size" fail.
     */
    private static boolean isIdentifier(String value) { return value != null && value.trim().matches("[A-Za-z][A-Za-z0-9_]*"); }
    /**
     * Catching Exception turns any parse failure into false rather than an error.
     */
    private static boolean isNumeric(String value) { try { Double.parseDouble(value.trim()); return true; } catch (Exception ex) { return false; } }
    /**
     * The name is trimmed and uppercased before matching, so " multiply " yields MULTIPLY; a null,
     * blank or unmatched name returns the fallback.
     */
    private static <T extends Enum<T>> T parseEnum(Class<T> type, String value, T fallback) { if (value == null || value.isBlank()) return fallback; try { return Enum.valueOf(type, value.trim().toUpperCase(Locale.ROOT)); } catch (IllegalArgumentException ex) { return fallback; } }
    /**
     * Null maps to the empty string, so a null id is stored and looked up under "".
     */
    private static String normalize(String value) { return value == null ? "" : value.trim().toLowerCase(Locale.ROOT); }
}
