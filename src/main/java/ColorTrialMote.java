/*
 * One collectible mote in a color trial: a fixed position, color and order in the sequence, plus a
 * collected flag. multiplayerSnapshot packs it into a DynamicWorldSnapshot entity keyed to its
 * trial, with collected sent as flag bit 1.
 */
import dev.branolio.simulation.DynamicWorldSnapshot;
import dev.branolio.simulation.EntityId;

import java.awt.Color;

class ColorTrialMote {
    /**
     * Separate from the trial base, so mote ids never overlap trial ids within the ranges used
     * below.
     */
    private static final long NETWORK_ID_BASE = 8_700_000_000_000_000L;

    final double x;
    final double y;
    final Color color;
    final int sequenceIndex;
    boolean collected;

    ColorTrialMote(double x, double y, Color color, int sequenceIndex) {
        this.x = x;
        this.y = y;
        this.color = color;
        this.sequenceIndex = sequenceIndex;
    }

    /**
     * trialId ties the mote to its trial in both the id and the key string. motePosition only
     * affects the id.
     */
    DynamicWorldSnapshot.EntityState multiplayerSnapshot(int trialId, int motePosition) {
        DynamicWorldSnapshot.EntityPresentation presentation =
                new DynamicWorldSnapshot.EntityPresentation(
                        Integer.toString(trialId),
                        Integer.toString(sequenceIndex),
                        "MOTE",
                        "world",
                        "color",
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
                        collected ? 1 : 0);
        return new DynamicWorldSnapshot.EntityState(
                new EntityId(NETWORK_ID_BASE + trialId * 1024L + motePosition),
                DynamicWorldSnapshot.Kind.COLOR_TRIAL_MOTE,
                Integer.toString(trialId),
                0L,
                x,
                y,
                0,
                0,
                12,
                0,
                0,
                0,
                collected ? 1 : 0,
                presentation);
    }
}
