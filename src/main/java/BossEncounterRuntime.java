/**
 * Owns one attack planner, one movement system and one defeat handler, and passes each call
 * unchanged to the matching one, so callers work with one object instead of three.
 */
final class BossEncounterRuntime {
    private final BossAttackPlanner attacks = new BossAttackPlanner();
    private final BossRuntimeSystem movement = new BossRuntimeSystem();
    private final BossDefeatRuntime defeat = new BossDefeatRuntime();

    void update(BossRuntimeSystem.Source source) {
        movement.update(source);
    }

    void queueAttack(BossAttackPlanner.Source source) {
        attacks.queueBossAttack(source);
    }

    void queueHazard(BossAttackPlanner.Source source, boolean priority) {
        attacks.queueStarHazard(source, priority);
    }

    BossTelegraph telegraph(BossAttackPlanner.Source source, BossActionBalanceConfig.ActionTuning action, double originX, double originY, double angle, int playerLevel) {
        return attacks.bossTelegraph(source, action, originX, originY, angle, playerLevel);
    }

    void defeat(BossDefeatRuntime.Source source) {
        defeat.defeat(source);
    }
}
