/*
 * Holds one node's fixed placement and the mutable encounter state that ChromaticEncounterService
 * advances, and packs both into a DynamicWorldSnapshot entity for multiplayer. The state fields
 * are package-visible and are changed directly by that service without synchronisation.
 */
import dev.branolio.simulation.DynamicWorldSnapshot;
import dev.branolio.simulation.EntityId;

import java.awt.Color;

/** World anchor that enemies may attune to. */
final class ChromaticNode {
    enum Channel {
        RED("Red", PrimaryStat.RED.color, Affinity.PHYSICAL),
        GREEN("Green", PrimaryStat.GREEN.color, Affinity.VITAL),
        BLUE("Blue", PrimaryStat.BLUE.color, Affinity.MAGIC),
        YELLOW("Yellow", PrimaryStat.YELLOW.color, Affinity.HYBRID);

        final String label;
        final Color color;
        final Affinity affinity;
        Channel(String label, Color color, Affinity affinity) {
            this.label = label;
            this.color = color;
            this.affinity = affinity;
        }
    }

    enum State { DORMANT, SIPHONING, STABILIZED }

    /**
     * The network entity id is this base plus the ordinal given to multiplayerSnapshot.
     */
    private static final long NETWORK_ID_BASE = 8_100_000_000_000_000L;
    private static final int MAX_PRESENTATION_DIMENSION = 8_192;
    final int id;
    final int roomIndex;
    final long seed;
    final double x;
    final double y;
    final Channel channel;
    final boolean major;
    State state = State.DORMANT;
    int pulseTimer;
    int stabilizedTimer;
    /** Frames remaining while enemy pulses are suspended by a player reversal. */
    int reversalTimer;
    /** One Chromatic Siphon reversal is spent on each node encounter. */
    boolean reversalUsed;
    /**
     * The reserve fraction starts full. The encounter service drains it with pulses and refills it
     * during reversals, when out of link range, and when stabilizing.
     */
    double storedColor = 1.0;

    ChromaticNode(int id, int roomIndex, long seed, double x, double y,
                  Channel channel, boolean major) {
        this.id = id;
        this.roomIndex = roomIndex;
        this.seed = seed;
        this.x = x;
        this.y = y;
        // A null channel falls back to YELLOW.
        this.channel = channel == null ? Channel.YELLOW : channel;
        this.major = major;
        // Sets the first pulse delay to 30..90 ticks from the id, which staggers nodes. floorMod
        // keeps the offset non-negative even for a negative id.
        this.pulseTimer = 30 + Math.floorMod(id, 61);
    }

    Color color() {
        return channel.color;
    }

    DynamicWorldSnapshot.EntityState multiplayerSnapshot(int ordinal) {
        // Bits 0–1 hold the state ordinal (0 to 2), bit 2 marks a major node and bit 3 a spent
        // reversal.
        int flags = state.ordinal() | (major ? 4 : 0) | (reversalUsed ? 8 : 0);
        // The pulse and stabilize timers are clamped to 0..8192. The reversal pair sends the
        // remaining frames and at least 1 as the second value, so that value is never zero.
        DynamicWorldSnapshot.EntityPresentation presentation =
                new DynamicWorldSnapshot.EntityPresentation(
                        Long.toString(seed), Integer.toString(roomIndex), channel.name(), "chromatic",
                        state.name(), "default", color().getRGB(), color().getRGB(),
                        presentationDimension(pulseTimer), presentationDimension(stabilizedTimer),
                        Math.max(0, reversalTimer), Math.max(1, reversalTimer + 1),
                        0, -1, -1, flags,
                        DynamicWorldSnapshot.EnemyAttackState.NONE,
                        new DynamicWorldSnapshot.EnemyChromaticLink(
                                id, DynamicWorldSnapshot.EnemyChromaticLink.Channel.valueOf(channel.name())));
        // Major nodes report 48 and minor nodes 36 in the size slot. storedColor is sent as given
        // floored at 0, and again raised to at least 1.
        return new DynamicWorldSnapshot.EntityState(
                new EntityId(NETWORK_ID_BASE + ordinal),
                DynamicWorldSnapshot.Kind.CHROMATIC_NODE, channel.name(), 0L,
                x, y, 0.0, 0.0, major ? 48.0 : 36.0,
                0.0, Math.max(0.0, storedColor), Math.max(1.0, storedColor), flags, presentation);
    }

    private static int presentationDimension(int value) {
        return Math.max(0, Math.min(MAX_PRESENTATION_DIMENSION, value));
    }
}
