/*
 * Wraps an authoritative tick runtime and, after each tick that advances, passes the tick and the
 * coordinator's last committed state hash to the ports for publication. A single Ports object
 * serves as local capture, player order and coordinator host. A publication exception is latched
 * separately from tick failures, and either one stops further stepping.
 */
package dev.branolio.simulation;

import java.util.List;

/** Couples every committed authoritative tick with its published outcome. */
public final class AuthoritativeWorldRuntime implements AuthoritativeCommandSink {
    public interface Ports extends FixedTickSimulationCoordinator.Host {
        void captureLocalCommand(long activeTick);
        List<PlayerId> orderedPlayers();

        /** Runs only after a tick has advanced and been committed. */
        default void publishCommittedTick(long committedTick, long stateHash) {
        }
    }

    private final Ports ports;
    private final AuthoritativeTickRuntime ticks;
    /**
     * Set once publication throws and never cleared.
     */
    private RuntimeException publicationFailure;

    public AuthoritativeWorldRuntime(int maxBufferedTicks, Ports ports) {
        if (ports == null) {
            throw new IllegalArgumentException("authoritative world ports are required");
        }
        this.ports = ports;
        ticks = new AuthoritativeTickRuntime(maxBufferedTicks, ports::captureLocalCommand,
                ports::orderedPlayers, ports);
    }

    public SimulationStepResult step(long worldTick) {
        if (publicationFailure != null) {
            // After a publication failure the tick runtime is not stepped again, even though its
            // own driver has not failed.
            return SimulationStepResult.FAILED;
        }
        SimulationStepResult result = ticks.step(worldTick);
        // WAITING_FOR_INPUT and FAILED pass through without publishing.
        if (result != SimulationStepResult.ADVANCED) {
            return result;
        }
        try {
            ports.publishCommittedTick(worldTick, ticks.lastCommittedStateHash());
            return SimulationStepResult.ADVANCED;
        } catch (RuntimeException publicationError) {
            publicationFailure = publicationError;
            return SimulationStepResult.FAILED;
        }
    }

    @Override
    public PlayerCommandBuffer.Submission submit(PlayerCommandFrame command) {
        return ticks.submit(command);
    }

    public RuntimeException failure() {
        // A publication failure takes precedence over a tick failure when reporting.
        return publicationFailure == null ? ticks.failure() : publicationFailure;
    }

    public long lastCommittedStateHash() {
        return ticks.lastCommittedStateHash();
    }
}
