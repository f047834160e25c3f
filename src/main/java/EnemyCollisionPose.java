/**
 * Maps an enemy to a fixed collision diameter: 36 for null, 112 for minibosses, 80 for elites,
 * otherwise its size bucketed, for example size 50 becomes 56 with radius 28, and sizes over 124
 * become 144.
 */
final class EnemyCollisionPose {
    private EnemyCollisionPose() {}

    static int size(Enemy enemy) {
        if (enemy == null) return 36;
        if (enemy.minibossKind != MinibossKind.NONE) return 112;
        if (enemy.elite) return 80;
        return sizeBucket(enemy.size);
    }

    static double radius(Enemy enemy) {
        return size(enemy) * 0.5;
    }

    static int sides(Enemy enemy) {
        return enemy == null ? 0 : ActorCollisionGeometry.sides(enemy.shape, enemy.visualSides);
    }

    static int sizeBucket(int size) {
        if (size <= 38) return 32;
        if (size <= 68) return 56;
        if (size <= 92) return 80;
        if (size <= 124) return 112;
        return 144;
    }
}
