/*
 * Holds one player's state object together with the latest command frame accepted for that player.
 * apply checks that a frame belongs to this player, records it as current and forwards it to the
 * command sink. validateInvariants rechecks the command's owner and then hands the state to the
 * supplied validator.
 */
package dev.branolio.simulation;

import java.util.function.Consumer;

/** Canonical player-domain record bound to one player id. */
public final class PlayerSimulationContext<T> {
    private final PlayerId playerId;
    private final T state;
    private final Consumer<PlayerCommandFrame> commandSink;
    private final Consumer<T> invariantValidator;
    private PlayerCommandFrame command;

    /**
     * Package-private: contexts are created through the roster, which also rejects duplicates.
     */
    PlayerSimulationContext(PlayerId playerId, T state, Consumer<PlayerCommandFrame> commandSink,
                            Consumer<T> invariantValidator) {
        if (playerId == null) throw new IllegalArgumentException("player id is required");
        if (state == null) throw new IllegalArgumentException("player state is required");
        if (commandSink == null) throw new IllegalArgumentException("command sink is required");
        if (invariantValidator == null) throw new IllegalArgumentException("invariant validator is required");
        this.playerId = playerId;
        this.state = state;
        this.commandSink = commandSink;
        this.invariantValidator = invariantValidator;
        // Starts with an idle frame owned by this player, so command() is never null and ownership
        // checks pass before any input arrives.
        this.command = PlayerCommandFrame.idle(playerId, 0L, 0L);
    }

    public PlayerId playerId() { return playerId; }
    public T state() { return state; }
    public PlayerCommandFrame command() { return command; }

    void apply(PlayerCommandFrame frame) {
        if (frame == null) throw new IllegalArgumentException("player command is required");
        if (!playerId.equals(frame.playerId())) {
            throw new IllegalArgumentException("command belongs to a different player");
        }
        // The command is recorded before the sink runs. If the sink throws, command() still
        // reports the new frame.
        command = frame;
        commandSink.accept(frame);
    }

    void validateInvariants() {
        if (!playerId.equals(command.playerId())) {
            throw new IllegalStateException("current command owner is invalid");
        }
        invariantValidator.accept(state);
    }
}
