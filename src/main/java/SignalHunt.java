/*
 * Holds one signal hunt's fixed description plus its discovered and defeated flags, and packs them
 * into a multiplayer entity snapshot.
 */
import dev.branolio.simulation.DynamicWorldSnapshot;
import dev.branolio.simulation.EntityId;

import java.awt.Color;

final class SignalHunt {
    /**
     * The caller's index is added to this base to form the network entity id, so each hunt needs a
     * distinct index for ids to stay distinct.
     */
    private static final long NETWORK_ID_BASE = 5_100_000_000_000_000L;

    final String id;
    final String name;
    final String hint;
    final int unlockDepth;
    final Color color;
    /**
     * Mutable progress flags that feed the flags bit field of every snapshot.
     */
    boolean discovered;
    boolean defeated;

    SignalHunt(String id, String name, String hint, int unlockDepth, Color color) {
        this.id = id;
        this.name = name;
        this.hint = hint;
        this.unlockDepth = unlockDepth;
        this.color = color;
    }

    DynamicWorldSnapshot.EntityState multiplayerSnapshot(int index) {
        // bit 0: discovered, bit 1: defeated
        int flags = (discovered ? 1 : 0)
                | (defeated ? 2 : 0);
        // Name and hint are cut to their first 96 characters; shorter strings pass through whole,
        // and a null would throw here.
        String safeName = name.substring(0, Math.min(96, name.length()));
        String safeHint = hint.substring(0, Math.min(96, hint.length()));
        DynamicWorldSnapshot.EntityPresentation presentation =
                new DynamicWorldSnapshot.EntityPresentation(safeName, safeHint, "SIGNAL",
                        "progression", "hunt", "default", color.getRGB(), color.getRGB(),
                        unlockDepth, 0, 1, 1, 0, -1, -1, flags);
        // All position and motion values are zero; the same flags value is sent here and inside
        // the presentation.
        return new DynamicWorldSnapshot.EntityState(
                new EntityId(NETWORK_ID_BASE + index),
                DynamicWorldSnapshot.Kind.SIGNAL_HUNT,
                id,
                0L,
                0.0,
                0.0,
                0.0,
                0.0,
                0.0,
                0.0,
                0.0,
                0.0,
                flags,
                presentation);
    }
}
