/*
 * Runs one server session as a small state machine over an authoritative world runtime, counting
 * committed ticks and exposing the world's hash and failure. step requests the tick after the last
 * committed one, advances the counter only when that tick advanced, and latches FAILED. close
 * moves the session to STOPPED, after which step throws. A party campaign session is built from
 * the same id and seed but is not driven by step.
 */
package dev.branolio.simulation;

/** Owns end-to-end authoritative simulation advancement for one server session. */
public final class AuthoritativeServerSession implements AuthoritativeCommandSink, AutoCloseable {
    public enum Mode { DESKTOP_HOST, HEADLESS, DEDICATED }
    public enum State { ACCEPTING_PLAYERS, RUNNING, STOPPED, FAILED }

    public record Configuration(long sessionId, long runSeed, Mode mode,
            int commandBufferTicks) {
        public Configuration {
            if (sessionId <= 0L) {
                throw new IllegalArgumentException("session id must be positive");
            }
            if (mode == null) {
                throw new IllegalArgumentException("session mode is required");
            }
            // The accepted range is 1 through 1024 inclusive.
            if (commandBufferTicks < 1 || commandBufferTicks > 1024) {
                throw new IllegalArgumentException("command buffer tick limit is invalid");
            }
        }
    }

    private final Configuration configuration;
    private final AuthoritativeWorldRuntime world;
    private final PartyCampaignSession campaign;
    /**
     * Starts in ACCEPTING_PLAYERS and switches to RUNNING on the first step.
     */
    private State state = State.ACCEPTING_PLAYERS;
    /**
     * Count of advanced ticks; it stays zero until the first tick commits.
     */
    private long sessionTick;

    public AuthoritativeServerSession(Configuration configuration, AuthoritativeWorldRuntime.Ports ports) {
        if (configuration == null) {
            throw new IllegalArgumentException("server session configuration is required");
        }
        this.configuration = configuration;
        world = new AuthoritativeWorldRuntime(configuration.commandBufferTicks(), ports);
        campaign = new PartyCampaignSession(configuration.sessionId(), configuration.runSeed());
    }

    public SimulationStepResult step() {
        if (state == State.STOPPED) {
            throw new IllegalStateException("server session is stopped");
        }
        // A failed session reports FAILED without touching the world again.
        if (state == State.FAILED) {
            return SimulationStepResult.FAILED;
        }
        state = State.RUNNING;
        // While a tick is waiting, sessionTick is unchanged, so the next call asks for the same
        // tick, as the tick driver requires; starting from 0, the request stays 1 until that tick
        // advances.
        SimulationStepResult result = world.step(sessionTick + 1L);
        if (result == SimulationStepResult.ADVANCED) {
            sessionTick++;
        } else if (result == SimulationStepResult.FAILED) {
            state = State.FAILED;
        }
        return result;
    }

    @Override
    public PlayerCommandBuffer.Submission submit(PlayerCommandFrame command) {
        return world.submit(command);
    }

    public Configuration configuration() { return configuration; }
    public PartyCampaignSession campaign() { return campaign; }
    public State state() { return state; }
    public long tick() { return sessionTick; }
    public long stateHash() { return world.lastCommittedStateHash(); }
    public RuntimeException failure() { return world.failure(); }

    @Override
    public void close() {
        // Only the state changes; the world runtime and the campaign are left as they are.
        state = State.STOPPED;
    }
}
