/*
 * Rewrites a miniboss action's compiled commands with the numbers from its balance tuning before
 * they are turned into entities. apply walks every command. tunedCommand copies its parameter map,
 * lets a per-type method overwrite keys from the tuning, adds repeat and colour keys, and then
 * rebuilds the command. Only positive tuning values override a key, so a zero in the config keeps
 * the recipe's own value. The input list is not modified, and a new list is returned.
 */
import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class MinibossSemanticTuning {
    private MinibossSemanticTuning() {}

    /**
     * Shorthand for zero active mods, so field radii get no growth.
     */
    static List<ActionRuntimeCommand> apply(MinibossKind kind,
                                            String actionId,
                                            List<ActionRuntimeCommand> source) {
        return apply(kind, actionId, source, 0);
    }

    static List<ActionRuntimeCommand> apply(MinibossKind kind,
                                            String actionId,
                                            List<ActionRuntimeCommand> source,
                                            int activeModCount) {
        // Null or empty input comes back as is, with null mapped to an empty immutable list; no
        // tuning lookup happens in that case.
        if (kind == null || actionId == null || source == null || source.isEmpty()) {
            return source == null ? List.of() : source;
        }
        MinibossActionBalanceConfig.ActionTuning tuning =
                MinibossActionBalanceConfig.action(kind, actionId);
        List<ActionRuntimeCommand> result = new ArrayList<>(source.size());
        for (ActionRuntimeCommand command : source) {
            result.add(tunedCommand(kind, actionId, tuning, command, activeModCount));
        }
        return result;
    }

    private static ActionRuntimeCommand tunedCommand(
            MinibossKind kind,
            String actionId,
            MinibossActionBalanceConfig.ActionTuning tuning,
            ActionRuntimeCommand command,
            int activeModCount) {
        // The parameters are copied into an insertion-ordered map so tuning never writes into the
        // original command's map.
        Map<String, String> p = new LinkedHashMap<>(command.parameters());
        // Types without a case here keep their recipe parameters, apart from the colour keys added
        // by tuneVisuals.
        switch (command.type) {
            case CREATE_TRAP -> tuneTrap(tuning, p);
            case CREATE_FIELD -> tuneField(tuning, p, activeModCount);
            case SPAWN_PROJECTILE -> tuneProjectile(tuning, p);
            case CREATE_HITBOX -> tuneHitbox(tuning, p);
            case MOVE_ACTOR -> tuneMovement(tuning, p);
            case ATTACH_PAYLOAD -> tunePayload(tuning, command, p);
        }
        tuneRepeat(kind, actionId, command, p);
        tuneVisuals(tuning, p);

        // The count field is replaced only for projectiles with a positive countBase; tuneRepeat
        // also writes that value as the 'count' parameter.
        int count = command.type == ActionRuntimeCommand.Type.SPAWN_PROJECTILE
                && tuning.countBase > 0 ? tuning.countBase : command.count;
        // Source, target, trigger and triggerFrom can be overridden through parameters of the same
        // name; frame, duration, component and glyph attachments carry over.
        return new ActionRuntimeCommand(
                command.frame,
                command.duration,
                command.type,
                command.componentType,
                command.componentId,
                count,
                p.getOrDefault("source", command.source),
                p.getOrDefault("target", command.target),
                p.getOrDefault("trigger", command.trigger),
                p.getOrDefault("triggerFrom", command.triggerFrom),
                command.glyphAttachments(),
                p);
    }

    private static void tuneTrap(MinibossActionBalanceConfig.ActionTuning tuning,
                                 Map<String, String> p) {
        // Trap radius sets both the body radius and the trigger radius. hitCooldown becomes the
        // rearm delay and damageMultiplier becomes the trigger damage. The maxActive written here
        // is the value the runtime's trap cap reads.
        putPositiveInt(p, "radius", tuning.radius);
        putPositiveInt(p, "triggerRadius", tuning.radius);
        putPositiveInt(p, "duration", tuning.duration);
        putPositiveInt(p, "rearmCooldown", tuning.hitCooldown);
        putPositiveInt(p, "maxActive", tuning.maxActive);
        putPositiveDouble(p, "spread", tuning.spreadStep);
        putPositiveDouble(p, "angleJitter", tuning.angleJitter);
        putPositiveDouble(p, "distanceMin", tuning.distanceMin);
        putPositiveDouble(p, "distanceRandom", tuning.distanceRandom);
        putPositiveDouble(p, "triggerDamage", tuning.damageMultiplier);
        putPositiveDouble(p, "triggerSpeed", tuning.speed);
        putPositiveInt(p, "triggerRicochet", tuning.ricochetBudget);
        putPositiveInt(p, "sparksBase", tuning.sparksBase);
        putPositiveInt(p, "sparksPerCount", tuning.sparksPerCount);
    }

    private static void tuneField(MinibossActionBalanceConfig.ActionTuning tuning,
                                  Map<String, String> p,
                                  int activeModCount) {
        // Radius grows by radiusPerMod for each active mod, and negative counts are treated as
        // zero. Example: radius 90, radiusPerMod 6 and 3 mods write 108.
        int growth = Math.max(0, activeModCount) * tuning.radiusPerMod;
        putPositiveInt(p, "radius", tuning.radius + growth);
        putPositiveInt(p, "duration", tuning.duration);
    }

    private static void tuneProjectile(
            MinibossActionBalanceConfig.ActionTuning tuning,
            Map<String, String> p) {
        putPositiveInt(p, "radius", tuning.radius);
        putPositiveInt(p, "duration", tuning.duration);
        putPositiveDouble(p, "speed", tuning.speed);
        putPositiveDouble(p, "spawnOffset", tuning.spawnOffset);
        putPositiveInt(p, "ricochet", tuning.ricochetBudget);
    }

    private static void tuneHitbox(
            MinibossActionBalanceConfig.ActionTuning tuning,
            Map<String, String> p) {
        putPositiveInt(p, "radius", tuning.radius);
        putPositiveInt(p, "duration", tuning.duration);
    }

    private static void tuneMovement(
            MinibossActionBalanceConfig.ActionTuning tuning,
            Map<String, String> p) {
        putPositiveDouble(p, "distance", tuning.blinkDistance);
    }

    private static void tunePayload(
            MinibossActionBalanceConfig.ActionTuning tuning,
            ActionRuntimeCommand command,
            Map<String, String> p) {
        // Payload tuning is chosen by component id: damage payloads take the damage multiplier and
        // pull payloads take the pull strength, while other payloads are left alone.
        if ("damage".equals(command.componentId)) {
            putPositiveDouble(p, "damage", tuning.damageMultiplier);
        } else if ("pull".equals(command.componentId)) {
            putPositiveDouble(p, "strength", tuning.pullStrength);
        }
    }

    private static void tuneRepeat(
            MinibossKind kind,
            String actionId,
            ActionRuntimeCommand command,
            Map<String, String> p) {
        // Only projectile and trap commands get the repeat keys that the runtime's repeatCount
        // reads to add bonus copies per pair of mods; the tuning is looked up again from the same
        // kind and action id.
        if (command.type != ActionRuntimeCommand.Type.SPAWN_PROJECTILE
                && command.type != ActionRuntimeCommand.Type.CREATE_TRAP) return;
        MinibossActionBalanceConfig.ActionTuning tuning =
                MinibossActionBalanceConfig.action(kind, actionId);
        putPositiveInt(p, "countPerTwoMods", tuning.countPerTwoMods);
        putPositiveInt(p, "countBonusCap", tuning.countBonusCap);
        if (command.type == ActionRuntimeCommand.Type.SPAWN_PROJECTILE) {
            putPositiveInt(p, "count", tuning.countBase);
            putPositiveDouble(p, "spread", tuning.spreadStep);
        }
    }

    private static void tuneVisuals(
            MinibossActionBalanceConfig.ActionTuning tuning,
            Map<String, String> p) {
        // Colours are written as uppercase #RRGGBB without alpha, the only form the runtime's
        // spark colour parser accepts; null colours keep the recipe's values.
        if (tuning.lineColor != null) p.put("color", hex(tuning.lineColor));
        if (tuning.accentColor != null) p.put("secondaryColor", hex(tuning.accentColor));
        if (tuning.sparkColor != null) p.put("sparkColor", hex(tuning.sparkColor));
    }

    private static void putPositiveInt(Map<String, String> parameters,
                                       String key,
                                       int value) {
        // Zero and negative values are never written, which leaves any existing value in place.
        if (value > 0) parameters.put(key, String.valueOf(value));
    }

    private static void putPositiveDouble(Map<String, String> parameters,
                                          String key,
                                          double value) {
        if (value > 0.0) parameters.put(key, String.valueOf(value));
    }

    private static String hex(Color color) {
        return String.format("#%02X%02X%02X",
                color.getRed(), color.getGreen(), color.getBlue());
    }
}
