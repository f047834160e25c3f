/*
 * Turns a room layout plan into a circuit network whose every choice comes from hashing the seed
 * with `mix`, so the same inputs always give the same network. `generate` indexes rooms by their
 * bounds object, counts connection degrees and the median area, then gives each room an
 * importance, a role, an anchor terminal and a room profile. It then lays one bus along each valid
 * corridor and calls `addRoomInstallation` per profile. That call appends hubs, auxiliary
 * terminals, components and L-shaped feed buses to the shared lists, threading a running bus index
 * so indices stay unique.
 */
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the subsurface circuit network for a world map layout.
 *
 * <p>The network is deterministic for a (seed, biome, layout, nodes) tuple.</p>
 */
final class WorldCircuitNetworkGenerator {
    /**
     * Salts mixed into derived seeds so that role, purpose and installation choices drawn from the
     * same room seed come from separate hash streams.
     */
    private static final long PURPOSE_SALT = 4851013778035331155L;
    private static final long ROLE_SALT = 5931046427782237253L;
    private static final long INSTALLATION_SALT = 5282251034290048076L;

    /**
     * Only static members; not meant to be instantiated.
     */
    private WorldCircuitNetworkGenerator() {
    }

    /**
     * Returns an empty network when there is no plan, the plan has no rooms, or scale is zero or
     * negative; a null node list is treated as empty.
     */
    static WorldCircuitNetwork generate(WorldMapGenerator.LayoutPlan plan,
                                        List<ChromaticNode> nodes,
                                        MapBiome biome,
                                        long seed,
                                        int scale) {
        if (plan == null || plan.roomSpecs().isEmpty() || scale <= 0) {
            return WorldCircuitNetwork.empty();
        }

        List<WorldMapGenerator.RoomSpec> rooms = plan.roomSpecs();
        // Keyed by reference, not by Rectangle equality: a connection only counts if its endpoints
        // are the very Rectangle objects held by the room specs. Distinct rooms with equal bounds
        // also stay separate.
        Map<Rectangle, Integer> roomIndexByBounds = new IdentityHashMap<>();
        Map<Integer, Integer> connectionDegrees = new HashMap<>();
        Map<Integer, ChromaticNode> nodesByRoom = new HashMap<>();
        List<ChromaticNode> achievementNodes = nodes == null ? List.of() : nodes;
        // If two nodes report the same room index, the later one in the list replaces the earlier.
        for (ChromaticNode node : achievementNodes) {
            nodesByRoom.put(node.roomIndex, node);
        }
        int[] areas = new int[rooms.size()];
        for (int roomIndex = 0; roomIndex < rooms.size(); roomIndex++) {
            Rectangle bounds = rooms.get(roomIndex).bounds();
            roomIndexByBounds.put(bounds, roomIndex);
            // Areas are in tile units; pixel scaling happens later, so the median and area
            // thresholds are scale-independent.
            areas[roomIndex] = bounds.width * bounds.height;
        }
        // Each connection with both ends found adds one to both rooms' degrees; a connection from
        // a room to itself adds two to that room.
        for (WorldMapGenerator.Connection connection : plan.connections()) {
            Integer from = roomIndexByBounds.get(connection.from());
            Integer to = roomIndexByBounds.get(connection.to());
            if (from != null && to != null) {
                connectionDegrees.merge(from, 1, Integer::sum);
                connectionDegrees.merge(to, 1, Integer::sum);
            }
        }
        // Median is at least 1, so the 1.08 and 1.42 thresholds below are never zero.
        int medianArea = median(areas);

        List<WorldCircuitNetwork.Terminal> terminals = new ArrayList<>();
        List<WorldCircuitNetwork.RoomProfile> rules = new ArrayList<>();
        List<WorldCircuitNetwork.Component> components = new ArrayList<>();
        WorldCircuitNetwork.Terminal[] anchors = new WorldCircuitNetwork.Terminal[rooms.size()];
        int[] importanceByRoom = new int[rooms.size()];
        for (int roomIndex = 0; roomIndex < rooms.size(); roomIndex++) {
            WorldMapGenerator.RoomSpec room = rooms.get(roomIndex);
            Rectangle bounds = room.bounds();
            ChromaticNode node = nodesByRoom.get(roomIndex);
            int degree = connectionDegrees.getOrDefault(roomIndex, 0);
            int area = bounds.width * bounds.height;
            // Importance climbs 1 to 3. Example with median 100: area 110 reaches 108 and gives 2;
            // area 142 reaches 142 and gives 3. Degree 3 or any node gives 2; degree 4, a large
            // room or a major node gives 3.
            int importance = 1;
            if (degree >= 3 || area >= medianArea * 1.08 || node != null) {
                importance = 2;
            }
            if (room.large() || area >= medianArea * 1.42 || degree >= 4 || node != null && node.major) {
                importance = 3;
            }
            // Room seed depends on the map seed, index and tile origin, so moving a room changes
            // all its derived choices.
            long roomSeed = mix(seed, roomIndex, bounds.x, bounds.y, ROLE_SALT);
            WorldCircuitNetwork.RoomRole role = roleFor(roomIndex, room, degree, node, roomSeed);
            // Processing centers get one extra importance step, capped at 3.
            if (role == WorldCircuitNetwork.RoomRole.PROCESSING_CENTER && importance < 3) {
                importance++;
            }
            importanceByRoom[roomIndex] = importance;
            // Tile bounds scaled to pixels; e.g. tile rect (2,3,10,8) at scale 16 becomes
            // (32,48,160,128).
            Rectangle pixelBounds = new Rectangle(bounds.x * scale, bounds.y * scale,
                    bounds.width * scale, bounds.height * scale);
            // Anchor sits on the center tile of the room and is the only terminal built with the
            // last flag true; hubs and auxiliaries use false.
            WorldCircuitNetwork.Terminal anchor = new WorldCircuitNetwork.Terminal(
                    roomIndex, pixelBounds, center(bounds, scale), purposeFor(biome, mix(roomSeed, PURPOSE_SALT)),
                    importance, node, roomSeed, true);
            anchors[roomIndex] = anchor;
            terminals.add(anchor);
            // The profile keeps the same room seed, so installation seeds in `addRoomInstallation`
            // derive from it.
            rules.add(new WorldCircuitNetwork.RoomProfile(roomIndex, pixelBounds, role, importance, roomSeed));
        }

        List<WorldCircuitNetwork.Bus> buses = new ArrayList<>();
        int busIndex = 0;
        // Same skip rule as the degree pass, so only connections that found both rooms get a bus;
        // corridor buses take indices 0 to k-1 and local feeds continue from k.
        for (WorldMapGenerator.Connection connection : plan.connections()) {
            Integer fromIndex = roomIndexByBounds.get(connection.from());
            Integer toIndex = roomIndexByBounds.get(connection.to());
            if (fromIndex == null || toIndex == null) {
                continue;
            }
            // A corridor bus is as important as the more important of its two rooms.
            int importance = Math.max(importanceByRoom[fromIndex], importanceByRoom[toIndex]);
            // Subsurface buses start at the room process center, not at a local peripheral component.
            // Local feed wires fan out from that center once the room profile is known.
            long busSeed = mix(seed, busIndex, fromIndex, toIndex, connection.bendStyle().ordinal());
            buses.add(new WorldCircuitNetwork.Bus(busIndex++, corridorPath(connection, scale), importance,
                    fromIndex, toIndex, nodesByRoom.get(fromIndex), nodesByRoom.get(toIndex), busSeed));
        }

        // Installations run after all corridor buses and in room order, each returning the next
        // free bus index for the following room.
        for (WorldCircuitNetwork.RoomProfile rule : rules) {
            ChromaticNode room = nodesByRoom.get(rule.roomIndex());
            busIndex = addRoomInstallation(rule, anchors[rule.roomIndex()], room, biome, scale, terminals,
                    components, buses, busIndex);
        }

        return new WorldCircuitNetwork(biome, seed, terminals, rules, components, buses);
    }

    /**
     * Appends one room's equipment to the shared lists and returns the next unused bus index. Hubs
     * are placed first because terminals and components are spread round-robin over hub points,
     * where point 0 is the room's primary anchor.
     */
    private static int addRoomInstallation(WorldCircuitNetwork.RoomProfile rule,
                                           WorldCircuitNetwork.Terminal primary,
                                           ChromaticNode node,
                                           MapBiome biome,
                                           int scale,
                                           List<WorldCircuitNetwork.Terminal> terminals,
                                           List<WorldCircuitNetwork.Component> components,
                                           List<WorldCircuitNetwork.Bus> buses,
                                           int busIndex) {
        // Zero to two extra hubs depending on room size in tiles.
        int secondaryHubs = secondaryHubCount(rule, scale);
        List<WorldCircuitNetwork.Point> hubPoints = new ArrayList<>();
        hubPoints.add(primary.anchor());
        for (int hubIndex = 0; hubIndex < secondaryHubs; hubIndex++) {
            // The trailing tags 3, 1 and 2 separate hub, terminal and component seed streams, so
            // index i in one loop does not repeat the seed of index i in another.
            long hubSeed = mix(rule.seed(), INSTALLATION_SALT, hubIndex, 3L);
            WorldCircuitNetwork.Point point = secondaryHubPoint(rule, primary.anchor(), hubIndex,
                    secondaryHubs, scale, hubSeed);
            // Secondary hubs are importance-2 terminals with no node, bounded by the room's pixel
            // rectangle.
            terminals.add(new WorldCircuitNetwork.Terminal(rule.roomIndex(), rule.room(), point,
                    purposeFor(biome, hubSeed), 2, null, hubSeed, false));
            hubPoints.add(point);
            // Each hub is wired back to the primary anchor.
            buses.add(localFeed(busIndex++, rule.roomIndex(), point, primary.anchor(), node, hubSeed));
        }

        // Each secondary hub adds one more terminal and two more components on top of the
        // role-based counts.
        int terminalCount = auxiliaryTerminalCount(rule.role(), rule.importance(), node) + secondaryHubs;
        int componentCount = componentCount(rule.role(), rule.importance(), rule.seed()) + secondaryHubs * 2;
        for (int i = 0; i < terminalCount; i++) {
            long subSeed = mix(rule.seed(), INSTALLATION_SALT, i, 1L);
            // Round-robin over hubs. Example with 5 terminals and 2 hub points: sources 0,1,0,1,0;
            // ranks 0,0,1,1,2; siblings is ceil(5/2)=3.
            int source = i % hubPoints.size();
            int sourceRank = i / hubPoints.size();
            int siblings = (terminalCount + hubPoints.size() - 1) / hubPoints.size();
            WorldCircuitNetwork.Point point = installationPoint(rule, hubPoints.get(source), node, sourceRank,
                    siblings, scale, subSeed, source > 0);
            terminals.add(new WorldCircuitNetwork.Terminal(rule.roomIndex(), rule.room(), point,
                    purposeFor(biome, subSeed), 1, null, subSeed, false));
            buses.add(localFeed(busIndex++, rule.roomIndex(), point, hubPoints.get(source), node, subSeed));
        }
        for (int i = 0; i < componentCount; i++) {
            long subSeed = mix(rule.seed(), INSTALLATION_SALT, i, 2L);
            // Offsetting by terminalCount continues the rotation where terminals stopped; e.g. 5
            // terminals over 2 hub points puts component 0 on hub 1.
            int source = (terminalCount + i) % hubPoints.size();
            int sourceRank = i / hubPoints.size();
            int siblings = (componentCount + hubPoints.size() - 1) / hubPoints.size();
            WorldCircuitNetwork.Point point = installationPoint(rule, hubPoints.get(source), node, sourceRank,
                    siblings, scale, subSeed, source > 0);
            WorldCircuitNetwork.ComponentKind kind = componentKind(rule.role(), i, subSeed);
            int componentScale = componentScale(rule.role(), kind, rule.importance(), i);
            // XOR of the seed's high and low halves, then floorMod, gives a rotation in 0..3 even
            // when the folded value is negative.
            int rotation = Math.floorMod((int) (subSeed ^ (subSeed >>> 32)), 4);
            components.add(new WorldCircuitNetwork.Component(rule.roomIndex(), rule.room(), point, kind,
                    componentScale, rotation, node, subSeed));
            buses.add(localFeed(busIndex++, rule.roomIndex(), point, hubPoints.get(source), node, subSeed));
        }
        return busIndex;
    }

    /**
     * Converts pixel bounds back to tiles. Example: 24x24 tiles (shortest 24, area 576) gives 2
     * hubs; 15x18 (area 270) gives 1; a thin 10x45 room (area 450) gives 1 through the area-only
     * clause, since && binds tighter than ||.
     */
    private static int secondaryHubCount(WorldCircuitNetwork.RoomProfile rule, int scale) {
        Rectangle room = rule.room();
        double widthTiles = (double) room.width / scale;
        double heightTiles = (double) room.height / scale;
        double shortestSide = Math.min(widthTiles, heightTiles);
        double areaTiles = widthTiles * heightTiles;
        if (shortestSide >= 21.0 && areaTiles >= 560.0) {
            return 2;
        }
        if (shortestSide >= 14.0 && areaTiles >= 260.0 || areaTiles >= 420.0) {
            return 1;
        }
        return 0;
    }

    /**
     * Places hubs on an ellipse around the primary anchor. The start angle is the room seed in
     * degrees (0 to 359); hubs are spaced 2π/max(2,total) apart, so two hubs sit on opposite
     * sides. Each axis radius is the larger of four tiles and a fraction of that room side.
     */
    private static WorldCircuitNetwork.Point secondaryHubPoint(WorldCircuitNetwork.RoomProfile rule,
                                                               WorldCircuitNetwork.Point primary,
                                                               int index,
                                                               int total,
                                                               int scale,
                                                               long seed) {
        Rectangle room = rule.room();
        double inset = Math.max(32.0, scale * 1.5);
        double angle = Math.floorMod(rule.seed(), 360L) * Math.PI / 180.0 + Math.PI * 2.0 * index / Math.max(2, total);
        double spread = total > 1 ? 0.31 : 0.27;
        double x = primary.x() + Math.cos(angle) * Math.max(scale * 4.0, room.width * spread);
        double y = primary.y() + Math.sin(angle) * Math.max(scale * 4.0, room.height * spread);
        // Clamps the hub inside the room by an inset of at least 32 px, then snaps both
        // coordinates to a 4 px grid.
        x = Math.max(room.getMinX() + inset, Math.min(room.getMaxX() - inset, x));
        y = Math.max(room.getMinY() + inset, Math.min(room.getMaxY() - inset, y));
        return new WorldCircuitNetwork.Point(snap(x, 4), snap(y, 4));
    }

    /**
     * Builds a one- or two-segment wire from source to hub; seed bit 0 picks whether the corner
     * lies on the hub's column or on the hub's row. When source and hub share a row or column,
     * duplicate removal drops the corner.
     */
    private static WorldCircuitNetwork.Bus localFeed(int index, int roomIndex, WorldCircuitNetwork.Point source,
                                                     WorldCircuitNetwork.Point hub, ChromaticNode node,
                                                     long seed) {
        List<WorldCircuitNetwork.Point> path = new ArrayList<>();
        path.add(source);
        if ((seed & 1L) == 0L) {
            path.add(new WorldCircuitNetwork.Point(hub.x(), source.y()));
        } else {
            path.add(new WorldCircuitNetwork.Point(source.x(), hub.y()));
        }
        path.add(hub);
        return new WorldCircuitNetwork.Bus(index, removeDuplicatePoints(path), 1, roomIndex, roomIndex,
                node, null, seed);
    }

    /**
     * Offsets an item from its hub in a pattern chosen by the room role, then clamps it inside the
     * inset room and snaps it to 4 px. `index` is the item's rank among items on that hub and
     * `total` the sibling count.
     */
    private static WorldCircuitNetwork.Point installationPoint(WorldCircuitNetwork.RoomProfile rule,
                                                               WorldCircuitNetwork.Point anchor,
                                                               ChromaticNode node,
                                                               int index,
                                                               int total,
                                                               int scale,
                                                               long seed,
                                                               boolean localHub) {
        Rectangle room = rule.room();
        double inset = Math.max(24.0, scale * 1.15);
        double minX = room.getMinX() + inset;
        double maxX = room.getMaxX() - inset;
        double minY = room.getMinY() + inset;
        double maxY = room.getMaxY() - inset;
        // Spacing factor grows with the room's shortest side in tiles beyond 8: 0.88 + excess ×
        // 0.075, or × 0.035 for secondary hubs, held within [0.9, 2.45] or [0.9, 1.45]. Example:
        // shortest side 20 tiles gives 1.78, or 1.3 for a secondary hub.
        double size = Math.max(0.9, Math.min(localHub ? 1.45 : 2.45,
                0.88 + Math.max(0.0, Math.min(room.width, room.height) / (double) scale - 8.0)
                        * (localHub ? 0.035 : 0.075)));
        double x;
        double y;
        switch (rule.role()) {
            case PROCESSING_CENTER -> {
                // Wing comes from each item's own seed, so items in one room scatter over four
                // wings: 0 pushes toward +x, 1 toward +y, 2 toward -x, 3 toward -y, with a
                // two-column grid laid across the push axis.
                int wing = Math.floorMod((int) seed, 4);
                int columns = 2;
                int rows = Math.max(1, (total + columns - 1) / columns);
                double dx = Math.min(scale * 0.92 * size, Math.max(18.0, (maxX - minX) / 5.0));
                double dy = Math.min(scale * 0.82 * size, Math.max(16.0, (maxY - minY) / Math.max(3.0, rows + 1.0)));
                // Grid offsets are centered on zero; with total 5 there are 3 rows, and index 4
                // gets col -0.5 and row 1.
                double col = ((double) (index % columns)) - (columns - 1) / 2.0;
                double row = ((double) (index / columns)) - (rows - 1) / 2.0;
                double reach = Math.min(room.width * 0.27, scale * 3.1 * size);
                double reachY = Math.min(room.height * 0.27, scale * 3.1 * size);
                x = anchor.x() + (wing == 0 ? reach : wing == 2 ? -reach : row * dy) + (wing % 2 == 0 ? col * dx : 0.0);
                y = anchor.y() + (wing == 1 ? reachY : wing == 3 ? -reachY : row * dy) + (wing % 2 == 1 ? col * dx : 0.0);
            }
            case ENERGY_STORAGE -> {
                // Near-square grid with at least two columns; e.g. total 6 gives 3 columns and 2
                // rows, and dx is capped at 58% of room width divided by 2.
                int columns = Math.max(2, (int) Math.ceil(Math.sqrt(Math.max(1, total))));
                int rows = Math.max(1, (total + columns - 1) / columns);
                double dx = Math.min(scale * 1.18 * size, room.width * 0.58 / Math.max(1, columns - 1));
                double dy = Math.min(scale * 1.08 * size, room.height * 0.54 / Math.max(1, rows - 1));
                x = anchor.x() + (((double) (index % columns)) - (columns - 1) / 2.0) * dx;
                y = anchor.y() + (((double) (index / columns)) - (rows - 1) / 2.0) * dy;
            }
            case SIGNAL_ROUTER -> {
                // Ring evenly spaced from the room-seed angle, radius capped at 29% of the shorter
                // room side.
                double angle = Math.floorMod(rule.seed(), 360L) * Math.PI / 180.0
                        + Math.PI * 2.0 * index / Math.max(1, total);
                double radius = Math.min(Math.min(room.width, room.height) * 0.29, scale * 3.3 * size);
                x = anchor.x() + Math.cos(angle) * radius;
                y = anchor.y() + Math.sin(angle) * radius;
            }
            case CHROMATIC_CONTAINMENT -> {
                // Containment rings center on the node's position when the item hangs off the
                // primary anchor and a node exists; otherwise on the hub.
                double originX = localHub || node == null ? anchor.x() : node.x;
                double originY = localHub || node == null ? anchor.y() : node.y;
                double angle = Math.floorMod(rule.seed(), 360L) * Math.PI / 180.0
                        + Math.PI * 2.0 * index / Math.max(1, total);
                double radius = Math.min(Math.min(room.width, room.height) * 0.24, scale * 2.6 * size);
                x = originX + Math.cos(angle) * radius;
                y = originY + Math.sin(angle) * radius;
            }
            case TRANSIT_JUNCTION -> {
                // Bits 0 and 1 of the rank pick one of four diagonal corners, so rank 4 lands
                // where rank 0 did.
                double sideX = (index & 1) == 0 ? -1.0 : 1.0;
                double sideY = (index & 2) == 0 ? -1.0 : 1.0;
                x = anchor.x() + sideX * Math.min(room.width * 0.25, scale * 3.4 * size);
                y = anchor.y() + sideY * Math.min(room.height * 0.22, scale * 3.0 * size);
            }
            default -> throw new IllegalStateException("Unhandled room role " + rule.role());
        }
        // Final clamp uses the smaller inset of at least 24 px, then snaps to the 4 px grid.
        x = Math.max(minX, Math.min(maxX, x));
        y = Math.max(minY, Math.min(maxY, y));
        return new WorldCircuitNetwork.Point(snap(x, 4), snap(y, 4));
    }

    /**
     * Rounds to the nearest multiple of step; e.g. 37.9 with step 4 gives 9.475, rounded to 9, so
     * 36.
     */
    private static double snap(double value, double step) {
        return Math.round(value / step) * step;
    }

    /**
     * Example: a processing center at importance 3 gets 5 auxiliary terminals; a transit junction
     * gets one only at importance 3.
     */
    private static int auxiliaryTerminalCount(WorldCircuitNetwork.RoomRole role, int importance, ChromaticNode node) {
        return switch (role) {
            case PROCESSING_CENTER -> 2 + importance;
            case ENERGY_STORAGE -> 1;
            case SIGNAL_ROUTER -> 1 + importance;
            case CHROMATIC_CONTAINMENT -> 1 + (node != null && node.major ? 1 : 0);
            case TRANSIT_JUNCTION -> importance >= 3 ? 1 : 0;
        };
    }

    private static int componentCount(WorldCircuitNetwork.RoomRole role, int importance, long seed) {
        return switch (role) {
            case PROCESSING_CENTER -> 1 + importance;
            case ENERGY_STORAGE -> 3 + importance;
            case SIGNAL_ROUTER -> 2 + importance;
            case CHROMATIC_CONTAINMENT -> 2 + importance;
            // A transit junction gets one component at importance 2 or more, or when its seed is
            // divisible by 3; otherwise none.
            case TRANSIT_JUNCTION -> importance >= 2 || Math.floorMod(seed, 3L) == 0L ? 1 : 0;
        };
    }

    /**
     * Picks from a per-role cycle; the index is offset by the component's own seed, so consecutive
     * components do not simply walk the cycle in order.
     */
    private static WorldCircuitNetwork.ComponentKind componentKind(WorldCircuitNetwork.RoomRole role, int index, long seed) {
        WorldCircuitNetwork.ComponentKind[] pattern = switch (role) {
            case PROCESSING_CENTER -> new WorldCircuitNetwork.ComponentKind[] {
                    WorldCircuitNetwork.ComponentKind.DIODE,
                    WorldCircuitNetwork.ComponentKind.CAPACITOR,
                    WorldCircuitNetwork.ComponentKind.DIODE
            };
            case ENERGY_STORAGE -> new WorldCircuitNetwork.ComponentKind[] {
                    WorldCircuitNetwork.ComponentKind.CAPACITOR,
                    WorldCircuitNetwork.ComponentKind.ENERGY_TANK,
                    WorldCircuitNetwork.ComponentKind.CAPACITOR,
                    WorldCircuitNetwork.ComponentKind.COLOR_CACHE
            };
            case SIGNAL_ROUTER -> new WorldCircuitNetwork.ComponentKind[] {
                    WorldCircuitNetwork.ComponentKind.DIODE,
                    WorldCircuitNetwork.ComponentKind.DIODE,
                    WorldCircuitNetwork.ComponentKind.CAPACITOR
            };
            case CHROMATIC_CONTAINMENT -> new WorldCircuitNetwork.ComponentKind[] {
                    WorldCircuitNetwork.ComponentKind.COLOR_CACHE,
                    WorldCircuitNetwork.ComponentKind.CAPACITOR,
                    WorldCircuitNetwork.ComponentKind.ENERGY_TANK,
                    WorldCircuitNetwork.ComponentKind.DIODE
            };
            case TRANSIT_JUNCTION -> new WorldCircuitNetwork.ComponentKind[] {
                    WorldCircuitNetwork.ComponentKind.DIODE,
                    WorldCircuitNetwork.ComponentKind.CAPACITOR
            };
        };
        return pattern[Math.floorMod((int) (seed + index), pattern.length)];
    }

    /**
     * Energy tanks scale 1 + importance/2, plus 1 on odd indices, capped at 3 (importance 3 and
     * index 1 give 3). Color caches use 1 + importance/2. Other kinds use 2 only at indices 0, 3,
     * 6 and so on in energy-storage rooms, else 1.
     */
    private static int componentScale(WorldCircuitNetwork.RoomRole role, WorldCircuitNetwork.ComponentKind kind,
                                      int importance, int index) {
        if (kind == WorldCircuitNetwork.ComponentKind.ENERGY_TANK) {
            return Math.min(3, 1 + importance / 2 + index % 2);
        }
        if (kind == WorldCircuitNetwork.ComponentKind.COLOR_CACHE) {
            return Math.min(3, 1 + importance / 2);
        }
        return role == WorldCircuitNetwork.RoomRole.ENERGY_STORAGE && index % 3 == 0 ? 2 : 1;
    }

    /**
     * First match wins: a room with a node becomes containment if the node is major or the seed is
     * divisible by 5; then degree 4+ gives processing, degree 3 gives router, and large rooms
     * split on seed bit 0. Remaining rooms take an entry from a four-role table indexed by room
     * index plus the folded seed.
     */
    private static WorldCircuitNetwork.RoomRole roleFor(int roomIndex, WorldMapGenerator.RoomSpec room, int degree,
                                                        ChromaticNode node, long roomSeed) {
        if (node != null && (node.major || Math.floorMod(roomSeed, 5L) == 0L)) {
            return WorldCircuitNetwork.RoomRole.CHROMATIC_CONTAINMENT;
        }
        if (degree >= 4) {
            return WorldCircuitNetwork.RoomRole.PROCESSING_CENTER;
        }
        if (degree >= 3) {
            return WorldCircuitNetwork.RoomRole.SIGNAL_ROUTER;
        }
        if (room.large()) {
            return (roomSeed & 1L) == 0L
                    ? WorldCircuitNetwork.RoomRole.ENERGY_STORAGE
                    : WorldCircuitNetwork.RoomRole.PROCESSING_CENTER;
        }
        WorldCircuitNetwork.RoomRole[] stable = {
                WorldCircuitNetwork.RoomRole.TRANSIT_JUNCTION,
                WorldCircuitNetwork.RoomRole.ENERGY_STORAGE,
                WorldCircuitNetwork.RoomRole.PROCESSING_CENTER,
                WorldCircuitNetwork.RoomRole.SIGNAL_ROUTER
        };
        return stable[Math.floorMod(roomIndex + Math.floorMod((int) (roomSeed ^ (roomSeed >>> 32)), stable.length),
                stable.length)];
    }

    /**
     * Builds an axis-aligned path between the center tiles of both rooms. Midpoint styles bend on
     * the integer average of the two center tiles, so the middle leg lies on a tile center; e.g.
     * center columns 3 and 8 give column 5 at x = 5.5 × scale.
     */
    static List<WorldCircuitNetwork.Point> corridorPath(WorldMapGenerator.Connection connection, int scale) {
        WorldCircuitNetwork.Point start = center(connection.from(), scale);
        WorldCircuitNetwork.Point end = center(connection.to(), scale);
        List<WorldCircuitNetwork.Point> path = new ArrayList<>();
        path.add(start);
        switch (connection.bendStyle()) {
            case HORIZONTAL_FIRST -> path.add(new WorldCircuitNetwork.Point(end.x(), start.y()));
            case VERTICAL_FIRST -> path.add(new WorldCircuitNetwork.Point(start.x(), end.y()));
            case HORIZONTAL_MIDPOINT -> {
                int midCol = (WorldMapGenerator.roomCenterCol(connection.from())
                        + WorldMapGenerator.roomCenterCol(connection.to())) / 2;
                double midX = tileCenter(midCol, scale);
                path.add(new WorldCircuitNetwork.Point(midX, start.y()));
                path.add(new WorldCircuitNetwork.Point(midX, end.y()));
            }
            case VERTICAL_MIDPOINT -> {
                int midRow = (WorldMapGenerator.roomCenterRow(connection.from())
                        + WorldMapGenerator.roomCenterRow(connection.to())) / 2;
                double midY = tileCenter(midRow, scale);
                path.add(new WorldCircuitNetwork.Point(start.x(), midY));
                path.add(new WorldCircuitNetwork.Point(end.x(), midY));
            }
        }
        path.add(end);
        return removeDuplicatePoints(path);
    }

    /**
     * Drops a point only when it lies within 0.01 px of the point just kept, on both axes; repeats
     * that are not adjacent stay, and the first point is always kept.
     */
    private static List<WorldCircuitNetwork.Point> removeDuplicatePoints(List<WorldCircuitNetwork.Point> raw) {
        List<WorldCircuitNetwork.Point> out = new ArrayList<>();
        for (WorldCircuitNetwork.Point point : raw) {
            if (!out.isEmpty()) {
                WorldCircuitNetwork.Point previous = out.get(out.size() - 1);
                if (Math.abs(previous.x() - point.x()) < 0.01 && Math.abs(previous.y() - point.y()) < 0.01) {
                    continue;
                }
            }
            out.add(point);
        }
        return out;
    }

    /**
     * Pixel position of the middle of a room's center tile, as reported by `WorldMapGenerator`.
     */
    private static WorldCircuitNetwork.Point center(Rectangle roomBounds, int scale) {
        return new WorldCircuitNetwork.Point(
                tileCenter(WorldMapGenerator.roomCenterCol(roomBounds), scale),
                tileCenter(WorldMapGenerator.roomCenterRow(roomBounds), scale));
    }

    /**
     * Middle of a tile in pixels; e.g. tile 5 at scale 16 gives 88.
     */
    private static double tileCenter(int tile, int scale) {
        return (tile + 0.5) * scale;
    }

    /**
     * Uses the upper middle element for even counts; e.g. areas {30,4,12,9} sort to {4,9,12,30}
     * and index 2 gives 12. Empty input or a zero median yields 1.
     */
    private static int median(int[] values) {
        int[] sorted = values.clone();
        Arrays.sort(sorted);
        return sorted.length == 0 ? 1 : Math.max(1, sorted[sorted.length / 2]);
    }

    private static WorldCircuitNetwork.Purpose purposeFor(MapBiome biome, long seed) {
        // A null biome uses the same pool as PRISM_GALLERY.
        WorldCircuitNetwork.Purpose[] pool = switch (biome == null ? MapBiome.PRISM_GALLERY : biome) {
            case PRISM_GALLERY, ECHO_NEXUS -> new WorldCircuitNetwork.Purpose[] {
                    WorldCircuitNetwork.Purpose.OPTICAL_RELAY,
                    WorldCircuitNetwork.Purpose.DIODE_BANK,
                    WorldCircuitNetwork.Purpose.REFRACTION_GATE,
                    WorldCircuitNetwork.Purpose.SPECTRAL_APERTURE
            };
            case VERDANT_MOSAIC -> new WorldCircuitNetwork.Purpose[] {
                    WorldCircuitNetwork.Purpose.CAPILLARY_SWITCH,
                    WorldCircuitNetwork.Purpose.MEMBRANE_REGULATOR,
                    WorldCircuitNetwork.Purpose.GROWTH_LATCH
            };
            case ASHEN_VECTOR -> new WorldCircuitNetwork.Purpose[] {
                    WorldCircuitNetwork.Purpose.VECTOR_DRIVE,
                    WorldCircuitNetwork.Purpose.SHEAR_JUNCTION,
                    WorldCircuitNetwork.Purpose.EXHAUST_GATE
            };
            case GILDED_FRACTAL -> new WorldCircuitNetwork.Purpose[] {
                    WorldCircuitNetwork.Purpose.RESONANCE_CLOCK,
                    WorldCircuitNetwork.Purpose.PHASE_DIVIDER,
                    WorldCircuitNetwork.Purpose.RECURSION_COIL
            };
            case VIOLET_DEPTHS -> new WorldCircuitNetwork.Purpose[] {
                    WorldCircuitNetwork.Purpose.MEMORY_WELL,
                    WorldCircuitNetwork.Purpose.NULL_LATCH,
                    WorldCircuitNetwork.Purpose.RECURSION_COIL
            };
        };
        // floorMod keeps the index non-negative for negative seeds.
        return pool[Math.floorMod(seed, pool.length)];
    }

    /**
     * Folds each value into the running hash with shifts of the current state, so the result
     * depends on argument order as well as values.
     */
    private static long mix(long seed, long... values) {
        long h = seed ^ 0x9E3779B97F4A7C15L;
        for (long value : values) {
            h ^= value + 0x9E3779B97F4A7C15L + (h << 6) + (h >>> 2);
        }
        return h;
    }
}
