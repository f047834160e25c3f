/**
 * Computes outline stroke widths and the role chassis extent from an enemy's size. Fixed minimums
 * win at small sizes, and elite enemies get thicker floors and steeper size ratios.
 */
final class EnemyReadabilityProfile {
    private EnemyReadabilityProfile() {}

    static float outerStroke(int size, boolean elite) {
        return Math.max(elite ? 5.5f : 4.5f, size / (elite ? 10f : 12f));
    }

    static float innerStroke(int size, boolean elite) {
        return Math.max(elite ? 3.0f : 2.25f, size / (elite ? 18f : 22f));
    }

    static int roleChassisExtent(int size) {
        return Math.max(8, Math.round(size * 0.56f));
    }
}
