/*
 * Buckets entities into a uniform grid of square cells covering a width-by-height area, so visible
 * can gather entities near a rectangle without scanning all of them. rebuild must run again
 * whenever positions change. It rebuilds the grid only when the dimensions change and otherwise
 * reuses the cell lists. visible returns whole cells, so its result can include entities outside
 * the rectangle.
 */
import java.util.ArrayList;
import java.util.List;

final class SemanticEntitySpatialIndex {
    private final int cellSize;
    private List<SemanticActionEntity>[] cells = emptyCells();
    private int cols;
    private int rows;

    SemanticEntitySpatialIndex(int cellSize) {
        // Cell size is at least 64; smaller requests are raised to 64.
        this.cellSize = Math.max(64, cellSize);
    }

    void rebuild(List<SemanticActionEntity> entities, int width, int height) {
        ensureGrid(width, height);
        for (List<SemanticActionEntity> bucket : cells) bucket.clear();
        if (entities == null) return;
        for (SemanticActionEntity entity : entities) {
            // Null and shattered entities are skipped. Positions outside the area are clamped into
            // the border cells, so no entity is lost.
            if (entity == null || entity.shattered) continue;
            cells[spatialIndex(entity.x, entity.y)].add(entity);
        }
    }

    void visible(List<SemanticActionEntity> destination, double left, double top, double width, double height,
            double margin) {
        destination.clear();
        // Before the first rebuild the grid has no cells, and the result stays empty.
        if (cells.length == 0) return;
        // With cellSize 64, left 100 and margin 40, the first column is floor(60 / 64) = 0.
        // Out-of-range columns and rows are clamped to the grid.
        int minCol = clampCol((int) Math.floor((left - margin) / cellSize));
        int maxCol = clampCol((int) Math.floor((left + width + margin) / cellSize));
        int minRow = clampRow((int) Math.floor((top - margin) / cellSize));
        int maxRow = clampRow((int) Math.floor((top + height + margin) / cellSize));
        for (int row = minRow; row <= maxRow; row++) {
            for (int col = minCol; col <= maxCol; col++) {
                destination.addAll(cells[row * cols + col]);
            }
        }
    }

    private void ensureGrid(int width, int height) {
        // Uses ceiling division, so width 130 with cell size 64 gives (130 + 63) / 64 = 3 columns.
        // A zero or negative size still gets one cell.
        int nextCols = Math.max(1, (Math.max(1, width) + cellSize - 1) / cellSize);
        int nextRows = Math.max(1, (Math.max(1, height) + cellSize - 1) / cellSize);
        // When the dimensions are unchanged, the existing cell lists are kept and rebuild only
        // clears them.
        if (nextCols == cols && nextRows == rows && cells.length == nextCols * nextRows) return;
        cols = nextCols;
        rows = nextRows;
        cells = new List[cols * rows];
        for (int i = 0; i < cells.length; i++) cells[i] = new ArrayList<>();
    }

    private int spatialIndex(double x, double y) {
        int col = clampCol((int) Math.floor(x / cellSize));
        int row = clampRow((int) Math.floor(y / cellSize));
        return row * cols + col;
    }

    private int clampCol(int col) { return Math.max(0, Math.min(cols - 1, col)); }
    private int clampRow(int row) { return Math.max(0, Math.min(rows - 1, row)); }

    @SuppressWarnings("unchecked")
    private static List<SemanticActionEntity>[] emptyCells() {
        return (List<SemanticActionEntity>[]) new List[0];
    }
}
