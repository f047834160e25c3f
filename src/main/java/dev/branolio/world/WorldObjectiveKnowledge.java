/*
 * Adapts suppliers of explored and blocked tile grids, a collision query and an observation query
 * to objective knowledge. Frontier requests are forwarded to a single owned frontier service
 * together with two revision counters. The owner must call explorationChanged or topologyChanged
 * after changing the grids or collision. The service recognises new data only by array identity or
 * a changed revision, so in-place edits without a bump leave its cached result stale.
 */
package dev.branolio.world;

import java.util.Set;
import java.util.function.Supplier;

/** Adapts a world's fog and collision state to objective knowledge with revision counters. */
public final class WorldObjectiveKnowledge implements AutonomousObjectiveKnowledge {
    @FunctionalInterface
    public interface ObservationQuery { boolean observed(double worldX, double worldY); }

    private final Supplier<boolean[][]> exploredTiles;
    private final Supplier<boolean[][]> blockedTiles;
    private final WorldExplorationFrontierService.NavigationPointQuery collision;
    private final int tileSize;
    private final ObservationQuery observation;
    /**
     * One service instance per adapter, so its caches persist across calls.
     */
    private final WorldExplorationFrontierService frontiers =
        new WorldExplorationFrontierService();
    /**
     * Both counters start at 1, which differs from the service's Long.MIN_VALUE sentinel.
     */
    private long explorationRevision = 1L;
    private long topologyRevision = 1L;

    public WorldObjectiveKnowledge(
            Supplier<boolean[][]> exploredTiles,
            Supplier<boolean[][]> blockedTiles,
            WorldExplorationFrontierService.NavigationPointQuery collision,
            int tileSize,
            ObservationQuery observation) {
        this.exploredTiles = exploredTiles;
        this.blockedTiles = blockedTiles;
        this.collision = collision;
        this.tileSize = tileSize;
        this.observation = observation;
    }

    @Override public boolean observed(double x, double y) { return observation.observed(x, y); }
    @Override public boolean supportsExplorationFrontiers() { return true; }

    @Override
    public WorldExplorationFrontier explorationFrontier(
            double fromX, double fromY, double goalX, double goalY, double clearanceRadius,
            int collisionSides, Set<Long> rejectedTileKeys) {
        // The suppliers are invoked on every call; returning the same array instances lets the
        // service reuse its caches.
        return frontiers.select(
            exploredTiles.get(),
            blockedTiles.get(),
            collision,
            explorationRevision,
            topologyRevision,
            tileSize,
            fromX,
            fromY,
            goalX,
            goalY,
            clearanceRadius,
            collisionSides,
            rejectedTileKeys);
    }

    public void explorationChanged() { explorationRevision++; }
    /**
     * Forces the service to rebuild components and recompute every frontier flag on the next
     * request.
     */
    public void topologyChanged() { topologyRevision++; }
}
