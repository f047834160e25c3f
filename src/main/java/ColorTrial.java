/*
 * Holds one color trial's position, color, seed, motes and mutable progress counters.
 * multiplayerSnapshot packs that state into a DynamicWorldSnapshot entity, with progress carried
 * in the presentation fields and the active and completed flags packed into bits.
 */
import dev.branolio.simulation.DynamicWorldSnapshot;
import dev.branolio.simulation.EntityId;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

class ColorTrial {
    /**
     * Base for trial entity ids. Motes use a separate base so trial and mote ids stay apart.
     */
    private static final long NETWORK_ID_BASE = 8_600_000_000_000_000L;

    final double x;
    final double y;
    final Color color;
    final int seed;
    /**
     * The list itself is final, but motes are added and removed through it.
     */
    final List<ColorTrialMote> motes = new ArrayList<>();
    boolean active;
    boolean completed;
    int timer;
    int maxTimer;
    int collected;
    int wrongPicks;
    int cuePulseTimer;
    int wrongPickupCooldown;

    ColorTrial(double x, double y, Color color, int seed) {
        this.x = x;
        this.y = y;
        this.color = color;
        this.seed = seed;
    }

    DynamicWorldSnapshot.EntityState multiplayerSnapshot(int trialId) {
        // active is bit 1 and completed is bit 2. For example, a trial that is both active and
        // completed sends 3.
        int flags = (active ? 1 : 0) | (completed ? 2 : 0);
        // Counters are floored at 0 and maxTimer at 1 before sending, so a receiver never gets a
        // negative count or a zero maximum.
        DynamicWorldSnapshot.EntityPresentation presentation =
                new DynamicWorldSnapshot.EntityPresentation(
                        Integer.toString(seed),
                        Integer.toString(collected),
                        "TRIAL",
                        "world",
                        "color",
                        "default",
                        color.getRGB(),
                        color.getRGB(),
                        Math.max(0, wrongPicks),
                        Math.max(0, cuePulseTimer),
                        Math.max(0, timer),
                        Math.max(1, maxTimer),
                        Math.max(0, wrongPickupCooldown),
                        -1,
                        -1,
                        flags);
        // Id is the base plus trialId. Distinct trial ids therefore give distinct entity ids, and
        // trialId is also sent as the key string.
        return new DynamicWorldSnapshot.EntityState(
                new EntityId(NETWORK_ID_BASE + trialId),
                DynamicWorldSnapshot.Kind.COLOR_TRIAL,
                Integer.toString(trialId),
                0L,
                x,
                y,
                0,
                0,
                42,
                0,
                0,
                0,
                flags,
                presentation);
    }
}
