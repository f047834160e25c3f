/**
 * Turns passive procs into game effects: radial projectile bursts, orbiting facets and status
 * applications. Callers roll the randomness and snapshot their counters and caps into a request
 * object. Each trigger method checks those gates, reaches game state only through the Source
 * callbacks, and reports what it created in a Result. Burst and facet triggers compile a fixed
 * action id through Source and throw IllegalStateException when the compiled action has no
 * commands.
 */
final class PassiveSemanticTriggerService {
    private static final String PROJECTILE_BURST_ACTION_ID = "PASSIVE_RETALIATION_SHARD";
    private static final String ORBITING_SUMMON_ACTION_ID = "PASSIVE_ORBITING_FACET";

    /**
     * Callbacks the trigger methods use to compile actions, build entity contexts, add entities or
     * facets, read the selected shape and projectile budgets, and apply statuses.
     */
    interface Source {
        ActionRuntimeGameSystem.CompiledAction compileAction(String actionId);
        SemanticActionEntityFactory.Context entityContext(
                String actionId, double x, double y, double directionX, double directionY, double baseDamage);
        void addEntity(SemanticActionEntity entity);
        void addOrbitingFacet(OrbitingFacet facet);
        ShapeChoice selectedShape();
        void applyStatus(Enemy target, String statusId, int durationFrames);
        int forkBudget();
        int chainBudget();
        int ricochetBudget();
        void logMissingAction(String actionId);
    }

    /**
     * Snapshot of the caller's state for one burst. The active/max projectile pair and the
     * released/max per-tick pair cap how many directions fire, and tick rotates the spread.
     */
    static final class ProjectileBurstRequest {
        final double x;
        final double y;
        final double basisDamage;
        final double damageScale;
        final double damageBonus;
        final int releaseCount;
        final boolean inheritProjectileBehaviors;
        final boolean critical;
        final int activeProjectiles;
        final int maxProjectiles;
        final int releasedThisTick;
        final int maxReleasesPerTick;
        final long tick;

        ProjectileBurstRequest(double x, double y, double basisDamage, double damageScale, double damageBonus,
                               int releaseCount, boolean inheritProjectileBehaviors, boolean critical,
                               int activeProjectiles, int maxProjectiles, int releasedThisTick,
                               int maxReleasesPerTick, long tick) {
            this.x = x;
            this.y = y;
            this.basisDamage = basisDamage;
            this.damageScale = damageScale;
            this.damageBonus = damageBonus;
            this.releaseCount = releaseCount;
            this.inheritProjectileBehaviors = inheritProjectileBehaviors;
            this.critical = critical;
            this.activeProjectiles = activeProjectiles;
            this.maxProjectiles = maxProjectiles;
            this.releasedThisTick = releasedThisTick;
            this.maxReleasesPerTick = maxReleasesPerTick;
            this.tick = tick;
        }
    }

    /**
     * Count of things a trigger created. NONE is one shared zero instance, returned by every early
     * exit in this class.
     */
    static final class Result {
        static final Result NONE = new Result(0);
        final int spawned;

        private Result(int spawned) {
            this.spawned = spawned;
        }

        boolean spawnedAny() {
            return spawned > 0;
        }
    }

    /**
     * The proc fires only when roll is strictly below chance. activeCount serves both as the cap
     * check against maxCount and as the ring index that widens the orbit radius.
     */
    static final class OrbitingFacetRequest {
        final double x;
        final double y;
        final double chance;
        final double roll;
        final boolean eligible;
        final int activeCount;
        final int maxCount;
        final double damageBasis;
        final double durationMultiplier;
        final double angle;

        OrbitingFacetRequest(double x, double y, double chance, double roll, boolean eligible, int activeCount,
                             int maxCount, double damageBasis, double durationMultiplier, double angle) {
            this.x = x;
            this.y = y;
            this.chance = chance;
            this.roll = roll;
            this.eligible = eligible;
            this.activeCount = activeCount;
            this.maxCount = maxCount;
            this.damageBasis = damageBasis;
            this.durationMultiplier = durationMultiplier;
            this.angle = angle;
        }
    }

    /**
     * Follows the same roll-below-chance rule; durationFrames is passed to applyStatus unchanged.
     */
    static final class StatusProcRequest {
        final String statusId;
        final Enemy enemy;
        final double chance;
        final double roll;
        final int durationFrames;

        StatusProcRequest(String statusId, Enemy enemy, double chance, double roll, int durationFrames) {
            this.statusId = statusId;
            this.enemy = enemy;
            this.chance = chance;
            this.roll = roll;
            this.durationFrames = durationFrames;
        }
    }

    /**
     * Fires nothing when releaseCount or basisDamage is non-positive, or when either cap is
     * already reached.
     */
    Result triggerProjectileBurst(Source source, ProjectileBurstRequest request) {
        if (request.releaseCount <= 0 || request.basisDamage <= 0
                || request.activeProjectiles >= request.maxProjectiles
                || request.releasedThisTick >= request.maxReleasesPerTick) {
            return Result.NONE;
        }
        // Directions = min(8, 3 + releaseCount, remaining per-tick releases, remaining projectile
        // room). Example: releaseCount 2 gives 5, but with 4 of 6 releases already used this tick
        // only 2 fire.
        int count = Math.min(Math.min(8, 3 + request.releaseCount),
                Math.min(request.maxReleasesPerTick - request.releasedThisTick,
                        request.maxProjectiles - request.activeProjectiles));
        if (count <= 0) {
            return Result.NONE;
        }
        ActionRuntimeGameSystem.CompiledAction compiled = source.compileAction(PROJECTILE_BURST_ACTION_ID);
        if (!compiled.hasCommands()) {
            throw new IllegalStateException(
                    "Missing semantic passive action recipe for " + PROJECTILE_BURST_ACTION_ID);
        }
        // Damage has a floor of 2.0: basis 10, scale 0.5 and bonus 0.2 give 6.0, while basis 1
        // with the same factors gives 0.6, which is raised to 2.0.
        double damage = Math.max(2.0, request.basisDamage * request.damageScale
                * (1.0 + request.damageBonus));
        for (int index = 0; index < count; index++) {
            // Evenly spaced around the circle, slowly rotating with the tick
            double angle = index * Math.PI * 2.0 / count + request.tick * 0.013;
            // createAll may yield several entities per direction. All of them get the same flags
            // and are added, but the Result counts directions, not entities.
            for (SemanticActionEntity entity : SemanticActionEntityFactory.createAll(
                    compiled.commands,
                    source.entityContext(
                            PROJECTILE_BURST_ACTION_ID,
                            request.x,
                            request.y,
                            Math.cos(angle),
                            Math.sin(angle),
                            damage))) {
                entity.critical = request.critical;
                entity.suppressProcRefresh = true;
                // Fork and ricochet budgets are copied even when zero. The chain budget, and a
                // chain range of at least 240, are applied only when the chain budget is positive.
                if (request.inheritProjectileBehaviors) {
                    entity.forkBudget = source.forkBudget();
                    int extraChains = source.chainBudget();
                    if (extraChains > 0) {
                        entity.chainBudget = extraChains;
                        entity.chainRange = Math.max(entity.chainRange, 240.0);
                    }
                    entity.ricochetBudget = source.ricochetBudget();
                }
                source.addEntity(entity);
            }
        }
        return new Result(count);
    }

    Result triggerOrbitingFacet(Source source, OrbitingFacetRequest request) {
        if (!request.eligible || request.chance <= 0.0 || request.roll >= request.chance
                || request.activeCount >= request.maxCount) {
            return Result.NONE;
        }
        ActionRuntimeGameSystem.CompiledAction compiled =
                source.compileAction(ORBITING_SUMMON_ACTION_ID);
        if (!compiled.hasCommands()) {
            throw new IllegalStateException(
                    "Missing semantic passive action recipe for " + ORBITING_SUMMON_ACTION_ID);
        }
        // Only the first SUMMON entity is used, as a template for life, radius and damage. No
        // entity from this createAll is added to the game, and finding no SUMMON returns NONE.
        SemanticActionEntity facetRecipe = null;
        for (SemanticActionEntity entity : SemanticActionEntityFactory.createAll(
                compiled.commands,
                source.entityContext(ORBITING_SUMMON_ACTION_ID, request.x, request.y,
                        1.0, 0.0, request.damageBasis))) {
            if (entity.kind == SemanticActionEntity.Kind.SUMMON) {
                facetRecipe = entity;
                break;
            }
        }
        if (facetRecipe == null) {
            return Result.NONE;
        }
        // Frames = round(life × max(0, multiplier)), at least 1. Life 120 with multiplier 1.5
        // gives 180; a negative multiplier gives 1.
        int durationFrames = Math.max(1,
                (int) Math.round(facetRecipe.life * Math.max(0.0, request.durationMultiplier)));
        // The recipe radius has a floor of 1, and each facet already active pushes the new orbit 8
        // further out: radius 20 with 2 active gives 36.
        double radius = Math.max(1, facetRecipe.radius) + request.activeCount * 8.0;
        source.addOrbitingFacet(new OrbitingFacet(
                request.angle,
                radius,
                durationFrames,
                Math.max(0.0, facetRecipe.damage),
                source.selectedShape()));
        return new Result(1);
    }

    /**
     * The chance gate is checked before the status id and duration. A failure in either returns
     * NONE without calling applyStatus.
     */
    Result triggerStatus(Source source, StatusProcRequest request) {
        if (request.enemy == null || request.chance <= 0.0 || request.roll >= request.chance) {
            return Result.NONE;
        }
        if (request.statusId == null || request.statusId.isBlank() || request.durationFrames <= 0) {
            return Result.NONE;
        }
        source.applyStatus(request.enemy, request.statusId, request.durationFrames);
        return new Result(1);
    }

    private int intParam(ActionRuntimeCommand command, String key, int fallback) {
        String value = command.parameters().get(key);
        if (value == null || value.isBlank()) {
            return fallback;
        }
        try {
            return (int) Math.round(Double.parseDouble(value));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }
}
