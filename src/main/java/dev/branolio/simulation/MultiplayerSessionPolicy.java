/*
 * Holds the policy state that host and client keep in step for one session: roster-removal votes,
 * world pause and progression-save checkpoints. Votes are counted by RosterRemovalVoteCoordinator
 * and mirrored per target as RosterVoteState packets, and a finished removal drops the target's
 * entry. A progression save opens ProgressionSaveBarrier and, if the world was running, takes
 * ownership of the pause. Then completeProgressionSave or refreshProgressionSave lifts the pause
 * once the connected players satisfy the barrier. Participant lists are passed in on each call and
 * split into sorted connected and disconnected id sets. None of the methods synchronize.
 */
package dev.branolio.simulation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Owns deterministic roster votes and world-pause lifecycle shared by host and client.
 * Authority decisions stay with the caller.
 */
public final class MultiplayerSessionPolicy {
    /**
     * The pauseState is null when the world was already paused and the save did not take the
     * pause.
     */
    public record ProgressionTransition(
        MultiplayerSessionPacketCodec.ProgressionSavePoint savePoint,
        MultiplayerSessionPacketCodec.PauseState pauseState) { }

    private final RosterRemovalVoteCoordinator removalVotes = new RosterRemovalVoteCoordinator();
    /**
     * Latest packet for each target whose vote is still open; clients fill it through
     * applyRemovalVoteState.
     */
    private final Map<PlayerId, MultiplayerSessionPacketCodec.RosterVoteState> voteStates = new HashMap<>();
    private final ProgressionSaveBarrier progressionSaves = new ProgressionSaveBarrier();
    /**
     * Pending pause request; cleared whenever a pause state is set or applied.
     */
    private PlayerId pauseRequestedBy;
    private boolean paused;
    /** True only while the world pause was opened by a progression save checkpoint. */
    private boolean progressionSaveOwnsPause;
    /** Latest opened or received checkpoint that has not been consumed yet. */
    private long pendingProgressionSaveCheckpoint;

    /**
     * Allows one outstanding request, and none while paused; both cases return false instead of
     * throwing.
     */
    public boolean requestPause(PlayerId requester) {
        if (requester == null) throw new IllegalArgumentException("pause requester is required");
        if (paused || pauseRequestedBy != null) return false;
        pauseRequestedBy = requester;
        return true;
    }

    public MultiplayerSessionPacketCodec.PauseState setHostPaused(boolean pause, PlayerId hostId) {
        if (hostId == null) throw new IllegalArgumentException("host player identity is required");
        // When pausing, the actor is the pending requester, or the host if there is none; when
        // unpausing it is null. E.g. player 2 requests, then the host pauses: the result is
        // PauseState(true, player 2).
        PlayerId actor = pause ? (pauseRequestedBy == null ? hostId : pauseRequestedBy) : null;
        paused = pause;
        pauseRequestedBy = null;
        return new MultiplayerSessionPacketCodec.PauseState(pause, actor);
    }

    /**
     * Client side: adopts the host's pause flag and drops any local pending request.
     */
    public void applyPauseState(MultiplayerSessionPacketCodec.PauseState state) {
        if (state == null) throw new IllegalArgumentException("pause state is required");
        paused = state.paused();
        pauseRequestedBy = null;
    }

    public boolean paused() { return paused; }
    public PlayerId pauseRequestedBy() { return pauseRequestedBy; }

    public MultiplayerSessionPacketCodec.RosterVoteState castRemovalVote(
        MultiplayerSessionPacketCodec.RosterRemovalVote vote,
        Collection<MultiplayerLobby.Participant> participants
    ) {
        if (vote == null) throw new IllegalArgumentException("roster vote is required");
        // The coordinator gets both connected and disconnected sets, and the resulting state is
        // stored or cleared through remember.
        return remember(removalVotes.cast(vote.voterId(), vote.targetId(),
            vote.approve(), connected(participants), disconnected(participants)));
    }

    public List<MultiplayerSessionPacketCodec.RosterVoteState> refreshRemovalVotes(
        Collection<MultiplayerLobby.Participant> participants
    ) {
        Set<PlayerId> connected = connected(participants);
        Set<PlayerId> disconnected = disconnected(participants);

        // Connection changes may remove the last required peer and complete an outstanding quorum.
        List<MultiplayerSessionPacketCodec.RosterVoteState> states = new ArrayList<>();
        // Iterates a copy because clearRemovalVote removes keys from voteStates inside the loop.
        for (PlayerId target : List.copyOf(voteStates.keySet())) {
            // A target that reconnected, or is no longer listed at all, loses its vote entirely.
            if (!disconnected.contains(target)) {
                clearRemovalVote(target);
                continue;
            }
            // Recounts with the current connected set; e.g. a voter who dropped out no longer
            // counts toward the quorum, which may complete the vote.
            states.add(remember(removalVotes.state(target, connected)));
        }
        return List.copyOf(states);
    }

    /**
     * Client mirror of the host packet: a removed target is forgotten, any other state overwrites
     * the stored one.
     */
    public void applyRemovalVoteState(MultiplayerSessionPacketCodec.RosterVoteState state) {
        if (state == null) throw new IllegalArgumentException("roster vote state is required");
        if (state.removed()) clearRemovalVote(state.targetId());
        else voteStates.put(state.targetId(), state);
    }

    /**
     * Null when no vote is open for the target.
     */
    public MultiplayerSessionPacketCodec.RosterVoteState removalVoteState(PlayerId target) {
        return voteStates.get(target);
    }

    /** Forgets any removal vote in progress for the target. */
    public void clearRemovalVote(PlayerId target) {
        removalVotes.clear(target);
        voteStates.remove(target);
    }

    /**
     * Opens the save barrier for a newer checkpoint and pauses the world unless it is already paused.
     * Returns null for stale or duplicate checkpoints.
     */
    public ProgressionTransition openProgressionSave(long checkpointId, PlayerId hostId) {
        // Ignores stale/duplicate checkpoints without changing either independent pause owner.
        if (checkpointId < 1 || checkpointId <= progressionSaves.checkpointId()) return null;
        // E.g. with the barrier at checkpoint 3, calls with 3 or 2 return null, while 4 opens the
        // barrier and becomes the pending checkpoint.
        progressionSaves.open(checkpointId);
        pendingProgressionSaveCheckpoint = checkpointId;
        MultiplayerSessionPacketCodec.PauseState pause = null;
        // A pause already in force, manual or otherwise, is not taken over, so finishing this save
        // will not unpause the world.
        if (!paused) {
            progressionSaveOwnsPause = true;
            pause = setHostPaused(true, hostId);
        }
        return new ProgressionTransition(
            new MultiplayerSessionPacketCodec.ProgressionSavePoint(checkpointId), pause);
    }

    /** A client stores a received barrier point, but never invents the host's authoritative roster. */
    public void applyProgressionSavePoint(MultiplayerSessionPacketCodec.ProgressionSavePoint point) {
        // A null or older point throws SecurityException; an equal one is accepted again.
        if (point == null || point.checkpointId() < progressionSaves.checkpointId()) {
            throw new SecurityException("stale progression save point");
        }
        // An equal id leaves the barrier as it is and only refreshes the pending checkpoint.
        if (point.checkpointId() > progressionSaves.checkpointId()) {
            progressionSaves.open(point.checkpointId());
        }
        pendingProgressionSaveCheckpoint = point.checkpointId();
    }

    /** Records a participant's completion and lifts a save-owned pause once every connected player is done. */
    public MultiplayerSessionPacketCodec.PauseState completeProgressionSave(
        MultiplayerSessionPacketCodec.ProgressionSaveComplete complete,
        Collection<MultiplayerLobby.Participant> participants,
        PlayerId hostId
    ) {
        // A completion from a player not in the list throws; otherwise it is recorded even when
        // the save does not own the pause.
        if (complete == null || participants == null
            || participants.stream().noneMatch(participant -> participant.playerId().equals(complete.playerId()))) {
            throw new SecurityException("unknown progression save completion");
        }
        progressionSaves.complete(complete.playerId(), complete.checkpointId());
        // Only connected players must have completed, so absent contributors do not hold the
        // pause.
        if (!progressionSaveOwnsPause || !progressionSaves.satisfiedBy(connected(participants))) return null;
        progressionSaveOwnsPause = false;
        // The manual-pause case returned above, so this always resolves to the save-owned unpause.
        return setHostPaused(false, hostId);
    }

    /** Resolves a save-owned pause when the last pending contributor disconnects. */
    public MultiplayerSessionPacketCodec.PauseState refreshProgressionSave(
        Collection<MultiplayerLobby.Participant> participants,
        PlayerId hostId
    ) {
        // Call after connection changes: the same condition as completeProgressionSave, without
        // recording a new completion.
        if (!progressionSaveOwnsPause
            || !progressionSaves.satisfiedBy(connected(participants))) return null;
        progressionSaveOwnsPause = false;
        return setHostPaused(false, hostId);
    }

    public boolean progressionSaveRequired(PlayerId playerId) { return progressionSaves.requires(playerId); }
    public long progressionSaveCheckpoint() { return progressionSaves.checkpointId(); }

    /**
     * Returns the pending checkpoint once; later calls return 0 until another checkpoint is opened
     * or applied.
     */
    public long consumeProgressionSavePoint() {
        long checkpointId = pendingProgressionSaveCheckpoint;
        pendingProgressionSaveCheckpoint = 0;
        return checkpointId;
    }

    /** Resets votes, pause state and progression-save state, including save-owned pause ownership. */
    public void clear() {
        removalVotes.clear();
        voteStates.clear();
        progressionSaves.clear();
        pauseRequestedBy = null;
        paused = false;
        progressionSaveOwnsPause = false;
        pendingProgressionSaveCheckpoint = 0;
    }

    /**
     * Converts the coordinator state to a packet; a removed target is cleared from both the
     * coordinator and the map, otherwise the packet becomes the stored state.
     */
    private MultiplayerSessionPacketCodec.RosterVoteState remember(
        RosterRemovalVoteCoordinator.State state
    ) {
        MultiplayerSessionPacketCodec.RosterVoteState packet =
            new MultiplayerSessionPacketCodec.RosterVoteState(state.targetId(),
                state.approvals(), state.required(), state.complete());
        if (packet.removed()) clearRemovalVote(packet.targetId());
        else voteStates.put(packet.targetId(), packet);
        return packet;
    }

    private static Set<PlayerId> connected(Collection<MultiplayerLobby.Participant> participants) {
        if (participants == null) {
            throw new IllegalArgumentException("session participants are required");
        }
        // TreeSet gives sorted, duplicate-free ids regardless of the order of the caller's
        // collection, keeping vote and save checks deterministic.
        TreeSet<PlayerId> connected = new TreeSet<>();
        participants.stream()
            .filter(MultiplayerLobby.Participant::connected)
            .map(MultiplayerLobby.Participant::playerId)
            .forEach(connected::add);
        return connected;
    }

    private static Set<PlayerId> disconnected(Collection<MultiplayerLobby.Participant> participants) {
        if (participants == null) {
            throw new IllegalArgumentException("session participants are required");
        }
        // Same sorted set, for participants whose connection is down.
        TreeSet<PlayerId> disconnected = new TreeSet<>();
        participants.stream()
            .filter(participant -> !participant.connected())
            .map(MultiplayerLobby.Participant::playerId)
            .forEach(disconnected::add);
        return disconnected;
    }
}
