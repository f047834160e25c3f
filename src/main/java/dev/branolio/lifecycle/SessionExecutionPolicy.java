/*
 * Pairs how the simulation clock behaves with whether local input is captured, and rejects null
 * for either. Named presets build the common pairs, and only playing() captures input.
 */
package dev.branolio.lifecycle;

/** Separates simulation time ownership from whether physical controls may mutate state. */
public record SessionExecutionPolicy(SimulationClock simulationClock, LocalInput localInput) {
    public enum SimulationClock { ADVANCE, PAUSE, WAIT_FOR_COMMANDS, STOP }
    public enum LocalInput { CAPTURE, BLOCK }
    public SessionExecutionPolicy {
        if(simulationClock == null) throw new IllegalArgumentException("simulation clock policy is required");
        if(localInput == null) throw new IllegalArgumentException("local input policy is required");
    }

    public static SessionExecutionPolicy playing() {
        return new SessionExecutionPolicy(SimulationClock.ADVANCE, LocalInput.CAPTURE);
    }

    /**
     * For example, localBlock(true) keeps the clock advancing while blocking input, so
     * advancesSimulation returns true. localBlock(false) pauses the clock and returns false.
     */
    public static SessionExecutionPolicy localBlock(boolean abilityTimersRun) {
        return new SessionExecutionPolicy(abilityTimersRun ? SimulationClock.ADVANCE : SimulationClock.PAUSE,
                LocalInput.BLOCK);
    }

    public static SessionExecutionPolicy transition() {
        return new SessionExecutionPolicy(SimulationClock.PAUSE, LocalInput.BLOCK);
    }

    public static SessionExecutionPolicy waitingForCommands() {
        return new SessionExecutionPolicy(SimulationClock.WAIT_FOR_COMMANDS, LocalInput.BLOCK);
    }

    public static SessionExecutionPolicy stopped() {
        return new SessionExecutionPolicy(SimulationClock.STOP, LocalInput.BLOCK);
    }

    /**
     * PAUSE, WAIT_FOR_COMMANDS and STOP all count as not advancing.
     */
    public boolean advancesSimulation() { return simulationClock == SimulationClock.ADVANCE; }
}
