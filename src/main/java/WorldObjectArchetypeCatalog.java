/*
 * Builds, once at class load, a registry of world-object archetypes, each tied to exactly one map
 * biome or one floor substrate, and indexes every entry by id, by biome and by substrate. The
 * static block calls the biome and substrate helpers, which derive localization keys and hand each
 * record to register, which throws on any repeat in any index. Lookups by biome or substrate fall
 * back to PRISM_GALLERY or INERT when given null. select uses a deterministic hash of room seed
 * and source position to choose between the biome's and the substrate's archetype. entries hands
 * out an unmodifiable snapshot.
 */
import java.awt.Color;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

final class WorldObjectArchetypeCatalog {

    enum Behavior {
        CHROMATIC_PULSE,
        PAYLOAD_HOST,
        VECTOR_DRIVE,
        RECURSIVE_GUARD,
        ECHO_PULSE,
        SUPPORT_RELAY,
        BRACE,
        RESERVOIR,
        TENDRIL,
        DEFLECTOR,
        CLEANSER
    }

    record Archetype(
            String id,
            String nameKey,
            String descriptionKey,
            MapBiome biome,
            WorldFloorSubstrate.Property substrate,
            String primitive,
            Behavior behavior,
            Color accent,
            int awakenedDuration,
            double moveSpeed,
            int pulseInterval,
            int pulseRadius,
            WorldFloorSubstrate.SurfaceKind emittedSurface) {

        /**
         * Validates, then clamps to floors. The equality test throws both when biome and substrate
         * are both null and when both are set. Low values are raised: a duration of 100 becomes
         * 120, an interval of 5 becomes 12, a radius of 10 becomes 24, and a negative speed
         * becomes 0.0; every entry registered below already sits above these floors.
         */
        Archetype {
            if (id == null || id.isBlank()) {
                throw new IllegalArgumentException("World-object id is required");
            }
            if ((biome == null) == (substrate == null)) {
                throw new IllegalArgumentException("World objects must belong to exactly one biome or substrate");
            }
            awakenedDuration = Math.max(120, awakenedDuration);
            moveSpeed = Math.max(0.0, moveSpeed);
            pulseInterval = Math.max(12, pulseInterval);
            pulseRadius = Math.max(24, pulseRadius);
        }

        boolean biomeNative() {
            return biome != null;
        }
    }

    /**
     * Master index; the LinkedHashMap keeps registration order.
     */
    private static final Map<String, Archetype> BY_ID = new LinkedHashMap<>();
    /**
     * Each biome or substrate slot holds at most one archetype, enforced by register.
     */
    private static final Map<MapBiome, Archetype> BY_BIOME = new EnumMap<>(MapBiome.class);
    private static final Map<WorldFloorSubstrate.Property, Archetype> BY_SUBSTRATE = new EnumMap<>(WorldFloorSubstrate.Property.class);

    static {
        // Six biome archetypes, then five substrate ones; a duplicate makes register throw here,
        // which fails class initialization.
        biome("SPECTRUM_GATE", "SPECTRUM_GATE", MapBiome.PRISM_GALLERY, "HEXAGON", Behavior.CHROMATIC_PULSE,
                new Color(111, 224, 255), 420, 0.72, 54, 94, WorldFloorSubstrate.SurfaceKind.PIGMENT);
        biome("GERMINAL_CAPSULE", "GERMINAL_CAPSULE", MapBiome.VERDANT_MOSAIC, "CIRCLE", Behavior.PAYLOAD_HOST,
                new Color(106, 214, 143), 540, 1.02, 48, 86, WorldFloorSubstrate.SurfaceKind.FILAMENT);
        biome("VECTOR_SLED", "VECTOR_SLED", MapBiome.ASHEN_VECTOR, "TRIANGLE", Behavior.VECTOR_DRIVE,
                new Color(255, 142, 116), 360, 1.46, 66, 72, WorldFloorSubstrate.SurfaceKind.SOLVENT);
        biome("RECURSIVE_RELIQUARY", "RECURSIVE_RELIQUARY", MapBiome.GILDED_FRACTAL, "HEXAGON", Behavior.RECURSIVE_GUARD,
                new Color(247, 205, 92), 480, 0.64, 60, 104, WorldFloorSubstrate.SurfaceKind.LATTICE);
        biome("ECHO_BELL", "ECHO_BELL", MapBiome.VIOLET_DEPTHS, "DIAMOND", Behavior.ECHO_PULSE,
                new Color(174, 116, 255), 420, 0.84, 72, 110, WorldFloorSubstrate.SurfaceKind.ECHO);
        biome("MEMORY_RELAY", "MEMORY_RELAY", MapBiome.ECHO_NEXUS, "SQUARE", Behavior.SUPPORT_RELAY,
                new Color(132, 231, 188), 600, 0.56, 48, 96, WorldFloorSubstrate.SurfaceKind.LATTICE);

        substrate("BRACE_MONOLITH", "BRACE_MONOLITH", WorldFloorSubstrate.Property.HARD, "SQUARE", Behavior.BRACE,
                new Color(116, 190, 226), 480, 0.48, 60, 92, WorldFloorSubstrate.SurfaceKind.LATTICE);
        substrate("RESERVOIR_CELL", "RESERVOIR_CELL", WorldFloorSubstrate.Property.POROUS, "CIRCLE", Behavior.RESERVOIR,
                new Color(218, 154, 112), 480, 0.88, 48, 88, WorldFloorSubstrate.SurfaceKind.SOLVENT);
        substrate("TENDRIL_HEART", "TENDRIL_HEART", WorldFloorSubstrate.Property.OVERGROWN, "CIRCLE", Behavior.TENDRIL,
                new Color(105, 198, 132), 540, 0.96, 42, 98, WorldFloorSubstrate.SurfaceKind.FILAMENT);
        substrate("ANGLE_SEED", "ANGLE_SEED", WorldFloorSubstrate.Property.FACETED, "DIAMOND", Behavior.DEFLECTOR,
                new Color(184, 142, 245), 360, 1.18, 54, 82, WorldFloorSubstrate.SurfaceKind.LATTICE);
        // The only entry with a null emittedSurface, so readers of that field must allow null.
        substrate("NULL_HUSK", "NULL_HUSK", WorldFloorSubstrate.Property.INERT, "HEXAGON", Behavior.CLEANSER,
                new Color(174, 184, 198), 420, 0.68, 66, 90, null);
    }

    private WorldObjectArchetypeCatalog() {
    }

    /**
     * Yields null for a null id or an id never registered.
     */
    static Archetype byId(String id) {
        return id == null ? null : BY_ID.get(id);
    }

    /**
     * A null biome maps to PRISM_GALLERY; a biome with no registered entry yields null.
     */
    static Archetype forBiome(MapBiome biome) {
        return BY_BIOME.get(biome == null ? MapBiome.PRISM_GALLERY : biome);
    }

    /**
     * A null property maps to INERT, i.e. NULL_HUSK.
     */
    static Archetype forSubstrate(WorldFloorSubstrate.Property property) {
        return BY_SUBSTRATE.get(property == null ? WorldFloorSubstrate.Property.INERT : property);
    }

    // Deterministic spatial hash: the biome object wins on rolls below 56 out of 100.
    static Archetype select(MapBiome biome, WorldFloorSubstrate.Property property, int roomSeed, int sourceX, int sourceY) {
        Archetype biomeOption = forBiome(biome);
        Archetype substrateOption = forSubstrate(property);
        // Products bind tighter than XOR, and int overflow can make the mix negative; floorMod
        // still gives 0..99. Seed 0 at (0,0) rolls 0 and picks the biome option, while seed 0 at
        // (1,0) rolls 19349663 mod 100 = 63 and picks the substrate option.
        int roll = Math.floorMod(roomSeed * 73856093 ^ sourceX * 19349663 ^ sourceY * 83492791, 100);
        // Rolls 0..55 choose the biome archetype; either option may be null and is returned
        // unchecked.
        return roll < 56 ? biomeOption : substrateOption;
    }

    static Map<String, Archetype> entries() {
        // Callers get an unmodifiable copy and cannot alter the registry.
        return Map.copyOf(BY_ID);
    }

    private static void biome(String id, String key, MapBiome biome, String primitive, Behavior behavior, Color accent,
                              int duration, double speed, int pulseInterval, int pulseRadius,
                              WorldFloorSubstrate.SurfaceKind emittedSurface) {
        // Keys become, e.g., "worldObject.SPECTRUM_GATE.name"; substrate is null so the record's
        // exactly-one rule holds.
        register(new Archetype(id, "worldObject." + key + ".name", "worldObject." + key + ".description", biome, null,
                primitive, behavior, accent, duration, speed, pulseInterval, pulseRadius, emittedSurface));
    }

    private static void substrate(String id, String key, WorldFloorSubstrate.Property property, String primitive,
                                  Behavior behavior, Color accent, int duration, double speed, int pulseInterval,
                                  int pulseRadius, WorldFloorSubstrate.SurfaceKind emittedSurface) {
        // Mirror of biome with biome null, so the record lands in BY_SUBSTRATE.
        register(new Archetype(id, "worldObject." + key + ".name", "worldObject." + key + ".description", null, property,
                primitive, behavior, accent, duration, speed, pulseInterval, pulseRadius, emittedSurface));
    }

    private static void register(Archetype archetype) {
        // putIfAbsent returns the earlier entry, so non-null means the id is taken.
        if (BY_ID.putIfAbsent(archetype.id(), archetype) != null) {
            throw new IllegalStateException("Duplicate world-object id " + archetype.id());
        }
        // The record guarantees exactly one of biome or substrate is set, so the else branch
        // always has a substrate key.
        if (archetype.biomeNative()) {
            if (BY_BIOME.putIfAbsent(archetype.biome(), archetype) != null) {
                throw new IllegalStateException("Duplicate biome world object " + archetype.biome());
            }
        } else if (BY_SUBSTRATE.putIfAbsent(archetype.substrate(), archetype) != null) {
            throw new IllegalStateException("Duplicate substrate world object " + archetype.substrate());
        }
    }
}
