/*
 * Holds one tessera's world position, pack, buff type, color, seed and activation flag, and turns
 * them into a multiplayer snapshot. Only packId and activated can change after construction.
 */
import dev.branolio.simulation.DynamicWorldSnapshot;
import dev.branolio.simulation.EntityId;

import java.awt.Color;

class MapTessera {
    /**
     * Network ids are this base plus the caller's ordinal, so ordinal 3 becomes
     * 8_200_000_000_000_003.
     */
    private static final long NETWORK_ID_BASE = 8_200_000_000_000_000L;

    final double x, y;
    int packId;
    final int buffType;
    final Color color;
    final int seed;
    boolean activated;

    MapTessera(double x, double y, int packId, int buffType, Color color, int seed) {
        this.x = x;
        this.y = y;
        this.packId = packId;
        this.buffType = buffType;
        this.color = color;
        this.seed = seed;
    }

    /**
     * Activation is sent as 1 or 0 in both the state and the presentation. A negative buffType is
     * sent as 0 in the presentation, while the state's type string keeps the raw value.
     */
    DynamicWorldSnapshot.EntityState multiplayerSnapshot(int ordinal) {
        DynamicWorldSnapshot.EntityPresentation presentation =
                new DynamicWorldSnapshot.EntityPresentation(
                        Integer.toString(packId),
                        Integer.toString(seed),
                        "TESSERA",
                        "world",
                        "tessera",
                        "default",
                        color.getRGB(),
                        color.getRGB(),
                        Math.max(0, buffType),
                        0,
                        1,
                        1,
                        0,
                        -1,
                        -1,
                        activated ? 1 : 0
                );
        return new DynamicWorldSnapshot.EntityState(
                new EntityId(NETWORK_ID_BASE + ordinal),
                DynamicWorldSnapshot.Kind.MAP_TESSERA,
                Integer.toString(buffType),
                0L,
                x,
                y,
                0.0,
                0.0,
                42.0,
                0.0,
                0.0,
                0.0,
                activated ? 1 : 0,
                presentation
        );
    }
}
