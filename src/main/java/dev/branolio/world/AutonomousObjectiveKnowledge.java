package dev.branolio.world;

import java.util.Set;

/**
 * Read-only fog-of-war knowledge supplied by a world surface.
 */
public interface AutonomousObjectiveKnowledge {
    /** Returns whether the given point is currently observed. */
    boolean observed(double x, double y);

    /** Whether this knowledge source can provide exploration frontiers. */
    default boolean supportsExplorationFrontiers() {
        // Sources that keep this default never offer frontiers, so callers can check this before
        // asking for one.
        return false;
    }

    /**
     * Returns the next exploration frontier, or null when none is available. Tiles whose keys are
     * in the excluded set are skipped.
     */
    default WorldExplorationFrontier explorationFrontier(double fromX, double fromY, double goalX, double goalY,
            double clearanceRadius, int collisionSides, Set<Long> excludedTileKeys) {
        // Returning null here means no frontier, the same answer a source gives when it has none
        // left.
        return null;
    }
}
