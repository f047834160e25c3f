/*
 * Wipes every piece of short-lived combat state through one Source: entity, effect and particle
 * lists are emptied, the combat log is cleared, per-player timers and cooldowns are zeroed, and
 * selections are set to -1. The caller supplies the live collections and setters, and reset
 * changes them in place, so the same lists remain in use afterwards. The final call sets up the
 * boss map only after everything else is cleared.
 */
import java.util.List;
import java.util.Map;

final class TransientCombatResetService {
    void reset(Source source) {
        // Clears the returned lists in place rather than replacing them, so anything else holding
        // those same lists sees them empty.
        source.damagePuddles().clear();
        source.enemyRayBeams().clear();
        source.enemyTelegraphs().clear();
        source.enemies().clear();
        // Raised right after the enemy list empties so anything derived from enemies is flagged
        // for rebuilding.
        source.markEnemiesDirty();
        source.gearDrops().clear();
        source.mapDrops().clear();
        source.corpses().clear();
        source.worldPortals().clear();
        source.levelBursts().clear();
        source.floatingTexts().clear();
        source.combatLog().clear();
        source.clutterShards().clear();
        source.playerMovementParticles().clear();
        source.enemyHitParticles().clear();
        source.wakeBubbles().clear();
        source.combatPulseEffects().clear();
        source.resetPassiveCombatEntities();
        // Only obstacles flagged permanent survive, and the dirty mark that follows signals that
        // the list changed.
        source.ruinObstacles().removeIf(obstacle -> !obstacle.permanent);
        source.markRuinObstaclesDirty();
        source.bossTelegraphs().clear();
        source.bossParticles().clear();
        // Clears the pack-keyed tick map so no stale entries carry over.
        source.packWakeTicks().clear();
        // -1 lies outside every list index, so no map item stays held and no portal stays
        // selected.
        source.setHeldMapItemIndex(-1);
        source.setSelectedPortalIndex(-1);
        // Zeroing every cooldown and timer leaves no lingering slow, stun, sunder, mark, viral
        // effect, dash or flash once the reset completes.
        source.setAttackCooldown(0);
        source.setDamageCooldown(0);
        source.setDamageFlashTimer(0);
        source.setPlayerAttackSquashTimer(0);
        source.setPlayerMoveSquashTimer(0);
        source.setMovementLockTimer(0);
        source.setPlayerSlowTimer(0);
        source.setPlayerSunderTimer(0);
        source.setPlayerMarkTimer(0);
        source.setPlayerViralTimer(0);
        // Viral stacks and the viral tick timer are zeroed with the viral timer so none of that
        // state outlives the reset.
        source.setPlayerViralStacks(0);
        source.setPlayerViralTickTimer(0);
        source.setPlayerStunTimer(0);
        source.setOnHitMovementTimer(0);
        source.setHealingSuppressionTimer(0);
        source.setHungryBuffEatCooldown(0);
        source.setDashCooldown(0);
        source.setDashInvulnTimer(0);
        source.setDashTrailTimer(0);
        source.setDashVelocityTimer(0);
        // Both axes are zeroed along with the dash velocity timer above.
        source.setDashVelocity(0, 0);
        // Buff, utility, dash upgrade and skill-flash state are cleared through Source callbacks,
        // so their storage stays with the implementation.
        source.clearDashUpgradeTransients();
        source.clearTesseraBuffs();
        source.clearUtilityEffects();
        source.resetSkillReadyFlashState();
        source.resetAttackVisualOffset();
        // Runs last, so whatever it sets up is not wiped by any of the clears above.
        source.configureBossMap();
    }

    /**
     * The owner of the combat state implements this and exposes its live collections, setters and
     * cleanup hooks.
     */
    interface Source {
        List<DamagePuddle> damagePuddles();
        List<EnemyRayBeam> enemyRayBeams();
        List<EnemyTelegraph> enemyTelegraphs();
        List<Enemy> enemies();
        List<GearDrop> gearDrops();
        List<MapDrop> mapDrops();
        List<EnemyCorpse> corpses();
        List<WorldPortal> worldPortals();
        List<LevelBurst> levelBursts();
        List<FloatingText> floatingTexts();
        CombatLogModel combatLog();
        List<ClutterShard> clutterShards();
        List<PlayerMovementParticle> playerMovementParticles();
        List<EnemyHitParticle> enemyHitParticles();
        List<WakeBubble> wakeBubbles();
        List<CombatPulseEffect> combatPulseEffects();
        List<RuinObstacle> ruinObstacles();
        List<BossTelegraph> bossTelegraphs();
        List<BossParticle> bossParticles();
        Map<Integer, Long> packWakeTicks();

        void markEnemiesDirty();
        void markRuinObstaclesDirty();
        void resetPassiveCombatEntities();
        void setHeldMapItemIndex(int heldMapItemIndex);
        void setSelectedPortalIndex(int selectedPortalIndex);
        void setAttackCooldown(int attackCooldown);
        void setDamageCooldown(int damageCooldown);
        void setDamageFlashTimer(int damageFlashTimer);
        void setPlayerAttackSquashTimer(int playerAttackSquashTimer);
        void setPlayerMoveSquashTimer(int playerMoveSquashTimer);
        void setMovementLockTimer(int movementLockTimer);
        void setPlayerSlowTimer(int playerSlowTimer);
        void setPlayerSunderTimer(int playerSunderTimer);
        void setPlayerMarkTimer(int playerMarkTimer);
        void setPlayerViralTimer(int playerViralTimer);
        void setPlayerViralStacks(int playerViralStacks);
        void setPlayerViralTickTimer(int playerViralTickTimer);
        void setPlayerStunTimer(int playerStunTimer);
        void setOnHitMovementTimer(int onHitMovementTimer);
        void setHealingSuppressionTimer(int healingSuppressionTimer);
        void setHungryBuffEatCooldown(int hungryBuffEatCooldown);
        void setDashCooldown(int dashCooldown);
        void setDashInvulnTimer(int dashInvulnTimer);
        void setDashTrailTimer(int dashTrailTimer);
        void setDashVelocityTimer(int dashVelocityTimer);
        void setDashVelocity(double velocityX, double velocityY);
        void clearDashUpgradeTransients();
        void clearTesseraBuffs();
        void clearUtilityEffects();
        void resetSkillReadyFlashState();
        void resetAttackVisualOffset();
        void configureBossMap();
    }
}
