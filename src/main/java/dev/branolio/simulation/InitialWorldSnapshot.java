/*
 * Immutable value holding a generated world's identity, seeds, tile grid and lists of structural
 * records. The two shorter constructors chain to the full one, supplying empty lists for absent
 * record kinds and "none" as the biome influence id. The full constructor checks identity,
 * dimensions and ids, requires both tile arrays to hold exactly columns * rows entries, and copies
 * arrays and lists with per-kind size caps. Array getters hand out fresh copies, while list
 * getters return the unmodifiable lists made at construction.
 */
package dev.branolio.simulation;

import java.util.Arrays;
import java.util.List;

/** Immutable seed plus forced structural facts of a generated world. */
public final class InitialWorldSnapshot {
    private final long sessionId;
    private final long runSeed;
    private final long mapSeed;
    private final int depth;
    private final String biomeId;
    private final String biomeInfluenceId;
    private final int columns;
    private final int rows;
    private final int tileSize;
    /**
     * Exactly columns * rows entries, like tileVariants.
     */
    private final boolean[] blockedTiles;
    private final int[] tileVariants;
    /**
     * At most 512 rooms.
     */
    private final List<Room> rooms;
    /**
     * Between 1 and 4 spawns.
     */
    private final List<PlayerSpawn> playerSpawns;
    private final List<CircuitTerminal> circuitTerminals;
    private final List<CircuitRoomProfile> circuitRoomProfiles;
    private final List<CircuitComponent> circuitComponents;
    private final List<CircuitBus> circuitBuses;
    private final List<CorridorDressing> corridorDressings;
    private final List<SubstrateResidue> substrateResidues;

    /**
     * Only the size is checked: width and height must be at least 1, while x and y may take any
     * value.
     */
    public record Room(int x, int y, int width, int height) {
        public Room {
            if (width < 1 || height < 1) {
                throw new IllegalArgumentException("room dimensions must be positive");
            }
        }
    }

    /**
     * Rejects a missing player id and NaN or infinite coordinates.
     */
    public record PlayerSpawn(PlayerId playerId, double x, double y) {
        public PlayerSpawn {
            if (playerId == null || !Double.isFinite(x) || !Double.isFinite(y)) {
                throw new IllegalArgumentException("valid player spawn is required");
            }
        }
    }

    /**
     * No checks are applied: roomIndex and nodeIndex are not tested against the snapshot's rooms.
     */
    public record CircuitTerminal(
            int roomIndex,
            double x,
            double y,
            String purpose,
            int importance,
            int nodeIndex,
            long seed,
            boolean primary
    ) {}

    public record CircuitRoomProfile(
            int roomIndex,
            String role,
            int importance,
            long seed
    ) {}

    public record CircuitComponent(
            int roomIndex,
            double x,
            double y,
            String kind,
            int scale,
            int orientation,
            int nodeIndex,
            long seed
    ) {}

    public record CircuitPoint(double x, double y) {}

    public record CircuitBus(
            int id,
            List<CircuitPoint> points,
            int lanes,
            int fromRoomIndex,
            int toRoomIndex,
            int fromNodeIndex,
            int toNodeIndex,
            long seed
    ) {
        public CircuitBus {
            // A null point list becomes empty, and the list is copied before the cap of 256 points
            // is applied.
            points = points == null ? List.of() : List.copyOf(points);
            if (points.size() > 256) {
                throw new IllegalArgumentException("too many circuit points");
            }
        }
    }

    public record CorridorDressing(
            double x,
            double y,
            int size,
            String kind,
            String substrate,
            String motif,
            String infection,
            int orientation,
            int variant,
            long seed
    ) {}

    public record SubstrateResidue(
            double x,
            double y,
            int size,
            int roomIndex,
            String family,
            String kind,
            int variant,
            long seed,
            int colorArgb
    ) {}

    /**
     * Creates a world with no circuit, dressing or residue records and the biome influence id
     * "none".
     */
    public InitialWorldSnapshot(
            long sessionId,
            long runSeed,
            long mapSeed,
            int depth,
            String biomeId,
            int columns,
            int rows,
            int tileSize,
            boolean[] blockedTiles,
            int[] tileVariants,
            List<Room> rooms,
            List<PlayerSpawn> playerSpawns
    ) {
        this(
                sessionId,
                runSeed,
                mapSeed,
                depth,
                biomeId,
                columns,
                rows,
                tileSize,
                blockedTiles,
                tileVariants,
                rooms,
                playerSpawns,
                List.of(),
                List.of(),
                List.of(),
                List.of(),
                List.of(),
                List.of(),
                "none"
        );
    }

    /**
     * Same as the full constructor with the biome influence id fixed to "none".
     */
    public InitialWorldSnapshot(
            long sessionId,
            long runSeed,
            long mapSeed,
            int depth,
            String biomeId,
            int columns,
            int rows,
            int tileSize,
            boolean[] blockedTiles,
            int[] tileVariants,
            List<Room> rooms,
            List<PlayerSpawn> playerSpawns,
            List<CircuitTerminal> circuitTerminals,
            List<CircuitRoomProfile> circuitRoomProfiles,
            List<CircuitComponent> circuitComponents,
            List<CircuitBus> circuitBuses,
            List<CorridorDressing> corridorDressings,
            List<SubstrateResidue> substrateResidues
    ) {
        this(
                sessionId,
                runSeed,
                mapSeed,
                depth,
                biomeId,
                columns,
                rows,
                tileSize,
                blockedTiles,
                tileVariants,
                rooms,
                playerSpawns,
                circuitTerminals,
                circuitRoomProfiles,
                circuitComponents,
                circuitBuses,
                corridorDressings,
                substrateResidues,
                "none"
        );
    }

    public InitialWorldSnapshot(
            long sessionId,
            long runSeed,
            long mapSeed,
            int depth,
            String biomeId,
            int columns,
            int rows,
            int tileSize,
            boolean[] blockedTiles,
            int[] tileVariants,
            List<Room> rooms,
            List<PlayerSpawn> playerSpawns,
            List<CircuitTerminal> circuitTerminals,
            List<CircuitRoomProfile> circuitRoomProfiles,
            List<CircuitComponent> circuitComponents,
            List<CircuitBus> circuitBuses,
            List<CorridorDressing> corridorDressings,
            List<SubstrateResidue> substrateResidues,
            String biomeInfluenceId
    ) {
        // The session id must be positive, and depth, columns, rows and tileSize must each be at
        // least 1.
        if (sessionId <= 0L || depth < 1 || columns < 1 || rows < 1 || tileSize < 1) {
            throw new IllegalArgumentException("invalid world identity or dimensions");
        }
        // Both ids must be non-blank and at most 64 characters long.
        if (biomeId == null || biomeId.isBlank() || biomeId.length() > 64) {
            throw new IllegalArgumentException("biome id is required");
        }
        if (biomeInfluenceId == null || biomeInfluenceId.isBlank() || biomeInfluenceId.length() > 64) {
            throw new IllegalArgumentException("biome influence id is required");
        }
        // multiplyExact throws ArithmeticException rather than wrapping; for example 50_000 x
        // 50_000 exceeds the int range. With 40 columns and 30 rows, both arrays must hold 1_200
        // entries.
        int tileCount = Math.multiplyExact(columns, rows);
        if (blockedTiles == null || tileVariants == null
                || blockedTiles.length != tileCount || tileVariants.length != tileCount) {
            throw new IllegalArgumentException("world tile arrays must match dimensions");
        }
        this.sessionId = sessionId;
        this.runSeed = runSeed;
        this.mapSeed = mapSeed;
        this.depth = depth;
        this.biomeId = biomeId;
        this.biomeInfluenceId = biomeInfluenceId;
        this.columns = columns;
        this.rows = rows;
        this.tileSize = tileSize;
        // Copies are stored so later changes to the caller's arrays cannot alter the snapshot.
        this.blockedTiles = Arrays.copyOf(blockedTiles, blockedTiles.length);
        this.tileVariants = Arrays.copyOf(tileVariants, tileVariants.length);
        // Null lists become empty, and List.copyOf rejects null elements.
        this.rooms = rooms == null ? List.of() : List.copyOf(rooms);
        this.playerSpawns = playerSpawns == null ? List.of() : List.copyOf(playerSpawns);
        // Checked after copying, so a null spawn list fails here as an empty one.
        if (this.rooms.size() > 512 || this.playerSpawns.isEmpty() || this.playerSpawns.size() > 4) {
            throw new IllegalArgumentException("invalid room or spawn count");
        }
        // Each record kind has its own cap, from 512 room profiles up to 8_192 dressings and
        // residues.
        this.circuitTerminals = boundedCopy(circuitTerminals, 2_048, "circuit terminal");
        this.circuitRoomProfiles = boundedCopy(circuitRoomProfiles, 512, "circuit room profile");
        this.circuitComponents = boundedCopy(circuitComponents, 4_096, "circuit component");
        this.circuitBuses = boundedCopy(circuitBuses, 4_096, "circuit bus");
        this.corridorDressings = boundedCopy(corridorDressings, 8_192, "corridor dressing");
        this.substrateResidues = boundedCopy(substrateResidues, 8_192, "substrate residue");
    }

    public long sessionId() { return sessionId; }
    public long runSeed() { return runSeed; }
    public long mapSeed() { return mapSeed; }
    public int depth() { return depth; }
    public String biomeId() { return biomeId; }
    public String biomeInfluenceId() { return biomeInfluenceId; }
    public int columns() { return columns; }
    public int rows() { return rows; }
    public int tileSize() { return tileSize; }
    /**
     * Each call allocates a new copy, so callers may change the result without affecting the
     * snapshot.
     */
    public boolean[] blockedTiles() { return Arrays.copyOf(blockedTiles, blockedTiles.length); }
    public int[] tileVariants() { return Arrays.copyOf(tileVariants, tileVariants.length); }
    /**
     * Returned directly because the stored lists are already unmodifiable.
     */
    public List<Room> rooms() { return rooms; }
    public List<PlayerSpawn> playerSpawns() { return playerSpawns; }
    public List<CircuitTerminal> circuitTerminals() { return circuitTerminals; }
    public List<CircuitRoomProfile> circuitRoomProfiles() { return circuitRoomProfiles; }
    public List<CircuitComponent> circuitComponents() { return circuitComponents; }
    public List<CircuitBus> circuitBuses() { return circuitBuses; }
    public List<CorridorDressing> corridorDressings() { return corridorDressings; }
    public List<SubstrateResidue> substrateResidues() { return substrateResidues; }

    /**
     * Null becomes an empty list, and the list is copied before its size is checked. The label
     * goes into the message, for example "too many circuit bus records".
     */
    private static <T> List<T> boundedCopy(List<T> values, int maximum, String label) {
        List<T> copied = values == null ? List.of() : List.copyOf(values);
        if (copied.size() > maximum) {
            throw new IllegalArgumentException("too many " + label + " records");
        }
        return copied;
    }
}
