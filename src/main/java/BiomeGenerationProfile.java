/*
 * Holds the numeric tuning and name pools that shape level generation for one biome, built either
 * from a fixed per-biome table or by blending two such tables. forBiome maps each biome to a fresh
 * instance, with PRISM_GALLERY and ECHO_NEXUS sharing one set of values, and forBlend merges two
 * of those instances field by field. Callers then draw room sizes, shapes and area names through
 * the random* methods with their own Random, so the profile itself never changes after
 * construction.
 */
import java.util.Arrays;
import java.util.Random;

final class BiomeGenerationProfile {
    final int baseRooms;
    final int roomVariance;
    final int roomsPerSizeMod;
    final int roomWidthMin;
    final int roomWidthRange;
    final int roomHeightMin;
    final int roomHeightRange;
    final int attemptBase;
    final int attemptsPerSizeMod;
    final int corridorRadius;
    final double extraConnectionChance;
    final double featureChance;
    final int featureMax;
    final double blockerFeatureChance;
    final double geometryChance;
    final double clutterSkipBase;
    final double clutterSkipReduction;
    final int clutterBonus;

    private final int[] geometryShapes;
    private final String[] moods;
    private final String[] places;

    private BiomeGenerationProfile(int baseRooms, int roomVariance, int roomsPerSizeMod,
                                   int roomWidthMin, int roomWidthRange, int roomHeightMin, int roomHeightRange,
                                   int attemptBase, int attemptsPerSizeMod, int corridorRadius,
                                   double extraConnectionChance, double featureChance, int featureMax,
                                   double blockerFeatureChance, double geometryChance,
                                   double clutterSkipBase, double clutterSkipReduction, int clutterBonus,
                                   int[] geometryShapes, String[] moods, String[] places) {
        this.baseRooms = baseRooms;
        // Ranges and counts are floored at 1; the two ranges feed Random.nextInt, which rejects a
        // bound of zero or less, so a table value of 0 still yields exactly the minimum size.
        this.roomVariance = Math.max(1, roomVariance);
        this.roomsPerSizeMod = roomsPerSizeMod;
        this.roomWidthMin = roomWidthMin;
        this.roomWidthRange = Math.max(1, roomWidthRange);
        this.roomHeightMin = roomHeightMin;
        this.roomHeightRange = Math.max(1, roomHeightRange);
        this.attemptBase = attemptBase;
        this.attemptsPerSizeMod = attemptsPerSizeMod;
        this.corridorRadius = corridorRadius;
        this.extraConnectionChance = extraConnectionChance;
        this.featureChance = featureChance;
        this.featureMax = Math.max(1, featureMax);
        this.blockerFeatureChance = blockerFeatureChance;
        this.geometryChance = geometryChance;
        this.clutterSkipBase = clutterSkipBase;
        this.clutterSkipReduction = clutterSkipReduction;
        this.clutterBonus = clutterBonus;
        // An absent or empty shape list falls back to four default shapes so randomGeometryShape
        // always has a positive bound; all three arrays are kept by reference, not copied.
        this.geometryShapes = geometryShapes == null || geometryShapes.length == 0 ? new int[] {0, 1, 2, 3} : geometryShapes;
        // moods and places get no default, so randomAreaName needs both to be non-empty, as every
        // table in this class provides.
        this.moods = moods;
        this.places = places;
    }

    /**
     * Each call builds a new instance; a null biome fails in the switch with a
     * NullPointerException, which is why forBlend resolves null first.
     */
    static BiomeGenerationProfile forBiome(MapBiome biome) {
        return switch (biome) {
            case PRISM_GALLERY -> prism();
            case VERDANT_MOSAIC -> new BiomeGenerationProfile(
                24, 8, 7, 7, 7, 6, 6, 430, 135, 2, 0.34, 0.58, 3, 0.38, 0.48,
                0.14, 0.06, 1, new int[] {1, 5, 6, 8},
                new String[] {"Verdant", "Blooming", "Overgrown", "Breathing", "Soft"},
                new String[] {"Mosaic", "Conservatory", "Canopy", "Garden", "Arbor"}
            );
            case ASHEN_VECTOR -> new BiomeGenerationProfile(
                31, 10, 9, 5, 9, 4, 8, 500, 165, 1, 0.22, 0.66, 4, 0.82, 0.72,
                0.20, 0.045, 0, new int[] {2, 3, 7, 9},
                new String[] {"Ashen", "Razor", "Broken", "Splintered", "Scorched"},
                new String[] {"Vector", "Causeway", "Shardfield", "Cut", "Spine"}
            );
            case GILDED_FRACTAL -> new BiomeGenerationProfile(
                25, 7, 7, 8, 8, 6, 6, 440, 140, 1, 0.46, 0.72, 3, 0.68, 0.60,
                0.18, 0.04, 0, new int[] {0, 4, 5, 8},
                new String[] {"Gilded", "Recursive", "Crowned", "Radiant", "Measured"},
                new String[] {"Fractal", "Vault", "Reliquary", "Atrium", "Lattice"}
            );
            case VIOLET_DEPTHS -> new BiomeGenerationProfile(
                22, 8, 8, 6, 8, 7, 8, 470, 160, 1, 0.18, 0.62, 3, 0.50, 0.42,
                0.16, 0.05, 1, new int[] {1, 5, 6, 9},
                new String[] {"Violet", "Sunken", "Deep", "Hushed", "Liminal"},
                new String[] {"Depths", "Chasm", "Hollow", "Underpass", "Reservoir"}
            );
            case ECHO_NEXUS -> prism();
        };
    }

    static BiomeGenerationProfile forBlend(BiomeBlendProfile biomeBlend) {
        // A null blend falls back to PRISM_GALLERY, and a non-hybrid blend uses its base biome
        // alone without merging.
        if (biomeBlend == null || !biomeBlend.hybrid()) {
            MapBiome biome = biomeBlend == null ? MapBiome.PRISM_GALLERY : biomeBlend.base();
            return forBiome(biome);
        }
        BiomeGenerationProfile base = forBiome(biomeBlend.base());
        BiomeGenerationProfile influence = forBiome(biomeBlend.influence());
        // Integer fields take a rounded-up mean with a floor of 1, e.g. baseRooms 27 and 24 give
        // (51 + 1) / 2 = 26, and clutterBonus becomes 1 even when both parents have 0; featureMax
        // takes the larger value and doubles the plain mean. Shape and name pools are joined, not
        // averaged, so values in both parents are drawn more often: PRISM_GALLERY plus
        // ASHEN_VECTOR gives shapes {0, 1, 2, 4, 2, 3, 7, 9}, where 2 has a 2 in 8 chance.
        return new BiomeGenerationProfile(
            average(base.baseRooms, influence.baseRooms),
            average(base.roomVariance, influence.roomVariance),
            average(base.roomsPerSizeMod, influence.roomsPerSizeMod),
            average(base.roomWidthMin, influence.roomWidthMin),
            average(base.roomWidthRange, influence.roomWidthRange),
            average(base.roomHeightMin, influence.roomHeightMin),
            average(base.roomHeightRange, influence.roomHeightRange),
            average(base.attemptBase, influence.attemptBase),
            average(base.attemptsPerSizeMod, influence.attemptsPerSizeMod),
            Math.max(1, average(base.corridorRadius, influence.corridorRadius)),
            average(base.extraConnectionChance, influence.extraConnectionChance),
            average(base.featureChance, influence.featureChance),
            Math.max(base.featureMax, influence.featureMax),
            average(base.blockerFeatureChance, influence.blockerFeatureChance),
            average(base.geometryChance, influence.geometryChance),
            average(base.clutterSkipBase, influence.clutterSkipBase),
            average(base.clutterSkipReduction, influence.clutterSkipReduction),
            average(base.clutterBonus, influence.clutterBonus),
            concat(base.geometryShapes, influence.geometryShapes),
            concat(influence.moods, base.moods),
            concat(base.places, influence.places)
        );
    }

    /**
     * Returns roomWidthMin plus 0 to roomWidthRange - 1; for VERDANT_MOSAIC that is 7 to 13.
     */
    int randomRoomWidth(Random random) {
        return roomWidthMin + random.nextInt(roomWidthRange);
    }

    /**
     * Same scheme for height; ASHEN_VECTOR gives 4 to 11.
     */
    int randomRoomHeight(Random random) {
        return roomHeightMin + random.nextInt(roomHeightRange);
    }

    /**
     * Mood and place are drawn independently, so in a hybrid a mood of one biome can pair with a
     * place of the other, such as "Ashen Gallery".
     */
    String randomAreaName(Random random) {
        return moods[random.nextInt(moods.length)] + " " + places[random.nextInt(places.length)];
    }

    /**
     * Uniform over the pool, so duplicates left by a blend weigh more.
     */
    int randomGeometryShape(Random random) {
        return geometryShapes[random.nextInt(geometryShapes.length)];
    }

    private static BiomeGenerationProfile prism() {
        return new BiomeGenerationProfile(
            27, 9, 8, 6, 8, 5, 7, 420, 150, 1, 0.28, 0.45, 3, 0.70, 0.62,
            0.22, 0.05, 0, new int[] {0, 1, 2, 4},
            new String[] {"Fractured", "Silent", "Prismatic", "Hollow", "Singing"},
            new String[] {"Gallery", "Causeway", "Archive", "Confluence", "Vault"}
        );
    }

    private static int average(int left, int right) {
        // Adding 1 before halving rounds odd sums up, so 7 and 8 give 8; the floor of 1 keeps
        // blended ranges valid for nextInt.
        return Math.max(1, (left + right + 1) / 2);
    }

    private static double average(double left, double right) {
        return (left + right) * 0.5;
    }

    /**
     * Arrays.copyOf creates the full-length result with left in front, then arraycopy fills the
     * tail with right; neither input is changed.
     */
    private static int[] concat(int[] left, int[] right) {
        int[] values = Arrays.copyOf(left, left.length + right.length);
        System.arraycopy(right, 0, values, left.length, right.length);
        return values;
    }

    private static String[] concat(String[] left, String[] right) {
        String[] values = Arrays.copyOf(left, left.length + right.length);
        System.arraycopy(right, 0, values, left.length, right.length);
        return values;
    }
}
