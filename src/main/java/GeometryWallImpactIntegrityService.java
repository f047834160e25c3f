/**
 * Charges one wall hit to a live kinetic entity. The hit is taken first from its projectile-block
 * budget; if that is not available, it is taken from the shape of a destructible summon. The
 * result reports how much was spent and whether the entity is now depleted.
 */
final class GeometryWallImpactIntegrityService {
    record Result(int integritySpent, boolean depleted) {
        static final Result NONE = new Result(0, false);
    }

    private GeometryWallImpactIntegrityService() {}

    static Result consume(SemanticActionEntity entity) {
        if (entity == null || entity.life <= 0 || !entity.kineticBody) return Result.NONE;
        // Durable geometry pays 1 per hit, anything else pays 3.
        int hitCost = isDurableGeometry(entity) ? 1 : 3;
        // While blocks remain, only the block budget is reduced, never below zero; 2 blocks left
        // at a cost of 3 spends 2 and reports depleted.
        if (entity.projectileBlockCapacity > 0 && entity.projectileBlocksRemaining > 0) {
            int previous = entity.projectileBlocksRemaining;
            int spent = Math.min(hitCost, previous);
            entity.projectileBlocksRemaining -= spent;
            return new Result(spent, entity.projectileBlocksRemaining <= 0);
        }
        if (!entity.destructibleSummon || entity.summonShape <= 0) return Result.NONE;
        // Each unit of cost removes a sixth of max shape, at least 1; max shape 60 at cost 3
        // removes 30.
        double maxDamage = Math.max(1.0, entity.summonMaxShape / 6.0);
        double before = entity.summonShape;
        entity.summonShape = Math.max(0, entity.summonShape - maxDamage * hitCost);
        // Reports at least 1 spent even when rounding of the shape loss gives 0.
        int spent = (int) Math.max(1L, Math.round(before - entity.summonShape));
        return new Result(spent, entity.summonShape <= 0);
    }

    private static boolean isDurableGeometry(SemanticActionEntity entity) {
        return entity.persistentDuration || "worldGeometry".equals(entity.runtimeGroup);
    }
}
