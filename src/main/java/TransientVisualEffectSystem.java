/*
 * Advances and caps short-lived visual effects. Each update method is called once per tick on one
 * effect list: it counts down life, adds velocity to position, damps velocity by per-axis factors,
 * shrinks size or radius, and removes entries through the iterator once life runs out or size
 * falls below a floor. trailCursor keeps the last pointer position as instance state and adds a
 * trail point when the pointer moved. trimVisualEffects caps lists by dropping entries from the
 * front, which are the oldest when entries are appended in spawn order; corpses marked important
 * are kept as long as possible. The lists must support iterator removal and subList clearing.
 */
import dev.branolio.render.VisualPresentationSettings;

import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Lifecycle policy for short-lived visual effects. */
final class TransientVisualEffectSystem {
    void updateDeathShards(List<DeathShard> deathShards) {
        Iterator<DeathShard> it = deathShards.iterator();
        while (it.hasNext()) {
            DeathShard shard = it.next();
            shard.x += shard.vx;
            shard.y += shard.vy;
            shard.vx *= 0.985;
            // Damping followed by a constant −0.006 gives a limiting vy of −0.006/0.018 ≈ −0.333.
            // For example, vy 1.0 becomes 0.976 after one tick.
            shard.vy = shard.vy * 0.982 - 0.006;
            shard.angle += shard.spin;
            // Life is counted down after moving, so a shard with life 1 still moves once before it
            // is removed.
            shard.life--;
            if (shard.life <= 0) it.remove();
        }
    }

    /**
     * Corpses only age here. Position and removal depend on life alone.
     */
    void updateCorpses(List<EnemyCorpse> corpses) {
        Iterator<EnemyCorpse> it = corpses.iterator();
        while (it.hasNext()) {
            EnemyCorpse corpse = it.next();
            corpse.life--;
            if (corpse.life <= 0) it.remove();
        }
    }

    void updateFloatingTexts(List<FloatingText> floatingTexts) {
        FloatingTextSystem.update(floatingTexts);
    }

    void updateClutterShards(List<ClutterShard> clutterShards) {
        for (Iterator<ClutterShard> it = clutterShards.iterator(); it.hasNext();) {
            ClutterShard shard = it.next();
            shard.life--;
            shard.x += shard.vx;
            shard.y += shard.vy;
            shard.vx *= 0.94;
            // Damping by 0.94 plus 0.045 gives a limiting vy of 0.045/0.06 = 0.75. For example, vy
            // 0 becomes 0.045 and then about 0.087.
            shard.vy = shard.vy * 0.94 + 0.045;
            shard.angle += shard.spin;
            if (shard.life <= 0) it.remove();
        }
    }

    void updatePlayerMovementParticles(List<PlayerMovementParticle> particles) {
        for (Iterator<PlayerMovementParticle> it = particles.iterator(); it.hasNext();) {
            PlayerMovementParticle particle = it.next();
            particle.life--;
            particle.x += particle.vx;
            particle.y += particle.vy;
            particle.vx *= 0.88;
            particle.vy *= 0.88;
            particle.angle += particle.spin;
            particle.size *= 0.965;
            // Particles also vanish early through shrinking. A size of 6 drops below 1.5 after 39
            // ticks at 0.965 per tick.
            if (particle.life <= 0 || particle.size < 1.5) it.remove();
        }
    }

    void updateEnemyHitParticles(List<EnemyRayBeam> enemyRayBeams, List<EnemyHitParticle> enemyHitParticles) {
        for (Iterator<EnemyRayBeam> it = enemyRayBeams.iterator(); it.hasNext();) {
            EnemyRayBeam beam = it.next();
            // A beam with a source is dropped as soon as that source is dead or has no shape value
            // left, before it ages. A beam whose source is null stays where it is and only counts
            // down.
            if (beam.source != null && (beam.source.dead || beam.source.shapeValue <= 0.0)) {
                it.remove();
                continue;
            }
            if (beam.source != null) {
                beam.x = beam.source.x;
                beam.y = beam.source.y;
            }
            beam.life--;
            if (beam.life <= 0) it.remove();
        }
        for (Iterator<EnemyHitParticle> it = enemyHitParticles.iterator(); it.hasNext();) {
            EnemyHitParticle particle = it.next();
            particle.life--;
            particle.x += particle.vx;
            particle.y += particle.vy;
            particle.vx *= 0.90;
            particle.vy *= 0.90;
            particle.radius *= 0.94;
            // The radius shrinks by 0.94 per tick, so a radius of 4 falls below 0.8 after 27 ticks
            // unless life ends first.
            if (particle.life <= 0 || particle.radius < 0.8) it.remove();
        }
    }

    void updateWakeBubbles(List<WakeBubble> wakeBubbles, double playerX, double playerY) {
        for (Iterator<WakeBubble> it = wakeBubbles.iterator(); it.hasNext();) {
            WakeBubble bubble = it.next();
            bubble.life--;
            if (bubble.homesToPlayer) {
                double dx = playerX - bubble.x;
                double dy = playerY - bubble.y;
                // The 1.0 floor avoids dividing by zero when a bubble sits on the player.
                double dist = Math.max(1.0, Math.sqrt(dx * dx + dy * dy));
                // The pull rises from 0.42 at full life to 1.14 at zero. With life 30 of maxLife
                // 60 it is 0.42 + 0.5 × 0.72 = 0.78. Math.max(1, …) keeps a maxLife of 0 from
                // dividing by zero.
                double pull = 0.42 + (1.0 - (double) bubble.life / Math.max(1, bubble.maxLife)) * 0.72;
                bubble.vx += dx / dist * pull;
                bubble.vy += dy / dist * pull;
            }
            bubble.x += bubble.vx;
            bubble.y += bubble.vy;
            bubble.vx *= bubble.homesToPlayer ? 0.86 : 0.92;
            // Bubbles that are not homing lose horizontal speed faster (0.92) than vertical speed
            // (0.96).
            bubble.vy *= bubble.homesToPlayer ? 0.86 : 0.96;
            bubble.radius *= bubble.homesToPlayer ? 0.975 : 0.965;
            if (bubble.life <= 0 || bubble.radius < 1.0) it.remove();
        }
    }

    void updateCombatPulseEffects(List<CombatPulseEffect> combatPulseEffects) {
        for (Iterator<CombatPulseEffect> it = combatPulseEffects.iterator(); it.hasNext();) {
            CombatPulseEffect effect = it.next();
            effect.life--;
            if (effect.life <= 0) it.remove();
        }
    }

    void updateBossParticles(List<BossParticle> bossParticles) {
        for (Iterator<BossParticle> it = bossParticles.iterator(); it.hasNext();) {
            BossParticle particle = it.next();
            particle.life--;
            particle.x += particle.vx;
            particle.y += particle.vy;
            particle.vx *= 0.94;
            particle.vy *= 0.94;
            particle.radius *= 0.985;
            // The radius shrinks, but removal depends on life alone.
            if (particle.life <= 0) it.remove();
        }
    }

    /** The pointer at the last trailCursor call (NaN before the first: no trail point from nowhere). */
    private double cursorX = Double.NaN;
    private double cursorY = Double.NaN;

    /**
     * Each tick the pointer moved leaves a trail point where it now is, drifting back along its path; the
     * Cursor Trail option sizes the points and keeps at most cursorTrailLimit() of them (none when Off).
     */
    void trailCursor(List<CursorTrail> cursorTrails, double x, double y) {
        // Before the first call the fields are NaN, so dx and dy are NaN, Math.hypot returns NaN,
        // and the > 0.5 test fails. That first call only records the position.
        double dx = x - cursorX;
        double dy = y - cursorY;
        cursorX = x;
        cursorY = y;
        if (Math.hypot(dx, dy) > 0.5) {
            // The point drifts back at 8% of the move. A move of (10, 0) gives vx −0.8. Its life
            // is the current trail limit.
            cursorTrails.add(new CursorTrail(x, y, -dx * 0.08, -dy * 0.08, 9.0 * VisualPresentationSettings.cursorScale()
                    * VisualPresentationSettings.cursorTrailIntensity(), VisualPresentationSettings.cursorTrailLimit()));
        }
        // Trimming after the add keeps the list within the limit. With a limit of 0, the point
        // just added is removed at once.
        trimOldest(cursorTrails, VisualPresentationSettings.cursorTrailLimit());
    }

    void updateCursorTrails(List<CursorTrail> cursorTrails) {
        for (Iterator<CursorTrail> it = cursorTrails.iterator(); it.hasNext();) {
            CursorTrail trail = it.next();
            trail.life--;
            trail.x += trail.vx;
            trail.y += trail.vy;
            trail.vx *= 0.82;
            trail.vy *= 0.82;
            trail.size *= 0.94;
            // At 0.94 per tick, a starting size of 9 falls below 2.0 after 25 ticks unless life
            // ends sooner.
            if (trail.life <= 0 || trail.size < 2.0) it.remove();
        }
    }

    void trimVisualEffects(
            BooleanSupplier lowDetail,
            List<FloatingText> floatingTexts,
            List<ClutterShard> clutterShards,
            List<PlayerMovementParticle> playerMovementParticles,
            List<EnemyHitParticle> enemyHitParticles,
            List<WakeBubble> wakeBubbles,
            List<BossParticle> bossParticles,
            List<CombatPulseEffect> combatPulseEffects,
            List<EnemyCorpse> corpses,
            List<DeathShard> deathShards,
            int floatingTextLimit,
            int clutterLimit,
            int enemyHitLimit,
            int wakeBubbleLimit,
            int bossParticleLimit,
            int combatPulseLimit,
            int corpseLimit,
            int deathShardLimit) {
        // The supplier is read once, so every list in one call uses the same detail level. In low
        // detail, fixed caps replace the limits passed in. Player movement particles always use
        // the fixed caps 18 or 36.
        boolean low = lowDetail.getAsBoolean();
        trimOldest(floatingTexts, low ? 64 : floatingTextLimit);
        trimOldest(clutterShards, low ? 120 : clutterLimit);
        trimOldest(playerMovementParticles, low ? 18 : 36);
        trimOldest(enemyHitParticles, low ? 96 : enemyHitLimit);
        trimOldest(wakeBubbles, low ? 110 : wakeBubbleLimit);
        trimOldest(bossParticles, low ? 96 : bossParticleLimit);
        trimOldest(combatPulseEffects, low ? 42 : combatPulseLimit);
        trimCorpses(corpses, low ? 36 : corpseLimit);
        trimOldest(deathShards, low ? 48 : deathShardLimit);
    }

    private void trimOldest(List<?> list, int maxSize) {
        int excess = list.size() - maxSize;
        if (excess <= 0) return;
        // One subList clear removes the first excess entries. For example, a size of 70 with a max
        // of 64 removes indices 0 to 5.
        list.subList(0, excess).clear();
    }

    /**
     * Unimportant corpses are removed from the front first. If the list is still too long, the
     * oldest remaining corpses are cleared whatever their importance. For example, 5 corpses with
     * a max of 2 and one unimportant corpse: that corpse goes, then the first two important ones,
     * leaving 2.
     */
    private void trimCorpses(List<EnemyCorpse> corpses, int maxSize) {
        int excess = corpses.size() - maxSize;
        if (excess <= 0) return;
        Iterator<EnemyCorpse> it = corpses.iterator();
        while (it.hasNext() && excess > 0) {
            EnemyCorpse corpse = it.next();
            if (!corpse.important) {
                it.remove();
                excess--;
            }
        }
        if (excess > 0) {
            int end = Math.min(excess, corpses.size());
            corpses.subList(0, end).clear();
        }
    }
}
