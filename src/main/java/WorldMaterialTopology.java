/**
 * Deterministic contact rules for barriers and walkable substrate.
 */
final class WorldMaterialTopology {
    /**
     * These are direction bits that combine into masks. Here x - 1 counts as north and y + 1 as
     * east, so the first array index runs north to south. ALL is 15.
     */
    static final int NORTH = 1;
    static final int EAST = 2;
    static final int SOUTH = 4;
    static final int WEST = 8;
    static final int ALL = NORTH | EAST | SOUTH | WEST;

    private WorldMaterialTopology() {
    }

    /** Returns the exposed perimeter of a wall block relative to non-wall tiles. */
    static int wallPerimeterMask(boolean[][] solid, int x, int y) {
        // A bit is set where the neighbor is not solid, and off-grid cells count as open. A lone
        // wall surrounded by floor gives 15.
        if (!inside(solid, x, y) || !solid[x][y]) return 0;
        int mask = 0;
        if (!isBlocked(solid, x - 1, y)) mask |= NORTH;
        if (!isBlocked(solid, x, y + 1)) mask |= EAST;
        if (!isBlocked(solid, x + 1, y)) mask |= SOUTH;
        if (!isBlocked(solid, x, y - 1)) mask |= WEST;
        return mask;
    }

    static WallSeams wallSeams(
        boolean[][] solid,
        int[][] substrates,
        MapBiome biome,
        int x,
        int y) {
        // Each seam holds the neighbor's floor property, or null where the neighbor is a wall or
        // off the grid.
        if (!inside(solid, x, y) || !solid[x][y]) return WallSeams.NONE;
        return new WallSeams(
            materialAt(solid, substrates, biome, x - 1, y),
            materialAt(solid, substrates, biome, x, y + 1),
            materialAt(solid, substrates, biome, x + 1, y),
            materialAt(solid, substrates, biome, x, y - 1));
    }

    /** Returns exposed boundaries where this floor meets a different substrate property. */
    static int floorPerimeterMask(
        boolean[][] solid,
        int[][] substrates,
        MapBiome biome,
        int x,
        int y) {
        // Walls and off-grid neighbors count as different, since null never equals a floor
        // property.
        if (!inside(solid, x, y) || solid[x][y]) return 0;
        WorldFloorSubstrate.Property property = materialAt(solid, substrates, biome, x, y);
        int mask = 0;
        if (materialAt(solid, substrates, biome, x - 1, y) != property) mask |= NORTH;
        if (materialAt(solid, substrates, biome, x, y + 1) != property) mask |= EAST;
        if (materialAt(solid, substrates, biome, x + 1, y) != property) mask |= SOUTH;
        if (materialAt(solid, substrates, biome, x, y - 1) != property) mask |= WEST;
        return mask;
    }

    /** Returns the cardinal neighbors that are overgrown when this floor tile is not. */
    static int overgrownNeighborMask(
        boolean[][] solid,
        int[][] substrates,
        MapBiome biome,
        int x,
        int y) {
        // Only non-overgrown floor tiles get a mask. Off-grid and wall neighbors never match
        // OVERGROWN.
        if (!inside(solid, x, y)
                || solid[x][y]
                || materialAt(solid, substrates, biome, x, y)
                        == WorldFloorSubstrate.Property.OVERGROWN) {
            return 0;
        }
        int mask = 0;
        if (materialAt(solid, substrates, biome, x - 1, y)
                == WorldFloorSubstrate.Property.OVERGROWN) {
            mask |= NORTH;
        }
        if (materialAt(solid, substrates, biome, x, y + 1)
                == WorldFloorSubstrate.Property.OVERGROWN) {
            mask |= EAST;
        }
        if (materialAt(solid, substrates, biome, x + 1, y)
                == WorldFloorSubstrate.Property.OVERGROWN) {
            mask |= SOUTH;
        }
        if (materialAt(solid, substrates, biome, x, y - 1)
                == WorldFloorSubstrate.Property.OVERGROWN) {
            mask |= WEST;
        }
        return mask;
    }

    static WorldFloorSubstrate.Property materialAt(
        boolean[][] solid,
        int[][] substrates,
        MapBiome biome,
        int x,
        int y) {
        // Gives null for walls and off-grid cells. For floor cells, substrates must cover the same
        // coordinates as solid.
        if (!inside(solid, x, y) || solid[x][y]) return null;
        int variant = substrates[x][y];
        // The first matching property wins, in the order OVERGROWN, POROUS, FACETED, HARD, and
        // otherwise INERT.
        if (WorldFloorSubstrate.has(
                WorldFloorSubstrate.Property.OVERGROWN, biome, variant, x, y, false)) {
            return WorldFloorSubstrate.Property.OVERGROWN;
        }
        if (WorldFloorSubstrate.has(
                WorldFloorSubstrate.Property.POROUS, biome, variant, x, y, false)) {
            return WorldFloorSubstrate.Property.POROUS;
        }
        if (WorldFloorSubstrate.has(
                WorldFloorSubstrate.Property.FACETED, biome, variant, x, y, false)) {
            return WorldFloorSubstrate.Property.FACETED;
        }
        if (WorldFloorSubstrate.has(
                WorldFloorSubstrate.Property.HARD, biome, variant, x, y, false)) {
            return WorldFloorSubstrate.Property.HARD;
        }
        return WorldFloorSubstrate.Property.INERT;
    }

    private static boolean isBlocked(boolean[][] solid, int x, int y) {
        // Off-grid cells count as not blocked.
        return inside(solid, x, y) && solid[x][y];
    }

    private static boolean inside(boolean[][] solid, int x, int y) {
        // Each row's length is checked on its own, so jagged or null rows are handled.
        return solid != null
                && x >= 0
                && x < solid.length
                && solid[x] != null
                && y >= 0
                && y < solid[x].length;
    }

    record WallSeams(
        WorldFloorSubstrate.Property north,
        WorldFloorSubstrate.Property east,
        WorldFloorSubstrate.Property south,
        WorldFloorSubstrate.Property west) {
        /**
         * Returned for cells that are not walls.
         */
        static final WallSeams NONE = new WallSeams(null, null, null, null);

        WorldFloorSubstrate.Property forDirection(int direction) {
            // Only single direction bits map to a side. Combined masks such as ALL give null.
            return switch (direction) {
                case NORTH -> north;
                case EAST -> east;
                case SOUTH -> south;
                case WEST -> west;
                default -> null;
            };
        }
    }

}
