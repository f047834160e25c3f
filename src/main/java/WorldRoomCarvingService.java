/*
 * Opens the tiles of one room inside a bounds rectangle in a shape taken from the request or,
 * failing that, from the biome. It does this by calling the caller's TileCarver for each tile to
 * open. A null request or BIOME_DEFAULT resolves to the biome's default shape. Each shape walks
 * every tile in bounds row by row and tests it against a rule built from the room's center and
 * half-extents, and tiles outside bounds are never passed to the carver. After the shape, the
 * center tile is cleared again with irregularity 1, so the carver may see that tile twice.
 */
import java.awt.Rectangle;

final class WorldRoomCarvingService {
    @FunctionalInterface
    interface TileCarver {
        /**
         * Shape tiles are passed with irregularity 0; only the final center call passes 1.
         */
        void clear(int col, int row, int irregularity);
    }

    @FunctionalInterface
    private interface TileConsumer {
        void accept(int col, int row);
    }

    private WorldRoomCarvingService() {
    }

    static void carve(MapBiome biome, MapLayoutDialect.RoomShape requestedShape, Rectangle bounds,
                      long seed, TileCarver carver) {
        MapLayoutDialect.RoomShape shape = requestedShape == null
                ? MapLayoutDialect.RoomShape.BIOME_DEFAULT
                : requestedShape;
        if (shape == MapLayoutDialect.RoomShape.BIOME_DEFAULT) {
            shape = defaultShape(biome);
        }
        switch (shape) {
            case RECTANGLE -> carveRectangle(bounds, carver);
            case CHAMFERED -> carveChamfered(bounds, carver);
            case DIAMOND -> carveDiamond(bounds, carver);
            case ELLIPSE -> carveEllipse(bounds, seed, biome == MapBiome.VERDANT_MOSAIC, carver);
            case CROSS -> carveCross(bounds, carver);
            case OCTAGON -> carveOctagon(bounds, carver);
            case BIOME_DEFAULT -> carveRectangle(bounds, carver);
        }
        // This call runs after every shape, so the center tile always gets a clear with
        // irregularity 1.
        carver.clear(centerCol(bounds), centerRow(bounds), 1);
    }

    private static MapLayoutDialect.RoomShape defaultShape(MapBiome biome) {
        return switch (biome) {
            case ECHO_NEXUS, PRISM_GALLERY -> MapLayoutDialect.RoomShape.CHAMFERED;
            case VERDANT_MOSAIC, VIOLET_DEPTHS -> MapLayoutDialect.RoomShape.ELLIPSE;
            case ASHEN_VECTOR -> MapLayoutDialect.RoomShape.DIAMOND;
            case GILDED_FRACTAL -> MapLayoutDialect.RoomShape.CROSS;
            // Any biome not listed above gets a rectangle.
            default -> MapLayoutDialect.RoomShape.RECTANGLE;
        };
    }

    private static void carveRectangle(Rectangle bounds, TileCarver carver) {
        forEachTile(bounds, (col, row) -> carver.clear(col, row, 0));
    }

    private static void carveChamfered(Rectangle bounds, TileCarver carver) {
        int cc = centerCol(bounds);
        int cr = centerRow(bounds);
        // The floors on the half-extents keep small rooms from getting tiny divisors. For example,
        // width 10 and height 8 give halves 5 and 4. Offset (4, 3) scores 0.8 + 0.75 * 0.72 =
        // 1.34, over 1.20, so that corner tile is cut. Offset (4, 1) scores 0.98 and 0.83, so it
        // is cleared.
        double halfWidth = Math.max(2.5, bounds.width / 2.0);
        double halfHeight = Math.max(2.2, bounds.height / 2.0);
        forEachTile(bounds, (col, row) -> {
            double dx = Math.abs((col - cc) / halfWidth);
            double dy = Math.abs((row - cr) / halfHeight);
            if (dx <= 0.90 && dy <= 0.90
                    && dx + dy * 0.72 <= 1.20
                    && dy + dx * 0.72 <= 1.20) {
                carver.clear(col, row, 0);
            }
        });
    }

    private static void carveDiamond(Rectangle bounds, TileCarver carver) {
        int cc = centerCol(bounds);
        int cr = centerRow(bounds);
        double halfWidth = Math.max(2.0, bounds.width / 2.0);
        double halfHeight = Math.max(2.0, bounds.height / 2.0);
        forEachTile(bounds, (col, row) -> {
            // For example, width 9 and height 7 give halves 4.5 and 3.5. Offset (4, 3) sums to
            // 1.75 and is left solid, while offset (2, 1) sums to 0.73 and is cleared.
            double distance = Math.abs((col - cc) / halfWidth)
                    + Math.abs((row - cr) / halfHeight);
            if (distance <= 1.0) {
                carver.clear(col, row, 0);
            }
        });
    }

    private static void carveEllipse(Rectangle bounds, long seed, boolean organic,
                                     TileCarver carver) {
        // The ellipse uses the exact fractional center rather than centerCol and centerRow, so
        // even-sized rooms come out symmetric.
        double cc = bounds.x + (bounds.width - 1) / 2.0;
        double cr = bounds.y + (bounds.height - 1) / 2.0;
        double radiusX = Math.max(2.2, bounds.width / 2.0);
        double radiusY = Math.max(2.0, bounds.height / 2.0);
        forEachTile(bounds, (col, row) -> {
            double normalizedX = (col - cc) / radiusX;
            double normalizedY = (row - cr) / radiusY;
            // Wobble shifts the limit by up to ±0.10 per tile, depending on tile position and
            // seed. It applies only in VERDANT_MOSAIC, and only the ellipse shape uses it.
            double wobble = organic
                    ? Math.sin(col * 1.37 + row * 0.61 + seed * 0.0001) * 0.10
                    : 0.0;
            // The limit 1.02 is slightly past the unit ellipse, which keeps boundary tiles open.
            if (normalizedX * normalizedX + normalizedY * normalizedY <= 1.02 + wobble) {
                carver.clear(col, row, 0);
            }
        });
    }

    private static void carveCross(Rectangle bounds, TileCarver carver) {
        int cc = centerCol(bounds);
        int cr = centerRow(bounds);
        // Each arm's half-thickness is a quarter of the room size. For example, width 12 and
        // height 8 give a vertical bar 7 columns wide (offsets -3..3) and a horizontal bar 5 rows
        // tall.
        int armHeight = Math.max(1, bounds.height / 4);
        int armWidth = Math.max(1, bounds.width / 4);
        forEachTile(bounds, (col, row) -> {
            if (Math.abs(row - cr) <= armHeight || Math.abs(col - cc) <= armWidth) {
                carver.clear(col, row, 0);
            }
        });
    }

    private static void carveOctagon(Rectangle bounds, TileCarver carver) {
        // Each chamfer is a fifth of the dimension, with a minimum of 1. For example, a 10x10 room
        // has chamfer 2, so a tile is cut when its two edge distances sum below 2. That removes 3
        // tiles per corner; chamfer 1 removes only the corner tile itself.
        int chamferX = Math.max(1, bounds.width / 5);
        int chamferY = Math.max(1, bounds.height / 5);
        forEachTile(bounds, (col, row) -> {
            int left = col - bounds.x;
            int right = bounds.x + bounds.width - 1 - col;
            int top = row - bounds.y;
            int bottom = bounds.y + bounds.height - 1 - row;
            // Skip tiles inside any of the four triangular corner cuts.
            boolean cutCorner = (left < chamferX && top < chamferY
                    && left + top < Math.min(chamferX, chamferY))
                    || (right < chamferX && top < chamferY
                    && right + top < Math.min(chamferX, chamferY))
                    || (left < chamferX && bottom < chamferY
                    && left + bottom < Math.min(chamferX, chamferY))
                    || (right < chamferX && bottom < chamferY
                    && right + bottom < Math.min(chamferX, chamferY));
            if (!cutCorner) {
                carver.clear(col, row, 0);
            }
        });
    }

    private static void forEachTile(Rectangle bounds, TileConsumer consumer) {
        // Tiles are visited top to bottom and left to right. A zero or negative width or height
        // visits nothing.
        for (int row = bounds.y; row < bounds.y + bounds.height; row++) {
            for (int col = bounds.x; col < bounds.x + bounds.width; col++) {
                consumer.accept(col, row);
            }
        }
    }

    private static int centerCol(Rectangle bounds) {
        // For even widths the integer center falls right of middle; for example, width 10 at x 0
        // gives 5.
        return bounds.x + bounds.width / 2;
    }

    private static int centerRow(Rectangle bounds) {
        return bounds.y + bounds.height / 2;
    }
}
