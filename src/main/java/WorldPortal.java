/*
 * Describes a portal placed in the world: its position, destination, map modifier counts, biome
 * and seed data, and colour. multiplayerSnapshot packs these into a DynamicWorldSnapshot entity
 * state. The modifier counts, node id and enum ordinals travel inside it as the comma-joined
 * string built by networkMaterial. The static networkConfig parses that string back into a
 * NetworkConfig record, returning EMPTY for any input it cannot read.
 */
import dev.branolio.simulation.DynamicWorldSnapshot;
import dev.branolio.simulation.EntityId;

import java.awt.Color;

class WorldPortal {
    /**
     * Each portal's entity id is this base plus the caller's ordinal, so ordinal 3 gives
     * 9_200_000_000_000_003.
     */
    private static final long NETWORK_ID_BASE = 9_200_000_000_000_000L;

    double x;
    double y;
    final String destinationName;
    final int targetDepth;
    final int eliteMods;
    final int packMods;
    final int rarityMods;
    final int hazardMods;
    final int sizeMods;
    final int clutterMods;
    final int tesseraMods;
    final int eventMods;
    final int environmentMods;
    final int minibossMods;
    final int recursionNodeId;
    final RecursionBoard.Weather boardWeather;
    final MapBiome biomeOverride;
    final MapBiome destinationBiome;
    final long mapSeed;
    /**
     * Position and colour are not final, so they can change after construction. The snapshot reads
     * their current values.
     */
    Color color;
    final boolean nexusReturn;
    final int seed;
    /**
     * Not set by the constructor and not included in the snapshot, so it only changes through
     * direct assignment.
     */
    MinibossKind forcedMinibossKind = MinibossKind.NONE;

    WorldPortal(double x, double y, String destinationName, int targetDepth, int eliteMods, int packMods,
                int rarityMods, int hazardMods, int sizeMods,
                int clutterMods, int tesseraMods, int eventMods, int environmentMods, int minibossMods,
                int recursionNodeId, RecursionBoard.Weather boardWeather, MapBiome biomeOverride,
                MapBiome destinationBiome, long mapSeed, Color color,
                boolean nexusReturn) {
        this.x = x;
        this.y = y;
        this.destinationName = destinationName;
        this.targetDepth = targetDepth;
        this.eliteMods = eliteMods;
        this.packMods = packMods;
        this.rarityMods = rarityMods;
        this.hazardMods = hazardMods;
        this.sizeMods = sizeMods;
        this.clutterMods = clutterMods;
        this.tesseraMods = tesseraMods;
        this.eventMods = eventMods;
        this.environmentMods = environmentMods;
        this.minibossMods = minibossMods;
        this.recursionNodeId = recursionNodeId;
        this.boardWeather = boardWeather;
        this.biomeOverride = biomeOverride;
        this.destinationBiome = destinationBiome;
        this.mapSeed = mapSeed;
        this.color = color;
        this.nexusReturn = nexusReturn;
        // The destination name's hash is reduced modulo 997, and a null name gives 0.
        this.seed = Math.abs(destinationName == null ? 0 : destinationName.hashCode()) % 997;
    }

    DynamicWorldSnapshot.EntityState multiplayerSnapshot(int ordinal) {
        // A null or blank name becomes "Unknown", and longer names are cut to their first 96
        // characters.
        String name = destinationName == null || destinationName.isBlank()
                ? "Unknown"
                : destinationName.substring(0, Math.min(96, destinationName.length()));
        int returnFlag = nexusReturn ? 1 : 0;
        // color must be non-null, because getRGB is called on it for two of the presentation
        // values.
        DynamicWorldSnapshot.EntityPresentation presentation = new DynamicWorldSnapshot.EntityPresentation(
                name,
                Integer.toString(targetDepth),
                "RING",
                networkMaterial(),
                destinationBiome == null ? "none" : destinationBiome.name(),
                "rift",
                color.getRGB(),
                color.getRGB(),
                targetDepth,
                0,
                1,
                1,
                0,
                -1,
                -1,
                returnFlag);
        // Apart from the id, position and return flag, every argument here is the same constant
        // for every portal.
        return new DynamicWorldSnapshot.EntityState(
                new EntityId(NETWORK_ID_BASE + ordinal),
                DynamicWorldSnapshot.Kind.PORTAL,
                "PORTAL",
                0L,
                x,
                y,
                0.0,
                0.0,
                62.0,
                0.0,
                0.0,
                0.0,
                returnFlag,
                presentation);
    }

    // Thirteen comma-separated fields: modifier counts, node id, then weather and biome ordinals (-1 when absent).
    private String networkMaterial() {
        // The field order must match the indexes networkConfig reads, with weather at index 11 and
        // biome override at index 12. Because ordinals follow enum declaration order, reordering
        // either enum changes how existing strings decode.
        return String.join(",",
                Integer.toString(eliteMods),
                Integer.toString(packMods),
                Integer.toString(rarityMods),
                Integer.toString(hazardMods),
                Integer.toString(sizeMods),
                Integer.toString(clutterMods),
                Integer.toString(tesseraMods),
                Integer.toString(eventMods),
                Integer.toString(environmentMods),
                Integer.toString(minibossMods),
                Integer.toString(recursionNodeId),
                Integer.toString(boardWeather == null ? -1 : boardWeather.ordinal()),
                Integer.toString(biomeOverride == null ? -1 : biomeOverride.ordinal()));
    }

    static NetworkConfig networkConfig(String value) {
        if (value == null) {
            return NetworkConfig.EMPTY;
        }
        // The -1 limit keeps trailing empty fields. A string with a blank final field therefore
        // still has 13 parts and then fails to parse, while "1,2" fails the length check. Both
        // return EMPTY.
        String[] parts = value.split(",", -1);
        if (parts.length != 13) {
            return NetworkConfig.EMPTY;
        }
        // NumberFormatException is a subclass of IllegalArgumentException, so any non-numeric
        // field ends here. An out-of-range ordinal does not fail; enumAt maps it to null.
        try {
            int boardIndex = Integer.parseInt(parts[11]);
            int biomeIndex = Integer.parseInt(parts[12]);
            return new NetworkConfig(
                    nonNegative(parts[0]),
                    nonNegative(parts[1]),
                    nonNegative(parts[2]),
                    nonNegative(parts[3]),
                    nonNegative(parts[4]),
                    nonNegative(parts[5]),
                    nonNegative(parts[6]),
                    nonNegative(parts[7]),
                    nonNegative(parts[8]),
                    nonNegative(parts[9]),
                    Integer.parseInt(parts[10]),
                    enumAt(RecursionBoard.Weather.values(), boardIndex),
                    enumAt(MapBiome.values(), biomeIndex));
        } catch (IllegalArgumentException ignored) {
            return NetworkConfig.EMPTY;
        }
    }

    private static int nonNegative(String value) {
        // Parses, then clamps negatives to zero, so "-4" yields 0.
        return Math.max(0, Integer.parseInt(value));
    }

    private static <T> T enumAt(T[] values, int index) {
        // Indexes outside the array, including the -1 written for a missing value, map to null.
        return index >= 0 && index < values.length ? values[index] : null;
    }

    record NetworkConfig(int elite, int pack, int rarity, int hazard, int size, int clutter, int tessera,
                         int event, int environment, int miniboss, int nodeId,
                         RecursionBoard.Weather weather, MapBiome biomeOverride) {
        /**
         * All counts zero, node id -1 and no weather or biome: the same values a portal with no
         * modifiers and absent enums would encode.
         */
        static final NetworkConfig EMPTY = new NetworkConfig(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, null, null);
    }
}
