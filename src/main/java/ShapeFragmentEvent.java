import dev.branolio.simulation.DynamicWorldSnapshot;
import dev.branolio.simulation.EntityId;

import java.awt.Color;

class ShapeFragmentEvent {
    /**
     * Snapshot ids are this base plus the caller's index, so each index must be unique among
     * fragments sent in one snapshot.
     */
    private static final long NETWORK_ID_BASE = 8_500_000_000_000_000L;

    final double x, y;
    final ShapeFragmentDef fragment;
    final Color color;
    final int seed;
    /**
     * This is the only mutable field; snapshots report it as 1 or 0.
     */
    boolean collected;

    /**
     * Nothing is checked here. fragment and color must be non-null before multiplayerSnapshot,
     * which calls name() and getRGB().
     */
    ShapeFragmentEvent(double x, double y, ShapeFragmentDef fragment, Color color, int seed) {
        this.x = x;
        this.y = y;
        this.fragment = fragment;
        this.color = color;
        this.seed = seed;
    }

    /**
     * Builds the multiplayer view: the fragment name as type id, the seed as action id, and
     * collected as 1 or 0 both in the presentation and in the state.
     */
    DynamicWorldSnapshot.EntityState multiplayerSnapshot(int index) {
        DynamicWorldSnapshot.EntityPresentation presentation =
                new DynamicWorldSnapshot.EntityPresentation(
                        Integer.toString(seed),
                        fragment.name(),
                        "FRAGMENT",
                        "world",
                        "shapeFragment",
                        "default",
                        color.getRGB(),
                        color.getRGB(),
                        0,
                        0,
                        1,
                        1,
                        0,
                        -1,
                        -1,
                        collected ? 1 : 0
                );
        // The id comes from the index, not the seed, so the same fragment gets a different id if
        // its index changes between snapshots.
        return new DynamicWorldSnapshot.EntityState(
                new EntityId(NETWORK_ID_BASE + index),
                DynamicWorldSnapshot.Kind.SHAPE_FRAGMENT,
                fragment.name(),
                0L,
                x,
                y,
                0.0,
                0.0,
                32.0,
                0.0,
                0.0,
                0.0,
                collected ? 1 : 0,
                presentation
        );
    }
}
