/**
 * Holds a snapshot of a dead enemy: its position, shape, size, role and wobble seed, plus a
 * mutable life that starts at maxLife, which is 300 for elites and 220 otherwise. A corpse counts
 * as important when the enemy was elite or carried a non-blank signal id. The second constructor
 * takes every field directly, so life can start below maxLife.
 */
class EnemyCorpse {
    final double x;
    final double y;
    final int size;
    final ShapeChoice shape;
    final int visualSides;
    final boolean elite;
    final EnemyRole role;
    int life;
    final int maxLife;
    final double wobbleSeed;
    final boolean important;

    EnemyCorpse(Enemy enemy) {
        this.x = enemy.x;
        this.y = enemy.y;
        this.size = enemy.size;
        this.shape = enemy.shape;
        this.visualSides = enemy.visualSides;
        this.elite = enemy.elite;
        this.role = enemy.role;
        this.maxLife = enemy.elite ? 300 : 220;
        this.life = maxLife;
        this.wobbleSeed = enemy.wobbleSeed;
        this.important = enemy.elite || (enemy.signalId != null && !enemy.signalId.isBlank());
    }

    EnemyCorpse(double x, double y, int size, ShapeChoice shape, int visualSides, boolean elite,
            EnemyRole role, int life, int maxLife, double wobbleSeed, boolean important) {
        this.x = x;
        this.y = y;
        this.size = size;
        this.shape = shape;
        this.visualSides = visualSides;
        this.elite = elite;
        this.role = role;
        this.life = life;
        this.maxLife = maxLife;
        this.wobbleSeed = wobbleSeed;
        this.important = important;
    }
}
