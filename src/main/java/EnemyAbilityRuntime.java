/*
 * Decides whether an enemy may start a skill cast toward a target point and, if so, commits its
 * cooldown and wind-up and builds the telegraph marking the coming attack. tryStartCast first
 * checks the enemy's own timers, then has EnemySkillService pick a skill for the current distance.
 * It runs pack-support, tuning and line-of-sight checks in canUseSkill before changing any enemy
 * state. Per-skill tuning comes from EnemySkillBalanceConfig, and cooldown, windup and
 * createTelegraph all read enemy.skillType, so it must be assigned before they run.
 */
import java.awt.Color;
import java.util.Random;

final class EnemyAbilityRuntime {
    EnemyTelegraph tryStartCast(Enemy enemy, double targetX, double targetY, Random random,
                                        EnemySkillService.LineOfSight lineOfSight) {
        // Returns null with no state change unless the enemy is tracking and is neither winding up
        // nor cooling down.
        if (enemy.trackingTimer <= 0 || enemy.skillWindup > 0 || enemy.skillCooldown > 0) return null;
        // A caster adopts its current skill type as its ranged skill, but only while
        // rangedSkillType is still negative.
        if (enemy.caster && enemy.rangedSkillType < 0) enemy.rangedSkillType = enemy.skillType;
        double dx = targetX - enemy.x;
        double dy = targetY - enemy.y;
        double distance = Math.sqrt(dx * dx + dy * dy);
        int skillType = EnemySkillService.selectSkill(enemy, distance, random);
        // Every rejection returns before the enemy is touched, so a refused cast leaves cooldown
        // and wind-up as they were and can be tried again on a later call.
        if (skillType < 0 || !enemy.fieldCastGate.ready(skillType) || !canUseSkill(enemy, skillType, distance,
                targetX, targetY, lineOfSight)) return null;
        // Order matters: skillType is set first because the cooldown, windup and telegraph lookups
        // read it, and the presentation starts with the same wind-up the telegraph takes as its
        // duration.
        enemy.skillType = skillType;
        enemy.skillCooldown = cooldown(enemy, random);
        enemy.skillWindup = windup(enemy);
        enemy.attackPresentation.begin(enemy.skillWindup);
        return createTelegraph(enemy, targetX, targetY);
    }

    private boolean canUseSkill(Enemy enemy, int skillType, double distance,
                                        double targetX, double targetY,
                                        EnemySkillService.LineOfSight lineOfSight) {
        // Support members of a pack (packId 0 or above) need the tactical go-ahead for support
        // skills, and recovery skills additionally need tacticalSupportNeeded.
        if (enemy.packId >= 0 && enemy.partyRole == EnemyPartyRole.SUPPORT && EnemySkillService.isSupportSkill(skillType)) {
            if (!enemy.tacticalCastReady) return false;
            if (EnemySkillService.isRecoverySkill(skillType) && !enemy.tacticalSupportNeeded) return false;
        }
        EnemySkillBalanceConfig.SkillTuning tuning = EnemySkillBalanceConfig.skill(skillType);
        if (!tuning.canUse(enemy.elite, distance)) return false;
        // Line of sight is tested only when the tuning requires it, so lineOfSight may never be
        // called.
        return !tuning.lineOfSightRequired || lineOfSight.clear(enemy.x, enemy.y, targetX, targetY);
    }

    private int cooldown(Enemy enemy, Random random) {
        return EnemySkillBalanceConfig.skill(enemy.skillType).cooldown(enemy.elite, random);
    }

    private int windup(Enemy enemy) {
        return EnemySkillBalanceConfig.skill(enemy.skillType).windup(enemy.elite);
    }

    private EnemyTelegraph createTelegraph(Enemy enemy, double targetX, double targetY) {
        double dx = targetX - enemy.x;
        double dy = targetY - enemy.y;
        // Flooring the distance at 1 keeps the normalizing divisions below from dividing by zero
        // when the target sits on the enemy.
        double distance = Math.max(1.0, Math.sqrt(dx * dx + dy * dy));
        int duration = enemy.skillWindup;
        EnemySkillBalanceConfig.SkillTuning tuning = EnemySkillBalanceConfig.skill(enemy.skillType);
        int width = tuning.width(enemy.elite);
        int length = tuning.length(enemy.elite);
        int radius = tuning.radius(enemy.elite);
        double effectiveDamage = enemy.damage * tuning.damageMultiplier;
        double facing = Math.atan2(dy, dx);
        double positionX = enemy.x;
        double positionY = enemy.y;
        // With a positive targetClamp the mark moves along the aim line by at most that reach. For
        // example, a target 300 away with clamp 120 places it 120 toward the target, while a
        // target 50 away is reached exactly. Without a clamp the mark stays on the enemy.
        if (tuning.targetClamp > 0.0) {
            double reach = Math.min(distance, tuning.targetClamp);
            positionX += dx / distance * reach;
            positionY += dy / distance * reach;
        }
        // Enemies firing spark projectiles get a fixed yellow mark in place of the kit's telegraph
        // color.
        Color markColor = EnemySkillService.sparkProjectiles(enemy)
                ? new Color(255, 226, 96)
                : EnemyAbilityKit.telegraphColor(enemy, enemy.skillType);
        return new EnemyTelegraph(enemy, tuning.telegraphType, enemy.skillType, positionX, positionY,
                facing, width, length, radius, duration, effectiveDamage, markColor);
    }
}
