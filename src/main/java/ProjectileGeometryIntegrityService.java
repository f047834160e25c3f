/** Resolves a hostile projectile hitting a player-side projectile-blocking entity. */
final class ProjectileGeometryIntegrityService {
    /**
     * intercepted means the shield absorbed the projectile, depleted means no blocks remain
     * afterwards, and integritySpent is the number of blocks used; NONE reports no hit.
     */
    record Result(boolean intercepted, boolean depleted, int integritySpent) {
        static final Result NONE = new Result(false, false, 0);
    }

    private ProjectileGeometryIntegrityService() { }

    static Result consume(SemanticActionEntity prismeyeShield, SemanticActionEntity projectile) {
        // Only a player-side shield with life and blocks left can stop a hostile projectile-kind
        // entity.
        if (prismeyeShield == null || projectile == null || prismeyeShield.hostileToPlayer
                || !projectile.hostileToPlayer || projectile.kind != SemanticActionEntity.Kind.PROJECTILE
                || prismeyeShield.life <= 0 || prismeyeShield.projectileBlocksRemaining <= 0) {
            return Result.NONE;
        }
        // An elite source costs two blocks and any other source costs one, capped by what remains:
        // an elite hit on one remaining block spends 1 and reports depleted.
        int cost = Math.min(projectile.sourceEnemy != null && projectile.sourceEnemy.elite ? 2 : 1,
                prismeyeShield.projectileBlocksRemaining);
        prismeyeShield.projectileBlocksRemaining -= cost;
        projectile.life = 0;
        return new Result(true, prismeyeShield.projectileBlocksRemaining <= 0, cost);
    }
}
