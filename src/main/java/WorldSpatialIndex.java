/*
 * Files enemies, clutter and ruin obstacles into a uniform grid of square cells, so range and
 * viewport queries only scan the cells they overlap. The three grids share one cols × rows layout,
 * and each has its own dirty flag. A query rebuilds a dirty grid from the caller's list before
 * collecting, and a change of world size reallocates all three grids and marks them dirty. Enemies
 * can also move cell by cell through spatialCellIndex, which is -1 whenever the enemy is not
 * filed. Queries return everything in the touched cells, so callers still need their own distance
 * test.
 */
import java.util.ArrayList;
import java.util.List;

final class WorldSpatialIndex {
    private final int cellSize;
    private final Profiler profiler;
    private List<Enemy>[] enemyCells = emptyEnemyCells();
    private List<MapClutter>[] clutterCells = emptyClutterCells();
    private List<RuinObstacle>[] ruinObstacleCells = emptyRuinObstacleCells();
    private boolean enemyDirty = true;
    private boolean clutterDirty = true;
    private boolean ruinObstacleDirty = true;
    /**
     * Nesting count of open enemy query batches; while it is above zero, a dirty enemy grid is not
     * rebuilt.
     */
    private int enemyQueryBatchDepth;
    private int cols;
    private int rows;

    WorldSpatialIndex(int cellSize, Profiler profiler) {
        this.cellSize = cellSize;
        this.profiler = profiler;
    }

    void markEnemiesDirty() {
        if (enemyDirty) {
            return;
        }
        // Only the first mark clears the indices. Until the next rebuild, updateEnemyCell and
        // removeEnemy then do nothing, while the stale cells still serve queries made inside a
        // batch.
        enemyDirty = true;
        for (List<Enemy> cell : enemyCells) {
            for (Enemy e : cell) {
                e.spatialCellIndex = -1;
            }
        }
    }

    void markClutterDirty() {
        clutterDirty = true;
    }

    void markRuinObstaclesDirty() {
        ruinObstacleDirty = true;
    }

    void rebuildEnemies(List<Enemy> enemies, int worldW, int worldH) {
        profiler.incrementSpatialRebuilds();
        ensureGrid(worldW, worldH);
        for (List<Enemy> cell : enemyCells) {
            cell.clear();
        }
        for (Enemy e : enemies) {
            // The negated test also skips a NaN shapeValue; skipped enemies get index -1 so that
            // later removes ignore them.
            if (e.dead || !(e.shapeValue > 0.0)) {
                e.spatialCellIndex = -1;
                continue;
            }
            int idx = spatialIndex(e.x, e.y);
            enemyCells[idx].add(e);
            e.spatialCellIndex = idx;
        }
        enemyDirty = false;
    }

    void updateEnemyCell(Enemy e, int worldW, int worldH) {
        if (enemyDirty || e == null) {
            return;
        }
        ensureGrid(worldW, worldH);
        // ensureGrid may have resized the grid and set the dirty flag. In that case every index
        // was just reset, and the next full rebuild files this enemy.
        if (enemyDirty) {
            return;
        }
        if (e.dead || e.shapeValue <= 0.0) {
            removeEnemy(e);
            return;
        }
        int idx = spatialIndex(e.x, e.y);
        if (e.spatialCellIndex == idx) {
            return;
        }
        // The bounds check keeps a stale index from throwing; List.remove scans the cell linearly.
        if (e.spatialCellIndex >= 0 && e.spatialCellIndex < enemyCells.length) {
            enemyCells[e.spatialCellIndex].remove(e);
        }
        enemyCells[idx].add(e);
        e.spatialCellIndex = idx;
    }

    void removeEnemy(Enemy e) {
        if (e == null || e.spatialCellIndex < 0 || e.spatialCellIndex >= enemyCells.length) {
            return;
        }
        enemyCells[e.spatialCellIndex].remove(e);
        e.spatialCellIndex = -1;
    }

    void rebuildEnemiesIfDirty(List<Enemy> enemies, int worldW, int worldH) {
        if (enemyDirty) {
            // Inside a batch the grid is left as it is, so every query in one batch sees the same
            // contents.
            if (enemyQueryBatchDepth > 0) {
                return;
            }
            rebuildEnemies(enemies, worldW, worldH);
        }
    }

    void beginEnemyQueryBatch(List<Enemy> enemies, int worldW, int worldH) {
        // Only the outermost begin rebuilds. Each begin must be paired with endEnemyQueryBatch, or
        // later rebuilds stay suppressed.
        if (enemyQueryBatchDepth == 0) {
            rebuildEnemiesIfDirty(enemies, worldW, worldH);
        }
        enemyQueryBatchDepth++;
    }

    void endEnemyQueryBatch() {
        // Extra ends are ignored, so the depth never goes negative.
        if (enemyQueryBatchDepth > 0) {
            enemyQueryBatchDepth--;
        }
    }

    void rebuildClutterIfDirty(List<MapClutter> clutter, int worldW, int worldH) {
        if (clutterDirty) {
            rebuildClutter(clutter, worldW, worldH);
        }
    }

    void rebuildRuinObstaclesIfDirty(List<RuinObstacle> obstacles, int worldW, int worldH) {
        if (ruinObstacleDirty) {
            rebuildRuinObstacles(obstacles, worldW, worldH);
        }
    }

    void nearbyEnemies(List<Enemy> out, List<Enemy> enemies, int worldW, int worldH, double x, double y, double range) {
        out.clear();
        rebuildEnemiesIfDirty(enemies, worldW, worldH);
        // Example: cell size 64, point (100, 100) and range 50 span 50..150, that is columns and
        // rows 0..2, so nine cells are copied.
        collectCells(out, enemyCells, x - range, y - range, x + range, y + range);
    }

    void nearbyClutter(List<MapClutter> out, List<MapClutter> clutter, int worldW, int worldH, double x, double y, double range) {
        out.clear();
        rebuildClutterIfDirty(clutter, worldW, worldH);
        collectCells(out, clutterCells, x - range, y - range, x + range, y + range);
    }

    void nearbyRuinObstacles(List<RuinObstacle> out, List<RuinObstacle> obstacles, int worldW, int worldH, double x, double y, double range) {
        out.clear();
        rebuildRuinObstaclesIfDirty(obstacles, worldW, worldH);
        collectCells(out, ruinObstacleCells, x - range, y - range, x + range, y + range);
    }

    void visibleEnemies(List<Enemy> out, List<Enemy> enemies, int worldW, int worldH, double x, double y, double w, double h, double margin) {
        out.clear();
        rebuildEnemiesIfDirty(enemies, worldW, worldH);
        // The viewport is grown by the margin on every side before cells are picked.
        collectCells(out, enemyCells, x - margin, y - margin, x + w + margin, y + h + margin);
    }

    void visibleClutter(List<MapClutter> out, List<MapClutter> clutter, int worldW, int worldH, double x, double y, double w, double h, double margin) {
        out.clear();
        rebuildClutterIfDirty(clutter, worldW, worldH);
        collectCells(out, clutterCells, x - margin, y - margin, x + w + margin, y + h + margin);
    }

    private void ensureGrid(int worldW, int worldH) {
        // Ceiling division: width 1000 with cell size 64 gives (1000 + 63) / 64 = 16 columns. A
        // zero or negative size still yields one cell.
        int nextCols = Math.max(1, (worldW + cellSize - 1) / cellSize);
        int nextRows = Math.max(1, (worldH + cellSize - 1) / cellSize);
        if (nextCols == cols && nextRows == rows && enemyCells.length == nextCols * nextRows
                && clutterCells.length == nextCols * nextRows && ruinObstacleCells.length == nextCols * nextRows) {
            return;
        }
        cols = nextCols;
        rows = nextRows;
        // The old indices refer to the old layout, so they are cleared before the arrays are
        // replaced.
        for (List<Enemy> cell : enemyCells) {
            for (Enemy e : cell) {
                e.spatialCellIndex = -1;
            }
        }
        enemyCells = new List[cols * rows];
        clutterCells = new List[cols * rows];
        ruinObstacleCells = new List[cols * rows];
        for (int i = 0; i < enemyCells.length; i++) {
            enemyCells[i] = new ArrayList<>();
            clutterCells[i] = new ArrayList<>();
            ruinObstacleCells[i] = new ArrayList<>();
        }
        ruinObstacleDirty = true;
        enemyDirty = true;
        clutterDirty = true;
    }

    private void rebuildClutter(List<MapClutter> clutter, int worldW, int worldH) {
        ensureGrid(worldW, worldH);
        for (List<MapClutter> cell : clutterCells) {
            cell.clear();
        }
        for (MapClutter c : clutter) {
            // Clutter with a zero, negative or NaN shapeValue is left out, whereas every ruin
            // obstacle is filed.
            if (!(c.shapeValue > 0)) {
                continue;
            }
            clutterCells[spatialIndex(c.x, c.y)].add(c);
        }
        clutterDirty = false;
    }

    private void rebuildRuinObstacles(List<RuinObstacle> obstacles, int worldW, int worldH) {
        ensureGrid(worldW, worldH);
        for (List<RuinObstacle> cell : ruinObstacleCells) {
            cell.clear();
        }
        for (RuinObstacle obstacle : obstacles) {
            ruinObstacleCells[spatialIndex(obstacle.x, obstacle.y)].add(obstacle);
        }
        ruinObstacleDirty = false;
    }

    private int spatialIndex(double x, double y) {
        // Positions outside the world clamp to the edge cells. The int cast truncates toward zero,
        // so x between -cellSize and 0 also lands in column 0.
        int col = Math.max(0, Math.min(cols - 1, (int) (x / cellSize)));
        int row = Math.max(0, Math.min(rows - 1, (int) (y / cellSize)));
        return row * cols + col;
    }

    private <T> void collectCells(List<T> out, List<T>[] cells, double left, double top, double right, double bottom) {
        // The grids stay empty until ensureGrid first runs.
        if (cells.length == 0) {
            return;
        }
        int c0 = Math.max(0, (int) (left / cellSize));
        // If a clamped start passes its end, the loops add nothing; otherwise results are appended
        // row by row.
        int c1 = Math.min(cols - 1, (int) (right / cellSize));
        int r0 = Math.max(0, (int) (top / cellSize));
        int r1 = Math.min(rows - 1, (int) (bottom / cellSize));
        for (int r = r0; r <= r1; r++) {
            for (int c = c0; c <= c1; c++) {
                List<T> cell = cells[r * cols + c];
                out.addAll(cell);
            }
        }
    }

    private static List<Enemy>[] emptyEnemyCells() {
        // Java forbids creating a generic array directly, so a List<?> array is cast unchecked.
        return (List<Enemy>[]) new List<?>[0];
    }

    private static List<MapClutter>[] emptyClutterCells() {
        return (List<MapClutter>[]) new List<?>[0];
    }

    private static List<RuinObstacle>[] emptyRuinObstacleCells() {
        return (List<RuinObstacle>[]) new List<?>[0];
    }

    /**
     * Called once per full enemy rebuild; clutter and obstacle rebuilds are not counted.
     */
    interface Profiler {
        void incrementSpatialRebuilds();
    }
}
