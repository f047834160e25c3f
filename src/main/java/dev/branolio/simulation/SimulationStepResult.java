/*
 * Outcome of one simulation step: advanced, waiting for input, or failed.
 */
package dev.branolio.simulation;

public enum SimulationStepResult {
    ADVANCED,

    WAITING_FOR_INPUT,

    FAILED
}
