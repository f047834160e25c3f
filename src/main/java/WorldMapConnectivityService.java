/*
 * Decides whether every room's center tile can be walked to from a start tile through non-solid
 * cells, moving in four directions. A breadth-first flood fill first marks each reachable cell in
 * a visited grid. Each room's center, computed by WorldMapGenerator, is then looked up in that
 * grid.
 */
import java.awt.Rectangle;
import java.util.ArrayDeque;
import java.util.List;

/**
 * Flood-fills open tiles from a start tile and checks that every room center is reached.
 */
final class WorldMapConnectivityService {
    private WorldMapConnectivityService() {
    }

    static boolean roomCentersReachable(boolean[][] solid, List<Rectangle> rooms, int startX, int startY) {
        // A missing or empty grid, or no rooms, counts as connected.
        if (solid == null || solid.length == 0 || solid[0].length == 0 || rooms == null || rooms.isEmpty()) {
            return true;
        }
        // The grid is indexed as [row][col].
        int rows = solid.length;
        int cols = solid[0].length;
        // A start that is off the grid or on a solid cell fails at once.
        if (startY < 0 || startX < 0 || startY >= rows || startX >= cols || solid[startY][startX]) {
            return false;
        }
        boolean[][] visited = new boolean[rows][cols];
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        // Cells are marked when they are queued rather than when they are taken out, so no cell is
        // queued twice.
        visited[startY][startX] = true;
        // A cell is packed as row * cols + col and unpacked below. For example, with cols 40, row
        // 3 and col 5 give 125, and 125 / 40 = 3 and 125 % 40 = 5.
        queue.add(startY * cols + startX);
        int[] dx = {1, -1, 0, 0};
        int[] dy = {0, 0, 1, -1};
        while (!queue.isEmpty()) {
            int value = queue.removeFirst();
            int y = value / cols;
            int x = value % cols;
            for (int i = 0; i < dx.length; i++) {
                int nx = x + dx[i];
                int ny = y + dy[i];
                if (ny < 0 || nx < 0 || ny >= rows || nx >= cols || visited[ny][nx] || solid[ny][nx]) {
                    continue;
                }
                visited[ny][nx] = true;
                queue.add(ny * cols + nx);
            }
        }
        for (Rectangle room : rooms) {
            int x = WorldMapGenerator.roomCenterCol(room);
            int y = WorldMapGenerator.roomCenterRow(room);
            // A center that lies outside the grid counts as unreachable.
            if (y < 0 || x < 0 || y >= rows || x >= cols || !visited[y][x]) {
                return false;
            }
        }
        return true;
    }
}
