/*
 * Holds a sticky pressure tier in mutable state and maps it to a lighting scale factor. scaleFor
 * advances that state, so each call counts as one step of the recovery delay.
 */
import dev.branolio.render.CombatRenderBudget;

final class LightingScalePolicy {
    private static final int RECOVERY_FRAMES = 90;

    private int effectiveTier;
    private int recoveryProgress;

    // Rises to a higher tier at once, but steps down only after a run of calmer frames.
    int effectiveTier(int requestedTier) {
        int requested = CombatRenderBudget.clamp(requestedTier);
        if (requested > effectiveTier) {
            effectiveTier = requested;
            recoveryProgress = 0;
        } else if (requested < effectiveTier) {
            // Each lower request in a row adds one step. After 90 steps the tier drops by one and
            // counting restarts, so going from 3 to 1 takes 180 calls.
            recoveryProgress++;
            if (recoveryProgress >= RECOVERY_FRAMES) {
                effectiveTier--;
                recoveryProgress = 0;
            }
        } else {
            recoveryProgress = 0;
        }
        return effectiveTier;
    }

    double scaleFor(int requestedTier) {
        return scaleForTier(effectiveTier(requestedTier));
    }

    static double staticChunkScale() {
        return 0.50;
    }

    /**
     * Tiers 2 and 3 shrink the scale to 0.42 and 0.34. Every other clamped tier gets 0.50.
     */
    static double scaleForTier(int pressureTier) {
        return switch (CombatRenderBudget.clamp(pressureTier)) {
            case 2 -> 0.42;
            case 3 -> 0.34;
            default -> 0.50;
        };
    }
}
