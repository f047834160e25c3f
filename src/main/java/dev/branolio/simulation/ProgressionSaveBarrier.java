/*
 * Tracks which players have acknowledged the currently open save checkpoint. open starts a new
 * checkpoint and forgets earlier acknowledgements. complete records an acknowledgement only for
 * the open id. satisfiedBy reports whether every given player has acknowledged it. A checkpointId
 * of 0 means none is open.
 */
package dev.branolio.simulation;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/** Monotonic quorum barrier for coherent persistent progression snapshots. */
public final class ProgressionSaveBarrier {
    private long checkpointId;
    private final Set<PlayerId> completed = new HashSet<>();

    public void open(long nextCheckpointId) {
        // Ids must be at least 1 and strictly greater than the last one. clear resets the last id
        // to 0, so any positive id is accepted again after it.
        if (nextCheckpointId < 1L || nextCheckpointId <= checkpointId) {
            throw new IllegalArgumentException("save checkpoints must advance monotonically");
        }
        checkpointId = nextCheckpointId;
        completed.clear();
    }

    /** Accepts an acknowledgement only for the active checkpoint. */
    public void complete(PlayerId playerId, long acknowledgedCheckpointId) {
        // Also rejects every acknowledgement while no checkpoint is open. A repeated
        // acknowledgement from the same player has no further effect.
        if (playerId == null || acknowledgedCheckpointId != checkpointId || checkpointId < 1L) {
            throw new SecurityException("save completion does not match the active checkpoint");
        }
        completed.add(playerId);
    }
    public boolean requires(PlayerId playerId) { return checkpointId > 0L && playerId != null && !completed.contains(playerId); }
    public boolean satisfiedBy(Collection<PlayerId> activePlayers) {
        // An empty player collection satisfies any open checkpoint. Acknowledgements from players
        // outside the collection are ignored.
        return checkpointId > 0L
                && activePlayers != null
                && completed.containsAll(activePlayers);
    }
    public long checkpointId() { return checkpointId; }
    public void clear() { checkpointId = 0L; completed.clear(); }
}
