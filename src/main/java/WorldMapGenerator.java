/*
 * Plans a tile map's rooms and the links between them, with map size and room counts growing with
 * depth and progress counters. generateLayout puts a fixed start room at the map center. It then
 * tries random rectangles and keeps those that canPlaceRoom finds clear of earlier rooms with
 * padding, until a room target is met or an attempt budget runs out. The kept rooms are sorted and
 * passed to buildConnections. That method orders them by the dialect's topology, ties each one to
 * a room already reached, and then adds random loop links.
 */
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Room layout generation and connection planning.
 */
final class WorldMapGenerator {
    private WorldMapGenerator() {
    }

    static int generatedMapCols(int currentDepthCols, int completedExtractions, int generationIndex) {
        // The band grows by 4 for every 4 completed extractions after the first and is capped at
        // 20. For example, 9 extractions give (8 / 4) * 4 = 8. Java division truncates toward
        // zero, so 0 extractions give 0.
        int depthBand = Math.min(20, Math.max(0, (completedExtractions - 1) / 4) * 4);
        return currentDepthCols + generationIndex * 16 + depthBand;
    }

    static int generatedMapRows(int currentDepthRows, int completedExtractions, int generationIndex) {
        // The band grows by 2 for every 5 extractions after the first and is capped at 12. For
        // example, 11 extractions give (10 / 5) * 2 = 4, and the cap is reached from 31
        // extractions.
        int depthBand = Math.min(12, Math.max(0, (completedExtractions - 1) / 5) * 2);
        return currentDepthRows + generationIndex * 10 + depthBand;
    }

    /** Generates a standard layout and returns its room bounds. */
    static List<Rectangle> generateRooms(Random rng, int cols, int rows, int totalTiles, int wallTiles, int gen,
            int completedExtractions, int pixelScale, BiomeGenerationProfile profile, Consumer<Rectangle> onRoomAdded) {
        // Runs with the standard dialect and archetype seed 0, drops the shape passed to the
        // callback, and returns the bounds in sorted spec order.
        return generateLayout(rng, cols, rows, totalTiles, wallTiles, gen, completedExtractions, pixelScale, profile,
                MapLayoutDialect.BIOME_STANDARD, 0L, (room, shape) -> onRoomAdded.accept(room)).roomBounds();
    }

    static LayoutPlan generateLayout(Random rng, int cols, int rows, int totalTiles, int wallTiles, int gen,
            int completedExtractions, int pixelScale, BiomeGenerationProfile profile, MapLayoutDialect dialect,
            long archetypeSeed, BiConsumer<Rectangle, MapLayoutDialect.RoomShape> onRoomAdded) {
        List<Rectangle> rooms = new ArrayList<>();
        List<RoomSpec> specs = new ArrayList<>();
        int s = Math.max(1, pixelScale);
        // The start room is 10s by 8s and centered, and it skips the placement check. For example,
        // with cols 80, rows 60 and s = 1 it is (35, 26, 10, 8), which contains the center (40,
        // 30) that isStartRoom looks for.
        Rectangle startRoom = new Rectangle(cols / 2 - (5 * s), rows / 2 - (4 * s), 10 * s, 8 * s);
        rooms.add(startRoom);
        MapLayoutDialect safeDialect = dialect == null ? MapLayoutDialect.BIOME_STANDARD : dialect;
        MapLayoutDialect.RoomShape startShape = safeDialect == MapLayoutDialect.INTRO_GALLERY
                ? MapLayoutDialect.RoomShape.CHAMFERED
                : safeDialect.roomShape(archetypeSeed, 0);
        specs.add(new RoomSpec(startRoom, startShape, false));
        onRoomAdded.accept(startRoom, startShape);
        // One extra room is added for every 180 * s * s tiles of area beyond totalTiles *
        // wallTiles, floored at 0. For example, 80 * 60 = 4800 minus 3000 gives 1800 / 180 = 10.
        int sizeMods = Math.max(0, (cols * rows - totalTiles * wallTiles) / (180 * s * s));
        int depthRoomBonus = baselineDepthRoomBonus(gen);
        BiomeGenerationProfile safeProfile = profile == null ? BiomeGenerationProfile.forBiome(MapBiome.PRISM_GALLERY) : profile;
        // The target is never below 8 rooms. roomVariance must be positive, or nextInt throws.
        int roomTarget = Math.max(8, safeProfile.baseRooms + rng.nextInt(safeProfile.roomVariance) + completedExtractions * safeProfile.roomsPerSizeMod + sizeMods + depthRoomBonus + safeDialect.roomCountAdjustment());
        int attempts = safeProfile.attemptBase + completedExtractions * safeProfile.attemptsPerSizeMod + sizeMods * 26 + depthRoomBonus * 24;
        for (int i = 0; i < attempts && rooms.size() < roomTarget; i++) {
            // The size test requires more than one room, so neither the start room nor the first
            // random room can be large.
            boolean large = rooms.size() > 1 && rng.nextDouble() < safeDialect.largeRoomChance();
            double sizeFactor = safeDialect.roomScale() * (large ? 1.42 : 1.0);
            int roomW = Math.max(4 * s, (int) Math.round(safeProfile.randomRoomWidth(rng) * s * sizeFactor));
            int roomH = Math.max(4 * s, (int) Math.round(safeProfile.randomRoomHeight(rng) * s * sizeFactor));
            // Candidates start at column 2 or later. The max(1, …) keeps nextInt's bound positive
            // when a room is nearly as wide as the map, and such candidates then fail
            // canPlaceRoom.
            int roomX = 2 + rng.nextInt(Math.max(1, cols - roomW - 4));
            int roomY = 2 + rng.nextInt(Math.max(1, rows - roomH - 4));
            Rectangle candidate = new Rectangle(roomX, roomY, roomW, roomH);
            if (canPlaceRoom(candidate, rooms, cols, rows, s)) {
                rooms.add(candidate);
                // Shapes are indexed by placement order, so the start room is 0.
                MapLayoutDialect.RoomShape shape = safeDialect.roomShape(archetypeSeed, rooms.size() - 1);
                specs.add(new RoomSpec(candidate, shape, large));
                onRoomAdded.accept(candidate, shape);
            }
        }
        // After this row-major sort by top-left corner, the start room may no longer be first, so
        // buildConnections finds it by containment.
        specs.sort(Comparator.comparingInt(spec -> spec.bounds().x + spec.bounds().y * cols));
        return new LayoutPlan(safeDialect, specs, buildConnections(specs, safeDialect, rng, cols, rows, safeProfile));
    }

    /** Builds a spanning connection graph shaped by the selected connection dialect. */
    private static List<Connection> buildConnections(
            List<RoomSpec> specs,
            MapLayoutDialect dialect,
            Random rng,
            int cols,
            int rows,
            BiomeGenerationProfile profile) {
        // A single room needs no links.
        if (specs.size() < 2) {
            return List.of();
        }
        List<Rectangle> rooms = specs.stream().map(RoomSpec::bounds).toList();
        // The start is the room that holds the map center. If none does, the first sorted room is
        // used.
        Rectangle start = rooms.stream()
                .filter(room -> isStartRoom(room, cols, rows))
                .findFirst()
                .orElse(rooms.get(0));
        List<Rectangle> pending = new ArrayList<>(rooms);
        pending.remove(start);
        // This order decides which rooms are already reached when each parent is chosen. Lanes
        // sort by center column, hubs put the largest area first, the chain is ordered greedily by
        // nearest neighbor, and the spine sorts by center row. Every other topology uses row-major
        // order by top-left corner.
        switch (dialect.topology()) {
            case PARALLEL_LANES -> pending.sort(Comparator.comparingInt(WorldMapGenerator::roomCenterCol)
                    .thenComparingInt(WorldMapGenerator::roomCenterRow));
            case HUB_AND_SPOKES -> pending.sort(Comparator.comparingInt(room -> -(room.width * room.height)));
            case ANGLED_CHAIN -> orderNearestChain(pending, start);
            case SPINE_AND_BRANCHES -> pending.sort(Comparator.comparingInt(WorldMapGenerator::roomCenterRow)
                    .thenComparingInt(WorldMapGenerator::roomCenterCol));
            default -> pending.sort(Comparator.comparingInt(room -> room.x + room.y * cols));
        }
        List<Connection> connections = new ArrayList<>();
        List<Rectangle> visited = new ArrayList<>();
        visited.add(start);
        // Under HUB_AND_SPOKES, the hub is the largest non-start room.
        Rectangle hub = dialect.topology() == MapLayoutDialect.Topology.HUB_AND_SPOKES && !pending.isEmpty()
                ? pending.get(0) : start;
        for (int index = 0; index < pending.size(); index++) {
            Rectangle room = pending.get(index);
            // Each parent is taken from rooms already reached, so the links form a tree rooted at
            // the start room. For hubs, index 0 (the hub) links to the start, and indices 3, 6, 9
            // and so on link to their nearest reached room. All other hub rooms link to the hub.
            Rectangle parent = switch (dialect.topology()) {
                case PARALLEL_LANES -> nearestInLane(room, visited, rows / 2);
                case HUB_AND_SPOKES -> index == 0
                        ? start
                        : ((index % 3 == 0) ? nearest(room, visited) : hub);
                // The chain links each room to the room linked just before it.
                case ANGLED_CHAIN -> visited.get(visited.size() - 1);
                case SPINE_AND_BRANCHES -> (index % 3 == 0)
                        ? nearest(room, visited) : visited.get(visited.size() - 1);
                default -> nearest(room, visited);
            };
            connections.add(new Connection(parent, room, bendStyle(dialect, index, rng)));
            visited.add(room);
        }

        // Randomly link later rooms back to earlier ones to form loops.
        for (int i = 2; i < visited.size(); i++) {
            if (rng.nextDouble() < profile.extraConnectionChance) {
                Rectangle a = visited.get(i);
                Rectangle b = visited.get(rng.nextInt(i));
                if (a != b) {
                    // Adding 17 flips the index's parity. For example, i = 2 gives 19, which
                    // yields VERTICAL_MIDPOINT under the angled topologies.
                    connections.add(new Connection(a, b, bendStyle(dialect, i + 17, rng)));
                }
            }
        }
        return connections;
    }

    private static BendStyle bendStyle(MapLayoutDialect dialect, int index, Random rng) {
        // Angled topologies alternate the bend by index parity and use no random number. All
        // others spend one nextBoolean call.
        if (dialect.topology() == MapLayoutDialect.Topology.ANGLED_CHAIN
                || dialect.topology() == MapLayoutDialect.Topology.ANGLED_LOOPS
                || dialect.topology() == MapLayoutDialect.Topology.SPINE_AND_BRANCHES) {
            return (index % 2 == 0) ? BendStyle.HORIZONTAL_MIDPOINT : BendStyle.VERTICAL_MIDPOINT;
        }
        return rng.nextBoolean() ? BendStyle.HORIZONTAL_FIRST : BendStyle.VERTICAL_FIRST;
    }

    /**
     * Picks the candidate with the smallest squared distance between centers, and on a tie keeps
     * the earlier candidate. Using long avoids overflow. The list must not be empty, because
     * get(0) throws.
     */
    private static Rectangle nearest(Rectangle room, List<Rectangle> candidates) {
        Rectangle best = candidates.get(0);
        long bestDistance = Long.MAX_VALUE;
        for (Rectangle candidate : candidates) {
            long dx = roomCenterCol(room) - roomCenterCol(candidate);
            long dy = roomCenterRow(room) - roomCenterRow(candidate);
            long distance = dx * dx + dy * dy;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = candidate;
            }
        }
        return best;
    }

    private static Rectangle nearestInLane(Rectangle room, List<Rectangle> candidates, int centerRow) {
        // Lanes split at the middle row. A room belongs to the upper lane when its center row is
        // above that middle row.
        boolean upper = roomCenterRow(room) < centerRow;
        List<Rectangle> lane = candidates.stream()
                .filter(candidate -> (roomCenterRow(candidate) < centerRow) == upper)
                .toList();
        // If no reached room is in the same lane, the search falls back to all reached rooms.
        return nearest(room, lane.isEmpty() ? candidates : lane);
    }

    /**
     * Reorders pending in place as a greedy nearest-neighbor walk from start. Each step searches
     * every remaining room.
     */
    private static void orderNearestChain(List<Rectangle> pending, Rectangle start) {
        List<Rectangle> original = new ArrayList<>(pending);
        pending.clear();
        Rectangle current = start;
        while (!original.isEmpty()) {
            Rectangle next = nearest(current, original);
            pending.add(next);
            original.remove(next);
            current = next;
        }
    }

    /** Determines whether a candidate room, with padding, stays inside the map and clear of every accepted room. */
    static boolean canPlaceRoom(Rectangle candidate, List<Rectangle> rooms, int cols, int rows) {
        return canPlaceRoom(candidate, rooms, cols, rows, 1);
    }

    static boolean canPlaceRoom(Rectangle candidate, List<Rectangle> rooms, int cols, int rows, int pixelScale) {
        // Padding is at least 2 tiles and grows with the scale, so the gap between rooms grows
        // with it.
        int padding = Math.max(2, 2 * pixelScale);
        Rectangle checkArea = new Rectangle(
            candidate.x - padding,
            candidate.y - padding,
            candidate.width + 2 * padding,
            candidate.height + 2 * padding
        );

        // The padded area must sit strictly inside a one-tile border. For example, with s = 1 a
        // candidate at x = 2 gives checkArea.x = 0 and is rejected.
        if (checkArea.x <= 0 || checkArea.y <= 0 || 
            checkArea.x + checkArea.width >= cols - 1 || 
            checkArea.y + checkArea.height >= rows - 1) {
            return false;
        }

        for (Rectangle room : rooms) {
            if (checkArea.intersects(room)) {
                return false;
            }
        }
        return true;
    }

    /** Extra room count granted by depth, capped at 10. */
    static int baselineDepthRoomBonus(int generationIndex) {
        // Adds one room per 3 generations after the first. For example, generation 4 gives 1, and
        // generation 31 reaches the cap.
        return Math.min(10, Math.max(0, generationIndex - 1) / 3);
    }

    /** Extra pack count granted by depth, capped at 8. */
    static int baselineDepthPackBonus(int generationIndex) {
        // Adds one pack per 4 generations after the first. For example, generation 5 gives 1, and
        // generation 33 reaches the cap.
        return Math.min(8, Math.max(0, generationIndex - 1) / 4);
    }

    static int roomCenterCol(Rectangle room) {
        // The integer center leans right for even widths. For example, x = 3 and width 4 give 5.
        return room.x + room.width / 2;
    }

    static int roomCenterRow(Rectangle room) {
        return room.y + room.height / 2;
    }

    static boolean isStartRoom(Rectangle room, int cols, int rows) {
        return room.contains(cols / 2, rows / 2);
    }

    static double distanceToPlayerStart(int x, int y, int cols, int rows) {
        // Measures from the exact center, so odd map sizes give a half-tile offset.
        double dx = x - cols / 2.0;
        double dy = y - rows / 2.0;
        return Math.sqrt(dx * dx + dy * dy);
    }

    static String randomAreaName(Random rng, MapBiome biome) {
        return BiomeGenerationProfile.forBiome(biome).randomAreaName(rng);
    }

    /**
     * Picks a random biome from the curated variants when enabled; otherwise returns PRISM_GALLERY.
     */
    static MapBiome chooseMapBiome(Random rng, boolean currentGalleryMap) {
        // Maps that are not gallery maps always get PRISM_GALLERY.
        if (!currentGalleryMap) {
            return MapBiome.PRISM_GALLERY;
        }
        MapBiome[] selectable = {
            MapBiome.PRISM_GALLERY,
            MapBiome.VERDANT_MOSAIC,
            MapBiome.ASHEN_VECTOR,
            MapBiome.GILDED_FRACTAL,
            MapBiome.VIOLET_DEPTHS
        };
        // Each of the five biomes is equally likely.
        return selectable[rng.nextInt(selectable.length)];
    }

    enum BendStyle {
        HORIZONTAL_FIRST,
        VERTICAL_FIRST,
        HORIZONTAL_MIDPOINT,
        VERTICAL_MIDPOINT
    }

    /**
     * large marks rooms that were scaled by 1.42.
     */
    record RoomSpec(Rectangle bounds, MapLayoutDialect.RoomShape shape, boolean large) {
    }

    record Connection(Rectangle from, Rectangle to, BendStyle bendStyle) {
    }

    record LayoutPlan(MapLayoutDialect dialect, List<RoomSpec> roomSpecs, List<Connection> connections) {
        LayoutPlan {
            // The copies make both lists unmodifiable and reject null elements.
            roomSpecs = List.copyOf(roomSpecs);
            connections = List.copyOf(connections);
        }

        List<Rectangle> roomBounds() {
            return roomSpecs.stream().map(RoomSpec::bounds).toList();
        }
    }
}
