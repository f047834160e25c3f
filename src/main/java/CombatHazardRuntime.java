/*
 * Advances damage puddles one frame at a time and applies their effects through a Context that
 * supplies randomness, enemy queries, damage, sounds and feedback. Each call ages every puddle,
 * drops expired ones and may spawn a wake bubble. On frames where the remaining life is a multiple
 * of 12, it hits nearby enemies, the boss and clutter. Dead enemies are removed once, after all
 * puddles are processed, so the enemy list is not changed while it is iterated.
 */
import java.awt.Color;
import java.util.Iterator;
import java.util.List;

final class CombatHazardRuntime {
    interface Context {
        double randomDouble();
        int randomInt(int bound);
        void spawnWakeBubble(DamagePuddle puddle);
        void nearbyEnemies(List<Enemy> out, double x, double y, double radius);
        boolean shouldAggregatePuddleFeedback(int enemyCount);
        boolean showEnemyDamageNumbers();
        boolean hasLineOfSight(double x, double y, double targetX, double targetY);
        void applyViralStatus(Enemy enemy, double damage);
        double damageEnemy(Enemy enemy, double damage, boolean showDamageNumber, boolean cameraPulse);
        void wakeEnemy(Enemy enemy);
        void defeatEnemy(Enemy enemy);
        Boss boss();
        boolean bossDefeated();
        void damageBoss(double damage);
        void addFloatingText(FloatingText text);
        void addCombatPulse(double x, double y, int radius, int life, Color color);
        void playDamagePuddleTickSound(DamagePuddle.Kind kind, int hitCount);
        void playDamagePuddleAmbientSound(DamagePuddle.Kind kind);
        void damageClutterInCircle(double x, double y, double radius, int damage);
        void removeDeadEnemies();
    }

    void updateDamagePuddles(List<DamagePuddle> puddles, List<Enemy> enemies, Context context) {
        boolean removedEnemies = false;
        Iterator<DamagePuddle> iterator = puddles.iterator();
        while (iterator.hasNext()) {
            DamagePuddle puddle = iterator.next();
            // Life drops before the check, so a puddle with life 1 is removed on this frame
            // without dealing damage.
            puddle.life--;
            if (puddle.life <= 0) {
                iterator.remove();
                continue;
            }
            double secondaryChance = puddle.kind == DamagePuddle.Kind.LASH_VENOM ? 0.12 : 0.18;
            if (context.randomDouble() < secondaryChance) {
                context.spawnWakeBubble(puddle);
            }
            // Damage ticks fall on frames where the remaining life is divisible by 12; a puddle
            // created with life 60 ticks at 48, 36, 24 and 12.
            if (puddle.life % 12 != 0) {
                continue;
            }
            double ambientChance = puddle.kind == DamagePuddle.Kind.LASH_VENOM ? 0.78 : 0.66;
            if (context.randomDouble() < ambientChance) {
                context.playDamagePuddleAmbientSound(puddle.kind);
            }

            int hitCount = 0;
            double totalPuddleDamage = 0.0;
            // The enemies list is passed to nearbyEnemies as its out list and then iterated, with
            // a search radius 96 beyond the puddle's.
            context.nearbyEnemies(enemies, puddle.x, puddle.y, puddle.radius + 96);
            // Decided once per tick from the candidate count, so one choice governs every hit of
            // this tick.
            boolean aggregateFeedback = context.shouldAggregatePuddleFeedback(enemies.size());
            for (Enemy enemy : enemies) {
                if (enemy.dead || enemy.shapeValue <= 0) {
                    continue;
                }
                double dx = enemy.x - puddle.x;
                double dy = enemy.y - puddle.y;
                double reach = puddle.radius + enemy.size / 2.0;
                // A hit needs the centers closer than the puddle radius plus half the enemy size,
                // compared squared, and line of sight from the puddle center.
                if (dx * dx + dy * dy >= reach * reach
                        || !context.hasLineOfSight(puddle.x, puddle.y, enemy.x, enemy.y)) {
                    continue;
                }
                // Venom puddles apply the viral status instead of direct damage, so they add
                // nothing to totalPuddleDamage.
                if (puddle.kind == DamagePuddle.Kind.LASH_VENOM) {
                    context.applyViralStatus(enemy, puddle.damagePerTick);
                } else {
                    totalPuddleDamage += context.damageEnemy(enemy, puddle.damagePerTick,
                            !aggregateFeedback, !aggregateFeedback);
                }
                hitCount++;
                context.wakeEnemy(enemy);
                enemy.hurtTimer = Math.max(enemy.hurtTimer, 6);
                // Checked after the hit; dead enemies are removed only after the outer loop ends.
                if (enemy.shapeValue <= 0) {
                    context.defeatEnemy(enemy);
                    removedEnemies = true;
                }
            }
            if (aggregateFeedback && hitCount > 0 && context.showEnemyDamageNumbers()) {
                // One label shows the total damage and the hit count, at least 1; for example, 3
                // enemies hit for 4.4 each give 13 x3.
                int displayDamage = Math.max(1, (int) Math.round(totalPuddleDamage));
                context.addFloatingText(new FloatingText(
                        puddle.x + context.randomInt(17) - 8,
                        puddle.y - puddle.radius * 0.42,
                        displayDamage + " x" + hitCount,
                        new Color(126, 232, 118),
                        34,
                        -0.5,
                        FloatingTextStyle.KEYWORD));
            }
            if (puddle.kind == DamagePuddle.Kind.IRON_WAKE && hitCount > 0) {
                context.addCombatPulse(puddle.x, puddle.y, puddle.radius + 28, 24,
                        new Color(198, 210, 202));
            }

            Boss boss = context.boss();
            if (boss != null && !context.bossDefeated()) {
                double dx = boss.x - puddle.x;
                double dy = boss.y - puddle.y;
                // The boss reach uses 0.45 of its size, and venom deals 2.2 times its tick damage
                // to the boss, where enemies get the viral status instead.
                double reach = puddle.radius + boss.size * 0.45;
                if (dx * dx + dy * dy < reach * reach
                        && context.hasLineOfSight(puddle.x, puddle.y, boss.x, boss.y)) {
                    double bossDamage = puddle.kind == DamagePuddle.Kind.LASH_VENOM
                            ? puddle.damagePerTick * 2.2
                            : puddle.damagePerTick;
                    context.damageBoss(bossDamage);
                    // Boss hits count toward the tick sound but not toward the aggregated label,
                    // which has already been added.
                    hitCount++;
                }
            }
            context.playDamagePuddleTickSound(puddle.kind, hitCount);

            // Venom puddles only damage clutter every 24 frames.
            if (puddle.kind != DamagePuddle.Kind.LASH_VENOM || puddle.life % 24 == 0) {
                // Clutter takes at least 2 per hit; a tick of 1.3 rounds to 1 and is raised to 2.
                int clutterDamage = Math.max(2, (int) Math.round(puddle.damagePerTick));
                context.damageClutterInCircle(puddle.x, puddle.y, puddle.radius, clutterDamage);
            }
        }
        if (removedEnemies) {
            context.removeDeadEnemies();
        }
    }
}
