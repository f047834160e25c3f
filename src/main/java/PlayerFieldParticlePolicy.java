/**
 * Picks friendly, non-solid field entities to draw as particle areas and sizes them: interior
 * count grows with area within 40..192 and boundary count with radius within 24..72, so radius 300
 * gives 150 and 72.
 */
final class PlayerFieldParticlePolicy {
    private PlayerFieldParticlePolicy() {
    }

    static boolean applies(SemanticActionEntity entity) {
        return entity != null
                && !entity.hostileToPlayer
                && !entity.solidBody
                && entity.kind == SemanticActionEntity.Kind.FIELD
                && ("microbialField".equals(entity.visualRole)
                        || SemanticActionRenderer.prefersParticleArea(entity));
    }

    static int interiorCount(int radius) {
        return (int) Math.max(40L, Math.min(192L, ((long) radius * radius) / 600L));
    }

    static int boundaryCount(int radius) {
        return Math.max(24, Math.min(72, radius / 4));
    }
}
