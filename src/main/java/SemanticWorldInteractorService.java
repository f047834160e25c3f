/*
 * Keeps a list of placed world objects (terrain blocks, paired refraction anchors, refraction
 * network nodes and spatial gates) and runs their lifetime, collisions, player gate travel and
 * drawing. Proximity queries go through a uniform grid index. The grid is rebuilt lazily whenever
 * `spatialDirty` is set, and `collectNearby` writes its deduplicated results into the shared
 * `queryScratch` list. Projectile, enemy and trigger calls do not detonate terrain blocks at once;
 * they queue detonations that `tick` drains a few at a time after aging every interactor. All
 * effects, spawns and visibility checks go out through the host-supplied `Source` callbacks.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The interactors list is kept in insertion order, and every trim relies on that to treat the
 * lowest index as the oldest entry.
 */
final class SemanticWorldInteractorService {
    /**
     * Before a new interactor is appended, trimForNewInteractor drops the oldest entries until the
     * list holds fewer than this many.
     */
    private static final int MAX_INTERACTORS = 96;
    /**
     * Side length of a square grid cell in world units. A coordinate maps to cell floor(value /
     * 192), so x = 400 falls in cell 2 and x = -1 falls in cell -1.
     */
    private static final int CELL_SIZE = 192;
    /**
     * When the queue already holds this many entries, queueTerrainDetonation discards the oldest
     * pending detonation to make room for the new one.
     */
    private static final int MAX_PENDING_TERRAIN_DETONATIONS = 48;
    /**
     * At most this many queued detonations resolve per tick; the rest wait in queue order for
     * later ticks.
     */
    private static final int MAX_TERRAIN_DETONATIONS_PER_TICK = 8;
    // Ticks both gates stay unusable after a player traversal.
    private static final int PLAYER_TRAVERSAL_COOLDOWN = 18;
    // Range around the player within which the interact key can use a gate and its prompt is shown.
    private static final double MANUAL_GATE_RANGE = 72.0;

    /** Checks whether the player can stand at a position; used to keep a gate exit clear. */
    interface PlayerPositionValidator {
        boolean canOccupy(double x, double y);
    }

    /**
     * A player passing through a spatial gate: where the player lands, the normalized travel
     * direction, the position of the gate they entered and the position of the exit gate.
     */
    record PlayerTraversal(double exitX, double exitY, double directionX, double directionY,
                           double entryX, double entryY, double destinationX, double destinationY) {
    }

    /**
     * Host-side hooks the service calls for the animation clock, player position, combat pulses,
     * visual effects, projectile creation, exit directions, camera visibility, the interact key
     * label and timing records.
     */
    interface Source {
        long animationTick();

        double playerX();

        double playerY();

        void resolveKeystonePulse(double x, double y, int radius, double damage, double minTier, Color color);

        void addKeystonePulse(double x, double y, int radius, int life, Color color, String primitive);

        void addFloatingText(String text, double x, double y, Color color);

        void addScreenShake(int amount);

        void playKeystoneImpact(boolean major);

        void spawnSemanticProjectile(double x, double y, double dx, double dy, double speed, int damage, int radius,
                                     Color color, String label);

        void addSemanticProjectile(SemanticActionEntity projectile);

        double[] projectileExitDirection(double x, double y, double fallbackDx, double fallbackDy);

        boolean isWorldVisible(double x, double y, double margin, double cameraX, double cameraY);

        String interactKeyText();

        void recordFlowPhase(String phase, long nanos);
    }

    /**
     * Lookups here are linear scans. Removal always happens by index or through the iterator,
     * which keeps the remaining entries in their original order.
     */
    private final List<SemanticWorldInteractor> interactors = new ArrayList<>();
    /**
     * Maps a packed cell key to every interactor whose reach overlaps that cell. One interactor
     * can appear in several cells, which is why queries deduplicate.
     */
    private final Map<Long, List<SemanticWorldInteractor>> spatialCells = new HashMap<>();
    /**
     * Shared result buffer for collectNearby. Its contents hold only until the next query, because
     * collectNearby clears it first, and each caller clears it again when finished.
     */
    private final List<SemanticWorldInteractor> queryScratch = new ArrayList<>();
    /**
     * FIFO of terrain blocks waiting to erupt, filled by queueTerrainDetonation and drained by
     * processPendingTerrainDetonations.
     */
    private final Deque<TerrainDetonation> pendingTerrainDetonations = new ArrayDeque<>();
    /**
     * Reusable vertex buffers for the triangle drawings. Each draw method refills them just before
     * use, so no arrays are allocated per frame.
     */
    private final int[] outerTriangleX = new int[3];
    private final int[] outerTriangleY = new int[3];
    private final int[] innerTriangleX = new int[3];
    private final int[] innerTriangleY = new int[3];
    /**
     * Ids start at 1 and only increase, and clear() does not reset them. Refraction pairs use them
     * to find each other through pairId.
     */
    private int nextId = 1;
    /**
     * Query generation counter. An interactor whose stored marker equals the current one has
     * already been added to this query's results.
     */
    private int queryVisitMarker = 1;
    /**
     * Starts true so that the first query builds the grid. Every add, removal or detonation sets
     * it so that the next query rebuilds the grid.
     */
    private boolean spatialDirty = true;

    /**
     * Places a single-charge terrain block with a 1.0 damage factor and no output component. It
     * erupts later, once a matching projectile, an enemy or triggerTerrainNear queues it.
     */
    void addTerrainBlock(double x, double y, double dx, double dy, int radius, int width, int life,
                         Color color, String sourceComponentId, String activationTag, String visualPrimitive) {
        trimForNewInteractor();
        SemanticWorldInteractor block = new SemanticWorldInteractor(nextId++,
                SemanticWorldInteractor.Kind.TERRAIN_BLOCK, x, y, dx, dy, radius, width, life, 1, color,
                sourceComponentId, activationTag, visualPrimitive, "", true, 1.0);
        interactors.add(block);
        spatialDirty = true;
    }

    /**
     * Creates two refraction anchors, one at the source and one at the target, each facing the
     * other and linked by pairId. A projectile entering either anchor leaves from the other with
     * damage times 1.12.
     */
    void addRefractionContract(double sourceX, double sourceY, double targetX, double targetY, int radius, int life,
                               int charges, Color color, String sourceComponentId, String activationTag,
                               String visualPrimitive, String outputComponentId) {
        trimForNewInteractor();
        trimForNewInteractor();
        SemanticWorldInteractor source = new SemanticWorldInteractor(nextId++,
                SemanticWorldInteractor.Kind.REFRACTION_ANCHOR, sourceX, sourceY, targetX - sourceX,
                targetY - sourceY, radius, radius * 2, life, charges, color, sourceComponentId, activationTag,
                visualPrimitive, outputComponentId, true, 1.12);
        SemanticWorldInteractor target = new SemanticWorldInteractor(nextId++,
                SemanticWorldInteractor.Kind.REFRACTION_ANCHOR, targetX, targetY, sourceX - targetX,
                sourceY - targetY, radius, radius * 2, life, charges, color, sourceComponentId, activationTag,
                visualPrimitive, outputComponentId, true, 1.12);
        // refractProjectile resolves the partner only through these ids, so both links have to be
        // set before either anchor is used.
        source.pairId = target.id;
        target.pairId = source.id;
        interactors.add(source);
        interactors.add(target);
        spatialDirty = true;
    }

    /**
     * Adds one node to a per-source refraction network. The oldest nodes of the same source are
     * removed first, so the count never exceeds max(1, maxEchoes).
     */
    void addRefractionNode(double x, double y, double facingX, double facingY, int radius, int life, Color color,
                           String sourceComponentId, String activationTag, String visualPrimitive,
                           String outputComponentId, int charges, int maxEchoes, double echoDamageFactor) {
        int cap = Math.max(1, maxEchoes);
        int existing = 0;
        for (SemanticWorldInteractor interactor : interactors) {
            if (interactor.kind == SemanticWorldInteractor.Kind.REFRACTION_NETWORK
                    && interactor.sourceId.equals(sourceComponentId)) {
                existing++;
            }
        }
        // Each pass removes the lowest-index matching node. With maxEchoes 3 and three existing
        // nodes, one pass removes the oldest, leaving 2, and the add brings the count back to 3.
        while (existing >= cap) {
            for (int i = 0; i < interactors.size(); i++) {
                SemanticWorldInteractor candidate = interactors.get(i);
                if (candidate.kind == SemanticWorldInteractor.Kind.REFRACTION_NETWORK
                        && candidate.sourceId.equals(sourceComponentId)) {
                    interactors.remove(i);
                    existing--;
                    spatialDirty = true;
                    break;
                }
            }
        }
        trimForNewInteractor();
        interactors.add(new SemanticWorldInteractor(nextId++, SemanticWorldInteractor.Kind.REFRACTION_NETWORK,
                x, y, facingX, facingY, radius, radius * 2, life, charges, color, sourceComponentId, activationTag,
                visualPrimitive, outputComponentId, true, echoDamageFactor));
        spatialDirty = true;
    }

    void addSpatialGate(double x, double y, double facingX, double facingY, int radius, int life, Color color,
                        String sourceComponentId, String visualPrimitive, int gateCap) {
        // The cap is at least 2 so a traversal has a gate to exit through. For gateCap 0, the cap
        // is 2: older gates of this source are trimmed to 1, and the new gate makes 2.
        int cap = Math.max(2, gateCap);
        trimOldestGroupMembers(SemanticWorldInteractor.Kind.SPATIAL_GATE, sourceComponentId, cap - 1);
        trimForNewInteractor();
        interactors.add(new SemanticWorldInteractor(nextId++, SemanticWorldInteractor.Kind.SPATIAL_GATE,
                x, y, facingX, facingY, radius, radius * 2, life, 0, color, sourceComponentId, "", visualPrimitive,
                "", false, 0.0));
        spatialDirty = true;
    }

    /**
     * A blank source id counts matching interactors from every source.
     */
    int activeCount(SemanticWorldInteractor.Kind kind) {
        return activeCount(kind, "");
    }

    /**
     * Returns 0 for a null kind. A null source id is treated as blank, which counts every source;
     * otherwise only interactors whose sourceId equals the given id are counted, and expired ones
     * never count.
     */
    int activeCount(SemanticWorldInteractor.Kind kind, String sourceComponentId) {
        if (kind == null) {
            return 0;
        }
        String source = sourceComponentId == null ? "" : sourceComponentId;
        int count = 0;
        for (SemanticWorldInteractor interactor : interactors) {
            if (interactor.kind == kind
                    && !interactor.expired()
                    && (source.isBlank() || source.equals(interactor.sourceId))) {
                count++;
            }
        }
        return count;
    }

    /**
     * Advances every interactor by one tick, removes the ones that report expired, then resolves
     * part of the detonation queue.
     */
    void tick(Source source) {
        boolean removed = false;
        for (Iterator<SemanticWorldInteractor> iterator = interactors.iterator(); iterator.hasNext(); ) {
            SemanticWorldInteractor interactor = iterator.next();
            // Life drops before the expiry check, so an interactor is tested with its decremented
            // life. The traversal cooldown counts down to 0 and stays there.
            interactor.life--;
            interactor.playerTraversalCooldown = Math.max(0, interactor.playerTraversalCooldown - 1);
            if (interactor.expired()) {
                iterator.remove();
                removed = true;
            }
        }
        if (removed) {
            spatialDirty = true;
        }
        // Queued detonations run from their stored references. A block that left the list since it
        // was queued still erupts.
        processPendingTerrainDetonations(source);
    }

    /**
     * Renders every interactor within the camera view, plus the interact prompt for the nearest
     * usable gate. Kinds other than terrain blocks and gates are drawn as refraction anchors.
     */
    void draw(Graphics2D g, Source source, double cameraX, double cameraY) {
        if (interactors.isEmpty()) {
            return;
        }
        // Drawing happens on a copy of the graphics context, so the stroke and any transforms set
        // here never reach the caller's context.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setStroke(new BasicStroke(2.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        // Oscillates between 0 and 1 with the animation tick, and every interactor drawn this
        // frame shares the value.
        double pulse = 0.5 + 0.5 * Math.sin(source.animationTick() * 0.14);
        for (SemanticWorldInteractor interactor : interactors) {
            // The margin is the interactor's reach plus 32, so shapes that extend past their
            // centre are not culled while still partly on screen.
            if (!source.isWorldVisible(interactor.x, interactor.y,
                    interactorReach(interactor) + 32, cameraX, cameraY)) {
                continue;
            }
            int x = (int) Math.round(interactor.x - cameraX);
            int y = (int) Math.round(interactor.y - cameraY);
            // With pulse in 0..1 the value stays between 150 and 246. For example, pulse 0.5 gives
            // 150 + 48 = 198.
            int alpha = Math.max(142, Math.min(246, 150 + (int) Math.round(pulse * 96)));
            if (interactor.kind == SemanticWorldInteractor.Kind.TERRAIN_BLOCK) {
                drawTerrainBlock(g2, interactor, x, y, alpha);
            } else if (interactor.kind == SemanticWorldInteractor.Kind.SPATIAL_GATE) {
                drawSpatialGate(g2, interactor, x, y, alpha);
            } else {
                drawRefractionAnchor(g2, interactor, x, y, alpha);
            }
        }
        // Drawn after the interactors, so the prompt sits on top of the gate shapes.
        drawNearbyGatePrompt(g2, source, cameraX, cameraY);
        g2.dispose();
    }

    // Sweeps the segment the player moved so a fast player cannot pass a gate between sampled
    // positions. `validator` (when non-null) keeps the exit position clear.
    PlayerTraversal traversePlayerSegment(double previousX, double previousY, double currentX, double currentY,
                                          double dx, double dy, double entryX, double entryY, double radius,
                                          PlayerPositionValidator validator) {
        // Finds the first available gate along the player's movement segment, measured by
        // closeness to its start, and then resolves the exit as traversePlayer does.
        double segmentX = currentX - previousX;
        double segmentY = currentY - previousY;
        double lengthSq = segmentX * segmentX + segmentY * segmentY;
        // Below this squared length the player has not moved, and the projection further down
        // would divide by a near-zero length.
        if (lengthSq < 0.001) {
            return null;
        }
        double midX = (previousX + currentX) * 0.5;
        double midY = (previousY + currentY) * 0.5;
        // Queries a circle centred on the segment midpoint, with radius half the segment length
        // plus the player radius plus a 32-unit margin.
        collectNearby(midX, midY, Math.sqrt(lengthSq) * 0.5 + radius + 32);
        SemanticWorldInteractor hit = null;
        double bestT = Double.POSITIVE_INFINITY;
        for (SemanticWorldInteractor interactor : queryScratch) {
            if (!isAvailableSpatialGate(interactor)) {
                continue;
            }
            // t is the clamped projection of the gate centre onto the segment. For a segment from
            // (0,0) to (100,0) and a gate at (30,10), t = 0.3, the closest point is (30,0) and the
            // distance is 10. A gate radius of 16 with a player radius of 12 gives a reach of 28,
            // so that gate counts as a hit.
            double t = Math.max(0, Math.min(1, ((interactor.x - previousX) * segmentX
                    + (interactor.y - previousY) * segmentY) / lengthSq));
            double closestX = previousX + segmentX * t;
            double closestY = previousY + segmentY * t;
            double deltaX = interactor.x - closestX;
            double deltaY = interactor.y - closestY;
            double reach = interactor.radius + radius;
            // Keeps the gate with the smallest t, so the player enters the first gate reached
            // along the path, not merely the nearest one.
            if (deltaX * deltaX + deltaY * deltaY <= reach * reach && t < bestT) {
                bestT = t;
                hit = interactor;
            }
        }
        // Cleared before traversePlayer runs, so the scratch list does not hold stale results
        // after this call.
        queryScratch.clear();
        if (hit == null) {
            return null;
        }
        return traversePlayer(hit, entryX, entryY, dx, dy, radius, validator);
    }

    // Uses the nearest available gate within MANUAL_GATE_RANGE of the player, with the same exit
    // selection as traversePlayerSegment.
    PlayerTraversal traversePlayerNearby(double playerX, double playerY, double facingX, double facingY,
                                         double playerRadius, PlayerPositionValidator validator) {
        return nearbyTraversal(playerX, playerY, facingX, facingY, playerRadius, validator, true);
    }

    // Same check as traversePlayerNearby, but leaves the gate cooldowns untouched.
    PlayerTraversal previewPlayerNearby(double playerX, double playerY, double facingX, double facingY,
                                        double playerRadius, PlayerPositionValidator validator) {
        return nearbyTraversal(playerX, playerY, facingX, facingY, playerRadius, validator, false);
    }

    /**
     * Picks the available gate whose centre is nearest the player within MANUAL_GATE_RANGE plus
     * the gate radius. applyCooldowns decides whether a success puts both gates on cooldown.
     */
    private PlayerTraversal nearbyTraversal(double playerX, double playerY, double facingX, double facingY,
                                            double playerRadius, PlayerPositionValidator validator,
                                            boolean applyCooldowns) {
        collectNearby(playerX, playerY, MANUAL_GATE_RANGE);
        SemanticWorldInteractor hit = null;
        double bestDistSq = Double.POSITIVE_INFINITY;
        for (SemanticWorldInteractor interactor : queryScratch) {
            if (!isAvailableSpatialGate(interactor)) {
                continue;
            }
            double deltaX = interactor.x - playerX;
            double deltaY = interactor.y - playerY;
            double distSq = deltaX * deltaX + deltaY * deltaY;
            // The gate radius is added to the range, so a gate of radius 20 is usable up to 92
            // units from its centre.
            double reach = MANUAL_GATE_RANGE + interactor.radius;
            if (distSq <= reach * reach && distSq < bestDistSq) {
                bestDistSq = distSq;
                hit = interactor;
            }
        }
        queryScratch.clear();
        return hit == null ? null
                : traversePlayer(hit, playerX, playerY, facingX, facingY, playerRadius, validator, applyCooldowns);
    }

    /**
     * Queues every live terrain block whose centre lies within range of the point and whose
     * activation tag accepts triggerTag. Each queued block gets at least 2 damage.
     */
    void triggerTerrainNear(Source source, double x, double y, int range, double damage, String triggerTag) {
        double rangeSq = range * range;
        collectNearby(x, y, range);
        for (SemanticWorldInteractor interactor : queryScratch) {
            if (interactor.kind != SemanticWorldInteractor.Kind.TERRAIN_BLOCK || interactor.expired()
                    || !tagMatches(interactor.activationTag, triggerTag)) {
                continue;
            }
            double dx = interactor.x - x;
            double dy = interactor.y - y;
            if (dx * dx + dy * dy <= rangeSq) {
                queueTerrainDetonation(interactor, Math.max(2, damage));
            }
        }
        queryScratch.clear();
    }

    /**
     * Applies at most one interactor effect per call, the first one reached in query order that
     * touches the projectile. Projectiles without touch budget, and entities that are not
     * projectiles, are ignored.
     */
    void interactProjectile(Source source, SemanticActionEntity projectile) {
        if (projectile == null || projectile.kind != SemanticActionEntity.Kind.PROJECTILE
                || projectile.worldInteractorTouchBudget <= 0) {
            return;
        }
        // Only interactors near the projectile are checked.
        collectNearby(projectile.x, projectile.y, Math.max(4, projectile.radius));
        for (SemanticWorldInteractor interactor : queryScratch) {
            // A projectile never interacts twice with the same interactor, which prevents repeat
            // triggers while it passes through.
            if (interactor.expired() || projectile.hasTouchedWorldInteractor(interactor.id)) {
                continue;
            }
            double dx = projectile.x - interactor.x;
            double dy = projectile.y - interactor.y;
            double reach = interactor.radius + Math.max(4, projectile.radius);
            if (dx * dx + dy * dy > reach * reach) {
                continue;
            }
            // Only projectiles that are not hostile to the player set off terrain blocks.
            // Detonation damage is 75% of the projectile damage, with a minimum of 2, so damage 10
            // gives 7.5.
            if (!projectile.hostileToPlayer && interactor.kind == SemanticWorldInteractor.Kind.TERRAIN_BLOCK
                    && projectileMatchesTag(projectile, interactor.activationTag)) {
                projectile.markWorldInteractorTouched(interactor.id);
                projectile.worldInteractorTouchBudget--;
                queueTerrainDetonation(interactor, Math.max(2, projectile.damage * 0.75));
                queryScratch.clear();
                return;
            }
            // Anchors also accept hostile projectiles whatever their tags; refractProjectile then
            // turns those projectiles against the enemies.
            if (interactor.kind == SemanticWorldInteractor.Kind.REFRACTION_ANCHOR
                    && (projectileMatchesTag(projectile, interactor.activationTag) || projectile.hostileToPlayer)) {
                refractProjectile(source, interactor, projectile);
                queryScratch.clear();
                return;
            }
            // Network nodes need a tag match. Unlike anchors, they do not accept hostile
            // projectiles on that basis alone.
            if (interactor.kind == SemanticWorldInteractor.Kind.REFRACTION_NETWORK
                    && projectileMatchesTag(projectile, interactor.activationTag)) {
                refractProjectileThroughNetwork(source, interactor, projectile);
                queryScratch.clear();
                return;
            }
        }
        queryScratch.clear();
    }

    /**
     * Queues the first terrain block the enemy overlaps and stops. Dead enemies, missing enemies
     * and enemies with no shape value left are skipped.
     */
    void collideEnemy(Source source, Enemy enemy) {
        if (enemy == null || enemy.dead || enemy.shapeValue <= 0) {
            return;
        }
        // Only terrain blocks near the enemy are checked.
        collectNearby(enemy.x, enemy.y, Math.max(8, enemy.size * 0.45));
        for (SemanticWorldInteractor interactor : queryScratch) {
            if (interactor.kind != SemanticWorldInteractor.Kind.TERRAIN_BLOCK || interactor.expired()) {
                continue;
            }
            double dx = enemy.x - interactor.x;
            double dy = enemy.y - interactor.y;
            double reach = interactor.radius + Math.max(8, enemy.size * 0.45);
            if (dx * dx + dy * dy <= reach * reach) {
                // Detonation damage scales with the enemy's maximum shape value, with a minimum of
                // 3. For example, maxShape 500 gives 9.
                queueTerrainDetonation(interactor, Math.max(3, enemy.maxShape * 0.018));
                queryScratch.clear();
                return;
            }
        }
        queryScratch.clear();
    }

    /**
     * Drops every interactor and pending detonation. nextId keeps counting, so ids stay unique
     * after a clear.
     */
    void clear() {
        interactors.clear();
        spatialCells.clear();
        queryScratch.clear();
        pendingTerrainDetonations.clear();
        spatialDirty = true;
    }

    private PlayerTraversal traversePlayer(SemanticWorldInteractor source, double entryX, double entryY, double dx,
                                           double dy, double radius, PlayerPositionValidator validator) {
        return traversePlayer(source, entryX, entryY, dx, dy, radius, validator, true);
    }

    /**
     * Normalizes the travel direction, picks the exit gate, and places the player just beyond the
     * exit along that direction. It shifts the player sideways if the validator rejects the spot
     * and returns null if neither side fits.
     */
    private PlayerTraversal traversePlayer(SemanticWorldInteractor source, double entryX, double entryY, double dx,
                                           double dy, double radius, PlayerPositionValidator validator,
                                           boolean applyCooldowns) {
        double mag = Math.sqrt(dx * dx + dy * dy);
        // With no usable input direction, the entry gate's own facing is used as is, in place of
        // the normalized direction.
        if (mag < 0.001) {
            dx = source.dx;
            dy = source.dy;
            mag = 1;
        }
        dx /= mag;
        dy /= mag;
        SemanticWorldInteractor target = bestSpatialGateExit(source, dx, dy);
        if (target == null) {
            return null;
        }
        double targetX = target.x;
        double targetY = target.y;
        // Clears the exit gate and the player with 8 units to spare. A gate radius of 20 and a
        // player radius of 12 put the player 40 units from the exit centre.
        double offset = target.radius + radius + 8;
        double destX = targetX + dx * offset;
        double destY = targetY + dy * offset;
        // Tries the left perpendicular, then the right, each offset by the player radius plus 10.
        // The validator is only consulted when one is supplied.
        if (validator != null && !validator.canOccupy(destX, destY)) {
            double perpendicularX = -dy;
            double perpendicularY = dx;
            double sideOffset = radius + 10;
            if (validator.canOccupy(destX + perpendicularX * sideOffset, destY + perpendicularY * sideOffset)) {
                destX += perpendicularX * sideOffset;
                destY += perpendicularY * sideOffset;
            } else if (validator.canOccupy(destX - perpendicularX * sideOffset, destY - perpendicularY * sideOffset)) {
                destX -= perpendicularX * sideOffset;
                destY -= perpendicularY * sideOffset;
            } else {
                // No cooldown is applied on this path, so a blocked exit leaves both gates
                // available.
                return null;
            }
        }
        // Preview calls skip this step, so showing a possible traversal never blocks the real one.
        if (applyCooldowns) {
            source.playerTraversalCooldown = PLAYER_TRAVERSAL_COOLDOWN;
            target.playerTraversalCooldown = PLAYER_TRAVERSAL_COOLDOWN;
        }
        return new PlayerTraversal(destX, destY, dx, dy, source.x, source.y, targetX, targetY);
    }

    /**
     * Chooses among the other live, non-cooling gates from the same source. Alignment with the
     * travel direction dominates the choice, and distance breaks ties. Because negative scores are
     * still accepted, any eligible gate can win when none lies ahead.
     */
    private SemanticWorldInteractor bestSpatialGateExit(SemanticWorldInteractor source, double dx, double dy) {
        SemanticWorldInteractor best = null;
        double bestScore = -Double.MAX_VALUE;
        for (SemanticWorldInteractor candidate : interactors) {
            if (candidate == source || candidate.kind != SemanticWorldInteractor.Kind.SPATIAL_GATE
                    || candidate.expired() || candidate.playerTraversalCooldown > 0
                    || !candidate.sourceId.equals(source.sourceId)) {
                continue;
            }
            double deltaX = candidate.x - source.x;
            double deltaY = candidate.y - source.y;
            double distance = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
            // A gate stacked on the entry gate has no defined direction and would drop the player
            // back in place, so it is skipped.
            if (distance < 1) {
                continue;
            }
            double directionScore = (deltaX * dx + deltaY * dy) / distance;
            // Alignment in -1..1 is scaled by 10000. With direction (1,0), a gate at (100,0)
            // scores 10100, one at (400,0) scores 10400 and one at (0,300) scores 300, so the
            // farthest gate straight ahead wins.
            double score = directionScore * 10000 + distance;
            if (score > bestScore) {
                bestScore = score;
                best = candidate;
            }
        }
        return best;
    }

    private boolean isAvailableSpatialGate(SemanticWorldInteractor interactor) {
        return interactor.kind == SemanticWorldInteractor.Kind.SPATIAL_GATE
                && !interactor.expired()
                && interactor.playerTraversalCooldown <= 0;
    }

    /**
     * Moves the projectile out of the paired anchor, makes it friendly, spends a charge on each
     * anchor, tints both anchors toward the projectile's colours and scales its damage. Nothing
     * happens if the partner is gone or expired.
     */
    private void refractProjectile(Source source, SemanticWorldInteractor anchor, SemanticActionEntity projectile) {
        SemanticWorldInteractor partner = interactorById(anchor.pairId);
        if (partner == null || partner.expired()) {
            return;
        }
        // Marking both anchors as touched stops the projectile from refracting again at the
        // partner it now emerges from.
        projectile.markWorldInteractorTouched(anchor.id);
        projectile.markWorldInteractorTouched(partner.id);
        projectile.worldInteractorTouchBudget--;
        // Clearing the hostile flag and the source enemy turns the projectile into a player-side
        // shot.
        projectile.hostileToPlayer = false;
        projectile.sourceEnemy = null;
        projectile.sourceName = "Refraction";
        anchor.charges--;
        partner.charges = Math.max(0, partner.charges - 1);
        absorbProjectilePalette(anchor, projectile);
        absorbProjectilePalette(partner, projectile);
        // The host supplies the exit direction. The projectile is placed 8 units beyond the
        // combined radii so it starts outside the partner.
        double[] exit = source.projectileExitDirection(partner.x, partner.y, projectile.dx, projectile.dy);
        projectile.x = partner.x + exit[0] * (partner.radius + projectile.radius + 8);
        projectile.y = partner.y + exit[1] * (partner.radius + projectile.radius + 8);
        projectile.dx = exit[0];
        projectile.dy = exit[1];
        // For anchors from addRefractionContract the factor is 1.12, so damage 10 becomes 11.2.
        projectile.damage *= anchor.refractionDamageMultiplier;
        source.addKeystonePulse(partner.x, partner.y, partner.radius + 22, 18, partner.color, partner.visualPrimitive);
        source.addFloatingText("Refract", partner.x, partner.y - 46, partner.color);
    }

    /**
     * For every other live node of the same source, spawns an echo projectile leaving that node.
     * The original projectile keeps flying, and only the hit node consumes the projectile's touch
     * budget.
     */
    private void refractProjectileThroughNetwork(Source source,
                                                 SemanticWorldInteractor anchor,
                                                 SemanticActionEntity projectile) {
        int emitted = 0;
        for (SemanticWorldInteractor candidate : interactors) {
            if (candidate == anchor || candidate.kind != SemanticWorldInteractor.Kind.REFRACTION_NETWORK
                    || candidate.expired() || !candidate.sourceId.equals(anchor.sourceId)) {
                continue;
            }
            double[] exit = source.projectileExitDirection(candidate.x, candidate.y, projectile.dx, projectile.dy);
            // Echo damage is the projectile damage times the hit node's factor, and its component
            // id is the node's output component with ".network" appended. Each echo starts 6 units
            // beyond the combined radii.
            SemanticActionEntity echo = SemanticProjectileDerivationService.derive(projectile,
                    interactorOutputComponent(candidate) + ".network", candidate.x + exit[0] * (candidate.radius + projectile.radius + 6),
                    candidate.y + exit[1] * (candidate.radius + projectile.radius + 6), exit[0], exit[1],
                    projectile.radius, projectile.maxLife, projectile.damage * anchor.refractionDamageMultiplier,
                    projectile.speed);
            // With zero budget, interactProjectile ignores the echoes, so they cannot trigger
            // interactors or start further network chains.
            echo.worldInteractorTouchBudget = 0;
            echo.suppressProcRefresh = true;
            source.addSemanticProjectile(echo);
            absorbProjectilePalette(candidate, projectile);
            source.addKeystonePulse(candidate.x, candidate.y, candidate.radius + 18, 16,
                    candidate.color, candidate.visualPrimitive);
            candidate.charges = Math.max(0, candidate.charges - 1);
            emitted++;
        }
        // A network with no other live node changes nothing: the projectile is not marked and
        // keeps its budget, so it may still hit another interactor.
        if (emitted <= 0) {
            return;
        }
        projectile.markWorldInteractorTouched(anchor.id);
        projectile.worldInteractorTouchBudget--;
        anchor.charges = Math.max(0, anchor.charges - 1);
        absorbProjectilePalette(anchor, projectile);
        source.addKeystonePulse(anchor.x, anchor.y, anchor.radius + 18, 16, anchor.color, anchor.visualPrimitive);
        source.addFloatingText("Refract x" + emitted, anchor.x, anchor.y - 38, anchor.color);
    }

    /**
     * Zeroes the block's charges and queues it, unless it is already expired. The dirty flag makes
     * the next query rebuild the grid and re-check expiry.
     */
    private void queueTerrainDetonation(SemanticWorldInteractor interactor, double damage) {
        if (interactor.expired()) {
            return;
        }
        interactor.charges = 0;
        spatialDirty = true;
        // Beyond 48 pending detonations the oldest is dropped, so a burst of triggers cannot grow
        // the queue without bound.
        if (pendingTerrainDetonations.size() >= MAX_PENDING_TERRAIN_DETONATIONS) {
            pendingTerrainDetonations.removeFirst();
        }
        pendingTerrainDetonations.addLast(new TerrainDetonation(interactor, damage));
    }

    /**
     * Resolves up to 8 queued detonations in FIFO order and reports the time spent to the host.
     */
    private void processPendingTerrainDetonations(Source source) {
        if (pendingTerrainDetonations.isEmpty()) {
            // The phase is still reported, with 0 nanoseconds, when nothing is pending.
            source.recordFlowPhase("tick.worldInteractors.terrainDetonations", 0L);
            return;
        }
        long started = System.nanoTime();
        for (int i = 0; i < MAX_TERRAIN_DETONATIONS_PER_TICK && !pendingTerrainDetonations.isEmpty(); i++) {
            TerrainDetonation detonation = pendingTerrainDetonations.removeFirst();
            triggerTerrainBlock(source, detonation.interactor(), detonation.damage());
        }
        source.recordFlowPhase("tick.worldInteractors.terrainDetonations", System.nanoTime() - started);
    }

    /**
     * Resolves one large damage pulse at the block, two smaller pulses to either side across the
     * line from the player, and visual and audio feedback.
     */
    private void triggerTerrainBlock(Source source, SemanticWorldInteractor interactor, double damage) {
        // The eruption radius is at least 42. A radius of 20 and a width of 40 give 60, so the
        // centre pulse deals damage times 1.35, and damage 10 gives 13.5.
        int radius = Math.max(42, interactor.radius + interactor.width);
        source.resolveKeystonePulse(interactor.x, interactor.y, radius, damage * 1.35, 2.6, interactor.color);
        double dqx = interactor.x - source.playerX();
        double dqy = interactor.y - source.playerY();
        // The floor of 1 avoids dividing by zero when the player stands on the block. (px, py) is
        // the unit vector perpendicular to the player-to-block line.
        double mag = Math.max(1, Math.sqrt(dqx * dqx + dqy * dqy));
        double px = -dqy / mag;
        double py = dqx / mag;
        // side takes only the values -1 and 1. With radius 60, the side pulses sit 49.2 units out
        // on each side, have radius 50 and deal damage times 0.74.
        for (int side = -1; side <= 1; side += 2) {
            double ox = side * (radius * 0.82);
            double oy = side * (radius * 0.82);
            source.resolveKeystonePulse(interactor.x + px * ox, interactor.y + py * oy,
                    Math.max(32, radius - 10), damage * 0.74, 1.9, interactor.color);
            source.addKeystonePulse(interactor.x + px * ox, interactor.y + py * oy, radius + 8, 22,
                    interactor.color, interactor.visualPrimitive);
        }
        source.addKeystonePulse(interactor.x, interactor.y, radius + 28, 28, interactor.color, interactor.visualPrimitive);
        source.addFloatingText("Erupt", interactor.x, interactor.y - 54, interactor.color);
        source.addScreenShake(4);
        source.playKeystoneImpact(true);
    }

    /**
     * Linear search by id. Returns null when the id is no longer in the list.
     */
    private SemanticWorldInteractor interactorById(int id) {
        for (SemanticWorldInteractor interactor : interactors) {
            if (interactor.id == id) {
                return interactor;
            }
        }
        return null;
    }

    // Fills `queryScratch` with (deduplicated) interactors overlapping the query region — callers
    // clear() it when finished.
    private void collectNearby(double x, double y, double range) {
        // Clears first, so leftover results from an earlier query never mix with this one.
        queryScratch.clear();
        rebuildSpatialIndexIfDirty();
        int marker = nextQueryVisitMarker();
        // The query square spans every cell it touches. For x = 100 and range 150, that is cells
        // floor(-50/192) = -1 through floor(250/192) = 1.
        int minCellX = cellCoord(x - range);
        int maxCellX = cellCoord(x + range);
        int minCellY = cellCoord(y - range);
        int maxCellY = cellCoord(y + range);
        for (int cellY = minCellY; cellY <= maxCellY; cellY++) {
            for (int cellX = minCellX; cellX <= maxCellX; cellX++) {
                List<SemanticWorldInteractor> cell = spatialCells.get(cellKey(cellX, cellY));
                if (cell == null) {
                    continue;
                }
                for (SemanticWorldInteractor candidate : cell) {
                    // An interactor spanning several visited cells is added only once per query.
                    if (candidate.queryVisitMarker == marker) {
                        continue;
                    }
                    candidate.queryVisitMarker = marker;
                    queryScratch.add(candidate);
                }
            }
        }
    }

    /**
     * Puts every non-expired interactor into each cell its reach square overlaps. Runs only when
     * something has set spatialDirty.
     */
    private void rebuildSpatialIndexIfDirty() {
        if (!spatialDirty) {
            return;
        }
        spatialCells.clear();
        for (SemanticWorldInteractor interactor : interactors) {
            if (interactor.expired()) {
                continue;
            }
            int reach = interactorReach(interactor);
            int minCellX = cellCoord(interactor.x - reach);
            int maxCellX = cellCoord(interactor.x + reach);
            int minCellY = cellCoord(interactor.y - reach);
            int maxCellY = cellCoord(interactor.y + reach);
            for (int cellY = minCellY; cellY <= maxCellY; cellY++) {
                for (int cellX = minCellX; cellX <= maxCellX; cellX++) {
                    spatialCells.computeIfAbsent(cellKey(cellX, cellY), ignored -> new ArrayList<>()).add(interactor);
                }
            }
        }
        spatialDirty = false;
    }

    /**
     * Reach is radius plus width. The max() means a negative width never shrinks it below the
     * radius.
     */
    private int interactorReach(SemanticWorldInteractor interactor) {
        return Math.max(interactor.radius, interactor.radius + interactor.width);
    }

    /**
     * When the counter reaches Integer.MAX_VALUE it restarts at 1 and every stored marker is reset
     * to 0, so an old marker cannot match a new generation.
     */
    private int nextQueryVisitMarker() {
        queryVisitMarker++;
        if (queryVisitMarker == Integer.MAX_VALUE) {
            queryVisitMarker = 1;
            for (SemanticWorldInteractor interactor : interactors) {
                interactor.queryVisitMarker = 0;
            }
        }
        return queryVisitMarker;
    }

    /**
     * Floor division makes negative coordinates map to negative cells. A plain cast would round -1
     * / 192 to cell 0, merging two cells.
     */
    private static int cellCoord(double value) {
        return (int) Math.floor(value / CELL_SIZE);
    }

    /**
     * Packs cell x into the high 32 bits and cell y into the low 32 bits. The mask stops a
     * negative y from sign-extending over the x bits, so (-1, 2) and (0, 2) get distinct keys.
     */
    private static long cellKey(int cellX, int cellY) {
        return ((long) cellX << 32) ^ ((long) cellY & 0xffffffffL);
    }

    /**
     * Holds a reference to the block and the damage fixed when it was queued.
     */
    private record TerrainDetonation(SemanticWorldInteractor interactor, double damage) {
    }

    /**
     * A blank or null tag matches every projectile. Otherwise the tag must appear, ignoring case,
     * inside the component id, action id or effect tag, or equal the visual primitive.
     */
    private boolean projectileMatchesTag(SemanticActionEntity projectile, String activationTag) {
        if (activationTag == null || activationTag.isBlank()) {
            return true;
        }
        return containsIgnoreCase(projectile.componentId, activationTag)
                || containsIgnoreCase(projectile.actionId, activationTag)
                || activationTag.equalsIgnoreCase(projectile.visualPrimitive)
                || containsIgnoreCase(projectile.effectTag, activationTag);
    }

    /**
     * Unlike projectileMatchesTag, this requires an exact match, ignoring case, except that a null
     * or blank expected tag accepts anything.
     */
    private boolean tagMatches(String expected, String actual) {
        return expected == null || expected.isBlank() || expected.equalsIgnoreCase(actual);
    }

    private boolean containsIgnoreCase(String text, String token) {
        return text != null && token != null && text.toLowerCase().contains(token.toLowerCase());
    }

    /**
     * Echoes are labelled with the node's output component, or with its source component when no
     * output component is set.
     */
    private String interactorOutputComponent(SemanticWorldInteractor interactor) {
        return interactor.outputComponentId.isBlank() ? interactor.sourceId : interactor.outputComponentId;
    }

    /**
     * Draws a rotated square aligned with the block's direction, with a translucent fill, a
     * coloured outline, an inner frame and a diagonal. A radius of 20 and a width of 40 give size
     * 40 and inset 8.
     */
    private void drawTerrainBlock(Graphics2D g2, SemanticWorldInteractor interactor, int x, int y, int alpha) {
        g2.translate(x, y);
        g2.rotate(Math.atan2(interactor.dy, interactor.dx));
        int size = Math.max(24, interactor.radius + interactor.width / 2);
        int inset = Math.max(5, size / 5);
        g2.setColor(new Color(interactor.color.getRed(), interactor.color.getGreen(),
                interactor.color.getBlue(), Math.max(48, alpha / 2)));
        g2.fillRect(-size / 2, -size / 2, size, size);
        g2.setColor(new Color(interactor.color.getRed(), interactor.color.getGreen(),
                interactor.color.getBlue(), alpha));
        g2.drawRect(-size / 2, -size / 2, size, size);
        g2.setColor(new Color(235, 240, 236, Math.min(230, alpha + 16)));
        g2.drawRect(-size / 2 + inset, -size / 2 + inset, size - inset * 2, size - inset * 2);
        g2.drawLine(-size / 2 + inset, size / 2 - inset, size / 2 - inset, -size / 2 + inset);
        // Undoes the rotation and then the translation, in reverse order, so later shapes draw in
        // the untransformed space.
        g2.rotate(-Math.atan2(interactor.dy, interactor.dx));
        g2.translate(-x, -y);
    }

    /**
     * Draws a filled triangle pointing along the facing, an inverted inner triangle and spokes
     * joining them. Network nodes get a larger core dot than anchors, and charge-limited
     * interactors show up to 7 charge dots.
     */
    private void drawRefractionAnchor(Graphics2D g2, SemanticWorldInteractor interactor, int x, int y, int alpha) {
        int radius = Math.max(12, interactor.radius);
        double angle = Math.atan2(interactor.dy, interactor.dx) + Math.PI * 0.5;
        trianglePoints(outerTriangleX, outerTriangleY, x, y, radius, angle);
        // Adding π flips the inner triangle relative to the outer one.
        trianglePoints(innerTriangleX, innerTriangleY, x, y, Math.max(6, (int) Math.round(radius * 0.56)),
                angle + Math.PI);
        int fillAlpha = Math.max(58, alpha / 2);
        g2.setColor(new Color(interactor.color.getRed(), interactor.color.getGreen(), interactor.color.getBlue(), fillAlpha));
        g2.fillPolygon(outerTriangleX, outerTriangleY, 3);
        g2.setColor(new Color(interactor.secondaryColor.getRed(), interactor.secondaryColor.getGreen(), interactor.secondaryColor.getBlue(), alpha));
        g2.drawPolygon(outerTriangleX, outerTriangleY, 3);
        g2.setColor(new Color(interactor.color.getRed(), interactor.color.getGreen(), interactor.color.getBlue(), Math.min(235, alpha + 20)));
        g2.drawPolygon(innerTriangleX, innerTriangleY, 3);
        // Each outer vertex joins the next inner vertex, which gives the spokes a twisted look.
        for (int i = 0; i < 3; i++) {
            g2.drawLine(outerTriangleX[i], outerTriangleY[i], innerTriangleX[(i + 1) % 3], innerTriangleY[(i + 1) % 3]);
        }
        int coreRadius = interactor.kind == SemanticWorldInteractor.Kind.REFRACTION_NETWORK ? 5 : 3;
        g2.setColor(new Color(245, 248, 255, Math.min(240, alpha + 28)));
        g2.fillOval(x - coreRadius, y - coreRadius, coreRadius * 2, coreRadius * 2);
        if (interactor.chargeLimited && interactor.charges > 0) {
            int dotCount = Math.min(7, interactor.charges);
            int dotRadius = Math.max(8, (int) Math.round(radius * 0.42));
            g2.setColor(new Color(interactor.secondaryColor.getRed(), interactor.secondaryColor.getGreen(), interactor.secondaryColor.getBlue(), Math.min(245, alpha + 30)));
            for (int i = 0; i < dotCount; i++) {
                // The dots are spaced evenly around a circle, starting at -π/2, which points up on
                // screen because y grows downward.
                double dotAngle = -Math.PI * 0.5 + i * Math.PI * 2.0 / dotCount;
                int dx = x + (int) Math.round(Math.cos(dotAngle) * dotRadius);
                int dy = y + (int) Math.round(Math.sin(dotAngle) * dotRadius);
                g2.fillOval(dx - 2, dy - 2, 4, 4);
            }
        }
    }

    /**
     * Draws a dark-filled triangle with a coloured outline, an inverted inner triangle, straight
     * spokes and a chevron showing the gate's facing.
     */
    private void drawSpatialGate(Graphics2D g2, SemanticWorldInteractor interactor, int x, int y, int alpha) {
        int radius = Math.max(14, interactor.radius);
        double angle = Math.atan2(interactor.dy, interactor.dx) + Math.PI * 0.5;
        trianglePoints(outerTriangleX, outerTriangleY, x, y, radius, angle);
        trianglePoints(innerTriangleX, innerTriangleY, x, y, Math.max(7, (int) Math.round(radius * 0.62)),
                angle + Math.PI);
        g2.setColor(new Color(18, 12, 32, Math.max(150, alpha)));
        g2.fillPolygon(outerTriangleX, outerTriangleY, 3);
        g2.setColor(new Color(interactor.color.getRed(), interactor.color.getGreen(), interactor.color.getBlue(),
                Math.min(245, alpha + 22)));
        g2.drawPolygon(outerTriangleX, outerTriangleY, 3);
        g2.setColor(new Color(interactor.secondaryColor.getRed(), interactor.secondaryColor.getGreen(),
                interactor.secondaryColor.getBlue(), Math.min(235, alpha + 12)));
        g2.drawPolygon(innerTriangleX, innerTriangleY, 3);
        // Unlike the anchor drawing, each outer vertex joins the inner vertex with the same index.
        for (int i = 0; i < 3; i++) {
            g2.drawLine(outerTriangleX[i], outerTriangleY[i], innerTriangleX[i], innerTriangleY[i]);
        }
        // The chevron tip lies along the facing at one third of the radius (at least 5). Its two
        // arms run back to points behind the centre, offset sideways by 0.65 of that length.
        int arrowLength = Math.max(5, radius / 3);
        int endX = x + (int) Math.round(interactor.dx * arrowLength);
        int endY = y + (int) Math.round(interactor.dy * arrowLength);
        int sideX = (int) Math.round(-interactor.dy * arrowLength * 0.65);
        int sideY = (int) Math.round(interactor.dx * arrowLength * 0.65);
        g2.drawLine(endX, endY, x - (int) Math.round(interactor.dx * arrowLength) + sideX,
                y - (int) Math.round(interactor.dy * arrowLength) + sideY);
        g2.drawLine(endX, endY, x - (int) Math.round(interactor.dx * arrowLength) - sideX,
                y - (int) Math.round(interactor.dy * arrowLength) - sideY);
    }

    // Shows the interact key above the nearest usable gate within MANUAL_GATE_RANGE of the player.
    private void drawNearbyGatePrompt(Graphics2D g2, Source source, double cameraX, double cameraY) {
        // Scans the whole list instead of the grid, so it reads neither the spatial index nor
        // queryScratch while drawing.
        SemanticWorldInteractor nearest = null;
        double bestDistSq = Double.POSITIVE_INFINITY;
        for (SemanticWorldInteractor interactor : interactors) {
            if (!isAvailableSpatialGate(interactor)) {
                continue;
            }
            double deltaX = interactor.x - source.playerX();
            double deltaY = interactor.y - source.playerY();
            double distSq = deltaX * deltaX + deltaY * deltaY;
            double reach = MANUAL_GATE_RANGE + interactor.radius;
            if (distSq <= reach * reach && distSq < bestDistSq) {
                bestDistSq = distSq;
                nearest = interactor;
            }
        }
        if (nearest == null) {
            return;
        }
        // The prompt is hidden when no other eligible gate of the same source exists, because the
        // key could not produce a traversal.
        if (bestSpatialGateExit(nearest, nearest.dx, nearest.dy) == null) {
            return;
        }
        int px = (int) Math.round(nearest.x - cameraX);
        int py = (int) Math.round(nearest.y - cameraY - nearest.radius - 15);
        String label = source.interactKeyText();
        // The box is the label width plus 10 pixels of padding, and at least 18 pixels wide,
        // centred over the gate.
        int labelWidth = Math.max(18, g2.getFontMetrics().stringWidth(label) + 10);
        g2.setColor(new Color(8, 12, 18, 220));
        g2.fillRect(px - labelWidth / 2, py - 11, labelWidth, 18);
        g2.setColor(new Color(255, 232, 164, 230));
        g2.drawRect(px - labelWidth / 2, py - 11, labelWidth, 18);
        g2.drawString(label, px - g2.getFontMetrics().stringWidth(label) / 2, py + 3);
    }

    /**
     * Writes three vertices 120 degrees apart, starting at the given angle, into the shared
     * buffers. It overwrites whatever the previous shape stored there.
     */
    private void trianglePoints(int[] xs, int[] ys, int x, int y, int radius, double angle) {
        for (int i = 0; i < 3; i++) {
            double pointAngle = angle + i * Math.PI * 2.0 / 3.0;
            xs[i] = x + (int) Math.round(Math.cos(pointAngle) * radius);
            ys[i] = y + (int) Math.round(Math.sin(pointAngle) * radius);
        }
    }

    /**
     * Shifts the interactor's primary colour 32% and its secondary colour 44% toward the
     * projectile's colours. Repeated hits keep drifting the interactor toward the projectiles it
     * handles.
     */
    private void absorbProjectilePalette(SemanticWorldInteractor interactor, SemanticActionEntity projectile) {
        interactor.color = blend(interactor.color, projectile.color, 0.32);
        interactor.secondaryColor = blend(interactor.secondaryColor, projectile.secondaryColor, 0.44);
    }

    /**
     * Linear interpolation per channel, with the factor clamped to 0..1. For example, red 100
     * blended toward 200 at 0.32 gives 132. The result is opaque; the draw methods apply their own
     * alpha.
     */
    private Color blend(Color base, Color overlay, double factor) {
        double f = Math.max(0, Math.min(1, factor));
        return new Color(
                (int) Math.round(base.getRed() + (overlay.getRed() - base.getRed()) * f),
                (int) Math.round(base.getGreen() + (overlay.getGreen() - base.getGreen()) * f),
                (int) Math.round(base.getBlue() + (overlay.getBlue() - base.getBlue()) * f));
    }

    /**
     * Removes entries from the front of the list, the oldest, until fewer than MAX_INTERACTORS
     * remain. It marks the grid dirty only if something was removed.
     */
    private void trimForNewInteractor() {
        boolean removed = false;
        while (interactors.size() >= MAX_INTERACTORS && !interactors.isEmpty()) {
            interactors.remove(0);
            removed = true;
        }
        if (removed) {
            spatialDirty = true;
        }
    }

    // Removes the oldest interactors of a kind from one source until at most maxRemaining remain.
    private void trimOldestGroupMembers(SemanticWorldInteractor.Kind kind, String sourceId, int maxRemaining) {
        int count = 0;
        for (SemanticWorldInteractor interactor : interactors) {
            if (interactor.kind == kind && interactor.sourceId.equals(sourceId)) {
                count++;
            }
        }
        // Each pass removes the lowest-index match. addSpatialGate passes cap - 1, which leaves
        // room for the gate it is about to add.
        while (count > maxRemaining) {
            for (int i = 0; i < interactors.size(); i++) {
                SemanticWorldInteractor candidate = interactors.get(i);
                if (candidate.kind == kind && candidate.sourceId.equals(sourceId)) {
                    interactors.remove(i);
                    count--;
                    spatialDirty = true;
                    break;
                }
            }
        }
    }
}
