/*
 * Advances every active action entity by one tick, sending each one through delay, expiry,
 * movement, wall bounce, readiness and damage stages, with all world work delegated to a Source
 * that owns the entity lists and phase recording. The active list is walked with one iterator, and
 * that iterator is passed to the Source removal calls so entities leave during the walk. When
 * detailed timings are on, nanosecond costs are summed per stage and reported by name after the
 * loop; an empty tick instead reports every phase as zero. The entity update and the enemy query
 * batch open before the loop and close in a finally block. After that, triggered entities are
 * added, defeated enemies are removed, and pending entities are flushed last.
 */
import java.util.Iterator;
import java.util.List;

final class SemanticActionUpdateRuntime {
    void update(Source source) {
        List<SemanticActionEntity> activeEntities = source.activeEntities();
        // With nothing active, only zero timings are recorded, and pending entities are still
        // flushed, just as at the end of the normal path.
        if (activeEntities.isEmpty()) {
            recordEmptyPhases(source);
            source.flushPendingEntities();
            return;
        }
        // The triggered list is reused and cleared each tick; geometry and enemy damage append to
        // it inside the loop, and it is handed to addTriggeredEntities only after the iteration
        // over activeEntities has finished.
        List<SemanticActionEntity> triggered = source.triggeredEntities();
        triggered.clear();
        Iterator<SemanticActionEntity> it = activeEntities.iterator();
        // This is read once per tick; when it is false, every start stamp is 0 and elapsed returns
        // 0, so all counters stay 0 and System.nanoTime is never called.
        boolean timings = source.detailedTimingsEnabled();
        // Per-stage nanosecond accumulators, summed over all entities and reported once after the
        // loop.
        long movePhase = 0L;
        long pullPhase = 0L;
        long readyPhase = 0L;
        long playerPhase = 0L;
        long enemiesPhase = 0L;
        long clutterPhase = 0L;
        long bossPhase = 0L;
        long supportPhase = 0L;
        long expirePhase = 0L;
        long movementPhase = 0L;
        long geometryPhase = 0L;
        long fieldsPhase = 0L;
        long kineticBodiesPhase = 0L;
        long surfaceContactPhase = 0L;

        // Enemy damage phases and proc state are reset before any entity is processed;
        // recordEnemyDamagePhases and recordProcPhases report them after the loop.
        source.resetEnemyDamagePhases();
        source.resetProcState();
        source.beginEntityUpdate();
        source.beginEnemyQueryBatch();
        // The try makes sure endEnemyQueryBatch and endEntityUpdate still run, in reverse order of
        // their begin calls, if any entity stage throws.
        try {
        while (it.hasNext()) {
            SemanticActionEntity entity = it.next();
            // Cancellation is checked before the delay, so a delayed entity can still be
            // cancelled; it leaves through removeEntity rather than expireEntity.
            if (entity.encounterCancelled) {
                source.removeEntity(it, entity);
                continue;
            }
            // A delay of N skips N whole ticks without using life; for example, delay 2 drops to 1
            // and then 0, and the entity first acts on the third tick.
            if (entity.delay > 0) {
                entity.delay--;
                continue;
            }
            // A non-visual entity that arrives with no life left is expired before it moves or
            // hits anything.
            if (entity.life <= 0 && !entity.visualOnly()) {
                source.expireEntity(it, entity);
                continue;
            }
            // Visual-only entities count down visualLife instead of life and are removed, not
            // expired, at zero; they never reach the movement or damage stages.
            if (entity.visualOnly()) {
                entity.visualLife--;
                if (entity.visualLife <= 0) {
                    source.removeEntity(it, entity);
                }
                continue;
            }

            if (entity.attachedToSource) {
                source.updateAttachment(entity);
            }
            long movementStartedAt = timings ? System.nanoTime() : 0L;
            // When this returns true for a projectile, the block below replaces normal movement,
            // wall bounces, readiness and damage for this tick.
            boolean advancedMovement =
                    source.updateAdvancedMovement(entity);
            movementPhase += elapsed(timings, movementStartedAt);
            source.updateDisplacementTether(entity);

            // On that path a projectile only makes surface contact and ages by one life, unless
            // persistentDuration is set.
            if (advancedMovement
                    && entity.kind == SemanticActionEntity.Kind.PROJECTILE) {
                long surfaceContactStartedAt =
                        timings ? System.nanoTime() : 0L;
                source.infectSurfaceContact(entity);
                surfaceContactPhase += elapsed(
                        timings, surfaceContactStartedAt);
                if (!entity.persistentDuration) {
                    entity.life--;
                }
                if (entity.life <= 0) {
                    long expireStartedAt =
                            timings ? System.nanoTime() : 0L;
                    source.expireEntity(it, entity);
                    expirePhase += elapsed(timings, expireStartedAt);
                }
                continue;
            }

            if (entity.kind == SemanticActionEntity.Kind.PROJECTILE) {
                long moveStartedAt = timings ? System.nanoTime() : 0L;
                double oldX = entity.x;
                double oldY = entity.y;
                // A non-negative remainingTravel caps the distance moved. For example, with speed
                // 10 and 4 remaining, the projectile moves 4, remaining becomes 0, and dx and dy
                // are zeroed so later ticks leave it in place. A negative value means travel is
                // unlimited.
                if (entity.remainingTravel >= 0.0) {
                    double step =
                            Math.min(entity.speed, entity.remainingTravel);
                    entity.x += entity.dx * step;
                    entity.y += entity.dy * step;
                    entity.remainingTravel =
                            Math.max(0.0, entity.remainingTravel - step);
                    if (entity.remainingTravel <= 0.0) {
                        entity.dx = 0.0;
                        entity.dy = 0.0;
                    }
                } else {
                    entity.x += entity.dx * entity.speed;
                    entity.y += entity.dy * entity.speed;
                }
                // This call gets both the old and the new position, and it can bring life to zero,
                // which expires the projectile before any wall check.
                source.interactProjectile(entity, oldX, oldY);
                if (entity.life <= 0) {
                    source.expireEntity(it, entity);
                    movePhase += elapsed(timings, moveStartedAt);
                    continue;
                }
                // The wall probe uses 45% of the radius but never less than 4; for example, radius
                // 20 gives 9 and radius 6 gives 4.
                double collisionRadius =
                        Math.max(4.0, entity.radius * 0.45);
                // Each axis is probed with the other held at its old value, which tells which part
                // of the move ran into the wall and so which direction component to reflect.
                boolean blockedX = source.isBlockedWorld(
                        entity.x, oldY, collisionRadius);
                boolean blockedY = source.isBlockedWorld(
                        oldX, entity.y, collisionRadius);
                // A bounce happens only when the new position itself is blocked; the flag tells
                // projectileWallContact whether a ricochet is still available.
                if (source.isBlockedWorld(
                        entity.x, entity.y, collisionRadius)) {
                    source.projectileWallContact(
                            entity, entity.ricochetBudget > 0);
                    if (entity.ricochetBudget <= 0) {
                        source.expireEntity(it, entity);
                        movePhase += elapsed(timings, moveStartedAt);
                        continue;
                    }
                    if (blockedX) {
                        entity.dx *= -1.0;
                    }
                    if (blockedY) {
                        entity.dy *= -1.0;
                    }
                    // If neither single-axis move is blocked, as when the projectile clips a
                    // corner diagonally, both components flip and it heads back the way it came.
                    if (!blockedX && !blockedY) {
                        entity.dx *= -1.0;
                        entity.dy *= -1.0;
                    }
                    // Each bounce uses one ricochet; once the budget is 0, the next wall contact
                    // expires the projectile.
                    entity.ricochetBudget--;
                }
                movePhase += elapsed(timings, moveStartedAt);
            }
            long surfaceContactStartedAt =
                    timings ? System.nanoTime() : 0L;
            source.infectSurfaceContact(entity);
            surfaceContactPhase += elapsed(
                    timings, surfaceContactStartedAt);
            // Pulling runs before the readiness check, so entities that are not hostile to the
            // player and have a positive pullStrength pull even on ticks when they deal no damage.
            if (!entity.hostileToPlayer && entity.pullStrength > 0.0) {
                long pullStartedAt = timings ? System.nanoTime() : 0L;
                source.pulsePull(entity);
                pullPhase += elapsed(timings, pullStartedAt);
            }

            long readyStartedAt = timings ? System.nanoTime() : 0L;
            // An entity that is not ready still ages, unless persistentDuration is set, and may
            // expire, but it skips every damage stage this tick.
            if (!source.readyToApply(entity)) {
                readyPhase += elapsed(timings, readyStartedAt);
                if (!entity.persistentDuration) {
                    entity.life--;
                }
                if (entity.life <= 0) {
                    long expireStartedAt = timings ? System.nanoTime() : 0L;
                    source.expireEntity(it, entity);
                    expirePhase += elapsed(timings, expireStartedAt);
                }
                continue;
            }
            readyPhase += elapsed(timings, readyStartedAt);

            if (entity.hostileToPlayer) {
                long playerStartedAt = timings ? System.nanoTime() : 0L;
                source.damagePlayer(entity);
                playerPhase += elapsed(timings, playerStartedAt);
                // The support timer wraps the fields timer, so both counters receive the same span
                // and support includes field time.
                long supportStartedAt = timings ? System.nanoTime() : 0L;
                long fieldsStartedAt = timings ? System.nanoTime() : 0L;
                source.applyFieldInteractions(entity);
                fieldsPhase += elapsed(timings, fieldsStartedAt);
                supportPhase += elapsed(timings, supportStartedAt);
            } else {
                long enemiesStartedAt = timings ? System.nanoTime() : 0L;
                source.assimilateStatuses(entity);
                // The previous value is saved and restored in finally, so the flag returns to its
                // prior state even if damageEnemies throws, and a true value set earlier is not
                // cleared.
                boolean previousStarterKeystoneDamageResolving =
                        source.starterKeystoneDamageResolving();
                if (source.isStarterKeystoneEntity(entity)) {
                    source.setStarterKeystoneDamageResolving(true);
                }
                try {
                    // Geometry time is counted in geometryPhase and also inside enemiesPhase,
                    // whose timer started before it.
                    long geometryStartedAt =
                            timings ? System.nanoTime() : 0L;
                    source.triggerGeometryInteractions(entity, triggered);
                    source.interactPlayerHitWithGeometry(entity);
                    geometryPhase += elapsed(timings, geometryStartedAt);
                    source.damageEnemies(entity, triggered);
                } finally {
                    source.setStarterKeystoneDamageResolving(
                            previousStarterKeystoneDamageResolving);
                }
                enemiesPhase += elapsed(timings, enemiesStartedAt);
                long clutterStartedAt = timings ? System.nanoTime() : 0L;
                source.damageClutter(entity);
                clutterPhase += elapsed(timings, clutterStartedAt);
                long bossStartedAt = timings ? System.nanoTime() : 0L;
                source.damageBoss(entity);
                bossPhase += elapsed(timings, bossStartedAt);
                long supportStartedAt = timings ? System.nanoTime() : 0L;
                long fieldsStartedAt = timings ? System.nanoTime() : 0L;
                source.applyFieldInteractions(entity);
                fieldsPhase += elapsed(timings, fieldsStartedAt);
                supportPhase += elapsed(timings, supportStartedAt);
            }
            // Life is decremented only while it is still positive, because the damage stages may
            // already have brought it to zero; any entity at zero is expired just below.
            if (entity.life > 0 && !entity.persistentDuration) {
                entity.life--;
            }

            if (entity.life <= 0) {
                long expireStartedAt = timings ? System.nanoTime() : 0L;
                source.expireEntity(it, entity);
                expirePhase += elapsed(timings, expireStartedAt);
            }
        }

        long kineticStartedAt = timings ? System.nanoTime() : 0L;
        // Kinetic body collisions are resolved once, after every entity has moved, while the enemy
        // query batch is still open.
        source.resolveKineticBodyCollisions();
        kineticBodiesPhase += elapsed(timings, kineticStartedAt);

        } finally {
            source.endEnemyQueryBatch();
            source.endEntityUpdate();
        }
        // The start stamp is taken even when triggered is empty, so that phase then records only
        // the cost of the emptiness check.
        long triggeredStartedAt = timings ? System.nanoTime() : 0L;
        if (!triggered.isEmpty()) {
            source.addTriggeredEntities(triggered);
        }
        long triggeredPhase = elapsed(timings, triggeredStartedAt);

        long cleanupStartedAt = timings ? System.nanoTime() : 0L;
        // Defeated enemies are removed only after the entity update and the query batch have
        // ended.
        source.removeDefeatedEnemies();
        long cleanupPhase = elapsed(timings, cleanupStartedAt);
        source.recordPhase("move", movePhase);
        source.recordPhase("pull", pullPhase);
        source.recordPhase("ready", readyPhase);
        source.recordPhase("player", playerPhase);
        source.recordPhase("enemies", enemiesPhase);
        source.recordPhase("clutter", clutterPhase);
        source.recordPhase("boss", bossPhase);
        source.recordPhase("support", supportPhase);
        source.recordPhase("expire", expirePhase);
        source.recordPhase("triggered", triggeredPhase);
        source.recordPhase("cleanup", cleanupPhase);
        source.recordPhase("interactions.movement", movementPhase);
        source.recordPhase("interactions.geometry", geometryPhase);
        source.recordPhase("interactions.fields", fieldsPhase);
        source.recordPhase("interactions.kineticBodies", kineticBodiesPhase);
        source.recordPhase("interactions.surfaceContact", surfaceContactPhase);
        source.recordEnemyDamagePhases();
        source.recordProcPhases();

        // Flushing comes last, after triggered entities have been added and every phase has been
        // recorded.
        source.flushPendingEntities();
    }

    /**
     * Reports zero for each phase name, including enemy and proc sub-phases that the non-empty
     * path leaves to recordEnemyDamagePhases and recordProcPhases, so an empty tick still reports
     * a value for each of these names.
     */
    private void recordEmptyPhases(Source source) {
        for (String phase : List.of("move", "pull", "ready", "player",
                "enemies", "clutter", "boss", "support", "expire",
                "triggered", "cleanup", "interactions.movement",
                "interactions.geometry", "interactions.fields",
                "interactions.kineticBodies", "interactions.surfaceContact",
                "enemies.query", "enemies.filter", "enemies.damage",
                "enemies.presentation", "enemies.procs",
                "enemies.payloads", "enemies.defeat",
                "enemies.projectile", "enemies.procs.storedStatusSpend",
                "enemies.procs.triggeredHitbox")) {
            source.recordPhase(phase, 0L);
        }
    }

    private long elapsed(boolean enabled, long startedAtNanos) {
        // The start stamp is used only when timing is on; otherwise the result is 0, whatever the
        // stamp holds.
        return enabled ? System.nanoTime() - startedAtNanos : 0L;
    }

    /**
     * removeEntity and expireEntity receive the live iterator over activeEntities, positioned on
     * the entity currently being processed.
     */
    interface Source {
        List<SemanticActionEntity> activeEntities();
        List<SemanticActionEntity> triggeredEntities();
        boolean detailedTimingsEnabled();
        void resetEnemyDamagePhases();
        void resetProcState();
        void beginEntityUpdate();
        void endEntityUpdate();
        void beginEnemyQueryBatch();
        void endEnemyQueryBatch();
        void flushPendingEntities();
        void removeEntity(Iterator<SemanticActionEntity> iterator,
                          SemanticActionEntity entity);
        void expireEntity(Iterator<SemanticActionEntity> iterator,
                          SemanticActionEntity entity);
        void updateAttachment(SemanticActionEntity entity);
        boolean updateAdvancedMovement(SemanticActionEntity entity);
        void infectSurfaceContact(SemanticActionEntity entity);
        void resolveKineticBodyCollisions();
        void updateDisplacementTether(SemanticActionEntity entity);
        void interactProjectile(SemanticActionEntity entity,
                                double previousX,
                                double previousY);
        boolean isBlockedWorld(double centerX, double centerY, double radius);
        void projectileWallContact(SemanticActionEntity entity,
                                   boolean ricochetAvailable);
        boolean readyToApply(SemanticActionEntity entity);
        void pulsePull(SemanticActionEntity entity);
        void damagePlayer(SemanticActionEntity entity);
        void assimilateStatuses(SemanticActionEntity entity);
        boolean isStarterKeystoneEntity(SemanticActionEntity entity);
        boolean starterKeystoneDamageResolving();
        void setStarterKeystoneDamageResolving(boolean resolving);
        void triggerGeometryInteractions(SemanticActionEntity entity,
                                         List<SemanticActionEntity> triggered);
        void interactPlayerHitWithGeometry(SemanticActionEntity entity);
        void damageEnemies(SemanticActionEntity entity,
                           List<SemanticActionEntity> triggered);
        void damageClutter(SemanticActionEntity entity);
        void damageBoss(SemanticActionEntity entity);
        void applyFieldInteractions(SemanticActionEntity entity);
        void addTriggeredEntities(List<SemanticActionEntity> triggered);
        void removeDefeatedEnemies();
        void recordPhase(String phase, long elapsedNanos);
        void recordEnemyDamagePhases();
        void recordProcPhases();
    }
}
