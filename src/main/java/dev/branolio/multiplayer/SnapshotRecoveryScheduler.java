package dev.branolio.multiplayer;

import dev.branolio.simulation.AuthoritativeSnapshotEnvelope;
import dev.branolio.simulation.AuthoritativeSnapshotPacketCodec;
import dev.branolio.simulation.DynamicWorldSnapshot;
import dev.branolio.simulation.DynamicWorldSnapshotAcceptance;
import dev.branolio.simulation.DynamicWorldSnapshotCodec;

import java.time.Duration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Paces full dynamic checkpoints for peers that asked to resynchronize.
 * Requests wait in arrival order; each poll serves at most one, with the newest snapshot, encoded
 * once per tick and shared by every peer served at that tick.
 */
public final class SnapshotRecoveryScheduler {
    /** The gap a connection must leave between two recoveries; requests in between wait. */
    static final long PEER_COOLDOWN_NANOS = Duration.ofMillis(250).toNanos();

    /** One checkpoint packet for one connection, ready to send. */
    public record Dispatch(String connectionId, byte[] packet) {
    }

    /** Counters since the last clear. */
    public record Metrics(
            long requested,
            long coalesced,
            long dispatched,
            long encoded,
            long discarded,
            int pending,
            long lastDispatchTick,
            int lastDispatchBytes) {
    }

    private final DynamicWorldSnapshotCodec dynamicSnapshots = new DynamicWorldSnapshotCodec();
    private final AuthoritativeSnapshotPacketCodec snapshotPackets = new AuthoritativeSnapshotPacketCodec();
    /**
     * A LinkedHashSet keeps arrival order and holds each connection once, which is how repeated
     * requests coalesce.
     */
    private final Set<String> pending = new LinkedHashSet<>();
    /** Per connection: the tick last sent and when, so no tick is sent twice to the same peer. */
    private final Map<String, Long> lastTickSent = new HashMap<>();
    /**
     * Used only for the cooldown, and holds raw nanoTime-style readings from poll's caller.
     */
    private final Map<String, Long> lastSentNanos = new HashMap<>();
    /**
     * Compared by reference, not by equals.
     */
    private DynamicWorldSnapshot cachedSnapshot;
    private byte[] cachedPacket;
    private long requested;
    private long coalesced;
    private long dispatched;
    private long encoded;
    private long discarded;
    /**
     * -1 means nothing has been dispatched since the last clear.
     */
    private long lastDispatchTick = -1L;
    private int lastDispatchBytes;

    /** Queues a checkpoint for a connection; a connection already waiting keeps its place. */
    public synchronized void request(String connectionId) {
        if (connectionId == null || connectionId.isBlank()) {
            throw new IllegalArgumentException("connection id is required");
        }
        // Every call counts as requested. A call for a connection already queued also counts as
        // coalesced.
        requested++;
        if (!pending.add(connectionId)) {
            coalesced++;
        }
    }

    /**
     * A new world topology restarts every replica's tick history, so waiting requests, the
     * per-peer history and the cached packet all belong to the old world and are dropped.
     */
    public synchronized void invalidateWorld() {
        // Requests dropped here count as discarded, not dispatched.
        discarded += pending.size();
        pending.clear();
        lastTickSent.clear();
        lastSentNanos.clear();
        cachedSnapshot = null;
        cachedPacket = null;
    }

    /** Forgets everything, counters included. */
    public synchronized void clear() {
        invalidateWorld();
        requested = 0L;
        coalesced = 0L;
        dispatched = 0L;
        encoded = 0L;
        discarded = 0L;
        lastDispatchTick = -1L;
        lastDispatchBytes = 0;
    }

    /** Drops requests and history of connections that are gone. */
    public synchronized void retainPeers(Set<String> connectionIds) {
        // Null is treated as no live connections, so every request and history entry is dropped.
        Set<String> live = connectionIds == null ? Set.of() : connectionIds;
        for (Iterator<String> iterator = pending.iterator(); iterator.hasNext(); ) {
            if (!live.contains(iterator.next())) {
                iterator.remove();
                discarded++;
            }
        }
        lastTickSent.keySet().retainAll(live);
        lastSentNanos.keySet().retainAll(live);
    }

    /**
     * Returns the next checkpoint to send, or null when nothing is due. A connection is served
     * only with a tick newer than the one it last received, since a replica refuses a repeated
     * tick, and not again within its cooldown; such requests stay queued.
     */
    public synchronized Dispatch poll(long nowNanos, DynamicWorldSnapshot current) {
        // Without a snapshot nothing is sent, and the queued requests stay for a later poll.
        if (current == null || pending.isEmpty()) {
            return null;
        }
        for (Iterator<String> iterator = pending.iterator(); iterator.hasNext(); ) {
            String connectionId = iterator.next();
            Long sentTick = lastTickSent.get(connectionId);
            // An equal or older tick is skipped, and the connection keeps its place in the queue.
            if (sentTick != null && current.tick() <= sentTick) {
                continue;
            }
            Long sentAt = lastSentNanos.get(connectionId);
            // Subtracting before comparing stays correct if the clock value wraps. Sent at
            // 1_000_000_000 and polled at 1_200_000_000 is 200 ms, under 250, so the request
            // waits.
            if (sentAt != null && nowNanos - sentAt < PEER_COOLDOWN_NANOS) {
                continue;
            }
            // Only the first due connection is served. Later ones wait for the next poll even if
            // they are due now.
            iterator.remove();
            byte[] packet = packetFor(current);
            lastTickSent.put(connectionId, current.tick());
            lastSentNanos.put(connectionId, nowNanos);
            dispatched++;
            lastDispatchTick = current.tick();
            lastDispatchBytes = packet.length;
            // A copy is returned because the cached array is shared with every peer served at this
            // tick.
            return new Dispatch(connectionId, packet.clone());
        }
        return null;
    }

    public synchronized Metrics metrics() {
        return new Metrics(requested, coalesced, dispatched, encoded, discarded, pending.size(),
                lastDispatchTick, lastDispatchBytes);
    }

    private byte[] packetFor(DynamicWorldSnapshot current) {
        // The cache is keyed by the snapshot itself, so a new snapshot at any tick is encoded anew.
        if (cachedSnapshot != current) {
            byte[] payload = dynamicSnapshots.encode(current);
            cachedPacket = snapshotPackets.encode(new AuthoritativeSnapshotEnvelope(
                    current.sessionId(), current.tick(),
                    DynamicWorldSnapshotAcceptance.stateHash(current), payload));
            cachedSnapshot = current;
            encoded++;
        }
        return cachedPacket;
    }
}
