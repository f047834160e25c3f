/*
 * Keeps one minimap pip per live enemy that remembers where the enemy was last seen, hides it
 * while the enemy is out of sight, and drops it once the enemy dies or leaves the list. Each
 * update call rebuilds the live and visible identity sets, creates or refreshes pips for visible
 * enemies, hides the rest and prunes those no longer live. A revision counter tells readers when
 * to redraw: roster changes raise it at once, while movement or visibility changes raise it at
 * most once every three updates. pips() hands out a read-only view of a list rebuilt only on
 * roster changes.
 */
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class MinimapEnemyMemoryService {
    interface Visibility { boolean isVisible(Enemy enemy); }

    static final class Pip {
        private double x;
        private double y;
        private final boolean elite;
        private boolean visible;

        private Pip(Enemy enemy) {
            this.x = displayX(enemy);
            this.y = displayY(enemy);
            this.elite = enemy.elite;
            this.visible = true;
        }

        double x() { return x; }
        double y() { return y; }
        boolean elite() { return elite; }
        boolean visible() { return visible; }

        private boolean observe(Enemy enemy) {
            double nextX = displayX(enemy);
            double nextY = displayY(enemy);
            // Change is judged on an 8-unit grid, so small moves inside one cell don't count; e.g.
            // x from 15.0 to 15.9 stays in cell 1, while 15.9 to 16.1 moves to cell 2; floor keeps
            // negatives correct, so -0.5 lands in cell -1.
            boolean changed = !visible
                    || quantized(x) != quantized(nextX)
                    || quantized(y) != quantized(nextY);
            x = nextX;
            y = nextY;
            visible = true;
            return changed;
        }

        private boolean hide() {
            // Reports change only on the visible-to-hidden transition, so hiding an already hidden
            // pip each update adds no revision pressure.
            if (!visible) return false;
            visible = false;
            return true;
        }

        private static int quantized(double value) {
            return (int) Math.floor(value / 8.0);
        }

        private static double displayX(Enemy enemy) {
            EnemySilhouetteState state = enemy.silhouetteState;
            // With an active silhouette the pip sits at the mean of its points; e.g. x points 10,
            // 20, 30 give 20.
            if (state == null || !state.active || state.x.length == 0) return enemy.x;
            double total = 0;
            for (double value : state.x) total += value;
            return total / state.x.length;
        }

        private static double displayY(Enemy enemy) {
            EnemySilhouetteState state = enemy.silhouetteState;
            if (state == null || !state.active || state.y.length == 0) return enemy.y;
            double total = 0;
            for (double value : state.y) total += value;
            return total / state.y.length;
        }
    }

    /**
     * Identity maps key on the Enemy object itself, so equals and hashCode overrides play no part.
     */
    private final Map<Enemy, Pip> memory = new IdentityHashMap<>();
    private final Set<Enemy> liveEnemies = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Set<Enemy> visibleEnemies = Collections.newSetFromMap(new IdentityHashMap<>());
    private final List<Pip> pips = new ArrayList<>();
    private final List<Pip> readonlyPips = Collections.unmodifiableList(pips);
    private long revision = 1;
    private int movingRevisionCountdown;
    private boolean movingRevisionPending;

    void update(List<Enemy> enemies, Visibility visibility) {
        liveEnemies.clear();
        visibleEnemies.clear();
        boolean changed = false;
        boolean roster = false;
        for (Enemy enemy : enemies) {
            // Null, dead or zero-shape enemies are left out of the live set, so their pips are
            // pruned below.
            if (enemy == null || enemy.dead || enemy.shapeValue <= 0) continue;
            liveEnemies.add(enemy);
            if (!visibility.isVisible(enemy)) continue;
            visibleEnemies.add(enemy);
            Pip pip = memory.get(enemy);
            if (pip == null) {
                pip = new Pip(enemy);
                memory.put(enemy, pip);
                roster = true;
            } else {
                changed |= pip.observe(enemy);
            }
        }
        for (Map.Entry<Enemy, Pip> entry : memory.entrySet()) {
            // Remembered enemies not seen this pass keep their last position but are marked
            // hidden.
            if (!visibleEnemies.contains(entry.getKey())) changed |= entry.getValue().hide();
        }
        // A pip outlives sight while its enemy stays live; only enemies missing from the live set
        // are dropped, and that counts as a roster change.
        roster |= memory.keySet().removeIf(enemy -> !liveEnemies.contains(enemy));
        if (roster) {
            pips.clear();
            // The rebuilt list follows identity-map iteration order, not the order of the input
            // list.
            pips.addAll(memory.values());
            revision++;
            movingRevisionCountdown = 3;
            movingRevisionPending = false;
        } else {
            // After a bump the countdown is 3; later updates lower it to 2, 1, 0, so pending
            // movement raises the revision on the third update at the earliest.
            if (movingRevisionCountdown > 0) movingRevisionCountdown--;
            movingRevisionPending |= changed;
            if (movingRevisionPending && movingRevisionCountdown <= 0) {
                revision++;
                movingRevisionCountdown = 3;
                movingRevisionPending = false;
            }
        }
    }

    List<Pip> pips() { return readonlyPips; }
    long revision() { return revision; }

    void clear() {
        memory.clear();
        liveEnemies.clear();
        visibleEnemies.clear();
        pips.clear();
        // Clearing raises the revision so readers redraw, and a zero countdown lets the next
        // movement change bump at once.
        revision++;
        movingRevisionCountdown = 0;
        movingRevisionPending = false;
    }
}
