/*
 * Turns enemy action ids into live entities by running each action's compiled command list through
 * the runtime. compiledAction and threatProfile cache their results by action id. useRuntime must
 * install a runtime before either is called, because actionRuntime starts null; it then clears
 * both caches and prewarms every selectable skill. fire strips or applies elite variants, then
 * merges shape-kit and spark profile commands with the action's own commands into an
 * EnemySemanticProfile. A Context built from that profile drives entity creation, and the
 * profile's status effects are layered onto each entity before it is handed to Source. Post
 * commands, cast sparks and sound follow, and each phase is timed separately.
 */
import dev.branolio.cache.BoundedCache;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class EnemySemanticActionRuntime {
    /**
     * Filled by compiledAction, prewarmCompiledActions and the ENEMY_PROFILE_ lookups in
     * semanticProfile. useRuntime clears it, so entries always belong to the current runtime.
     */
    private final Map<String, ActionRuntimeGameSystem.CompiledAction> compiledActionCache = new BoundedCache<>("enemyCompiledAction", 32);
    /**
     * Holds profiles derived from compiled commands. useRuntime clears it together with
     * compiledActionCache, so a profile is never served after its runtime has been replaced.
     */
    private final Map<String, EnemyActionThreatProfile> threatProfileCache = new BoundedCache<>("enemyThreatProfile", 32);
    /**
     * Null until useRuntime receives a non-null runtime. compiledAction and prewarmCompiledActions
     * dereference it without a check.
     */
    private ActionRuntimeGameSystem actionRuntime;

    /**
     * Memoizes compileAction for enemy owners at the "GLOBAL" scope. A null lookup counts as a
     * miss, so the action is compiled again on the next call.
     */
    ActionRuntimeGameSystem.CompiledAction compiledAction(String actionId) {
        ActionRuntimeGameSystem.CompiledAction cached = compiledActionCache.get(actionId);
        if (cached != null) {
            return cached;
        }
        ActionRuntimeGameSystem.CompiledAction compiled = actionRuntime.compileAction(ActionComponentBalanceConfig.OwnerType.ENEMY, "GLOBAL", actionId);
        compiledActionCache.put(actionId, compiled);
        return compiled;
    }

    /**
     * Goes through compiledAction, so asking for a threat profile also fills the compiled-action
     * cache for that id.
     */
    EnemyActionThreatProfile threatProfile(String actionId) {
        EnemyActionThreatProfile cached = threatProfileCache.get(actionId);
        if (cached != null) {
            return cached;
        }
        EnemyActionThreatProfile profile = EnemyActionThreatProfile.from(compiledAction(actionId).commands);
        threatProfileCache.put(actionId, profile);
        return profile;
    }

    /**
     * Returns true or throws. Entities are registered, post commands run, and sparks and sound
     * play before the empty-entity check at the end, so those effects have already happened when
     * that exception is raised.
     */
    boolean fire(Enemy enemy, EnemyTelegraph telegraph, String actionId, Source source) {
        long lookupStarted = System.nanoTime();
        ActionRuntimeGameSystem.CompiledAction action = compiledAction(actionId);
        recordSemanticFirePhase(source, actionId, "lookup", System.nanoTime() - lookupStarted);
        // An action with no commands fails here, before any entity, movement or sound is produced.
        if (!action.hasCommands()) {
            throw new IllegalStateException("Missing semantic enemy action recipe for " + actionId);
        }
        // Unit aim vector from the telegraph angle in radians. For example, angle 0 gives (1, 0)
        // and angle π/2 gives (0, 1).
        double aimX = Math.cos(telegraph.angle);
        double aimY = Math.sin(telegraph.angle);
        long createStarted = System.nanoTime();
        // Elite filtering runs once here. The same resolved list then feeds the volley check, the
        // profile, entity creation and post commands, so all of them see the same parameter
        // values.
        List<ActionRuntimeCommand> eliteCommands = resolveEliteVariants(action.commands, enemy.elite);
        // Volley mode turns on if any single command sets volleyProfile to true. It changes
        // projectile speed, repeat count and the sound played.
        boolean volley = eliteCommands.stream().anyMatch(command -> booleanParam(command, "volleyProfile", false));
        EnemySemanticProfile profile = semanticProfile(actionId, eliteCommands, enemy);
        List<SemanticActionEntity> entities = SemanticActionEntityFactory.createAll(
            eliteCommands,
            semanticContext(enemy, telegraph, actionId, aimX, aimY, volley, profile)
        );
        recordSemanticFirePhase(source, actionId, "create", System.nanoTime() - createStarted);
        long entityStarted = System.nanoTime();
        // The profile is applied before addEntity, so the source receives each entity with its
        // final status values. Each entity is also tracked by the enemy's field cast gate under
        // the telegraph's skill type.
        for (SemanticActionEntity entity : entities) {
            applyEnemySemanticProfile(entity, enemy, profile);
            source.addEntity(entity);
            enemy.fieldCastGate.track(telegraph.skillType, entity);
        }
        recordSemanticFirePhase(source, actionId, "profile", System.nanoTime() - entityStarted);
        long postStarted = System.nanoTime();
        // Runs after the entities are added, so advancing the enemy or firing followups does not
        // change where this action's entities spawned.
        applyPostActionCommands(enemy, telegraph, eliteCommands, source);
        recordSemanticFirePhase(source, actionId, "post", System.nanoTime() - postStarted);
        long sparksStarted = System.nanoTime();
        source.spawnCastSparks(enemy, telegraph.color, profile.castSparks);
        recordSemanticFirePhase(source, actionId, "sparks", System.nanoTime() - sparksStarted);
        long soundStarted = System.nanoTime();
        source.playActionSound(enemy, profile.soundKey, volley);
        recordSemanticFirePhase(source, actionId, "sound", System.nanoTime() - soundStarted);
        if (entities.isEmpty()) {
            throw new IllegalStateException("Semantic enemy action produced no entities for " + actionId);
        }
        return true;
    }

    /**
     * A null runtime, or the same instance again, is ignored. This keeps repeated calls from
     * flushing the caches and prewarming a second time.
     */
    void useRuntime(ActionRuntimeGameSystem actionRuntime, Source source) {
        if (actionRuntime == null || actionRuntime == this.actionRuntime) {
            return;
        }
        this.actionRuntime = actionRuntime;
        // Both caches are cleared before prewarming, so prewarm writes into empty maps and no
        // entry from the old runtime survives.
        compiledActionCache.clear();
        threatProfileCache.clear();
        prewarmCompiledActions(source);
    }

    /**
     * Compiles each selectable enemy action directly and overwrites its cache entry. Ids whose
     * selectableSkill flag is false are left to be compiled lazily on first use.
     */
    void prewarmCompiledActions(Source source) {
        for (EnemyActionId actionId : EnemyActionId.values()) {
            if (!actionId.selectableSkill) {
                continue;
            }
            ActionRuntimeGameSystem.CompiledAction compiled = actionRuntime.compileAction(
                ActionComponentBalanceConfig.OwnerType.ENEMY,
                "GLOBAL",
                actionId.name()
            );
            compiledActionCache.put(actionId.name(), compiled);
            prewarmEntityCreation(actionId, compiled, source);
        }
    }

    /**
     * Builds a throwaway caster enemy at the player's position, with level at least 1, and a fixed
     * telegraph at angle 0. Its entities go only to prewarmEntityBody, not addEntity. The aim
     * (1.0, 0.0) matches that angle and volley is off.
     */
    private void prewarmEntityCreation(EnemyActionId actionId, ActionRuntimeGameSystem.CompiledAction compiled, Source source) {
        if (compiled == null || !compiled.hasCommands()) {
            return;
        }
        Enemy enemy = new Enemy(source.playerX(), source.playerY(), 42, 1.0, 100.0, 8.0, Math.max(1, source.level()), 0, ShapeChoice.CIRCLE, Affinity.MAGIC, false, 0.0);
        enemy.role = EnemyRole.CASTER;
        enemy.caster = true;
        enemy.skillType = actionId.skillType;
        List<ActionRuntimeCommand> commands = resolveEliteVariants(compiled.commands, enemy.elite);
        EnemySemanticProfile profile = semanticProfile(actionId.name(), commands, enemy);
        EnemyTelegraph telegraph = new EnemyTelegraph(
            enemy,
            profile.telegraphType,
            enemy.skillType,
            source.playerX(),
            source.playerY(),
            0.0,
            48,
            240,
            78,
            1,
            8.0,
            Color.MAGENTA
        );
        SemanticActionEntityFactory.Context context = semanticContext(enemy, telegraph, actionId.name(), 1.0, 0.0, false, profile);
        for (SemanticActionEntity entity : SemanticActionEntityFactory.createAll(commands, context)) {
            applyEnemySemanticProfile(entity, enemy, profile);
            source.prewarmEntityBody(entity);
        }
    }

    /**
     * Zero or negative timings are dropped. Paths look like
     * "tick.activeEffects.enemyTelegraphs.fire.semantic.<actionId>.lookup", one per phase name.
     */
    private void recordSemanticFirePhase(Source source, String actionId, String phase, long nanos) {
        if (nanos > 0L) {
            source.recordFlowPhase("tick.activeEffects.enemyTelegraphs.fire.semantic." + actionId + "." + phase, nanos);
        }
    }

    /**
     * Command order is shape-kit profile, then spark profile (only for enemies with spark
     * projectiles), then the action's own commands. EnemySemanticProfile.from lets later commands
     * overwrite earlier ones, so the action wins: if the kit profile sets projectileSpeed 6 and
     * the action sets 9, the result is 9.
     */
    private EnemySemanticProfile semanticProfile(String actionId, List<ActionRuntimeCommand> eliteCommands, Enemy enemy) {
        List<ActionRuntimeCommand> commands = new ArrayList<>();
        // The id is "ENEMY_PROFILE_" followed by the shape kit's enum name. It goes through the
        // same cache as normal actions, and a recipe with no commands simply contributes nothing.
        ActionRuntimeGameSystem.CompiledAction previewProfile = compiledAction("ENEMY_PROFILE_" + EnemyAbilityKit.shapeKit(enemy).name());
        if (previewProfile.hasCommands()) {
            commands.addAll(resolveEliteVariants(previewProfile.commands, enemy.elite));
        }
        if (EnemySkillService.sparkProjectiles(enemy)) {
            ActionRuntimeGameSystem.CompiledAction sparkProfile = compiledAction("ENEMY_PROFILE_SPARK");
            if (sparkProfile.hasCommands()) {
                commands.addAll(resolveEliteVariants(sparkProfile.commands, enemy.elite));
            }
        }
        commands.addAll(eliteCommands);
        return EnemySemanticProfile.from(actionId, commands);
    }

    /**
     * Each command may both advance the enemy and trigger a followup, and the advance always comes
     * first.
     */
    private void applyPostActionCommands(Enemy enemy, EnemyTelegraph telegraph, List<ActionRuntimeCommand> commands, Source source) {
        EnemyAbilityKit.ShapeKit kit = EnemyAbilityKit.shapeKit(enemy);
        for (ActionRuntimeCommand command : commands) {
            double sourceAdvanceScale = doubleParam(command, "sourceAdvanceScale", 0.0);
            if (sourceAdvanceScale > 0.0) {
                double sourceClearanceScale = doubleParam(command, "sourceClearanceScale", 0.0);
                double safeLength = source.blockedRayLength(telegraph.x, telegraph.y, telegraph.angle, telegraph.length);
                // Advance is capped by the free ray length minus clearance and floored at 0. For
                // example, length 200 with scale 0.5 gives 100; with safeLength 120, size 20 and
                // clearance 1.5 the cap is 90, so the enemy moves 90 along the telegraph angle.
                double advance = Math.max(0.0, Math.min(telegraph.length * sourceAdvanceScale, safeLength - enemy.size * sourceClearanceScale));
                source.moveEnemy(enemy, Math.cos(telegraph.angle) * advance, Math.sin(telegraph.angle) * advance);
            }
            // The followup key depends on the shape kit, for example "followupCircle". A missing
            // or blank value means no followup for that command.
            String followupId = command.parameters().get("followup" + kitLabel(kit));
            if (followupId == null || followupId.isBlank()) {
                continue;
            }
            source.fireSemanticFollowup(followupId, enemy, telegraph);
        }
    }

    /**
     * Non-elite enemies drop commands marked eliteOnly. Each kept command is rebuilt around a
     * fresh copy of its parameter map, so the cached compiled commands are never modified.
     */
    private List<ActionRuntimeCommand> resolveEliteVariants(List<ActionRuntimeCommand> commands, boolean elite) {
        return commands.stream()
            .filter(command -> elite || !booleanParam(command, "eliteOnly", false))
            .map(command -> {
                Map<String, String> parameters = new HashMap<>(command.parameters());
                if (elite) {
                    // "<key>Elite" parameters override "<key>" for elite enemies.
                    for (String key : List.copyOf(parameters.keySet())) {
                        // The length check skips a key that is exactly "Elite", which would
                        // otherwise map to an empty key. For example, countElite=5 writes count=5,
                        // and the Elite key itself stays in the map.
                        if (key.endsWith("Elite") && key.length() > 5) {
                            parameters.put(key.substring(0, key.length() - 5), parameters.get(key));
                        }
                    }
                }
                // Count is re-read from the merged map so that an elite count override reaches the
                // rebuilt command's count field. It falls back to the original count when the key
                // is absent or unparseable.
                int count = intParam(parameters, "count", command.count);
                return new ActionRuntimeCommand(
                    command.frame,
                    command.duration,
                    command.type,
                    command.componentType,
                    command.componentId,
                    count,
                    command.source,
                    command.target,
                    command.trigger,
                    command.triggerFrom,
                    command.glyphAttachments(),
                    parameters
                );
            })
            .toList();
    }

    /**
     * Capitalizes the enum name, for example TRIANGLE becomes "Triangle", to build keys such as
     * followupTriangle.
     */
    private String kitLabel(EnemyAbilityKit.ShapeKit kit) {
        String lower = kit.name().toLowerCase();
        return Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
    }

    /**
     * The context reads the telegraph and profile each time a method is called, not once when the
     * context is built. Player position and target both report the telegraph origin, so entities
     * spawn and aim from the telegraph.
     */
    private SemanticActionEntityFactory.Context semanticContext(
        Enemy enemy,
        EnemyTelegraph telegraph,
        String actionId,
        double aimX,
        double aimY,
        boolean volley,
        EnemySemanticProfile semanticProfile
    ) {
        EnemyAbilityKit.ShapeKit kit = EnemyAbilityKit.shapeKit(enemy);
        return new SemanticActionEntityFactory.Context() {
            @Override
            public String actionId() {
                return actionId;
            }

            @Override
            public ShapeChoice selectedShape() {
                return semanticShapeForEnemyKit(kit);
            }

            @Override
            public double playerX() {
                return telegraph.x;
            }

            @Override
            public double playerY() {
                return telegraph.y;
            }

            @Override
            public double aimX() {
                return aimX;
            }

            @Override
            public double aimY() {
                return aimY;
            }

            @Override
            public double targetX() {
                return telegraph.x;
            }

            @Override
            public double targetY() {
                return telegraph.y;
            }

            // Telegraph damage times the profile multiplier. For example, 20 × 1.5 gives 30; the
            // multiplier defaults to 1.0.
            @Override
            public double damage() {
                return telegraph.damage * semanticProfile.projectileDamageMultiplier;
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
            public int semanticStackCount(String statusId) {
                return 0;
            }

            // A positive projectileDuration replaces the fallback entirely and ignores the bonus.
            // Otherwise the bonus is added: fallback 60 with bonus 15 gives 75.
            @Override
            public int scaledProjectileDuration(int fallback) {
                return semanticProfile.projectileDuration > 0 ? semanticProfile.projectileDuration : fallback + semanticProfile.projectileDurationBonus;
            }

            @Override
            public int scaledProjectileRadius(int fallback) {
                // A radius of -1 (the default) or 0 keeps the factory's own value.
                return semanticProfile.projectileRadius > 0 ? semanticProfile.projectileRadius : fallback;
            }

            @Override
            public int scaledArea(int baseArea) {
                return semanticProfile.scaledArea(baseArea, telegraph, kit);
            }

            @Override
            public int scaledDuration(int baseDuration) {
                return semanticProfile.scaledDuration(baseDuration, kit, enemy.elite);
            }

            // Precedence is volley speed (when volleying and set), then projectileSpeed, then the
            // fallback, all times the multiplier. For example, no overrides with fallback 8 and
            // multiplier 1.25 gives 10.
            @Override
            public double scaledProjectileSpeed(double fallback) {
                double base = volley && semanticProfile.projectileVolleySpeed > 0.0
                    ? semanticProfile.projectileVolleySpeed
                    : semanticProfile.projectileSpeed > 0.0 ? semanticProfile.projectileSpeed : fallback;
                return base * semanticProfile.projectileSpeedMultiplier;
            }

            @Override
            public boolean hostileToPlayer() {
                return true;
            }

            @Override
            public Enemy sourceEnemy() {
                return enemy;
            }

            // Only projectile spawns are changed. A volley count takes priority over the sovereign
            // count, and either applies only when it is positive.
            @Override
            public int repeatCount(ActionRuntimeCommand command, int fallback) {
                if (command.type != ActionRuntimeCommand.Type.SPAWN_PROJECTILE) {
                    return fallback;
                }
                if (volley && semanticProfile.volleyCount > 0) {
                    return semanticProfile.volleyCount;
                }
                if (enemy.hasModifier(EnemyModifierId.SOVEREIGN) && semanticProfile.sovereignCount > 0) {
                    return semanticProfile.sovereignCount;
                }
                return fallback;
            }

            @Override
            public double repeatSpread(ActionRuntimeCommand command, double fallback) {
                // The check is >= 0, so a spread of 0 is a real override that fires every copy
                // along one line. Only the default -1 leaves the fallback in place.
                if (command.type == ActionRuntimeCommand.Type.SPAWN_PROJECTILE && semanticProfile.projectileSpread >= 0.0) {
                    return semanticProfile.projectileSpread;
                }
                return fallback;
            }
        };
    }

    /**
     * Every kit other than SQUARE and CIRCLE maps to TRIANGLE.
     */
    private ShapeChoice semanticShapeForEnemyKit(EnemyAbilityKit.ShapeKit kit) {
        if (kit == EnemyAbilityKit.ShapeKit.SQUARE) return ShapeChoice.SQUARE;
        if (kit == EnemyAbilityKit.ShapeKit.CIRCLE) return ShapeChoice.CIRCLE;
        return ShapeChoice.TRIANGLE;
    }

    /**
     * Booleans are OR-ed and magnitudes take the maximum, so the profile can only add or
     * strengthen effects on an entity, never weaken them. Stun is also enabled by profileStun.
     */
    private void applyEnemySemanticProfile(
        SemanticActionEntity entity,
        Enemy enemy,
        EnemySemanticProfile profile
    ) {
        entity.appliesViral = entity.appliesViral || profile.appliesViral;
        entity.slowStrength = Math.max(entity.slowStrength, profile.slowStrength);
        entity.suppressesHealing = entity.suppressesHealing || profile.suppressesHealing;
        entity.leechPercent = Math.max(entity.leechPercent, profile.leechPercent);
        entity.appliesSunder = entity.appliesSunder || profile.appliesSunder;
        entity.sunderDuration = Math.max(entity.sunderDuration, profile.sunderDuration);
        entity.appliesStun = entity.appliesStun || profile.appliesStun || profile.profileStun;
        entity.stunDuration = Math.max(entity.stunDuration, profile.stunDuration);
        entity.appliesMark = entity.appliesMark || profile.appliesMark;
        entity.markDuration = Math.max(entity.markDuration, profile.markDuration);
        entity.ricochetBudget = Math.max(entity.ricochetBudget, profile.ricochetBudget);
    }

    /**
     * Host callbacks that supply player position, level and collision, and that receive entities,
     * movement, effects, sound and timing from this runtime.
     */
    interface Source {
        double playerX();
        double playerY();
        int level();
        void addEntity(SemanticActionEntity entity);
        void prewarmEntityBody(SemanticActionEntity entity);
        void spawnCastSparks(Enemy enemy, java.awt.Color color, int amount);
        void playActionSound(Enemy enemy, String soundKey, boolean volley);
        void recordFlowPhase(String path, long nanos);
        double blockedRayLength(double originX, double originY, double angle, double maxLength);
        void moveEnemy(Enemy enemy, double dx, double dy);
        void fireSemanticFollowup(String followupId, Enemy enemy, EnemyTelegraph telegraph);
    }

    /**
     * An immutable snapshot folded from an ordered command list. It holds the values that shape
     * projectiles and the area and duration tables the context looks up.
     */
    private static final class EnemySemanticProfile {
        final String actionId;
        final BossTelegraphType telegraphType;
        final String soundKey;
        final boolean profileStun;
        final int projectileRadius;
        final int projectileDuration;
        final int projectileDurationBonus;
        final double projectileSpeed;
        final double projectileVolleySpeed;
        final double projectileSpeedMultiplier;
        final double projectileDamageMultiplier;
        final double projectileSpread;
        final int volleyCount;
        final int sovereignCount;
        final int ricochetBudget;
        final int castSparks;
        final boolean appliesViral;
        final boolean suppressesHealing;
        final boolean appliesSunder;
        final boolean appliesStun;
        final boolean appliesMark;
        final double slowStrength;
        final double leechPercent;
        final int sunderDuration;
        final int stunDuration;
        final int markDuration;
        /**
         * Keyed by the exact base value a command declared. The factory's base numbers are looked
         * up here, and unmatched values pass through unchanged.
         */
        private final Map<Integer, RuntimeAreaScale> areaScales;
        private final Map<Integer, RuntimeDurationScale> durationScales;

        private EnemySemanticProfile(
            String actionId,
            BossTelegraphType telegraphType,
            String soundKey,
            boolean profileStun,
            RuntimeProfileValues values,
            Map<Integer, RuntimeAreaScale> areaScales,
            Map<Integer, RuntimeDurationScale> durationScales
        ) {
            this.actionId = actionId;
            this.telegraphType = telegraphType;
            this.soundKey = soundKey;
            this.profileStun = profileStun;
            this.projectileRadius = values.projectileRadius;
            this.projectileDuration = values.projectileDuration;
            this.projectileDurationBonus = values.projectileDurationBonus;
            this.projectileSpeed = values.projectileSpeed;
            this.projectileVolleySpeed = values.projectileVolleySpeed;
            this.projectileSpeedMultiplier = values.projectileSpeedMultiplier;
            this.projectileDamageMultiplier = values.projectileDamageMultiplier;
            this.projectileSpread = values.projectileSpread;
            this.volleyCount = values.volleyCount;
            this.sovereignCount = values.sovereignCount;
            this.ricochetBudget = values.ricochetBudget;
            this.castSparks = values.castSparks;
            this.appliesViral = values.appliesViral;
            this.suppressesHealing = values.suppressesHealing;
            this.appliesSunder = values.appliesSunder;
            this.appliesStun = values.appliesStun;
            this.appliesMark = values.appliesMark;
            this.slowStrength = values.slowStrength;
            this.leechPercent = values.leechPercent;
            this.sunderDuration = values.sunderDuration;
            this.stunDuration = values.stunDuration;
            this.markDuration = values.markDuration;
            this.areaScales = areaScales;
            this.durationScales = durationScales;
        }

        /**
         * Folds commands in order. Telegraph type and sound keep their previous value when a later
         * command gives a blank or, for the type, an unknown name. profileStun, once set, is never
         * cleared.
         */
        static EnemySemanticProfile from(String actionId, List<ActionRuntimeCommand> commands) {
            Map<Integer, RuntimeAreaScale> areaScales = new HashMap<>();
            Map<Integer, RuntimeDurationScale> durationScales = new HashMap<>();
            BossTelegraphType telegraphType = BossTelegraphType.CIRCLE;
            String soundKey = "projectile";
            boolean profileStun = false;
            RuntimeProfileValues values = new RuntimeProfileValues();
            for (ActionRuntimeCommand command : commands) {
                telegraphType = telegraphType(command.parameters().getOrDefault("telegraphType", ""), telegraphType);
                soundKey = stringParam(command, "sound", soundKey);
                profileStun = profileStun || booleanParam(command, "profileStun", false);
                values.read(command);
                addAreaScale(areaScales, command, "runtimeRadiusBase", RuntimeAreaSource.RADIUS);
                addAreaScale(areaScales, command, "runtimeWidthBase", RuntimeAreaSource.WIDTH);
                addAreaScale(areaScales, command, "runtimeDepthBase", RuntimeAreaSource.DEPTH);
                addDurationScale(durationScales, command);
            }
            return new EnemySemanticProfile(actionId, telegraphType, soundKey, profileStun, values, areaScales, durationScales);
        }

        /**
         * A -1 means unset. The context treats negative or zero as "use the fallback", and
         * castSparks defaults to 12 when no command sets it.
         */
        private static final class RuntimeProfileValues {
            int projectileRadius = -1;
            int projectileDuration = -1;
            int projectileDurationBonus = 0;
            double projectileSpeed = -1.0;
            double projectileVolleySpeed = -1.0;
            double projectileSpeedMultiplier = 1.0;
            double projectileDamageMultiplier = 1.0;
            double projectileSpread = -1.0;
            int volleyCount = 0;
            int sovereignCount = 0;
            int ricochetBudget = 0;
            int castSparks = 12;
            boolean appliesViral = false;
            boolean suppressesHealing = false;
            boolean appliesSunder = false;
            boolean appliesStun = false;
            boolean appliesMark = false;
            double slowStrength = 0.0;
            double leechPercent = 0.0;
            int sunderDuration = 0;
            int stunDuration = 0;
            int markDuration = 0;

            /**
             * Only keys that are present overwrite the current value, so an earlier command's
             * setting survives later commands that omit it. A present "false" does turn an earlier
             * true off.
             */
            void read(ActionRuntimeCommand command) {
                projectileRadius = optionalInt(command, "projectileRadius", projectileRadius);
                projectileDuration = optionalInt(command, "projectileDuration", projectileDuration);
                projectileDurationBonus = optionalInt(command, "projectileDurationBonus", projectileDurationBonus);
                projectileSpeed = optionalDouble(command, "projectileSpeed", projectileSpeed);
                projectileVolleySpeed = optionalDouble(command, "projectileVolleySpeed", projectileVolleySpeed);
                projectileSpeedMultiplier = optionalDouble(command, "projectileSpeedMultiplier", projectileSpeedMultiplier);
                projectileDamageMultiplier = optionalDouble(command, "projectileDamageMultiplier", projectileDamageMultiplier);
                projectileSpread = optionalDouble(command, "projectileSpread", projectileSpread);
                volleyCount = optionalInt(command, "volleyCount", volleyCount);
                sovereignCount = optionalInt(command, "sovereignCount", sovereignCount);
                ricochetBudget = optionalInt(command, "ricochetBudget", ricochetBudget);
                castSparks = optionalInt(command, "castSparks", castSparks);
                appliesViral = optionalBoolean(command, "appliesViral", appliesViral);
                suppressesHealing = optionalBoolean(command, "suppressesHealing", suppressesHealing);
                appliesSunder = optionalBoolean(command, "appliesSunder", appliesSunder);
                appliesStun = optionalBoolean(command, "appliesStun", appliesStun);
                appliesMark = optionalBoolean(command, "appliesMark", appliesMark);
                slowStrength = optionalDouble(command, "slowStrength", slowStrength);
                leechPercent = optionalDouble(command, "leechPercent", leechPercent);
                sunderDuration = optionalInt(command, "sunderDuration", sunderDuration);
                stunDuration = optionalInt(command, "stunDuration", stunDuration);
                markDuration = optionalInt(command, "markDuration", markDuration);
            }

            /**
             * A present but unparseable value falls back to the current value, not to a default.
             */
            private int optionalInt(ActionRuntimeCommand command, String key, int fallback) {
                return command.parameters().containsKey(key) ? intParam(command, key, fallback) : fallback;
            }

            private double optionalDouble(ActionRuntimeCommand command, String key, double fallback) {
                return command.parameters().containsKey(key) ? doubleParam(command, key, fallback) : fallback;
            }

            private boolean optionalBoolean(ActionRuntimeCommand command, String key, boolean fallback) {
                return command.parameters().containsKey(key) ? booleanParam(command, key, fallback) : fallback;
            }
        }

        /**
         * Matches the base area exactly. For example, runtimeRadiusBase=40 with
         * runtimeRadiusSquareBonus=10 makes scaledArea(40) for a square kit return
         * telegraph.radius plus 10, so 55 becomes 65.
         */
        int scaledArea(int baseArea, EnemyTelegraph telegraph, EnemyAbilityKit.ShapeKit kit) {
            RuntimeAreaScale scale = areaScales.get(baseArea);
            if (scale == null) {
                return baseArea;
            }
            int source = switch (scale.source) {
                case RADIUS -> telegraph.radius;
                // Width and length are rounded to the nearest whole unit before the kit bonus is
                // added.
                case WIDTH -> Math.round(telegraph.width);
                case DEPTH -> Math.round(telegraph.length);
            };
            return source + scale.bonus(kit);
        }

        /**
         * The base duration must match exactly; any other value is returned unchanged.
         */
        int scaledDuration(int baseDuration, EnemyAbilityKit.ShapeKit kit, boolean elite) {
            RuntimeDurationScale scale = durationScales.get(baseDuration);
            return scale == null ? baseDuration : scale.duration(kit, elite, baseDuration);
        }

        /**
         * Bonus keys come from swapping "Base" in the key, so runtimeRadiusBase reads
         * runtimeRadiusCircleBonus and its siblings. A missing or negative base adds nothing, and
         * a repeated base lets the later command replace the earlier scale.
         */
        private static void addAreaScale(Map<Integer, RuntimeAreaScale> scales, ActionRuntimeCommand command, String baseKey, RuntimeAreaSource source) {
            int base = intParam(command, baseKey, -1);
            if (base < 0) {
                return;
            }
            scales.put(base, new RuntimeAreaScale(
                source,
                intParam(command, baseKey.replace("Base", "CircleBonus"), 0),
                intParam(command, baseKey.replace("Base", "SquareBonus"), 0),
                intParam(command, baseKey.replace("Base", "TriangleBonus"), 0)
            ));
        }

        /**
         * Each kit's elite value falls back to that kit's plain value, and then to the base. For
         * example, with only runtimeDurationCircle=90, both circle and circle-elite give 90 while
         * the square values stay at the base.
         */
        private static void addDurationScale(Map<Integer, RuntimeDurationScale> scales, ActionRuntimeCommand command) {
            int base = intParam(command, "runtimeDurationBase", -1);
            if (base < 0) {
                return;
            }
            scales.put(base, new RuntimeDurationScale(
                intParam(command, "runtimeDurationCircle", base),
                intParam(command, "runtimeDurationCircleElite", intParam(command, "runtimeDurationCircle", base)),
                intParam(command, "runtimeDurationSquare", base),
                intParam(command, "runtimeDurationSquareElite", intParam(command, "runtimeDurationSquare", base)),
                intParam(command, "runtimeDurationTriangle", base),
                intParam(command, "runtimeDurationTriangleElite", intParam(command, "runtimeDurationTriangle", base)),
                intParam(command, "runtimeDurationElite", base)
            ));
        }

        /**
         * Matching ignores case and surrounding spaces. A blank or unknown name keeps the previous
         * type instead of failing.
         */
        private static BossTelegraphType telegraphType(String value, BossTelegraphType fallback) {
            try {
                return value == null || value.isBlank() ? fallback : BossTelegraphType.valueOf(value.trim().toUpperCase());
            } catch (IllegalArgumentException ignored) {
                return fallback;
            }
        }

        private static String stringParam(ActionRuntimeCommand command, String key, String fallback) {
            String value = command.parameters().get(key);
            return value == null || value.isBlank() ? fallback : value.trim();
        }

        private static int intParam(ActionRuntimeCommand command, String key, int fallback) {
            return command.intParameter(key, fallback);
        }

        /**
         * Only "true", ignoring case and spaces, parses as true; any other non-blank text gives
         * false.
         */
        private static boolean booleanParam(ActionRuntimeCommand command, String key, boolean fallback) {
            String value = command.parameters().get(key);
            return value == null || value.isBlank() ? fallback : Boolean.parseBoolean(value.trim());
        }
    }

    private static double doubleParam(ActionRuntimeCommand command, String key, double fallback) {
        return command.doubleParameter(key, fallback);
    }

    /**
     * Works on a raw parameter map, so resolveEliteVariants can read count from the merged copy
     * before the new command exists.
     */
    private static int intParam(Map<String, String> parameters, String key, int fallback) {
        return ActionRuntimeCommand.parseIntParameter(parameters.get(key), fallback);
    }

    private static boolean booleanParam(ActionRuntimeCommand command, String key, boolean fallback) {
        String value = command.parameters().get(key);
        return value == null || value.isBlank() ? fallback : Boolean.parseBoolean(value.trim());
    }

    private enum RuntimeAreaSource {
        RADIUS,
        WIDTH,
        DEPTH
    }

    /**
     * Kits other than the three named ones get no bonus.
     */
    private record RuntimeAreaScale(RuntimeAreaSource source, int circleBonus, int squareBonus, int triangleBonus) {
        int bonus(EnemyAbilityKit.ShapeKit kit) {
            if (kit == EnemyAbilityKit.ShapeKit.CIRCLE) return circleBonus;
            if (kit == EnemyAbilityKit.ShapeKit.SQUARE) return squareBonus;
            if (kit == EnemyAbilityKit.ShapeKit.TRIANGLE) return triangleBonus;
            return 0;
        }
    }

    /**
     * For kits other than the three named ones, elite enemies use the generic elite duration and
     * other enemies keep the base duration.
     */
    private record RuntimeDurationScale(int circle, int circleElite, int square, int squareElite, int triangle, int triangleElite, int elite) {
        int duration(EnemyAbilityKit.ShapeKit kit, boolean elite, int baseDuration) {
            if (kit == EnemyAbilityKit.ShapeKit.CIRCLE) return elite ? circleElite : circle;
            if (kit == EnemyAbilityKit.ShapeKit.SQUARE) return elite ? squareElite : square;
            if (kit == EnemyAbilityKit.ShapeKit.TRIANGLE) return elite ? triangleElite : triangle;
            return elite ? this.elite : baseDuration;
        }
    }
}
