/*
 * Per-boss encounter counters. enterPhase moves a boss to a later phase and resets its attack
 * timing. advanceTransition ticks the transition countdown once per call. clearHazards cancels
 * every action entity owned by a given boss.
 */
import java.util.List;

final class BossEncounterState {
    int attackStep;
    int transitionRemaining;
    int transitionDuration;
    int recoveryFrames;
    int occupiedFrames;

    boolean enterPhase(Boss boss, int phase, int durationFrames) {
        // Phases only move forward; a repeat or a lower phase returns false and leaves all state
        // untouched.
        if (phase <= boss.phase) {
            return false;
        }
        boss.phase = phase;
        attackStep = 0;
        // The duration is clamped to at least one frame, so the progress ratio drawn by the
        // presentation has a nonzero divisor after this call.
        transitionDuration = transitionRemaining = Math.max(1, durationFrames);
        boss.attackCooldownProgress = 0.0;
        boss.attackCooldown = 0;
        boss.movementLockTimer = 0;
        boss.chargingEmanation = false;
        occupiedFrames = 0;
        return true;
    }

    boolean advanceTransition() {
        if (transitionRemaining <= 0) {
            return false;
        }
        transitionRemaining--;
        return true;
    }

    static void clearHazards(Boss boss, List<SemanticActionEntity> entities) {
        if (boss == null) return;
        for (SemanticActionEntity entity : entities) {
            if (entity.encounterOwner != boss) continue;
            entity.life = 0;
            entity.visualLife = 0;
            entity.encounterCancelled = true;
        }
    }
}
