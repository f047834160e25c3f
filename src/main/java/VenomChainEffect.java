/*
 * Holds one venom chain from a source point to a target point with a colour and a countdown life,
 * and turns it into a multiplayer entity state. The source point is the entity position, while the
 * target travels as strings in the presentation.
 */
import dev.branolio.simulation.DynamicWorldSnapshot;
import dev.branolio.simulation.EntityId;

import java.awt.Color;

/** Venom chain feedback drawn from one point to another. */
final class VenomChainEffect {
    private static final long NETWORK_ID_BASE = 6_300_000_000_000_000L;
    final double fromX;
    final double fromY;
    final double toX;
    final double toY;
    final Color color;
    final int maxLife;
    int life;

    VenomChainEffect(double fromX, double fromY, double toX, double toY, Color color, int life) {
        this.fromX = fromX;
        this.fromY = fromY;
        this.toX = toX;
        this.toY = toY;
        this.color = color;
        this.life = life;
        // maxLife is at least 1, while life is stored as given and only clamped to zero or more
        // when a snapshot is built.
        maxLife = Math.max(1, life);
    }

    DynamicWorldSnapshot.EntityState multiplayerSnapshot(int ordinal) {
        DynamicWorldSnapshot.EntityPresentation presentation = new DynamicWorldSnapshot.EntityPresentation(
                Double.toString(toX), Double.toString(toY), "CHAIN", "venom",
                "combat", "default", color.getRGB(), color.getRGB(), 0, 0,
                Math.max(0, life), Math.max(1, maxLife), 0, -1, -1, 0);
        // The ordinal is added to a fixed base so that each chain in one snapshot gets its own id.
        return new DynamicWorldSnapshot.EntityState(new EntityId(NETWORK_ID_BASE + ordinal),
                DynamicWorldSnapshot.Kind.VENOM_CHAIN, "VENOM", 0L, fromX, fromY,
                0, 0, 0, 0, 0, 0, 0, presentation);
    }
}
