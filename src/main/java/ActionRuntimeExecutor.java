/*
 * Turns an action recipe's timeline into an ordered list of runtime commands, one for each event
 * whose layer maps to a command type. The central compile loop walks the events in timeline order.
 * It remembers the latest projectile, field, hitbox and trap event, and every event grouped by
 * base component id. Status, state, field or projectile events that name a trigger source or
 * triggerFrom are matched against those earlier events and emitted as ATTACH_PAYLOAD commands
 * pointing at their payload. commandFor copies each event's parameters, fills in trigger fields,
 * lets the glyph registry adjust them and builds the command.
 */
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class ActionRuntimeExecutor {
    private ActionRuntimeExecutor() {
    }

    /**
     * Builds the timeline from the recipe and compiles it with no glyph attachments.
     */
    static List<ActionRuntimeCommand> compile(ActionRecipe recipe) {
        return compile(recipe, ActionRecipeTimeline.compile(recipe));
    }

    static List<ActionRuntimeCommand> compileWithGlyphs(
        ActionRecipe recipe,
        List<ActionGlyphAttachment> glyphAttachments
    ) {
        return compile(recipe, ActionRecipeTimeline.compile(recipe), glyphAttachments);
    }

    /**
     * Derives the glyph attachments from the active skill, then compiles with them.
     */
    static List<ActionRuntimeCommand> compileWithGlyphs(ActionRecipe recipe, ActiveSkill skill) {
        return compileWithGlyphs(recipe, ActionGlyphAttachment.fromActiveSkill(skill));
    }

    static List<ActionRuntimeCommand> compile(ActionRecipe recipe, List<ActionRecipeTimeline.Event> timeline) {
        return compile(recipe, timeline, List.of());
    }

    static List<ActionRuntimeCommand> compileWithGlyphs(
        ActionRecipe recipe,
        List<ActionRecipeTimeline.Event> timeline,
        List<ActionGlyphAttachment> glyphAttachments
    ) {
        return compile(recipe, timeline, glyphAttachments);
    }

    private static List<ActionRuntimeCommand> compile(
        ActionRecipe recipe,
        List<ActionRecipeTimeline.Event> timeline,
        List<ActionGlyphAttachment> glyphAttachments
    ) {
        // The four latest-event slots and the id map are state for this call only; they start
        // empty, so an attachment early in the timeline has nothing to resolve against.
        List<ActionRuntimeCommand> commands = new ArrayList<>();
        Map<String, List<ActionRecipeTimeline.Event>> payloadEventsByBaseId = new HashMap<>();
        ActionRecipeTimeline.Event latestProjectile = null;
        ActionRecipeTimeline.Event latestField = null;
        ActionRecipeTimeline.Event latestHitbox = null;
        ActionRecipeTimeline.Event latestTrap = null;

        for (ActionRecipeTimeline.Event event : timeline) {
            ActionRuntimeCommand.Type type = commandType(event);
            // Events whose layer has no command type are dropped before the bookkeeping below, so
            // they can never become an attachment source.
            if (type == null) {
                continue;
            }
            // Resolution sees only events recorded on earlier iterations, so an event cannot
            // attach to itself.
            ActionRecipeTimeline.Event attachedSource = attachmentSource(
                event,
                payloadEventsByBaseId,
                latestProjectile,
                latestField,
                latestHitbox,
                latestTrap
            );
            // An attachment keeps its original layer in the payloadLayer parameter, and its
            // triggerFrom is the canonical id of the event it hangs off.
            if (attachedSource != null) {
                commands.add(commandFor(
                    event,
                    ActionRuntimeCommand.Type.ATTACH_PAYLOAD,
                    canonicalEventId(attachedSource.componentId),
                    glyphAttachments
                ));
            } else {
                commands.add(commandFor(event, type, "", glyphAttachments));
            }
            // Recorded after the command is built, even when the event itself was an attachment,
            // so a later event may chain off it. For example, ids "orb#1" and "orb#2" both go into
            // the "orb" list in timeline order.
            payloadEventsByBaseId.computeIfAbsent(baseComponentId(event.componentId), ignored -> new ArrayList<>()).add(event);
            // A projectile or field event updates its latest slot whether or not it was emitted as
            // an attachment.
            if ("PROJECTILE".equals(event.layer)) {
                latestProjectile = event;
            } else if ("FIELD".equals(event.layer)) {
                latestField = event;
            } else if ("HITBOX".equals(event.layer)) {
                latestHitbox = event;
            } else if ("TRAP".equals(event.layer)) {
                latestTrap = event;
            }
        }
        return commands;
    }

    private static ActionRuntimeCommand.Type commandType(ActionRecipeTimeline.Event event) {
        // Layer names are matched exactly; any other layer string returns null, and compile skips
        // that event.
        return switch (event.layer) {
            case "TELEGRAPH" -> ActionRuntimeCommand.Type.SHOW_TELEGRAPH;
            case "PROJECTILE" -> ActionRuntimeCommand.Type.SPAWN_PROJECTILE;
            case "FIELD" -> ActionRuntimeCommand.Type.CREATE_FIELD;
            case "HITBOX" -> ActionRuntimeCommand.Type.CREATE_HITBOX;
            case "SUMMON" -> ActionRuntimeCommand.Type.CREATE_SUMMON;
            case "TRAP" -> ActionRuntimeCommand.Type.CREATE_TRAP;
            case "MOVEMENT" -> ActionRuntimeCommand.Type.MOVE_ACTOR;
            case "STATUS" -> ActionRuntimeCommand.Type.APPLY_STATUS;
            case "STATE" -> ActionRuntimeCommand.Type.APPLY_STATE;
            case "PRESENTATION" -> ActionRuntimeCommand.Type.PRESENTATION;
            default -> null;
        };
    }

    // Resolves which earlier payload event an attachment hangs off: an explicit triggerFrom wins,
    // otherwise the most recent event of the layer implied by the source.
    private static ActionRecipeTimeline.Event attachmentSource(
        ActionRecipeTimeline.Event event,
        Map<String, List<ActionRecipeTimeline.Event>> payloadEventsByBaseId,
        ActionRecipeTimeline.Event latestProjectile,
        ActionRecipeTimeline.Event latestField,
        ActionRecipeTimeline.Event latestHitbox,
        ActionRecipeTimeline.Event latestTrap
    ) {
        if (!isPayloadAttachment(event)) {
            return null;
        }
        String explicitTriggerFrom = event.parameters.get("triggerFrom");
        if (explicitTriggerFrom != null && !explicitTriggerFrom.isBlank()) {
            // An explicit triggerFrom is looked up by base id. If nothing with that base id was
            // seen earlier, the result is null and the event is emitted as its own command rather
            // than as an attachment.
            return matchingPayload(payloadEventsByBaseId.get(baseComponentId(explicitTriggerFrom)), event);
        }
        // Sources are grouped by the layer they hang off; chain_hit resolves to the latest
        // projectile, as projectile_hit does. A source whose layer has not appeared yet gives
        // null.
        String source = event.parameters.get("source");
        if ("projectile_hit".equals(source)
            || "projectileImpact".equals(source)
            || "shards".equals(source)) {
            return latestProjectile;
        }
        if ("chain_hit".equals(source)) {
            return latestProjectile;
        }
        if ("field".equals(source)
            || "bloom_pool".equals(source)
            || "vortex".equals(source)
            || "periodicPulse".equals(source)
            || "aura_hit".equals(source)) {
            return latestField;
        }
        if ("hit".equals(source)
            || "center_burst".equals(source)
            || "rift_burst".equals(source)) {
            return latestHitbox;
        }
        if ("trap".equals(source)) {
            return latestTrap;
        }
        // Reached by events flagged only by their trigger value with no recognised source; these
        // stay ordinary commands.
        return null;
    }

    private static ActionRecipeTimeline.Event matchingPayload(
        List<ActionRecipeTimeline.Event> sourcePayloads,
        ActionRecipeTimeline.Event attachment
    ) {
        if (sourcePayloads == null || sourcePayloads.isEmpty()) {
            return null;
        }
        // Repeated attachments prefer the payload with the same repeat index. For example,
        // repeatIndex 2 of 3 picks the earlier payload whose repeatIndex is 2. With no match, or
        // with repeatTotal 1, the last recorded payload is used.
        if (attachment.repeatTotal > 1) {
            for (ActionRecipeTimeline.Event sourcePayload : sourcePayloads) {
                if (sourcePayload.repeatIndex == attachment.repeatIndex) {
                    return sourcePayload;
                }
            }
        }
        return sourcePayloads.get(sourcePayloads.size() - 1);
    }

    private static boolean isPayloadAttachment(ActionRecipeTimeline.Event event) {
        // Only these four layers can be attachments; telegraph, hitbox, summon, trap, movement and
        // presentation events never are.
        if (!("STATUS".equals(event.layer) || "STATE".equals(event.layer) || "FIELD".equals(event.layer)
            || "PROJECTILE".equals(event.layer))) {
            return false;
        }
        // A triggerFrom key counts even when its value is blank; attachmentSource then falls back
        // to the source parameter.
        if (event.parameters.containsKey("triggerFrom")) {
            return true;
        }
        String trigger = event.parameters.get("trigger");
        if ("projectileHit".equals(trigger) || "siteImpact".equals(trigger)
            || "afterimageCollapse".equals(trigger)) {
            return true;
        }
        String source = event.parameters.get("source");
        // These sources are the same ones attachmentSource maps to a layer slot, so each accepted
        // source has a slot to resolve against.
        return "projectile_hit".equals(source)
            || "projectileImpact".equals(source)
            || "chain_hit".equals(source)
            || "shards".equals(source)
            || "field".equals(source)
            || "bloom_pool".equals(source)
            || "vortex".equals(source)
            || "periodicPulse".equals(source)
            || "aura_hit".equals(source)
            || "hit".equals(source)
            || "center_burst".equals(source)
            || "rift_burst".equals(source)
            || "trap".equals(source);
    }

    private static ActionRuntimeCommand commandFor(
        ActionRecipeTimeline.Event event,
        ActionRuntimeCommand.Type type,
        String triggerFrom,
        List<ActionGlyphAttachment> glyphAttachments
    ) {
        // Works on a copy, so the event's own parameter map is left unchanged.
        Map<String, String> parameters = new HashMap<>(event.parameters);
        if (glyphAttachments != null && !glyphAttachments.isEmpty()) {
            // glyphCount is added before the registry call, so it is part of the map passed to the
            // registry.
            parameters.put("glyphCount", String.valueOf(glyphAttachments.size()));
        }
        // A trigger parameter that is present wins over one inferred from the source.
        String trigger = parameters.getOrDefault("trigger", inferredTrigger(event));
        // A non-blank argument from compile overrides any triggerFrom parameter; ordinary commands
        // pass an empty string and so keep the parameter's value.
        String resolvedTriggerFrom = triggerFrom == null || triggerFrom.isBlank()
            ? parameters.getOrDefault("triggerFrom", "")
            : triggerFrom;
        if (type == ActionRuntimeCommand.Type.ATTACH_PAYLOAD) {
            // putIfAbsent keeps any value the recipe already set for these keys.
            parameters.putIfAbsent("payloadLayer", event.layer);
            if (!trigger.isBlank()) {
                parameters.putIfAbsent("trigger", trigger);
            }
            if (!resolvedTriggerFrom.isBlank()) {
                parameters.putIfAbsent("triggerFrom", resolvedTriggerFrom);
            }
        }
        // The registry runs on the mutable copy before the command is built, so whatever it writes
        // ends up in the command's parameters; source is read only after this call.
        ActionGlyphEffectRegistry.apply(type, parameters, glyphAttachments);
        // componentId is canonicalized here as well, so commands never carry the text after the
        // first space.
        return new ActionRuntimeCommand(
            event.frame,
            event.duration,
            type,
            event.componentType,
            canonicalEventId(event.componentId),
            event.count,
            parameters.getOrDefault("source", "default"),
            event.target,
            trigger,
            resolvedTriggerFrom,
            glyphAttachments,
            parameters
        );
    }

    /**
     * Maps a source to the trigger used when no trigger parameter is present; trap and
     * unrecognised sources give an empty trigger.
     */
    private static String inferredTrigger(ActionRecipeTimeline.Event event) {
        String source = event.parameters.get("source");
        if ("projectile_hit".equals(source)
            || "projectileImpact".equals(source)
            || "chain_hit".equals(source)
            || "shards".equals(source)) {
            return "projectileHit";
        }
        if ("field".equals(source)
            || "bloom_pool".equals(source)
            || "vortex".equals(source)
            || "periodicPulse".equals(source)
            || "aura_hit".equals(source)) {
            return "fieldTick";
        }
        if ("hit".equals(source)
            || "center_burst".equals(source)
            || "rift_burst".equals(source)) {
            return "hit";
        }
        return "";
    }

    /**
     * For example, "bolt#2 extra" is cut to "bolt#2" and then to "bolt", so all repeats of one
     * component share one lookup key.
     */
    private static String baseComponentId(String componentId) {
        String canonical = canonicalEventId(componentId);
        int hashIndex = canonical.indexOf('#');
        return hashIndex < 0 ? canonical : canonical.substring(0, hashIndex);
    }

    /**
     * Drops everything from the first space onward; an id without spaces is returned unchanged.
     */
    private static String canonicalEventId(String componentId) {
        int spaceIndex = componentId.indexOf(' ');
        return spaceIndex < 0 ? componentId : componentId.substring(0, spaceIndex);
    }
}
