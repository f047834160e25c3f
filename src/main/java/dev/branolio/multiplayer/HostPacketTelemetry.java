/*
 * Accumulates, for each payload family, the host's logical packet count, transmission count,
 * payload bytes and estimated wire bytes at three levels: lifetime totals, the totals of the
 * current tick, and a copy of the tick with the most wire bytes. record() first rotates the tick
 * window whenever the tick value changes. That rotation offers the finished tick to the peak
 * before clearing it, and then record() adds to the lifetime and tick arrays by family ordinal.
 * snapshot() runs the same peak check, so the current tick can appear as the peak, and then builds
 * immutable records. record, snapshot and reset synchronize on the instance, so the shared arrays
 * change under one lock.
 */
package dev.branolio.multiplayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Measures the packets that the host transmits, grouped by payload family.
 * Logical packets and their estimated wire bytes are recorded once and then multiplied by fanout.
 */
public final class HostPacketTelemetry {
    /** Estimated envelope added to every emitted packet transmission. */
    public static final int PER_TRANSMISSION_OVERHEAD_BYTES = 37;

    /**
     * Each counter array is sized from values().length and indexed by ordinal, so adding or
     * reordering constants changes those indexes for every array together.
     */
    public enum Family {
        CONTROL("Control"),
        TOPOLOGY("World topology"),
        DYNAMIC_CHECKPOINT("Full checkpoint"),
        DYNAMIC_DELTA("World delta"),
        PRESENTATION("Presentation"),
        AUDIO("Audio"),
        BUILD("Player build"),
        RECOVERY("Join / recovery");

        private final String label;

        Family(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }
    }

    public record FamilySnapshot(
            Family family,
            long logicalPackets,
            long transmissions,
            long logicalPacketBytes,
            long estimatedWireBytes
    ) {
        /**
         * Counts the copies beyond the first one for each logical packet. For example, 3 packets
         * each sent to 4 recipients give 12 transmissions and 9 fanout copies.
         */
        public long fanoutCopies() {
            return Math.max(0L, transmissions - logicalPackets);
        }
    }

    public record PeakTick(
            long tick,
            long logicalPackets,
            long transmissions,
            long logicalPacketBytes,
            long estimatedWireBytes,
            long suspectedDuplicateDynamicPackets,
            List<FamilySnapshot> families
    ) {
        /**
         * A null list becomes empty, and copyOf keeps later changes to the caller's list out of
         * the record.
         */
        public PeakTick {
            families = families == null ? List.of() : List.copyOf(families);
        }

        /**
         * Tick -1 means no peak has been captured, the same value that reset() restores.
         */
        public static PeakTick empty() {
            return new PeakTick(-1L, 0L, 0L, 0L, 0L, 0L, List.of());
        }
    }

    public record Snapshot(
            long classifiedWireBytes,
            long logicalPacketBytes,
            long logicalPackets,
            long transmissions,
            long suspectedDuplicateDynamicPackets,
            List<FamilySnapshot> families,
            PeakTick peakTick
    ) {
        public Snapshot {
            families = families == null ? List.of() : List.copyOf(families);
            // A missing peak is replaced by the empty peak, so callers never receive null here.
            peakTick = peakTick == null ? PeakTick.empty() : peakTick;
        }

        public static Snapshot empty() {
            return new Snapshot(0L, 0L, 0L, 0L, 0L, List.of(), PeakTick.empty());
        }
    }

    /**
     * Lifetime totals cover everything recorded since construction or the last reset().
     */
    private final long[] lifetimeLogicalPackets = new long[Family.values().length];
    private final long[] lifetimeTransmissions = new long[Family.values().length];
    private final long[] lifetimeLogicalBytes = new long[Family.values().length];
    private final long[] lifetimeWireBytes = new long[Family.values().length];

    /**
     * These hold only the tick named by activeTick and are zeroed each time the tick changes.
     */
    private final long[] tickLogicalPackets = new long[Family.values().length];
    private final long[] tickTransmissions = new long[Family.values().length];
    private final long[] tickLogicalBytes = new long[Family.values().length];
    private final long[] tickWireBytes = new long[Family.values().length];

    /**
     * This is a copy of the tick arrays taken when that tick's summed wire bytes beat the previous
     * peak.
     */
    private final long[] peakLogicalPackets = new long[Family.values().length];
    private final long[] peakTransmissions = new long[Family.values().length];
    private final long[] peakLogicalBytes = new long[Family.values().length];
    private final long[] peakWireBytes = new long[Family.values().length];

    /**
     * Long.MIN_VALUE is a sentinel for "no tick seen yet", and capturePeakIfNeeded skips the
     * capture while it holds.
     */
    private long activeTick = Long.MIN_VALUE;
    private long tickDuplicateDynamicPackets;
    private long lifetimeDuplicateDynamicPackets;
    private long peakTick = -1L;
    private long peakTickWireBytes;
    private long peakTickDuplicateDynamicPackets;
    private long lastStreamingDynamicTick = Long.MIN_VALUE;

    /** Records one logical payload. {@code transmissions} is the concrete fanout recipient count. */
    public synchronized void record(Family family, long tick, int packetBytes, int transmissions) {
        // Invalid input is dropped silently. A zero-byte payload is still counted, because each of
        // its copies carries the overhead.
        if (family == null || packetBytes < 0 || transmissions <= 0) {
            return;
        }
        // Rotation must run before the additions, or these counts would land in the previous
        // tick's arrays and be wiped.
        rotateTick(tick);
        int ordinal = family.ordinal();
        long copyCount = transmissions;
        // The cast to long keeps the product from overflowing int. For example, 100 bytes sent to
        // 3 recipients gives (100 + 37) * 3 = 411 wire bytes.
        long wireBytes = ((long) packetBytes + PER_TRANSMISSION_OVERHEAD_BYTES) * copyCount;

        lifetimeLogicalPackets[ordinal]++;
        lifetimeTransmissions[ordinal] += copyCount;
        // Payload bytes are counted once per logical packet, whatever the fanout.
        lifetimeLogicalBytes[ordinal] += packetBytes;
        lifetimeWireBytes[ordinal] += wireBytes;

        tickLogicalPackets[ordinal]++;
        tickTransmissions[ordinal] += copyCount;
        tickLogicalBytes[ordinal] += packetBytes;
        tickWireBytes[ordinal] += wireBytes;

        // Both dynamic families share one last-tick marker. A checkpoint and a delta recorded at
        // the same tick therefore count one duplicate, and a third dynamic packet at that tick
        // counts a second.
        if (family == Family.DYNAMIC_CHECKPOINT || family == Family.DYNAMIC_DELTA) {
            if (lastStreamingDynamicTick == tick) {
                tickDuplicateDynamicPackets++;
                lifetimeDuplicateDynamicPackets++;
            }
            lastStreamingDynamicTick = tick;
        }
    }

    public synchronized Snapshot snapshot() {
        // Without this call the peak would ignore the tick still in progress until some later tick
        // arrives. The tick arrays are not cleared, so a later snapshot can raise the peak again.
        capturePeakIfNeeded();
        List<FamilySnapshot> lifetime = snapshots(
                lifetimeLogicalPackets,
                lifetimeTransmissions,
                lifetimeLogicalBytes,
                lifetimeWireBytes
        );
        List<FamilySnapshot> hottestTick = snapshots(
                peakLogicalPackets,
                peakTransmissions,
                peakLogicalBytes,
                peakWireBytes
        );
        return new Snapshot(
                sum(lifetimeWireBytes),
                sum(lifetimeLogicalBytes),
                sum(lifetimeLogicalPackets),
                sum(lifetimeTransmissions),
                lifetimeDuplicateDynamicPackets,
                lifetime,
                new PeakTick(
                        peakTick,
                        sum(peakLogicalPackets),
                        sum(peakTransmissions),
                        sum(peakLogicalBytes),
                        sum(peakWireBytes),
                        peakTickDuplicateDynamicPackets,
                        hottestTick
                )
        );
    }

    /**
     * Returns every counter and sentinel to its constructed state, including the
     * duplicate-tracking marker.
     */
    public synchronized void reset() {
        clear(lifetimeLogicalPackets);
        clear(lifetimeTransmissions);
        clear(lifetimeLogicalBytes);
        clear(lifetimeWireBytes);
        clear(tickLogicalPackets);
        clear(tickTransmissions);
        clear(tickLogicalBytes);
        clear(tickWireBytes);
        clear(peakLogicalPackets);
        clear(peakTransmissions);
        clear(peakLogicalBytes);
        clear(peakWireBytes);
        activeTick = Long.MIN_VALUE;
        tickDuplicateDynamicPackets = 0L;
        lifetimeDuplicateDynamicPackets = 0L;
        peakTick = -1L;
        peakTickWireBytes = 0L;
        peakTickDuplicateDynamicPackets = 0L;
        lastStreamingDynamicTick = Long.MIN_VALUE;
    }

    private void rotateTick(long tick) {
        // Any tick value other than the active one, earlier or later, closes the current window
        // and starts a fresh one.
        if (activeTick == tick) {
            return;
        }
        capturePeakIfNeeded();
        clear(tickLogicalPackets);
        clear(tickTransmissions);
        clear(tickLogicalBytes);
        clear(tickWireBytes);
        tickDuplicateDynamicPackets = 0L;
        activeTick = tick;
    }

    private void capturePeakIfNeeded() {
        long tickBytes = sum(tickWireBytes);
        // The peak is replaced only by strictly more wire bytes, so a tie keeps the earlier tick.
        // A tick of 411 bytes does not displace a peak of 411.
        if (activeTick == Long.MIN_VALUE || tickBytes <= peakTickWireBytes) {
            return;
        }
        peakTick = activeTick;
        peakTickWireBytes = tickBytes;
        peakTickDuplicateDynamicPackets = tickDuplicateDynamicPackets;
        copy(tickLogicalPackets, peakLogicalPackets);
        copy(tickTransmissions, peakTransmissions);
        copy(tickLogicalBytes, peakLogicalBytes);
        copy(tickWireBytes, peakWireBytes);
    }

    private static List<FamilySnapshot> snapshots(
            long[] logicalPackets,
            long[] transmissions,
            long[] logicalBytes,
            long[] wireBytes
    ) {
        List<FamilySnapshot> result = new ArrayList<>(Family.values().length);
        for (Family family : Family.values()) {
            int ordinal = family.ordinal();
            result.add(new FamilySnapshot(
                    family,
                    logicalPackets[ordinal],
                    transmissions[ordinal],
                    logicalBytes[ordinal],
                    wireBytes[ordinal]
            ));
        }
        // The list follows the enum's declaration order and cannot be modified.
        return List.copyOf(result);
    }

    private static long sum(long[] values) {
        long total = 0L;
        for (long value : values) {
            total += value;
        }
        return total;
    }

    private static void clear(long[] values) {
        Arrays.fill(values, 0L);
    }

    /**
     * The source and target arrays are always both sized to the family count, so copying the
     * source's full length fits.
     */
    private static void copy(long[] source, long[] target) {
        System.arraycopy(source, 0, target, 0, source.length);
    }
}
