/*
 * Wraps a caller-supplied model in an authoritative world runtime whose ports route player
 * commands and world simulation to the model and bracket each tick in a snapshot transaction. The
 * checkpoint pairs the model snapshot with the session random stream's state, so a rollback
 * rewinds both together. Commands enter only through submit because local capture is a no-op, and
 * step, failure and stateHash just forward to the runtime.
 */
package dev.branolio.simulation;

import java.util.List;
import java.util.function.Supplier;

/** Composes the command frontier with deterministic all-or-nothing world commits. */
public final class AuthoritativeGameSession<S> {
    public interface Model<S> {
        S snapshot();

        void restore(S snapshot);

        void applyPlayerCommand(PlayerCommandFrame command);

        void simulateWorld(long tick, DeterministicRandomStream worldRandom);

        void validateInvariants();

        long authoritativeStateHash(long tick);
    }

    /**
     * Restoring only the model would leave random draws advanced after a rollback, so the random
     * state travels with the snapshot.
     */
    private record Checkpoint<S>(S model, long randomState) {}

    private final Model<S> model;
    private final DeterministicRandomStream random;
    private final SnapshotTransaction<Checkpoint<S>> transaction;
    private final AuthoritativeWorldRuntime runtime;

    public AuthoritativeGameSession(long worldSeed, int maxBufferedTicks,
            Supplier<List<PlayerId>> orderedPlayers, Model<S> model) {
        if (orderedPlayers == null) {
            throw new IllegalArgumentException("ordered players are required");
        }
        if (model == null) {
            throw new IllegalArgumentException("session model is required");
        }
        this.model = model;
        // The stream is seeded from a value derived from the world seed and a fixed label rather
        // than from the world seed directly.
        random = new DeterministicRandomStream(DeterministicRandomStream.deriveSeed(
                worldSeed, "authoritative-session"));
        // Capture and restore are lambdas over both the model and the random stream; whatever the
        // model's snapshot returns must be acceptable to its restore.
        transaction = new SnapshotTransaction<>(
                () -> new Checkpoint<>(model.snapshot(), random.state()),
                checkpoint -> {
                    model.restore(checkpoint.model());
                    random.restore(checkpoint.randomState());
                });
        runtime = new AuthoritativeWorldRuntime(maxBufferedTicks, new AuthoritativeWorldRuntime.Ports() {
            // Local capture does nothing here, so every command must arrive through submit.
            @Override
            public void captureLocalCommand(long tick) {
            }

            @Override
            public List<PlayerId> orderedPlayers() {
                // The supplier is queried on each request, so the player order can change between
                // ticks.
                return orderedPlayers.get();
            }

            @Override
            public void beginSimulationTransaction(long tick) {
                transaction.begin();
            }

            @Override
            public void applyPlayerCommand(PlayerCommandFrame command) {
                model.applyPlayerCommand(command);
            }

            @Override
            public void simulateWorld(long tick) {
                // The same random stream instance is handed to the model every tick, so its draws
                // are part of the checkpointed state.
                model.simulateWorld(tick, random);
            }

            @Override
            public long authoritativeStateHash(long tick) {
                // Mixing in the random state makes the stream's position part of the reported
                // hash, not just the model's state.
                return DeterministicStateHash.mix(
                        model.authoritativeStateHash(tick), random.state());
            }

            @Override
            public void commitSimulationTransaction(long tick) {
                transaction.commit();
            }

            @Override
            public void rollbackSimulationTransaction(long tick) {
                transaction.rollback();
            }

            @Override
            public void validateInvariants(long tick, FixedTickSimulationCoordinator.InvariantPhase phase) {
                // Tick and phase are ignored; the model checks its invariants the same way in
                // every phase.
                model.validateInvariants();
            }
        });
    }

    public PlayerCommandBuffer.Submission submit(PlayerCommandFrame command) {
        return runtime.submit(command);
    }

    /**
     * A tick reported as WAITING_FOR_INPUT must be requested again with the same number, because
     * the underlying tick driver fails on a different one.
     */
    public SimulationStepResult step(long tick) {
        return runtime.step(tick);
    }

    public RuntimeException failure() {
        return runtime.failure();
    }

    public long stateHash() {
        return runtime.lastCommittedStateHash();
    }
}
