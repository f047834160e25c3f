/*
 * Turns a player's skill slots and their action recipes into tooltip text, tag lists and
 * descriptions, and reduces compiled action commands to range, knockback and tactical-profile
 * figures used by AutonomousCombatEvaluator. Most paths look up the slot's recipe for the selected
 * shape, compile it into ActionRuntimeCommand objects (with the learned skill's glyphs when one
 * exists), then read each command's string parameter map. Numeric parameters are parsed leniently,
 * so a missing or malformed value falls back instead of throwing. Every method is static and reads
 * player state only through the Source interface, so nothing is shared between calls and no call
 * order is needed. Times are frame counts shown as seconds at 60 frames per second.
 */
import dev.branolio.simulation.autonomy.AutonomousCombatEvaluator;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Static-only helper: the private constructor blocks instances and no field holds state, so every
 * call depends only on its arguments and the Source it is given.
 */
final class ActiveSkillMetadataService {
    private ActiveSkillMetadataService() {
    }

    /**
     * Tag order is fixed: Active, Basic when the action's default slot is 0, exactly one of Color
     * or No Color, the scaling profile's tags, the recipe tags, and Cooldown last. addTag drops
     * repeats, so a tag keeps the position where it first appeared. skill must index skillSlots(),
     * or the array access throws ArrayIndexOutOfBoundsException.
     */
    static List<String> skillTags(Source source, int skill) {
        ArrayList<String> tags = new ArrayList<>();
        addTag(tags, "Active");
        SkillSlot assigned = source.skillSlots()[skill];
        if (assigned.actionId.defaultSlot == 0) {
            addTag(tags, "Basic");
        }
        // A cost of zero or less counts as free, so a negative cost still gets No Color.
        if (source.skillColorCost(skill) <= 0.0) {
            addTag(tags, "No Color");
        } else {
            addTag(tags, "Color");
        }
        for (String scalingTag : source.activeSkillScaling().orderedTooltipTags()) {
            addTag(tags, scalingTag);
        }
        addSemanticRecipeTags(source, skill, tags);
        // Cooldown marks a cooldown cut to 78% of the slot's base or lower. With a base of 300
        // frames the threshold is 234: a current cooldown of 240 gets no tag, and 234 does.
        if (source.skillCooldown(skill) <= assigned.cooldownFrames * 0.78) {
            addTag(tags, "Cooldown");
        }
        return tags;
    }

    /**
     * Adds tags read from the compiled recipe and then from any attached glyphs. When the catalog
     * has no player recipe for this shape and action, the only tag added is Unmigrated and glyph
     * tags are skipped too.
     */
    private static void addSemanticRecipeTags(
            Source source,
            int skill,
            List<String> tags
    ) {
        SkillSlot assigned = source.skillSlots()[skill];
        var recipe = ActionRecipeCatalogService.playerRecipe(source.selectedShape(), assigned.actionId);
        if (recipe == null) {
            addTag(tags, "Unmigrated");
            return;
        }
        // compiledCommands applies the learned skill's glyphs when there is one, so tags reflect
        // the modified commands and not only the base recipe.
        for (ActionRuntimeCommand command : compiledCommands(source, skill, recipe)) {
            addSemanticCommandTags(command, tags);
        }
        ActiveSkill learnedRecipe = activeSkill(source, skill);
        if (learnedRecipe != null) {
            // Glyph tags are added after command tags, with any single leading plus sign removed
            // by readableGlyphTag.
            for (ActionGlyphAttachment attachment : ActionGlyphAttachment.fromActiveSkill(learnedRecipe)) {
                for (String glyphTag : attachment.tags()) {
                    addTag(tags, readableGlyphTag(glyphTag));
                }
            }
        }
    }

    /**
     * Three passes on each command: a tag from its runtime type, then tags from its component id,
     * then tags from its parameter map. The id and parameter passes run for every type, including
     * types the switch ignores.
     */
    private static void addSemanticCommandTags(
            ActionRuntimeCommand command,
            List<String> tags
    ) {
        switch (command.type) {
            case CREATE_HITBOX -> {
                addTag(tags, "Melee");
                // Melee hitboxes also count as Area. Fields, summons and traps below do the same,
                // while projectiles do not.
                addTag(tags, "Area");
            }
            case SPAWN_PROJECTILE -> addTag(tags, "Projectile");
            case CREATE_FIELD -> {
                addTag(tags, "Field");
                addTag(tags, "Area");
                // Aura is added only when the field's source parameter equals caster, ignoring
                // case; a missing source reads as the empty string and adds nothing.
                if ("caster".equalsIgnoreCase(command.parameters().getOrDefault("source", ""))) {
                    addTag(tags, "Aura");
                }
            }
            case CREATE_SUMMON -> {
                addTag(tags, "Summon");
                addTag(tags, "Area");
            }
            case CREATE_TRAP -> {
                addTag(tags, "Trap");
                addTag(tags, "Area");
            }
            case MOVE_ACTOR -> addTag(tags, "Mobility");
            case APPLY_STATE -> addTag(tags, "Passive");
            // Payload layers are matched case-sensitively, and any layer other than FIELD or
            // PROJECTILE adds no type tag.
            case ATTACH_PAYLOAD -> {
                String layer = command.parameters().getOrDefault("payloadLayer", "");
                if ("FIELD".equals(layer)) {
                    addTag(tags, "Field");
                    addTag(tags, "Area");
                } else if ("PROJECTILE".equals(layer)) {
                    addTag(tags, "Projectile");
                }
            }
            default -> {
            }
        }
        addSemanticIdTags(command.componentId, tags);
        addSemanticParameterTags(command.parameters(), tags);
    }

    /**
     * Matches the component id exactly and case-sensitively. componentId must not be null here,
     * because a switch on a null String throws NullPointerException. Ids that are not listed add
     * nothing.
     */
    private static void addSemanticIdTags(String componentId, List<String> tags) {
        switch (componentId) {
            case "guard" -> {
                addTag(tags, "Guard");
                addTag(tags, "Defense");
            }
            case "shield" -> {
                addTag(tags, "Shield");
                addTag(tags, "Defense");
            }
            case "viralStack" -> {
                addTag(tags, "Viral");
                addTag(tags, "DoT");
                addTag(tags, "Stacking");
            }
            case "selfHeal" -> addTag(tags, "Heal");
            case "leech" -> addTag(tags, "Leech");
            case "mark" -> addTag(tags, "Mark");
            case "sunder" -> addTag(tags, "Sunder");
            case "slow" -> addTag(tags, "Slow");
            case "pull" -> addTag(tags, "Pull");
            case "displacementTether" -> {
                addTag(tags, "Tether");
                addTag(tags, "Control");
            }
            case "stun" -> addTag(tags, "Stun");
            default -> {
            }
        }
    }

    /**
     * Tags come from parameter values rather than the command type, so one parameter can add a tag
     * the type switch did not, and addTag merges repeats.
     */
    private static void addSemanticParameterTags(
            Map<String, String> params,
            List<String> tags
    ) {
        // The tags parameter is a comma-separated list, and each entry is trimmed before it is
        // added.
        for (String tag : params.getOrDefault("tags", "").split(",")) {
            addTag(tags, tag.trim());
        }
        // A floor surface adds both its display name and Terrain. For example, wetFloor becomes
        // Wet floor by way of displayToken.
        String surface = params.getOrDefault("floorSurface", "");
        if (!surface.isBlank()) {
            addTag(tags, displayToken(surface));
            addTag(tags, "Terrain");
        }
        // intParameter and doubleParameter turn a malformed value into 0, so text such as abc in
        // knockback simply adds no tag.
        if (doubleParameter(params, "knockback") > 0.0) {
            addTag(tags, "Knockback");
        }
        // Either flag is enough for Tether: displacementTether parsed as true, or a tetherRadius
        // key present with any value, even an empty or zero one.
        if (Boolean.parseBoolean(params.getOrDefault("displacementTether", "false"))
                || params.containsKey("tetherRadius")) {
            addTag(tags, "Tether");
            addTag(tags, "Control");
        }
        // Each mechanic has a plain key and a Budget key, and a positive integer in either one
        // adds the tag. A decimal such as 1.5 does not parse as an int, so it counts as 0.
        if (intParameter(params, "chain") > 0 || intParameter(params, "chainBudget") > 0) {
            addTag(tags, "Chain");
        }
        if (intParameter(params, "fork") > 0 || intParameter(params, "forkBudget") > 0) {
            addTag(tags, "Fork");
        }
        if (intParameter(params, "pierce") > 0 || intParameter(params, "pierceBudget") > 0) {
            addTag(tags, "Pierce");
        }
        if (intParameter(params, "ricochet") > 0 || intParameter(params, "ricochetBudget") > 0) {
            addTag(tags, "Ricochet");
        }
        if (doubleParameter(params, "critChance") > 0.0
                || doubleParameter(params, "critChancePerNeedle") > 0.0) {
            addTag(tags, "Crit");
        }
        // The two particle names are matched ignoring case, and either one yields Orbit.
        if ("riftNeedles".equalsIgnoreCase(params.getOrDefault("particles", ""))
                || "triangleOrbit".equalsIgnoreCase(params.getOrDefault("particles", ""))) {
            addTag(tags, "Orbit");
        }
        // A positive tick interval means repeating damage, so DoT is added here even when the
        // component id did not add it.
        if (intParameter(params, "tickInterval") > 0) {
            addTag(tags, "DoT");
        }
        // Required and consumed statuses become capitalised display tokens, so a status such as
        // slowField becomes the tag Slow field.
        String requiredStatus = params.getOrDefault("requiredStatus", "");
        if (!requiredStatus.isBlank()) {
            addTag(tags, displayToken(requiredStatus));
        }
        String consumedStatus = params.getOrDefault("consumeStatus", "");
        if (!consumedStatus.isBlank()) {
            addTag(tags, displayToken(consumedStatus));
        }
        // priorityStatuses is a comma list: blank entries are skipped, and the rest are trimmed
        // and shown as display tokens.
        for (String status : params.getOrDefault("priorityStatuses", "").split(",")) {
            if (!status.isBlank()) {
                addTag(tags, displayToken(status.trim()));
            }
        }
        if (doubleParameter(params, "leech") > 0.0
                || doubleParameter(params, "leechPercent") > 0.0) {
            addTag(tags, "Leech");
        }
        // Projectile blocking adds both Defense and Projectile Block.
        if (intParameter(params, "projectileBlockCapacity") > 0) {
            addTag(tags, "Defense");
            addTag(tags, "Projectile Block");
        }
    }

    /**
     * A missing key parses as 0. A malformed value such as 2.5 or abc also gives 0, because
     * catching RuntimeException covers NumberFormatException, and a key mapped to null is caught
     * as well since trim then throws NullPointerException.
     */
    private static int intParameter(Map<String, String> params, String name) {
        try {
            return Integer.parseInt(params.getOrDefault(name, "0").trim());
        } catch (RuntimeException ex) {
            return 0;
        }
    }

    /**
     * Same rules as intParameter with decimal parsing: missing or malformed values give 0.0, and
     * surrounding spaces are trimmed first.
     */
    private static double doubleParameter(Map<String, String> params, String name) {
        try {
            return Double.parseDouble(params.getOrDefault(name, "0").trim());
        } catch (RuntimeException ex) {
            return 0.0;
        }
    }

    /**
     * Null becomes the empty string, and at most one leading plus sign is removed, so +Pierce
     * becomes Pierce and ++Pierce becomes +Pierce.
     */
    private static String readableGlyphTag(String tag) {
        if (tag == null) {
            return "";
        }
        String trimmed = tag.trim();
        return trimmed.startsWith("+") ? trimmed.substring(1) : trimmed;
    }

    /**
     * Returns the semantic description when it can be built. Otherwise it returns a fixed fallback
     * holding only cooldown and cost, for example Action data unavailable   Cooldown 1.5s   Color
     * 2.0 for a 90-frame cooldown and a cost of 2.
     */
    static String skillDataLine(Source source, int skill) {
        SkillSlot assigned = source.skillSlots()[skill];
        double damage = source.activeSkillDamage(skill);
        // The cost is formatted once to one decimal and passed down, so the semantic and fallback
        // lines show it the same way.
        String cost = String.format("%.1f", source.skillColorCost(skill));
        String semanticLine = semanticSkillDataLine(source, skill, damage, cost);
        if (semanticLine != null) {
            return semanticLine;
        }
        return "Action data unavailable   Cooldown "
                + seconds(source.skillCooldown(skill))
                + "s"
                + (source.skillColorCost(skill) <= 0.0 ? "   No Color cost" : "   Color " + cost);

    }

    /**
     * With no player recipe for the shape the unassigned text is returned. Otherwise the localized
     * key skill.action.<action name>.description is passed to Text.t with a description built from
     * the compiled recipe as its second argument.
     */
    static String skillDescription(Source source, int skill) {
        SkillSlot assigned = source.skillSlots()[skill];
        String descriptionKey = "skill.action." + assigned.actionId.name() + ".description";
        var recipe = semanticRecipe(source, assigned);
        if (recipe == null) {
            return Text.t("skill.action.unassigned");
        }
        return Text.t(descriptionKey, semanticDescriptionFallback(recipe));
    }

    /**
     * Passes the scaling profile's own tooltip line through unchanged.
     */
    static String skillScalingLine(Source source) {
        return source.activeSkillScaling().tooltipLine();
    }

    /**
     * Builds the multi-line stat block, or returns null so skillDataLine uses its fallback: null
     * when there is no recipe, or when the factory cannot build an entity. A recipe whose commands
     * include APPLY_STATE but no entity-creating command is shown as a passive state instead.
     * Otherwise the first line holds delivery, damage, cooldown, optional charge and cost,
     * followed by geometry, then budget and utility lines when they are not blank.
     */
    private static String semanticSkillDataLine(
            Source source,
            int skill,
            double damage,
            String cost
    ) {
        SkillSlot assigned = source.skillSlots()[skill];
        var recipe = semanticRecipe(source, assigned);
        if (recipe == null) {
            return null;
        }
        List<ActionRuntimeCommand> commands = compiledCommands(source, skill, recipe);
        ActionRuntimeCommand state = firstCommand(commands, ActionRuntimeCommand.Type.APPLY_STATE);
        if (state != null && !hasEntityCommand(commands)) {
            return semanticStateDataLine(source, state, skill, damage, cost);
        }
        // The entity is built from the compiled commands in a neutral tooltip context, so its
        // numbers reflect the current stats without any live position or aim.
        SemanticActionEntity entity = SemanticActionEntityFactory.createBasic(
                commands,
                semanticTooltipContext(source, assigned.actionId.name(), damage)
        );
        if (entity == null) {
            return null;
        }
        // Knockback is passed through the Source's impact scaling, with the structural flag set
        // only for direct damage: positive damage and no tick interval. The default Source returns
        // the force unchanged.
        entity.knockbackStrength = source.scaledImpactForce(
                entity.knockbackStrength,
                entity.damage > 0.0 && entity.tickInterval <= 0
        );
        // The first entity command is kept only so the budget line can report its count.
        ActionRuntimeCommand entityCommand = firstEntityCommand(commands);
        StringBuilder data = new StringBuilder();
        data.append(semanticDeliveryLabel(entity));
        // Ticking entities show per-pulse damage to one decimal, and others show rounded whole
        // damage. Damage 12.46 with a 30-frame tick reads pulse damage 12.5 every 0.5s, and the
        // same damage without ticks reads damage 12.
        if (entity.tickInterval > 0) {
            data.append(" pulse damage ")
                    .append(formatOneDecimal(entity.damage))
                    .append(" every ")
                    .append(seconds(entity.tickInterval))
                    .append("s");
        } else {
            data.append(" damage ").append((int) Math.round(entity.damage));
        }
        data.append("   Cooldown ")
                .append(seconds(source.skillCooldown(skill)))
                .append("s");
        ActiveSkillBalanceConfig.SkillTuning tuning = ActiveSkillBalanceConfig.skill(assigned.actionId);
        // Charge appears only for tuned actions with a positive charge time. Example: 45 frames
        // with a minimum ratio of 0.35 reads Charge 0.8s (35% min).
        if (tuning.chargeFrames > 0) {
            data.append("   Charge ")
                    .append(seconds(tuning.chargeFrames))
                    .append("s (")
                    .append((int) Math.round(tuning.minimumChargeRatio * 100.0))
                    .append("% min)");
        }
        data.append(source.skillColorCost(skill) <= 0.0 ? "   No Color cost" : "   Color " + cost);
        // The geometry line always holds at least a Duration part, so this second line is never
        // empty.
        data.append("\n").append(semanticGeometryLine(entity));
        String budgetLine = semanticBudgetLine(entity, entityCommand);
        if (!budgetLine.isBlank()) {
            data.append("\n").append(budgetLine);
        }
        String utilityLine = semanticRecipeUtilityLine(entity, commands);
        if (!utilityLine.isBlank()) {
            data.append("\n").append(utilityLine);
        }
        return data.toString().trim();
    }

    /**
     * Starts from the entity's utility parts, then walks every command to add self-mobility text
     * and status costs. For each command, a positive consumeStatusFrames gives consumes N s of
     * Status. Without it, a required status gives requires Status. A consumeStatus with no
     * requirement and no frames adds nothing.
     */
    private static String semanticRecipeUtilityLine(
            SemanticActionEntity entity,
            List<ActionRuntimeCommand> commands
    ) {
        StringBuilder utility = new StringBuilder(semanticUtilityLine(entity));
        for (ActionRuntimeCommand command : commands) {
            String mobility = SemanticSelfMobilityService.description(command);
            if (!mobility.isEmpty()) {
                appendSemanticPart(utility, mobility);
            }
            String requiredStatus = command.parameters()
                    .getOrDefault("requiredStatus", "")
                    .trim();
            // Without an explicit consumeStatus, the required status is the one consumed.
            String consumedStatus = command.parameters()
                    .getOrDefault("consumeStatus", requiredStatus)
                    .trim();
            // A command with neither a required nor a consumed status adds no status text.
            if (consumedStatus.isBlank()) {
                continue;
            }
            String displayedStatus = displayToken(consumedStatus);
            int duration = intParameter(
                    command.parameters(),
                    "consumeStatusFrames"
            );
            // Example: requiredStatus mark with consumeStatusFrames 90 reads consumes 1.5s of
            // Mark, and with 0 frames it reads requires Mark.
            if (duration > 0) {
                appendSemanticPart(
                        utility,
                        "consumes " + seconds(duration) + "s of " + displayedStatus
                );
            } else if (!requiredStatus.isBlank()) {
                appendSemanticPart(utility, "requires " + displayedStatus);
            }
        }
        return utility.toString();
    }

    /**
     * Recipe lookup for the slot's action under the currently selected shape. It can return null,
     * which callers treat as an action without semantic data.
     */
    private static ActionRecipe semanticRecipe(Source source, SkillSlot assigned) {
        return ActionRecipeCatalogService.playerRecipe(source.selectedShape(), assigned.actionId);
    }

    /**
     * A learned ActiveSkill in the same index makes the compile include its glyphs. Without one,
     * the plain recipe is compiled.
     */
    private static List<ActionRuntimeCommand> compiledCommands(
            Source source,
            int skill,
            ActionRecipe recipe
    ) {
        ActiveSkill learnedRecipe = activeSkill(source, skill);
        return learnedRecipe == null
                ? ActionRuntimeExecutor.compile(recipe)
                : ActionRuntimeExecutor.compileWithGlyphs(recipe, learnedRecipe);
    }

    /**
     * Returns null for a null array or an out-of-range index rather than throwing, so callers fall
     * back to the glyph-free recipe.
     */
    private static ActiveSkill activeSkill(Source source, int skill) {
        ActiveSkill[] activeSkills = source.activeSkills();
        return activeSkills != null && skill >= 0 && skill < activeSkills.length
                ? activeSkills[skill]
                : null;
    }

    private static boolean hasEntityCommand(List<ActionRuntimeCommand> commands) {
        return firstEntityCommand(commands) != null;
    }

    /**
     * Finds the first command, in list order, that creates something in the world: a projectile,
     * hitbox, field, summon or trap. It returns null when none does, which callers read as a
     * passive or effect-only action.
     */
    private static ActionRuntimeCommand firstEntityCommand(List<ActionRuntimeCommand> commands) {
        for (ActionRuntimeCommand command : commands) {
            if (command.type == ActionRuntimeCommand.Type.SPAWN_PROJECTILE
                    || command.type == ActionRuntimeCommand.Type.CREATE_HITBOX
                    || command.type == ActionRuntimeCommand.Type.CREATE_FIELD
                    || command.type == ActionRuntimeCommand.Type.CREATE_SUMMON
                    || command.type == ActionRuntimeCommand.Type.CREATE_TRAP) {
                return command;
            }
        }
        return null;
    }

    /**
     * Linear search for the first command of the given type, or null.
     */
    private static ActionRuntimeCommand firstCommand(
            List<ActionRuntimeCommand> commands,
            ActionRuntimeCommand.Type type
    ) {
        for (ActionRuntimeCommand command : commands) {
            if (command.type == type) {
                return command;
            }
        }
        return null;
    }

    /**
     * Stat block for passive-state actions. The label comes from a localized key built from the
     * effect parameter, or from the component id when that parameter is missing, with Passive
     * state as the default text. Cooldown and cost follow, then a Trigger line, then the optional
     * parameter lines.
     */
    private static String semanticStateDataLine(
            Source source,
            ActionRuntimeCommand command,
            int skill,
            double damage,
            String cost
    ) {
        String effect = readParam(command, "effect", command.componentId);
        StringBuilder data = new StringBuilder(Text.t(
                "skill.semantic.state." + effect + ".label",
                "Passive state"
        ));
        data.append("   Cooldown ")
                .append(seconds(source.skillCooldown(skill)))
                .append("s");
        data.append(source.skillColorCost(skill) <= 0.0 ? "   No Color cost" : "   Color " + cost);
        // The trigger shown is the trigger parameter if set, else the command's own trigger, else
        // passive when that is blank.
        data.append("\nTrigger: ").append(readParam(
                command,
                "trigger",
                command.trigger.isBlank() ? "passive" : command.trigger
        ));
        appendGenericStateLines(data, source, command, damage);
        return data.toString();
    }

    /**
     * Builds a generic English description from the recipe compiled without glyphs, in three
     * cases. State-only recipes become a passive sentence naming the trigger. Recipes with no
     * entity command get the generic effect text. Others get a delivery phrase, plus the list of
     * non-damage APPLY_STATUS effects when there are any.
     */
    private static String semanticDescriptionFallback(ActionRecipe recipe) {
        List<ActionRuntimeCommand> commands = ActionRuntimeExecutor.compile(recipe);
        ActionRuntimeCommand state = firstCommand(commands, ActionRuntimeCommand.Type.APPLY_STATE);
        if (state != null && !hasEntityCommand(commands)) {
            readParam(state, "effect", state.componentId);
            return Text.f(
                    "skill.action.genericPassive",
                    readableToken(readParam(state, "trigger", state.trigger))
            );
        }
        ActionRuntimeCommand entity = firstEntityCommand(commands);
        if (entity == null) {
            return Text.t("skill.action.genericEffect");
        }
        // The five named cases are exactly the types firstEntityCommand returns. The default arm
        // is still required because the switch expression must cover every constant of the enum.
        String deliveryLabel =
                switch (entity.type) {
                    case CREATE_HITBOX -> "Creates a close-range hit";
                    case SPAWN_PROJECTILE -> "Fires a projectile";
                    case CREATE_FIELD -> "Creates a field";
                    case CREATE_SUMMON -> "Creates a summoned shape";
                    case CREATE_TRAP -> "Places a trap";
                    default -> "Creates an effect";
                };
        // Statuses are collected in command order and shown in readable form, and repeats are
        // kept; an effect of exactly damage is left out.
        java.util.ArrayList<String> deliveredStatuses = new java.util.ArrayList<>();
        for (ActionRuntimeCommand command : commands) {
            if (command.type == ActionRuntimeCommand.Type.APPLY_STATUS) {
                String effect = readParam(command, "effect", command.componentId);
                if (!"damage".equals(effect)) {
                    deliveredStatuses.add(readableToken(effect));
                }
            }
        }
        if (deliveredStatuses.isEmpty()) {
            return Text.f("skill.action.genericDelivery", deliveryLabel);
        }
        return Text.f(
                "skill.action.genericApplies",
                deliveryLabel,
                String.join(", ", deliveredStatuses)
        );
    }

    /**
     * Turns identifiers into lowercase words: a space goes in wherever a lowercase letter is
     * followed by an uppercase one, and underscores and hyphens become spaces. For example,
     * consumeStatus_frames becomes consume status frames. Null or blank input returns its trigger,
     * not an empty string.
     */
    private static String readableToken(String token) {
        if (token == null || token.isBlank()) {
            return "its trigger";
        }
        StringBuilder text = new StringBuilder();
        char previous = 0;
        for (int index = 0; index < token.length(); index++) {
            char current = token.charAt(index);
            if (index > 0 && Character.isUpperCase(current) && Character.isLowerCase(previous)) {
                text.append(' ');
            }
            text.append(current == '_' || current == '-' ? ' ' : current);
            previous = current;
        }
        // Trimming removes the spaces left by leading or trailing separators, so __ collapses to
        // an empty string.
        return text.toString().trim().toLowerCase();
    }

    /**
     * Capitalises only the first letter of readableToken's output, so wetFloor becomes Wet floor.
     * Input made only of separators yields an empty string.
     */
    private static String displayToken(String token) {
        String text = readableToken(token);
        return text.isBlank() ? text : Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    /**
     * Appends one newline-led line per optional state parameter, in a fixed order. Each line
     * appears only when its value is positive or its flag is true. damage is the slot's base skill
     * damage, and the percent parameters are fractions of it.
     */
    private static void appendGenericStateLines(
            StringBuilder data,
            Source source,
            ActionRuntimeCommand command,
            double damage
    ) {
        // Current counter damage equals damage times the per-stack fraction times the live Guard
        // stack count. Damage 20, fraction 0.15 and 3 stacks gives 9, shown with 15.0% per stack.
        // The default Source reports 0 stacks, which shows 0 current.
        double counterPercent = readDouble(command, "damagePerGuardStack", 0.0);
        if (counterPercent > 0.0) {
            String label = readParam(command, "damageLabel", "Current counter damage");
            int strength = (int) Math.round(
                    damage * counterPercent * source.semanticStackCount("guard")
            );
            data.append("\n")
                    .append(label)
                    .append(": ")
                    .append(strength)
                    .append(" current, ")
                    .append(formatPercent(counterPercent))
                    .append(" base damage per Guard stack");
        }
        double mitigationPerStack = readDouble(command, "mitigationPerStack", 0.0);
        if (mitigationPerStack > 0.0) {
            data.append("\nEach active stack reduces incoming damage by ")
                    .append(formatPercent(mitigationPerStack));
        }
        // The line is gated on detonateDamagePerStack, while the flat burst comes from
        // detonateDamage. Damage 20 with detonateDamage 1.5 shows Sunder burst 30.0.
        double burstPerStack = readDouble(command, "detonateDamagePerStack", 0.0);
        if (burstPerStack > 0.0) {
            double burst = damage * readDouble(command, "detonateDamage", 0.0);
            data.append("\nSunder burst ")
                    .append(formatOneDecimal(burst))
                    .append(" + ")
                    .append(formatPercent(burstPerStack))
                    .append(" base damage per shed stack");
        }
        // The projectile bonus line needs both a positive bonus count and a non-blank
        // projectileSpend value.
        int projectileBonus = readInt(command, "projectileBonusCount", 0);
        if (projectileBonus > 0 && !readParam(command, "projectileSpend", "").isBlank()) {
            data.append("\nProjectile actions spend 1 stack for +")
                    .append(projectileBonus)
                    .append(" projectile");
        }
        appendPositiveIntLine(data, "Radius", readInt(command, "radius", 0));
        int stateDuration = readInt(command, "hitDuration", 0);
        if (stateDuration > 0) {
            appendSemanticPartLine(data, "Duration " + seconds(stateDuration) + "s");
        }
        // The spend and per-trigger lines appear only under a positive maxStacks. Per-trigger
        // wording is singular for 1 and plural otherwise, so 2 reads Stores 2 stacks per trigger.
        int maxStacks = readInt(command, "maxStacks", 0);
        if (maxStacks > 0) {
            data.append("\nStores up to ").append(maxStacks);
            int maxSpend = readInt(command, "maxSpend", 0);
            if (maxSpend > 0) {
                data.append("   Consumes up to ").append(maxSpend).append(" per activation");
            }
            int perInterval = readInt(command, "stacksPerKill", 0);
            if (perInterval > 0) {
                data.append("\nStores ").append(perInterval).append(" stack")
                        .append(perInterval == 1 ? "" : "s").append(" per trigger");
            }
        }
        int maxActive = readInt(command, "maxActive", 0);
        if (maxActive > 0) {
            String label = readParam(command, "activeLabel", "active");
            data.append("\nMax ").append(label).append(" ").append(maxActive);
        }
        // Duration is taken from needleDuration, else statusDuration, else duration, else 0,
        // through nested fallbacks. A duration value of passive fails to parse and falls through,
        // and the check below then hides the line even when needleDuration is set.
        int duration = readInt(command, "needleDuration", readInt(command, "statusDuration", readInt(command, "duration", 0)));
        if (duration > 0 && !"passive".equals(readParam(command, "duration", ""))) {
            appendSemanticPartLine(data, "Duration " + seconds(duration) + "s");
        }
        // Tick damage is the base damage times the damage fraction, passed through the Source's
        // DoT scaling. The line appears only when both the tick and the fraction are positive.
        int tick = readInt(command, "tick", 0);
        double tickPercent = readDouble(command, "damage", 0.0);
        if (tick > 0 && tickPercent > 0.0) {
            data.append("\nTick ").append(formatOneDecimal(source.scaledDotDamage(damage * tickPercent))).append(" every ").append(seconds(tick)).append("s");
        }
        // The larger of the two leech keys is shown, so setting either key is enough.
        appendPercentParamLine(data, "Leech",
                Math.max(readDouble(command, "leech", 0.0),
                        readDouble(command, "leechPercent", 0.0)));
        appendPercentParamLine(data, "Bonus damage per stack",
                readDouble(command, "damagePerStackScale", 0.0));
        // Threshold lines need both a positive count and a positive bonus; the chain range line is
        // independent of them.
        appendThresholdLine(data, command, "chainNeedles", "chainAt1", "chain");
        if (readInt(command, "chainRange", 0) > 0) {
            appendSemanticPartLine(data, "Range " + readInt(command, "chainRange", 0));
        }
        appendThresholdLine(data, command, "forkNeedles", "forkAt2", "fork");
        // Crit uses the percent form, so a bonus of 0.05 at 3 needles reads At 3: +5.0% crit
        // chance.
        appendThresholdLine(data, command, "critNeedles", "critChancePerNeedle", "crit chance", true);
        appendPositiveDoubleLine(data, "Knockback", readDouble(command, "knockback", 0.0));
        if (readBoolean(command, "appliesSunder", false)) {
            appendSemanticPartLine(data, "Sunder " + seconds(readInt(command, "sunderDuration", 0)) + "s");
        }
        // Slow duration defaults to 150 frames, shown as 2.5s, when statusDuration is absent.
        if (readDouble(command, "slowStrength", 0.0) > 0.0) {
            appendSemanticPartLine(data, "Slow " + formatPercent(readDouble(command, "slowStrength", 0.0))
                    + " for " + seconds(readInt(command, "statusDuration", 150)) + "s");
        }
        // Mark duration prefers markDuration, then statusDuration, then 150 frames.
        if (readBoolean(command, "appliesMark", false)) {
            appendSemanticPartLine(data, "Mark " + seconds(readInt(command, "markDuration",
                    readInt(command, "statusDuration", 150))) + "s");
        }
        // Viral defaults to 120 frames (2.0s), a different default from the slow and mark lines
        // above.
        if (readBoolean(command, "appliesViral", false)) {
            appendSemanticPartLine(data, "Viral " + seconds(readInt(command, "statusDuration", 120)) + "s");
        }
        if (readBoolean(command, "appliesStun", false)) {
            appendSemanticPartLine(data, "Stun " + seconds(readInt(command, "stunDuration", 0)) + "s");
        }
        if (readBoolean(command, "grantsGuard", false)) {
            appendSemanticPartLine(data, "Grants Guard");
        }
        // A Shield with no shieldPercent shows the 0.08 default as 8.0%.
        if (readBoolean(command, "grantsDamageShield", false)) {
            appendSemanticPartLine(data, "Shield " + formatPercent(readDouble(command, "shieldPercent", 0.08)));
        }
        appendPercentParamLine(data, "Heal", readDouble(command, "healPercent", 0.0));
        if (readDouble(command, "pullStrength", 0.0) > 0.0) {
            appendSemanticPartLine(data, "Pull " + formatOneDecimal(readDouble(command, "pullStrength", 0.0)));
        }
        // Bleed duration defaults to 180 frames, shown as 3.0s.
        if (readDouble(command, "bleedDamage", 0.0) > 0.0) {
            appendSemanticPartLine(data, "Bleed " + formatPercent(readDouble(command, "bleedDamage", 0.0))
                    + " for " + seconds(readInt(command, "bleedDuration", 180)) + "s");
        }
    }

    /**
     * Overload that shows the bonus as a rounded whole number.
     */
    private static void appendThresholdLine(
            StringBuilder data,
            ActionRuntimeCommand command,
            String countKey,
            String bonusKey,
            String label
    ) {
        appendThresholdLine(data, command, countKey, bonusKey, label, false);
    }

    /**
     * Writes At count: +bonus label only when both values are positive. In whole-number form a
     * chain bonus of 2.4 at 3 reads At 3: +2 chain. In percent form the bonus is a fraction shown
     * through formatPercent.
     */
    private static void appendThresholdLine(
            StringBuilder data,
            ActionRuntimeCommand command,
            String countKey,
            String bonusKey,
            String label,
            boolean percent
    ) {
        int count = readInt(command, countKey, 0);
        double bonus = readDouble(command, bonusKey, 0.0);
        if (count <= 0 || bonus <= 0.0) {
            return;
        }
        String formattedBonus = percent
                ? "+" + formatPercent(bonus)
                : "+" + (int) Math.round(bonus);
        data.append("\nAt ").append(count).append(": ")
                .append(formattedBonus).append(" ").append(label);
    }

    /**
     * Skips zero and negative values so the state block lists only parameters that are set.
     */
    private static void appendPositiveIntLine(StringBuilder data, String label, int value) {
        if (value > 0) {
            appendSemanticPartLine(data, label + " " + value);
        }
    }

    private static void appendPositiveDoubleLine(StringBuilder data, String label, double value) {
        if (value > 0.0) {
            appendSemanticPartLine(data, label + " " + formatOneDecimal(value));
        }
    }

    private static void appendPercentParamLine(StringBuilder data, String label, double percent) {
        if (percent > 0.0) {
            appendSemanticPartLine(data, label + " " + formatPercent(percent));
        }
    }

    /**
     * Each part gets its own line, unlike appendSemanticPart, which joins parts on one line with
     * three spaces.
     */
    private static void appendSemanticPartLine(StringBuilder data, String part) {
        data.append("\n").append(part);
    }

    /**
     * Context for building tooltip entities: the player sits at the origin and aims along positive
     * x, and focused-basic and reinforced-guard are off. Stack counts, area, duration and DoT
     * scaling come live from the Source, so tooltip numbers follow current stats. The action id
     * and damage are captured when the context is created.
     */
    private static SemanticActionEntityFactory.Context semanticTooltipContext(
            Source source,
            String actionId,
            double strength
    ) {
        return new SemanticActionEntityFactory.Context() {
            @Override
            public String actionId() {
                return actionId;
            }

            @Override
            public ShapeChoice selectedShape() {
                return source.selectedShape();
            }

            @Override
            public double playerX() {
                return 0.0;
            }

            @Override
            public double playerY() {
                return 0.0;
            }

            @Override
            public double aimX() {
                return 1.0;
            }

            @Override
            public double aimY() {
                return 0.0;
            }

            @Override
            public double damage() {
                return strength;
            }

            @Override
            public boolean focusedBasic() {
                return false;
            }

            @Override
            public boolean reinforcedGuard() {
                return false;
            }

            @Override
            public int semanticStackCount(String id) {
                return source.semanticStackCount(id);
            }

            // Projectile duration is returned unscaled, while other durations go through the
            // Source's scaling.
            @Override
            public int scaledProjectileDuration(int duration) {
                return duration;
            }

            @Override
            public int scaledArea(int radius) {
                return source.scaledArea(radius);
            }

            @Override
            public int scaledDuration(int duration) {
                return source.scaledDuration(duration);
            }

            @Override
            public double scaledDotDamage(double damage) {
                return source.scaledDotDamage(damage);
            }
        };
    }

    /**
     * Switch expression over the entity kind with no default, so a new kind will not compile until
     * it has a label here. A field that follows its source is labelled Attached field.
     */
    private static String semanticDeliveryLabel(
            SemanticActionEntity entity
    ) {
        return switch (entity.kind) {
            case PROJECTILE -> "Projectile";
            case HITBOX -> "Melee area";
            case FIELD -> entity.attachedToSource ? "Attached field" : "Field";
            case SUMMON -> "Summon";
            case TRAP -> "Trap";
        };
    }

    /**
     * Parts are joined with three spaces. Radius appears only when positive, Size only when width
     * and depth are both positive, and Duration always, so a zero lifetime shows 0.0s. Kinetic
     * mass is added through a localized format.
     */
    private static String semanticGeometryLine(
            SemanticActionEntity entity
    ) {
        StringBuilder geometry = new StringBuilder();
        if (entity.radius > 0) {
            geometry.append("Radius ").append(entity.radius);
        }
        if (entity.width > 0 && entity.depth > 0) {
            appendSemanticPart(geometry, "Size " + entity.width + "x" + entity.depth);
        }
        appendSemanticPart(geometry, "Duration " + seconds(entity.maxLife) + "s");
        if (entity.kineticBody) {
            appendSemanticPart(geometry, Text.f(
                    "skill.kinetic.massMetric",
                    KineticMeasurementService.massLabel(entity.kineticMass)
            ));
        }
        return geometry.toString();
    }

    /**
     * Collects each utility effect the entity carries into one three-space-separated line in a
     * fixed order. It returns an empty string when none applies, and the caller then leaves out
     * the line.
     */
    private static String semanticUtilityLine(
            SemanticActionEntity entity
    ) {
        StringBuilder utility = new StringBuilder();
        if (entity.grantsGuard) {
            appendSemanticPart(utility, "grants Guard");
        }
        if (entity.grantsDamageShield) {
            // The shield share is rounded to a whole percent, unlike formatPercent's one decimal:
            // 0.125 shows 13%.
            appendSemanticPart(utility, "grants a Shield equal to "
                    + Math.round(entity.damageShieldPercent * 100.0) + "% of damage dealt");
        }
        if (entity.leechPercent > 0.0) {
            appendSemanticPart(utility, "Leech restores Shape equal to "
                    + formatPercent(entity.leechPercent) + " of damage dealt");
        }
        if (entity.colorLeechPercent > 0.0) {
            appendSemanticPart(utility, "Siphon restores Color equal to "
                    + formatPercent(entity.colorLeechPercent) + " of damage dealt");
        }
        if (entity.healPercent > 0.0) {
            appendSemanticPart(utility, "restores Shape equal to "
                    + formatPercent(entity.healPercent) + " of damage dealt");
        }
        if (entity.appliesViral) {
            appendSemanticPart(utility, "applies Viral");
        }
        if (entity.slowStrength > 0.0) {
            appendSemanticPart(utility, "slow " + formatPercent(entity.slowStrength));
        }
        // The strength here was already scaled by scaledImpactForce before this method runs, so
        // the impulse and force labels use the scaled value.
        if (entity.knockbackStrength > 0.0) {
            appendSemanticPart(utility, Text.f(
                    "skill.kinetic.knockbackMetric",
                    formatOneDecimal(entity.knockbackStrength),
                    KineticMeasurementService.impulseLabel(entity.knockbackStrength),
                    KineticMeasurementService.forceLabel(entity.knockbackStrength)
            ));
        }
        if (entity.displacementTether) {
            appendSemanticPart(utility, "tethers " + entity.tetherMaxTargets
                    + " targets within " + formatOneDecimal(entity.tetherRadius)
                    + "; snaps when stretched");
        }
        if (entity.appliesSunder) {
            appendSemanticPart(utility, "Sunder");
        }
        if (entity.appliesStun) {
            appendSemanticPart(utility, "Stun");
        }
        if (entity.appliesMark) {
            appendSemanticPart(utility, "Mark " + seconds(entity.markDuration) + "s");
        }
        if (entity.bleedDamage > 0.0) {
            appendSemanticPart(utility, "Bleed " + formatOneDecimal(entity.bleedDamage));
        }
        if (entity.echoChance > 0.0) {
            appendSemanticPart(utility, "Echo " + formatPercent(entity.echoChance));
        }
        // The pulse text is only reached inside the block-capacity branch, so pulse damage on an
        // entity that blocks nothing is not shown.
        if (entity.projectileBlockCapacity > 0) {
            appendSemanticPart(
                    utility,
                    "blocks " + entity.projectileBlockCapacity
                            + " hostile projectile impacts before shattering"
            );
            if (entity.projectileBlockPulseDamage > 0.0) {
                appendSemanticPart(
                        utility,
                        "blocked impacts pulse "
                                + formatOneDecimal(entity.projectileBlockPulseDamage)
                                + " damage"
                );
            }
        }
        if (!entity.floorSurface.isBlank()) {
            appendSemanticPart(
                    utility,
                    "deposits " + displayToken(entity.floorSurface)
                            + " on contacted floor tiles, then spreads"
            );
        }
        if (entity.transformsPlayerProjectiles) {
            appendSemanticPart(
                    utility,
                    "refracts " + entity.transformMaxInputs
                            + " projectiles into "
                            + entity.transformedProjectileCount
                            + " each"
            );
        }
        // Multipliers are shown as percentages of the original value: 1.25 reads 125.0% crossing
        // damage. The speed line shows only the increase above 1.0, so 1.2 reads 20.0%.
        if (entity.modifiesFriendlyProjectiles) {
            appendSemanticPart(
                    utility,
                    "modifies " + entity.projectileModifierMaxInputs
                            + " crossing projectiles"
            );
            appendSemanticPart(
                    utility,
                    formatPercent(entity.projectileModifierDamageMultiplier)
                            + " crossing damage"
            );
            if (entity.projectileModifierPierceBonus > 0) {
                appendSemanticPart(
                        utility,
                        "+" + entity.projectileModifierPierceBonus
                                + " crossing pierce"
                );
            }
            if (entity.projectileModifierHostSpeedMultiplier > 1.0) {
                appendSemanticPart(
                        utility,
                        "crossing shots accelerate it by "
                                + formatPercent(
                                        entity.projectileModifierHostSpeedMultiplier
                                                - 1.0
                                )
                );
            }
        }
        // Base vertices and edge width appear only when there are base vertices. Link count, link
        // distance and link damage always appear for a target graph. The wording depends on
        // whether targets without the member status are included.
        if (entity.targetGraph) {
            if (entity.graphBaseVertices > 0) {
                appendSemanticPart(
                        utility,
                        "creates " + entity.graphBaseVertices + " base vertices"
                );
                appendSemanticPart(
                        utility,
                        "edge width " + formatOneDecimal(entity.graphEdgeWidth)
                );
            }
            appendSemanticPart(
                    utility,
                    "links up to " + entity.graphMaxVertices
                            + (entity.graphIncludesUnstatused
                                    ? " nearby targets"
                                    : " targets, adding enemies with "
                                            + readableToken(entity.graphMemberStatus))
            );
            appendSemanticPart(
                    utility,
                    "maximum link distance "
                            + formatOneDecimal(entity.graphRouteRange)
            );
            appendSemanticPart(
                    utility,
                    "each link deals "
                            + formatPercent(entity.graphRouteDamageMultiplier)
                            + " damage"
            );
            // The vertex pulse needs both a positive damage and a positive interval.
            if (entity.graphPulseDamage > 0.0 && entity.graphPulseEvery > 0) {
                appendSemanticPart(
                        utility,
                        "vertex pulse "
                                + formatOneDecimal(entity.graphPulseDamage)
                                + " every "
                                + seconds(entity.graphPulseEvery)
                                + "s"
                );
            }
            // Extra status damage is shown only when it is an increase and a member status is
            // named.
            if (
                    entity.graphStatusDamageMultiplier > 1.0
                            && !entity.graphMemberStatus.isBlank()
            ) {
                appendSemanticPart(
                        utility,
                        formatPercent(entity.graphStatusDamageMultiplier)
                                + " damage to "
                                + readableToken(entity.graphMemberStatus)
                                + " vertices"
                );
            }
            if (entity.graphBossProxy) {
                appendSemanticPart(utility, "bosses count as valid linked targets");
            }
        }
        // A turret tied to a network field is described as hitting targets inside that field;
        // otherwise it fires at nearby targets. Range and cut damage always follow.
        if (entity.targetTurret) {
            appendSemanticPart(
                    utility,
                    entity.turretNetworkField
                            ? "damages up to " + entity.targetTurretMaxTargets
                                    + " targets inside the linked field"
                            : "fires at " + entity.targetTurretMaxTargets
                                    + " nearby targets"
            );
            appendSemanticPart(
                    utility,
                    "range " + formatOneDecimal(entity.targetTurretRange)
            );
            appendSemanticPart(
                    utility,
                    "cut damage " + formatOneDecimal(entity.targetTurretDamage)
            );
            if (!entity.targetTurretPriorityStatuses.isBlank()) {
                appendSemanticPart(
                        utility,
                        "prioritizes "
                                + readableToken(
                                        entity.targetTurretPriorityStatuses
                                )
                );
                appendSemanticPart(
                        utility,
                        formatPercent(
                                entity.targetTurretStatusDamageMultiplier
                        )
                                + " damage to prioritized targets"
                );
            }
            if (entity.targetTurretBossProxy) {
                appendSemanticPart(utility, "can target bosses");
            }
        }
        // A required status comes first, with per-hit consumption appended when frames are set.
        if (!entity.requiredTargetStatus.isBlank()) {
            appendSemanticPart(
                    utility,
                    "requires "
                            + readableToken(entity.requiredTargetStatus)
            );
            if (entity.consumeTargetStatusFrames > 0) {
                appendSemanticPart(
                        utility,
                        "consumes "
                                + seconds(
                                        entity.consumeTargetStatusFrames
                                )
                                + "s per hit"
                );
            }
        }
        // Consumption without a requirement is reported only with positive frames, and is worded
        // as applying only when the status is present.
        if (
                entity.requiredTargetStatus.isBlank()
                        && !entity.consumedTargetStatus.isBlank()
                        && entity.consumeTargetStatusFrames > 0
        ) {
            appendSemanticPart(
                    utility,
                    "consumes "
                            + seconds(
                                    entity.consumeTargetStatusFrames
                            )
                            + "s of "
                            + readableToken(
                                    entity.consumedTargetStatus
                            )
                            + " when present"
            );
        }
        return utility.toString();
    }

    /**
     * Movement and spread limits on one line: speed, chain with its range, fork and pierce when
     * positive. Count appears only when the first entity command fires more than one instance, and
     * is skipped when there is no entity command.
     */
    private static String semanticBudgetLine(
            SemanticActionEntity entity,
            ActionRuntimeCommand command
    ) {
        StringBuilder budget = new StringBuilder();
        if (entity.speed > 0.0) {
            appendSemanticPart(budget, "Speed " + formatOneDecimal(entity.speed));
        }
        if (entity.chainBudget > 0) {
            appendSemanticPart(
                    budget,
                    "Chain " + entity.chainBudget
                            + " (" + formatOneDecimal(entity.chainRange) + " range)"
            );
        }
        if (entity.forkBudget > 0) {
            appendSemanticPart(budget, "Fork " + entity.forkBudget);
        }
        if (entity.pierceBudget > 0) {
            appendSemanticPart(budget, "Pierce " + entity.pierceBudget);
        }
        if (command != null && command.count > 1) {
            appendSemanticPart(budget, "Count " + command.count);
        }
        return budget.toString();
    }

    /**
     * Missing or blank values give the fallback; other values are returned as stored, without
     * trimming.
     */
    private static String readParam(
            ActionRuntimeCommand command,
            String key,
            String fallback
    ) {
        String value = command.parameters().get(key);
        return value == null || value.isBlank() ? fallback : value;
    }

    /**
     * The fallback is written as text so a missing key parses back to itself. Unlike intParameter,
     * a malformed value gives the caller's fallback rather than 0, so 2.5 with fallback 150 gives
     * 150.
     */
    private static int readInt(
            ActionRuntimeCommand command,
            String key,
            int fallback
    ) {
        try {
            return Integer.parseInt(readParam(command, key, String.valueOf(fallback)).trim());
        } catch (RuntimeException ex) {
            return fallback;
        }
    }

    /**
     * Decimal counterpart of readInt: a missing or malformed value gives the given fallback.
     */
    private static double readDouble(
            ActionRuntimeCommand command,
            String key,
            double fallback
    ) {
        try {
            return Double.parseDouble(readParam(command, key, String.valueOf(fallback)).trim());
        } catch (RuntimeException ex) {
            return fallback;
        }
    }

    /**
     * A blank or missing value gives the fallback. Any other value is true only when it equals
     * true ignoring case, so yes or 1 reads as false.
     */
    private static boolean readBoolean(
            ActionRuntimeCommand command,
            String key,
            boolean fallback
    ) {
        String value = command.parameters().get(key);
        return value == null || value.isBlank() ? fallback : Boolean.parseBoolean(value.trim());
    }

    /**
     * The three-space separator goes only between parts, so a single part has no leading spaces
     * and an empty builder stays empty.
     */
    private static void appendSemanticPart(
            StringBuilder builder,
            String part
    ) {
        if (builder.length() > 0) {
            builder.append("   ");
        }
        builder.append(part);
    }

    /**
     * Passes color channels, gear stats and shape stats to the scaling profile in this fixed
     * order; the profile decides which tags to return.
     */
    static List<String> skillDamageContributionTags(Source source) {
        return source.activeSkillScaling().contributionTags(
                source.red(),
                source.green(),
                source.blue(),
                source.gearPhysical(),
                source.gearMagic(),
                source.maxShape(),
                source.shapeRegenPerSecond()
        );
    }

    /**
     * Frames to seconds at 60 per second, to one decimal: 90 gives 1.5, and 45 gives 0.8 because
     * the formatter rounds half up.
     */
    private static String seconds(int tickCount) {
        return String.format("%.1f", tickCount / 60.0);
    }

    private static String formatOneDecimal(double value) {
        return String.format("%.1f", value);
    }

    /**
     * Input is a fraction: 0.25 gives 25.0%, and 1.25 gives 125.0%.
     */
    private static String formatPercent(double value) {
        return String.format("%.1f", value * 100.0) + "%";
    }

    /**
     * Glyph tags come straight from the effect registry, with no plus-sign stripping.
     */
    static List<String> modifierTags(String glyphId) {
        return ActionGlyphEffectRegistry.tagsFor(glyphId);
    }

    /**
     * Reach is the largest figure across all commands, with a floor of 64 and a cap of 720. Each
     * command starts from its largest forward key among range, castRange, length and depth. A
     * projectile reaches spawnOffset plus speed times duration. A field, summon or trap reaches at
     * least 280 times castRangeScale. A hitbox reaches offset plus radius, extended by a forward
     * formation. A null list returns 64, and null entries are skipped.
     */
    static double effectiveCombatRange(List<ActionRuntimeCommand> commands) {
        double range = 64.0;
        if (commands == null) {
            return range;
        }
        for (ActionRuntimeCommand command : commands) {
            if (command == null) {
                continue;
            }
            double radius = readDouble(command, "radius", 0.0);
            // The spawn offset falls back to centerOffset, then to 0.
            double spawnOffset =
                    readDouble(
                            command,
                            "spawnOffset",
                            readDouble(command, "centerOffset", 0.0)
                    );
            double forwardDepth = Math.max(
                    readDouble(command, "range", 0.0),
                    Math.max(
                            readDouble(command, "castRange", 0.0),
                            Math.max(
                                    readDouble(command, "length", 0.0),
                                    readDouble(command, "depth", 0.0)
                            )
                    )
            );
            double commandRange = forwardDepth;
            // Example: speed 6, duration 60 frames and spawnOffset 20 give 380. When the duration
            // key is missing, the command's own duration is used.
            if (command.type == ActionRuntimeCommand.Type.SPAWN_PROJECTILE) {
                double speed = readDouble(command, "speed", 0.0);
                double duration = readDouble(
                        command,
                        "duration",
                        command.duration
                );
                commandRange =
                        Math.max(
                                commandRange,
                                spawnOffset + speed * duration
                        );
            } else if (command.type == ActionRuntimeCommand.Type.CREATE_FIELD
                    || command.type == ActionRuntimeCommand.Type.CREATE_SUMMON
                    || command.type == ActionRuntimeCommand.Type.CREATE_TRAP) {
                commandRange = Math.max(
                        commandRange,
                        280.0 * readDouble(command, "castRangeScale", 1.0)
                );
            } else if (command.type == ActionRuntimeCommand.Type.CREATE_HITBOX) {
                commandRange = Math.max(commandRange, spawnOffset + radius);
                String formation =
                        command.parameters().getOrDefault("formation", "");
                // A forward row of several hitboxes reaches start plus spacing for each extra
                // hitbox plus radius: start 30, spacing 40, count 4 and radius 24 give 174.
                if ("forward".equalsIgnoreCase(formation) && command.count > 1) {
                    commandRange = Math.max(
                            commandRange,
                            readDouble(command, "startDistance", spawnOffset)
                                    + readDouble(command, "spacing", 0.0)
                                    * (command.count - 1)
                                    + radius
                    );
                }
            }
            range = Math.max(range, commandRange);
        }
        return Math.min(720.0, range);
    }

    /**
     * Example: combat range 280 gives 140. A lasting field of radius 200 has edge distance 150,
     * and 280 minus 150 is 130, so the position moves in to 130. The baseline combat range of 64
     * gives 48.
     */
    static double effectivePositioningRange(
            List<ActionRuntimeCommand> commands
    ) {
        double combat = effectiveCombatRange(commands);
        // Stand off at half the combat range, but not below 48. Lasting fields
        // and traps pull the position in by at least 32 or three quarters of
        // their radius, so the area still reaches the target.
        double positioning =
                Math.min(combat, Math.max(48.0, combat * 0.5));
        if (commands == null) {
            return positioning;
        }
        for (ActionRuntimeCommand command : commands) {
            if (command == null
                    || (command.type != ActionRuntimeCommand.Type.CREATE_FIELD
                            && command.type != ActionRuntimeCommand.Type.CREATE_TRAP)) {
                continue;
            }
            double duration = readDouble(command, "duration", command.duration);
            double radius = readDouble(command, "radius", 0.0);
            // Fields or traps lasting under 60 frames, or with no radius, do not move the standoff
            // position.
            if (duration < 60.0 || radius <= 0.0) {
                continue;
            }
            double edgeDistance =
                    Math.max(32.0, radius * 0.75);
            positioning = Math.min(
                    positioning,
                    Math.max(
                            48.0,
                            Math.min(combat * 0.5, combat - edgeDistance)
                    )
            );
        }
        return positioning;
    }

    /**
     * Largest raw knockback parameter across commands, without the impact scaling used in
     * tooltips. A null list, an empty list, or a list with no knockback gives 0.
     */
    static double maximumKnockback(
            List<ActionRuntimeCommand> commands
    ) {
        double result = 0.0;
        if (commands == null) {
            return result;
        }
        for (ActionRuntimeCommand command : commands) {
            if (command == null) {
                continue;
            }
            result = Math.max(
                    result,
                    readDouble(command, "knockback", 0.0)
            );
        }
        return result;
    }

    /**
     * True when any command fires a projectile or carries a projectile payload, or is a hitbox
     * much deeper than it is wide. The depth must exceed both 96 and 1.8 times the width, where
     * width defaults to twice the radius. Radius 20 gives width 40 and a threshold of 96, so depth
     * 120 counts.
     */
    static boolean requiresOpenFiringLane(
            List<ActionRuntimeCommand> commands
    ) {
        if (commands == null) {
            return false;
        }
        for (ActionRuntimeCommand command : commands) {
            if (command == null) {
                continue;
            }
            if (command.type == ActionRuntimeCommand.Type.SPAWN_PROJECTILE
                    || "PROJECTILE".equals(
                            command.parameters().get("payloadLayer")
                    )) {
                return true;
            }
            double radius = readDouble(command, "radius", 0.0);
            double width = readDouble(
                    command,
                    "width",
                    radius * 2.0
            );
            double depth = readDouble(command, "depth", 0.0);
            if (command.type == ActionRuntimeCommand.Type.CREATE_HITBOX
                    && depth > Math.max(96.0, width * 1.8)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True for a piercing projectile or projectile payload, where either pierce key must be a
     * positive integer, or for the same long narrow hitbox shape used by requiresOpenFiringLane.
     */
    static boolean canEngageThroughSolidGeometry(
            List<ActionRuntimeCommand> commands
    ) {
        if (commands == null) {
            return false;
        }
        for (ActionRuntimeCommand command : commands) {
            if (command == null) {
                continue;
            }
            if (Math.max(
                            intParameter(command.parameters(), "pierce"),
                            intParameter(
                                    command.parameters(),
                                    "pierceBudget"
                            )
                    ) > 0
                    && (command.type
                                    == ActionRuntimeCommand.Type.SPAWN_PROJECTILE
                            || "PROJECTILE".equals(
                                    command.parameters().get("payloadLayer")
                            ))) {
                return true;
            }
            double radius = readDouble(command, "radius", 0.0);
            double width =
                    readDouble(command, "width", radius * 2.0);
            double depth = readDouble(command, "depth", 0.0);
            if (
                    command.type == ActionRuntimeCommand.Type.CREATE_HITBOX
                            && depth > Math.max(96.0, width * 1.8)
            ) {
                return true;
            }
        }
        return false;
    }

    /**
     * True as soon as any command's networkField parameter parses as true.
     */
    static boolean createsNetworkField(
            List<ActionRuntimeCommand> commands
    ) {
        if (commands == null) {
            return false;
        }
        for (ActionRuntimeCommand command : commands) {
            if (Boolean.parseBoolean(
                    command.parameters().getOrDefault(
                            "networkField",
                            "false"
                    )
            )) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scores an action for the autonomous evaluator. Damage, control, sustain, mobility and
     * obstacle add up across commands, while area, knockback, persistence and structure keep the
     * largest value. composed is set by an entity, MOVE_ACTOR or self-mobility command. Range is
     * the positioning range, and strength is divided by the reference strength with a floor of 1,
     * so a reference of 0 leaves strength as is.
     */
    static AutonomousCombatEvaluator.ActionProfile tacticalProfile(
            int index,
            List<ActionRuntimeCommand> commands,
            double strength,
            double referenceStrength
    ) {
        double range = effectivePositioningRange(commands);
        double damage = 0.0;
        double area = 0.0;
        double sustain = 0.0;
        double control = 0.0;
        double mobility = 0.0;
        double knockback = 0.0;
        double obstacle = 0.0;
        double persistence = 0.0;
        double structure = 0.0;
        boolean composed = false;
        if (commands != null) {
            for (ActionRuntimeCommand command : commands) {
                if (command == null) {
                    continue;
                }
                Map<String, String> params =
                        command.parameters();
                // The id is lowercased with Locale.ROOT so contains checks such as kineticbody
                // match camel-case ids. A null id becomes empty and matches none of them.
                String id = command.componentId == null
                        ? ""
                        : command.componentId.toLowerCase(Locale.ROOT);
                boolean action = switch (command.type) {
                    case CREATE_HITBOX,
                            SPAWN_PROJECTILE,
                            CREATE_FIELD,
                            CREATE_SUMMON,
                            CREATE_TRAP -> true;
                    default -> false;
                };
                composed |= action;
                // Square-root weighting: four copies count twice as much as one. Counts below 1
                // are treated as 1.
                double countWeight =
                        Math.sqrt(Math.max(1, command.count));
                double payload = Math.max(
                        readDouble(command, "damage", 0.0),
                        Math.max(
                                readDouble(command, "pulseDamage", 0.0),
                                Math.max(
                                        readDouble(
                                                command,
                                                "collisionDamage",
                                                0.0
                                        ),
                                        readDouble(command, "crushDamage", 0.0)
                                )
                        )
                );
                // Each damaging command adds at least 0.12. A payload of 0.8 across 4 copies adds
                // 1.6.
                if (id.contains("damage") || payload > 0.0) {
                    damage += Math.max(0.12, payload) * countWeight;
                }
                double size = Math.max(
                        readDouble(command, "radius", 0.0),
                        Math.max(
                                readDouble(command, "width", 0.0) * 0.5,
                                readDouble(command, "depth", 0.0) * 0.5
                        )
                );
                // Area uses the half-extent over 74 plus 0.1 for each extra copy, capped at 2.4.
                // Radius 74 with 3 copies gives 1.2.
                if (action) {
                    area = Math.max(
                            area,
                            Math.min(
                                    2.4,
                                    size / 74.0
                                            + (command.count - 1) * 0.10
                            )
                    );
                }
                double command_knockback =
                        readDouble(command, "knockback", 0.0);
                knockback = Math.max(knockback, command_knockback / 4.2);
                // Each controlling command adds 0.38 plus knockback over 7, with that share capped
                // at 1.2. Knockback 7 adds 1.38.
                if (command_knockback > 0.0
                        || id.contains("slow")
                        || id.contains("stun")
                        || id.contains("pull")
                        || id.contains("tether")) {
                    control += 0.38 + Math.min(1.2, command_knockback / 7.0);
                }
                if (id.contains("guard")
                        || id.contains("shield")
                        || id.contains("heal")
                        || id.contains("leech")
                        || readDouble(command, "shieldPercent", 0.0) > 0.0
                        || readDouble(command, "healPercent", 0.0) > 0.0) {
                    sustain += 0.72;
                }
                if (command.type
                        == ActionRuntimeCommand.Type.MOVE_ACTOR) {
                    mobility += 1.0;
                    composed = true;
                }
                // Self-mobility adds three times the movement speed bonus, capped at 1.5, and a
                // slow cleanse also adds 0.35 control.
                if (SemanticSelfMobilityService.supports(command)) {
                    mobility += Math.min(
                            1.5,
                            command.doubleParameter(
                                    "movementSpeedBonus",
                                    0.0
                            ) * 3.0
                    );
                    control += Boolean.parseBoolean(
                            params.getOrDefault("cleanseSlow", "false")
                    ) ? 0.35 : 0.0;
                    composed = true;
                }
                if (
                        Boolean.parseBoolean(
                                params.getOrDefault("solid", "false")
                        )
                                || id.contains("kineticbody")
                                || id.contains("geometryreactor")
                ) {
                    obstacle += 0.72;
                }
                if (
                        command.type
                                == ActionRuntimeCommand.Type.CREATE_SUMMON
                                && (
                                        params.containsKey("mass")
                                                || params.containsKey(
                                                        "pushTransfer"
                                                )
                                )
                ) {
                    obstacle += 0.48;
                }
                // Only entity commands lasting at least 120 frames count as persistent, scaled by
                // 360 frames and capped at 2: 240 frames give about 0.67.
                if (
                        action
                                && readDouble(command, "duration", 0.0)
                                        >= 120.0
                ) {
                    persistence = Math.max(
                            persistence,
                            Math.min(
                                    2.0,
                                    readDouble(command, "duration", 0.0) / 360.0
                            )
                    );
                }
                // Any parameter key starting with chargeMin marks the action as structured.
                if (params.keySet().stream().anyMatch(key ->
                        key.startsWith("chargeMin"))) {
                    structure = Math.max(structure, 1.0);
                }
            }
        }
        return new AutonomousCombatEvaluator.ActionProfile(
                index,
                composed,
                range,
                strength / Math.max(1.0, referenceStrength),
                damage,
                area,
                sustain,
                control,
                mobility,
                knockback,
                obstacle,
                requiresOpenFiringLane(commands) ? 1.0 : 0.0,
                persistence,
                structure
        );
    }

    /**
     * The registry receives a flag that is true only for an in-range slot with no Color cost and a
     * positive base cooldown. An out-of-range slot gives false without indexing the array. A null
     * description becomes the unavailable text.
     */
    static String modifierDescription(Source source, int slot, String glyph) {
        String description = ActionGlyphEffectRegistry.description(
                glyph,
                slot >= 0
                        && slot < source.skillSlots().length
                        && ActiveSkillRuntime.colorCost(source.skillSlots(), slot) <= 0.0
                        && source.skillSlots()[slot].cooldownFrames > 0
        );
        return description == null
                ? Text.t("skill.glyph.unavailable")
                : description;
    }

    /**
     * Linear duplicate check, so each tag appears once in first-insertion order.
     */
    private static void addTag(List<String> tags, String tag) {
        if (!tags.contains(tag)) {
            tags.add(tag);
        }
    }

    /**
     * Player state the tooltips and tags read: the selected shape, slots, learned skills, per-slot
     * cooldown, cost and damage, scaling stats and scaling hooks. Slot-based methods are called
     * with the same index used for skillSlots().
     */
    interface Source {
        ShapeChoice selectedShape();
        SkillSlot[] skillSlots();

        ActiveSkill[] activeSkills();
        int skillCooldown(int slot);
        double skillColorCost(int slot);
        double strikeDamage();
        double activeSkillDamage(int slot);
        SkillScalingProfile activeSkillScaling();
        double red();
        double green();
        double blue();
        double gearPhysical();
        double gearMagic();
        double shapeRegenPerSecond();
        double maxShape();
        double scaledDotDamage(double damage);
        int scaledArea(int radius);
        int scaledDuration(int duration);
        /**
         * By default the structural flag is ignored and force is returned unchanged.
         */
        default double scaledImpactForce(
                double force,
                boolean structural
        ) {
            return force;
        }
        /**
         * By default every resource reports 0 stacks, so counter damage shows 0 unless an
         * implementation overrides this.
         */
        default int semanticStackCount(String resourceId) {
            return 0;
        }
    }
}
