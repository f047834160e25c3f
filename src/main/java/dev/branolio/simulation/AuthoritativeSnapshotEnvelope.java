/*
 * Immutable value holding a session id, tick, state hash and payload bytes for one snapshot,
 * validated on construction and compared by content.
 */
package dev.branolio.simulation;

import java.util.Arrays;

/** Complete serializable authoritative state for one committed shared tick. */
public final class AuthoritativeSnapshotEnvelope {
    private final long sessionId;
    private final long tick;
    private final long stateHash;
    private final byte[] payload;

    public AuthoritativeSnapshotEnvelope(long sessionId, long tick, long stateHash, byte[] payload) {
        // The session id must be positive and the tick non-negative; the state hash may be any
        // long.
        if (sessionId <= 0L) {
            throw new IllegalArgumentException("session id must be positive");
        }
        if (tick < 0L) {
            throw new IllegalArgumentException("snapshot tick cannot be negative");
        }
        if (payload == null || payload.length == 0) {
            throw new IllegalArgumentException("snapshot payload is required");
        }
        this.sessionId = sessionId;
        this.tick = tick;
        this.stateHash = stateHash;
        // Copying here and again in payload() keeps callers from changing the stored bytes.
        this.payload = Arrays.copyOf(payload, payload.length);
    }

    public long sessionId() { return sessionId; }
    public long tick() { return tick; }
    public long stateHash() { return stateHash; }
    public byte[] payload() { return Arrays.copyOf(payload, payload.length); }

    @Override public boolean equals(Object object) {
        // Payloads are compared by content, so two envelopes decoded from the same packet are
        // equal.
        return object instanceof AuthoritativeSnapshotEnvelope other
                && sessionId == other.sessionId && tick == other.tick
                && stateHash == other.stateHash && Arrays.equals(payload, other.payload);
    }

    /**
     * Combines the three longs and the payload contents with the multiplier 31, consistent with
     * equals.
     */
    @Override public int hashCode() {
        int value = Long.hashCode(sessionId);
        value = 31 * value + Long.hashCode(tick);
        value = 31 * value + Long.hashCode(stateHash);
        return 31 * value + Arrays.hashCode(payload);
    }
}
