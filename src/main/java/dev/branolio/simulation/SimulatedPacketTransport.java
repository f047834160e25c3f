/*
 * Models an unreliable network by dropping, duplicating and delaying packets with a seeded random
 * generator. send decides loss and duplication and queues each surviving copy with its own
 * delivery tick. deliver hands over every queued copy that is due, earliest first. Given the same
 * seed and the same sequence of calls, drops, duplicates and timings repeat exactly.
 */
package dev.branolio.simulation;

import java.util.Arrays;
import java.util.PriorityQueue;
import java.util.SplittableRandom;
import java.util.function.Consumer;

/** Deterministic loss, duplication and latency model for packet delivery. */
public final class SimulatedPacketTransport implements PacketTransport {
    public record Configuration(int latencyTicks, int jitterTicks, int lossBasisPoints,
                                int duplicateBasisPoints, long seed) {
        /**
         * No delay, loss or duplication: a packet is due on the tick it was sent.
         */
        public static final Configuration IMMEDIATE = new Configuration(0, 0, 0, 0, 1L);

        public Configuration {
            if (latencyTicks < 0 || jitterTicks < 0) {
                throw new IllegalArgumentException("packet delay cannot be negative");
            }
            // Probabilities are in basis points, so 10000 means every packet and 0 means none.
            if (lossBasisPoints < 0 || lossBasisPoints > 10_000
                    || duplicateBasisPoints < 0 || duplicateBasisPoints > 10_000) {
                throw new IllegalArgumentException("packet probability must be between 0 and 10000 basis points");
            }
        }
    }

    /**
     * Equal delivery ticks fall back to insertion order, so packets due together arrive first-in,
     * first-out. Jitter can still reorder packets across ticks.
     */
    private record Pending(long deliveryTick, long order, byte[] bytes) implements Comparable<Pending> {
        @Override
        public int compareTo(Pending other) {
            int byTime = Long.compare(deliveryTick, other.deliveryTick);
            return byTime != 0 ? byTime : Long.compare(order, other.order);
        }
    }

    private final Configuration configuration;
    private final SplittableRandom random;
    private final PriorityQueue<Pending> pending = new PriorityQueue<>();
    private long order;
    private long sent;
    private long dropped;
    private long delivered;

    public SimulatedPacketTransport(Configuration configuration) {
        if (configuration == null) throw new IllegalArgumentException("packet configuration is required");
        this.configuration = configuration;
        this.random = new SplittableRandom(configuration.seed());
    }

    @Override
    public void send(long currentTick, byte[] bytes) {
        if (currentTick < 0L) throw new IllegalArgumentException("current tick cannot be negative");
        if (bytes == null) throw new IllegalArgumentException("packet bytes are required");
        // Every call is counted as sent, including dropped packets. A duplicate adds a second
        // delivery but not a second send.
        sent++;
        if (roll(configuration.lossBasisPoints())) {
            dropped++;
            return;
        }
        enqueue(currentTick, bytes);
        // The duplicate rolls its own jitter and may arrive before the original.
        if (roll(configuration.duplicateBasisPoints())) enqueue(currentTick, bytes);
    }

    public int deliver(long fixedTick, Consumer<byte[]> receiver) {
        if (receiver == null) throw new IllegalArgumentException("packet receiver is required");
        int count = 0;
        // Drains every copy due at or before fixedTick, including late ones from ticks that were
        // skipped.
        while (!pending.isEmpty() && pending.peek().deliveryTick() <= fixedTick) {
            receiver.accept(pending.remove().bytes());
            delivered++;
            count++;
        }
        return count;
    }

    @Override public int pump(long fixedTick, Consumer<byte[]> receiver) { return deliver(fixedTick, receiver); }
    @Override public int pendingCount() { return pending.size(); }
    @Override public long sentCount() { return sent; }
    @Override public long droppedCount() { return dropped; }
    @Override public long deliveredCount() { return delivered; }

    private void enqueue(long currentTick, byte[] bytes) {
        int jitter = configuration.jitterTicks() == 0
                ? 0 : random.nextInt(-configuration.jitterTicks(), configuration.jitterTicks() + 1);
        // Negative totals clamp to zero delay. For example, latency 2 with jitter 3 gives offsets
        // -1..5, clamped to 0..5.
        long deliveryTick = currentTick + Math.max(0, configuration.latencyTicks() + jitter);
        // The bytes are copied at queue time, so later changes to the caller's array do not affect
        // what is delivered.
        pending.add(new Pending(deliveryTick, order++, Arrays.copyOf(bytes, bytes.length)));
    }

    private boolean roll(int basisPoints) {
        // A zero probability draws no random number, so turning a probability on or off shifts
        // every later random draw.
        return basisPoints > 0 && random.nextInt(10_000) < basisPoints;
    }
}
