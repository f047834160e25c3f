/*
 * Joins a tick driver to a fixed-tick coordinator: submitted commands go straight to the
 * coordinator, while step runs the driver against an inner source. On the first step for a tick,
 * the source triggers local command capture. Each step, including repeats of a waiting tick, asks
 * the coordinator to advance with a fresh player list, filling missing inputs with idle commands.
 * Failures latch in the driver, after which every step returns FAILED.
 */
package dev.branolio.simulation;

import java.util.List;
import java.util.function.LongConsumer;
import java.util.function.Supplier;

/** Composes the tick driver with the command frontier coordinator. */
public final class AuthoritativeTickRuntime implements AuthoritativeCommandSink {
    private final FixedTickSimulationCoordinator coordinator;
    private final AuthoritativeTickDriver driver = new AuthoritativeTickDriver();
    private final LongConsumer localCommandCapture;
    private final Supplier<List<PlayerId>> orderedPlayers;
    private final FixedTickSimulationCoordinator.Host host;

    /**
     * Adapts the constructor's callbacks to the driver's Source; the driver's default
     * waiting-invariant and failure hooks are left empty.
     */
    private final AuthoritativeTickDriver.Source source = new AuthoritativeTickDriver.Source() {
        @Override
        public void captureLocalCommand(long worldTick) {
            localCommandCapture.accept(worldTick);
        }

        @Override
        public FixedTickSimulationCoordinator.AdvanceResult advance(long worldTick) {
            // Player order is fetched on every attempt, and FILL_WITH_IDLE is always passed rather
            // than chosen per call.
            return coordinator.advance(worldTick, orderedPlayers.get(),
                    FixedTickSimulationCoordinator.MissingInputPolicy.FILL_WITH_IDLE, host);
        }
    };

    public AuthoritativeTickRuntime(int maxBufferedTicks, LongConsumer localCommandCapture,
            Supplier<List<PlayerId>> orderedPlayers,
            FixedTickSimulationCoordinator.Host host) {
        if (localCommandCapture == null) {
            throw new IllegalArgumentException("local command capture is required");
        }
        if (orderedPlayers == null) {
            throw new IllegalArgumentException("ordered player source is required");
        }
        if (host == null) {
            throw new IllegalArgumentException("simulation host is required");
        }
        coordinator = new FixedTickSimulationCoordinator(maxBufferedTicks);
        this.localCommandCapture = localCommandCapture;
        this.orderedPlayers = orderedPlayers;
        this.host = host;
    }

    public SimulationStepResult step(long requestedTick) {
        // Asking for a different tick while one is still waiting makes the driver throw
        // internally, which latches a failure.
        return driver.step(requestedTick, source);
    }

    @Override
    public PlayerCommandBuffer.Submission submit(PlayerCommandFrame command) {
        // Submission bypasses the driver, so commands can arrive while a tick is waiting for
        // input.
        return coordinator.submit(command);
    }

    public RuntimeException failure() {
        return driver.failure();
    }

    public long lastCommittedStateHash() {
        return coordinator.lastCommittedStateHash();
    }
}
