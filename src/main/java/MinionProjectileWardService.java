/**
 * Lets a friendly destructible minion absorb a hostile projectile: the nearest eligible minion
 * whose ward range reaches the projectile takes the projectile's scaled damage out of its summon
 * shape and dies when that shape runs out. The result reports the custodian, whether it was
 * depleted and the damage charged.
 */
final class MinionProjectileWardService {
    record Result(boolean intercepted, SemanticActionEntity custodian,
                  boolean depleted, double integritySpent) {
        static final Result NONE = new Result(false, null, false, 0.0);
    }

    Result intercept(SemanticActionEntity projectile, Iterable<SemanticActionEntity> actors) {
        if (projectile == null
                || projectile.kind != SemanticActionEntity.Kind.PROJECTILE
                || !projectile.hostileToPlayer
                || projectile.life <= 0
                || actors == null) return Result.NONE;
        final SemanticActionEntity custodian = nearest(projectile, actors);
        if (custodian == null) return Result.NONE;
        // Damage is at least 1 and the scale is clamped at 0; e.g. damage 10 at scale 0.3 costs 3,
        // while scale 0 still costs 1.
        final double damage = Math.max(1.0,
                projectile.damage * Math.max(0.0, custodian.minionProjectileWardDamageScale));
        custodian.summonShape = Math.max(0.0, custodian.summonShape - damage);
        final boolean depleted = custodian.summonShape <= 0.0;
        // Zero shape also zeroes life, so the minion fails the life checks from then on.
        if (depleted) custodian.life = 0;
        return new Result(true, custodian, depleted, damage);
    }

    private SemanticActionEntity nearest(SemanticActionEntity projectile,
                                         Iterable<SemanticActionEntity> actors) {
        SemanticActionEntity best = null;
        double score = Double.POSITIVE_INFINITY;
        for (SemanticActionEntity actor : actors) {
            if (actor == projectile || actor.hostileToPlayer || actor.life <= 0
                    || !actor.semanticMinion || !actor.destructibleSummon
                    || actor.summonShape <= 0.0 || actor.minionProjectileWardRange <= 0.0) continue;
            final double dx = projectile.x - actor.x;
            final double dy = projectile.y - actor.y;
            final double distance = dx * dx + dy * dy;
            // The reach includes the projectile radius, and squared distances avoid a square root;
            // e.g. range 30 and radius 5 accept squared distance up to 1225.
            final double range = actor.minionProjectileWardRange + projectile.radius;
            if (distance <= range * range && distance < score) {
                score = distance;
                best = actor;
            }
        }
        return best;
    }
}
