/*
 * Holds a player's status timers, counters and a temporary shield, with timers counted in ticks.
 * tickTimers counts every timer field down by one, stopping at zero, and drops the shield value
 * once its timer has run out. clearControlEffects and clearHostileEffects zero different subsets
 * of these fields, and hasHostileEffect reports whether any timer in the hostile set is still
 * running.
 */
import java.util.EnumMap;

final class PlayerConditionState {
    int slowTimer;
    int sunderTimer;
    int markTimer;
    int viralTimer;
    /**
     * Neither viralStacks nor viralTickTimer is decremented by tickTimers; only
     * clearHostileEffects resets them here.
     */
    int viralStacks;
    int viralTickTimer;
    int stunTimer;
    /**
     * Keyed by effect type, so each effect holds at most one entry.
     */
    final EnumMap<PlayerStatusEffectService.Effect, Long> statusEffectAppliedAt =
            new EnumMap<>(PlayerStatusEffectService.Effect.class);
    long statusEffectApplicationSequence;
    int statusBarrierFeedbackTimer;
    int onHitMovementTimer;
    int healingSuppressionTimer;
    int hungryBuffEatCooldown;
    /**
     * Three independent timers, each counted down by tickTimers like the single timers.
     */
    final int[] tesseraBuffTimers = new int[3];
    int apexMirageBeaconTimer;
    int vectorRiftEmptyFeedbackTimer;
    double temporaryShield;
    int temporaryShieldTimer;

    void tickTimers() {
        slowTimer = decrement(slowTimer);
        sunderTimer = decrement(sunderTimer);
        markTimer = decrement(markTimer);
        viralTimer = decrement(viralTimer);
        stunTimer = decrement(stunTimer);
        statusBarrierFeedbackTimer = decrement(statusBarrierFeedbackTimer);
        onHitMovementTimer = decrement(onHitMovementTimer);
        healingSuppressionTimer = decrement(healingSuppressionTimer);
        hungryBuffEatCooldown = decrement(hungryBuffEatCooldown);
        vectorRiftEmptyFeedbackTimer = decrement(vectorRiftEmptyFeedbackTimer);
        apexMirageBeaconTimer = decrement(apexMirageBeaconTimer);
        temporaryShieldTimer = decrement(temporaryShieldTimer);
        for (int type = 0; type < tesseraBuffTimers.length; type++) {
            tesseraBuffTimers[type] = decrement(tesseraBuffTimers[type]);
        }
        // Checked after the decrement, so a shield whose timer was 1 ends this tick; a shield set
        // while its timer is already 0 is also cleared on the next tick.
        if (temporaryShieldTimer == 0) {
            temporaryShield = 0.0;
        }
    }

    void clearControlEffects() {
        slowTimer = 0;
        stunTimer = 0;
    }

    /**
     * Sunder, mark, viral and healing suppression count as hostile alongside slow and stun;
     * viralStacks alone does not.
     */
    boolean hasHostileEffect() {
        return slowTimer > 0
                || sunderTimer > 0
                || markTimer > 0
                || viralTimer > 0
                || stunTimer > 0
                || healingSuppressionTimer > 0;
    }

    void clearHostileEffects() {
        slowTimer = 0;
        sunderTimer = 0;
        markTimer = 0;
        viralTimer = 0;
        viralStacks = 0;
        viralTickTimer = 0;
        stunTimer = 0;
        healingSuppressionTimer = 0;
    }

    private static int decrement(int value) {
        // Floors at zero, so ticking an expired timer leaves it at 0 rather than going negative.
        return Math.max(0, value - 1);
    }
}
