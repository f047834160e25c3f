/*
 * Holds the finished circuit layout for one generated map: terminals, room profiles, components
 * and buses, all fixed at construction. The nested records and enums are plain data; Bus is the
 * only type that computes anything, working out its padded bounds and path length once from its
 * points. The network constructor copies every list and replaces a null biome, so readers can
 * share the accessors' lists freely. A room index ties terminals, profiles, components and buses
 * to the same room, and the activity service relies on this to mark rooms unsettled.
 */
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * Deterministic physical-circuit blueprint for a generated map: service rooms, in-world
 * components, terminals and the bus geometry connecting them.
 */
final class WorldCircuitNetwork {

    enum RoomRole {
        TRANSIT_JUNCTION,
        ENERGY_STORAGE,
        PROCESSING_CENTER,
        SIGNAL_ROUTER,
        CHROMATIC_CONTAINMENT
    }

    enum ComponentKind {
        DIODE,
        CAPACITOR,
        ENERGY_TANK,
        COLOR_CACHE
    }

    enum Purpose {
        OPTICAL_RELAY,
        DIODE_BANK,
        REFRACTION_GATE,
        SPECTRAL_APERTURE,
        CAPILLARY_SWITCH,
        MEMBRANE_REGULATOR,
        GROWTH_LATCH,
        VECTOR_DRIVE,
        SHEAR_JUNCTION,
        EXHAUST_GATE,
        RESONANCE_CLOCK,
        PHASE_DIVIDER,
        RECURSION_COIL,
        MEMORY_WELL,
        NULL_LATCH
    }

    /**
     * World-space position; Bus sums its lengths and bounds from these coordinates directly.
     */
    record Point(double x, double y) {}

    /** Immutable terminal metadata; the short constructor marks the terminal as primary. */
    record Terminal(int roomIndex,
                    Rectangle room,
                    Point anchor,
                    Purpose purpose,
                    int importance,
                    ChromaticNode node,
                    long seed,
                    boolean primary) {
        Terminal(int roomIndex,
                 Rectangle room,
                 Point anchor,
                 Purpose purpose,
                 int importance,
                 ChromaticNode node,
                 long seed) {
            this(roomIndex, room, anchor, purpose, importance, node, seed, true);
        }
    }

    record RoomProfile(int roomIndex, Rectangle room, RoomRole role, int importance, long seed) {}

    record Component(int roomIndex,
                     Rectangle room,
                     Point anchor,
                     ComponentKind kind,
                     int scale,
                     int orientation,
                     ChromaticNode node,
                     long seed) {}

    /**
     * Polyline between two rooms (or within one) with a fixed lane count, plus its precomputed
     * bounds and travel length.
     */
    static final class Bus {
        private final int id;
        private final List<Point> points;
        private final int lanes;
        private final int fromRoomIndex;
        private final int toRoomIndex;
        private final ChromaticNode fromNode;
        private final ChromaticNode toNode;
        private final long seed;
        private final Rectangle2D.Double bounds;
        private final double length;

        Bus(int id,
            List<Point> points,
            int lanes,
            int fromRoomIndex,
            int toRoomIndex,
            ChromaticNode fromNode,
            ChromaticNode toNode,
            long seed) {
            this.id = id;
            // List.copyOf makes the stored path unmodifiable and throws if the list or any point
            // is null.
            this.points = List.copyOf(points);
            // Lane counts outside 1..3 are clamped, so 0 becomes 1 and 5 becomes 3.
            this.lanes = Math.max(1, Math.min(3, lanes));
            this.fromRoomIndex = fromRoomIndex;
            this.toRoomIndex = toRoomIndex;
            this.fromNode = fromNode;
            this.toNode = toNode;
            this.seed = seed;

            double minX = Double.POSITIVE_INFINITY;
            double minY = Double.POSITIVE_INFINITY;
            double maxX = Double.NEGATIVE_INFINITY;
            double maxY = Double.NEGATIVE_INFINITY;
            // Length is the sum of straight segment lengths. For points (0,0) and (30,40) it is
            // 50, and a single point gives 0.
            double travel = 0.0;
            for (int i = 0; i < this.points.size(); i++) {
                Point point = this.points.get(i);
                minX = Math.min(minX, point.x());
                minY = Math.min(minY, point.y());
                maxX = Math.max(maxX, point.x());
                maxY = Math.max(maxY, point.y());
                if (i > 0) {
                    Point previous = this.points.get(i - 1);
                    travel += Math.hypot(point.x() - previous.x(), point.y() - previous.y());
                }
            }
            // With no points the min/max values would still be infinite, so the box is pinned to
            // the origin instead, giving (-20,-20) with size 40x40.
            if (this.points.isEmpty()) {
                minX = minY = maxX = maxY = 0.0;
            }
            // The box is padded by 20 on every side, with width and height at least 1. Points
            // (0,0) and (30,40) give x=-20, y=-20, width 70, height 80.
            this.bounds = new Rectangle2D.Double(minX - 20.0,
                    minY - 20.0,
                    Math.max(1.0, maxX - minX + 40.0),
                    Math.max(1.0, maxY - minY + 40.0));
            this.length = travel;
        }

        int id() { return id; }
        List<Point> points() { return points; }
        int lanes() { return lanes; }
        int fromRoomIndex() { return fromRoomIndex; }
        int toRoomIndex() { return toRoomIndex; }
        ChromaticNode fromNode() { return fromNode; }
        ChromaticNode toNode() { return toNode; }
        long seed() { return seed; }
        Rectangle2D.Double bounds() { return bounds; }
        double length() { return length; }
        /**
         * True when the bus starts and ends in the same room.
         */
        boolean local() { return fromRoomIndex == toRoomIndex; }
    }

    /**
     * Shared instance with no content, returned by empty(); its lists are the immutable List.of()
     * values.
     */
    private static final WorldCircuitNetwork EMPTY = new WorldCircuitNetwork(
            MapBiome.PRISM_GALLERY, 0L, List.of(), List.of(), List.of(), List.of());

    private final MapBiome biome;
    private final long seed;
    private final List<Terminal> terminals;
    private final List<RoomProfile> roomProfiles;
    private final List<Component> components;
    private final List<Bus> buses;

    /**
     * Creates a network that has only terminals and buses, with no room profiles or components.
     */
    WorldCircuitNetwork(MapBiome biome, long seed, List<Terminal> terminals, List<Bus> buses) {
        this(biome, seed, terminals, List.of(), List.of(), buses);
    }

    WorldCircuitNetwork(MapBiome biome,
                        long seed,
                        List<Terminal> terminals,
                        List<RoomProfile> roomProfiles,
                        List<Component> components,
                        List<Bus> buses) {
        // A null biome falls back to PRISM_GALLERY, the same default used by the empty network.
        this.biome = biome == null ? MapBiome.PRISM_GALLERY : biome;
        this.seed = seed;
        // The copies are unmodifiable, and List.copyOf throws on a null list or a null element.
        this.terminals = List.copyOf(terminals);
        this.roomProfiles = List.copyOf(roomProfiles);
        this.components = List.copyOf(components);
        this.buses = List.copyOf(buses);
    }

    static WorldCircuitNetwork empty() { return EMPTY; }
    MapBiome biome() { return biome; }
    long seed() { return seed; }
    List<Terminal> terminals() { return terminals; }
    List<RoomProfile> roomProfiles() { return roomProfiles; }
    List<Component> components() { return components; }
    List<Bus> buses() { return buses; }
    /**
     * Room profiles are not checked, so a network holding only profiles still reports empty.
     */
    boolean isEmpty() { return terminals.isEmpty() && components.isEmpty() && buses.isEmpty(); }
}
