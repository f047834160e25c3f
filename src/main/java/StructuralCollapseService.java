/**
 * Decides whether an impact is strong enough to break walls, and picks which wall tile to break
 * near an origin on a boolean grid. select scans a square window of radius reach. It keeps wall
 * tiles that touch open space, lie within that Euclidean distance and do not face too far
 * backward. It then scores them so that nearer, better-aimed and thinner walls win.
 */
final class StructuralCollapseService {
    record Tile(int row, int col) {}

    private StructuralCollapseService() {}

    /**
     * Negative inputs count as 0. Power 4 and reach 3 give 12, and 50 echos add 4, reaching the
     * threshold of 16 exactly.
     */
    static boolean canBreakFromImpact(double attackPower, double reach, double projectedEchos) {
        return Math.max(0D, attackPower) * Math.max(0D, reach) + Math.max(0D, projectedEchos) * 0.08D >= 16D;
    }

    static Tile select(boolean[][] walls, int originRow, int originCol, int reach, double directionX, double directionY) {
        // Grids smaller than 5 by 5 return null. The scan stays two cells from each edge, so every
        // ±1 lookup is in bounds and the outer border is never chosen.
        if (walls == null || walls.length < 5 || walls[0].length < 5) return null;
        int rows = walls.length;
        int cols = walls[0].length;
        // A zero direction leaves the unit vector near (0,0), which makes alignment 0 for every
        // tile except the origin.
        double directionLength = Math.max(0.001D, Math.hypot(directionX, directionY));
        double unitX = directionX / directionLength;
        double unitY = directionY / directionLength;
        Tile best = null;
        double bestScore = Double.POSITIVE_INFINITY;
        reach = Math.max(1, reach);
        for (int row = Math.max(2, originRow - reach); row <= Math.min(rows - 3, originRow + reach); row++) {
            for (int col = Math.max(2, originCol - reach); col <= Math.min(cols - 3, originCol + reach); col++) {
                if (!walls[row][col] || openNeighbors(walls, row, col) == 0) continue;
                double actualRow = row - originRow;
                double actualCol = col - originCol;
                double distance = Math.hypot(actualCol, actualRow);
                if (distance > reach) continue;
                // Alignment is the cosine between the tile offset and the direction. A value below
                // -0.30 means the tile lies more than about 107 degrees off, so it is skipped.
                double alignment = distance < 0.5D ? 1D : (actualCol * unitX + actualRow * unitY) / distance;
                if (alignment < -0.30D) continue;
                // Thin wall segments (open on both opposite sides) are preferred.
                double score = distance - alignment * 2.4D
                    - ((!walls[row - 1][col] && !walls[row + 1][col]) || (!walls[row][col - 1] && !walls[row][col + 1]) ? 2D : 0D);
                // The lowest score wins, and ties keep the first tile in row-major order. For
                // origin (10,10) and direction (1,0), tile (10,12) scores 2 - 2.4 = -0.4, or -2.4
                // if it is thin; tile (12,10) scores 2.
                if (score < bestScore) {
                    bestScore = score;
                    best = new Tile(row, col);
                }
            }
        }
        return best;
    }

    /**
     * Callers stay at least one cell inside the grid, so all four lookups are in range.
     */
    private static int openNeighbors(boolean[][] walls, int row, int col) {
        int open = 0;
        if (!walls[row - 1][col]) open++;
        if (!walls[row + 1][col]) open++;
        if (!walls[row][col - 1]) open++;
        if (!walls[row][col + 1]) open++;
        return open;
    }
}
