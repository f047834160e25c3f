/*
 * Collects per-player commands for one fixed tick from a bounded buffer and orders them to match
 * the caller's strictly ascending roster. A host then applies them inside a transaction. submit
 * drops input for ticks already advanced. advance either reports that input is still missing
 * (WAIT_FOR_ALL) or fills gaps with a continued recent command or an idle frame (FILL_WITH_IDLE).
 * The host is called for transaction open, tick begin, each command, simulateWorld, the ADVANCED
 * invariant check, the state hash and commit in that order; a runtime fault after the transaction
 * opens triggers rollback and a FAILED check before the fault is rethrown. Only a committed
 * attempt consumes the buffered tick and moves lastAdvancedTick forward.
 */
package dev.branolio.simulation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Assembles authoritative player input for one fixed simulation tick.
 */
public final class FixedTickSimulationCoordinator {
    public enum MissingInputPolicy { WAIT_FOR_ALL, FILL_WITH_IDLE }

    public enum AdvanceResult { ADVANCED, WAITING_FOR_INPUT }

    /** Applies only game-specific state transitions to already ordered input. */
    public interface Host {
        /**
         * Opens an atomic attempt before any command application.
         */
        default void beginSimulationTransaction(long simulationTick) { }

        /** Begins an attempt inside the already-open atomic transaction. */
        default void beginSimulationTick(long simulationTick) { }

        void applyPlayerCommand(PlayerCommandFrame command);

        void simulateWorld(long simulationTick);

        /** Called only after command application and world simulation complete. */
        default long authoritativeStateHash(long simulationTick) {
            return 0L;
        }

        /**
         * Commits the attempt after the state hash has been taken.
         */
        default void commitSimulationTransaction(long simulationTick) { }

        /** Restores the pre-attempt authoritative state after a fault. */
        default void rollbackSimulationTransaction(long simulationTick) { }

        /**
         * Inspects the authority before or after an attempt. Failure-phase
         * failures are recorded as suppressed so the initiating exception
         * remains the caller-visible fault.
         */
        default void validateInvariants(long simulationTick, InvariantPhase phase) { }
    }

    /** Authoritative state lifecycle phase for deterministic invariant checks. */
    public enum InvariantPhase { WAITING, FAILED, ADVANCED }

    /**
     * Number of ticks a player's last received input may be continued for
     * while that player's input is missing.
     */
    private static final int INPUT_LEASE_TICKS = 12;

    private final PlayerCommandBuffer commandBuffer;
    /**
     * Reused by every advance; it holds the tick's commands in roster order once
     * fillMissingWithIdle and requireExactRoster have run.
     */
    private final ArrayList<PlayerCommandFrame> commandScratch = new ArrayList<>(8);
    /**
     * Read-only view of the scratch list, used when feeding the host so that a host cannot alter
     * the batch while it is being applied.
     */
    private final List<PlayerCommandFrame> commandView = Collections.unmodifiableList(commandScratch);
    /**
     * Starts at -1, so tick 0 is the first tick that can be advanced.
     */
    private long lastAdvancedTick = -1L;
    private long lastCommittedStateHash;
    /**
     * Holds the most recent command per player and the tick it was copied for, so input can be
     * continued for players whose frames stop arriving.
     */
    private final Map<PlayerId, LeasedInput> leasedInputs = new HashMap<>();

    private record LeasedInput(PlayerCommandFrame command, long receivedTick) { }

    public FixedTickSimulationCoordinator(int maximumBufferedTicks) {
        commandBuffer = new PlayerCommandBuffer(maximumBufferedTicks);
    }

    public PlayerCommandBuffer.Submission submit(PlayerCommandFrame command) {
        // Null is passed through for the buffer to decide; only non-null frames for ticks at or
        // before the last committed one are turned away here.
        if (command != null && command.tick() <= lastAdvancedTick) {
            return PlayerCommandBuffer.Submission.IGNORED_ALREADY_ADVANCED_TICK;
        }
        return commandBuffer.submit(command);
    }

    public AdvanceResult advance(long simulationTick, List<PlayerId> orderedPlayers,
                                 MissingInputPolicy missingInputPolicy, Host host) {
        if (simulationTick <= lastAdvancedTick) {
            throw new IllegalArgumentException("simulation ticks must advance monotonically");
        }
        if (orderedPlayers == null || orderedPlayers.isEmpty()) {
            throw new IllegalArgumentException("at least one player is required");
        }
        if (missingInputPolicy == null) {
            throw new IllegalArgumentException("missing input policy is required");
        }
        if (host == null) throw new IllegalArgumentException("simulation host is required");

        requireOrderedUniquePlayers(orderedPlayers);
        // Frames for earlier ticks can no longer be used once this tick is being assembled.
        commandBuffer.discardBefore(simulationTick);
        if (missingInputPolicy == MissingInputPolicy.WAIT_FOR_ALL
                && !commandBuffer.hasAll(simulationTick, orderedPlayers)) {
            // The host is still asked to check its state, and the caller can retry the same tick
            // later.
            host.validateInvariants(simulationTick, InvariantPhase.WAITING);
            return AdvanceResult.WAITING_FOR_INPUT;
        }

        commandBuffer.copyInto(simulationTick, commandScratch);
        // Leases are refreshed from real frames before gaps are filled, so a player with a frame
        // for this tick is never given a continued one.
        for (PlayerCommandFrame command : commandScratch) leasedInputs.put(command.playerId(),
            new LeasedInput(command, simulationTick));
        if (missingInputPolicy == MissingInputPolicy.FILL_WITH_IDLE) {
            fillMissingWithIdle(simulationTick, orderedPlayers);
        }
        // This check also catches frames from players outside the roster, because those frames
        // make the batch longer than the roster.
        requireExactRoster(orderedPlayers);

        // Buffered input and the committed tick stay unchanged until the host
        // has committed, so a failed batch can be retried with the same input.
        boolean transactionOpen = false;
        long stateHash;
        try {
            host.beginSimulationTransaction(simulationTick);
            // Set only once opening succeeds, so a failure in beginSimulationTransaction itself
            // skips rollback.
            transactionOpen = true;
            host.beginSimulationTick(simulationTick);
            for (PlayerCommandFrame command : commandView) {
                host.applyPlayerCommand(command);
            }
            host.simulateWorld(simulationTick);
            host.validateInvariants(simulationTick, InvariantPhase.ADVANCED);
            // The hash is read after the invariant check passes and before commit, so a commit
            // failure still rolls back and leaves lastCommittedStateHash unchanged.
            stateHash = host.authoritativeStateHash(simulationTick);
            host.commitSimulationTransaction(simulationTick);
            transactionOpen = false;
        } catch (RuntimeException rejected) {
            if (transactionOpen) {
                try {
                    host.rollbackSimulationTransaction(simulationTick);
                } catch (RuntimeException rollbackFailure) {
                    // Rollback and validation failures are attached to the original exception
                    // rather than replacing it.
                    rejected.addSuppressed(rollbackFailure);
                }
            }
            try {
                host.validateInvariants(simulationTick, InvariantPhase.FAILED);
            } catch (RuntimeException validationFailure) {
                rejected.addSuppressed(validationFailure);
            }
            throw rejected;
        }
        // Only reached after commit, so a failed tick keeps its buffered frames and can be
        // advanced again.
        commandBuffer.remove(simulationTick);
        lastAdvancedTick = simulationTick;
        lastCommittedStateHash = stateHash;
        return AdvanceResult.ADVANCED;
    }

    public long lastAdvancedTick() { return lastAdvancedTick; }

    public long lastCommittedStateHash() { return lastCommittedStateHash; }

    public int bufferedTickCount() { return commandBuffer.bufferedTickCount(); }

    private void fillMissingWithIdle(long tick, List<PlayerId> orderedPlayers) {
        leasedInputs.keySet().retainAll(orderedPlayers);
        int current = 0;
        for (PlayerId playerId : orderedPlayers) {
            // A merge walk that relies on commandScratch being sorted by player id; frames whose
            // ids sort below the current roster entry are stepped over.
            while (current < commandScratch.size()
                    && commandScratch.get(current).playerId().compareTo(playerId) < 0) {
                current++;
            }
            if (current >= commandScratch.size()
                    || !commandScratch.get(current).playerId().equals(playerId)) {
                LeasedInput lease = leasedInputs.get(playerId);
                // A lease can be continued for up to INPUT_LEASE_TICKS ticks after it was
                // received: a frame from tick 100 is continued through tick 112 and replaced by
                // idle from tick 113.
                PlayerCommandFrame fallback = lease != null
                    && tick - lease.receivedTick() <= INPUT_LEASE_TICKS
                    ? continueInput(lease.command(), tick)
                    : PlayerCommandFrame.idle(playerId, tick, 0L);
                // Inserting at the cursor keeps the batch in roster order; the following increment
                // steps past the inserted or matched frame.
                commandScratch.add(current, fallback);
            }
            current++;
        }
    }

    private static PlayerCommandFrame continueInput(PlayerCommandFrame command, long tick) {
        // Carries the sequence, movement, aim and held actions forward under the new tick, with
        // the last field set to 0L.
        return new PlayerCommandFrame(command.playerId(), tick, command.sequence(),
            command.moveXQuantized(), command.moveYQuantized(), command.aimWorldXQuantized(),
            command.aimWorldYQuantized(), command.heldActions(), 0L);
    }

    private void requireExactRoster(List<PlayerId> orderedPlayers) {
        // The size is checked first, then each position must name the same player as the roster.
        if (commandScratch.size() != orderedPlayers.size()) {
            throw new IllegalArgumentException("command batch contains an unregistered player");
        }
        for (int i = 0; i < orderedPlayers.size(); i++) {
            if (!commandScratch.get(i).playerId().equals(orderedPlayers.get(i))) {
                throw new IllegalArgumentException("command batch does not match the authoritative roster");
            }
        }
    }

    private static void requireOrderedUniquePlayers(List<PlayerId> orderedPlayers) {
        PlayerId previous = null;
        for (PlayerId current : orderedPlayers) {
            if (current == null) throw new IllegalArgumentException("player id is required");
            // A compareTo of zero counts as a duplicate, so equal ids are rejected along with
            // out-of-order ones.
            if (previous != null && previous.compareTo(current) >= 0) {
                throw new IllegalArgumentException("player ids must be unique and strictly ordered");
            }
            previous = current;
        }
    }
}
