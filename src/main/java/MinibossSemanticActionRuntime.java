/*
 * Decides when a miniboss enemy casts one of its configured actions and carries the chosen action
 * out in the game world. maybeUseAbility checks readiness and player distance. selectAction picks
 * an action id from the balance config. fire compiles that action's command recipe, applies
 * miniboss tuning, spawns the resulting entities, moves the caster and plays sparks and sound. All
 * world access goes through the Source callbacks, and the anonymous contexts built here pass
 * enemy, aim and player data into the entity factory and the movement executor. A cast leaves a
 * cooldown on the enemy that blocks further casts while it stays positive.
 */
import java.awt.Color;
import java.util.List;
import java.util.Objects;
import java.util.Random;

final class MinibossSemanticActionRuntime {
    void maybeUseAbility(Enemy enemy, boolean canAct, Source source) {
        // Any windup or cooldown still above zero means the miniboss is busy, so the cast is
        // skipped before any random number is drawn.
        if (enemy == null || !enemy.miniboss || !canAct || enemy.skillWindup > 0 || enemy.skillCooldown > 0) return;
        double dx = source.playerX() - enemy.x;
        double dy = source.playerY() - enemy.y;
        // Distance is floored at 1 so the unit aim vector dx/d, dy/d passed to fire never divides
        // by zero when the enemy stands on the player.
        double d = Math.max(1.0, Math.sqrt(dx * dx + dy * dy));
        // A player farther than 760 units is ignored before any action is rolled.
        if (d > 760.0) return;
        String actionId = selectAction(enemy.minibossKind, d, source.random());
        if (actionId != null) {
            fire(enemy, actionId, dx / d, dy / d, source);
            // The cooldown comes from the selected action's tuning and is set whatever fire
            // returns, so a trap action stopped at its cap still costs its cooldown.
            enemy.skillCooldown = MinibossActionBalanceConfig.action(enemy.minibossKind, actionId).cooldown;
        }
    }

    /**
     * Walks the kind's action ids in config order and returns the first one whose range and chance
     * checks both pass. An action with neither a positive range nor a positive chance never rolls;
     * the first such id is kept as the result when nothing else passes, and null results when
     * there is none. Example: range 300 and chance 0.25 at distance 250 passes the range check and
     * is taken if nextDouble gives less than 0.25.
     */
    private String selectAction(MinibossKind kind, double distance, Random random) {
        String inactive = null;
        for (String actionId : MinibossActionBalanceConfig.actionIds(kind)) {
            MinibossActionBalanceConfig.ActionTuning tuning =
                    MinibossActionBalanceConfig.action(kind, actionId);
            boolean probabilistic = tuning.range > 0.0 || tuning.chance > 0.0;
            if (!probabilistic) {
                if (inactive == null) inactive = actionId;
                continue;
            }
            // A non-positive range means no distance limit; otherwise the distance must be
            // strictly below it.
            boolean inRange = tuning.range <= 0.0 || distance < tuning.range;
            // A random number is drawn only for actions with a positive chance, so zero-chance
            // actions do not shift the random sequence.
            boolean chanceHit = tuning.chance <= 0.0 || random.nextDouble() < tuning.chance;
            if (inRange && chanceHit) return actionId;
        }
        return inactive;
    }

    /**
     * Runs one action end to end and returns false only for a null enemy or the NONE kind. It
     * throws when the compiled recipe has no commands, or when the tuned commands create no
     * entities; that second check runs after entities, movement and presentation have already
     * taken effect.
     */
    boolean fire(Enemy enemy, String actionId, double aimX, double aimY, Source source) {
        if (enemy == null || enemy.minibossKind == MinibossKind.NONE) return false;
        ActionRuntimeGameSystem.CompiledAction compiled =
                source.compileMinibossAction(enemy.minibossKind, actionId);
        if (!compiled.hasCommands()) {
            throw new IllegalStateException("Missing semantic miniboss action recipe for "
                    + enemy.minibossKind.name() + " " + actionId);
        }
        List<ActionRuntimeCommand> commands = MinibossSemanticTuning.apply(
                enemy.minibossKind, actionId, compiled.commands, source.activeMinibossMods());
        // When the trap cap is already met, the action still counts as cast: grey sparks play,
        // nothing is spawned and true is returned.
        if (trapCapacityReached(actionId, commands, source)) {
            source.spawnEnemyCastSparks(enemy, new Color(88, 102, 126), 8);
            return true;
        }
        List<SemanticActionEntity> entities = SemanticActionEntityFactory.createAll(commands,
                semanticEntityContext(enemy, actionId, aimX, aimY, source));
        for (SemanticActionEntity entity : entities) source.addSemanticActionEntity(entity);
        // Movement runs after createAll, so any enemy position the factory reads through the
        // context during creation is the position before a blink.
        executeMovementCommands(commands, enemy, aimX, aimY, source);
        playPresentation(enemy, actionId, commands, entities.size(), source);
        if (entities.isEmpty()) {
            throw new IllegalStateException("Semantic miniboss action produced no entities for "
                    + enemy.minibossKind.name() + " " + actionId);
        }
        return true;
    }

    /**
     * Uses the largest maxActive among the CREATE_TRAP commands; zero or unparsable values mean no
     * cap. Example: maxActive 3 with three live traps from the same action id returns true, while
     * traps from other actions are not counted.
     */
    private boolean trapCapacityReached(String actionId,
                                        List<ActionRuntimeCommand> commands,
                                        Source source) {
        int maxActive = 0;
        for (ActionRuntimeCommand command : commands) {
            if (command.type == ActionRuntimeCommand.Type.CREATE_TRAP) {
                maxActive = Math.max(maxActive, intParam(command, "maxActive", 0));
            }
        }
        return maxActive > 0 && activeTrapCount(actionId, source) >= maxActive;
    }

    private int activeTrapCount(String actionId, Source source) {
        int count = 0;
        for (SemanticActionEntity entity : source.semanticActionEntities()) {
            if (entity != null
                    && entity.kind == SemanticActionEntity.Kind.TRAP
                    && actionId.equals(entity.actionId)) count++;
        }
        return count;
    }

    /**
     * Adapts the caster to the factory's context. The player-position slots return the enemy's own
     * coordinates, and the target slots return the real player position. Player-only modifiers are
     * fixed off, and durations and areas pass through unscaled. Most getters read live fields on
     * each call rather than a snapshot.
     */
    private SemanticActionEntityFactory.Context semanticEntityContext(
            Enemy enemy,
            String actionId,
            double aimX,
            double aimY,
            Source source) {
        return new SemanticActionEntityFactory.Context() {
            public String actionId() { return actionId; }
            public ShapeChoice selectedShape() {
                return MinibossBalanceConfig.kind(enemy.minibossKind).shape;
            }
            public double playerX() { return enemy.x; }
            public double playerY() { return enemy.y; }
            public double aimX() { return aimX; }
            public double aimY() { return aimY; }
            public double targetX() { return source.playerX(); }
            public double targetY() { return source.playerY(); }
            public double damage() { return enemy.damage; }
            public boolean focusedBasic() { return false; }
            public boolean reinforcedGuard() { return false; }
            public int semanticStackCount(String stackKey) { return 0; }
            public int scaledProjectileDuration(int duration) { return duration; }
            public int scaledArea(int area) { return area; }
            public boolean hostileToPlayer() { return true; }
            public Enemy sourceEnemy() { return enemy; }
            public String sourceName() {
                return MinibossBalanceConfig.kind(enemy.minibossKind).title;
            }
            public int repeatCount(ActionRuntimeCommand command, int baseCount) {
                int perTwoMods = intParam(command, "countPerTwoMods", 0);
                int cap = intParam(command, "countBonusCap", 0);
                // Both parameters must be positive, otherwise the recipe's base count is used
                // unchanged.
                if (perTwoMods <= 0 || cap <= 0) return baseCount;
                // Adds perTwoMods for each full pair of active mods, capped at countBonusCap.
                // Example: 5 mods, perTwoMods 2 and cap 3 give 5/2 = 2 pairs and 2*2 = 4, which is
                // capped to 3, so the result is base + 3.
                int bonus = Math.min(cap, Math.max(0, source.activeMinibossMods() / 2)
                        * perTwoMods);
                return baseCount + bonus;
            }
        };
    }

    private void executeMovementCommands(List<ActionRuntimeCommand> commands,
                                         Enemy enemy,
                                         double aimX,
                                         double aimY,
                                         Source source) {
        // The starting position is captured before any blink so the departure particles appear
        // where the enemy stood.
        double fromX = enemy.x;
        double fromY = enemy.y;
        SemanticMovementExecutor.execute(commands, new SemanticMovementExecutor.Context() {
            public double aimX() { return aimX; }
            public double aimY() { return aimY; }
            public void blink(double directionX,
                              double directionY,
                              double distance,
                              ActionRuntimeCommand command) {
                // The blink destination is measured from the player, not from the enemy, and is
                // then moved to the nearest open point that fits the enemy's collision radius.
                double x = source.playerX() + directionX * distance;
                double y = source.playerY() + directionY * distance;
                double[] safe = source.nearestOpenPoint(x, y, source.enemyCollisionRadius(enemy));
                enemy.x = safe[0];
                enemy.y = safe[1];
                enemy.targetX = enemy.x;
                enemy.targetY = enemy.y;
                enemy.lastKnownX = source.playerX();
                enemy.lastKnownY = source.playerY();
                // Called after the coordinates are written directly, so the enemy's spatial cell
                // matches its new position.
                source.updateEnemySpatialCell(enemy);
                source.spawnBossParticles(fromX, fromY, new Color(58, 30, 86), 16);
                source.spawnBossParticles(enemy.x, enemy.y, new Color(126, 74, 202), 12);
            }
            public void record(String type, double distance) {
                // Distances are rounded to whole units in the log line.
                source.logDevCombat("SEM miniboss movement " + type
                        + " distance " + (int) Math.round(distance));
            }
        });
    }

    /**
     * Spark colour and count come from the first entity-creating command. Intensity is sparksBase
     * (12 if absent) plus sparksPerCount for each entity beyond the first; for example, base 12,
     * per-count 2 and 5 entities give 12 + 4*2 = 20. The sound parameter selects nova or
     * slow-field audio, and anything else, including no entity command at all, plays the
     * projectile cast sound.
     */
    private void playPresentation(Enemy enemy,
                                  String actionId,
                                  List<ActionRuntimeCommand> commands,
                                  int entityCount,
                                  Source source) {
        ActionRuntimeCommand entity = firstEntityCommand(commands);
        source.spawnEnemyCastSparks(
                enemy,
                semanticColor(entity, new Color(108, 58, 146)),
                intParam(entity, "sparksBase", 12)
                        + Math.max(0, entityCount - 1)
                        * intParam(entity, "sparksPerCount", 0));
        String sound = entity == null ? "" : entity.parameters().getOrDefault("sound", "");
        if ("nova".equals(sound)) source.playEnemyNovaSound(true);
        else if ("slowField".equals(sound)) source.playEnemySlowFieldSound(true);
        else source.playEnemyProjectileCastSound(enemy,
                booleanParam(entity, "volleySound", false));
    }

    /**
     * Returns the first command, in list order, of one of the four entity-creating types, or null
     * when there is none; MOVE_ACTOR and ATTACH_PAYLOAD commands are skipped.
     */
    private ActionRuntimeCommand firstEntityCommand(List<ActionRuntimeCommand> commands) {
        for (ActionRuntimeCommand command : commands) {
            if (command.type == ActionRuntimeCommand.Type.SPAWN_PROJECTILE
                    || command.type == ActionRuntimeCommand.Type.CREATE_FIELD
                    || command.type == ActionRuntimeCommand.Type.CREATE_HITBOX
                    || command.type == ActionRuntimeCommand.Type.CREATE_TRAP) {
                return command;
            }
        }
        return null;
    }

    private Color semanticColor(ActionRuntimeCommand command, Color fallback) {
        if (command == null) return fallback;
        String hex = command.parameters().get("sparkColor");
        // Only '#' followed by exactly six hex digits is accepted, which is the form
        // MinibossSemanticTuning writes; the parsed value gives an opaque RGB colour.
        if (hex == null || !hex.matches("#[0-9a-fA-F]{6}")) return fallback;
        return new Color(Integer.parseInt(hex.substring(1), 16));
    }

    private int intParam(ActionRuntimeCommand command, String key, int fallback) {
        if (command == null) return fallback;
        try {
            // A missing key becomes an empty string whose parse fails, so absent, blank and
            // non-numeric values all yield the fallback.
            return Integer.parseInt(
                    command.parameters().getOrDefault(key, "").trim());
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private boolean booleanParam(ActionRuntimeCommand command,
                                 String key,
                                 boolean fallback) {
        if (command == null) return fallback;
        String raw = command.parameters().get(key);
        // Absent or blank values give the fallback; any other text is true only for 'true' in any
        // letter case.
        return raw == null || raw.isBlank() ? fallback : Boolean.parseBoolean(raw.trim());
    }

    /**
     * Callbacks into the game world that supply the player position, randomness, the live entity
     * list and the effects. The array from nearestOpenPoint is read as an x, y pair.
     */
    interface Source {
        double playerX();
        double playerY();
        Random random();
        int activeMinibossMods();

        ActionRuntimeGameSystem.CompiledAction compileMinibossAction(
                MinibossKind kind, String actionId);
        List<SemanticActionEntity> semanticActionEntities();
        void addSemanticActionEntity(SemanticActionEntity entity);
        double[] nearestOpenPoint(double x, double y, double radius);
        double enemyCollisionRadius(Enemy enemy);
        void updateEnemySpatialCell(Enemy enemy);
        void spawnBossParticles(double x, double y, Color color, int count);
        void spawnEnemyCastSparks(Enemy enemy, Color color, int intensity);
        void logDevCombat(String line);
        void playEnemyNovaSound(boolean miniboss);
        void playEnemySlowFieldSound(boolean miniboss);
        void playEnemyProjectileCastSound(Enemy enemy, boolean volley);
    }
}
