/*
 * Decides on each tick whether to open the forward portal, checking in order. If progression is
 * disabled or a nexus or transition is active, the result is INACTIVE; an uncleared map means
 * waiting, and an existing portal is reported as such. Otherwise the opener is called once for a
 * map identity, and later ticks on that identity return UNAVAILABLE whether the attempt succeeded
 * or not.
 */
package dev.branolio.simulation;

/** Opens the forward portal at most once per completed map while progression is enabled. */
public final class AutonomousPortalProgressionService {
    public enum Result { INACTIVE, WAITING_FOR_CLEAR, EXISTING_PORTAL, OPENED_PORTAL, UNAVAILABLE }

    public record State(boolean enabled, boolean mapComplete, boolean inNexus,
            boolean transitionActive, boolean forwardPortalPresent, long mapIdentity) {
    }

    @FunctionalInterface
    public interface PortalOpener {
        boolean prepareAndOpen();
    }

    /**
     * Long.MIN_VALUE marks that no attempt has been made yet; a map whose identity equals it is
     * treated as already attempted.
     */
    private long lastAttemptedMapIdentity = Long.MIN_VALUE;

    public Result tick(State state, PortalOpener opener) {
        if (state == null || opener == null) {
            throw new IllegalArgumentException("progression state and opener are required");
        }
        if (!state.enabled() || state.inNexus() || state.transitionActive()) {
            return Result.INACTIVE;
        }
        if (!state.mapComplete()) {
            return Result.WAITING_FOR_CLEAR;
        }
        if (state.forwardPortalPresent()) {
            return Result.EXISTING_PORTAL;
        }
        if (lastAttemptedMapIdentity == state.mapIdentity()) {
            return Result.UNAVAILABLE;
        }
        // The identity is recorded before the opener is called, so an opener that returns false or
        // throws still uses up the one attempt.
        lastAttemptedMapIdentity = state.mapIdentity();
        return opener.prepareAndOpen() ? Result.OPENED_PORTAL : Result.UNAVAILABLE;
    }
}
