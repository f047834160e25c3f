/*
 * Runs per-tick enemy behaviour: throttled line-of-sight awareness with pack waking, tile pathing,
 * collision-aware movement with sliding and wall recovery, player and enemy-to-enemy pushes, and
 * telegraphed skill casts. The world is reached only through the small callback interfaces
 * declared here. The state kept here is two sight caches, the scratch buffers of two pathfinders
 * and some profiler counters. beginTick should run once per tick before any sight query, so the
 * per-tick cache empties and the long-lived cache ages. invalidateStaticSight drops cached sight
 * and the flow field after the static layout changes. Path queries try a goal-centred flow field
 * first and fall back to a breadth-first search from the enemy.
 */
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

final class EnemySystem {
    /**
     * Used only by maybeStartSkillCast to start casts and produce telegraphs.
     */
    private final EnemyAbilityRuntime enemyAbilityRuntime = new EnemyAbilityRuntime();

    interface TileBlocker {
        boolean isBlocked(int col, int row);
    }

    interface TileLocator {
        int tileCol(double x);

        int tileRow(double y);

        double tileCenterX(int col);

        double tileCenterY(int row);
    }

    interface LineOfSight {
        boolean clear(double x0, double y0, double x1, double y1);
    }

    interface TelegraphSink {
        void add(EnemyTelegraph telegraph);
    }

    interface TelegraphFireHandler {
        void fire(EnemyTelegraph telegraph);
    }

    interface NearbyEnemyQuery {
        void fill(List<Enemy> out, double x, double y, double radius);
    }

    interface EnemyMover {
        void move(Enemy enemy, double dx, double dy);
    }

    /**
     * The isBlocked overloads chain downward, so an implementation that overrides only the
     * three-argument form ignores shape sides and rotation. The default recoverWallOverlap hands
     * back the current position through BodyRecovery.unchanged.
     */
    interface MovementContext {
        double worldWidth();

        double worldHeight();

        double collisionRadius(Enemy enemy);

        boolean isBlocked(double x, double y, double radius);

        default boolean isBlocked(double x, double y, double radius, int sides) {
            return isBlocked(x, y, radius);
        }

        default boolean isBlocked(double x, double y, double radius, int sides, int rotationBucket) {
            return isBlocked(x, y, radius, sides);
        }

        default WorldCollisionSystem.BodyRecovery recoverWallOverlap(double x, double y, double fromX, double fromY,
                                                                     double radius, int sides, int rotationBucket) {
            return WorldCollisionSystem.BodyRecovery.unchanged(x, y);
        }

        void markEnemyMoved(Enemy enemy);
    }

    /**
     * Extends MovementContext so resolvePlayerEnemyCollision can also push the enemy through
     * moveEnemy. The player is treated as sides 0 and rotation bucket 0 unless overridden.
     */
    interface PlayerCollisionContext extends MovementContext {
        double playerX();

        double playerY();

        double playerRadius();

        default int playerCollisionSides() {
            return 0;
        }

        default int playerCollisionRotationBucket() {
            return 0;
        }

        double knockbackForce();

        int damageCooldown();

        void setDamageCooldown(int value);

        void movePlayer(double dx, double dy);

        void takeEnemyDamage(double damage, String label, String cause);

        String enemyDamageSource(Enemy enemy);
    }

    /**
     * Callbacks for resolveEnemyEnemyCollisions. shouldDefer marks enemies whose checks run only
     * on alternate ticks, and recordCollisionCheck fires once per budgeted pair.
     */
    interface CollisionContext {
        boolean shouldDefer(Enemy enemy);

        boolean shouldSkipPair(Enemy first, Enemy second);

        double crowdRadius(Enemy enemy);

        void recordCollisionCheck();
    }

    /**
     * Eight neighbour offsets, orthogonal first and then diagonal, shared by both pathfinders. In
     * the flow field only a strictly smaller distance replaces the best step, so on a tie the
     * earlier, orthogonal direction wins.
     */
    private static final int[] PATH_DIR_COLS = {1, -1, 0, 0, 1, -1, 1, -1};
    private static final int[] PATH_DIR_ROWS = {0, 0, 1, -1, 1, 1, -1, -1};
    /**
     * Acquisition sight entries more than 120 generations (ticks) old read as missing.
     */
    private static final int STATIC_SIGHT_CACHE_TTL_TICKS = 120;

    /**
     * Emptied in every beginTick, so results are reused only within one tick.
     */
    private final LineOfSightCache lineOfSightCache = new LineOfSightCache();
    private final GenerationalLineOfSightCache acquisitionLineOfSightCache =
            new GenerationalLineOfSightCache(STATIC_SIGHT_CACHE_TTL_TICKS);
    private final Pathfinder pathfinder = new Pathfinder();
    private final FlowFieldPathfinder flowFieldPathfinder = new FlowFieldPathfinder();
    /**
     * Profiler counters read only by profilerText; nothing here resets them.
     */
    private int pathQueries;
    private int flowFieldHits;
    private int flowFieldRebuilds;
    private int bfsFallbacks;
    private int acquisitionSightHits;
    private int acquisitionSightMisses;

    void beginTick() {
        lineOfSightCache.clear();
        acquisitionLineOfSightCache.beginTick();
    }

    /**
     * Clearing also resets the generation to 0, and invalidate forces a flow-field rebuild on the
     * next path query.
     */
    void invalidateStaticSight() {
        acquisitionLineOfSightCache.clear();
        flowFieldPathfinder.invalidate();
    }

    /**
     * Returns null on a miss, so a cached false can be told apart from no entry. Endpoints are
     * quantized to 28-unit cells, so nearby queries share one entry.
     */
    Boolean cachedLineOfSight(double fromX, double fromY, double toX, double toY) {
        return lineOfSightCache.get(fromX, fromY, toX, toY);
    }

    void cacheLineOfSight(double fromX, double fromY, double toX, double toY, boolean value) {
        lineOfSightCache.put(fromX, fromY, toX, toY, value);
    }

    /**
     * Counts hits and misses for the profiler. An entry past its TTL counts as a miss.
     */
    Boolean cachedAcquisitionLineOfSight(double fromX, double fromY, double toX, double toY) {
        Boolean value = acquisitionLineOfSightCache.get(fromX, fromY, toX, toY);
        if (value == null) {
            acquisitionSightMisses++;
        } else {
            acquisitionSightHits++;
        }
        return value;
    }

    void cacheAcquisitionLineOfSight(double fromX, double fromY, double toX, double toY, boolean value) {
        acquisitionLineOfSightCache.put(fromX, fromY, toX, toY, value);
    }

    /**
     * Returns the neighbour tile index row * cols + col, or -1. needsRebuild is sampled before
     * nextStep because nextStep rebuilds and clears that condition. A rebuild is counted only when
     * the flow field then yields a step.
     */
    int nextPathStep(int fromCol, int fromRow, int toCol, int toRow, int cols, int rows, TileBlocker blocker) {
        pathQueries++;
        boolean rebuilt = flowFieldPathfinder.needsRebuild(toCol, toRow, cols, rows);
        int flowStep = flowFieldPathfinder.nextStep(fromCol, fromRow, toCol, toRow, cols, rows, blocker);
        if (flowStep >= 0) {
            flowFieldHits++;
            if (rebuilt) {
                flowFieldRebuilds++;
            }
            return flowStep;
        }
        // Flow field gave no step; fall back to a direct breadth-first search.
        bfsFallbacks++;
        return pathfinder.nextStep(fromCol, fromRow, toCol, toRow, cols, rows, blocker);
    }

    /**
     * Pipe-separated profiler line. Sight ratios are hits over hits plus misses, and each ratio
     * appears once under its label and again in parentheses.
     */
    String profilerText() {
        return "Flow hit/q: " + flowFieldHits + "/" + pathQueries
                + " (f " + flowFieldHits + "/" + pathQueries + ")|Rebuild/BFS: " + flowFieldRebuilds + "/" + bfsFallbacks
                + "|Sight cache: " + acquisitionSightHits + "/" + (acquisitionSightHits + acquisitionSightMisses)
                + " (sight " + acquisitionSightHits + "/" + (acquisitionSightHits + acquisitionSightMisses) + ")";
    }

    /**
     * Replans only when pathTimer runs out or the enemy is within half a grid cell of its last
     * known target. With gridCellSize 32, that means within 16 units. Otherwise the current target
     * is kept.
     */
    void updatePathTarget(
            Enemy enemy,
            TileLocator locator,
            int cols,
            int rows,
            TileBlocker blocker,
            Random rng,
            int gridCellSize
    ) {
        enemy.pathTimer--;
        double targetDx = enemy.lastKnownX - enemy.x;
        double targetDy = enemy.lastKnownY - enemy.y;
        if (enemy.pathTimer > 0 && Math.sqrt(targetDx * targetDx + targetDy * targetDy) > gridCellSize * 0.5) {
            return;
        }
        // nextInt(10) gives 0..9, so the next replan comes after 14..23 ticks, which staggers
        // enemies.
        enemy.pathTimer = 14 + rng.nextInt(10);
        int next = nextPathStep(locator.tileCol(enemy.x), locator.tileRow(enemy.y),
                locator.tileCol(enemy.lastKnownX), locator.tileRow(enemy.lastKnownY), cols, rows, blocker);
        if (next >= 0) {
            // Decodes the index from nextPathStep and needs the same cols. With cols 40 and next
            // 85, col is 5 and row is 2.
            int col = next % cols;
            int row = next / cols;
            enemy.targetX = locator.tileCenterX(col);
            enemy.targetY = locator.tileCenterY(row);
        } else {
            // No tile step was found, so the enemy heads straight for the last known position.
            enemy.targetX = enemy.lastKnownX;
            enemy.targetY = enemy.lastKnownY;
        }
    }

    /**
     * The sight range is 540 for casters, 430 for chargers and 380 otherwise, plus 90 for elites,
     * so an elite caster sees 630. Out of range, the cached result becomes false and the timer
     * drops to 0, so the first in-range call raycasts at once.
     */
    boolean canSeePlayer(Enemy enemy, double playerX, double playerY, LineOfSight lineOfSight) {
        double dx = playerX - enemy.x;
        double dy = playerY - enemy.y;
        double distSq = dx * dx + dy * dy;
        double sightLimit = enemy.role == EnemyRole.CASTER ? 540
                : enemy.role == EnemyRole.CHARGER ? 430
                : 380;
        if (enemy.elite) {
            sightLimit += 90;
        }
        if (distSq > sightLimit * sightLimit) {
            enemy.sightClear = false;
            enemy.sightCheckTimer = 0;
            return false;
        }
        // Between raycasts the previous result is returned unchanged.
        enemy.sightCheckTimer--;
        if (enemy.sightCheckTimer > 0) {
            return enemy.sightClear;
        }
        // The base interval is 4 for elites, 5 for casters and 7 otherwise, plus
        // floorMod(collisionIndex + packId, 3) in 0..2 to spread raycasts across ticks. floorMod
        // keeps a packId of -1 in range. A non-elite charger with index 7 and pack 3 gets 7 + 1 =
        // 8 ticks.
        enemy.sightCheckTimer = (enemy.elite ? 4 : enemy.role == EnemyRole.CASTER ? 5 : 7)
                + Math.floorMod(enemy.collisionIndex + enemy.packId, 3);
        enemy.sightClear = lineOfSight.clear(enemy.x, enemy.y, playerX, playerY);
        return enemy.sightClear;
    }

    /**
     * Returns whether the player is seen this tick. While unseen, trackingTimer counts down to 0,
     * and from then on every tick snaps the target onto the enemy's own position.
     */
    boolean updateAwareness(
            Enemy enemy,
            double playerX,
            double playerY,
            long ticks,
            LineOfSight lineOfSight,
            Map<Integer, Long> packWakeTicks,
            List<Enemy> enemiesScratch,
            NearbyEnemyQuery nearbyEnemies
    ) {
        if (canSeePlayer(enemy, playerX, playerY, lineOfSight)) {
            wakeEnemy(enemy, playerX, playerY, ticks, packWakeTicks, enemiesScratch, nearbyEnemies);
            return true;
        }
        enemy.trackingTimer = Math.max(0, enemy.trackingTimer - 1);
        if (enemy.trackingTimer <= 0) {
            enemy.targetX = enemy.x;
            enemy.targetY = enemy.y;
        }
        return false;
    }

    /**
     * A null enemy gets 18. The factor starts at 0.45 for a tessera guard, 0.43 for an elite and
     * 0.4 otherwise, then changes with role and crowding. It is floored at 0.24, and the radius is
     * at least 17 for elites and 11 otherwise. A non-elite charger of size 40 among 120 enemies
     * gets 0.4 - 0.015 - 0.03 = 0.355, which is 14.2.
     */
    double collisionRadius(Enemy enemy, int enemyCount) {
        if (enemy == null) {
            return 18;
        }
        double factor = enemy.tesseraGuard ? 0.45 : enemy.elite ? 0.43 : 0.4;
        if (enemy.role == EnemyRole.BLOCKER) {
            factor += enemy.elite ? 0.025 : 0.02;
        } else if (enemy.role == EnemyRole.CHARGER && !enemy.elite) {
            factor -= 0.015;
        }
        if (!enemy.elite && enemyCount > 100) {
            factor -= 0.03;
        }
        return Math.max(enemy.elite ? 17 : 11, enemy.size * Math.max(0.24, factor));
    }

    /**
     * Unlike collisionRadius, this dereferences enemy, so null is not accepted. Non-elite SMALL
     * enemies crowd at 78% of their collision radius.
     */
    double crowdRadius(Enemy enemy, int enemyCount) {
        double radius = collisionRadius(enemy, enemyCount);
        if (!enemy.elite && enemy.hasModifier(EnemyModifierId.SMALL)) {
            return radius * 0.78;
        }
        return radius;
    }

    /**
     * Staged move: full step, then per-axis, then a sideways slide, then wall-overlap recovery
     * when the current spot is blocked. Returns true if any stage moved the enemy. The radius is
     * the larger of the context and pose radii, and the target is clamped so the body stays inside
     * the world.
     */
    boolean moveEnemy(Enemy enemy, double dx, double dy, MovementContext context) {
        double oldX = enemy.x;
        double oldY = enemy.y;
        double radius = Math.max(context.collisionRadius(enemy), EnemyCollisionPose.radius(enemy));
        double nextX = clamp(enemy.x + dx, radius, context.worldWidth() - radius);
        double nextY = clamp(enemy.y + dy, radius, context.worldHeight() - radius);
        int sides = ActorCollisionGeometry.sides(enemy.shape, enemy.visualSides);
        int rotationBucket = EnemyMotionDynamics.rotationBucket(enemy);
        if (!context.isBlocked(nextX, nextY, radius, sides, rotationBucket)) {
            enemy.x = nextX;
            enemy.y = nextY;
        } else {
            moveEnemyAxisSeparated(enemy, nextX, nextY, radius, sides, rotationBucket, context);
        }
        // Motion of 0.05 units or less counts as not moved, so tiny jitter still triggers the
        // slide.
        boolean moved = Math.hypot(enemy.x - oldX, enemy.y - oldY) > 0.05;
        if (!moved) {
            moved = slideEnemyAlongGeometry(enemy, dx, dy, radius, context);
        }
        // Recovery is tried only if the enemy now overlaps geometry, not merely because it was
        // stopped.
        if (!moved && context.isBlocked(enemy.x, enemy.y, radius, sides, rotationBucket)) {
            moved = recoverEnemyWallOverlap(enemy, oldX, oldY, radius, sides, rotationBucket, context);
        }
        if (moved) {
            double oldRotation = enemy.physicsRotation;
            int oldBucket = EnemyMotionDynamics.rotationBucket(enemy);
            EnemyMotionDynamics.followMovement(enemy, enemy.x - oldX, enemy.y - oldY);
            int newBucket = EnemyMotionDynamics.rotationBucket(enemy);
            // A new rotation may push the body into a wall; undo the turn if it cannot be recovered.
            if (newBucket != oldBucket && context.isBlocked(enemy.x, enemy.y, radius, sides, newBucket)
                    && !recoverEnemyWallOverlap(enemy, oldX, oldY, radius, sides, newBucket, context)) {
                enemy.physicsRotation = oldRotation;
            }
            // Notified only after position and rotation are final, and only when the enemy moved.
            context.markEnemyMoved(enemy);
        }
        return moved;
    }

    /**
     * A null recovery, or one reporting no move, leaves the enemy untouched and returns false. On
     * success, pathTimer 0 forces a replan on the next updatePathTarget and the stuck counter
     * clears.
     */
    private boolean recoverEnemyWallOverlap(Enemy enemy, double oldX, double oldY, double radius, int sides,
                                            int rotationBucket, MovementContext context) {
        WorldCollisionSystem.BodyRecovery recovery = context.recoverWallOverlap(enemy.x, enemy.y, oldX, oldY, radius, sides, rotationBucket);
        if (recovery == null || !recovery.moved()) {
            return false;
        }
        enemy.x = recovery.x();
        enemy.y = recovery.y();
        EnemyMotionDynamics.reboundFromWall(enemy, recovery.normalX(), recovery.normalY(), recovery.distance());
        enemy.pathTimer = 0;
        enemy.stuckTimer = 0;
        return true;
    }

    /**
     * X is tried first. Y is then tested at the possibly updated X, so a free X move changes the Y
     * check and lets the enemy slide along a wall.
     */
    private void moveEnemyAxisSeparated(Enemy enemy, double nextX, double nextY, double radius, int sides,
                                        int rotationBucket, MovementContext context) {
        if (!context.isBlocked(nextX, enemy.y, radius, sides, rotationBucket)) {
            enemy.x = nextX;
        }
        if (!context.isBlocked(enemy.x, nextY, radius, sides, rotationBucket)) {
            enemy.y = nextY;
        }
    }

    /**
     * Steps perpendicular to the intended motion, left first and then right. The slide length is
     * 0.65 times the magnitude, clamped to 1.2..6. For dx 3 and dy 4, the magnitude is 5, the
     * slide is 3.25, and the left step is (-2.6, 1.95). Motion of 0.01 or less never slides.
     */
    private boolean slideEnemyAlongGeometry(Enemy enemy, double dx, double dy, double radius, MovementContext context) {
        double magnitude = Math.sqrt(dx * dx + dy * dy);
        if (magnitude <= 0.01) {
            return false;
        }
        double slide = Math.min(6.0, Math.max(1.2, magnitude * 0.65));
        double leftX = -dy / magnitude * slide;
        double leftY = dx / magnitude * slide;
        return tryMoveEnemyBy(enemy, leftX, leftY, radius, context)
                || tryMoveEnemyBy(enemy, -leftX, -leftY, radius, context);
    }

    /**
     * All or nothing: the enemy moves only if the whole clamped step is free at its current
     * rotation bucket.
     */
    private boolean tryMoveEnemyBy(Enemy enemy, double dx, double dy, double radius, MovementContext context) {
        double nextX = clamp(enemy.x + dx, radius, context.worldWidth() - radius);
        double nextY = clamp(enemy.y + dy, radius, context.worldHeight() - radius);
        if (context.isBlocked(nextX, nextY, radius, ActorCollisionGeometry.sides(enemy.shape, enemy.visualSides),
                EnemyMotionDynamics.rotationBucket(enemy))) {
            return false;
        }
        enemy.x = nextX;
        enemy.y = nextY;
        return true;
    }

    /**
     * A success decays stuckTimer by 2. Each failure adds 1, and from 8 on every failing tick
     * tries a sideways move. The side follows the sign of sin(wobbleSeed + ticks * 0.11), which
     * flips about every 28.6 ticks.
     */
    void moveEnemyWithFallback(Enemy enemy, double dx, double dy, MovementContext context, long ticks) {
        if (moveEnemy(enemy, dx, dy, context)) {
            enemy.stuckTimer = Math.max(0, enemy.stuckTimer - 2);
            return;
        }
        enemy.stuckTimer++;
        if (enemy.stuckTimer < 8) {
            return;
        }
        double length = Math.max(1.0, Math.sqrt(dx * dx + dy * dy));
        double side = Math.sin(enemy.wobbleSeed + ticks * 0.11) >= 0 ? 1.0 : -1.0;
        // length cancels, so the step is the perpendicular (-dy, dx) times side times 1.35. For dx
        // 2 and dy 0 with side 1, it tries (0, 2.7) and then (0, -2.7).
        boolean moved = moveEnemy(enemy, -dy / length * side * length * 1.35, dx / length * side * length * 1.35, context);
        if (!moved) {
            moved = moveEnemy(enemy, dy / length * side * length * 1.35, -dx / length * side * length * 1.35, context);
        }
        if (moved) {
            enemy.stuckTimer = 0;
            enemy.pathTimer = 0;
        }
    }

    /**
     * A circle test with the context radius rejects cheaply, then an exact shape test uses the
     * pose radius and sides. Coincident centres push along +x.
     */
    void resolvePlayerEnemyCollision(Enemy enemy, PlayerCollisionContext context) {
        double dx = context.playerX() - enemy.x;
        double dy = context.playerY() - enemy.y;
        double dist = Math.sqrt(dx * dx + dy * dy);
        if (dist == 0) {
            dx = 1;
            dist = 1;
        }
        double minDistance = context.playerRadius() + context.collisionRadius(enemy);
        if (dist >= minDistance) {
            return;
        }
        if (!ActorCollisionGeometry.bodiesIntersect(context.playerX(), context.playerY(), context.playerRadius(),
                context.playerCollisionSides(), context.playerCollisionRotationBucket(),
                enemy.x, enemy.y, EnemyCollisionPose.radius(enemy), EnemyCollisionPose.sides(enemy),
                EnemyMotionDynamics.rotationBucket(enemy))) {
            return;
        }
        double nx = dx / dist;
        double ny = dy / dist;
        double overlap = minDistance - dist;
        boolean heavy = enemy.role == EnemyRole.BLOCKER || enemy.role == EnemyRole.CHARGER;
        double physicalForce = enemy.role == EnemyRole.BLOCKER ? 1.32
                : enemy.role == EnemyRole.CHARGER ? 1.18 : 0.9;
        // The push is the overlap plus a bonus, times the role force. The bonus is 0.8 for heavy
        // roles, knockbackForce when the damage cooldown is 0, and 3.0 otherwise. A normal enemy
        // with overlap 5 and an active cooldown pushes (5 + 3) * 0.9 = 7.2.
        double moveAmount = (overlap + (heavy ? 0.8 : context.damageCooldown() == 0 ? context.knockbackForce() : 3.0)) * physicalForce;
        context.movePlayer(nx * moveAmount, ny * moveAmount);
        // The enemy recoils by 35% of the overlap, through the full staged move.
        moveEnemy(enemy, -nx * overlap * 0.35, -ny * overlap * 0.35, context);
        EnemyMotionDynamics.strike(enemy, nx, ny, Math.min(2.0, moveAmount * 0.12));
        // The cooldown is read again here, before setDamageCooldown(34), so a graze lands at most
        // once per 34-tick window, and hurtTimer is raised to at least 8.
        if (!heavy && context.damageCooldown() == 0) {
            double grazeMultiplier = enemy.role == EnemyRole.BLOCKER ? 0.45
                    : enemy.role == EnemyRole.CHARGER ? 0.36 : 0.28;
            context.takeEnemyDamage(enemy.damage * grazeMultiplier, "Graze", context.enemyDamageSource(enemy));
            context.setDamageCooldown(34);
            enemy.hurtTimer = Math.max(enemy.hurtTimer, 8);
        }
    }

    /**
     * The source is always woken. Packless enemies (packId < 0) stop there. A pack broadcast
     * happens if the source was asleep, or if at least 36 ticks have passed since the pack's last
     * wake. The -100000 default makes a pack's first wake always broadcast.
     */
    void wakeEnemy(
            Enemy source,
            double knownX,
            double knownY,
            long ticks,
            Map<Integer, Long> packWakeTicks,
            List<Enemy> enemiesScratch,
            NearbyEnemyQuery nearbyEnemies
    ) {
        boolean wasSleeping = source.trackingTimer <= 0;
        wakeEnemyDirect(source, knownX, knownY);
        if (source.packId < 0) {
            return;
        }
        long lastPackWake = packWakeTicks.getOrDefault(source.packId, -100000L);
        if (!wasSleeping && ticks - lastPackWake < 36) {
            return;
        }
        // The tick is recorded before the query, and members within 520 units are woken directly
        // without recursing, so one wake reaches only the source's neighbourhood.
        packWakeTicks.put(source.packId, ticks);
        nearbyEnemies.fill(enemiesScratch, source.x, source.y, 520);
        for (Enemy candidate : enemiesScratch) {
            if (candidate != source && candidate.packId == source.packId) {
                wakeEnemyDirect(candidate, knownX, knownY);
            }
        }
    }

    /**
     * Indices are reassigned to list order first, and canSeePlayer also uses them for staggering.
     * Each pair is handled once, by the member with the lower index. checkBudget caps exact
     * distance checks, so when it runs out the later list entries go unchecked this tick.
     */
    void resolveEnemyEnemyCollisions(
            List<Enemy> liveEnemies,
            List<Enemy> enemiesScratch,
            NearbyEnemyQuery nearbyEnemies,
            EnemyMover enemyMover,
            CollisionContext collisionContext,
            int checkBudget,
            long ticks
    ) {
        for (int i = 0; i < liveEnemies.size(); i++) {
            liveEnemies.get(i).collisionIndex = i;
        }
        int remainingChecks = checkBudget;
        for (int i = 0; i < liveEnemies.size(); i++) {
            if (remainingChecks <= 0) {
                break;
            }
            Enemy enemy = liveEnemies.get(i);
            if (enemy.dead || enemy.shapeValue <= 0) {
                continue;
            }
            // Deferred enemies are only checked on alternating ticks.
            boolean farEnemy = collisionContext.shouldDefer(enemy);
            if (farEnemy && ((ticks + i) & 1L) != 0L) {
                continue;
            }
            double radius = collisionContext.crowdRadius(enemy);
            // Deferred enemies search a tighter margin, 72 instead of 104, beyond their crowd
            // radius.
            nearbyEnemies.fill(enemiesScratch, enemy.x, enemy.y, radius + (farEnemy ? 72 : 104));
            for (Enemy other : enemiesScratch) {
                if (other == enemy || other.collisionIndex <= i || collisionContext.shouldSkipPair(enemy, other)) {
                    continue;
                }
                boolean otherFarEnemy = collisionContext.shouldDefer(other);
                // A pair that includes any deferred enemy runs every other tick. A deferred lower
                // member is already limited above; otherwise the phase is set by the sum of both indices.
                if (!farEnemy && otherFarEnemy && ((ticks + enemy.collisionIndex + other.collisionIndex) & 1L) != 0L) {
                    continue;
                }
                double dx = other.x - enemy.x;
                double dy = other.y - enemy.y;
                double target = collisionContext.crowdRadius(enemy) + collisionContext.crowdRadius(other)
                        + (enemy.role == EnemyRole.BLOCKER || other.role == EnemyRole.BLOCKER ? 4 : 1);
                // This axis-aligned rejection costs no budget and avoids a square root.
                if (Math.abs(dx) >= target || Math.abs(dy) >= target) {
                    continue;
                }
                if (remainingChecks <= 0) {
                    break;
                }
                remainingChecks--;
                collisionContext.recordCollisionCheck();
                double dist = Math.sqrt(dx * dx + dy * dy);
                // Coincident centres are pushed apart along x.
                if (dist == 0) {
                    dx = 1;
                    dist = 1;
                }
                if (dist >= target) {
                    continue;
                }
                // The push is 64% of the penetration, capped at 8, and each enemy gets it fully in
                // opposite directions. With target 30 and distance 20, overlap is 6.4 and the gap
                // can grow by 12.8.
                double overlap = Math.min(8.0, (target - dist) * 0.64);
                double nx = dx / dist;
                double ny = dy / dist;
                EnemyMotionDynamics.collide(enemy, other, nx, ny, overlap);
                enemyMover.move(enemy, -nx * overlap, -ny * overlap);
                enemyMover.move(other, nx * overlap, ny * overlap);
            }
        }
    }

    /**
     * Applies physics velocity as a move when either component exceeds 0.01, then lets
     * finishMovement update rotation from the velocity and the actual displacement. A
     * rotation-bucket change that puts the body in a wall is recovered, or else the old rotation
     * is restored. Here markEnemyMoved fires only on that recovery; moveEnemy marks its own moves.
     */
    void updateMotion(Enemy enemy, MovementContext context, boolean moved) {
        if (enemy == null) {
            return;
        }
        double planeVx = enemy.physicsVelocityX;
        double planeVy = enemy.physicsVelocityY;
        double oldX = enemy.x;
        double oldY = enemy.y;
        if (Math.abs(planeVx) > 0.01 || Math.abs(planeVy) > 0.01) {
            moveEnemy(enemy, planeVx, planeVy, context);
        }
        double oldRotation = enemy.physicsRotation;
        int oldBucket = EnemyMotionDynamics.rotationBucket(enemy);
        EnemyMotionDynamics.finishMovement(enemy, planeVx, planeVy, enemy.x - oldX, enemy.y - oldY, moved);
        int newBucket = EnemyMotionDynamics.rotationBucket(enemy);
        double radius = Math.max(context.collisionRadius(enemy), EnemyCollisionPose.radius(enemy));
        int sides = ActorCollisionGeometry.sides(enemy.shape, enemy.visualSides);
        if (newBucket != oldBucket && context.isBlocked(enemy.x, enemy.y, radius, sides, newBucket)) {
            if (!recoverEnemyWallOverlap(enemy, oldX, oldY, radius, sides, newBucket, context)) {
                enemy.physicsRotation = oldRotation;
            } else {
                context.markEnemyMoved(enemy);
            }
        }
    }

    void maybeStartSkillCast(
            Enemy enemy,
            double playerX,
            double playerY,
            Random rng,
            boolean canSeePlayer,
            TelegraphSink telegraphSink
    ) {
        // The sight lambda ignores its coordinates and returns the caller's canSeePlayer, so
        // casting adds no raycast.
        EnemyTelegraph telegraph = enemyAbilityRuntime.tryStartCast(enemy, playerX, playerY, rng,
                (fromX, fromY, toX, toY) -> canSeePlayer);
        if (telegraph != null) {
            telegraphSink.add(telegraph);
        }
    }

    /**
     * Telegraphs whose source died are dropped without firing. One at windup 1 or below is removed
     * before it fires, so each fires at most once. The rest tick.
     */
    void updateEnemyTelegraphs(List<EnemyTelegraph> telegraphs, TelegraphFireHandler telegraphFireHandler) {
        Iterator<EnemyTelegraph> iterator = telegraphs.iterator();
        while (iterator.hasNext()) {
            EnemyTelegraph telegraph = iterator.next();
            if (telegraph.source.dead) {
                iterator.remove();
                continue;
            }
            if (telegraph.windup <= 1) {
                iterator.remove();
                telegraphFireHandler.fire(telegraph);
            } else {
                telegraph.tick();
            }
        }
    }

    /**
     * Tracking is extended to at least 360 ticks for elites and 240 otherwise, never shortened.
     */
    private void wakeEnemyDirect(Enemy enemy, double knownX, double knownY) {
        enemy.lastKnownX = knownX;
        enemy.lastKnownY = knownY;
        enemy.trackingTimer = Math.max(enemy.trackingTimer, enemy.elite ? 360 : 240);
    }

    /**
     * If min exceeds max, as in a world narrower than a body, min wins.
     */
    private double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Per-tick sight cache keyed by quantized endpoint cells and emptied in beginTick.
     */
    private static final class LineOfSightCache {
        private static final int TILE_SIZE = 28;
        private final Map<Long, Boolean> values = new HashMap<>();

        void clear() {
            values.clear();
        }

        Boolean get(double fromX, double fromY, double toX, double toY) {
            return values.get(key(fromX, fromY, toX, toY));
        }

        void put(double fromX, double fromY, double toX, double toY, boolean value) {
            values.put(key(fromX, fromY, toX, toY), value);
        }

        // Direction-independent key built from both quantized endpoints.
        private long key(double fromX, double fromY, double toX, double toY) {
            // Rounding to the nearest 28-unit cell makes all points within a cell share a key.
            int ax = (int) Math.round(fromX / TILE_SIZE);
            int ay = (int) Math.round(fromY / TILE_SIZE);
            int bx = (int) Math.round(toX / TILE_SIZE);
            int by = (int) Math.round(toY / TILE_SIZE);
            // Each endpoint packs the low 16 bits of both cell coordinates into 32 bits. Negative
            // cells wrap by the mask, and cells 65536 apart share bits. Cell (1, 2) packs to
            // 0x00010002.
            int a = ((ax & 0xffff) << 16) | (ay & 0xffff);
            int b = ((bx & 0xffff) << 16) | (by & 0xffff);
            // Ordering the halves makes A to B and B to A give the same key.
            if (Integer.compareUnsigned(a, b) > 0) {
                int tmp = a;
                a = b;
                b = tmp;
            }
            // a's low 32 bits are zero, so the XOR simply places b there.
            return ((long) a << 32) ^ (b & 0xffffffffL);
        }
    }

    /**
     * Sight cache that outlives ticks. Entries age by a per-tick generation counter, and each read
     * refreshes them, so lines queried often stay cached.
     */
    private static final class GenerationalLineOfSightCache {
        private static final int TILE_SIZE = 28;
        private final Map<Long, Entry> values = new HashMap<>();
        private final int ttlTicks;
        private int generation;

        GenerationalLineOfSightCache(int ttlTicks) {
            // The TTL is at least 1 generation.
            this.ttlTicks = Math.max(1, ttlTicks);
        }

        void beginTick() {
            generation++;
            // Purge stale entries every 32 ticks.
            if ((generation & 31) == 0) {
                values.entrySet().removeIf(entry -> generation - entry.getValue().generation > ttlTicks);
            }
        }

        void clear() {
            values.clear();
            generation = 0;
        }

        Boolean get(double fromX, double fromY, double toX, double toY) {
            Entry entry = values.get(key(fromX, fromY, toX, toY));
            // Expired entries stay in the map until the next purge but read as missing.
            if (entry == null || generation - entry.generation > ttlTicks) {
                return null;
            }
            // Refreshing on a hit gives a sliding expiry.
            entry.generation = generation;
            return entry.value;
        }

        void put(double fromX, double fromY, double toX, double toY, boolean value) {
            // Overwrites any entry for the same cell pair and stamps the current generation.
            values.put(key(fromX, fromY, toX, toY), new Entry(value, generation));
        }

        // Direction-independent key built from both quantized endpoints.
        private long key(double fromX, double fromY, double toX, double toY) {
            int ax = (int) Math.round(fromX / TILE_SIZE);
            int ay = (int) Math.round(fromY / TILE_SIZE);
            int bx = (int) Math.round(toX / TILE_SIZE);
            int by = (int) Math.round(toY / TILE_SIZE);
            int a = ((ax & 0xffff) << 16) | (ay & 0xffff);
            int b = ((bx & 0xffff) << 16) | (by & 0xffff);
            if (Integer.compareUnsigned(a, b) > 0) {
                int tmp = a;
                a = b;
                b = tmp;
            }
            return ((long) a << 32) ^ (b & 0xffffffffL);
        }

        private static final class Entry {
            final boolean value;
            int generation;

            Entry(boolean value, int generation) {
                this.value = value;
                this.generation = generation;
            }
        }
    }

    /**
     * Distances from one goal tile to every reachable tile, found by breadth-first search. They
     * are reused while the goal and map size stay the same, so enemies chasing the same tile share
     * one search. Blocker changes take effect only after invalidate.
     */
    private static final class FlowFieldPathfinder {
        private int[][] distance = new int[0][0];
        private int mapCols;
        private int mapRows;
        private int goalCol = -1;
        private int goalRow = -1;
        private int[] queueCols = new int[0];
        private int[] queueRows = new int[0];

        int nextStep(int fromCol, int fromRow, int toCol, int toRow, int cols, int rows, TileBlocker blocker) {
            // The same tile, a blocked start or a blocked goal returns -1 without building a
            // field.
            if ((fromCol == toCol && fromRow == toRow) || blocker.isBlocked(fromCol, fromRow) || blocker.isBlocked(toCol, toRow)) {
                return -1;
            }
            if (needsRebuild(toCol, toRow, cols, rows)) {
                rebuild(toCol, toRow, cols, rows, blocker);
            }
            // A distance of 0 means the start is the goal, and -1 means it is unreachable; both
            // return -1.
            if (!inside(fromCol, fromRow) || distance[fromRow][fromCol] <= 0) {
                return -1;
            }
            int bestCol = -1;
            int bestRow = -1;
            // Only neighbours strictly closer to the goal than the start can be chosen.
            int bestDistance = distance[fromRow][fromCol];
            for (int dir = 0; dir < PATH_DIR_COLS.length; dir++) {
                int nextCol = fromCol + PATH_DIR_COLS[dir];
                int nextRow = fromRow + PATH_DIR_ROWS[dir];
                if (!inside(nextCol, nextRow) || distance[nextRow][nextCol] < 0 || distance[nextRow][nextCol] >= bestDistance) {
                    continue;
                }
                // Diagonal steps may not cut past a blocked corner.
                if (PATH_DIR_COLS[dir] != 0 && PATH_DIR_ROWS[dir] != 0
                        && (blocker.isBlocked(fromCol + PATH_DIR_COLS[dir], fromRow) || blocker.isBlocked(fromCol, fromRow + PATH_DIR_ROWS[dir]))) {
                    continue;
                }
                bestDistance = distance[nextRow][nextCol];
                bestCol = nextCol;
                bestRow = nextRow;
            }
            return bestCol < 0 ? -1 : bestRow * cols + bestCol;
        }

        /**
         * Goal -1 never matches a tile, so the next query rebuilds while the arrays are kept.
         */
        void invalidate() {
            goalCol = -1;
            goalRow = -1;
        }

        boolean needsRebuild(int toCol, int toRow, int cols, int rows) {
            return goalCol != toCol || goalRow != toRow || mapCols != cols || mapRows != rows || distance.length == 0;
        }

        /**
         * Every tile is reset to -1 and the search is seeded at the goal with distance 0. Each
         * tile is enqueued at most once, so queues of rows * cols suffice. The same corner rule as
         * nextStep keeps the field and the step choice consistent.
         */
        private void rebuild(int toCol, int toRow, int cols, int rows, TileBlocker blocker) {
            ensureScratch(cols, rows);
            goalCol = toCol;
            goalRow = toRow;
            mapCols = cols;
            mapRows = rows;
            for (int row = 0; row < rows; row++) {
                Arrays.fill(distance[row], -1);
            }
            int head = 0;
            int tail = 0;
            queueCols[tail] = toCol;
            queueRows[tail] = toRow;
            tail++;
            distance[toRow][toCol] = 0;
            while (head < tail) {
                int col = queueCols[head];
                int row = queueRows[head];
                head++;
                int next = distance[row][col] + 1;
                for (int dir = 0; dir < PATH_DIR_COLS.length; dir++) {
                    int nextCol = col + PATH_DIR_COLS[dir];
                    int nextRow = row + PATH_DIR_ROWS[dir];
                    if (!inside(nextCol, nextRow) || distance[nextRow][nextCol] >= 0 || blocker.isBlocked(nextCol, nextRow)) {
                        continue;
                    }
                    if (PATH_DIR_COLS[dir] != 0 && PATH_DIR_ROWS[dir] != 0
                            && (blocker.isBlocked(col + PATH_DIR_COLS[dir], row) || blocker.isBlocked(col, row + PATH_DIR_ROWS[dir]))) {
                        continue;
                    }
                    distance[nextRow][nextCol] = next;
                    queueCols[tail] = nextCol;
                    queueRows[tail] = nextRow;
                    tail++;
                }
            }
        }

        /**
         * Reallocates only when the grid size changes.
         */
        private void ensureScratch(int cols, int rows) {
            if (distance.length == rows && distance.length > 0 && distance[0].length == cols) {
                return;
            }
            distance = new int[rows][cols];
            queueCols = new int[rows * cols];
            queueRows = new int[rows * cols];
        }

        /**
         * Uses the dimensions stored by rebuild, which match the query whenever needsRebuild is
         * false.
         */
        private boolean inside(int col, int row) {
            return row >= 0 && col >= 0 && row < mapRows && col < mapCols;
        }
    }

    /**
     * Per-query breadth-first search from the start that stops once the goal is dequeued, then
     * walks predecessors back. Search stamps mark visited tiles, so nothing is cleared between
     * searches.
     */
    private static final class Pathfinder {
        private int[][] visitedStamp = new int[0][0];
        private int[][] prevCol = new int[0][0];
        private int[][] prevRow = new int[0][0];
        private int[] queueCols = new int[0];
        private int[] queueRows = new int[0];
        private int searchStamp = 1;

        int nextStep(int fromCol, int fromRow, int toCol, int toRow, int cols, int rows, TileBlocker blocker) {
            if ((fromCol == toCol && fromRow == toRow) || blocker.isBlocked(fromCol, fromRow) || blocker.isBlocked(toCol, toRow)) {
                return -1;
            }
            ensureScratch(cols, rows);
            int stamp = nextSearchStamp();
            int head = 0;
            int tail = 0;
            queueCols[tail] = fromCol;
            queueRows[tail] = fromRow;
            tail++;
            visitedStamp[fromRow][fromCol] = stamp;
            while (head < tail) {
                int col = queueCols[head];
                int row = queueRows[head];
                head++;
                if (col == toCol && row == toRow) {
                    break;
                }
                for (int dir = 0; dir < PATH_DIR_COLS.length; dir++) {
                    int dx = PATH_DIR_COLS[dir];
                    int dy = PATH_DIR_ROWS[dir];
                    int nextCol = col + dx;
                    int nextRow = row + dy;
                    // The arrays are indexed without a bounds check, so isBlocked must return true
                    // for tiles outside the grid.
                    if (blocker.isBlocked(nextCol, nextRow) || visitedStamp[nextRow][nextCol] == stamp) {
                        continue;
                    }
                    if (dx != 0 && dy != 0 && (blocker.isBlocked(col + dx, row) || blocker.isBlocked(col, row + dy))) {
                        continue;
                    }
                    visitedStamp[nextRow][nextCol] = stamp;
                    prevCol[nextRow][nextCol] = col;
                    prevRow[nextRow][nextCol] = row;
                    queueCols[tail] = nextCol;
                    queueRows[tail] = nextRow;
                    tail++;
                }
            }
            // The goal was never reached, so there is no step.
            if (visitedStamp[toRow][toCol] != stamp) {
                return -1;
            }
            // Walk back from the goal until the tile right after the start.
            int col = toCol;
            int row = toRow;
            while (true) {
                int previousCol = prevCol[row][col];
                int previousRow = prevRow[row][col];
                // For the path start (0,0), then (1,0), then goal (2,1): the goal's predecessor
                // (1,0) is not the start, so the walk moves to it. Its predecessor is the start,
                // so (1,0)'s index is returned.
                if (previousCol == fromCol && previousRow == fromRow) {
                    return row * cols + col;
                }
                col = previousCol;
                row = previousRow;
                if (col < 0 || row < 0) {
                    return -1;
                }
            }
        }

        /**
         * Fresh arrays are zeroed, so the stamp restarts at 1 and no stale tile looks visited.
         */
        private void ensureScratch(int cols, int rows) {
            if (visitedStamp.length == rows && visitedStamp.length > 0 && visitedStamp[0].length == cols) {
                return;
            }
            visitedStamp = new int[rows][cols];
            prevCol = new int[rows][cols];
            prevRow = new int[rows][cols];
            queueCols = new int[rows * cols];
            queueRows = new int[rows * cols];
            searchStamp = 1;
        }

        /**
         * Stamps start at 2 and are never 0. At Integer.MAX_VALUE the visited marks are zeroed and
         * the stamp restarts at 1, so old marks cannot match.
         */
        private int nextSearchStamp() {
            searchStamp++;
            if (searchStamp == Integer.MAX_VALUE) {
                for (int i = 0; i < visitedStamp.length; i++) {
                    Arrays.fill(visitedStamp[i], 0);
                }
                searchStamp = 1;
            }
            return searchStamp;
        }
    }
}
