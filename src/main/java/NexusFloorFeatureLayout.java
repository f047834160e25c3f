/*
 * Keeps a sparse map of floor properties for grid cells, keyed by a packed row and column, where a
 * missing cell counts as INERT. cycle steps a cell through a fixed five-entry order and stores the
 * result through set, which also enforces the size cap. apply writes every stored property into an
 * encoded cell grid and skips blocked or out-of-range cells. encode and restore turn the map into
 * a sorted "row,col,NAME" list joined by semicolons and back again.
 */
import java.util.HashMap;
import java.util.Map;

final class NexusFloorFeatureLayout {
    /**
     * Cap on stored cells: set ignores new keys once it is reached but still replaces existing
     * ones, and restore stops reading at this size.
     */
    private static final int MAX_OVERRIDES = 4096;
    /**
     * Order walked by cycled, which wraps at both ends, so FACETED stepped forward becomes INERT
     * again.
     */
    private static final WorldFloorSubstrate.Property[] CYCLE = {
            WorldFloorSubstrate.Property.INERT,
            WorldFloorSubstrate.Property.HARD,
            WorldFloorSubstrate.Property.POROUS,
            WorldFloorSubstrate.Property.OVERGROWN,
            WorldFloorSubstrate.Property.FACETED
    };
    private final Map<Long, WorldFloorSubstrate.Property> overrides = new HashMap<>();

    /**
     * Reads the current value (INERT when absent), steps it one place and stores it through set,
     * so a cell cycled back to INERT drops out of the map.
     */
    WorldFloorSubstrate.Property cycle(int row, int col, int delta) {
        WorldFloorSubstrate.Property next = cycled(property(row, col), delta);
        set(row, col, next);
        return next;
    }

    /**
     * Only the sign of delta matters, so HARD with delta -5 gives INERT and OVERGROWN with +2
     * gives FACETED. A null or unlisted current leaves index at 0 and is treated as INERT.
     */
    WorldFloorSubstrate.Property cycled(WorldFloorSubstrate.Property current, int delta) {
        int index = 0;
        for (int i = 0; i < CYCLE.length; i++) {
            if (CYCLE[i] == current) {
                index = i;
            }
        }
        // floorMod keeps the index in 0..4 going backwards: INERT with -1 gives floorMod(-1, 5) =
        // 4, which is FACETED.
        return CYCLE[Math.floorMod(index + (delta < 0 ? -1 : 1), CYCLE.length)];
    }

    WorldFloorSubstrate.Property property(int row, int col) {
        return overrides.getOrDefault(key(row, col), WorldFloorSubstrate.Property.INERT);
    }

    void set(int row, int col, WorldFloorSubstrate.Property property) {
        long key = key(row, col);
        // Null and INERT both clear the entry, so the map only ever holds non-default values.
        if (property == null || property == WorldFloorSubstrate.Property.INERT) {
            overrides.remove(key);
            return;
        }
        // When full, a new cell is refused silently while an already stored cell may still change.
        if (overrides.size() >= MAX_OVERRIDES && !overrides.containsKey(key)) {
            return;
        }
        overrides.put(key, property);
    }

    /**
     * Both grids are needed. Each entry is checked against both arrays' lengths and null rows, so
     * ragged or differently sized grids are handled, and blocked cells keep their value.
     */
    void apply(int[][] cells, boolean[][] blocked) {
        if (cells == null || blocked == null) {
            return;
        }
        for (Map.Entry<Long, WorldFloorSubstrate.Property> entry : overrides.entrySet()) {
            int row = row(entry.getKey());
            int col = col(entry.getKey());
            if (row < 0 || col < 0 || row >= cells.length || row >= blocked.length
                    || cells[row] == null || blocked[row] == null
                    || col >= cells[row].length || col >= blocked[row].length
                    || blocked[row][col]) {
                continue;
            }
            // Replaces only the flags; encoded keeps the cell's existing visual variant.
            cells[row][col] = encoded(cells[row][col], entry.getValue());
        }
    }

    /**
     * FACETED also sets the HARD flag and OVERGROWN also sets POROUS; any other property sets only
     * its own flag.
     */
    int encoded(int cell, WorldFloorSubstrate.Property property) {
        int flags = property == WorldFloorSubstrate.Property.FACETED
                ? WorldFloorSubstrate.flags(WorldFloorSubstrate.Property.FACETED,
                WorldFloorSubstrate.Property.HARD)
                : property == WorldFloorSubstrate.Property.OVERGROWN
                ? WorldFloorSubstrate.flags(WorldFloorSubstrate.Property.OVERGROWN,
                WorldFloorSubstrate.Property.POROUS)
                : WorldFloorSubstrate.flags(property);
        return WorldFloorSubstrate.encode(
                WorldFloorSubstrate.visualVariant(cell), flags);
    }

    /**
     * Sorting by packed key gives the same text for the same map. For non-negative coordinates
     * that is row order, then column order, so (1,2,HARD) and (0,5,POROUS) give
     * "0,5,POROUS;1,2,HARD".
     */
    String encode() {
        StringBuilder builder = new StringBuilder();
        overrides.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> {
                    if (builder.length() > 0) {
                        builder.append(';');
                    }
                    builder.append(row(entry.getKey()))
                            .append(',').append(col(entry.getKey()))
                            .append(',').append(entry.getValue().name());
                });
        return builder.toString();
    }

    void restore(String encoded) {
        // Clearing first means malformed input leaves an empty or partial map, never stale
        // entries.
        overrides.clear();
        if (encoded == null || encoded.isBlank()) {
            return;
        }
        for (String part : encoded.split(";")) {
            if (overrides.size() >= MAX_OVERRIDES) {
                return;
            }
            // The -1 limit keeps trailing empty fields, so "1,2," still has three fields and then
            // fails in valueOf.
            String[] fields = part.split(",", -1);
            if (fields.length != 3) {
                continue;
            }
            try {
                int row = Integer.parseInt(fields[0]);
                int col = Integer.parseInt(fields[1]);
                // Negative coordinates are dropped. Names must match a constant exactly, and INERT
                // entries are discarded by set.
                if (row >= 0 && col >= 0) {
                    set(row, col, WorldFloorSubstrate.Property.valueOf(fields[2]));
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    void reset() {
        overrides.clear();
    }

    int size() {
        return overrides.size();
    }

    /**
     * The row goes in the high 32 bits and the column is masked to the low 32 bits, so a negative
     * column cannot sign-extend over the row; key(1, 2) is 0x0000000100000002.
     */
    private static long key(int row, int col) {
        return ((long) row << 32) ^ (col & 0xFFFFFFFFL);
    }

    private static int row(long key) {
        // The arithmetic shift gives back the signed row.
        return (int) (key >> 32);
    }

    private static int col(long key) {
        // Narrowing keeps the low 32 bits, which gives back the signed column.
        return (int) key;
    }
}
