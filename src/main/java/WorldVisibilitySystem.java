/*
 * Answers whether world-space points and circles can be seen, and keeps per-tile visible and
 * explored grids for fog of war. isWorldVisible first culls against the padded screen rectangle,
 * then tests up to nine sample points, each decided by isWorldPointVisible from the map value of
 * the tile it falls in. updateVisibleTiles and updatePartyVisibleTiles reset a reusable grid and
 * let the shared TileOcclusionCaster mark the tiles seen from one origin or from each active
 * Viewer. revealExploredTiles copies such a visible grid into the explored grid. The screenshot
 * debug flag overrides each path with a fixed result.
 */
import dev.branolio.render.TileOcclusionCaster;

import java.util.Arrays;
import java.util.List;

/**
 * Owns world-space visibility decisions and fog-of-war map revelation.
 */
final class WorldVisibilitySystem {
    private final TileOcclusionCaster tileOcclusionCaster = new TileOcclusionCaster();

    boolean isWorldVisible(
        boolean revealCombatRoomForScreenshotCapture,
        boolean debugHideForegroundForScreenshot,
        boolean[][] generatedMap,
        int mapRows,
        int mapCols,
        int tileSize,
        double x,
        double y,
        double radius,
        double offsetX,
        double offsetY,
        int screenWidth,
        int screenHeight
    ) {
        // A non-positive radius reduces the test to the centre point alone; otherwise the sampling
        // ring sits at least 32 units out, so radius 10 gives pad 32 and radius 50 gives pad 50.
        double pad = radius <= 0 ? 0.0 : Math.max(32.0, radius);
        if (x + pad < offsetX || x - pad > offsetX + screenWidth || y + pad < offsetY || y - pad > offsetY + screenHeight) {
            return false;
        }
        // Visible if any of nine samples is: the centre, four points pad away on the axes, and
        // four diagonals offset 0.7 × pad on each axis, close to the same circle. With x = 100 and
        // pad 32 the x samples are 68, 77.6, 100, 122.4 and 132; evaluation stops at the first
        // visible one.
        return isWorldPointVisible(revealCombatRoomForScreenshotCapture, debugHideForegroundForScreenshot, generatedMap, mapRows, mapCols, tileSize, x, y)
            || isWorldPointVisible(revealCombatRoomForScreenshotCapture, debugHideForegroundForScreenshot, generatedMap, mapRows, mapCols, tileSize, x - pad, y)
            || isWorldPointVisible(revealCombatRoomForScreenshotCapture, debugHideForegroundForScreenshot, generatedMap, mapRows, mapCols, tileSize, x + pad, y)
            || isWorldPointVisible(revealCombatRoomForScreenshotCapture, debugHideForegroundForScreenshot, generatedMap, mapRows, mapCols, tileSize, x, y - pad)
            || isWorldPointVisible(revealCombatRoomForScreenshotCapture, debugHideForegroundForScreenshot, generatedMap, mapRows, mapCols, tileSize, x, y + pad)
            || isWorldPointVisible(revealCombatRoomForScreenshotCapture, debugHideForegroundForScreenshot, generatedMap, mapRows, mapCols, tileSize, x - pad * 0.7, y - pad * 0.7)
            || isWorldPointVisible(revealCombatRoomForScreenshotCapture, debugHideForegroundForScreenshot, generatedMap, mapRows, mapCols, tileSize, x + pad * 0.7, y - pad * 0.7)
            || isWorldPointVisible(revealCombatRoomForScreenshotCapture, debugHideForegroundForScreenshot, generatedMap, mapRows, mapCols, tileSize, x - pad * 0.7, y + pad * 0.7)
            || isWorldPointVisible(revealCombatRoomForScreenshotCapture, debugHideForegroundForScreenshot, generatedMap, mapRows, mapCols, tileSize, x + pad * 0.7, y + pad * 0.7);
    }

    private boolean isWorldPointVisible(
        boolean revealCombatRoomForScreenshotCapture,
        boolean debugHideForegroundForScreenshot,
        boolean[][] generatedMap,
        int mapRows,
        int mapCols,
        int tileSize,
        double x,
        double y
    ) {
        // Either screenshot flag, or a map whose size disagrees with mapRows and mapCols (only the
        // first row's length is checked), makes every point count as visible instead of indexing a
        // mismatched array.
        if (revealCombatRoomForScreenshotCapture || debugHideForegroundForScreenshot || generatedMap.length != mapRows || generatedMap.length == 0 || generatedMap[0].length != mapCols) {
            return true;
        }
        // Math.floor before the int cast keeps negative coordinates out of tile 0: x = -1 with
        // tileSize 32 gives -1, which fails the bounds test, whereas plain truncation would give
        // 0.
        int tx = (int) Math.floor(x / Math.max(1, tileSize));
        int ty = (int) Math.floor(y / Math.max(1, tileSize));
        return ty >= 0 && tx >= 0 && ty < mapRows && tx < mapCols && generatedMap[ty][tx];
    }

    boolean revealExploredTiles(
        boolean debugHideForegroundForScreenshot,
        boolean[][] generatedMap,
        boolean[][] exploredTiles,
        boolean[][] visibleTiles,
        int mapRows,
        int mapCols
    ) {
        if (debugHideForegroundForScreenshot) {
            return revealEchoNexusMap(generatedMap, exploredTiles, mapRows, mapCols);
        }
        boolean changed = false;
        for (int y = 0; y < mapRows; y++) {
            for (int x = 0; x < mapCols; x++) {
                // Exploration only grows on this path, and the result is true only if at least one
                // tile flipped; every grid must be at least mapRows × mapCols.
                if (visibleTiles[y][x] && !exploredTiles[y][x]) {
                    exploredTiles[y][x] = true;
                    changed = true;
                }
            }
        }
        return changed;
    }

    boolean[][] updateVisibleTiles(
        boolean debugHideForegroundForScreenshot,
        boolean[][] generatedMap,
        boolean[][] previousVisibleTiles,
        int mapRows,
        int mapCols,
        int originX,
        int originY,
        int visionRadius
    ) {
        boolean[][] visibleTiles = previousVisibleTiles;
        // The previous grid is reused when its size matches (first row only), so it must not be
        // null; it is then wiped, so tiles seen last update but not now turn false.
        if (visibleTiles.length != mapRows || visibleTiles.length == 0 || visibleTiles[0].length != mapCols) {
            visibleTiles = new boolean[mapRows][mapCols];
        }
        for (int y = 0; y < mapRows; y++) {
            java.util.Arrays.fill(visibleTiles[y], false);
        }
        if (debugHideForegroundForScreenshot) {
            for (int y = 0; y < mapRows; y++) {
                java.util.Arrays.fill(visibleTiles[y], true);
            }
            return visibleTiles;
        }
        // The lambda needs an effectively final variable, and visibleTiles may have been
        // reassigned above.
        final boolean[][] targetVisibleTiles = visibleTiles;
        tileOcclusionCaster.cast(
            generatedMap,
            mapRows,
            mapCols,
            originX,
            originY,
            visionRadius,
            (x, y) -> targetVisibleTiles[y][x] = true
        );
        return visibleTiles;
    }

    boolean[][] updatePartyVisibleTiles(
        boolean debugHideForegroundForScreenshot,
        boolean[][] generatedMap,
        boolean[][] previousVisibleTiles,
        int mapRows,
        int mapCols,
        int tileSize,
        java.util.List<Viewer> viewers,
        int visionRadius
    ) {
        boolean[][] visibleTiles = previousVisibleTiles;
        if (visibleTiles.length != mapRows || visibleTiles.length == 0 || visibleTiles[0].length != mapCols) {
            visibleTiles = new boolean[mapRows][mapCols];
        }
        for (int y = 0; y < mapRows; y++) {
            java.util.Arrays.fill(visibleTiles[y], false);
        }
        if (debugHideForegroundForScreenshot) {
            for (int y = 0; y < mapRows; y++) {
                java.util.Arrays.fill(visibleTiles[y], true);
            }
            return visibleTiles;
        }
        if (viewers == null || viewers.isEmpty()) {
            return visibleTiles;
        }
        // Clamping the tile size to at least 1 keeps a zero or negative size from dividing by zero
        // or flipping the sign of the origin tile.
        int size = Math.max(1, tileSize);
        final boolean[][] targetVisibleTiles = visibleTiles;
        for (Viewer viewer : viewers) {
            if (viewer == null || !viewer.active()) {
                continue;
            }
            // Each active viewer casts from the tile under it, e.g. x = 95 with size 32 gives
            // column 2; marks from all viewers are unioned, and a later viewer never clears an
            // earlier one's tiles.
            int originX = (int) Math.floor(viewer.x() / size);
            int originY = (int) Math.floor(viewer.y() / size);
            tileOcclusionCaster.cast(
                generatedMap,
                mapRows,
                mapCols,
                originX,
                originY,
                visionRadius,
                (x, y) -> targetVisibleTiles[y][x] = true
            );
        }
        return visibleTiles;
    }

    private boolean revealEchoNexusMap(boolean[][] generatedMap, boolean[][] exploredTiles, int mapRows, int mapCols) {
        boolean changed = false;
        for (int y = 0; y < mapRows; y++) {
            for (int x = 0; x < mapCols; x++) {
                // Unlike the normal path this can also set explored tiles back to false, so the
                // result is true whenever the grid differed from the pattern in either direction.
                boolean reveal = shouldRevealEchoNexusTile(generatedMap, mapRows, mapCols, x, y);
                if (exploredTiles[y][x] != reveal) {
                    exploredTiles[y][x] = reveal;
                    changed = true;
                }
            }
        }
        return changed;
    }

    private boolean shouldRevealEchoNexusTile(boolean[][] generatedMap, int mapRows, int mapCols, int x, int y) {
        // A false tile is always revealed; a true tile only if some in-bounds cell of its 3×3
        // neighbourhood is false, so true tiles surrounded by true stay hidden. Cells off the map
        // are skipped, not treated as false.
        if (!generatedMap[y][x]) {
            return true;
        }
        for (int ny = y - 1; ny <= y + 1; ny++) {
            for (int nx = x - 1; nx <= x + 1; nx++) {
                if (ny < 0 || nx < 0 || ny >= mapRows || nx >= mapCols) {
                    continue;
                }
                if (!generatedMap[ny][nx]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Position is in world units and is divided by the tile size to pick the casting tile; null or
     * inactive viewers add nothing.
     */
    record Viewer(double x, double y, boolean active) {}
}
