/*
 * Fixed-timestep driver: each pulse turns the time since the previous pulse into whole simulation
 * steps of stepNanos, at most maxCatchUpSteps per pulse, and exposes the remainder as
 * interpolationAlpha for drawing between steps. A step returning anything other than ADVANCED
 * blocks time from being admitted until a later step advances, so waiting builds no backlog. The
 * first pulse, and pulses while the simulation is not running, reset the reference time and run
 * one step; rebase resets it without stepping. Counters feed profilerText.
 */
import dev.branolio.simulation.SimulationStepResult;

import java.util.Locale;

final class FixedStepGameClock {
    /**
     * 1e9 / 60 in integer division, which is 16,666,666 ns.
     */
    static final long DEFAULT_STEP_NANOS = 1_000_000_000L / 60L;
    static final int DEFAULT_MAX_CATCH_UP_STEPS = 4;

    private final long stepNanos;
    private final int maxCatchUpSteps;
    /**
     * Long.MIN_VALUE marks that no pulse has happened yet.
     */
    private long previousPulseNanos = Long.MIN_VALUE;
    private long accumulatorNanos;
    private long droppedNanos;
    private long catchUpPulses;
    private long zeroStepPulses;
    private long rebasedPulses;
    private long waitingPulses;
    private long failedPulses;
    private int lastSimulationSteps;
    private int maximumSimulationSteps;
    private double interpolationAlpha;
    /**
     * While set, elapsed time is neither admitted nor counted as dropped.
     */
    private boolean stepBlocked;

    interface Step {
        SimulationStepResult run();
    }

    FixedStepGameClock() {
        this(DEFAULT_STEP_NANOS, DEFAULT_MAX_CATCH_UP_STEPS);
    }

    FixedStepGameClock(long stepNanos, int maxCatchUpSteps) {
        if (stepNanos <= 0L) {
            throw new IllegalArgumentException("stepNanos must be positive");
        }
        if (maxCatchUpSteps <= 0) {
            throw new IllegalArgumentException("maxCatchUpSteps must be positive");
        }
        this.stepNanos = stepNanos;
        this.maxCatchUpSteps = maxCatchUpSteps;
    }

    void pulse(long nowNanos, Runnable simulationStep) {
        pulse(nowNanos, true, advancedStep(simulationStep));
    }

    void pulse(long nowNanos, boolean simulationRunning, Runnable simulationStep) {
        pulse(nowNanos, simulationRunning, advancedStep(simulationStep));
    }

    void pulse(long nowNanos, Step simulationStep) {
        pulse(nowNanos, true, simulationStep);
    }

    void pulse(long nowNanos, boolean simulationRunning, Step simulationStep) {
        if (simulationStep == null) {
            throw new IllegalArgumentException("simulationStep is required");
        }
        // The first pulse runs one step whatever time has passed; if that step is blocked, the
        // accumulator is primed with one step so the next pulse retries.
        if (previousPulseNanos == Long.MIN_VALUE) {
            previousPulseNanos = nowNanos;
            SimulationStepResult result = simulationStep.run();
            lastSimulationSteps = result == SimulationStepResult.ADVANCED ? 1 : 0;
            recordBlockedResult(result);
            stepBlocked = result != SimulationStepResult.ADVANCED;
            if (stepBlocked) {
                accumulatorNanos = stepNanos;
            }
            maximumSimulationSteps =
                    Math.max(maximumSimulationSteps, lastSimulationSteps);
            interpolationAlpha = 0.0;
            return;
        }
        // While paused, each pulse resets the time base, still runs one step and counts as a
        // rebase.
        if (!simulationRunning) {
            previousPulseNanos = nowNanos;
            accumulatorNanos = 0L;
            SimulationStepResult result = simulationStep.run();
            rebasedPulses++;
            lastSimulationSteps = result == SimulationStepResult.ADVANCED ? 1 : 0;
            recordBlockedResult(result);
            stepBlocked = result != SimulationStepResult.ADVANCED;
            accumulatorNanos = stepBlocked ? stepNanos : 0L;
            maximumSimulationSteps =
                    Math.max(maximumSimulationSteps, lastSimulationSteps);
            interpolationAlpha = 0.0;
            return;
        }

        long elapsed = Math.max(0L, nowNanos - previousPulseNanos);
        previousPulseNanos = nowNanos;
        // Admitted time is capped at maxCatchUpSteps steps and the excess counts as dropped; e.g.
        // with a 16.67 ms step and a cap of 4, 100 ms elapsed admits 66.67 ms, drops about 33.3 ms
        // and runs four steps.
        long maximumAccumulated = stepNanos * maxCatchUpSteps;
        long admitted = stepBlocked ? 0L : Math.min(elapsed, maximumAccumulated);
        if (!stepBlocked) {
            droppedNanos += elapsed - admitted;
        }
        accumulatorNanos += admitted;

        int steps;
        for (steps = 0;
             accumulatorNanos >= stepNanos && steps < maxCatchUpSteps;
             steps++) {
            SimulationStepResult result = simulationStep.run();
            if (result != SimulationStepResult.ADVANCED) {
                // A blocked step keeps at most one step in the accumulator, so the next pulse
                // retries once instead of replaying a backlog.
                accumulatorNanos = Math.min(accumulatorNanos, stepNanos);
                stepBlocked = true;
                recordBlockedResult(result);
                break;
            }
            stepBlocked = false;
            accumulatorNanos -= stepNanos;
        }
        if (steps > 1) {
            catchUpPulses++;
        }
        if (steps == 0) {
            zeroStepPulses++;
        }
        lastSimulationSteps = steps;
        maximumSimulationSteps = Math.max(maximumSimulationSteps, steps);
        // e.g. 8 ms left over with a 16.67 ms step gives an alpha of 0.48.
        interpolationAlpha = Math.max(
                0.0,
                Math.min(1.0, accumulatorNanos / (double) stepNanos));
    }

    /**
     * Sets the reference time without stepping, clearing the accumulator and the blocked flag.
     */
    void rebase(long previousPulseNanos) {
        this.previousPulseNanos = previousPulseNanos;
        accumulatorNanos = 0L;
        lastSimulationSteps = 0;
        interpolationAlpha = 0.0;
        stepBlocked = false;
        rebasedPulses++;
    }

    int lastSimulationSteps() { return lastSimulationSteps; }
    double interpolationAlpha() { return interpolationAlpha; }
    long droppedNanos() { return droppedNanos; }

    String profilerText() {
        return String.format(
                Locale.ROOT,
                "60Hz steps=%d alpha=%.2f catch=%d zero=%d rebase=%d wait=%d fail=%d max=%d drop=%dms",
                lastSimulationSteps,
                interpolationAlpha,
                catchUpPulses,
                zeroStepPulses,
                rebasedPulses,
                waitingPulses,
                failedPulses,
                maximumSimulationSteps,
                droppedNanos / 1_000_000L);
    }

    /**
     * Runnable steps always report ADVANCED, so the Runnable overloads never block.
     */
    private static Step advancedStep(Runnable simulationStep) {
        if (simulationStep == null) {
            throw new IllegalArgumentException("simulationStep is required");
        }
        return () -> {
            simulationStep.run();
            return SimulationStepResult.ADVANCED;
        };
    }

    private void recordBlockedResult(SimulationStepResult result) {
        if (result == SimulationStepResult.WAITING_FOR_INPUT) {
            waitingPulses++;
        } else if (result == SimulationStepResult.FAILED) {
            failedPulses++;
        }
    }
}
