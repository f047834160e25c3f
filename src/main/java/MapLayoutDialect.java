/*
 * Chooses and describes room layout styles for generated maps. Each constant bundles a topology,
 * palette, substrate profile, room count adjustment, room scale, large-room chance and allowed
 * room shapes. select returns BIOME_STANDARD outside PRISM_GALLERY and INTRO_GALLERY at depth 1 or
 * less. Otherwise it makes a seeded pick from three styles at depths 2–3 or from five styles
 * deeper. roomShape picks each room's shape the same way from the style's list, so equal seed and
 * index always give the same shape.
 */
import java.util.List;

/**
 * Immutable layout dialect selected from the biome, depth and seed.
 */
enum MapLayoutDialect {
    INTRO_GALLERY(Topology.NEAREST_LOOPS, Palette.COOL_GLASS, SubstrateProfile.RESTRAINED,
            -5, .92, 0.0, List.of(RoomShape.CHAMFERED, RoomShape.RECTANGLE)),
    REFRACTED_HALLS(Topology.ANGLED_LOOPS, Palette.COOL_GLASS, SubstrateProfile.FACETED_VEINS,
            0, 1.0, .12, List.of(RoomShape.CHAMFERED, RoomShape.DIAMOND, RoomShape.RECTANGLE)),
    SPLIT_GALLERY(Topology.PARALLEL_LANES, Palette.VIOLET_REFRACTION, SubstrateProfile.POROUS_SEAMS,
            -2, .96, .16, List.of(RoomShape.RECTANGLE, RoomShape.CHAMFERED, RoomShape.CROSS)),
    GRAND_ATRIUM(Topology.HUB_AND_SPOKES, Palette.AMBER_SEAM, SubstrateProfile.ATRIUM_RINGS,
            -7, 1.12, .58, List.of(RoomShape.OCTAGON, RoomShape.CHAMFERED, RoomShape.ELLIPSE)),
    SHARDWORKS(Topology.ANGLED_CHAIN, Palette.VIOLET_REFRACTION, SubstrateProfile.FRACTURED_PATCHES,
            2, .88, .10, List.of(RoomShape.DIAMOND, RoomShape.CROSS, RoomShape.CHAMFERED)),
    PRISM_CIRCUIT(Topology.SPINE_AND_BRANCHES, Palette.COOL_GLASS, SubstrateProfile.CIRCUIT_BANDS,
            -1, 1.0, .22, List.of(RoomShape.RECTANGLE, RoomShape.CHAMFERED, RoomShape.OCTAGON)),
    BIOME_STANDARD(Topology.NEAREST_LOOPS, Palette.BASE, SubstrateProfile.BIOME_DEFAULT,
            0, 1.0, .10, List.of(RoomShape.BIOME_DEFAULT));

    enum Topology {
        NEAREST_LOOPS, ANGLED_LOOPS, PARALLEL_LANES, HUB_AND_SPOKES, ANGLED_CHAIN, SPINE_AND_BRANCHES
    }
    enum Palette { BASE, COOL_GLASS, VIOLET_REFRACTION, AMBER_SEAM }
    enum SubstrateProfile {
        BIOME_DEFAULT, RESTRAINED, FACETED_VEINS, POROUS_SEAMS,
        ATRIUM_RINGS, FRACTURED_PATCHES, CIRCUIT_BANDS
    }
    enum RoomShape { BIOME_DEFAULT, RECTANGLE, CHAMFERED, DIAMOND, ELLIPSE, CROSS, OCTAGON }

    private static final List<MapLayoutDialect> EARLY_PRISM = List.of(
            REFRACTED_HALLS, SPLIT_GALLERY, PRISM_CIRCUIT);
    private static final List<MapLayoutDialect> FULL_PRISM = List.of(
            REFRACTED_HALLS, SPLIT_GALLERY, GRAND_ATRIUM, SHARDWORKS, PRISM_CIRCUIT);

    private final Topology topology;
    private final Palette palette;
    private final SubstrateProfile substrateProfile;
    private final int roomCountAdjustment;
    private final double roomScale;
    private final double largeRoomChance;
    private final List<RoomShape> roomShapes;

    MapLayoutDialect(Topology topology, Palette palette, SubstrateProfile substrateProfile,
            int roomCountAdjustment, double roomScale, double largeRoomChance, List<RoomShape> roomShapes) {
        this.topology = topology;
        this.palette = palette;
        this.substrateProfile = substrateProfile;
        this.roomCountAdjustment = roomCountAdjustment;
        this.roomScale = roomScale;
        this.largeRoomChance = largeRoomChance;
        // List.copyOf makes an unmodifiable copy, so roomShapes() can hand out the list without
        // callers changing a shared constant.
        this.roomShapes = List.copyOf(roomShapes);
    }

    static MapLayoutDialect select(MapBiome biome, int depth, long seed) {
        if (biome != MapBiome.PRISM_GALLERY) return BIOME_STANDARD;
        if (depth <= 1) return INTRO_GALLERY;
        List<MapLayoutDialect> options = depth <= 3 ? EARLY_PRISM : FULL_PRISM;
        // Folding depth into the seed makes one seed choose independently at different depths.
        // floorMod keeps the index non-negative because mixed can be negative: -7 with 3 options
        // gives 2, where % would give -1.
        long mixed = mix64(seed ^ ((long) depth * -7046029254386353131L));
        return options.get(Math.floorMod(mixed, options.size()));
    }

    Topology topology() { return topology; }
    Palette palette() { return palette; }
    SubstrateProfile substrateProfile() { return substrateProfile; }
    int roomCountAdjustment() { return roomCountAdjustment; }
    double roomScale() { return roomScale; }
    double largeRoomChance() { return largeRoomChance; }
    List<RoomShape> roomShapes() { return roomShapes; }

    RoomShape roomShape(long finalSeed, int roomIndex) {
        // Using roomIndex + 1 means room 0 also shifts the seed before mixing. With a single-shape
        // list such as BIOME_STANDARD's, every room gets that shape.
        long mixed = mix64(finalSeed + ((long) roomIndex + 1L) * -3335678366873096957L);
        return roomShapes.get(Math.floorMod(mixed, roomShapes.size()));
    }

    String cacheKey() {
        // Produces, for example, "GRAND_ATRIUM:AMBER_SEAM:ATRIUM_RINGS".
        return name() + ":" + palette.name() + ":" + substrateProfile.name();
    }

    /**
     * Scrambles all 64 bits with xor-shift and multiply steps, so neighbouring seeds or indices
     * give unrelated results. The result may be negative, which is why both callers reduce it with
     * floorMod.
     */
    private static long mix64(long value) {
        long x = value;
        x = (x ^ (x >>> 30)) * -4658895280553007687L;
        x = (x ^ (x >>> 27)) * -7723592293110705685L;
        return x ^ (x >>> 31);
    }
}
