/**
 * Runs a boss's two-phase encounter. updateTransition checks on every call whether the boss's
 * shape percent has dropped to its kind's phase-two threshold. If encounter.enterPhase accepts
 * phase 2, it clears telegraphs and hazards and starts a TRANSITION_FRAMES-long transition. It
 * returns true while advanceTransition reports a transition in progress. queueAttack uses
 * encounter.attackStep as a rolling counter to pick the next choreography from the current phase's
 * four-entry cycle. It queues that choreography's telegraphs through the planner, then sets the
 * boss's movement lock and the encounter's recovery and occupied frames from the same tuning.
 */
final class PrismWardenEncounter {
    static final int TRANSITION_FRAMES = 120;
    static final int SWEEP_SPACING = 30;

    private static final BossActionBalanceConfig.Choreography[] OPENING = {
            BossActionBalanceConfig.Choreography.AIMED_LINE,
            BossActionBalanceConfig.Choreography.PLAYER_CIRCLE,
            BossActionBalanceConfig.Choreography.AIMED_FAN,
            BossActionBalanceConfig.Choreography.SELF_RING
    };
    private static final BossActionBalanceConfig.Choreography[] FRACTURED = {
            BossActionBalanceConfig.Choreography.AIMED_FAN,
            BossActionBalanceConfig.Choreography.PLAYER_CIRCLE,
            BossActionBalanceConfig.Choreography.AIMED_LINE,
            BossActionBalanceConfig.Choreography.SELF_RING
    };

    static boolean updateTransition(BossRuntimeSystem.Source source) {
        Boss boss = source.boss();
        BossEncounterState encounter = boss.encounter;
        // The cleanup, transition presentation and 40-particle burst run only on calls where
        // enterPhase returns true.
        if (boss.shapePercent() <= BossBalanceConfig.kind(boss.kind).phaseTwoShapePercent
                && encounter.enterPhase(boss, 2, TRANSITION_FRAMES)) {
            source.bossTelegraphs().clear();
            source.clearBossHazards(boss);
            source.presentPhaseTransition(false);
            source.spawnBossParticles(boss.x, boss.y, source.bossTelegraphColor(), 40);
        }
        // A false result from advanceTransition means no transition is running, so the caller gets
        // false.
        if (!encounter.advanceTransition()) return false;
        // A remaining count of zero marks the transition's last frame, so the closing presentation
        // and the smaller 28-particle burst happen once at the end.
        if (encounter.transitionRemaining == 0) {
            source.presentPhaseTransition(true);
            source.spawnBossParticles(boss.x, boss.y, source.bossTelegraphColor(), 28);
        }
        return true;
    }

    static void queueAttack(BossAttackPlanner.Source source, BossAttackPlanner planner) {
        Boss boss = source.boss();
        BossEncounterState encounter = boss.encounter;
        BossActionBalanceConfig.Choreography[] choreographies =
                boss.phase == 1 ? OPENING : FRACTURED;
        // The post-increment uses the current step and then advances it. floorMod keeps the index
        // in 0..3 even after the counter overflows to a negative value. Changing phase does not
        // reset the counter, so FRACTURED picks up at attackStep mod 4.
        BossActionBalanceConfig.Choreography choreography = choreographies[Math.floorMod(
                encounter.attackStep++,
                choreographies.length
        )];
        var tuning = BossActionBalanceConfig.action(boss.kind, choreography);
        // Angle in radians from the boss to the player; every telegraph below is oriented by it.
        double aim = Math.atan2(source.playerY() - boss.y, source.playerX() - boss.x);
        int delay = tuning.windup(boss.phase);
        int recoveryDelay = delay;
        switch (choreography) {
            case AIMED_FAN -> {
                int count = tuning.count(boss.phase);
                for (int i = 0; i < count; i++) {
                    // Phase two staggers each fan line by SWEEP_SPACING frames.
                    recoveryDelay = delay + (boss.phase == 2 ? i * SWEEP_SPACING : 0);
                    // Lines spread symmetrically around the aim. With count 3 and angleStep 0.2,
                    // the offsets are -0.2, 0 and 0.2 radians.
                    double angle = aim + (i - (count - 1) / 2.0) * tuning.angleStep;
                    source.addBossTelegraph(planner.bossTelegraph(
                            source,
                            tuning,
                            boss.x,
                            boss.y,
                            angle,
                            recoveryDelay
                    ));
                }
            }
            // PLAYER_CIRCLE is centred on the player's position; every other non-fan choreography
            // starts at the boss.
            default -> source.addBossTelegraph(planner.bossTelegraph(
                    source,
                    tuning,
                    choreography == BossActionBalanceConfig.Choreography.PLAYER_CIRCLE
                            ? source.playerX() : boss.x,
                    choreography == BossActionBalanceConfig.Choreography.PLAYER_CIRCLE
                            ? source.playerY() : boss.y,
                    aim,
                    delay
            ));
        }
        // Ring and circle hazards linger, so their lifetime (at least 10 frames) is added to the
        // movement lock.
        boolean persistentHazard = choreography == BossActionBalanceConfig.Choreography.SELF_RING
                || choreography == BossActionBalanceConfig.Choreography.PLAYER_CIRCLE;
        int hazardLife = Math.max(10, tuning.projectileLife);
        boss.movementLockTimer = recoveryDelay + (persistentHazard ? hazardLife : 0)
                + tuning.movementLockBonus;
        boss.chargingEmanation = choreography == BossActionBalanceConfig.Choreography.SELF_RING;
        boss.chargeSoundTimer = 0;
        // Example: recoveryDelay 40 and projectileLife 5 give hazardLife 10, so phase 1 yields 40
        // + 10 + 36 = 86 frames.
        encounter.recoveryFrames = recoveryDelay + hazardLife + (boss.phase == 1 ? 36 : 24);
        encounter.occupiedFrames = encounter.recoveryFrames;
        source.spawnBossParticles(boss.x, boss.y, source.bossTelegraphColor(), 18);
        source.playBossChargeSputterSound(boss.phase == 1 ? 36 : 54);
    }
}
