/*
 * Holds one reward cache's fixed position, seed, substrate and color, plus a mutable opened flag,
 * and turns them into a multiplayer entity snapshot. The constructor replaces a null substrate
 * with INERT and a null color with a fixed default.
 */
import dev.branolio.simulation.DynamicWorldSnapshot;
import dev.branolio.simulation.EntityId;

import java.awt.Color;

final class WorldRewardCache {
    /**
     * Network ids start at this fixed base plus the cache's index in the world's cache list, so
     * each cache's id depends only on that index.
     */
    private static final long NETWORK_ID_BASE = 8_300_000_000_000_000L;

    final double x;
    final double y;
    final long seed;
    final WorldFloorSubstrate.Property substrate;
    final Color color;
    boolean opened;

    WorldRewardCache(double x, double y, long seed, WorldFloorSubstrate.Property substrate, Color color) {
        this.x = x;
        this.y = y;
        this.seed = seed;
        this.substrate = substrate == null ? WorldFloorSubstrate.Property.INERT : substrate;
        this.color = color == null ? new Color(154, 188, 202) : color;
    }

    /**
     * The same index must be passed for a given cache, because it alone sets the network id; for
     * example, index 3 gives 8_300_000_000_000_003. The opened flag is sent as 1 or 0 in both the
     * presentation and the state, and the seed is sent as a decimal string.
     */
    DynamicWorldSnapshot.EntityState multiplayerSnapshot(int index) {
        DynamicWorldSnapshot.EntityPresentation presentation = new DynamicWorldSnapshot.EntityPresentation(
                Long.toString(seed), substrate.name(), "CACHE", "world", "reward", "default",
                color.getRGB(), color.getRGB(), 0, 0, 1, 1, 0, -1, -1,
                opened ? 1 : 0);
        return new DynamicWorldSnapshot.EntityState(
                new EntityId(NETWORK_ID_BASE + index),
                DynamicWorldSnapshot.Kind.REWARD_CACHE,
                substrate.name(), 0L, x, y, 0.0, 0.0, 44.0, 0.0, 0.0, 0.0,
                opened ? 1 : 0, presentation);
    }
}
