/*
 * Collects approvals from connected players for removing a disconnected player. Each call works
 * out the electorate as the connected players minus the target, and drops approvals from anyone no
 * longer in it. The vote is complete when approvals equal the electorate size, so departures can
 * complete a vote without a new approval. Approvals are kept per target until cleared.
 */
package dev.branolio.simulation;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** Vote state for removing one disconnected participant once every other connected player approves. */
public final class RosterRemovalVoteCoordinator {
    public record State(PlayerId targetId, List<PlayerId> approvals, int required, boolean complete) {
        /**
         * complete is always recomputed from the sizes, so any value passed in is ignored.
         */
        public State {
            if (targetId == null || approvals == null || required < 1) {
                throw new IllegalArgumentException("valid roster vote state is required");
            }
            approvals = List.copyOf(approvals);
            if (approvals.size() > required) {
                throw new IllegalArgumentException("roster vote approvals exceed electorate");
            }
            complete = approvals.size() == required;
        }
    }

    /**
     * A TreeMap keyed by target id. Each target's approval set records insertion order, but
     * snapshot sorts it.
     */
    private final Map<PlayerId, Set<PlayerId>> approvals = new TreeMap<>();

    public State cast(PlayerId voterId, PlayerId targetId, boolean approve,
                      Set<PlayerId> connectedPlayers, Set<PlayerId> disconnected) {
        if (voterId == null || targetId == null || connectedPlayers == null || disconnected == null) {
            throw new IllegalArgumentException("roster vote identities are required");
        }
        if (!connectedPlayers.contains(voterId)) {
            throw new SecurityException("only connected players may vote");
        }
        if (!disconnected.contains(targetId)) {
            throw new IllegalStateException("only disconnected players may be removed");
        }
        // Also covers a target that appears in both the connected and disconnected sets.
        if (voterId.equals(targetId)) throw new SecurityException("a removal target may not vote");
        Set<PlayerId> electorate = new LinkedHashSet<>(connectedPlayers);
        electorate.remove(targetId);
        if (electorate.isEmpty()) {
            throw new IllegalStateException("roster vote has no eligible voters");
        }
        Set<PlayerId> set = approvals.computeIfAbsent(targetId, ignored -> new LinkedHashSet<>());
        // With A, B and C connected, approvals from A and B give 2 of 3. If C then disconnects,
        // the electorate becomes {A, B} and the vote completes.
        set.retainAll(electorate);
        // A false vote withdraws an earlier approval instead of recording a rejection.
        if (approve) set.add(voterId);
        else set.remove(voterId);
        return snapshot(targetId, electorate);
    }

    /** Recomputes approvals against the current connected electorate. */
    public State state(PlayerId targetId, Set<PlayerId> connectedPlayers) {
        // Unlike cast, this does not check that the target is still disconnected. It also creates
        // an empty approval entry for a target with none.
        Set<PlayerId> electorate = new LinkedHashSet<>(connectedPlayers);
        electorate.remove(targetId);
        if (electorate.isEmpty()) throw new IllegalStateException("roster vote has no eligible voters");
        Set<PlayerId> approvers = approvals.computeIfAbsent(targetId, ignored -> new LinkedHashSet<>());
        approvers.retainAll(electorate);
        return snapshot(targetId, electorate);
    }

    public void clear(PlayerId targetId) { approvals.remove(targetId); }
    public void clear() { approvals.clear(); }

    private State snapshot(PlayerId targetId, Set<PlayerId> electorate) {
        // Approvals come back in PlayerId order, so repeated calls give equal lists for equal
        // states.
        List<PlayerId> current = approvals.getOrDefault(targetId, Set.of()).stream().sorted().toList();
        return new State(targetId, current, electorate.size(), current.size() == electorate.size());
    }
}
