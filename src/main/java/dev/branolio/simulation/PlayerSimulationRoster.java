/*
 * Wraps PlayerRoster with per-player contexts and keeps a list of states in the same order as
 * orderedIds. register and remove rebuild that state list after the roster changes. apply routes
 * each command frame to its player's context by the frame's own player id. validateInvariants
 * checks the roster, the size of the state view and each context in turn.
 */
package dev.branolio.simulation;

import java.util.List;
import java.util.function.Consumer;

/** Roster of registered player contexts with a cached, id-ordered view of their states. */
public final class PlayerSimulationRoster<T> {
    private final PlayerRoster<PlayerSimulationContext<T>> players = new PlayerRoster<>();
    private List<T> orderedStates = List.of();

    public PlayerSimulationContext<T> register(PlayerId playerId, T state,
                                  Consumer<PlayerCommandFrame> commandSink,
                                  Consumer<T> invariantValidator) {
        // Compares by identity: the same state object may not be shared by two ids. This is a
        // linear scan over every registered player.
        for (PlayerId registeredId : players.orderedIds()) {
            if (players.require(registeredId).state() == state) {
                throw new IllegalStateException("player state already registered as " + registeredId.value());
            }
        }
        // The context is built before registration, so an invalid argument throws before the
        // roster changes.
        PlayerSimulationContext<T> context = new PlayerSimulationContext<>(
                playerId, state, commandSink, invariantValidator);
        players.register(playerId, context);
        rebuildOrderedStates();
        return context;
    }

    public void apply(PlayerCommandFrame frame) {
        if (frame == null) throw new IllegalArgumentException("player command is required");
        // An unknown player id makes require throw IllegalArgumentException before any context is
        // touched.
        players.require(frame.playerId()).apply(frame);
    }

    public PlayerSimulationContext<T> require(PlayerId playerId) { return players.require(playerId); }

    public PlayerSimulationContext<T> remove(PlayerId playerId) {
        PlayerSimulationContext<T> removed = players.remove(playerId);
        if (removed != null) rebuildOrderedStates();
        return removed;
    }

    public List<PlayerId> orderedIds() { return players.orderedIds(); }
    /**
     * Positions line up with orderedIds, so index i in both lists refers to the same player.
     */
    public List<T> orderedStates() { return orderedStates; }
    public int size() { return players.size(); }

    public void validateInvariants() {
        players.validateInvariants();
        if (orderedStates.size() != players.size()) {
            throw new IllegalStateException("player state view size mismatch");
        }
        for (PlayerId playerId : players.orderedIds()) {
            players.require(playerId).validateInvariants();
        }
    }

    private void rebuildOrderedStates() {
        // Builds a fresh immutable list each time, so lists already returned keep their old
        // contents.
        orderedStates = players.orderedIds().stream()
                .map(players::require)
                .map(PlayerSimulationContext::state)
                .toList();
    }
}
