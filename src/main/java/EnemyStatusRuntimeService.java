/*
 * Applies and advances timed enemy statuses: per-frame timer decay, bleed and viral damage over
 * time, and the sunder, slow, mark and stun effects. All effects on the wider game go through the
 * Source callbacks: combat stats, randomness, duration scaling, damage, defeat, floating keywords,
 * logging and neighbour queries. The status state itself lives on the Enemy fields this class
 * reads and writes. The timer-based apply methods share one pattern: scale the duration, keep the
 * longer of the old and new timer, log the application, and show a keyword only for a fresh or
 * clearly longer status. Viral stacks are handled by a StackingStatusService, and a viral tick can
 * pass part of its stacks to the nearest uninfected enemy in sight.
 */
import java.awt.Color;
import java.util.Random;

final class EnemyStatusRuntimeService {
    interface Source {
        CompiledCombatStats stats();
        Random random();

        int scaledDuration(int baseFrames);
        int scaledStatusDuration(int baseFrames, double afterHitDurationPercent);
        int scaledArea(int px);

        void damageEnemy(Enemy enemy, double raw, boolean ignoreArmor, boolean evadable);
        void defeatEnemy(Enemy enemy);

        void spawnStatusKeyword(Enemy enemy, String label, Color color);
        void logEffectApplied(String effect, Enemy enemy, int duration);
        void clearEnemyCastEffects(Enemy enemy);
        void detonateEnemyPlating(Enemy enemy);

        Iterable<Enemy> nearbyEnemies(double x, double y, double radius);
        boolean hasLineOfSight(double x1, double y1, double x2, double y2);
        void presentViralSpread(Enemy source, Enemy target);
    }

    private final Source source;
    private final StackingStatusService stackingStatuses = new StackingStatusService();

    EnemyStatusRuntimeService(Source source) {
        this.source = source;
    }

    /**
     * Counts each frame-based timer down by one and clamps it at 0, so a timer already at 0 stays
     * there.
     */
    void tickTimers(Enemy enemy) {
        enemy.fieldCastGate.tick();
        enemy.tickPresentation();
        enemy.spawnTimer = Math.max(0, enemy.spawnTimer - 1);
        enemy.sunderTimer = Math.max(0, enemy.sunderTimer - 1);
        enemy.slowTimer = Math.max(0, enemy.slowTimer - 1);
        enemy.markTimer = Math.max(0, enemy.markTimer - 1);
        EnemyRuntimeSupport.updateEnemyPlating(enemy);
        enemy.stunTimer = Math.max(0, enemy.stunTimer - 1);
        enemy.stunDiminishTimer = Math.max(0, enemy.stunDiminishTimer - 1);
        enemy.stunImmuneTimer = Math.max(0, enemy.stunImmuneTimer - 1);
        enemy.statusResistFeedbackTimer = Math.max(0, enemy.statusResistFeedbackTimer - 1);
        // Once the diminishing window has run out, the stun count starts again from zero.
        if (enemy.stunDiminishTimer == 0) {
            enemy.stunApplications = 0;
        }
    }

    boolean updateBleed(Enemy enemy) {
        // An incomplete bleed state is wiped so partial leftovers cannot resume later; returning
        // false reports that nothing was killed.
        if (enemy.bleedTimer <= 0 || enemy.bleedDamage <= 0 || enemy.bleedRemaining <= 0) {
            enemy.bleedTimer = 0;
            enemy.bleedTickTimer = 0;
            enemy.bleedDamage = 0;
            enemy.bleedRemaining = 0;
            return false;
        }
        enemy.bleedTimer--;
        enemy.bleedTickTimer--;
        if (enemy.bleedTickTimer <= 0) {
            // The interval shrinks with the tick-rate bonus but never drops below 8 frames: a
            // bonus of 0.5 gives round(30 / 1.5) = 20 frames, and a bonus of 4 gives 6, which is
            // raised to 8.
            enemy.bleedTickTimer = Math.max(8, (int) Math.round(30.0 / (1.0 + source.stats().bleedTickRateBonus)));
            // Each tick deals at most what is left of the pool, so total bleed damage never
            // exceeds bleedRemaining.
            double tick = Math.min(enemy.bleedRemaining, enemy.bleedDamage);
            enemy.bleedRemaining -= tick;
            source.damageEnemy(enemy, tick, true, false);
            // Keywords only appear while the remaining timer sits in the lower half of each
            // 60-frame cycle.
            if (!enemy.dead && enemy.bleedTimer % 60 < 30) {
                source.spawnStatusKeyword(enemy, "Bleed", new Color(255, 142, 116));
            }
        }
        // Clears the leftovers on the frame the bleed ends, so statusMask stops showing it.
        if (enemy.bleedTimer <= 0 || enemy.bleedRemaining <= 0) {
            enemy.bleedDamage = 0;
            enemy.bleedRemaining = 0;
            enemy.bleedTickTimer = 0;
        }
        // Reports whether the enemy is dead after this frame, including a kill by this tick.
        return enemy.dead;
    }

    void applySunder(Enemy enemy, int durationFrames) {
        int scaled = source.scaledStatusDuration(durationFrames, source.stats().statusDurationBonus + source.stats().sunderDurationBonus);
        // The keyword shows for a fresh sunder or for one that extends the current timer by more
        // than 24 frames; this method never shortens the timer.
        boolean show = enemy.sunderTimer <= 0 || scaled > enemy.sunderTimer + 24;
        enemy.sunderTimer = Math.max(enemy.sunderTimer, scaled);
        // Plating detonates on every sunder application, including those that do not refresh the
        // keyword.
        source.detonateEnemyPlating(enemy);
        source.logEffectApplied("Sunder", enemy, scaled);
        if (show) {
            source.spawnStatusKeyword(enemy, "Sunder", new Color(255, 132, 92));
        }
    }

    void applyStun(Enemy enemy, int durationFrames) {
        // While the enemy is immune, stuns are turned away with only a rate-limited Resist
        // keyword.
        if (enemy.stunImmuneTimer > 0) {
            maybeShowStatusResist(enemy);
            return;
        }
        // A resisted elite stun still counts toward diminishing returns (capped at 3) and keeps
        // the 210-frame window open, but applies no stun.
        if (enemy.elite && source.random().nextDouble() < EnemyRuntimeSupport.eliteStatusResistChance(enemy)) {
            enemy.stunApplications = Math.min(3, enemy.stunApplications + 1);
            enemy.stunDiminishTimer = Math.max(enemy.stunDiminishTimer, 210);
            maybeShowStatusResist(enemy);
            return;
        }
        enemy.stunApplications++;
        enemy.stunDiminishTimer = Math.max(enemy.stunDiminishTimer, 210);
        // Duration factor: elites take 0.55, the second application in the window multiplies by
        // 0.55, and the third or later by 0.30. A 60-frame stun on an elite's second application
        // gives round(60 * 0.55 * 0.55) = 18 frames; the result is never below 8.
        double factor = enemy.elite ? 0.55 : 1.0;
        if (enemy.stunApplications == 2) {
            factor *= 0.55;
        } else if (enemy.stunApplications >= 3) {
            factor *= 0.30;
        }
        int adjusted = Math.max(8, (int) Math.round(durationFrames * factor));
        boolean freshApplication = enemy.stunTimer <= 0;
        boolean show = freshApplication || adjusted > enemy.stunTimer + 12;
        enemy.stunTimer = Math.max(enemy.stunTimer, adjusted);
        // Only a stun starting from zero cancels the windup and cast effects; extending an active
        // stun leaves them alone.
        if (freshApplication) {
            enemy.skillWindup = 0;
            source.clearEnemyCastEffects(enemy);
        }
        source.logEffectApplied("Stun", enemy, adjusted);
        // The application that reaches the threshold (2 for elites, 3 otherwise) still lands, then
        // grants 150 or 105 frames of immunity and resets the count.
        if (enemy.stunApplications >= (enemy.elite ? 2 : 3)) {
            enemy.stunImmuneTimer = enemy.elite ? 150 : 105;
            enemy.stunApplications = 0;
            enemy.stunDiminishTimer = 0;
        }
        if (show) {
            source.spawnStatusKeyword(enemy, "Stun", new Color(247, 205, 92));
        }
    }

    void applyBleed(Enemy enemy, double perTickDamage, int durationFrames) {
        // Duration bonuses are applied as a multiplier before scaledDuration: 60 frames with a
        // combined bonus of 0.5 become 90 before scaling.
        int duration = source.scaledDuration((int) Math.round(durationFrames
                * (1.0 + source.stats().statusDurationBonus + source.stats().bleedDurationBonus)));
        // The pool is sized for one tick per 30 frames, with at least one tick: 5 damage over 90
        // frames adds 15. A faster tick rate drains the same pool sooner.
        double ticks = Math.max(1.0, duration / 30.0);
        // Re-application adds to the pool, while the per-tick damage and the timer keep the larger
        // value.
        enemy.bleedRemaining += perTickDamage * ticks;
        enemy.bleedDamage = Math.max(enemy.bleedDamage, perTickDamage);
        enemy.bleedTimer = Math.max(enemy.bleedTimer, duration);
        // A bleed with no pending tick fires on the next update; an existing countdown is kept but
        // capped at 30.
        enemy.bleedTickTimer = Math.min(enemy.bleedTickTimer <= 0 ? 1 : enemy.bleedTickTimer, 30);
        source.logEffectApplied("Bleed", enemy, duration);
        // True when the new duration set the timer, meaning the bleed is fresh or was extended or
        // matched.
        if (enemy.bleedTimer == duration) {
            source.spawnStatusKeyword(enemy, "Bleed", new Color(255, 142, 116));
        }
    }

    void maybeShowStatusResist(Enemy enemy) {
        // Allows at most one Resist keyword per 42 frames; tickTimers counts this gate down.
        if (enemy.statusResistFeedbackTimer > 0) {
            return;
        }
        enemy.statusResistFeedbackTimer = 42;
        source.spawnStatusKeyword(enemy, "Resist", new Color(198, 211, 226));
    }

    void applySlow(Enemy enemy, int durationFrames) {
        int scaled = source.scaledStatusDuration(durationFrames, source.stats().statusDurationBonus + source.stats().slowDurationBonus);
        boolean show = enemy.slowTimer <= 0 || scaled > enemy.slowTimer + 24;
        enemy.slowTimer = Math.max(enemy.slowTimer, scaled);
        source.logEffectApplied("Slow", enemy, scaled);
        if (show) {
            source.spawnStatusKeyword(enemy, "Slow", new Color(111, 224, 255));
        }
    }

    void applyMark(Enemy enemy, int durationFrames) {
        int scaled = source.scaledStatusDuration(durationFrames, source.stats().statusDurationBonus + source.stats().markDurationBonus);
        boolean show = enemy.markTimer <= 0 || scaled > enemy.markTimer + 24;
        enemy.markTimer = Math.max(enemy.markTimer, scaled);
        source.logEffectApplied("Mark", enemy, scaled);
        if (show) {
            source.spawnStatusKeyword(enemy, "Mark", new Color(247, 205, 92));
        }
    }

    /**
     * Returns true only when the enemy is defeated here.
     */
    boolean updateViralStatus(Enemy enemy) {
        // Each tick deals damagePerStack times stacks and, unlike bleed, can be evaded. It also
        // keeps the hurt state for at least 7 frames, shows a throttled stack-count keyword and
        // attempts a spread.
        if (stackingStatuses.advance(enemy.viralStatus, ViralStatusPolicy.TICK_INTERVAL, () -> {
            double tick = enemy.viralStatus.damagePerStack * enemy.viralStatus.stacks;
            source.damageEnemy(enemy, tick, true, true);
            enemy.hurtTimer = Math.max(enemy.hurtTimer, 7);
            if (enemy.viralStatus.feedbackTimer <= 0) {
                enemy.viralStatus.feedbackTimer = 42;
                source.spawnStatusKeyword(enemy, "Viral x" + enemy.viralStatus.stacks, new Color(126, 232, 118));
            }
            spreadViralStatus(enemy);
        })) {
            // Defeat is only checked when advance returns true and the enemy has no shape value
            // left.
            if (enemy.shapeValue <= 0) {
                source.defeatEnemy(enemy);
                return true;
            }
        }
        return false;
    }

    void applyViralInfection(Enemy enemy, double initialTickDamage, int addedStacks, int baseMaxStacks, int baseDurationFrames) {
        int maxStacks = ViralStatusPolicy.effectiveMaxStacks(baseMaxStacks, source.stats().viralAdditionalStacks);
        int duration = source.scaledDuration(ViralStatusPolicy.effectiveDuration(
                baseDurationFrames, source.stats().statusDurationBonus, source.stats().viralDurationBonus));
        stackingStatuses.apply(enemy.viralStatus, addedStacks, maxStacks, duration, ViralStatusPolicy.INITIAL_TICK, initialTickDamage);
        source.logEffectApplied("Viral", enemy, enemy.viralStatus.duration);
        // The Viral keyword shows only when the resulting stack count equals the stacks just
        // added, as with a first infection.
        if (enemy.viralStatus.stacks == addedStacks) {
            source.spawnStatusKeyword(enemy, "Viral", new Color(126, 232, 118));
            enemy.viralStatus.feedbackTimer = 30;
        }
    }

    void spreadViralStatus(Enemy enemy) {
        double chance = ViralSpreadService.spreadChance(
                ViralStatusPolicy.SPREAD_CHANCE, source.stats().viralSpreadChanceBonus, source.stats().viralSpreadGuaranteed);
        // Enemies below the minimum stack count never spread. A roll equal to the chance still
        // spreads, and a chance of 1 or more always does.
        if (enemy.viralStatus.stacks < ViralStatusPolicy.SPREAD_MIN_STACKS || source.random().nextDouble() > chance) {
            return;
        }
        Enemy target = nearestViralSpreadTarget(enemy,
                source.scaledArea((int) Math.round(ViralStatusPolicy.SPREAD_RANGE * (1.0 + source.stats().viralSpreadRangeBonus))));
        if (target == null) {
            return;
        }
        // Half the stacks, rounded down and at least 1, go to the target: 5 stacks send 2. The
        // spreader keeps its own stacks.
        int transfer = Math.max(1, enemy.viralStatus.stacks / 2);
        // The target's cap uses the base maximum plus bonus stacks rather than the cap of the
        // infection that reached the spreader. Its damage per stack is the spreader's multiplied
        // by SPREAD_DAMAGE_SCALE.
        stackingStatuses.apply(target.viralStatus, transfer,
                ViralStatusPolicy.effectiveMaxStacks(ViralStatusPolicy.BASE_MAX_STACKS, source.stats().viralAdditionalStacks),
                source.scaledDuration(ViralStatusPolicy.effectiveDuration(
                        ViralStatusPolicy.SPREAD_DURATION, source.stats().statusDurationBonus, source.stats().viralDurationBonus)),
                ViralStatusPolicy.SPREAD_TICK,
                enemy.viralStatus.damagePerStack * ViralStatusPolicy.SPREAD_DAMAGE_SCALE);
        source.presentViralSpread(enemy, target);
    }

    /**
     * Picks the closest enemy strictly within range that is alive, has shape value, carries no
     * viral stacks and is in line of sight; returns null if there is none.
     */
    Enemy nearestViralSpreadTarget(Enemy source, double range) {
        Enemy best = null;
        double bestDistanceSq = range * range;
        // The query radius is 70 wider than range, while the squared-distance test below keeps
        // only candidates inside range itself.
        for (Enemy candidate : this.source.nearbyEnemies(source.x, source.y, range + 70.0)) {
            if (candidate == source || candidate.shapeValue <= 0 || candidate.dead
                    || candidate.viralStatus.stacks > 0) {
                continue;
            }
            double dx = candidate.x - source.x;
            double dy = candidate.y - source.y;
            double distanceSq = dx * dx + dy * dy;
            // Line of sight is only tested for candidates nearer than the current best, so farther
            // enemies cost no sight check. On equal distance, the first one found wins.
            if (distanceSq < bestDistanceSq
                    && this.source.hasLineOfSight(source.x, source.y, candidate.x, candidate.y)) {
                bestDistanceSq = distanceSq;
                best = candidate;
            }
        }
        return best;
    }
}
