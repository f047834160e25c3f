/*
 * Keeps player states keyed by PlayerId in sorted order, with an immutable list of ids that is
 * rebuilt whenever the set of players changes. Callers iterate orderedIds without copying it, and
 * a later change replaces the list rather than altering one already handed out. validateInvariants
 * checks that this list still matches the map.
 */
package dev.branolio.simulation;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

/** Stable dense ordering for the player domain. */
public final class PlayerRoster<T> {
    /**
     * TreeMap orders by PlayerId's natural ordering, which fixes the iteration order used
     * everywhere else.
     */
    private final TreeMap<PlayerId, T> players = new TreeMap<>();
    private List<PlayerId> orderedIds = List.of();

    public T register(PlayerId playerId, T state) {
        if (playerId == null) throw new IllegalArgumentException("player id is required");
        if (state == null) throw new IllegalArgumentException("player state is required");
        // putIfAbsent refuses a second registration and leaves the first state in place.
        if (players.putIfAbsent(playerId, state) != null) {
            throw new IllegalStateException("player already registered: " + playerId.value());
        }
        orderedIds = List.copyOf(players.navigableKeySet());
        return state;
    }

    public Optional<T> find(PlayerId playerId) { return Optional.ofNullable(players.get(playerId)); }

    public T require(PlayerId playerId) {
        T found = players.get(playerId);
        if (found == null) throw new IllegalArgumentException("unknown player: " + playerId);
        return found;
    }

    public T remove(PlayerId playerId) {
        T removed = players.remove(playerId);
        // The id list is rebuilt only when something was actually removed.
        if (removed != null) orderedIds = List.copyOf(players.navigableKeySet());
        return removed;
    }

    public List<PlayerId> orderedIds() { return orderedIds; }
    /**
     * The LinkedHashMap copy keeps the sorted order, and later registrations do not affect a
     * snapshot already returned.
     */
    public Map<PlayerId, T> snapshot() { return Collections.unmodifiableMap(new LinkedHashMap<>(players)); }
    public int size() { return players.size(); }

    public void validateInvariants() {
        if (players.size() != orderedIds.size()) {
            throw new IllegalStateException("player roster index size mismatch");
        }
        PlayerId previous = null;
        for (PlayerId playerId : orderedIds) {
            if (playerId == null || !players.containsKey(playerId)) {
                throw new IllegalStateException("player roster index is stale");
            }
            // Ids must be strictly increasing, which also rules out duplicates in the list.
            if (previous != null && previous.compareTo(playerId) >= 0) {
                throw new IllegalStateException("player roster order is unstable");
            }
            if (players.get(playerId) == null) {
                throw new IllegalStateException("player roster contains null state");
            }
            previous = playerId;
        }
    }
}
