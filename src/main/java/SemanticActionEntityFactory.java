/*
 * Turns a list of action runtime commands into configured SemanticActionEntity instances
 * (projectiles, hitboxes, fields, summons, traps and state visuals), and reports which commands
 * cannot be run. createAll handles commands that start at once or on a schedule. createTriggered
 * handles commands tied to a named trigger, and both hand each matching command to addRepeated,
 * which calls a kind-specific builder once per repeat. Each builder reads the command's string
 * parameters with fallbacks, asks the Context for position, aim, damage and scaling, then runs the
 * shared apply steps in the same order: generic payloads, shatter, visual alpha, damage
 * presentation, ownership. Sibling commands in the same list act as payloads, found by matching
 * component ids with any "#index/total" suffix stripped, and createTurretProjectiles reuses the
 * triggered path with a Context built from a turret entity.
 */
import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

final class SemanticActionEntityFactory {
    /**
     * A single shared instance, used only when a mobile host payload is applied; initialize is
     * called on the entity after all of its host fields are set.
     */
    private static final SemanticEntityAdaptationService ADAPTATIONS = new SemanticEntityAdaptationService();

    private SemanticActionEntityFactory() {
    }

    /**
     * Caller-supplied view of the actor and the moment of casting. Only the abstract members must
     * be implemented. The defaults describe a cast that is full-charge, unscaled, has no target
     * and is not hostile to the player, so an implementation overrides just what differs.
     */
    interface Context {
        String actionId();

        ShapeChoice selectedShape();

        double playerX();

        double playerY();

        double aimX();

        double aimY();

        double damage();

        /**
         * Read by the charge helpers, which clamp it to [0, 1]; the default 1.0 yields the
         * full-charge value everywhere.
         */
        default double chargeRatio() {
            return 1.0;
        }

        /**
         * The single switch that the three focused* defaults below follow; overriding one of them
         * lets radius, duration and damage be focused independently.
         */
        boolean focusedBasic();

        default boolean focusedRadius() {
            return focusedBasic();
        }

        default boolean focusedDuration() {
            return focusedBasic();
        }

        default boolean focusedDamage() {
            return focusedBasic();
        }

        boolean reinforcedGuard();

        /**
         * In this file only hitbox calls it, with "guard", to scale damage; zero stacks leave the
         * multiplier at 1.
         */
        default int semanticStackCount(String statusId) {
            return 0;
        }

        /**
         * No default here, so every implementation chooses how projectile lifetimes scale; the
         * turret context returns the duration unchanged.
         */
        int scaledProjectileDuration(int duration);

        /**
         * Falls back to the general area scaling, so a context that overrides only scaledArea also
         * scales projectile radii.
         */
        default int scaledProjectileRadius(int radius) {
            return scaledArea(radius);
        }

        default double scaledProjectileSpeed(double speed) {
            return speed;
        }

        default int scaledArea(int radius) {
            return radius;
        }

        default int scaledDuration(int duration) {
            return duration;
        }

        default double scaledDotDamage(double damage) {
            return damage;
        }

        /**
         * NaN means there is no target point; builders test Double.isFinite before using it and
         * otherwise fall back to the player's position or aim.
         */
        default double targetX() {
            return Double.NaN;
        }

        default double targetY() {
            return Double.NaN;
        }

        /**
         * Read only when a hitbox's source is "oldPosition"; the default makes that the current
         * position.
         */
        default double oldPlayerX() {
            return playerX();
        }

        default double oldPlayerY() {
            return playerY();
        }

        default boolean hostileToPlayer() {
            return false;
        }

        default Enemy sourceEnemy() {
            return null;
        }

        default String sourceName() {
            return "";
        }

        /**
         * Values for the symbolic dimension strings such as "runtimeWidth" in dimensionParam; they
         * are clamped at zero there and not passed through scaledArea.
         */
        default int runtimeWidth() {
            return 0;
        }

        default int runtimeDepth() {
            return 0;
        }

        default int runtimeRadius() {
            return 0;
        }

        /**
         * Hook that may replace the command's own count; repeatCount clamps whatever it returns to
         * at least 1.
         */
        default int repeatCount(ActionRuntimeCommand command, int defaultCount) {
            return defaultCount;
        }

        /**
         * Hook that may replace the "spread" parameter used for the angular offsets of a "fan"
         * formation.
         */
        default double repeatSpread(ActionRuntimeCommand command, double defaultSpread) {
            return defaultSpread;
        }

        /**
         * Etch profile handed to GearSemanticEtchService for every built entity and for the delay
         * of "expired" commands.
         */
        default GearSemanticEtchProfile gearSemanticEtches() {
            return GearSemanticEtchProfile.EMPTY;
        }
    }

    /**
     * Common signature of the kind-specific builders so addRepeated can run any of them through a
     * method reference; index and count place the entity within its repeat group.
     */
    private interface EntityBuilder {
        SemanticActionEntity build(
                ActionRuntimeCommand command,
                List<ActionRuntimeCommand> commands,
                Context context,
                int index,
                int count,
                int startDelay
        );
    }

    /**
     * Returns the first entity from createAll, or null when no command yields one; any further
     * entities are dropped.
     */
    static SemanticActionEntity createBasic(List<ActionRuntimeCommand> commands, Context context) {
        List<SemanticActionEntity> entities = createAll(commands, context);
        return entities.isEmpty() ? null : entities.get(0);
    }

    /**
     * Builds every entity whose command starts without an external trigger. The start delay is the
     * command's own absolute frame clamped at zero, or for "expired" commands the end of their
     * source, not an offset from the earliest entity. The type checks are separate ifs, but every
     * immediate command is an entity type and the two payload layers exclude each other, so each
     * command reaches exactly one builder.
     */
    static List<SemanticActionEntity> createAll(List<ActionRuntimeCommand> commands, Context context) {
        List<SemanticActionEntity> created = new ArrayList<>();
        if (commands == null || commands.isEmpty()) {
            return created;
        }
        firstEntityFrame(commands);
        for (ActionRuntimeCommand command : commands) {
            if (!isImmediateRuntimeEntity(command)) {
                continue;
            }
            int startDelay = scheduledDelay(command, commands, context);
            if (command.type == ActionRuntimeCommand.Type.SPAWN_PROJECTILE) {
                addRepeated(created, command, commands, context, startDelay, SemanticActionEntityFactory::projectile);
            }
            if (command.type == ActionRuntimeCommand.Type.CREATE_HITBOX) {
                addRepeated(created, command, commands, context, startDelay, SemanticActionEntityFactory::hitbox);
            }
            if (command.type == ActionRuntimeCommand.Type.CREATE_FIELD) {
                addRepeated(created, command, commands, context, startDelay, SemanticActionEntityFactory::field);
            }
            if (command.type == ActionRuntimeCommand.Type.CREATE_SUMMON) {
                addRepeated(created, command, commands, context, startDelay, SemanticActionEntityFactory::summon);
            }
            if (command.type == ActionRuntimeCommand.Type.CREATE_TRAP) {
                addRepeated(created, command, commands, context, startDelay, SemanticActionEntityFactory::trap);
            }
            // Payload commands become standalone entities only for the FIELD and PROJECTILE
            // layers; other payloads are read later as parameters of the component they point at.
            if (command.type == ActionRuntimeCommand.Type.ATTACH_PAYLOAD && "FIELD".equals(command.parameters().get("payloadLayer"))) {
                addRepeated(created, command, commands, context, startDelay, SemanticActionEntityFactory::field);
            }
            if (command.type == ActionRuntimeCommand.Type.ATTACH_PAYLOAD && "PROJECTILE".equals(command.parameters().get("payloadLayer"))) {
                addRepeated(created, command, commands, context, startDelay, SemanticActionEntityFactory::projectile);
            }
            // A state command gets a visible body only when it names radius, visualPrimitive,
            // material or visual.
            if (command.type == ActionRuntimeCommand.Type.APPLY_STATE && hasVisualBody(command)) {
                addRepeated(created, command, commands, context, startDelay, SemanticActionEntityFactory::stateVisual);
            }
        }
        return created;
    }

    /**
     * Builds the entities that wait on triggerKey, optionally narrowed to those tied to
     * sourceComponentId. Delays are relative: the earliest matching command starts at 0 and the
     * others by their frame difference, so frames 30 and 42 give delays 0 and 12. A null or blank
     * key yields an empty list.
     */
    static List<SemanticActionEntity> createTriggered(
            List<ActionRuntimeCommand> commands,
            Context context,
            String triggerKey,
            String sourceComponentId
    ) {
        List<SemanticActionEntity> created = new ArrayList<>();
        if (commands == null || commands.isEmpty() || triggerKey == null || triggerKey.isBlank()) {
            return created;
        }
        int firstFrame = firstTriggeredEntityFrame(commands, triggerKey, sourceComponentId);
        for (ActionRuntimeCommand command : commands) {
            if (!isTriggeredRuntimeEntity(command, triggerKey, sourceComponentId)) {
                continue;
            }
            int startDelay = Math.max(0, command.frame - firstFrame);
            addRuntimeEntity(created, command, commands, context, startDelay);
        }
        return created;
    }

    /**
     * Builds count entities for one command and passes each through the gear etch service before
     * adding it, so etches see the fully configured entity.
     */
    private static void addRepeated(
            List<SemanticActionEntity> created,
            ActionRuntimeCommand command,
            List<ActionRuntimeCommand> commands,
            Context context,
            int startDelay,
            EntityBuilder builder
    ) {
        int count = repeatCount(command, context);
        RepeatAddress address = RepeatAddress.from(command.componentId);
        // A command that is already one expanded copy, such as id "orb#3/5" with count 1, is built
        // once at its recorded slot (index 2 of 5), so formation math places it as it would in the
        // full group.
        if (count == 1 && address.total > 1) {
            SemanticActionEntity entity = builder.build(command, commands, context, address.index, address.total, startDelay);
            GearSemanticEtchService.apply(entity, command, context.gearSemanticEtches());
            created.add(entity);
            return;
        }
        // Otherwise index runs 0..count-1; count is at least 1, so every call adds at least one
        // entity.
        for (int index = 0; index < count; index++) {
            SemanticActionEntity entity = builder.build(command, commands, context, index, count, startDelay);
            GearSemanticEtchService.apply(entity, command, context.gearSemanticEtches());
            created.add(entity);
        }
    }

    /**
     * Same type dispatch as createAll, used by the triggered path; the two lists must be kept in
     * step when a kind is added.
     */
    private static void addRuntimeEntity(
            List<SemanticActionEntity> created,
            ActionRuntimeCommand command,
            List<ActionRuntimeCommand> commands,
            Context context,
            int startDelay
    ) {
        if (command.type == ActionRuntimeCommand.Type.SPAWN_PROJECTILE) {
            addRepeated(created, command, commands, context, startDelay, SemanticActionEntityFactory::projectile);
        }
        if (command.type == ActionRuntimeCommand.Type.CREATE_HITBOX) {
            addRepeated(created, command, commands, context, startDelay, SemanticActionEntityFactory::hitbox);
        }
        if (command.type == ActionRuntimeCommand.Type.CREATE_FIELD) {
            addRepeated(created, command, commands, context, startDelay, SemanticActionEntityFactory::field);
        }
        if (command.type == ActionRuntimeCommand.Type.CREATE_SUMMON) {
            addRepeated(created, command, commands, context, startDelay, SemanticActionEntityFactory::summon);
        }
        if (command.type == ActionRuntimeCommand.Type.CREATE_TRAP) {
            addRepeated(created, command, commands, context, startDelay, SemanticActionEntityFactory::trap);
        }
        if (command.type == ActionRuntimeCommand.Type.ATTACH_PAYLOAD && "FIELD".equals(command.parameters().get("payloadLayer"))) {
            addRepeated(created, command, commands, context, startDelay, SemanticActionEntityFactory::field);
        }
        if (command.type == ActionRuntimeCommand.Type.ATTACH_PAYLOAD && "PROJECTILE".equals(command.parameters().get("payloadLayer"))) {
            addRepeated(created, command, commands, context, startDelay, SemanticActionEntityFactory::projectile);
        }
        if (command.type == ActionRuntimeCommand.Type.APPLY_STATE && hasVisualBody(command)) {
            addRepeated(created, command, commands, context, startDelay, SemanticActionEntityFactory::stateVisual);
        }
    }

    /**
     * Earliest frame among immediate entity commands, or 0 when there is none.
     */
    private static int firstEntityFrame(List<ActionRuntimeCommand> commands) {
        int first = Integer.MAX_VALUE;
        for (ActionRuntimeCommand command : commands) {
            if (isImmediateRuntimeEntity(command)) {
                first = Math.min(first, command.frame);
            }
        }
        return first == Integer.MAX_VALUE ? 0 : first;
    }

    /**
     * An "expired" command waits for its source to run out: delay = source frame + the source's
     * etch-adjusted duration, so frame 10 and duration 30 give 40. If no source matches, or for
     * any other trigger, the command's own frame is used. Negative results become 0.
     */
    private static int scheduledDelay(ActionRuntimeCommand command, List<ActionRuntimeCommand> commands, Context context) {
        if ("expired".equals(command.trigger) && !command.triggerFrom.isBlank()) {
            ActionRuntimeCommand source = commandByComponent(commands, command.triggerFrom);
            if (source != null) {
                return Math.max(0, source.frame + GearSemanticEtchService.scheduledDuration(source, context.gearSemanticEtches()));
            }
        }
        return Math.max(0, command.frame);
    }

    /**
     * Matches by base id, so "mine#2/4" and "mine" name the same component; the first match in
     * list order wins.
     */
    private static ActionRuntimeCommand commandByComponent(List<ActionRuntimeCommand> commands, String componentId) {
        String target = baseComponentId(componentId);
        for (ActionRuntimeCommand command : commands) {
            if (target.equals(baseComponentId(command.componentId))) {
                return command;
            }
        }
        return null;
    }

    /**
     * The same minimum as firstEntityFrame, restricted to the commands createTriggered will build;
     * 0 when none match.
     */
    private static int firstTriggeredEntityFrame(List<ActionRuntimeCommand> commands, String triggerKey, String sourceComponentId) {
        int first = Integer.MAX_VALUE;
        for (ActionRuntimeCommand command : commands) {
            if (isTriggeredRuntimeEntity(command, triggerKey, sourceComponentId)) {
                first = Math.min(first, command.frame);
            }
        }
        return first == Integer.MAX_VALUE ? 0 : first;
    }

    /**
     * True when createAll would produce at least one entity; a null list gives false.
     */
    static boolean hasImmediateEntityCommand(List<ActionRuntimeCommand> commands) {
        if (commands == null) {
            return false;
        }
        for (ActionRuntimeCommand command : commands) {
            if (isImmediateRuntimeEntity(command)) {
                return true;
            }
        }
        return false;
    }

    static boolean hasUnsupportedRuntimeCommand(List<ActionRuntimeCommand> commands) {
        return !unsupportedRuntimeReasons(commands).isEmpty();
    }

    /**
     * Collects readable reasons a command list cannot run: first every missing required parameter,
     * then one "unsupported ..." line per command that neither path builds. PRESENTATION commands
     * and commands that are neither entity types nor movement are ignored here.
     */
    static List<String> unsupportedRuntimeReasons(List<ActionRuntimeCommand> commands) {
        List<String> reasons = new ArrayList<>();
        if (commands == null) {
            return reasons;
        }
        reasons.addAll(missingRuntimeParameters(commands));
        for (ActionRuntimeCommand command : commands) {
            if (command.type == ActionRuntimeCommand.Type.PRESENTATION) {
                continue;
            }
            // Skipped: any non-movement command that is not an entity type, or that createAll or a
            // supported trigger will build. An entity command whose trigger is in neither list
            // falls through and is reported.
            if (command.type != ActionRuntimeCommand.Type.MOVE_ACTOR
                    && (!isEntityType(command)
                    || isImmediateRuntimeEntity(command)
                    || isSupportedTriggeredRuntimeEntity(command))) {
                continue;
            }
            // Movement is recognised only for blink, by component id or by the "motion" parameter.
            if (command.type == ActionRuntimeCommand.Type.MOVE_ACTOR && isSupportedMovement(command)) {
                continue;
            }
            reasons.add("unsupported " + command.summary());
        }
        return reasons;
    }

    /**
     * Each missing key is reported as "componentId.key", and alternatives are joined with "|", as
     * in "beam.radius|width|depth|length". Only commands that become entities are checked, each
     * with the requirement set of the kind it will be built as.
     */
    static List<String> missingRuntimeParameters(List<ActionRuntimeCommand> commands) {
        List<String> missing = new ArrayList<>();
        if (commands == null) {
            return missing;
        }
        for (ActionRuntimeCommand command : commands) {
            if (!isEntityType(command)) {
                continue;
            }
            switch (command.type) {
                case SPAWN_PROJECTILE -> requireProjectile(command, missing);
                case CREATE_FIELD -> requireArea(command, missing);
                case CREATE_HITBOX -> requireHitbox(command, missing);
                case CREATE_SUMMON -> requireSummon(command, missing);
                case CREATE_TRAP -> requireTrap(command, missing);
                case APPLY_STATE -> requireState(command, missing);
                case ATTACH_PAYLOAD -> {
                    if ("PROJECTILE".equals(command.parameters().get("payloadLayer"))) {
                        requireProjectile(command, missing);
                    } else if ("FIELD".equals(command.parameters().get("payloadLayer"))) {
                        requireArea(command, missing);
                    }
                }
                default -> {
                }
            }
        }
        return missing;
    }

    /**
     * Projectiles need all six keys with non-blank values, even though the builder supplies
     * defaults for shape, speed, radius and duration.
     */
    private static void requireProjectile(ActionRuntimeCommand command, List<String> missing) {
        require(command, missing, "shape");
        require(command, missing, "source");
        require(command, missing, "aim");
        require(command, missing, "speed");
        require(command, missing, "radius");
        require(command, missing, "duration");
    }

    /**
     * Any one of the size keys satisfies the check by presence alone, so a blank value still
     * counts here, unlike in require.
     */
    private static void requireArea(ActionRuntimeCommand command, List<String> missing) {
        if (!command.parameters().containsKey("radius")
                && !command.parameters().containsKey("width")
                && !command.parameters().containsKey("depth")
                && !command.parameters().containsKey("length")) {
            missing.add(command.componentId + ".radius|width|depth|length");
        }
        require(command, missing, "duration");
    }

    /**
     * A hitbox may give its lifetime as a fixed duration or as durationStart for stepped repeats.
     */
    private static void requireHitbox(ActionRuntimeCommand command, List<String> missing) {
        require(command, missing, "radius");
        requireAny(command, missing, "duration", "durationStart");
    }

    private static void requireSummon(ActionRuntimeCommand command, List<String> missing) {
        if (!command.parameters().containsKey("radius")
                && !command.parameters().containsKey("width")
                && !command.parameters().containsKey("depth")) {
            missing.add(command.componentId + ".radius|width|depth");
        }
        require(command, missing, "duration");
    }

    /**
     * triggerRadius counts as a size key because trap reads it ahead of radius.
     */
    private static void requireTrap(ActionRuntimeCommand command, List<String> missing) {
        if (!command.parameters().containsKey("radius")
                && !command.parameters().containsKey("triggerRadius")
                && !command.parameters().containsKey("width")
                && !command.parameters().containsKey("depth")) {
            missing.add(command.componentId + ".radius|triggerRadius|width|depth");
        }
        require(command, missing, "duration");
    }

    /**
     * A state that declares only visualPrimitive, material or visual still has a visual body and
     * so still needs radius.
     */
    private static void requireState(ActionRuntimeCommand command, List<String> missing) {
        require(command, missing, "target");
        require(command, missing, "duration");
        if (hasVisualBody(command)) {
            require(command, missing, "radius");
        }
    }

    /**
     * Absent and blank values both count as missing.
     */
    private static void require(ActionRuntimeCommand command, List<String> missing, String key) {
        String value = command.parameters().get(key);
        if (value == null || value.isBlank()) {
            missing.add(command.componentId + "." + key);
        }
    }

    /**
     * Passes as soon as any key has a non-blank value; otherwise one combined entry lists all the
     * keys.
     */
    private static void requireAny(ActionRuntimeCommand command, List<String> missing, String... keys) {
        for (String key : keys) {
            String value = command.parameters().get(key);
            if (value != null && !value.isBlank()) {
                return;
            }
        }
        missing.add(command.componentId + "." + String.join("|", keys));
    }

    /**
     * Entity commands with no trigger, a scheduled trigger or an "afterimageCollapse" trigger.
     * "shattered" is excluded first, so those commands are only built when createTriggered is
     * called for that key.
     */
    private static boolean isImmediateRuntimeEntity(ActionRuntimeCommand command) {
        if ("shattered".equals(command.trigger)) {
            return false;
        }
        return isEntityType(command)
                && (command.trigger.isBlank() || isScheduledTrigger(command) || isImmediateTrigger(command));
    }

    private static boolean isSupportedMovement(ActionRuntimeCommand command) {
        return "blink".equals(command.componentId) || "blink".equals(command.parameters().get("motion"));
    }

    /**
     * A scheduled trigger needs a triggerFrom source plus one of the named triggers or a
     * siteRef/siteSet parameter; with a site parameter any trigger text passes.
     */
    private static boolean isScheduledTrigger(ActionRuntimeCommand command) {
        return !command.triggerFrom.isBlank()
                && ("siteImpact".equals(command.trigger)
                || "expired".equals(command.trigger)
                || "fieldTick".equals(command.trigger)
                || command.parameters().containsKey("siteRef")
                || command.parameters().containsKey("siteSet"));
    }

    private static boolean isImmediateTrigger(ActionRuntimeCommand command) {
        return "afterimageCollapse".equals(command.trigger);
    }

    /**
     * Triggers that createTriggered is expected to serve; unsupportedRuntimeReasons uses this list
     * to accept entity commands that createAll skips.
     */
    private static boolean isSupportedTriggeredRuntimeEntity(ActionRuntimeCommand command) {
        return "absorbedThreshold".equals(command.trigger)
                || "shattered".equals(command.trigger)
                || isImmediateTrigger(command);
    }

    /**
     * Trigger text must equal triggerKey exactly. With no source filter every such command
     * matches; otherwise the source id may equal the command's own id or its triggerFrom, exactly
     * or after stripping "#..." suffixes, so source "turret#1/2" matches triggerFrom "turret".
     */
    private static boolean isTriggeredRuntimeEntity(ActionRuntimeCommand command, String triggerKey, String sourceComponentId) {
        if (isEntityType(command) && triggerKey.equals(command.trigger)) {
            String sourceBase = baseComponentId(sourceComponentId);
            return sourceComponentId == null
                    || sourceComponentId.isBlank()
                    || sourceComponentId.equals(command.componentId)
                    || sourceComponentId.equals(command.triggerFrom)
                    || sourceBase.equals(baseComponentId(command.componentId))
                    || sourceBase.equals(baseComponentId(command.triggerFrom));
        }
        return false;
    }

    /**
     * && binds tighter than ||, so the payload-layer condition applies only to ATTACH_PAYLOAD and
     * the visual-body condition only to APPLY_STATE.
     */
    private static boolean isEntityType(ActionRuntimeCommand command) {
        return command.type == ActionRuntimeCommand.Type.SPAWN_PROJECTILE
                || command.type == ActionRuntimeCommand.Type.CREATE_HITBOX
                || command.type == ActionRuntimeCommand.Type.CREATE_FIELD
                || command.type == ActionRuntimeCommand.Type.CREATE_SUMMON
                || command.type == ActionRuntimeCommand.Type.CREATE_TRAP
                || command.type == ActionRuntimeCommand.Type.ATTACH_PAYLOAD
                && ("FIELD".equals(command.parameters().get("payloadLayer")) || "PROJECTILE".equals(command.parameters().get("payloadLayer")))
                || command.type == ActionRuntimeCommand.Type.APPLY_STATE && hasVisualBody(command);
    }

    /**
     * Builds one projectile. Numeric settings read the focused key when the matching focus flag is
     * on, then the plain key, then a default; radius, for instance, reads "radiusFocused", then
     * "radius", then 18, before context scaling. Width and depth stay 0 unless given, and below
     * full charge they move toward the chargeMin values.
     */
    private static SemanticActionEntity projectile(
            ActionRuntimeCommand command,
            List<ActionRuntimeCommand> commands,
            Context context,
            int index,
            int count,
            int startDelay
    ) {
        int scaledRadius = context.scaledProjectileRadius(intParam(
                command,
                context.focusedRadius() ? "radiusFocused" : "radius",
                intParam(command, "radius", 18)
        ));
        int duration = intParam(command, context.focusedDuration() ? "durationFocused" : "duration", intParam(command, "duration", 16));
        // damage is a multiplier here; the entity's damage is context.damage() times it.
        double damage = doubleParam(command, context.focusedDamage() ? "damageFocused" : "damage", doubleParam(command, "damage", 1.0));
        double spawnOffset = doubleParam(command, "spawnOffset", 0.0);
        double speed = context.scaledProjectileSpeed(doubleParam(command, "speed", 12.0));
        int runtimeWidth = explicitScaledDimension(command, context, "width");
        int runtimeDepth = explicitScaledDimension(command, context, "depth");
        runtimeWidth = chargedDimension(command, "chargeMinWidth", runtimeWidth, context.chargeRatio());
        runtimeDepth = chargedDimension(command, "chargeMinDepth", runtimeDepth, context.chargeRatio());
        // Focused fans may use their own spawn offset in place of spawnOffset.
        if (context.focusedDamage() && command.parameters().containsKey("fanCount")) {
            spawnOffset = doubleParam(command, "fanSpawnOffset", spawnOffset);
        }
        // Default spawn point: spawnOffset units along the context aim from the player.
        double x = context.playerX() + context.aimX() * spawnOffset;
        double y = context.playerY() + context.aimY() * spawnOffset;
        // The per-repeat aim comes from repeatedAngle, so fan and radial formations turn each copy
        // even when they share a start point.
        double rawAimX = repeatedAimX(command, context, index, count);
        double rawAimY = repeatedAimY(command, context, index, count);
        double travelDistance = 0.0;
        // A target-sourced projectile starts at the target and offsets along its own repeated aim
        // rather than the context aim; without a finite target it keeps the player-based point.
        if ("target".equals(command.source) && Double.isFinite(context.targetX()) && Double.isFinite(context.targetY())) {
            x = context.targetX() + rawAimX * spawnOffset;
            y = context.targetY() + rawAimY * spawnOffset;
        }
        // Starts beyond the forward anchor: with the defaults 62 + 28, that is 90 units ahead of
        // the player along the aim.
        if ("anchorRelease".equals(command.source)) {
            double anchorDistance = doubleParam(command, "centerDistance", 62.0);
            double releaseDistance = doubleParam(command, "releaseDistance", 28.0);
            x = context.playerX() + context.aimX() * (anchorDistance + releaseDistance);
            y = context.playerY() + context.aimY() * (anchorDistance + releaseDistance);
        }
        // Places the projectile behind an impact site so it flies into it. The site comes from
        // scatterPosition using the group slot stored in the id when there is one, so separately
        // expanded copies pick distinct sites. The start distance defaults to 3.05 times the
        // scaled radius (54.9 for radius 18), measured back along the fall angle, and is kept as
        // travelDistance for stopAtTarget.
        if ("fromSiteVectorStart".equals(command.source)) {
            RepeatAddress repeatAddress = RepeatAddress.from(command.componentId);
            int stableIndex = repeatAddress.total > 1 ? repeatAddress.index : index;
            int stableCount = repeatAddress.total > 1 ? repeatAddress.total : count;
            double[] origin = scatterPosition(command, context, stableIndex, stableCount);
            double startDistance = doubleParam(
                    command,
                    "startDistance",
                    doubleParam(command, "startDistanceScale", 3.05) * scaledRadius
            );
            double angle = fallAngle(command, stableIndex, stableCount);
            double cosine = Math.cos(angle);
            double sine = Math.sin(angle);
            x = origin[0] - cosine * startDistance;
            y = origin[1] - sine * startDistance;
            travelDistance = startDistance;
            // With aim "toImpactCenter" the projectile moves along the fall direction, straight at
            // the site; otherwise it keeps the repeated aim.
            if ("toImpactCenter".equals(command.parameters().getOrDefault("aim", ""))) {
                rawAimX = cosine;
                rawAimY = sine;
            }
        }
        // Site-vector projectiles skip repeatedX/Y because their position already includes the
        // group slot; all others get formation offsets applied to the computed base point.
        SemanticActionEntity entity = new SemanticActionEntity(
                SemanticActionEntity.Kind.PROJECTILE,
                context.actionId(),
                command.componentId,
                command.parameters().getOrDefault("visualPrimitive", command.parameters().getOrDefault("shape", "TRIANGLE")),
                command.parameters().getOrDefault("material", "default"),
                command.parameters().getOrDefault("visual", "projectileBody"),
                command.parameters().getOrDefault("particles", ""),
                false,
                runtimeWidth,
                runtimeDepth,
                startDelay,
                "fromSiteVectorStart".equals(command.source) ? x : repeatedX(x, command, context, index, count),
                "fromSiteVectorStart".equals(command.source) ? y : repeatedY(y, command, context, index, count),
                rawAimX,
                rawAimY,
                scaledRadius,
                context.scaledProjectileDuration(duration),
                context.damage() * damage,
                speed,
                intParam(command, context.focusedRadius() ? "pierceFocused" : "pierce", intParam(command, "pierce", 0)),
                intParam(command, context.focusedRadius() ? "chainFocused" : "chain", intParam(command, "chain", 0)),
                intParam(command, context.focusedRadius() ? "forkFocused" : "fork", intParam(command, "fork", 0)),
                doubleParam(command, context.focusedRadius() ? "chainRangeFocused" : "chainRange", doubleParam(command, "chainRange", 0.0)),
                color(command, new Color(255, 142, 116)),
                secondaryColor(command, new Color(190, 150, 255)),
                grantsGuard(command, commands),
                grantsShield(command, commands),
                shieldPercent(command, commands),
                leechPercent(commands),
                0,
                false,
                0,
                0,
                healPercent(command, commands),
                pullStrength(command, commands),
                0.0,
                false,
                0.0,
                0.0,
                "",
                "",
                false,
                0.0
        );
        // A travel limit can only be set on site-vector projectiles, the one path that sets
        // travelDistance, and only when their speed is positive.
        if (booleanParam(command, "stopAtTarget", false) && travelDistance > 0.0 && speed > 0.0) {
            entity.remainingTravel = travelDistance;
        }
        // consumeOnHit defaults to true when the parameter is absent or blank.
        entity.consumeOnHit = booleanParam(command, "consumeOnHit", true);
        entity.ricochetBudget = intParam(command, context.focusedRadius() ? "ricochetFocused" : "ricochet", intParam(command, "ricochet", 0));
        // Shared apply steps in a fixed order: generic payloads may replace damage and set
        // removeOnShatter; shatter parameters then reset removeOnShatter when a shatter trigger
        // exists; damage presentation reads the primitive and colors already on the entity;
        // ownership comes last so nothing later changes it.
        applyGenericPayloads(entity, command, commands, context);
        applyShatterParameters(entity, command, commands, context);
        applyVisualParameters(entity, command, commands);
        applyDamagePresentation(entity, command, commands);
        applyOwnership(entity, context);
        return entity;
    }

    /**
     * Builds one hitbox. Radius defaults to 30 and is used as given, with no context scaling.
     * Repeats can step lifetime, damage and start delay by index, and guard stacks from the
     * context can raise damage.
     */
    private static SemanticActionEntity hitbox(
            ActionRuntimeCommand command,
            List<ActionRuntimeCommand> commands,
            Context context,
            int index,
            int count,
            int startDelay
    ) {
        int radius = intParam(command, context.focusedRadius() ? "radiusFocused" : "radius", intParam(command, "radius", 30));
        int duration = intParam(command, context.focusedDuration() ? "durationFocused" : "duration", intParam(command, "duration", intParam(command, "durationStart", 12)));
        // With durationStart each repeat lives longer by durationStep, and this replaces any
        // focused duration: start 10 and step 4 give 10, 14, 18 for indexes 0 to 2. The start
        // delay below grows by the same step.
        if (command.parameters().containsKey("durationStart")) {
            duration = intParam(command, "durationStart", duration) + index * intParam(command, "durationStep", 0);
        }
        double damageParameter = doubleParam(command, context.focusedDamage() ? "damageFocused" : "damage", doubleParam(command, "damage", doubleParam(command, "damageStart", 1.0)));
        // Stepped damage works the same way, but here damageFocused multiplies the stepped value
        // instead of replacing it: start 0.5, step 0.25, index 2 and damageFocused 1.5 give 1.0 x
        // 1.5 = 1.5.
        if (command.parameters().containsKey("damageStart")) {
            damageParameter = doubleParam(command, "damageStart", damageParameter) + index * doubleParam(command, "damageStep", 0.0);
            if (context.focusedDamage()) {
                damageParameter *= doubleParam(command, "damageFocused", 1.0);
            }
        }
        double aimX = repeatedAimX(command, context, index, count);
        double aimY = repeatedAimY(command, context, index, count);
        int runtimeWidth = explicitScaledDimension(command, context, "width");
        int runtimeDepth = explicitScaledDimension(command, context, "depth");
        runtimeWidth = chargedDimension(command, "chargeMinWidth", runtimeWidth, context.chargeRatio());
        runtimeDepth = chargedDimension(command, "chargeMinDepth", runtimeDepth, context.chargeRatio());
        // Default reach in front of the player is 42 for the square shape and 48 otherwise; it is
        // 0 for hitboxes at the old position or with an anchorDistance ring, whose placement comes
        // from elsewhere.
        double defaultDistance = "oldPosition".equals(command.source) || command.parameters().containsKey("anchorDistance")
                ? 0.0
                : (context.selectedShape() == ShapeChoice.SQUARE ? 42.0 : 48.0);
        // depthHalf puts the centre half the depth ahead of the player: depth 80 gives distance
        // 40.
        if ("depthHalf".equals(command.parameters().get("centerOffset")) && runtimeDepth > 0) {
            defaultDistance = runtimeDepth / 2.0;
        }
        // spawnOffset overrides the default; startDistance or a "forward" formation then lays
        // repeats out in a line.
        double distance = repeatedDistance(command, index, doubleParam(command, "spawnOffset", defaultDistance));
        // Guard bonus is 1 + stacks x per-stack value, so 3 stacks at 0.1 give 1.3.
        // reinforcedGuard picks the focused key, and with no key the bonus is 0.
        double guardDamagePerStack = doubleParam(command, context.reinforcedGuard() ? "guardDamagePerStackFocused" : "guardDamagePerStack", 0.0);
        double guardMultiplier = 1.0 + context.semanticStackCount("guard") * guardDamagePerStack;
        SemanticActionEntity entity = new SemanticActionEntity(
                SemanticActionEntity.Kind.HITBOX,
                context.actionId(),
                command.componentId,
                visualPrimitive(command, context.selectedShape() == ShapeChoice.SQUARE ? "SQUARE" : "RING"),
                command.parameters().getOrDefault("material", "default"),
                command.parameters().getOrDefault("visual", "hitbox"),
                command.parameters().getOrDefault("particles", ""),
                false,
                runtimeWidth,
                runtimeDepth,
                startDelay + index * intParam(command, "durationStep", 0),
                repeatedX(hitboxBaseX(command, context, aimX, distance), command, context, index, count),
                repeatedY(hitboxBaseY(command, context, aimY, distance), command, context, index, count),
                aimX,
                aimY,
                radius,
                duration,
                context.damage() * damageParameter * guardMultiplier,
                0.0,
                0,
                0,
                0.0,
                color(command, context.selectedShape() == ShapeChoice.SQUARE ? new Color(132, 196, 255) : new Color(111, 224, 255)),
                secondaryColor(command, context.selectedShape() == ShapeChoice.SQUARE ? new Color(247, 205, 92) : new Color(195, 244, 255)),
                grantsGuard(command, commands) || hasComponent(commands, ActionRuntimeCommand.Type.APPLY_STATUS, "guard"),
                grantsShield(command, commands),
                shieldPercent(command, commands),
                0.0,
                0,
                false,
                0,
                0,
                healPercent(command, commands),
                pullStrength(command, commands),
                attachedDoubleParam(commands, command.componentId, "slow", "strength", 0.0),
                false,
                0.0,
                0.0,
                "",
                "",
                false,
                0.0
        );
        entity.consumeOnHit = booleanParam(command, "consumeOnHit", true);
        entity.filledCollision = booleanParam(command, "filledCollision", false);
        // With geometryImpact "fullCharge", geometry impact happens only at charge 0.999 or above
        // and then also shatters; without it, impact is always on and never shatters.
        boolean fullImpactSpec = "fullCharge".equals(command.parameters().get("geometryImpact"));
        entity.geometryImpactEnabled = !fullImpactSpec || context.chargeRatio() >= 0.999;
        entity.geometryShatterOnImpact = fullImpactSpec && context.chargeRatio() >= 0.999;
        entity.geometryImpactAllKinetic = "allKinetic".equals(command.parameters().get("geometryImpactScope"));
        entity.geometryImpactPreservesIntegrity = booleanParam(command, "geometryImpactPreservesIntegrity", false);
        entity.geometryImpactRadial = "radial".equals(command.parameters().get("geometryImpactDirection"));
        // Impulse is 0 unless geometryImpulseMax is set; chargedValue gives the curve.
        entity.geometryImpactImpulse = chargedValue(
                command,
                "geometryImpulseMin",
                "geometryImpulseMax",
                "geometryImpulseExponent",
                context.chargeRatio()
        );
        applyGenericPayloads(entity, command, commands, context);
        applyShatterParameters(entity, command, commands, context);
        applyVisualParameters(entity, command, commands);
        applyDamagePresentation(entity, command, commands);
        applyOwnership(entity, context);
        return entity;
    }

    /**
     * Fires a turret's stored projectile payload at a point by replaying its command snapshot
     * through createTriggered with the "turretPulse" key. A Context built here places the caster
     * at the turret, aims at the target and scales the turret's damage. Returns an empty immutable
     * list when there is no turret or no payload id.
     */
    static List<SemanticActionEntity> createTurretProjectiles(
            SemanticActionEntity turret,
            double targetX,
            double targetY,
            double damageScale
    ) {
        if (turret == null || turret.targetTurretProjectilePayloadId.isBlank()) {
            return List.of();
        }
        double dx = targetX - turret.x;
        double dy = targetY - turret.y;
        // The length is at least 1 so the division below never divides by zero; a target on the
        // turret gives aim (0, 0).
        double length = Math.max(1.0, Math.hypot(dx, dy));
        // Members not overridden keep the interface defaults: full charge, no focus, unscaled area
        // and duration, not hostile, no source enemy and an empty name. applyOwnership copies the
        // last three onto every projectile made here.
        Context turretContext = new Context() {
            @Override
            public String actionId() {
                return turret.actionId;
            }

            @Override
            public ShapeChoice selectedShape() {
                return turret.sourceShape;
            }

            @Override
            public double playerX() {
                return turret.x;
            }

            @Override
            public double playerY() {
                return turret.y;
            }

            @Override
            public double aimX() {
                return dx / length;
            }

            @Override
            public double aimY() {
                return dy / length;
            }

            @Override
            public double damage() {
                // A negative damage scale is clamped to 0.
                return turret.targetTurretDamage * Math.max(0.0, damageScale);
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
            public int scaledProjectileDuration(int duration) {
                return duration;
            }

            @Override
            public double targetX() {
                return targetX;
            }

            @Override
            public double targetY() {
                return targetY;
            }
        };
        return createTriggered(
                turret.targetTurretProjectileCommands,
                turretContext,
                "turretPulse",
                turret.targetTurretProjectilePayloadId
        );
    }

    /**
     * Interpolates a size from the chargeMin value at charge 0 to the given size at full charge,
     * rounded and never below 1: min 20, max 60 and charge 0.5 give 40. A size of 0 or less, or no
     * minimum key, returns the size unchanged.
     */
    private static int chargedDimension(
            ActionRuntimeCommand command,
            String minimumKey,
            int maximumValue,
            double chargeRatio
    ) {
        if (maximumValue <= 0 || !command.parameters().containsKey(minimumKey)) {
            return maximumValue;
        }
        int minimum = Math.max(1, intParam(command, minimumKey, maximumValue));
        double ratio = Math.max(0.0, Math.min(1.0, chargeRatio));
        return Math.max(1, (int) Math.round(minimum + (maximumValue - minimum) * ratio));
    }

    /**
     * Charge curve: min + (max - min) x charge^exponent, with charge clamped to [0, 1]. min
     * defaults to max, giving a constant, and the exponent is at least 0.01. For min 2, max 10,
     * exponent 2 and charge 0.5: 2 + 8 x 0.25 = 4.
     */
    private static double chargedValue(
            ActionRuntimeCommand command,
            String minimumKey,
            String maximumKey,
            String exponentKey,
            double chargeRatio
    ) {
        if (!command.parameters().containsKey(maximumKey)) {
            return 0.0;
        }
        double maximum = Math.max(0.0, doubleParam(command, maximumKey, 0.0));
        double minimum = Math.max(0.0, doubleParam(command, minimumKey, maximum));
        double ratio = Math.max(0.0, Math.min(1.0, chargeRatio));
        double exponent = Math.max(0.01, doubleParam(command, exponentKey, 1.0));
        return minimum + (maximum - minimum) * Math.pow(ratio, exponent);
    }

    /**
     * Builds one field entity. Radius and duration go through the context's area and duration
     * scaling with defaults 48 and 30, and damage goes through scaledDotDamage. The position comes
     * from fieldX/fieldY, is shifted by any formation, and is then pulled within cast range.
     */
    private static SemanticActionEntity field(
            ActionRuntimeCommand command,
            List<ActionRuntimeCommand> commands,
            Context context,
            int index,
            int count,
            int startDelay
    ) {
        int radius = context.scaledArea(intParam(command, context.focusedRadius() ? "radiusFocused" : "radius", intParam(command, "radius", 48)));
        int duration = context.scaledDuration(intParam(command, context.focusedDuration() ? "durationFocused" : "duration", intParam(command, "duration", 30)));
        double damageParameter = doubleParam(command, context.focusedDamage() ? "damageFocused" : "damage", doubleParam(command, "damage", 0.0));
        double offset = doubleParam(command, "spawnOffset", 0.0);
        // Attached fields follow their source and are never clamped to cast range.
        boolean attached = isSourceAttached(command);
        double rawX = repeatedX(fieldX(command, context, offset, index), command, context, index, count);
        double rawY = repeatedY(fieldY(command, context, offset, index), command, context, index, count);
        // The clamp uses the scaled radius, so with castRangeScale the placement range stays
        // proportional to field size.
        double[] placement = clampFieldPlacement(command, context, rawX, rawY, radius);
        double x = placement[0];
        double y = placement[1];
        int runtimeWidth = explicitScaledDimension(command, context, "width");
        int runtimeDepth = explicitScaledDimension(command, context, "depth");
        // Leech reads the attached leech payload's "percent", then its "leechPercent". Viral
        // stacking is on with an attached viralStack payload or appliesViral true; its duration
        // defaults to 120 and its max stacks come from the payload, then the command, then 12.
        SemanticActionEntity entity = new SemanticActionEntity(
                SemanticActionEntity.Kind.FIELD,
                context.actionId(),
                command.componentId,
                visualPrimitive(command, "RING"),
                command.parameters().getOrDefault("material", "default"),
                command.parameters().getOrDefault("visual", "field"),
                command.parameters().getOrDefault("particles", ""),
                attached,
                runtimeWidth,
                runtimeDepth,
                startDelay,
                x,
                y,
                context.aimX(),
                context.aimY(),
                radius,
                duration,
                context.scaledDotDamage(context.damage() * damageParameter),
                0.0,
                0,
                0,
                0.0,
                color(command, new Color(106, 214, 143)),
                secondaryColor(command, new Color(174, 116, 255)),
                grantsGuard(command, commands),
                grantsShield(command, commands),
                shieldPercent(command, commands),
                attachedDoubleParam(commands, command.componentId, "leech", "percent", attachedDoubleParam(commands, command.componentId, "leech", "leechPercent", 0.0)),
                intParam(command, "tick", 0),
                hasAttachedPayload(commands, command.componentId, "viralStack") || booleanParam(command, "appliesViral", false),
                attachedIntParam(commands, command.componentId, "viralStack", "duration", 120),
                attachedIntParam(commands, command.componentId, "viralStack", "maxStacks", intParam(command, "maxStacks", 12)),
                healPercent(command, commands),
                pullStrength(command, commands),
                attachedDoubleParam(commands, command.componentId, "slow", "strength", 0.0),
                false,
                0.0,
                0.0,
                "",
                "",
                false,
                0.0
        );
        applyGenericPayloads(entity, command, commands, context);
        applyShatterParameters(entity, command, commands, context);
        applyVisualParameters(entity, command, commands);
        applyDamagePresentation(entity, command, commands);
        applyOwnership(entity, context);
        return entity;
    }

    /**
     * Builds one summon. areaScalesBody (default true) decides whether radius, rear radius and
     * body size go through scaledArea. The position comes from summonPosition, and repeated
     * summons get "#index/total" ids so each copy is addressed on its own.
     */
    private static SemanticActionEntity summon(
            ActionRuntimeCommand command,
            List<ActionRuntimeCommand> commands,
            Context context,
            int index,
            int count,
            int startDelay
    ) {
        boolean areaScalesBody = booleanParam(command, "areaScalesBody", true);
        int baseRadius = intParam(command, context.focusedRadius() ? "radiusFocused" : "radius", intParam(command, "radius", 48));
        int radius = areaScalesBody ? context.scaledArea(baseRadius) : baseRadius;
        // rearRadius defaults to the unscaled base radius and is scaled on the next line.
        int rearRadius = intParam(command, "rearRadius", baseRadius);
        rearRadius = areaScalesBody ? context.scaledArea(rearRadius) : rearRadius;
        int duration = context.scaledDuration(intParam(command, context.focusedDuration() ? "durationFocused" : "duration", intParam(command, "duration", 60)));
        double damageParameter = doubleParam(command, context.focusedDamage() ? "damageFocused" : "damage", doubleParam(command, "damage", 0.0));
        double[] geometryPosition = summonPosition(command, context, index, count);
        // With no width or depth given, the body size comes from the shape via defaultBodySize,
        // using the radius computed above.
        int fallbackRuntimeSize = defaultBodySize(command, radius);
        // With focusedRadius the width reads widthFocused, then widthEmpowered, then the fallback;
        // without it both lookups read width. Depth follows the same pattern.
        int runtimeWidth = intParam(command, context.focusedRadius() ? "widthFocused" : "width", intParam(command, context.focusedRadius() ? "widthEmpowered" : "width", fallbackRuntimeSize));
        int runtimeDepth = intParam(command, context.focusedRadius() ? "depthFocused" : "depth", intParam(command, context.focusedRadius() ? "depthEmpowered" : "depth", fallbackRuntimeSize));
        if (areaScalesBody) {
            runtimeWidth = context.scaledArea(runtimeWidth);
            runtimeDepth = context.scaledArea(runtimeDepth);
        }
        // In the four-slot formation the fourth summon (index 3) uses the rear radius.
        int finalRadius = "front_left_right_back".equals(command.parameters().get("formation")) && index == 3 ? rearRadius : radius;
        double aimX = repeatedAimX(command, context, index, count);
        double aimY = repeatedAimY(command, context, index, count);
        SemanticActionEntity entity = new SemanticActionEntity(
                SemanticActionEntity.Kind.SUMMON,
                context.actionId(),
                repeatedComponentId(command, index, count),
                visualPrimitive(command, "SQUARE"),
                command.parameters().getOrDefault("material", "default"),
                command.parameters().getOrDefault("visual", "summon"),
                command.parameters().getOrDefault("particles", ""),
                false,
                runtimeWidth,
                runtimeDepth,
                startDelay,
                geometryPosition[0],
                geometryPosition[1],
                aimX,
                aimY,
                finalRadius,
                duration,
                context.damage() * damageParameter,
                0.0,
                0,
                0,
                0.0,
                color(command, new Color(132, 196, 255)),
                secondaryColor(command, new Color(247, 205, 92)),
                grantsGuard(command, commands),
                grantsShield(command, commands),
                shieldPercent(command, commands),
                0.0,
                intParam(command, "tick", 0),
                hasAttachedPayload(commands, command.componentId, "viralStack"),
                attachedIntParam(commands, command.componentId, "viralStack", "duration", 120),
                attachedIntParam(commands, command.componentId, "viralStack", "maxStacks", intParam(command, "maxStacks", 12)),
                healPercent(command, commands),
                pullStrength(command, commands),
                attachedDoubleParam(commands, command.componentId, "slow", "strength", 0.0),
                false,
                0.0,
                0.0,
                "",
                "",
                false,
                0.0
        );
        applyGenericPayloads(entity, command, commands, context);
        applyShatterParameters(entity, command, commands, context);
        applyVisualParameters(entity, command, commands);
        applyDamagePresentation(entity, command, commands);
        applyOwnership(entity, context);
        return entity;
    }

    /**
     * Builds one trap. Its radius reads triggerRadius before radius, its arming delay is added to
     * the start delay, and its default lifetime is 180. After construction it records what it
     * releases when it fires: an effect name plus size, duration, damage, speed and distance
     * range.
     */
    private static SemanticActionEntity trap(
            ActionRuntimeCommand command,
            List<ActionRuntimeCommand> commands,
            Context context,
            int index,
            int count,
            int startDelay
    ) {
        int radius = context.scaledArea(intParam(
                command,
                context.focusedRadius() ? "triggerRadiusFocused" : "triggerRadius",
                intParam(command, context.focusedRadius() ? "radiusFocused" : "radius", intParam(command, "radius", 48))
        ));
        int duration = context.scaledDuration(intParam(command, context.focusedDuration() ? "durationFocused" : "duration", intParam(command, "duration", 180)));
        double damageParameter = doubleParam(command, context.focusedDamage() ? "damageFocused" : "damage", doubleParam(command, "damage", 0.0));
        double[] geometryPosition = summonPosition(command, context, index, count);
        int fallbackRuntimeSize = defaultBodySize(command, radius);
        int runtimeWidth = context.scaledArea(intParam(command, context.focusedRadius() ? "widthFocused" : "width", intParam(command, "width", fallbackRuntimeSize)));
        int runtimeDepth = context.scaledArea(intParam(command, context.focusedRadius() ? "depthFocused" : "depth", intParam(command, "depth", fallbackRuntimeSize)));
        SemanticActionEntity entity = new SemanticActionEntity(
                SemanticActionEntity.Kind.TRAP,
                context.actionId(),
                repeatedComponentId(command, index, count),
                visualPrimitive(command, "DIAMOND"),
                command.parameters().getOrDefault("material", "violetRift"),
                command.parameters().getOrDefault("visual", "trap"),
                command.parameters().getOrDefault("particles", ""),
                false,
                runtimeWidth,
                runtimeDepth,
                startDelay + intParam(command, "armedDelay", 0),
                geometryPosition[0],
                geometryPosition[1],
                context.aimX(),
                context.aimY(),
                radius,
                duration,
                context.damage() * damageParameter,
                0.0,
                0,
                0,
                0.0,
                color(command, new Color(174, 116, 255)),
                secondaryColor(command, new Color(111, 224, 255)),
                grantsGuard(command, commands),
                grantsShield(command, commands),
                shieldPercent(command, commands),
                0.0,
                intParam(command, "tick", intParam(command, "rearmCooldown", 0)),
                hasAttachedPayload(commands, command.componentId, "viralStack"),
                attachedIntParam(commands, command.componentId, "viralStack", "duration", 120),
                attachedIntParam(commands, command.componentId, "viralStack", "maxStacks", intParam(command, "maxStacks", 12)),
                healPercent(command, commands),
                pullStrength(command, commands),
                attachedDoubleParam(commands, command.componentId, "slow", "strength", 0.0),
                false,
                0.0,
                0.0,
                "",
                "",
                false,
                0.0
        );
        entity.consumeOnHit = booleanParam(command, "consumeOnHit", true);
        entity.triggerEffect = command.parameters().getOrDefault("onTrigger", "");
        entity.triggeredCount = intParam(command, "triggerCount", 0);
        // The released radius falls back through triggerRadiusEffect, projectileRadius and
        // fieldRadius to the trap's own radius, and the result goes through scaledArea.
        entity.triggeredRadius = context.scaledArea(intParam(command, "triggerRadiusEffect", intParam(command, "projectileRadius", intParam(command, "fieldRadius", radius))));
        entity.triggeredDuration = context.scaledDuration(intParam(command, "triggerDuration", intParam(command, "projectileDuration", intParam(command, "fieldDuration", 0))));
        entity.triggeredTickInterval = intParam(command, "triggerTick", 0);
        // The released damage defaults to the trap's own damage multiplier.
        entity.triggeredDamage = context.damage() * doubleParam(command, "triggerDamage", damageParameter);
        entity.triggeredSpeed = context.scaledProjectileSpeed(doubleParam(command, "triggerSpeed", 0.0));
        entity.triggeredRicochetBudget = intParam(command, "triggerRicochet", 0);
        entity.triggeredSlowStrength = doubleParam(command, "triggerSlow", 0.0);
        entity.triggeredDistanceMin = doubleParam(command, "triggerDistanceMin", 0.0);
        // With no triggerDistanceMax the distance range collapses to the minimum.
        entity.triggeredDistanceMax = doubleParam(command, "triggerDistanceMax", entity.triggeredDistanceMin);
        applyGenericPayloads(entity, command, commands, context);
        applyShatterParameters(entity, command, commands, context);
        applyVisualParameters(entity, command, commands);
        applyDamagePresentation(entity, command, commands);
        applyOwnership(entity, context);
        return entity;
    }

    private static int defaultBodySize(ActionRuntimeCommand command, int radius) {
        // visualPrimitive falls back to SQUARE, so a command with no shape gets a body twice the
        // radius; DIAMOND also doubles, every other primitive uses the radius itself.
        String primitive = visualPrimitive(command, "SQUARE");
        return "SQUARE".equals(primitive) || "DIAMOND".equals(primitive) ? radius * 2 : radius;
    }

    /**
     * Builds the visible body of an APPLY_STATE command as a FIELD centred on the player with zero
     * width and depth. Besides its look it can carry a damage shield, a heal amount from heal or
     * immediateHeal, and a counter reference.
     */
    private static SemanticActionEntity stateVisual(
            ActionRuntimeCommand command,
            List<ActionRuntimeCommand> commands,
            Context context,
            int index,
            int count,
            int startDelay
    ) {
        int radius = context.scaledArea(intParam(command, context.focusedRadius() ? "radiusFocused" : "radius", intParam(command, "radius", 48)));
        int duration = intParam(command, "duration", 180);
        // duration "until_hit" becomes 36,000 frames, and the untilHit flag is passed to the
        // entity as well.
        boolean untilHit = "until_hit".equals(command.parameters().get("duration"));
        if (untilHit) {
            duration = 36_000;
        }
        double shieldPercent = doubleParam(command, "absorb", doubleParam(command, "shieldPercent", 0.0));
        // A shield exists only for a positive absorb share when absorbSource is "incoming_hit",
        // which is also the value used when the key is absent.
        boolean shield = shieldPercent > 0.0
                && "incoming_hit".equals(command.parameters().getOrDefault("absorbSource", "incoming_hit"));
        // absorbThreshold, when given, is the budget as is; otherwise the budget is damage times
        // the share with a floor of 0.01, so damage 40 and share 0.25 give 10.
        double absorbBudget = doubleParam(command, "absorbThreshold", context.damage() * Math.max(0.01, shieldPercent));
        // Shields pass "absorbedThreshold" as their trigger string, one of the triggers
        // isSupportedTriggeredRuntimeEntity accepts.
        SemanticActionEntity entity = new SemanticActionEntity(
                SemanticActionEntity.Kind.FIELD,
                context.actionId(),
                command.componentId,
                visualPrimitive(command, "RING"),
                command.parameters().getOrDefault("material", "default"),
                command.parameters().getOrDefault("visual", "state"),
                command.parameters().getOrDefault("particles", ""),
                isSourceAttached(command),
                0,
                0,
                startDelay,
                context.playerX(),
                context.playerY(),
                context.aimX(),
                context.aimY(),
                radius,
                context.scaledDuration(duration),
                0.0,
                0.0,
                0,
                0,
                0.0,
                color(command, new Color(132, 196, 255)),
                secondaryColor(command, new Color(247, 205, 92)),
                false,
                false,
                0.0,
                0.0,
                intParam(command, "tick", 0),
                false,
                0,
                0,
                doubleParam(command, "heal", doubleParam(command, "immediateHeal", 0.0)),
                0.0,
                0.0,
                shield,
                shieldPercent,
                absorbBudget,
                shield ? "absorbedThreshold" : "",
                command.parameters().getOrDefault("counter", ""),
                untilHit,
                context.damage()
        );
        // rearmCooldown wins over cooldown; with both absent the value is 0.
        entity.rearmCooldownFrames = intParam(command, "rearmCooldown", intParam(command, "cooldown", 0));
        applyGenericPayloads(entity, command, commands, context);
        applyShatterParameters(entity, command, commands, context);
        applyVisualParameters(entity, command, commands);
        applyDamagePresentation(entity, command, commands);
        applyOwnership(entity, context);
        return entity;
    }

    /**
     * Copies caster identity onto the entity; every builder calls it as its last step.
     */
    private static void applyOwnership(SemanticActionEntity entity, Context context) {
        entity.sourceShape = context.selectedShape();
        entity.hostileToPlayer = context.hostileToPlayer();
        entity.sourceEnemy = context.sourceEnemy();
        entity.sourceName = context.sourceName();
    }

    /**
     * Turns on damage particles only when the component has an attached damage payload and some
     * damage-triggered PRESENTATION command exists. Unset values fall back to the entity's own
     * primitive and colors, or to count 6, duration 14, spread 1.0 and speed 2.0.
     */
    private static void applyDamagePresentation(
            SemanticActionEntity entity,
            ActionRuntimeCommand command,
            List<ActionRuntimeCommand> commands
    ) {
        ActionRuntimeCommand damage = attachedDamagePayload(commands, command.componentId);
        if (damage == null) {
            return;
        }
        // Looked up by the damage payload's own id, so the presentation belongs to the payload
        // rather than to the entity's component.
        ActionRuntimeCommand presentation = presentationFor(commands, damage.componentId);
        if (presentation == null) {
            return;
        }
        entity.damagePresentation = true;
        entity.damagePresentationPrimitive = presentation.parameters().getOrDefault(
                "primitive",
                presentation.parameters().getOrDefault("shape", entity.visualPrimitive));
        entity.damagePresentationCount = intParam(presentation, "count", 6);
        entity.damagePresentationDuration = intParam(presentation, "duration", 14);
        entity.damagePresentationSpread = doubleParam(presentation, "spread", 1.0);
        entity.damagePresentationSpeed = doubleParam(presentation, "speed", 2.0);
        entity.damagePresentationColor = color(presentation, entity.color);
        entity.damagePresentationSecondaryColor = secondaryColor(presentation, entity.secondaryColor);
    }

    /**
     * Prefers a damage presentation aimed at the target id; failing that, the first damage
     * presentation in list order is used even if it points elsewhere. The trigger may be set on
     * the command or as a "trigger" parameter.
     */
    private static ActionRuntimeCommand presentationFor(List<ActionRuntimeCommand> commands, String targetId) {
        ActionRuntimeCommand firstFallback = null;
        for (ActionRuntimeCommand command : commands) {
            if (command.type != ActionRuntimeCommand.Type.PRESENTATION
                    || !"damage".equals(command.trigger)
                    && !"damage".equals(command.parameters().get("trigger"))) {
                continue;
            }
            if (payloadTargets(command, targetId)) {
                return command;
            }
            if (firstFallback == null) {
                firstFallback = command;
            }
        }
        return firstFallback;
    }

    /**
     * First payload aimed at the component that looks like damage: base id "damage", effect
     * "damage", or a damage or damageFocused key. attachedDamageScale uses the same test.
     */
    private static ActionRuntimeCommand attachedDamagePayload(List<ActionRuntimeCommand> commands, String targetId) {
        for (ActionRuntimeCommand command : commands) {
            if (command.type != ActionRuntimeCommand.Type.ATTACH_PAYLOAD
                    || !payloadTargets(command, targetId)) {
                continue;
            }
            if ("damage".equals(baseComponentId(command.componentId))
                    || "damage".equals(command.parameters().get("effect"))
                    || command.parameters().containsKey("damage")
                    || command.parameters().containsKey("damageFocused")) {
                return command;
            }
        }
        return null;
    }

    /**
     * Presence of a key is enough; its value is not checked.
     */
    private static boolean hasVisualBody(ActionRuntimeCommand command) {
        return command.parameters().containsKey("radius")
                || command.parameters().containsKey("visualPrimitive")
                || command.parameters().containsKey("material")
                || command.parameters().containsKey("visual");
    }

    /**
     * Reads the optional behaviours shared by every kind, from the command's own parameters and
     * from ATTACH_PAYLOAD siblings aimed at this component. Each block runs only when its payload
     * or flag is present, and most values are clamped to a floor. It runs after the constructor
     * because several defaults read fields already on the entity, such as kind, maxLife, radius,
     * dx/dy and the slow and leech values.
     */
    private static void applyGenericPayloads(
            SemanticActionEntity entity,
            ActionRuntimeCommand command,
            List<ActionRuntimeCommand> commands,
            Context context
    ) {
        entity.runtimeGroup = command.parameters().getOrDefault("runtimeGroup", "");
        entity.persistentDuration = booleanParam(command, "persistentDuration", false);
        entity.permanentByGlyph = booleanParam(command, "permanentByGlyph", false);
        entity.permanentEntityCap = Math.max(0, intParam(command, "permanentEntityCap", 0));
        entity.autonomousPresentation = booleanParam(command, "autonomousPresentation", false);
        entity.companionHud = booleanParam(command, "companionHud", false);
        entity.companionLabel = command.parameters().getOrDefault("companionLabel", "Host");
        entity.articulatedTurret = booleanParam(command, "articulatedTurret", false);
        // Destructible companions start at full shape; summonShape defaults to 100 and is at least
        // 1.
        if (entity.companionHud && booleanParam(command, "destructible", false)) {
            entity.destructibleSummon = true;
            entity.summonMaxShape = Math.max(1.0, doubleParam(command, "summonShape", 100.0));
            entity.summonShape = entity.summonMaxShape;
        }
        entity.aiCoverAnchor = booleanParam(command, "aiCoverAnchor", false);
        entity.awakensWorldObjects = booleanParam(command, "awakensWorldObjects", false);
        // The world-object scales are floored at 0.25, or 0.10 for dormancy, and the awaken cap is
        // at least 1.
        entity.worldObjectAwakenDurationScale =
                Math.max(0.25, doubleParam(command, "worldObjectAwakenDurationScale", 1.0));
        entity.worldObjectAwakenMoveSpeedScale =
                Math.max(0.25, doubleParam(command, "worldObjectAwakenMoveSpeedScale", 1.0));
        entity.worldObjectAwakenIntegrityScale =
                Math.max(0.25, doubleParam(command, "worldObjectAwakenIntegrityScale", 1.0));
        entity.worldObjectDormancyScale =
                Math.max(0.10, doubleParam(command, "worldObjectDormancyScale", 1.0));
        entity.worldObjectAwakenCap = Math.max(1, intParam(command, "worldObjectAwakenCap", 3));
        entity.minionRelayRange = Math.max(0.0, doubleParam(command, "minionRelayRange", 0.0));
        entity.minionRelayEvery = Math.max(0, intParam(command, "minionRelayEvery", 0));
        entity.minionProjectileWardRange =
                Math.max(0.0, doubleParam(command, "minionProjectileWardRange", 0.0));
        entity.minionProjectileWardDamageScale =
                Math.max(0.0, doubleParam(command, "minionProjectileWardDamageScale", 0.0));
        entity.minionKineticDriveScale =
                Math.max(1.0, doubleParam(command, "minionKineticDriveScale", 1.0));
        // Surface names are trimmed and upper-cased, so "ice " and "ICE" give the same value.
        entity.floorSurface = command.parameters()
                .getOrDefault("floorSurface", "").trim().toUpperCase();
        entity.floorSurfaceIntensity =
                Math.max(0, intParam(command, "floorSurfaceIntensity", 0));
        // The deposit factor default depends on the entity kind, as listed in
        // defaultFloorSurfaceDepositFactor.
        entity.floorSurfaceDepositFactor = Math.max(
                0.0,
                doubleParam(
                        command,
                        "floorSurfaceDepositFactor",
                        defaultFloorSurfaceDepositFactor(entity.kind)
                )
        );
        // Surface duration defaults to the entity's maxLife.
        entity.floorSurfaceDuration =
                Math.max(0, intParam(command, "floorSurfaceDuration", entity.maxLife));
        entity.floorSurfaceSpread =
                Math.max(0, intParam(command, "floorSurfaceSpread", 0));
        entity.projectileBlockCapacity =
                Math.max(0, intParam(command, "projectileBlockCapacity", 0));
        // The remaining block count starts at full capacity.
        entity.projectileBlocksRemaining = entity.projectileBlockCapacity;
        entity.projectileBlockPulseDamage = context.damage() * Math.max(
                0.0,
                doubleParam(command, "projectileBlockPulseDamage", 0.0)
        );
        // Pulse radius defaults to 2.4 times the entity radius (72 for radius 30) and is never
        // smaller than the radius.
        entity.projectileBlockPulseRadius = Math.max(
                entity.radius,
                doubleParam(command, "projectileBlockPulseRadius", entity.radius * 2.4)
        );
        // An attached damage payload replaces the damage the builder computed, including a
        // hitbox's stepped and guard-scaled value, with context damage times the payload's
        // multiplier.
        Double damageScale = attachedDamageScale(commands, command.componentId, context.focusedDamage());
        if (damageScale != null) {
            entity.damage = context.damage() * damageScale;
        }
        // Target-status rules come only from a payload whose base id is exactly "damage";
        // consumeStatus defaults to requiredStatus, so a required status is also consumed unless
        // another is named.
        ActionRuntimeCommand damagePayload = attachedPayload(commands, command.componentId, "damage");
        if (damagePayload != null) {
            entity.sunderDamageBonus = doubleParam(damagePayload, "sunderDamageBonus", 0.0);
            entity.markedDamageBonus = doubleParam(damagePayload, "markedDamageBonus", 0.0);
            entity.requiredTargetStatus = damagePayload.parameters().getOrDefault("requiredStatus", "");
            entity.consumedTargetStatus = damagePayload.parameters()
                    .getOrDefault("consumeStatus", entity.requiredTargetStatus);
            entity.consumeTargetStatusFrames = Math.max(
                    0,
                    intParam(damagePayload, "consumeStatusFrames", 0)
            );
            entity.targetStatusBossProxy = booleanParam(damagePayload, "bossProxy", false);
            entity.guardDamagePerStack = doubleParam(damagePayload, "guardDamagePerStack", 0.0);
            entity.consumesGuardStacks = booleanParam(damagePayload, "consumeGuardStacks", false);
            entity.suppressesHealing = booleanParam(
                    damagePayload,
                    "suppressHealing",
                    booleanParam(damagePayload, "suppressesHealing", false)
            );
        }
        // OR-ed in, so the command's own flags can add healing suppression to whatever the payload
        // set.
        entity.suppressesHealing = entity.suppressesHealing || booleanParam(
                command,
                "suppressHealing",
                booleanParam(command, "suppressesHealing", false)
        );
        entity.suppressProcRefresh = entity.suppressProcRefresh || booleanParam(
                command,
                "suppressProcRefresh",
                booleanParam(command, "suppressPassiveTriggers", false)
        );
        // Guard comes from an attached guard payload or, failing that, any standalone APPLY_STATUS
        // with base id "guard". Stack counts stay ordered: initial is at least stacks and max at
        // least initial, so stacks 2, no initialStacks and maxStacks 1 give 2, 2 and 2.
        ActionRuntimeCommand guardPayload = attachedOrStandalonePayload(commands, command.componentId,
                ActionRuntimeCommand.Type.APPLY_STATUS, "guard");
        if (guardPayload != null) {
            entity.grantsGuard = true;
            entity.guardStacks = Math.max(1, intParam(guardPayload, "stacks", 1));
            entity.guardInitialStacks = Math.max(
                    entity.guardStacks,
                    intParam(guardPayload, "initialStacks",
                            intParam(guardPayload, "startingStacks", entity.guardStacks))
            );
            entity.guardMaxStacks = Math.max(
                    entity.guardInitialStacks,
                    intParam(guardPayload, "maxStacks", 4)
            );
            entity.guardDuration = Math.max(1, intParam(guardPayload, "duration", 240));
            entity.guardMitigationPerStack = Math.max(0.0, doubleParam(guardPayload, "mitigation", 0.12));
        }
        // Sunder and mark are switched on by an effect parameter, an attached payload or a glyph
        // semantic; duration prefers the payload's value, then the command's, then 120.
        if ("sunder".equals(command.parameters().get("effect"))
                || hasAttachedPayload(commands, command.componentId, "sunder")
                || glyphSemanticsContain(command, "status.apply=sunder")) {
            entity.appliesSunder = true;
            entity.sunderDuration = attachedIntParam(
                    commands,
                    command.componentId,
                    "sunder",
                    "duration",
                    intParam(command, "sunderDuration", 120)
            );
        }
        if ("mark".equals(command.parameters().get("effect"))
                || hasAttachedPayload(commands, command.componentId, "mark")
                || glyphSemanticsContain(command, "status.apply=mark")) {
            entity.appliesMark = true;
            entity.markDuration = attachedIntParam(
                    commands,
                    command.componentId,
                    "mark",
                    "duration",
                    intParam(command, "markDuration", 120)
            );
        }
        // Slow only ever grows: the strongest of the existing value, the attached payload and the
        // command's own slowStrength wins, each defaulting to 0.18 once enabled.
        ActionRuntimeCommand slowPayload = attachedPayload(
                commands,
                command.componentId,
                "slow");
        if (slowPayload != null) {
            entity.slowStrength = Math.max(
                    entity.slowStrength,
                    doubleParam(slowPayload, "strength", 0.18)
            );
        }
        if (glyphSemanticsContain(command, "status.apply=slow")
                || command.parameters().containsKey("slowStrength")) {
            entity.slowStrength = Math.max(entity.slowStrength, doubleParam(command, "slowStrength", 0.18));
        }
        // Viral duration and max stacks can only rise above values already on the entity.
        if (glyphSemanticsContain(command, "status.apply=viral")
                || booleanParam(command, "appliesViral", false)) {
            entity.appliesViral = true;
            entity.statusStacks = Math.max(1, intParam(command, "statusStacks", intParam(command, "stacks", 1)));
            entity.statusDuration = Math.max(entity.statusDuration, intParam(command, "statusDuration", 120));
            entity.maxStatusStacks = Math.max(entity.maxStatusStacks, intParam(command, "maxStacks", 12));
        }
        if (glyphSemanticsContain(command, "payload.leech=up")
                || command.parameters().containsKey("leechPercent")) {
            entity.leechPercent = Math.max(entity.leechPercent, doubleParam(command, "leechPercent", 0.02));
        }
        if (glyphSemanticsContain(command, "payload.colorLeech=up")
                || command.parameters().containsKey("colorLeechPercent")) {
            entity.colorLeechPercent = Math.max(
                    entity.colorLeechPercent,
                    doubleParam(command, "colorLeechPercent", 0.018)
            );
        }
        if (glyphSemanticsContain(command, "trigger.echo=add")
                || command.parameters().containsKey("echoChance")) {
            entity.echoChance = Math.max(entity.echoChance, doubleParam(command, "echoChance", 0.10));
            entity.echoDamageScale = Math.max(
                    entity.echoDamageScale,
                    doubleParam(command, "echoDamageScale", 0.35)
            );
        }
        // Bleed duration follows statusDuration when one is set, so the viral block above must run
        // first; otherwise it is 120. The command's bleedDamage can only raise the payload's
        // value, while its bleedDuration replaces it.
        ActionRuntimeCommand bleed = attachedPayload(commands, command.componentId, "bleed");
        if (bleed != null) {
            entity.bleedDamage = context.scaledDotDamage(context.damage() * doubleParam(bleed, "damage", 0.0));
            entity.bleedDuration = intParam(
                    bleed,
                    "duration",
                    entity.statusDuration > 0 ? entity.statusDuration : 120
            );
        }
        if (command.parameters().containsKey("bleedDamage")) {
            entity.bleedDamage = Math.max(
                    entity.bleedDamage,
                    context.scaledDotDamage(context.damage() * doubleParam(command, "bleedDamage", 0.0))
            );
            entity.bleedDuration = intParam(
                    command,
                    "bleedDuration",
                    entity.statusDuration > 0 ? entity.statusDuration : 120
            );
        }
        ActionRuntimeCommand stackDetonation = attachedPayload(commands, command.componentId,
                "stackDetonate");
        if (stackDetonation != null) {
            // Damage per stack falls back to the payload's plain damage key; detonation consumes
            // the status unless consumeStatus is false.
            entity.stackDetonateStatus = stackDetonation.parameters().getOrDefault("status", "");
            entity.stackDetonateDamageScale = doubleParam(stackDetonation, "damagePerStack",
                    doubleParam(stackDetonation, "damage", 0.0));
            entity.stackDetonateHealingFraction = doubleParam(stackDetonation, "healingFraction", 0.0);
            entity.stackDetonateResourcePerStack = doubleParam(stackDetonation, "resourcePerStack", 0.0);
            entity.stackDetonateConsumesStatus = booleanParam(stackDetonation, "consumeStatus", true);
        }
        if (hasAttachedPayload(commands, command.componentId, "stun")
                || glyphSemanticsContain(command, "status.apply=stun")
                || booleanParam(command, "appliesStun", false)) {
            entity.appliesStun = true;
            entity.stunDuration = attachedIntParam(
                    commands,
                    command.componentId,
                    "stun",
                    "duration",
                    intParam(command, "stunDuration", 0)
            );
        }
        // Knockback is the larger of the damage payload's value and the command's own, each
        // defaulting to defaultKnockback.
        entity.knockbackStrength = Math.max(
                attachedDoubleParam(commands, command.componentId, "damage", "knockback", defaultKnockback(command)),
                doubleParam(command, "knockback", defaultKnockback(command))
        );
        // Every output setting of the projectile transform defaults to 0 or empty, except
        // outputCount (at least 1) and outputTarget ("source").
        ActionRuntimeCommand projectileTransform = attachedPayload(commands, command.componentId,
                "projectileTransform");
        if (projectileTransform != null) {
            entity.transformsPlayerProjectiles = true;
            entity.transformMaxInputs = intParam(projectileTransform, "maxInputs", 0);
            entity.transformVisualLimit = intParam(projectileTransform, "visualLimit", 0);
            entity.transformSoundCooldown = intParam(projectileTransform, "soundCooldown", 0);
            entity.transformSparkCount = intParam(projectileTransform, "sparkCount", 0);
            entity.transformSparkSpread = doubleParam(projectileTransform, "sparkSpread", 0.0);
            entity.transformedProjectileDamageBaseMultiplier =
                    doubleParam(projectileTransform, "outputDamageBaseMultiplier", 0.0);
            entity.transformedProjectileDamagePerInput =
                    doubleParam(projectileTransform, "outputDamagePerInput", 0.0);
            entity.transformedProjectileSpeed =
                    doubleParam(projectileTransform, "outputSpeed", 0.0);
            entity.transformedProjectileRadius =
                    intParam(projectileTransform, "outputRadius", 0);
            entity.transformedProjectileDuration =
                    intParam(projectileTransform, "outputDuration", 0);
            entity.transformedProjectileSpawnOffset =
                    doubleParam(projectileTransform, "outputSpawnOffset", 0.0);
            entity.transformedProjectileTarget =
                    projectileTransform.parameters().getOrDefault("outputTarget", "source");
            entity.transformedProjectileCount =
                    Math.max(1, intParam(projectileTransform, "outputCount", 1));
            entity.transformedProjectileSpread =
                    doubleParam(projectileTransform, "outputSpread", 0.0);
            entity.transformExcludedVisualRole = projectileTransform.parameters()
                    .getOrDefault("excludeVisual", "");
        }
        // Assimilated statuses default to "viral,slow,sunder,mark"; growth defaults to 16 per
        // status up to 64, both floored at 0.
        ActionRuntimeCommand statusAssimilation = attachedPayload(commands, command.componentId,
                "statusAssimilator");
        if (statusAssimilation != null) {
            entity.statusAssimilator = true;
            entity.assimilatedStatusTypes = statusAssimilation.parameters()
                    .getOrDefault("statuses", "viral,slow,sunder,mark");
            entity.assimilateGrowthPerStatus =
                    Math.max(0, intParam(statusAssimilation, "growthPerStatus", 16));
            entity.assimilateMaxGrowth =
                    Math.max(0, intParam(statusAssimilation, "maxGrowth", 64));
            entity.assimilateStatusDuration =
                    Math.max(1, intParam(statusAssimilation, "statusDuration", 150));
        }
        // The tether can also be switched on by the command itself, which then supplies the tether
        // parameters.
        ActionRuntimeCommand displacementTether = attachedPayload(commands, command.componentId,
                "displacementTether");
        if (displacementTether == null
                && booleanParam(command, "displacementTether", false)) {
            displacementTether = command;
        }
        if (displacementTether != null) {
            entity.displacementTether = true;
            // Tether radius is at least the entity radius and targets are limited to 1..6; the
            // position arrays have one slot more than the target array.
            entity.tetherRadius = Math.max(entity.radius,
                    doubleParam(displacementTether, "tetherRadius", 132.0));
            entity.tetherMaxTargets = Math.max(1, Math.min(6,
                    intParam(displacementTether, "tetherMaxTargets", 3)));
            entity.tetherReturnForce = Math.max(0.0,
                    doubleParam(displacementTether, "tetherReturnForce", 7.5));
            entity.tetherDamage = Math.max(0.0, context.damage() *
                    doubleParam(displacementTether, "tetherDamage", 0.18));
            entity.tetherBossDamage = Math.max(0.0, context.damage() *
                    doubleParam(displacementTether, "tetherBossDamage", 0.12));
            entity.tetherSnapCooldown = Math.max(1,
                    intParam(displacementTether, "tetherSnapCooldown", 24));
            entity.tetherTargets = new Enemy[entity.tetherMaxTargets];
            entity.tetherTargetX = new double[entity.tetherMaxTargets + 1];
            entity.tetherTargetY = new double[entity.tetherMaxTargets + 1];
        }
        ActionRuntimeCommand projectileModifier = attachedPayload(commands, command.componentId,
                "projectileModifier");
        if (projectileModifier != null) {
            entity.modifiesFriendlyProjectiles = true;
            entity.projectileModifierMaxInputs =
                    Math.max(1, intParam(projectileModifier, "maxInputs", 8));
            entity.projectileModifierDamageMultiplier =
                    Math.max(0.0, doubleParam(projectileModifier, "damageMultiplier", 1.0));
            entity.projectileModifierSpeedMultiplier =
                    Math.max(0.0, doubleParam(projectileModifier, "speedMultiplier", 1.0));
            entity.projectileModifierHostSpeedMultiplier =
                    Math.max(0.0, doubleParam(projectileModifier, "hostSpeedMultiplier", 1.0));
            entity.projectileModifierHostMaxSpeed =
                    Math.max(0.0, doubleParam(projectileModifier, "hostMaxSpeed", 0.0));
            entity.projectileModifierIncludedVisualRole =
                    projectileModifier.parameters().getOrDefault("includeVisual", "");
            entity.projectileModifierPierceBonus =
                    Math.max(0, intParam(projectileModifier, "pierceBonus", 0));
            entity.projectileModifierAlignsToHost =
                    "host".equals(projectileModifier.parameters().getOrDefault("align", ""));
            entity.projectileModifierInheritsPayloads =
                    booleanParam(projectileModifier, "inheritHostPayloads", false);
        }
        ActionRuntimeCommand kineticBody = attachedPayload(commands, command.componentId,
                "kineticBody");
        // Kinetic bodies start with rotation at the angle of the entity's dx/dy and velocity along
        // it at initialSpeed. Scales are bounded: collisionScale 0.35..1.5, friction, restitution
        // and angular damping 0..1, mass at least 0.1. bodyCollisions defaults to the solid flag.
        if (kineticBody != null) {
            entity.kineticBody = true;
            entity.kineticMass = Math.max(0.1, doubleParam(kineticBody, "mass", 1.0));
            entity.kineticCollisionScale = Math.max(0.35,
                    Math.min(1.5, doubleParam(kineticBody, "collisionScale", 1.0)));
            entity.kineticFriction = Math.max(0.0,
                    Math.min(1.0, doubleParam(kineticBody, "friction", 0.90)));
            entity.kineticPushTransfer = Math.max(0.0,
                    doubleParam(kineticBody, "pushTransfer", 1.0));
            entity.kineticCollisionDamage = Math.max(0.0, context.damage() *
                    doubleParam(kineticBody, "collisionDamage", 0.0));
            entity.kineticCrushDamage = Math.max(0.0, context.damage() *
                    doubleParam(kineticBody, "crushDamage", 0.0));
            entity.kineticBossDamageScale = Math.max(0.0,
                    doubleParam(kineticBody, "bossDamageScale", 0.0));
            entity.kineticNearbyBodyDamageScale = Math.max(0.0,
                    doubleParam(kineticBody, "nearbyBodyDamageScale", 0.0));
            entity.kineticNearbyBodyRadius = Math.max(0.0,
                    doubleParam(kineticBody, "nearbyBodyRadius", entity.radius * 2.0));
            entity.kineticNearbyBodyCap = Math.max(0,
                    intParam(kineticBody, "nearbyBodyCap", 0));
            entity.kineticPushesBodies = booleanParam(kineticBody, "pushesBodies", false);
            entity.kineticBodyScopeOtherActions = "otherActions".equals(
                    kineticBody.parameters().getOrDefault("bodyScope", "all"));
            entity.solidBody = booleanParam(kineticBody, "solid", false);
            entity.kineticCollidesWithBodies = booleanParam(
                    kineticBody, "bodyCollisions", entity.solidBody);
            entity.kineticBodyRestitution = Math.max(0.0,
                    Math.min(1.0, doubleParam(kineticBody, "restitution", 0.55)));
            entity.kineticRotation = Math.atan2(entity.dy, entity.dx);
            entity.kineticAngularResponse = Math.max(0.0,
                    doubleParam(kineticBody, "angularResponse", 1.0));
            entity.kineticAngularDamping = Math.max(0.0,
                    Math.min(1.0, doubleParam(kineticBody, "angularDamping", 0.93)));
            entity.kineticMaxAngularSpeed = Math.max(0.0,
                    doubleParam(kineticBody, "maxAngularSpeed", 0.10));
            entity.kineticSharedCollisionCooldown = booleanParam(
                    kineticBody, "sharedCollisionCooldown", false);
            entity.kineticCollisionCooldown = Math.max(1,
                    intParam(kineticBody, "collisionCooldown", 12));
            double initialSpeed = Math.max(0.0,
                    doubleParam(kineticBody, "initialSpeed", 0.0));
            entity.kineticVelocityX = entity.dx * initialSpeed;
            entity.kineticVelocityY = entity.dy * initialSpeed;
        }
        ActionRuntimeCommand geometryReactor = attachedPayload(commands, command.componentId,
                "geometryReactor");
        // Reactor toggles default to off; the reaction radius is at least the entity radius,
        // cooldown and durations are at least 1 frame, and the damages are multiples of context
        // damage.
        if (geometryReactor != null) {
            entity.geometryReactor = true;
            entity.geometryExplodesOnSunder = booleanParam(geometryReactor, "explodeOnSunder", false);
            entity.geometryControlsOnSlow = booleanParam(geometryReactor, "controlOnSlow", false);
            entity.geometryControlsOnStun = booleanParam(geometryReactor, "controlOnStun", false);
            entity.geometryPulsesOnViral = booleanParam(geometryReactor, "pulseOnViral", false);
            entity.geometryMovesOnKnockback = booleanParam(geometryReactor, "moveOnKnockback", false);
            entity.geometryReactionRadius = Math.max(entity.radius,
                    intParam(geometryReactor, "radius", entity.radius));
            entity.geometryReactionCooldown = Math.max(1,
                    intParam(geometryReactor, "cooldown", 24));
            entity.geometrySlowDuration = Math.max(1,
                    intParam(geometryReactor, "slowDuration", 90));
            entity.geometryStunDuration = Math.max(1,
                    intParam(geometryReactor, "stunDuration", 24));
            entity.geometryViralStacks = Math.max(1,
                    intParam(geometryReactor, "viralStacks", 1));
            entity.geometryViralDuration = Math.max(1,
                    intParam(geometryReactor, "viralDuration", 120));
            entity.geometryExplosionDamage = Math.max(0.0, context.damage() *
                    doubleParam(geometryReactor, "explosionDamage", 0.0));
            entity.geometryControlDamage = Math.max(0.0, context.damage() *
                    doubleParam(geometryReactor, "controlDamage", 0.0));
            entity.geometryControlBossDamage = Math.max(0.0, context.damage() *
                    doubleParam(geometryReactor, "controlBossDamage", 0.0));
            entity.geometryViralDamage = Math.max(0.0, context.damage() *
                    doubleParam(geometryReactor, "viralDamage", 0.0));
            // removeOnSunder defaults to the current removeOnShatter; applyShatterParameters runs
            // afterwards and sets removeOnShatter again when a shatter trigger exists.
            entity.removeOnShatter = booleanParam(
                    geometryReactor, "removeOnSunder", entity.removeOnShatter);
        }
        ActionRuntimeCommand spatialLink = attachedPayload(commands, command.componentId,
                "spatialLink");
        // Transit cooldown is at least 1 frame; outputRotation defaults to 0.
        if (spatialLink != null) {
            entity.spatialLink = true;
            entity.spatialLinkRotation = doubleParam(spatialLink, "outputRotation", 0.0);
            entity.spatialTransitCooldown =
                    Math.max(1, intParam(spatialLink, "transitCooldown", 8));
        }
        // The command itself acts as the host when mobileMinion is true; otherwise an attached
        // mobileHost payload does.
        ActionRuntimeCommand mobileHost = booleanParam(command, "mobileMinion", false)
                ? command
                : attachedPayload(commands, command.componentId,
                "mobileHost");
        if (mobileHost != null) {
            entity.mobilePayloadHost = true;
            entity.hostMoveSpeed = Math.max(0.0, doubleParam(mobileHost, "moveSpeed", 0.0));
            entity.hostLeash = Math.max(0.0, doubleParam(mobileHost, "leash", 0.0));
            entity.hostEmitEvery = Math.max(1, intParam(mobileHost, "emitEvery", 60));
            entity.hostEmitRadius = Math.max(1, intParam(mobileHost, "emitRadius", entity.radius));
            entity.hostEmitDuration = Math.max(1, intParam(mobileHost, "emitDuration", 120));
            entity.hostEmitTick = Math.max(1, intParam(mobileHost, "emitTick", 24));
            // This overwrites the destructibleSummon value from the companion block above; minion
            // status defaults to destructibility.
            entity.destructibleSummon = booleanParam(mobileHost, "destructible", false);
            entity.semanticMinion =
                    booleanParam(mobileHost, "minion", entity.destructibleSummon);
            entity.minionLabel = mobileHost.parameters().getOrDefault("minionLabel", "Minion");
            entity.minionCap = Math.max(0, intParam(mobileHost, "minionCap", 0));
            entity.summonMaxShape = Math.max(1.0, doubleParam(mobileHost, "summonShape", 100.0));
            entity.summonShape = entity.summonMaxShape;
            // Adaptation state is initialised only after every host field above is set.
            ADAPTATIONS.initialize(entity);
        }
        ActionRuntimeCommand statusNetwork = attachedPayload(commands, command.componentId,
                "statusNetwork");
        // The link range defaults to the entity radius and at most 12 members are allowed by
        // default.
        if (statusNetwork != null) {
            entity.statusNetwork = true;
            entity.networkMemberStatus =
                    statusNetwork.parameters().getOrDefault("memberStatus", "");
            entity.networkMaxMembers =
                    Math.max(1, intParam(statusNetwork, "maxMembers", 12));
            entity.networkLinkRange =
                    Math.max(0.0, doubleParam(statusNetwork, "linkRange", entity.radius));
            entity.networkBossProxyEvery =
                    Math.max(1, intParam(statusNetwork, "bossProxyEvery", 90));
        }
        ActionRuntimeCommand targetGraph = attachedPayload(commands, command.componentId,
                "targetGraph");
        if (targetGraph != null) {
            entity.targetGraph = true;
            entity.graphMemberStatus = targetGraph.parameters().getOrDefault("memberStatus", "");
            entity.graphMaxVertices = Math.max(1, intParam(targetGraph, "maxVertices", 8));
            // Base vertices are clamped into 0..maxVertices, and both vertex arrays are sized to
            // the maximum.
            entity.graphBaseVertices = Math.max(0,
                    Math.min(entity.graphMaxVertices,
                            intParam(targetGraph, "baseVertices", 0)));
            entity.graphEdgeWidth = Math.max(1.0, doubleParam(targetGraph, "edgeWidth", 18.0));
            entity.graphRouteRange = Math.max(0.0,
                    doubleParam(targetGraph, "routeRange", entity.radius));
            entity.graphRouteDamageMultiplier = Math.max(0.0,
                    doubleParam(targetGraph, "routeDamageMultiplier", 1.0));
            entity.graphBossProxy = booleanParam(targetGraph, "bossProxy", false);
            entity.graphIncludesUnstatused = booleanParam(targetGraph, "includeUnstatused", false);
            entity.graphPrioritizesStatus = booleanParam(targetGraph, "prioritizeStatus", false);
            entity.graphStatusChainBonus =
                    Math.max(0, intParam(targetGraph, "statusChainBonus", 0));
            entity.graphPulseEvery = Math.max(0, intParam(targetGraph, "pulseEvery", 0));
            entity.graphPulseDamage = Math.max(0.0, context.scaledDotDamage(
                    context.damage() * doubleParam(targetGraph, "pulseDamage", 0.0)));
            entity.graphStatusDamageMultiplier = Math.max(0.0,
                    doubleParam(targetGraph, "statusDamageMultiplier", 1.0));
            entity.graphConsumeStatusFrames =
                    Math.max(0, intParam(targetGraph, "consumeStatusFrames", 0));
            entity.graphVertexX = new double[entity.graphMaxVertices];
            entity.graphVertexY = new double[entity.graphMaxVertices];
        }
        ActionRuntimeCommand targetTurret = attachedPayload(commands, command.componentId,
                "targetTurret");
        if (targetTurret != null) {
            entity.targetTurret = true;
            entity.targetTurretRange =
                    Math.max(1.0, doubleParam(targetTurret, "range", entity.radius));
            entity.targetTurretMaxTargets =
                    Math.max(1, intParam(targetTurret, "maxTargets", 2));
            entity.targetTurretDamage = Math.max(0.0, context.scaledDotDamage(
                    context.damage() * doubleParam(targetTurret, "damage", 0.0)));
            entity.targetTurretProjectilePayloadId =
                    targetTurret.parameters().getOrDefault("projectilePayloadId", "").trim();
            // A snapshot of the whole command list is kept only when a projectile payload is
            // named; createTurretProjectiles later replays it.
            if (!entity.targetTurretProjectilePayloadId.isBlank()) {
                entity.targetTurretProjectileCommands = List.copyOf(commands);
            }
            entity.targetTurretPriorityStatuses =
                    targetTurret.parameters().getOrDefault("priorityStatuses", "");
            entity.targetTurretStatusDamageMultiplier = Math.max(0.0,
                    doubleParam(targetTurret, "statusDamageMultiplier", 1.0));
            entity.targetTurretBossProxy =
                    booleanParam(targetTurret, "bossProxy", false);
            entity.targetTurretX = new double[entity.targetTurretMaxTargets];
            entity.targetTurretY = new double[entity.targetTurretMaxTargets];
            entity.turretNetworkId =
                    targetTurret.parameters().getOrDefault("networkId", "").trim();
            entity.turretNetworkMaxActive =
                    Math.max(0, intParam(targetTurret, "networkMaxActive", 0));
            entity.turretNetworkLinkRange =
                    Math.max(0.0, doubleParam(targetTurret, "networkLinkRange", 0.0));
            entity.turretNetworkDamagePerLink =
                    Math.max(0.0, doubleParam(targetTurret, "networkDamagePerLink", 0.0));
            entity.turretNetworkField = booleanParam(targetTurret, "networkField", false);
            // Network position arrays exist only with both a network id and a positive active cap.
            if (!entity.turretNetworkId.isBlank() && entity.turretNetworkMaxActive > 0) {
                entity.turretNetworkX = new double[entity.turretNetworkMaxActive];
                entity.turretNetworkY = new double[entity.turretNetworkMaxActive];
            }
        }
        ActionRuntimeCommand allyHeal = attachedPayload(commands, command.componentId,
                "allyHeal");
        if (allyHeal != null) {
            entity.allyHealPercent = doubleParam(allyHeal, "healPercent",
                    doubleParam(allyHeal, "heal", 0.0));
            // allyHeal and allyAdvance share the query bonus and feedback frames, each keeping the
            // larger value.
            entity.allyQueryRadiusBonus = Math.max(entity.allyQueryRadiusBonus,
                    doubleParam(allyHeal, "queryRadiusBonus", 0.0));
            entity.allyHealFeedbackCadence = intParam(
                    allyHeal,
                    "feedbackCadence",
                    intParam(allyHeal, "hurtCadence", 0)
            );
            entity.allyFeedbackFrames = Math.max(entity.allyFeedbackFrames,
                    intParam(allyHeal, "feedbackFrames",
                            intParam(allyHeal, "hurtTimer", 0)));
        }
        ActionRuntimeCommand allyAdvance = attachedPayload(commands, command.componentId,
                "allyAdvance");
        if (allyAdvance != null) {
            entity.allyAdvanceSpeed = doubleParam(allyAdvance, "speed",
                    doubleParam(allyAdvance, "moveSpeed", 0.0));
            entity.allyQueryRadiusBonus = Math.max(entity.allyQueryRadiusBonus,
                    doubleParam(allyAdvance, "queryRadiusBonus", 0.0));
            entity.allyFeedbackFrames = Math.max(entity.allyFeedbackFrames,
                    intParam(allyAdvance, "feedbackFrames",
                            intParam(allyAdvance, "hurtTimer", 0)));
        }
        // && binds tighter than ||: an entity already marked stays awakenable; otherwise only a
        // non-minion summon that is both a geometry reactor and a kinetic body becomes one.
        entity.awakenableWorldObject = entity.awakenableWorldObject
                || entity.kind == SemanticActionEntity.Kind.SUMMON
                && entity.geometryReactor
                && entity.kineticBody
                && !entity.semanticMinion;
    }

    /**
     * The switch has no default, so it must name every Kind constant; a new Kind needs a case here
     * or the file no longer compiles.
     */
    static double defaultFloorSurfaceDepositFactor(SemanticActionEntity.Kind kind) {
        return switch (kind) {
            case HITBOX -> 0.45;
            case PROJECTILE -> 0.90;
            case FIELD -> 0.65;
            case TRAP -> 0.70;
            case SUMMON -> 0.55;
        };
    }

    /**
     * Arms the entity to fire its shatter payload. With a non-blank shatterTrigger it stores an
     * immutable copy of the command list, the payload id and shatter damage (shatterDamage, then
     * triggerDamage, then 1.0, times context damage). removeOnShatter defaults to true here,
     * overriding a geometry reactor's setting.
     */
    private static void applyShatterParameters(
            SemanticActionEntity entity,
            ActionRuntimeCommand command,
            List<ActionRuntimeCommand> commands,
            Context context
    ) {
        String trigger = command.parameters()
                .getOrDefault("shatterTrigger", "").trim();
        if (trigger.isBlank()) {
            return;
        }
        entity.shatterTrigger = trigger;
        entity.shatterPayloadId = command.parameters()
                .getOrDefault("shatterPayloadId", "").trim();
        entity.shatterCommands = commands == null || commands.isEmpty()
                ? List.of() : List.copyOf(commands);
        entity.shatterDamage = context.damage() * doubleParam(command, "shatterDamage",
                doubleParam(command, "triggerDamage", 1.0));
        entity.removeOnShatter = booleanParam(command, "removeOnShatter", true);
    }

    /**
     * True when any glyph attachment's semantics contains the given "key=value" text.
     */
    private static boolean glyphSemanticsContain(ActionRuntimeCommand command, String semantic) {
        for (ActionGlyphAttachment attachment : command.glyphAttachments()) {
            if (attachment.semantics().contains(semantic)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The standalone check matches component id "guard" exactly, so a repeated "guard#1/2" status
     * does not count through it.
     */
    private static boolean grantsGuard(ActionRuntimeCommand command, List<ActionRuntimeCommand> commands) {
        return booleanParam(command, "grantsGuard", false)
                || hasComponent(commands, ActionRuntimeCommand.Type.APPLY_STATUS, "guard")
                || hasAttachedPayload(commands, command.componentId, "guard");
    }

    private static boolean grantsShield(ActionRuntimeCommand command, List<ActionRuntimeCommand> commands) {
        return booleanParam(command, "grantsDamageShield", false)
                || hasComponent(commands, ActionRuntimeCommand.Type.APPLY_STATE, "shield")
                || hasAttachedPayload(commands, command.componentId, "shield");
    }

    /**
     * The largest of the command's own shieldPercent, an attached shield payload's value and that
     * of the first command anywhere whose base id is "shield".
     */
    private static double shieldPercent(ActionRuntimeCommand command, List<ActionRuntimeCommand> commands) {
        return Math.max(
                doubleParam(command, "shieldPercent", 0.0),
                Math.max(
                        attachedDoubleParam(commands, command.componentId, "shield", "shieldPercent", 0.0),
                        componentDoubleParam(commands, "shield", "shieldPercent", 0.0)
                )
        );
    }

    private static double healPercent(ActionRuntimeCommand command, List<ActionRuntimeCommand> commands) {
        return Math.max(
                doubleParam(command, "healPercent", 0.0),
                attachedDoubleParam(commands, command.componentId, "selfHeal", "heal", 0.0)
        );
    }

    private static double pullStrength(ActionRuntimeCommand command, List<ActionRuntimeCommand> commands) {
        return Math.max(
                doubleParam(command, "pullStrength", 0.0),
                attachedDoubleParam(commands, command.componentId, "pull", "strength", 0.0)
        );
    }

    /**
     * The first command of any type with this base id decides; later commands with the same id are
     * not consulted, even when the first one lacks the key.
     */
    private static double componentDoubleParam(
            List<ActionRuntimeCommand> commands,
            String componentId,
            String key,
            double defaultValue
    ) {
        for (ActionRuntimeCommand command : commands) {
            if (componentId.equals(baseComponentId(command.componentId))) {
                return doubleParam(command, key, defaultValue);
            }
        }
        return defaultValue;
    }

    private static double defaultKnockback(ActionRuntimeCommand command) {
        return 0.0;
    }

    /**
     * Fill and stroke alpha use -1 for unset. Values come from the command, then from the first
     * APPLY_STATE whose "counter" parameter names this component; the lookup is skipped when both
     * are already set.
     */
    private static void applyVisualParameters(
            SemanticActionEntity entity,
            ActionRuntimeCommand command,
            List<ActionRuntimeCommand> commands
    ) {
        entity.fillAlpha = intParam(command, "fillAlpha", intParam(command, "materialFillAlpha", -1));
        entity.strokeAlpha = intParam(command, "strokeAlpha", intParam(command, "materialStrokeAlpha", -1));
        if (entity.fillAlpha >= 0 && entity.strokeAlpha >= 0) {
            return;
        }
        ActionRuntimeCommand source = visualCounterSource(commands, command.componentId);
        if (source == null) {
            return;
        }
        if (entity.fillAlpha < 0) {
            entity.fillAlpha = intParam(source, "fillAlpha", intParam(source, "materialFillAlpha", -1));
        }
        if (entity.strokeAlpha < 0) {
            entity.strokeAlpha = intParam(source, "strokeAlpha", intParam(source, "materialStrokeAlpha", -1));
        }
    }

    /**
     * Blank values count as absent: visualPrimitive, then shape, then the fallback.
     */
    private static String visualPrimitive(ActionRuntimeCommand command, String fallback) {
        String visualPrimitive = command.parameters().get("visualPrimitive");
        if (visualPrimitive != null && !visualPrimitive.isBlank()) {
            return visualPrimitive;
        }
        String shape = command.parameters().get("shape");
        return shape == null || shape.isBlank() ? fallback : shape;
    }

    /**
     * Focused and empowered keys apply only when focusedRadius is on, focused first; with no key
     * the result is 0, meaning no explicit size.
     */
    private static int explicitScaledDimension(ActionRuntimeCommand command, Context context, String key) {
        String focusedKey = key + "Focused";
        String empoweredKey = key + "Empowered";
        if (context.focusedRadius() && command.parameters().containsKey(focusedKey)) {
            return dimensionParam(command, context, focusedKey);
        }
        if (context.focusedRadius() && command.parameters().containsKey(empoweredKey)) {
            return dimensionParam(command, context, empoweredKey);
        }
        if (command.parameters().containsKey(key)) {
            return dimensionParam(command, context, key);
        }
        return 0;
    }

    /**
     * Symbolic values copy a runtime size from the context, clamped at zero and not scaled;
     * numeric values go through scaledArea.
     */
    private static int dimensionParam(ActionRuntimeCommand command, Context context, String key) {
        String value = command.parameters().get(key);
        if ("runtimeWidth".equals(value) || "telegraphWidth".equals(value)) {
            return Math.max(0, context.runtimeWidth());
        }
        if ("runtimeDepth".equals(value) || "runtimeLength".equals(value)
                || "telegraphDepth".equals(value) || "telegraphLength".equals(value)) {
            return Math.max(0, context.runtimeDepth());
        }
        if ("runtimeRadius".equals(value) || "telegraphRadius".equals(value)) {
            return Math.max(0, context.runtimeRadius());
        }
        return context.scaledArea(intParam(command, key, 0));
    }

    /**
     * Base ids on both sides, so a state countering "shard" also serves "shard#2/3".
     */
    private static ActionRuntimeCommand visualCounterSource(List<ActionRuntimeCommand> commands, String componentId) {
        String expected = baseComponentId(componentId);
        for (ActionRuntimeCommand command : commands) {
            if (command.type != ActionRuntimeCommand.Type.APPLY_STATE) {
                continue;
            }
            String counter = baseComponentId(command.parameters().getOrDefault("counter", ""));
            if (expected.equals(counter)) {
                return command;
            }
        }
        return null;
    }

    /**
     * Field x in priority order: on the caster for self-targeted fields, centerDistance (62) ahead
     * for forwardAnchor, the formation slot, a finite target, else spawnOffset ahead. fieldY
     * follows the same order, so the two must be changed together.
     */
    private static double fieldX(ActionRuntimeCommand command, Context context, double offset, int index) {
        if ("self".equals(command.target)) {
            return context.playerX();
        }
        if ("forwardAnchor".equals(command.source)) {
            return context.playerX() + context.aimX() * doubleParam(command, "centerDistance", 62.0);
        }
        if ("front_left_right_back".equals(command.parameters().get("formation"))) {
            double[] position = formationPosition(command, context, index);
            return position[0];
        }
        if (Double.isFinite(context.targetX())) {
            return context.targetX();
        }
        return context.playerX() + context.aimX() * offset;
    }

    /**
     * Hitbox base x: from the pre-move position for "oldPosition", on the target for anchored
     * hitboxes when a target exists, else distance along the aim; hitboxBaseY mirrors it.
     */
    private static double hitboxBaseX(
            ActionRuntimeCommand command,
            Context context,
            double aimX,
            double distance
    ) {
        if ("oldPosition".equals(command.source)) {
            return context.oldPlayerX() + aimX * distance;
        }
        if (command.parameters().containsKey("anchorDistance") && Double.isFinite(context.targetX())) {
            return context.targetX();
        }
        return context.playerX() + aimX * distance;
    }

    private static double hitboxBaseY(
            ActionRuntimeCommand command,
            Context context,
            double aimY,
            double distance
    ) {
        if ("oldPosition".equals(command.source)) {
            return context.oldPlayerY() + aimY * distance;
        }
        if (command.parameters().containsKey("anchorDistance") && Double.isFinite(context.targetY())) {
            return context.targetY();
        }
        return context.playerY() + aimY * distance;
    }

    private static double fieldY(ActionRuntimeCommand command, Context context, double offset, int index) {
        if ("self".equals(command.target)) {
            return context.playerY();
        }
        if ("forwardAnchor".equals(command.source)) {
            return context.playerY() + context.aimY() * doubleParam(command, "centerDistance", 62.0);
        }
        if ("front_left_right_back".equals(command.parameters().get("formation"))) {
            double[] position = formationPosition(command, context, index);
            return position[1];
        }
        if (Double.isFinite(context.targetY())) {
            return context.targetY();
        }
        return context.playerY() + context.aimY() * offset;
    }

    /**
     * Keeps a targeted field within cast range by pulling it straight back toward the caster. With
     * radius 48 and the default 0.75 scale the range is 36, so a target 100 units away lands 36
     * units out on the same line.
     */
    private static double[] clampFieldPlacement(
            ActionRuntimeCommand command,
            Context context,
            double x,
            double y,
            int radius
    ) {
        if (!shouldClampFieldPlacement(command, context)) {
            return new double[] { x, y };
        }
        double dx = x - context.playerX();
        double dy = y - context.playerY();
        double distance = Math.hypot(dx, dy);
        double maxRange = fieldCastRange(command, context, radius);
        // A near-zero distance returns early, which also keeps the division below from dividing by
        // zero.
        if (distance <= maxRange || distance <= 0.0001) {
            return new double[] { x, y };
        }
        double scale = maxRange / distance;
        return new double[] {
                context.playerX() + dx * scale,
                context.playerY() + dy * scale
        };
    }

    /**
     * An explicit castRange is scaled like an area; otherwise the range is a share of the field
     * radius. Both are at least 1.
     */
    private static double fieldCastRange(ActionRuntimeCommand command, Context context, int radius) {
        if (command.parameters().containsKey("castRange")) {
            return Math.max(1.0, context.scaledArea(intParam(command, "castRange", radius)));
        }
        return Math.max(1.0, radius * doubleParam(command, "castRangeScale", 0.75));
    }

    /**
     * Clamping applies only to fields not hostile to the player, unattached, not self-targeted,
     * not forwardAnchor and not in the four-slot formation, and only when at least one target
     * coordinate exists.
     */
    private static boolean shouldClampFieldPlacement(ActionRuntimeCommand command, Context context) {
        if (context.hostileToPlayer()) {
            return false;
        }
        return !isSourceAttached(command)
                && !"self".equals(command.target)
                && !"forwardAnchor".equals(command.source)
                && !"front_left_right_back".equals(command.parameters().get("formation"))
                && (Double.isFinite(context.targetX()) || Double.isFinite(context.targetY()));
    }

    /**
     * A count of 0 or less, from the command or the hook, still builds one entity.
     */
    private static int repeatCount(ActionRuntimeCommand command, Context context) {
        return Math.max(1, context.repeatCount(command, command.count));
    }

    /**
     * Ids already carrying '#' are kept, so an expanded copy is not suffixed twice; otherwise
     * index 1 of 3 for "wisp" becomes "wisp#2/3", the form RepeatAddress parses and
     * baseComponentId strips.
     */
    private static String repeatedComponentId(ActionRuntimeCommand command, int index, int count) {
        if (command.componentId.indexOf('#') >= 0) {
            return command.componentId;
        }
        return count <= 1 ? command.componentId : command.componentId + "#" + (index + 1) + "/" + count;
    }

    // Position of a repeated entity, parsed from a component id suffix of the form "#index/total".
    private static final class RepeatAddress {
        final int index;
        final int total;

        private RepeatAddress(int index, int total) {
            this.index = Math.max(0, index);
            this.total = Math.max(1, total);
        }

        /**
         * Parses "name#2/3" as index 1 of 3. A null id, no suffix or unparsable numbers give the
         * single slot (0 of 1); the constructor also clamps a negative index to 0 and a total
         * below 1 to 1.
         */
        static RepeatAddress from(String componentId) {
            if (componentId == null) {
                return new RepeatAddress(0, 1);
            }
            int hash = componentId.indexOf('#');
            int slash = componentId.indexOf('/', hash + 1);
            if (hash < 0 || slash < 0) {
                return new RepeatAddress(0, 1);
            }
            try {
                int oneBased = Integer.parseInt(componentId.substring(hash + 1, slash).trim());
                int total = Integer.parseInt(componentId.substring(slash + 1).trim());
                return new RepeatAddress(oneBased - 1, total);
            } catch (RuntimeException ignored) {
                return new RepeatAddress(0, 1);
            }
        }
    }

    /**
     * Linear spacing for repeats: startDistance 40 and spacing 30 put index 2 at 100. Without
     * startDistance or a "forward" formation every index gets the default distance.
     */
    private static double repeatedDistance(ActionRuntimeCommand command, int index, double defaultDistance) {
        if (!command.parameters().containsKey("startDistance")
                && !"forward".equals(command.parameters().getOrDefault("formation", ""))) {
            return defaultDistance;
        }
        return doubleParam(command, "startDistance", defaultDistance)
                + index * doubleParam(command, "spacing", 0.0);
    }

    private static double repeatedAimX(ActionRuntimeCommand command, Context context, int index, int count) {
        return Math.cos(repeatedAngle(command, context, index, count));
    }

    private static double repeatedAimY(ActionRuntimeCommand command, Context context, int index, int count) {
        return Math.sin(repeatedAngle(command, context, index, count));
    }

    /**
     * radial spreads copies evenly around a circle starting at -pi/2; inward adds pi, so each
     * faces the opposite way; fan centres the copies on the base angle, so 3 copies with spread
     * 0.2 get offsets -0.2, 0 and 0.2. Any other formation uses the base angle.
     */
    private static double repeatedAngle(ActionRuntimeCommand command, Context context, int index, int count) {
        double base = baseAimAngle(command, context);
        String formation = command.parameters().getOrDefault("formation", "");
        if ("radial".equals(formation)) {
            return -Math.PI / 2.0 + index * Math.PI * 2.0 / Math.max(1, count);
        }
        if ("inward".equals(formation)) {
            return -Math.PI / 2.0 + index * Math.PI * 2.0 / Math.max(1, count) + Math.PI;
        }
        if ("fan".equals(formation)) {
            double spread = context.repeatSpread(command, doubleParam(command, "spread", 0.0));
            return base + (index - (count - 1) / 2.0) * spread;
        }
        return base;
    }

    /**
     * awayFromPlayer aims from the player toward the target point; if the two coincide within
     * 0.001 it falls back to the context aim.
     */
    private static double baseAimAngle(ActionRuntimeCommand command, Context context) {
        if ("awayFromPlayer".equals(command.parameters().getOrDefault("aim", ""))
                && Double.isFinite(context.targetX()) && Double.isFinite(context.targetY())) {
            double dx = context.targetX() - context.playerX();
            double dy = context.targetY() - context.playerY();
            if (Math.hypot(dx, dy) > 0.001) {
                return Math.atan2(dy, dx);
            }
        }
        return Math.atan2(context.aimY(), context.aimX());
    }

    /**
     * fallAngle accepts degrees with a "deg" suffix or bare radians; unparsable text gives -90
     * degrees. fromSiteDirection returns the base angle alone. randomDown fans copies 0.075 rad
     * apart around the centre, so index 4 of 5 gets +0.15. A positive fallAngleJitter adds a fixed
     * per-index offset within plus or minus half the jitter.
     */
    private static double fallAngle(ActionRuntimeCommand command, int index, int count) {
        String configured = command.parameters().getOrDefault("fallAngle", "-90deg").trim();
        double base;
        if (configured.endsWith("deg")) {
            base = Math.toRadians(doubleText(configured.substring(0, configured.length() - 3), -90.0));
        } else {
            base = doubleText(configured, -Math.PI / 2.0);
        }
        if ("fromSiteDirection".equals(command.parameters().getOrDefault("fallVector", ""))) {
            return base;
        }
        // getOrDefault supplies "randomDown" when fallVector is absent, so the spread is on unless
        // another vector is named.
        if ("randomDown".equals(command.parameters().getOrDefault("fallVector", "randomDown"))) {
            base += (index - (count - 1) / 2.0) * 0.075;
        }
        double jitter = doubleParam(command, "fallAngleJitter", 0.0);
        if (jitter <= 0.0) {
            return base;
        }
        // Salt 11 makes the jitter a fixed function of the index, so a group always falls in the
        // same pattern.
        double unit = deterministicUnit(index, 11);
        return base + (unit - 0.5) * jitter;
    }

    /**
     * Applies formation offsets to a base x; repeatedY mirrors it. The sourceTarget, ring and site
     * cases ignore baseX and compute their own position.
     */
    private static double repeatedX(double baseX, ActionRuntimeCommand command, Context context, int index, int count) {
        String formation = command.parameters().getOrDefault("formation", "");
        if ("sourceTarget".equals(formation)) {
            return sourceTargetPosition(command, context, index, count)[0];
        }
        // parallel offsets copies sideways along (-aimY, aimX): 3 copies with spacing 20 sit at
        // -20, 0 and +20.
        if ("parallel".equals(formation)) {
            double offset = (index - (count - 1) / 2.0) * doubleParam(command, "spacing", 0.0);
            return baseX + (-context.aimY()) * offset;
        }
        // Any anchorDistance key turns the copies into an evenly spaced ring around the target or
        // caster, with radius from anchorDistance(Focused), then spawnOffset, then 18.
        boolean stableAnchorFan = "radial".equals(formation)
                || "inward".equals(formation)
                || command.parameters().containsKey("anchorDistance");
        if (stableAnchorFan) {
            double[] center = repeatedCenter(command, context);
            double angle = -Math.PI / 2.0 + index * Math.PI * 2.0 / Math.max(1, count);
            String distanceKey = context.focusedRadius() ? "anchorDistanceFocused" : "anchorDistance";
            double anchorDistance = doubleParam(command, distanceKey, doubleParam(command, "spawnOffset", 18.0));
            return center[0] + Math.cos(angle) * anchorDistance;
        }
        if (command.parameters().containsKey("siteSet") || command.parameters().containsKey("siteRef")) {
            return scatterPosition(command, context, index, count)[0];
        }
        return baseX;
    }

    private static double repeatedY(double baseY, ActionRuntimeCommand command, Context context, int index, int count) {
        String formation = command.parameters().getOrDefault("formation", "");
        if ("sourceTarget".equals(formation)) {
            return sourceTargetPosition(command, context, index, count)[1];
        }
        if ("parallel".equals(formation)) {
            double offset = (index - (count - 1) / 2.0) * doubleParam(command, "spacing", 0.0);
            return baseY + context.aimX() * offset;
        }
        boolean stableAnchorFan = "radial".equals(formation)
                || "inward".equals(formation)
                || command.parameters().containsKey("anchorDistance");
        if (stableAnchorFan) {
            double[] center = repeatedCenter(command, context);
            double angle = -Math.PI / 2.0 + index * Math.PI * 2.0 / Math.max(1, count);
            String distanceKey = context.focusedRadius() ? "anchorDistanceFocused" : "anchorDistance";
            double anchorDistance = doubleParam(command, distanceKey, doubleParam(command, "spawnOffset", 18.0));
            return center[1] + Math.sin(angle) * anchorDistance;
        }
        if (command.parameters().containsKey("siteSet") || command.parameters().containsKey("siteRef")) {
            return scatterPosition(command, context, index, count)[1];
        }
        return baseY;
    }

    private static boolean containsToken(String csv, String token) {
        if (csv == null || token == null) {
            return false;
        }
        for (String part : csv.split(",")) {
            if (token.equals(part.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Spaces copies evenly on the line from a start point ahead of the caster to the target, or to
     * spacing (180) beyond the start when there is no target. t = index / (count - 1), so 3 copies
     * get 0, 0.5 and 1, and a single copy sits at the start.
     */
    private static double[] sourceTargetPosition(ActionRuntimeCommand command, Context context, int index, int count) {
        double startDistance = doubleParam(command, "startDistance", doubleParam(command, "spawnOffset", 0.0));
        double startX = context.playerX() + context.aimX() * startDistance;
        double startY = context.playerY() + context.aimY() * startDistance;
        double spacing = doubleParam(command, "spacing", 180.0);
        double endX = Double.isFinite(context.targetX()) ? context.targetX() : startX + context.aimX() * spacing;
        double endY = Double.isFinite(context.targetY()) ? context.targetY() : startY + context.aimY() * spacing;
        double t = count <= 1 ? 0.0 : index / (double) (count - 1);
        return new double[] { startX + (endX - startX) * t, startY + (endY - startY) * t };
    }

    /**
     * Placement for summons and traps, first match wins: the four-slot formation, fan scatter,
     * site scatter, the target point (when sourced from the target with no formation or anchor),
     * else centerDistance or spawnOffset ahead of the caster with formation offsets.
     */
    private static double[] summonPosition(
            ActionRuntimeCommand command,
            Context context,
            int index,
            int count
    ) {
        if ("front_left_right_back".equals(command.parameters().get("formation"))) {
            return formationPosition(command, context, index);
        }
        if ("fanScatter".equals(command.parameters().get("formation"))) {
            return fanScatterPosition(command, context, index, count);
        }
        if (command.parameters().containsKey("siteSet") || command.parameters().containsKey("siteRef")) {
            return scatterPosition(command, context, index, count);
        }
        if ("target".equals(command.source)
                && command.parameters().getOrDefault("formation", "").isBlank()
                && !command.parameters().containsKey("anchorDistance")) {
            return repeatedCenter(command, context);
        }
        double distance = doubleParam(command, "centerDistance", doubleParam(command, "spawnOffset", 0.0));
        double baseX = context.playerX() + context.aimX() * distance;
        double baseY = context.playerY() + context.aimY() * distance;
        return new double[] {
                repeatedX(baseX, command, context, index, count),
                repeatedY(baseY, command, context, index, count)
        };
    }

    /**
     * The target point, or the caster when there is none, pulled back to the scaled castRange when
     * that parameter exists.
     */
    private static double[] repeatedCenter(ActionRuntimeCommand command, Context context) {
        double targetX = Double.isFinite(context.targetX()) ? context.targetX() : context.playerX();
        double targetY = Double.isFinite(context.targetY()) ? context.targetY() : context.playerY();
        if (!command.parameters().containsKey("castRange")) {
            return new double[] { targetX, targetY };
        }
        double dx = targetX - context.playerX();
        double dy = targetY - context.playerY();
        double distance = Math.hypot(dx, dy);
        double maxRange = Math.max(1.0, context.scaledArea(intParam(command, "castRange", 1)));
        if (distance <= maxRange || distance <= 0.0001) {
            return new double[] { targetX, targetY };
        }
        double scale = maxRange / distance;
        return new double[] {
                context.playerX() + dx * scale,
                context.playerY() + dy * scale
        };
    }

    /**
     * Casts copies out in a fan from the caster (source "caster" or "self") or from the target.
     * Angle = aim + angleOffset + (index - middle) x spread + jitter; distance = distanceMin (or
     * minDistance, default 80) + distanceOffset + a fraction of distanceRandom. Different salts
     * keep distance and jitter apart: index 0 gets distance fraction 17/99 and jitter fraction
     * 41/99.
     */
    private static double[] fanScatterPosition(
            ActionRuntimeCommand command,
            Context context,
            int index,
            int count
    ) {
        boolean source = "caster".equals(command.source) || "self".equals(command.source);
        double originX = source
                ? context.playerX()
                : Double.isFinite(context.targetX()) ? context.targetX() : context.playerX();
        double originY = source
                ? context.playerY()
                : Double.isFinite(context.targetY()) ? context.targetY() : context.playerY();
        double baseAngle = Math.atan2(context.aimY(), context.aimX());
        double spread = doubleParam(command, "spread", 0.0);
        double angleJitter = doubleParam(command, "angleJitter", 0.0);
        double distanceMin = doubleParam(command, "distanceMin", doubleParam(command, "minDistance", 80.0));
        double distanceRandom = Math.max(0.0, doubleParam(command, "distanceRandom", 0.0));
        double distanceUnit = deterministicUnit(index, 17);
        double jitterUnit = deterministicUnit(index, 41);
        double centeredJitter = (jitterUnit - 0.5) * angleJitter;
        double offsetCentre = (count - 1) / 2.0;
        double angle = baseAngle
                + doubleParam(command, "angleOffset", 0.0)
                + (index - offsetCentre) * spread
                + centeredJitter;
        double distance = distanceMin
                + doubleParam(command, "distanceOffset", 0.0)
                + distanceUnit * distanceRandom;
        return new double[] {
                originX + Math.cos(angle) * distance,
                originY + Math.sin(angle) * distance
        };
    }

    // Repeatable pseudo-random value in [0, 1] derived from the repeat index.
    private static double deterministicUnit(int index, int salt) {
        // floorMod keeps the numerator in 0..99 even for negative sums; index 2 with salt 11 gives
        // 85 / 99, about 0.86.
        return Math.floorMod(index * 37 + salt, 100) / 99.0;
    }

    /**
     * Four fixed slots relative to the caster: index 0 forwardOffset (66) ahead; 1 and 2
     * sideBackOffset (26) behind and sideOffset (66) to either side along (-aimY, aimX); 3
     * backOffset (98) behind. Indexes above 3 fall to the forward slot.
     */
    private static double[] formationPosition(ActionRuntimeCommand command, Context context, int index) {
        double forward = doubleParam(command, "forwardOffset", 66.0);
        double side = doubleParam(command, "sideOffset", 66.0);
        double sideBack = doubleParam(command, "sideBackOffset", 26.0);
        double back = doubleParam(command, "backOffset", 98.0);
        double perpX = -context.aimY();
        double perpY = context.aimX();
        return switch (index) {
            case 1 -> new double[] {
                    context.playerX() - context.aimX() * sideBack + perpX * side,
                    context.playerY() - context.aimY() * sideBack + perpY * side
            };
            case 2 -> new double[] {
                    context.playerX() - context.aimX() * sideBack - perpX * side,
                    context.playerY() - context.aimY() * sideBack - perpY * side
            };
            case 3 -> new double[] {
                    context.playerX() - context.aimX() * back,
                    context.playerY() - context.aimY() * back
            };
            default -> new double[] {
                    context.playerX() + context.aimX() * forward,
                    context.playerY() + context.aimY() * forward
            };
        };
    }

    /**
     * Index 0 sits on the centre (target or caster). Later copies go at angle index x 2pi/count +
     * index x angleJitter and a distance between minDistance and about the site radius. With
     * radius 118 and minDistance 28 the band is 91 wide: index 1 lands at 28 + 37 = 65 and index 3
     * at 28 + (111 mod 91) = 48.
     */
    private static double[] scatterPosition(ActionRuntimeCommand command, Context context, int index, int count) {
        double centerX = Double.isFinite(context.targetX()) ? context.targetX() : context.playerX();
        double centerY = Double.isFinite(context.targetY()) ? context.targetY() : context.playerY();
        if (index == 0) {
            return new double[] { centerX, centerY };
        }
        double radius = doubleParam(command, "siteRadius", doubleParam(command, "radius", 118.0));
        double minDistance = Math.min(radius, doubleParam(command, "minDistance", 28.0));
        double jitter = doubleParam(command, "angleJitter", 0.31);
        double angle = index * Math.PI * 2.0 / Math.max(1, count) + index * jitter;
        double distance = minDistance + Math.floorMod(index * 37, Math.max(1, (int) Math.round(radius - minDistance + 1.0)));
        return new double[] {
                centerX + Math.cos(angle) * distance,
                centerY + Math.sin(angle) * distance
        };
    }

    /**
     * Attachment reads "attachment", then "anchor"; "source" or "caster" attaches, as does any
     * self-targeted command.
     */
    private static boolean isSourceAttached(ActionRuntimeCommand command) {
        String attachment = command.parameters().getOrDefault("attachment", command.parameters().getOrDefault("anchor", ""));
        return "source".equals(attachment) || "caster".equals(attachment) || "self".equals(command.target);
    }

    private static boolean hasComponent(
            List<ActionRuntimeCommand> commands,
            ActionRuntimeCommand.Type type,
            String componentId
    ) {
        for (ActionRuntimeCommand command : commands) {
            if (command.type == type && componentId.equals(command.componentId)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasAttachedPayload(
            List<ActionRuntimeCommand> commands,
            String componentId,
            String payloadId
    ) {
        return attachedPayload(commands, componentId, payloadId) != null;
    }

    /**
     * The first ATTACH_PAYLOAD whose base id equals payloadId and that points at the component;
     * later duplicates are ignored.
     */
    private static ActionRuntimeCommand attachedPayload(
            List<ActionRuntimeCommand> commands,
            String componentId,
            String payloadId
    ) {
        for (ActionRuntimeCommand command : commands) {
            if (command.type != ActionRuntimeCommand.Type.ATTACH_PAYLOAD) {
                continue;
            }
            if (!payloadId.equals(baseComponentId(command.componentId))) {
                continue;
            }
            if (payloadTargets(command, componentId)) {
                return command;
            }
        }
        return null;
    }

    /**
     * Prefers a payload aimed at the component, then any command of standaloneType with that base
     * id, whatever it points at.
     */
    private static ActionRuntimeCommand attachedOrStandalonePayload(
            List<ActionRuntimeCommand> commands,
            String componentId,
            ActionRuntimeCommand.Type standaloneType,
            String payloadId) {
        ActionRuntimeCommand attached = attachedPayload(
                commands, componentId, payloadId);
        if (attached != null) {
            return attached;
        }
        for (ActionRuntimeCommand command : commands) {
            if (command.type == standaloneType
                    && payloadId.equals(baseComponentId(command.componentId))) {
                return command;
            }
        }
        return null;
    }

    /**
     * Same lookup as attachedPayload; the default is returned when no payload matches and is also
     * passed on to the parameter read.
     */
    private static int attachedIntParam(
            List<ActionRuntimeCommand> commands,
            String componentId,
            String payloadId,
            String key,
            int defaultValue
    ) {
        for (ActionRuntimeCommand command : commands) {
            if (command.type != ActionRuntimeCommand.Type.ATTACH_PAYLOAD) {
                continue;
            }
            if (!payloadId.equals(baseComponentId(command.componentId))) {
                continue;
            }
            if (payloadTargets(command, componentId)) {
                return intParam(command, key, defaultValue);
            }
        }
        return defaultValue;
    }

    private static double attachedDoubleParam(
            List<ActionRuntimeCommand> commands,
            String componentId,
            String payloadId,
            String key,
            double defaultValue
    ) {
        for (ActionRuntimeCommand command : commands) {
            if (command.type != ActionRuntimeCommand.Type.ATTACH_PAYLOAD) {
                continue;
            }
            if (!payloadId.equals(baseComponentId(command.componentId))) {
                continue;
            }
            if (payloadTargets(command, componentId)) {
                return doubleParam(command, key, defaultValue);
            }
        }
        return defaultValue;
    }

    /**
     * Returns null rather than 0 when no damage payload is aimed at the component, so
     * applyGenericPayloads can tell no override from a zero multiplier. The focused key falls back
     * to damage, then 0.
     */
    private static Double attachedDamageScale(
            List<ActionRuntimeCommand> commands,
            String componentId,
            boolean focusedDamage
    ) {
        for (ActionRuntimeCommand command : commands) {
            if (command.type != ActionRuntimeCommand.Type.ATTACH_PAYLOAD
                    || !payloadTargets(command, componentId)) {
                continue;
            }
            boolean damagePayload = "damage".equals(baseComponentId(command.componentId))
                    || "damage".equals(command.parameters().get("effect"))
                    || command.parameters().containsKey("damage")
                    || command.parameters().containsKey("damageFocused");
            if (damagePayload) {
                return doubleParam(command, focusedDamage ? "damageFocused" : "damage", doubleParam(command, "damage", 0.0));
            }
        }
        return null;
    }

    /**
     * A payload points at a component through triggerFrom or source, exactly or by base id, so a
     * payload aimed at "bolt" also reaches "bolt#2/3" and the reverse.
     */
    private static boolean payloadTargets(ActionRuntimeCommand command, String componentId) {
        return componentId.equals(command.triggerFrom)
                || componentId.equals(command.source)
                || baseComponentId(componentId).equals(baseComponentId(command.triggerFrom))
                || baseComponentId(componentId).equals(baseComponentId(command.source));
    }

    /**
     * Everything before the first '#'; null gives an empty string.
     */
    private static String baseComponentId(String componentId) {
        if (componentId == null) {
            return "";
        }
        int hash = componentId.indexOf('#');
        return hash >= 0 ? componentId.substring(0, hash) : componentId;
    }

    /**
     * Uses the first leech payload in the list, whatever it points at, reading "percent".
     */
    private static double leechPercent(List<ActionRuntimeCommand> commands) {
        for (ActionRuntimeCommand command : commands) {
            if (command.type == ActionRuntimeCommand.Type.ATTACH_PAYLOAD
                    && "leech".equals(baseComponentId(command.componentId))) {
                return doubleParam(command, "percent", 0.0);
            }
        }
        return 0.0;
    }

    /**
     * The parsed or fallback color is passed with the glyph attachments to SemanticGlyphPalette,
     * which returns the final color.
     */
    private static Color color(ActionRuntimeCommand command, Color fallback) {
        return SemanticGlyphPalette.primary(
                colorParam(command, "color", fallback),
                command.glyphAttachments());
    }

    private static Color secondaryColor(ActionRuntimeCommand command, Color fallback) {
        return SemanticGlyphPalette.secondary(
                colorParam(command, "secondaryColor", fallback),
                command.glyphAttachments());
    }

    /**
     * Only "#RRGGBB" text is accepted; anything else, including bad hex digits, gives the
     * fallback.
     */
    private static Color colorParam(ActionRuntimeCommand command, String key, Color fallback) {
        String raw = command.parameters().get(key);
        if (raw == null || !raw.startsWith("#") || raw.length() != 7) {
            return fallback;
        }
        try {
            return new Color(Integer.parseInt(raw.substring(1), 16));
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static int intParam(ActionRuntimeCommand command, String key, int defaultValue) {
        return command.intParameter(key, defaultValue);
    }

    private static double doubleParam(ActionRuntimeCommand command, String key, double defaultValue) {
        return command.doubleParameter(key, defaultValue);
    }

    /**
     * Blank or absent gives the default; any other text is true only for "true" in any case, so
     * "yes" or "1" read as false.
     */
    private static boolean booleanParam(ActionRuntimeCommand command, String key, boolean defaultValue) {
        String raw = command.parameters().get(key);
        if (raw == null || raw.isBlank()) {
            return defaultValue;
        }
        return Boolean.parseBoolean(raw.trim());
    }

    /**
     * Unparsable text gives the default; a null value also ends here, because the
     * NullPointerException from trim is a RuntimeException.
     */
    private static double doubleText(String value, double defaultValue) {
        try {
            return Double.parseDouble(value.trim());
        } catch (RuntimeException ignored) {
            return defaultValue;
        }
    }
}
