/**
 * Redirects a bounded fraction of incoming damage to the nearest friendly,
 * destructible semantic minion, which pays for it with its summon shape.
 */
final class DistributedShapeService {
    /**
     * At most 18% of a hit can move to a minion.
     */
    private static final double REDIRECT_FRACTION = 0.18;
    /**
     * The per-hit transfer is also capped at 6% of the player's max health, but never below 1
     * point.
     */
    private static final double PLAYER_SHAPE_CAP_FRACTION = 0.06;

    record Result(double playerDamage, SemanticActionEntity recipient, double redirected) {
        /**
         * A negative damage value is clamped to 0, with no recipient and nothing redirected.
         */
        static Result unchanged(double damage) {
            return new Result(Math.max(0.0, damage), null, 0.0);
        }
    }

    Result redirect(
            double incomingDamage,
            double sourceX,
            double sourceY,
            double maxHealth,
            boolean supportIdentity,
            Iterable<SemanticActionEntity> minions
    ) {
        double damage = Math.max(0.0, incomingDamage);
        // Nothing is redirected without the support identity, with zero or negative damage, or
        // without a minion collection.
        if (!supportIdentity || damage <= 0.0 || minions == null) {
            return Result.unchanged(damage);
        }
        SemanticActionEntity nearest = nearestMinion(sourceX, sourceY, minions);
        if (nearest == null) {
            return Result.unchanged(damage);
        }
        // The transfer is the smallest of three limits: 18% of the damage, the health cap, and the
        // minion's remaining shape. Example: damage 100, max health 200, shape 5 gives min(min(18,
        // max(1, 12)), 5) = 5. The player then takes 95, and the minion's shape drops to 0.
        double redirected = Math.min(
                Math.min(damage * REDIRECT_FRACTION, Math.max(1.0, maxHealth * PLAYER_SHAPE_CAP_FRACTION)),
                nearest.summonShape
        );
        if (redirected <= 0.0) {
            return Result.unchanged(damage);
        }
        nearest.summonShape = Math.max(0.0, nearest.summonShape - redirected);
        // A minion whose shape is used up is killed by setting its life to 0.
        if (nearest.summonShape <= 0.0) {
            nearest.life = 0;
        }
        return new Result(damage - redirected, nearest, redirected);
    }

    private SemanticActionEntity nearestMinion(double x, double y, Iterable<SemanticActionEntity> minions) {
        SemanticActionEntity nearest = null;
        double bestDistSq = Double.POSITIVE_INFINITY;
        for (SemanticActionEntity minion : minions) {
            // Skips minions that are hostile, dead, not semantic, not destructible, or that have
            // no shape left.
            if (minion.hostileToPlayer
                    || minion.life <= 0
                    || !minion.semanticMinion
                    || !minion.destructibleSummon
                    || minion.summonShape <= 0.0) {
                continue;
            }
            double dx = minion.x - x;
            double dy = minion.y - y;
            double distSq = dx * dx + dy * dy;
            // Strict less-than means that among equally distant minions, the first one in
            // iteration order wins.
            if (distSq < bestDistSq) {
                bestDistSq = distSq;
                nearest = minion;
            }
        }
        return nearest;
    }
}
