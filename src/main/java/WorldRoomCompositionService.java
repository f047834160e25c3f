/*
 * Chooses wall and geometry placements that dress the largest rooms of a non-standard layout. plan
 * filters and ranks the room specs, seeds one Random per call, and passes each chosen room in rank
 * order to addComposition. addComposition lays out a dialect-specific pattern around the room
 * centre. Every candidate point must pass insideWithMargin before it is kept, and the lists are
 * frozen into a Plan.
 */
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

final class WorldRoomCompositionService {
    private WorldRoomCompositionService() {
    }

    /**
     * Returns Plan.empty() for a null layout or the BIOME_STANDARD dialect, and raises a cell
     * below 1 to 1. A candidate must not be the start room, and must be flagged large or cover at
     * least 95 squared cells (6080 for cell 8). Candidates are ranked largest first; INTRO_GALLERY
     * keeps one room, other dialects up to three.
     */
    static Plan plan(WorldMapGenerator.LayoutPlan layout, int cell, long seed) {
        if (layout == null || layout.dialect() == MapLayoutDialect.BIOME_STANDARD) return Plan.empty();
        int safeCell = Math.max(1, cell);
        List<WorldMapGenerator.RoomSpec> roomSpecs = layout.roomSpecs().stream()
                .filter(spec -> !WorldMapGenerator.isStartRoom(spec.bounds(), estimatedCols(layout), estimatedRows(layout)))
                .filter(spec -> spec.large() || spec.bounds().width * spec.bounds().height >= 95 * safeCell * safeCell)
                .sorted(Comparator.comparingInt(spec -> -(spec.bounds().width * spec.bounds().height)))
                .limit(layout.dialect() == MapLayoutDialect.INTRO_GALLERY ? 1 : 3)
                .toList();
        // The fallback drops the size test and keeps at most two rooms, or one for INTRO_GALLERY.
        if (roomSpecs.isEmpty()) {
            // Fall back to the largest rooms that do not hold the map's central point.
            roomSpecs = layout.roomSpecs().stream()
                    .filter(spec -> !isCentralStart(spec.bounds(), layout.roomSpecs()))
                    .sorted(Comparator.comparingInt(spec -> -(spec.bounds().width * spec.bounds().height)))
                    .limit(layout.dialect() == MapLayoutDialect.INTRO_GALLERY ? 1 : 2)
                    .toList();
        }
        // Mixing in the dialect ordinal gives each dialect its own stream for the same seed; the
        // +1 stops ordinal 0 from multiplying to zero and leaving the seed unmixed.
        Random rng = new Random(seed ^ ((layout.dialect().ordinal() + 1L) * -6752110988234923001L));
        ArrayList<WallPlacement> walls = new ArrayList<>();
        ArrayList<GeometryPlacement> geometry = new ArrayList<>();
        for (int i = 0; i < roomSpecs.size(); i++) {
            Rectangle room = roomSpecs.get(i).bounds();
            // The index flips the side used by SPLIT_GALLERY and SHARDWORKS, so rank order changes
            // the result.
            addComposition(layout.dialect(), room, safeCell, i, rng, walls, geometry);
        }
        return new Plan(walls, geometry);
    }

    /**
     * Offsets are a third of the room size, clamped to 3..5 cells across and 3..4 cells down; with
     * cell 8 and width 60, min(20, 40) = 20 is raised to 24. Each size argument calls rng.nextInt
     * before the inside check, so a rejected point still uses its draw.
     */
    private static void addComposition(MapLayoutDialect dialect, Rectangle room, int cell, int index, Random rng,
                                       List<WallPlacement> walls, List<GeometryPlacement> geometry) {
        int centerCol = WorldMapGenerator.roomCenterCol(room);
        int centerRow = WorldMapGenerator.roomCenterRow(room);
        int xOffset = Math.max(3 * cell, Math.min(room.width / 3, 5 * cell));
        int yOffset = Math.max(3 * cell, Math.min(room.height / 3, 4 * cell));
        switch (dialect) {
            case GRAND_ATRIUM -> {
                addWallIfInside(room, centerCol - xOffset, centerRow - yOffset, walls);
                addWallIfInside(room, centerCol + xOffset, centerRow - yOffset, walls);
                addWallIfInside(room, centerCol - xOffset, centerRow + yOffset, walls);
                addWallIfInside(room, centerCol + xOffset, centerRow + yOffset, walls);
                // Six shards at 60 degree steps on an ellipse with radii xOffset and yOffset;
                // models run 0,1,2,3,4,0 and sizes fall in 46..60.
                for (int shard = 0; shard < 6; shard++) {
                    double angle = shard * Math.PI / 3.0;
                    addGeometryIfInside(room, centerCol + (int) Math.round(Math.cos(angle) * xOffset),
                            centerRow + (int) Math.round(Math.sin(angle) * yOffset), 46 + rng.nextInt(15), angle, shard % 5, geometry);
                }
            }
            case SPLIT_GALLERY -> {
                // Even-ranked rooms put walls on the +yOffset row and geometry on the −yOffset
                // row; odd-ranked rooms swap them.
                int side = index % 2 == 0 ? 1 : -1;
                addWallIfInside(room, centerCol - xOffset, centerRow + side * yOffset, walls);
                addWallIfInside(room, centerCol + xOffset, centerRow + side * yOffset, walls);
                addGeometryIfInside(room, centerCol - xOffset, centerRow - side * yOffset, 44 + rng.nextInt(14), 0, 1, geometry);
                addGeometryIfInside(room, centerCol + xOffset, centerRow - side * yOffset, 44 + rng.nextInt(14), Math.PI, 1, geometry);
            }
            case SHARDWORKS -> {
                int side = index % 2 == 0 ? 1 : -1;
                addWallIfInside(room, centerCol - xOffset, centerRow - side * yOffset, walls);
                addWallIfInside(room, centerCol + xOffset, centerRow + side * yOffset, walls);
                addGeometryIfInside(room, centerCol - xOffset / 2, centerRow + side * yOffset, 50 + rng.nextInt(16), Math.PI / 4.0, 2, geometry);
                addGeometryIfInside(room, centerCol + xOffset / 2, centerRow - side * yOffset, 40 + rng.nextInt(14), Math.PI / 4.0, 2, geometry);
            }
            case PRISM_CIRCUIT -> {
                addWallIfInside(room, centerCol - xOffset, centerRow, walls);
                addWallIfInside(room, centerCol + xOffset, centerRow, walls);
                addGeometryIfInside(room, centerCol, centerRow - yOffset, 46 + rng.nextInt(12), Math.PI / 2.0, 4, geometry);
                addGeometryIfInside(room, centerCol, centerRow + yOffset, 46 + rng.nextInt(12), Math.PI / 2.0, 4, geometry);
            }
            case REFRACTED_HALLS -> {
                addWallIfInside(room, centerCol - xOffset, centerRow + yOffset, walls);
                addWallIfInside(room, centerCol + xOffset, centerRow - yOffset, walls);
                addGeometryIfInside(room, centerCol - xOffset, centerRow - yOffset, 42 + rng.nextInt(16), Math.PI / 4.0, 0, geometry);
                addGeometryIfInside(room, centerCol + xOffset, centerRow + yOffset, 42 + rng.nextInt(16), Math.PI / 4.0, 0, geometry);
            }
            // INTRO_GALLERY places one fixed-size piece and draws nothing from rng; unlisted
            // dialects add nothing.
            case INTRO_GALLERY -> addGeometryIfInside(room, centerCol + xOffset, centerRow + yOffset, 42, Math.PI / 4.0, 0, geometry);
            default -> {
            }
        }
    }

    private static void addWallIfInside(Rectangle room, int col, int row, List<WallPlacement> walls) {
        if (insideWithMargin(room, col, row, 2)) walls.add(new WallPlacement(col, row));
    }

    private static void addGeometryIfInside(Rectangle room, int col, int row, int size, double angle, int model,
                                            List<GeometryPlacement> geometry) {
        if (insideWithMargin(room, col, row, 2)) geometry.add(new GeometryPlacement(col, row, size, angle, model));
    }

    /**
     * With x=10, width=20 and margin 2, columns 12..27 pass; a point within 2 of the centre on
     * both axes is rejected.
     */
    private static boolean insideWithMargin(Rectangle r, int col, int row, int margin) {
        return col >= r.x + margin
                && row >= r.y + margin
                && col < r.x + r.width - margin
                && row < r.y + r.height - margin
                && (Math.abs(col - WorldMapGenerator.roomCenterCol(r)) > 2 || Math.abs(row - WorldMapGenerator.roomCenterRow(r)) > 2);
    }

    /**
     * An empty list averages to 0,0.
     */
    private static boolean isCentralStart(Rectangle bounds, List<WorldMapGenerator.RoomSpec> rooms) {
        return bounds.contains(
                rooms.stream().mapToInt(room -> WorldMapGenerator.roomCenterCol(room.bounds())).average().orElse(0),
                rooms.stream().mapToInt(room -> WorldMapGenerator.roomCenterRow(room.bounds())).average().orElse(0));
    }

    /**
     * With no rooms this yields 5; the same holds for estimatedRows.
     */
    private static int estimatedCols(WorldMapGenerator.LayoutPlan layout) {
        return layout.roomSpecs().stream().mapToInt(room -> room.bounds().x + room.bounds().width).max().orElse(1) + 4;
    }

    private static int estimatedRows(WorldMapGenerator.LayoutPlan layout) {
        return layout.roomSpecs().stream().mapToInt(room -> room.bounds().y + room.bounds().height).max().orElse(1) + 4;
    }

    record WallPlacement(int col, int row) {
    }

    record GeometryPlacement(int col, int row, int size, double angle, int model) {
    }

    /**
     * List.copyOf makes both lists unmodifiable and rejects null lists or null elements.
     */
    record Plan(List<WallPlacement> walls, List<GeometryPlacement> geometry) {
        Plan {
            walls = List.copyOf(walls);
            geometry = List.copyOf(geometry);
        }

        static Plan empty() {
            return new Plan(List.of(), List.of());
        }
    }
}
