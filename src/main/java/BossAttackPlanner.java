/*
 * Chooses and queues boss attacks as timed telegraphs. queueBossAttack sends STAR_REAVER bosses to
 * the distance-driven star attacks here and every other kind to PrismWardenEncounter, which
 * receives this planner; each star attack reads per-phase numbers from BossActionBalanceConfig,
 * builds telegraphs through bossTelegraph, then extends the boss movement lock and fires particles
 * and sound. All world access, randomness and output go through the Source interface, and the
 * planner keeps no state of its own.
 */
import java.awt.Color;
import java.util.Random;

final class BossAttackPlanner {
    void queueBossAttack(Source game) {
        Boss boss = game.boss();
        if (boss == null) {
            return;
        }
        if (boss.kind == BossKind.STAR_REAVER) {
            queueStarBossAttack(game);
            return;
        }
        PrismWardenEncounter.queueAttack(game, this);
    }

    /**
     * The fuse defaults to the action's windup for the boss's current phase, or for phase 1 with
     * no boss.
     */
    BossTelegraph bossTelegraph(Source game, BossActionBalanceConfig.ActionTuning action, double x, double y, double angle) {
        Boss boss = game.boss();
        return bossTelegraph(game, action, x, y, angle, action.windup(boss == null ? 1 : boss.phase));
    }

    /**
     * Without a boss, tuning uses phase 1 and damage is 0; otherwise damage is the boss's base
     * damage times the action's per-phase multiplier. coverProjectileLanes runs once the telegraph
     * exists, with the same action.
     */
    BossTelegraph bossTelegraph(Source game, BossActionBalanceConfig.ActionTuning action, double x, double y,
                                double angle, int fuse) {
        Boss boss = game.boss();
        int phase = boss == null ? 1 : boss.phase;
        double baseDamage = boss == null ? 0 : boss.damage;
        BossTelegraph telegraph = new BossTelegraph(
            action.type, x, y, angle,
            action.width(phase),
            action.length(phase),
            action.radius(phase),
            fuse,
            baseDamage * action.damageMultiplier(phase),
            game.bossTelegraphColor(),
            action.id
        );
        telegraph.coverProjectileLanes(action);
        return telegraph;
    }

    /**
     * Places one RANDOM_HAZARD telegraph near the player or the boss, as chosen in
     * starHazardPoint, with a random facing.
     */
    void queueStarHazard(Source game, boolean playerAnchored) {
        Boss boss = game.boss();
        if (boss == null) {
            return;
        }
        BossActionBalanceConfig.ActionTuning action =
            BossActionBalanceConfig.action(boss.kind, BossActionBalanceConfig.Choreography.RANDOM_HAZARD);
        double[] point = starHazardPoint(game, playerAnchored);
        game.addBossTelegraph(bossTelegraph(game, action, point[0], point[1],
            game.random().nextDouble() * Math.PI * 2));
    }

    private void queueStarBossAttack(Source game) {
        Boss boss = game.boss();
        if (boss == null) {
            return;
        }
        Color color = game.bossTelegraphColor();
        double angleToPlayer = Math.atan2(game.playerY() - boss.y, game.playerX() - boss.x);
        double distance = Math.hypot(game.playerX() - boss.x, game.playerY() - boss.y);
        // Bands are checked in order: below 285 in phase 2 or 245 otherwise always spins, beyond
        // 430 mixes sweep and burst, above 255 leans to the minefield, and the rest leans to the
        // slam. Since 285 exceeds 255, the last branch is reached only in phase 1, e.g. at
        // distance 250.
        if (distance < (boss.phase == 2 ? 285 : 245)) {
            queueStarSpinAttack(game, color);
        } else if (distance > 430) {
            if (game.random().nextDouble() < (boss.phase == 2 ? 0.56 : 0.42)) {
                queueStarSunbeamSweep(game, angleToPlayer, color);
            } else {
                queueStarRayBurst(game, angleToPlayer, color);
            }
        } else if (distance > 255) {
            if (game.random().nextDouble() < (boss.phase == 2 ? 0.55 : 0.45)) {
                queueStarTriangleMinefield(game, angleToPlayer, color);
            } else {
                queueStarTriangleSlam(game, angleToPlayer, color);
            }
        } else if (game.random().nextDouble() < 0.62) {
            queueStarTriangleSlam(game, angleToPlayer, color);
        } else {
            queueStarTriangleMinefield(game, angleToPlayer, color);
        }
    }

    private void queueStarRayBurst(Source game, double angleToPlayer, Color color) {
        Boss boss = game.boss();
        BossActionBalanceConfig.ActionTuning action =
            BossActionBalanceConfig.action(boss.kind, BossActionBalanceConfig.Choreography.RADIAL_BURST);
        // Rays are spread evenly around a full circle starting at the player angle, so 8 rays sit
        // π/4 apart; in phase 2 the ring is turned by 0.004 radians per animation tick. All rays
        // share one fuse.
        int rays = action.count(boss.phase);
        double offset = angleToPlayer + (boss.phase == 2 ? game.animationTick() * 0.004 : 0);
        int fuse = action.windup(boss.phase);
        for (int i = 0; i < rays; i++) {
            game.addBossTelegraph(bossTelegraph(game, action, boss.x, boss.y,
                offset + i * Math.PI * 2 / rays, fuse));
        }
        // Math.max keeps any longer lock already in place.
        boss.movementLockTimer = Math.max(boss.movementLockTimer, fuse + action.movementLockBonus);
        boss.chargingEmanation = true;
        boss.chargeSoundTimer = 0;
        game.spawnBossParticles(boss.x, boss.y, color, action.particleCount);
        game.playBossChargeSputterSound(action.soundUrgency);
    }

    private void queueStarSunbeamSweep(Source game, double angleToPlayer, Color color) {
        Boss boss = game.boss();
        BossActionBalanceConfig.ActionTuning action =
            BossActionBalanceConfig.action(boss.kind, BossActionBalanceConfig.Choreography.AIMED_SWEEP);
        int beams = action.count(boss.phase);
        int fuse = action.windup(boss.phase);
        double spread = action.sweepWidth(boss.phase);
        // Beams fan across the spread centred on the player angle, so 3 beams over 0.6 radians sit
        // at -0.3, 0 and +0.3; a single beam uses step 0, which avoids dividing by zero.
        double start = angleToPlayer - spread / 2.0;
        double step = beams == 1 ? 0 : spread / (beams - 1);
        for (int i = 0; i < beams; i++) {
            double angle = start + step * i;
            // Each later beam fires one delayStep later, and the movement lock below covers the
            // whole stagger.
            int delay = fuse + i * action.delayStep(boss.phase);
            game.addBossTelegraph(bossTelegraph(game, action, boss.x, boss.y, angle, delay));
        }
        boss.movementLockTimer = Math.max(boss.movementLockTimer,
            fuse + beams * action.delayStep(boss.phase) + action.movementLockBonus);
        boss.chargingEmanation = true;
        boss.chargeSoundTimer = 0;
        game.spawnBossParticles(boss.x, boss.y, color, action.particleCount);
        game.playBossChargeSputterSound(action.soundUrgency);
    }

    private void queueStarSpinAttack(Source game, Color color) {
        Boss boss = game.boss();
        BossActionBalanceConfig.ActionTuning action =
            BossActionBalanceConfig.action(boss.kind, BossActionBalanceConfig.Choreography.SELF_SPIN);
        int windup = action.windup(boss.phase);
        // One telegraph centred on the boss, with a random facing.
        game.addBossTelegraph(bossTelegraph(game, action, boss.x, boss.y,
            game.random().nextDouble() * Math.PI * 2));
        boss.movementLockTimer = Math.max(boss.movementLockTimer, windup + action.movementLockBonus);
        boss.chargingEmanation = true;
        boss.chargeSoundTimer = 0;
        game.spawnBossParticles(boss.x, boss.y, color, action.particleCount);
        game.playBossChargeSputterSound(action.soundUrgency);
    }

    private void queueStarTriangleSlam(Source game, double angleToPlayer, Color color) {
        Boss boss = game.boss();
        BossActionBalanceConfig.ActionTuning action =
            BossActionBalanceConfig.action(boss.kind, BossActionBalanceConfig.Choreography.ARC_SLAM);
        int slams = action.count(boss.phase);
        int fuse = action.windup(boss.phase);
        double distance = action.ring(boss.phase);
        int step = action.delayStep(boss.phase);
        for (int i = 0; i < slams; i++) {
            // Offsets start at -slams/2 angle steps, so 3 slams land at -1.5, -0.5 and +0.5 steps
            // from the player angle, on a ring around the boss.
            double angle = angleToPlayer + (i - slams / 2.0) * action.angleStep;
            double x = boss.x + Math.cos(angle) * distance;
            double y = boss.y + Math.sin(angle) * distance;
            // A blocked spot is pulled in along the same angle by fallbackDistanceMultiplier; the
            // new spot is not checked again.
            if (game.isBlockedWorld(x, y, action.blockedPlacementRadius)) {
                x = boss.x + Math.cos(angle) * (distance * action.fallbackDistanceMultiplier);
                y = boss.y + Math.sin(angle) * (distance * action.fallbackDistanceMultiplier);
            }
            // Slams go off one delay step apart; unlike the burst, sweep and spin, the slam leaves
            // chargingEmanation and chargeSoundTimer unchanged.
            game.addBossTelegraph(bossTelegraph(game, action, x, y, angle, fuse + i * step));
        }
        boss.movementLockTimer = Math.max(boss.movementLockTimer,
            fuse + slams * step + action.movementLockBonus);
        game.spawnBossParticles(boss.x, boss.y, color, action.particleCount);
        game.playBossChargeSputterSound(action.soundUrgency);
    }

    private void queueStarTriangleMinefield(Source game, double angleToPlayer, Color color) {
        Boss boss = game.boss();
        BossActionBalanceConfig.ActionTuning action =
            BossActionBalanceConfig.action(boss.kind, BossActionBalanceConfig.Choreography.LANE_MINEFIELD);
        int mines = action.count(boss.phase);
        int fuse = action.windup(boss.phase);
        double distance = action.ring(boss.phase);
        for (int i = 0; i < mines; i++) {
            double sideAngle = i % 2 == 0 ? -action.laneOffset : action.laneOffset;
            double jitter = (game.random().nextDouble() - 0.5) * action.randomAngleJitter;
            double angle = angleToPlayer + (sideAngle + jitter) + (i - mines / 2.0) * action.angleStep;
            // i % 3 - 1 cycles -1, 0, +1, so mines fall on three staggered rings, each pushed out
            // by up to distanceJitter more.
            double radius = distance + (i % 3 - 1) * action.distanceStep + game.random().nextDouble() * action.distanceJitter;
            double x = boss.x + Math.cos(angle) * radius;
            double y = boss.y + Math.sin(angle) * radius;
            if (game.isBlockedWorld(x, y, action.blockedPlacementRadius)) {
                // A blocked mine is moved to the player's position and pushed along the reverse of
                // its angle by fallbackBaseRange plus up to fallbackRandomRange.
                x = game.playerX() + Math.cos(angle + Math.PI) * (action.fallbackBaseRange + game.random().nextDouble() * action.fallbackRandomRange);
                y = game.playerY() + Math.sin(angle + Math.PI) * (action.fallbackBaseRange + game.random().nextDouble() * action.fallbackRandomRange);
            }
            // Mines go off in three waves, fuse plus 0, 1 or 2 delay steps by i % 3, yet the
            // movement lock covers only the fuse plus the bonus.
            game.addBossTelegraph(bossTelegraph(game, action, x, y, angle + Math.PI,
                fuse + i % 3 * action.delayStep(boss.phase)));
        }
        boss.movementLockTimer = Math.max(boss.movementLockTimer, fuse + action.movementLockBonus);
        game.spawnBossParticles(boss.x, boss.y, color, action.particleCount);
        game.playBossChargeSputterSound(action.soundUrgency);
    }

    private double[] starHazardPoint(Source game, boolean playerAnchored) {
        Boss boss = game.boss();
        double anchorX = playerAnchored ? game.playerX() : boss.x;
        double anchorY = playerAnchored ? game.playerY() : boss.y;
        double minDistance = playerAnchored ? 70 : 170;
        double maxDistance = playerAnchored ? 250 : 520;
        // Up to 14 random tries, each clamped two tiles inside the world edges; the first that is
        // unblocked with padding 34 and farther than 0.55 of the boss size from the boss is taken.
        for (int attempt = 0; attempt < 14; attempt++) {
            double angle = game.random().nextDouble() * Math.PI * 2;
            double distance = minDistance + game.random().nextDouble() * (maxDistance - minDistance);
            double x = clamp(anchorX + Math.cos(angle) * distance, game.tileSize() * 2, game.worldWidth() - game.tileSize() * 2);
            double y = clamp(anchorY + Math.sin(angle) * distance, game.tileSize() * 2, game.worldHeight() - game.tileSize() * 2);
            if (!game.isBlockedWorld(x, y, 34) && Math.hypot(x - boss.x, y - boss.y) > boss.size * 0.55) {
                return new double[] {x, y};
            }
        }
        // When every try fails the anchor itself is used, clamped but unchecked, so a
        // player-anchored hazard then sits on the player.
        return new double[] {
            clamp(anchorX, game.tileSize() * 2, game.worldWidth() - game.tileSize() * 2),
            clamp(anchorY, game.tileSize() * 2, game.worldHeight() - game.tileSize() * 2)
        };
    }

    private double clamp(double value, double min, double max) {
        // min wins if it exceeds max, as in a world narrower than four tiles.
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Everything the planner reads or changes in the game; random() is the only source of
     * randomness here, so the sequence of draws follows the order of these calls.
     */
    interface Source {
        Boss boss();
        double playerX();
        double playerY();
        double worldWidth();
        double worldHeight();
        int tileSize();
        long animationTick();
        Random random();
        boolean isBlockedWorld(double x, double y, double padding);
        Color bossTelegraphColor();
        void addBossTelegraph(BossTelegraph telegraph);
        void spawnBossParticles(double x, double y, Color color, int count);
        void playBossChargeSputterSound(int intensity);
    }
}
