/*
 * Finds which grid tiles are visible from an origin within a radius. It traces straight rays from
 * the origin to every tile on the border of a square around it. cast reports visible tiles to a
 * visitor. The same tile can be reported more than once, because rays overlap and each one starts
 * at the origin. localMask gathers those reports into a square boolean mask centred on the origin.
 */
package dev.branolio.render;

public final class TileOcclusionCaster {
    public interface TileVisitor {
        void visit(int x, int y);
    }

    public void cast(boolean[][] blocking, int height, int width, int originX, int originY, int radius, TileVisitor visitor) {
        // Does nothing for a null visitor, an empty grid or a negative radius.
        if (visitor == null || height <= 0 || width <= 0 || radius < 0) {
            return;
        }
        visit(visitor, height, width, originX, originY);
        if (radius == 0) {
            return;
        }
        // Each border tile is targeted once: the full top and bottom rows, plus the side columns
        // without corners. That is 8 * radius targets, e.g. 5 + 5 + 3 + 3 = 16 for radius 2.
        for (int x = -radius; x <= radius; x++) {
            castRay(blocking, height, width, originX, originY, originX + x, originY - radius, radius, visitor);
            castRay(blocking, height, width, originX, originY, originX + x, originY + radius, radius, visitor);
        }
        for (int y = -radius + 1; y <= radius - 1; y++) {
            castRay(blocking, height, width, originX, originY, originX - radius, originY + y, radius, visitor);
            castRay(blocking, height, width, originX, originY, originX + radius, originY + y, radius, visitor);
        }
    }

    public boolean[][] localMask(boolean[][] blocking, int originX, int originY, int radius) {
        int safeRadius = Math.max(0, radius);
        int diameter = safeRadius * 2 + 1;
        boolean[][] visible = new boolean[diameter][diameter];
        int height = blocking == null ? 0 : blocking.length;
        // Width is read from row 0, while blocked checks each row's own length.
        int width = height == 0 || blocking[0] == null ? 0 : blocking[0].length;
        cast(blocking, height, width, originX, originY, safeRadius, (x, y) -> {
            // Shifts grid coordinates so the origin lands at (radius, radius). The mask is indexed
            // [y][x].
            int maskX = x - originX + safeRadius;
            int maskY = y - originY + safeRadius;
            if (maskY >= 0 && maskY < diameter && maskX >= 0 && maskX < diameter) {
                visible[maskY][maskX] = true;
            }
        });
        return visible;
    }

    private void castRay(boolean[][] blocking, int height, int width, int originX, int originY, int targetX, int targetY, int radius, TileVisitor visitor) {
        int dx = Math.abs(targetX - originX);
        int dy = Math.abs(targetY - originY);
        int sx = originX < targetX ? 1 : -1;
        int sy = originY < targetY ? 1 : -1;
        // Bresenham line stepping. When both error tests pass in one pass of the loop, the ray
        // moves diagonally.
        int error = dx - dy;
        int x = originX;
        int y = originY;
        int radiusSquared = radius * radius;
        while (true) {
            int offsetX = x - originX;
            int offsetY = y - originY;
            // Stops once the ray leaves the circle of the radius, so square corners outside it are
            // never reached.
            if (offsetX * offsetX + offsetY * offsetY > radiusSquared) {
                return;
            }
            if (y < 0 || x < 0 || y >= height || x >= width) {
                return;
            }
            visitor.visit(x, y);
            // A blocking tile is itself reported before the ray stops, so walls show but hide what
            // lies behind them. The origin never blocks.
            if ((x != originX || y != originY) && blocked(blocking, y, x)) {
                return;
            }
            if (x == targetX && y == targetY) {
                return;
            }
            int doubledError = error * 2;
            if (doubledError > -dy) {
                error -= dy;
                x += sx;
            }
            if (doubledError < dx) {
                error += dx;
                y += sy;
            }
        }
    }

    private void visit(TileVisitor visitor, int height, int width, int x, int y) {
        if (y >= 0 && x >= 0 && y < height && x < width) {
            visitor.visit(x, y);
        }
    }

    private boolean blocked(boolean[][] blocking, int tileY, int tileX) {
        // A null grid, a null row, and coordinates outside the grid all count as blocking.
        return blocking == null
            || tileY < 0
            || tileY >= blocking.length
            || blocking[tileY] == null
            || tileX < 0
            || tileX >= blocking[tileY].length
            || blocking[tileY][tileX];
    }
}
