/*
 * Turns a boss telegraph into live attack entities and effects. fire resolves the boss kind,
 * defaulting to PRISM_WARDEN when there is no boss. It then compiles the recipe for the
 * telegraph's action id, tunes its commands by boss phase and reach, builds entities through the
 * Source and throws if none result. On success a RING attack also locks boss movement, then impact
 * particles and the attack sound follow. All world access goes through Source, and the class keeps
 * no fields.
 */
import java.awt.Color;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

final class BossTelegraphFireRuntime {
    /**
     * Callbacks into the game: they supply the boss, random source, particle list and action
     * compiler, and they receive created entities and log lines.
     */
    interface Source {
        Boss boss();

        boolean bossDefeated();

        Random random();

        List<BossParticle> bossParticles();

        ActionRuntimeGameSystem.CompiledAction compileBossAction(BossKind kind, String actionId);

        SemanticActionEntityFactory.Context semanticEntityContext(
                BossTelegraph telegraph,
                BossKind kind);

        void addSemanticActionEntities(List<SemanticActionEntity> entities);

        int blockedRayLength(double x, double y, double angle, double maxLength);

        void logDevCombat(String text);

        void playBossAttackSound(BossTelegraphType type);
    }

    void fire(BossTelegraph t, Source source) {
        BossKind kind = source.boss() == null ? BossKind.PRISM_WARDEN : source.boss().kind;
        // Failure throws instead of falling back, so every fired kind and action id pair must
        // compile to commands that produce at least one entity.
        if (!fireSemanticTelegraph(t, kind, source)) {
            throw new IllegalStateException(
                    "Missing semantic boss action recipe for " + kind.name() + " " + t.actionId);
        }
        Boss boss = source.boss();
        // Only for a ring with a live boss: the lock becomes the tuned duration plus 6 ticks.
        // Math.max keeps a longer existing lock, so with a stagger of 30 and a current lock of 10
        // the lock becomes 36.
        if (t.type == BossTelegraphType.RING && boss != null && !source.bossDefeated()) {
            int stagger = BossSemanticTuning.semanticDuration(kind, boss.phase, t, 0);
            boss.chargingEmanation = false;
            boss.movementLockTimer = Math.max(boss.movementLockTimer, stagger + 6);
        }
        // Particles and sound play only after the entities were added.
        spawnImpactParticles(t, source);
        source.playBossAttackSound(t.type);
    }

    private boolean fireSemanticTelegraph(BossTelegraph t, BossKind kind, Source source) {
        ActionRuntimeGameSystem.CompiledAction action = source.compileBossAction(kind, t.actionId);
        // An empty recipe is logged and reported as a miss, which makes fire throw.
        if (!action.hasCommands()) {
            source.logDevCombat("SEM missing boss " + kind.name() + " " + t.actionId);
            return false;
        }
        // Rays use the blocked length so the tuned commands stop at the first obstacle.
        int routeDepth = effectiveSemanticDepth(t, source);
        Boss boss = source.boss();
        // Tuning uses phase 1 when there is no boss.
        List<ActionRuntimeCommand> tunedCommands = BossSemanticTuning.apply(
                kind,
                boss == null ? 1 : boss.phase,
                t,
                routeDepth,
                action.commands);
        List<SemanticActionEntity> created = SemanticActionEntityFactory.createAll(
                tunedCommands,
                source.semanticEntityContext(t, kind));
        if (created.isEmpty()) {
            source.logDevCombat("SEM empty boss " + kind.name() + " " + t.actionId);
            return false;
        }
        for (SemanticActionEntity entity : created) {
            // The owner is the current boss and is null when there is none.
            entity.encounterOwner = boss;
        }
        source.addSemanticActionEntities(created);
        return true;
    }

    private int effectiveSemanticDepth(BossTelegraph t, Source source) {
        if (t.type == BossTelegraphType.RAY) {
            // Distance to the first blocker, capped at the telegraph length; every other shape
            // uses the full length.
            return source.blockedRayLength(t.x, t.y, t.angle, t.length);
        }
        return t.length;
    }

    private Color impactColor(Source source) {
        Boss boss = source.boss();
        // STAR_REAVER gets a more orange accent, and every other kind gets a rose accent.
        if (boss != null && boss.kind == BossKind.STAR_REAVER) return new Color(255, 92, 62);
        return new Color(255, 74, 108);
    }

    private Color impactCoreColor(Source source) {
        Boss boss = source.boss();
        if (boss != null && boss.kind == BossKind.STAR_REAVER) return new Color(255, 230, 154);
        return new Color(255, 218, 144);
    }

    private void spawnImpactParticles(BossTelegraph t, Source source) {
        Random random = source.random();
        List<BossParticle> particles = source.bossParticles();
        Color accent = impactColor(source);
        Color hot = impactCoreColor(source);
        if (t.type == BossTelegraphType.LINE || t.type == BossTelegraphType.RAY) {
            double ux = Math.cos(t.angle);
            double uy = Math.sin(t.angle);
            // A ray recomputes its blocked length so the burst stays on the unblocked part of the
            // beam.
            double length = t.type == BossTelegraphType.RAY ? source.blockedRayLength(t.x, t.y, t.angle, t.length) : t.length;
            // Particles scatter in a box centred at 48% of the reach, spanning 78% of it along the
            // line and 1.35 times the width across.
            double centerX = t.x + ux * length * 0.48;
            double centerY = t.y + uy * length * 0.48;
            int count = t.type == BossTelegraphType.RAY ? 22 : 34;
            for (int i = 0; i < count; i++) {
                double along = (random.nextDouble() - 0.5) * length * 0.78;
                double side = (random.nextDouble() - 0.5) * t.width * 1.35;
                // Rotates the local (along, side) offset into world space, with side running along
                // the perpendicular (-uy, ux).
                double px = centerX + ux * along - uy * side;
                double py = centerY + uy * along + ux * side;
                double speed = 1.6 + random.nextDouble() * 4.0;
                // Particles head roughly along the facing, within ±0.425 radians.
                double dir = t.angle + (random.nextDouble() - 0.5) * 0.85;
                particles.add(new BossParticle(px, py, Math.cos(dir) * speed, Math.sin(dir) * speed,
                        4 + random.nextDouble() * 6, 22 + random.nextInt(18), random.nextBoolean() ? accent : hot));
            }
            return;
        }
        if (t.type == BossTelegraphType.TRIANGLE) {
            for (int i = 0; i < 38; i++) {
                // A fan of ±1.1 radians around the facing, within 45% of the length from the
                // origin, with particles flying outward.
                double dir = t.angle + (random.nextDouble() - 0.5) * 2.2;
                double distance = random.nextDouble() * t.length * 0.45;
                double px = t.x + Math.cos(dir) * distance;
                double py = t.y + Math.sin(dir) * distance;
                double speed = 1.8 + random.nextDouble() * 5.2;
                particles.add(new BossParticle(px, py, Math.cos(dir) * speed, Math.sin(dir) * speed,
                        5 + random.nextDouble() * 8, 22 + random.nextInt(24), random.nextDouble() < 0.35 ? hot : accent));
            }
            return;
        }
        if (t.type == BossTelegraphType.STAR) {
            for (int i = 0; i < 42; i++) {
                // nextDouble is below 1, so edge is 0 to 4, picking one of five star points 72
                // degrees apart, each jittered by ±0.275 radians.
                int edge = (int)Math.floor(random.nextDouble() * 5);
                double dir = t.angle + edge * Math.PI * 2.0 / 5.0 + (random.nextDouble() - 0.5) * 0.55;
                double radius = random.nextDouble() * t.radius * 0.88;
                double px = t.x + Math.cos(dir) * radius;
                double py = t.y + Math.sin(dir) * radius;
                double speed = 2.0 + random.nextDouble() * 5.8;
                particles.add(new BossParticle(px, py, Math.cos(dir) * speed, Math.sin(dir) * speed,
                        4 + random.nextDouble() * 8, 20 + random.nextInt(24), random.nextDouble() < 0.42 ? hot : accent));
            }
            return;
        }
        if (t.type == BossTelegraphType.SPIN) {
            for (int i = 0; i < 66; i++) {
                // The 66 particles cycle through 11 spokes, 6 passes each, and move along the
                // tangent so the burst swirls.
                double spoke = t.angle + i * Math.PI * 2.0 / 11.0 + random.nextDouble() * 0.24;
                double radius = t.radius * (0.34 + random.nextDouble() * 0.52);
                double px = t.x + Math.cos(spoke) * radius;
                double py = t.y + Math.sin(spoke) * radius;
                double tangent = spoke + Math.PI * 0.5;
                double speed = 2.6 + random.nextDouble() * 6.4;
                particles.add(new BossParticle(px, py, Math.cos(tangent) * speed, Math.sin(tangent) * speed,
                        4 + random.nextDouble() * 8, 20 + random.nextInt(24), random.nextDouble() < 0.4 ? hot : accent));
            }
            return;
        }
        // Ring and any remaining shape: evenly spaced outward particles around a core circle of
        // 72% or 42% of the radius. Each particle's distance varies by ±14% of the radius.
        int count = t.type == BossTelegraphType.RING ? 70 : 54;
        double core = t.type == BossTelegraphType.RING ? t.radius * 0.72 : t.radius * 0.42;
        for (int i = 0; i < count; i++) {
            double angle = i * Math.PI * 2.0 / count + random.nextDouble() * 0.18;
            double radius = core + (random.nextDouble() - 0.5) * t.radius * 0.28;
            double speed = 2.4 + random.nextDouble() * 5.6;
            double px = t.x + Math.cos(angle) * radius;
            double py = t.y + Math.sin(angle) * radius;
            particles.add(new BossParticle(px, py, Math.cos(angle) * speed, Math.sin(angle) * speed,
                    5 + random.nextDouble() * 8, 24 + random.nextInt(22), random.nextDouble() < 0.34 ? hot : accent));
        }
    }
}
