package dev.branolio.simulation;

/** Retains a waiting tick across steps until it advances or fails. */
public final class AuthoritativeTickDriver {
    public interface Source {
        void captureLocalCommand(long worldTick);
        FixedTickSimulationCoordinator.AdvanceResult advance(long worldTick);
        default void verifyWaitingInvariant(long worldTick) {
        }
        default void onFailure(long worldTick, RuntimeException failure) {
        }
    }

    /**
     * Long.MIN_VALUE marks no pending tick, so that value cannot be used as a real tick.
     */
    private long pendingTick = Long.MIN_VALUE;
    private RuntimeException failure;

    public SimulationStepResult step(long requestedTick, Source source) {
        if (source == null) {
            throw new IllegalArgumentException("authoritative tick source is required");
        }
        if (failure != null) {
            return SimulationStepResult.FAILED;
        }
        try {
            // Local input is captured only once per tick, not again on each retry while waiting.
            if (pendingTick == Long.MIN_VALUE) {
                pendingTick = requestedTick;
                source.captureLocalCommand(requestedTick);
            } else if (pendingTick != requestedTick) {
                throw new IllegalStateException("cannot replace pending simulation tick "
                        + pendingTick + " with " + requestedTick);
            }
            if (source.advance(requestedTick)
                    == FixedTickSimulationCoordinator.AdvanceResult.WAITING_FOR_INPUT) {
                source.verifyWaitingInvariant(requestedTick);
                return SimulationStepResult.WAITING_FOR_INPUT;
            }
            pendingTick = Long.MIN_VALUE;
            return SimulationStepResult.ADVANCED;
        } catch (RuntimeException error) {
            // Any runtime error latches; every later step returns FAILED until reset.
            failure = error;
            source.onFailure(requestedTick, error);
            return SimulationStepResult.FAILED;
        }
    }

    /** Returns the locally captured tick currently owned by the pending-tick cursor. */
    public long pendingTick() {
        return pendingTick;
    }

    /** Returns the terminal pending-tick failure, or null while no failure was latched. */
    public RuntimeException failure() {
        return failure;
    }

    /** Clears both the pending cursor and the terminal failure latch. */
    public void reset() {
        pendingTick = Long.MIN_VALUE;
        failure = null;
    }
}
