/*
 * Tracks short-lived surface layers on a grid of tiles, where each layer has an intensity, a
 * color, an expiry tick and a spread budget. Deposits create or merge layers, let opposite kinds
 * cancel, redirect through ECHO layers, and queue expiry and spread events in one ordered set.
 * tick() drains due events, skips stale ones by generation, and spreads or removes layers. Tiles
 * are indexed three ways (packed-key map, per-row maps, jagged lookup array), and every add or
 * remove updates all three together. reset must supply a Context before deposits are accepted.
 */
import java.awt.Color;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

final class WorldSurfaceRuntime {
    /**
     * Base spread delay in ticks, divided by local affinity (floored at 0.45) with a floor of 8:
     * affinity 1.0 gives 24, 2.25 gives round(10.67)=11, 0.30 gives round(53.3)=53.
     */
    private static final int SPREAD_INTERVAL = 24;
    /**
     * Skipped stale events also count toward this cap; due events left over wait for later ticks.
     */
    private static final int MAX_EVENTS_PER_TICK = 32;
    /**
     * Only creating a new tile is refused at this size; tiles that already exist still accept
     * deposits.
     */
    private static final int MAX_ACTIVE_TILES = 1024;

    /**
     * Supplies the grid size, blocked cells, per-cell variant and biome that drive open, inert and
     * affinity checks.
     */
    interface Context {
        int rows();
        int cols();
        boolean blocked(int row, int col);
        int variant(int row, int col);
        MapBiome biome();
    }

    interface SurfaceVisitor {
        void visit(int row, int col, Kind kind, int intensity, Color color);
    }

    enum Kind { FILAMENT, SOLVENT, RESIN, PIGMENT, LATTICE, ECHO }

    /**
     * Intensity and duration must be positive; a negative spreadBudget counts as 0, a null shape
     * becomes CIRCLE, and a null color falls back to a default color when mixed.
     */
    record Deposit(Kind kind, int row, int col, int intensity, int duration, int spreadBudget,
                   Color color, ShapeChoice shape, boolean hostile) {}

    /**
     * Keyed by key(row, col); its size is the active tile count checked against MAX_ACTIVE_TILES.
     */
    private final Map<Long, TileState> tiles = new HashMap<>();
    /**
     * One map per row from column to tile, so visitVisible only scans rows in range.
     */
    private final List<Map<Integer, TileState>> tilesByRow = new ArrayList<>();
    /**
     * Row arrays are allocated on the first tile in a row and dropped when the row empties, so
     * tileAt finds tiles without hashing.
     */
    private TileState[][] lookupRows = {};
    private int lookupColumns;
    /**
     * Ordered by due tick then sequence; since each event gets a unique sequence, remove() finds
     * exactly the event handed to it.
     */
    private final TreeSet<Event> events = new TreeSet<>();
    private Context context;
    private long tick;
    /**
     * Increments for every event created and breaks ties between events due on the same tick in
     * creation order.
     */
    private long sequence;

    /**
     * A null context leaves everything empty, and deposit then rejects all input.
     */
    void reset(Context context) {
        this.context = context;
        tiles.clear();
        tilesByRow.clear();
        int rows = context == null ? 0 : Math.max(0, context.rows());
        lookupRows = new TileState[rows][];
        lookupColumns = context == null ? 0 : Math.max(0, context.cols());
        for (int index = 0; index < rows; index++) tilesByRow.add(new HashMap<>());
        events.clear();
        tick = 0;
        sequence = 0;
    }

    /**
     * Returns false when the input is rejected or the tile cap blocks a new tile; a deposit that
     * reacts with an opposite kind returns true but does not place its own layer.
     */
    boolean deposit(Deposit deposit) {
        if (context == null || deposit == null || deposit.kind() == null
                || deposit.intensity() <= 0 || deposit.duration() <= 0
                || !open(deposit.row(), deposit.col())) return false;
        if (isInert(deposit.row(), deposit.col())) return false;
        long key = key(deposit.row(), deposit.col());
        TileState tile = tileAt(deposit.row(), deposit.col());
        if (tile == null) {
            // Example: with 1024 tiles active, a deposit on an empty cell fails while one on an
            // occupied cell proceeds.
            if (tiles.size() >= MAX_ACTIVE_TILES) return false;
            tile = new TileState(deposit.row(), deposit.col());
            tiles.put(key, tile);
            indexTile(tile);
        }
        // A freshly created tile has no layers, so it cannot react; only an existing tile can be
        // emptied here and then removed.
        if (reactOpposites(tile, deposit)) {
            if (tile.surfaces.isEmpty()) removeTile(key, tile);
            return true;
        }
        Surface surface = tile.surfaces.get(deposit.kind());
        int expiry = safeTick(deposit.duration());
        if (surface == null) {
            surface = new Surface(deposit.kind());
            tile.surfaces.put(deposit.kind(), surface);
        }
        // Bumping the generation makes any event built for the earlier state fail the check in
        // tick.
        surface.generation++;
        int beforeIntensity = surface.intensity;
        // Merging keeps the larger intensity rather than summing, capped at 100: existing 40 plus
        // incoming 70 gives 70, and existing 90 plus incoming 30 stays 90.
        surface.intensity = Math.min(100, Math.max(surface.intensity, deposit.intensity()));
        // Expiry and budget only grow, while shape and hostility below are overwritten by the
        // latest deposit.
        surface.expiresAt = Math.max(surface.expiresAt, expiry);
        surface.spreadBudget = Math.max(surface.spreadBudget, Math.max(0, deposit.spreadBudget()));
        surface.shape = deposit.shape() == null ? ShapeChoice.CIRCLE : deposit.shape();
        surface.hostile = deposit.hostile();
        // Mixing is quantized so repeated color additions stay on a small palette.
        surface.color = mixQuantized(surface.color, beforeIntensity, deposit.color(), deposit.intensity());
        // Rebuilds both queued events from the merged values, replacing the old ones.
        schedule(tile, surface);
        // Runs after the merge, so the incoming layer stays here and a copy is redirected.
        triggerEcho(tile, deposit);
        return true;
    }

    /** Expands runtime lookup storage to the context's current grid size. */
    void expandToContext() {
        if (context == null) return;
        int rows = Math.max(lookupRows.length, context.rows());
        int columns = Math.max(lookupColumns, context.cols());
        if (rows > lookupRows.length) {
            lookupRows = java.util.Arrays.copyOf(lookupRows, rows);
            while (tilesByRow.size() < rows) tilesByRow.add(new HashMap<>());
        }
        if (columns > lookupColumns) {
            for (int row = 0; row < lookupRows.length; row++) {
                if (lookupRows[row] != null) lookupRows[row] = java.util.Arrays.copyOf(lookupRows[row], columns);
            }
            lookupColumns = columns;
        }
    }

    void tick() {
        // Incremented first, so events due at the new tick fire in this call.
        tick++;
        int processed = 0;
        while (processed < MAX_EVENTS_PER_TICK && !events.isEmpty() && events.first().due <= tick) {
            Event event = events.pollFirst();
            processed++;
            // Reverses key(): the high 32 bits hold the row, and the low 32 bits cast back to int
            // give the column.
            int row = (int) (event.key >>> 32);
            int col = (int) event.key;
            TileState tile = tileAt(row, col);
            if (tile == null) continue;
            Surface surface = tile.surfaces.get(event.kind);
            if (surface == null || surface.generation != event.generation) continue;
            // The polled event has left the set, so its handle is cleared before removal or a new
            // spread event is made.
            if (event.expiry) surface.expiryEvent = null; else surface.spreadEvent = null;
            if (event.expiry) {
                removeSurface(tile, event.kind);
                if (tile.surfaces.isEmpty()) removeTile(event.key, tile);
                continue;
            }
            // A layer with no budget left, or one past its expiry, stops spreading and just waits
            // for its expiry event.
            if (surface.spreadBudget <= 0 || surface.expiresAt <= tick) continue;
            spread(tile, surface);
        }
    }

    boolean has(int row, int col, Kind kind) {
        TileState tile = tileAt(row, col);
        return tile != null && tile.surfaces.containsKey(kind);
    }

    int intensity(int row, int col, Kind kind) {
        TileState tile = tileAt(row, col);
        Surface surface = tile == null ? null : tile.surfaces.get(kind);
        return surface == null ? 0 : surface.intensity;
    }

    Color color(int row, int col, Kind kind) {
        TileState tile = tileAt(row, col);
        Surface surface = tile == null ? null : tile.surfaces.get(kind);
        return surface == null ? null : surface.color;
    }

    boolean hostile(int row, int col, Kind kind) {
        TileState tile = tileAt(row, col);
        Surface surface = tile == null ? null : tile.surfaces.get(kind);
        return surface != null && surface.hostile;
    }

    int activeTileCount() { return tiles.size(); }

    /** Removes active surfaces in a Manhattan radius around a tile coordinate. */
    void clearRadius(int centerRow, int centerCol, int radius) {
        // A negative radius counts as 0, which clears only the center tile; every tile is scanned
        // and removed through the iterator.
        int safeRadius = Math.max(0, radius);
        Iterator<Map.Entry<Long, TileState>> iterator = tiles.entrySet().iterator();
        while (iterator.hasNext()) {
            TileState tile = iterator.next().getValue();
            if (Math.abs(tile.row - centerRow) + Math.abs(tile.col - centerCol) > safeRadius) continue;
            for (Surface surface : tile.surfaces.values()) cancelEvents(surface);
            iterator.remove();
            removeFromRowIndex(tile);
        }
    }

    Iterable<TileView> activeTiles() {
        return () -> tiles.values().stream().map(TileView::new).iterator();
    }

    record Presentation(int row, int col, Kind kind, int intensity, Color color) {}

    List<Presentation> presentations() {
        List<Presentation> result = new ArrayList<>();
        visit((row, col, kind, intensity, color) -> result.add(
                new Presentation(row, col, kind, intensity, color)));
        // The copy is an unmodifiable snapshot that is not changed by later ticks.
        return List.copyOf(result);
    }

    /** Restores a compact presentation snapshot without scheduling any events. */
    void replacePresentations(List<Presentation> presentations) {
        tiles.clear();
        for (Map<Integer, TileState> row : tilesByRow) row.clear();
        events.clear();
        java.util.Arrays.fill(lookupRows, null);
        if (presentations == null) return;
        for (Presentation presentation : presentations) {
            if (presentation == null || presentation.kind() == null
                    || presentation.intensity() <= 0
                    || !open(presentation.row(), presentation.col())) continue;
            long key = key(presentation.row(), presentation.col());
            TileState tile = tiles.computeIfAbsent(key, ignored -> {
                TileState restored = new TileState(presentation.row(), presentation.col());
                indexTile(restored);
                return restored;
            });
            Surface surface = new Surface(presentation.kind());
            surface.intensity = Math.min(100, presentation.intensity());
            surface.color = presentation.color();
            surface.expiresAt = Integer.MAX_VALUE;
            tile.surfaces.put(presentation.kind(), surface);
        }
    }

    /** Visits only scalar presentation data. */
    void visit(SurfaceVisitor visitor) {
        visit(visitor, null);
    }

    /** Visits the requested presentation kinds, or all kinds when none are supplied. */
    void visit(SurfaceVisitor visitor, Kind[] kinds) {
        if (visitor == null) return;
        for (TileState tile : tiles.values()) {
            visitTile(tile, visitor, kinds);
        }
    }

    /** Visits only tiles inside the given row and column range. */
    int visitVisible(int rowStart, int rowEnd, int colStart, int colEnd, SurfaceVisitor visitor) {
        return visitVisible(rowStart, rowEnd, colStart, colEnd, visitor, null);
    }

    /**
     * Visits the tiles inside the given row and column range whose active surfaces match the
     * requested kinds, or all kinds when none are supplied. Returns the number of tiles in range.
     */
    int visitVisible(int rowStart, int rowEnd, int colStart, int colEnd, SurfaceVisitor visitor,
                     Kind[] kinds) {
        // Bounds are inclusive; the count includes tiles in range even when none of their layers
        // match the requested kinds.
        if (visitor == null || tilesByRow.isEmpty()) return 0;
        int firstRow = Math.max(0, rowStart);
        int lastRow = Math.min(tilesByRow.size() - 1, rowEnd);
        if (firstRow > lastRow || colStart > colEnd) return 0;
        int visited = 0;
        for (int row = firstRow; row <= lastRow; row++) {
            Map<Integer, TileState> rowTiles = tilesByRow.get(row);
            if (rowTiles.isEmpty()) continue;
            for (TileState tile : rowTiles.values()) {
                if (tile.col < colStart || tile.col > colEnd) continue;
                visited++;
                visitTile(tile, visitor, kinds);
            }
        }
        return visited;
    }

    private void visitTile(TileState tile, SurfaceVisitor visitor, Kind[] kinds) {
        if (kinds == null) {
            for (Surface surface : tile.surfaces.values()) {
                visitor.visit(tile.row, tile.col, surface.kind, surface.intensity, surface.color);
            }
            return;
        }
        for (Kind kind : kinds) {
            Surface surface = tile.surfaces.get(kind);
            if (surface != null) {
                visitor.visit(tile.row, tile.col, kind, surface.intensity, surface.color);
            }
        }
    }

    /**
     * Tries each direction once, starting from a hashed offset, and places at most one child
     * deposit. A success zeroes this layer's budget while the child gets budget minus one, so the
     * budget limits chain depth: budget 3 gives a chain of children with 2, 1 and 0. If no
     * direction accepts, another spread event is queued.
     */
    private void spread(TileState source, Surface surface) {
        int[][] dirs = directions(surface.shape, surface.kind);
        // The start depends on position, kind and tick, so the same state always probes in the
        // same order.
        int start = Math.floorMod(mix(source.row, source.col, surface.kind.ordinal(), (int) tick), dirs.length);
        boolean spreadSucceeded = false;
        for (int probe = 0; probe < dirs.length; probe++) {
            int[] delta = dirs[(start + probe) % dirs.length];
            // Direction entries are {column offset, row offset}.
            int targetRow = source.row + delta[1];
            int targetCol = source.col + delta[0];
            if (!open(targetRow, targetCol) || isInert(targetRow, targetCol) || has(targetRow, targetCol, surface.kind)) continue;
            double affinity = affinity(targetRow, targetCol, surface.kind);
            // Acceptance probability grows with affinity: 1.0 gives 0.34, 2.25 gives 0.765 and
            // 0.30 gives 0.102.
            double acceptedChance = Math.min(0.92, 0.34 * affinity);
            // Hashed into 0.000 to 0.999 from target, intensity, budget and tick, so it is
            // repeatable rather than random.
            double chance = Math.floorMod(mix(targetRow, targetCol, surface.intensity, surface.spreadBudget ^ (int) tick), 1000) / 1000.0;
            if (chance > acceptedChance) continue;
            // The child inherits the remaining lifetime with a floor of 30: expiresAt 100 at tick
            // 90 gives 30. Intensity drops by 8 with a floor of 8, so 50 becomes 42 and 12 becomes
            // 8.
            int spreadTicksRemaining = Math.max(30, surface.expiresAt - (int) tick);
            deposit(new Deposit(surface.kind, targetRow, targetCol, Math.max(8, surface.intensity - 8),
                    spreadTicksRemaining, surface.spreadBudget - 1, surface.color, surface.shape, surface.hostile));
            // The budget is zeroed whether or not the child deposit succeeded or reacted instead.
            surface.spreadBudget = 0;
            spreadSucceeded = true;
            break;
        }
        if (!spreadSucceeded && surface.spreadBudget > 0 && surface.expiresAt > tick) {
            surface.spreadEvent = new Event((int) tick + spreadInterval(source.row, source.col, surface.kind),
                    sequence++, key(source.row, source.col), surface.kind, surface.generation, false);
            events.add(surface.spreadEvent);
        }
    }

    private void schedule(TileState tile, Surface surface) {
        // Clearing first keeps at most one expiry event and one spread event queued per layer.
        cancelEvents(surface);
        long key = key(tile.row, tile.col);
        surface.expiryEvent = new Event(surface.expiresAt, sequence++, key, surface.kind, surface.generation, true);
        events.add(surface.expiryEvent);
        // ECHO layers never spread; they only wait to expire or be consumed by triggerEcho.
        if (surface.spreadBudget > 0 && surface.kind != Kind.ECHO) {
            surface.spreadEvent = new Event((int) tick + spreadInterval(tile.row, tile.col, surface.kind),
                    sequence++, key, surface.kind, surface.generation, false);
            events.add(surface.spreadEvent);
        }
    }

    private int spreadInterval(int row, int col, Kind kind) {
        double affinity = affinity(row, col, kind);
        return Math.max(8, (int) Math.round(SPREAD_INTERVAL / Math.max(0.45, affinity)));
    }

    /**
     * SOLVENT and RESIN reduce each other by the full incoming intensity, and SOLVENT also reduces
     * PIGMENT by half its intensity (at least 1). Example: SOLVENT 30 on RESIN 50 and PIGMENT 20
     * leaves RESIN 20 and PIGMENT 5, and both reductions count as one reaction.
     */
    private boolean reactOpposites(TileState tile, Deposit deposit) {
        Kind opposite = deposit.kind() == Kind.SOLVENT ? Kind.RESIN
                : deposit.kind() == Kind.RESIN ? Kind.SOLVENT : null;
        Surface opposed = opposite == null ? null : tile.surfaces.get(opposite);
        boolean reacted = false;
        if (opposed != null) {
            opposed.intensity -= deposit.intensity();
            if (opposed.intensity <= 0) removeSurface(tile, opposite);
            reacted = true;
        }
        if (deposit.kind() == Kind.SOLVENT) {
            Surface pigment = tile.surfaces.get(Kind.PIGMENT);
            if (pigment != null) {
                pigment.intensity -= Math.max(1, deposit.intensity() / 2);
                if (pigment.intensity <= 0) removeSurface(tile, Kind.PIGMENT);
                reacted = true;
            }
        }
        return reacted;
    }

    /**
     * Consumes the tile's ECHO layer and re-deposits a copy of the incoming kind one step away, in
     * one of four hashed directions, with half the intensity (at least 6), half the duration (at
     * least 30) and no spread budget. The neighbor can hold its own ECHO, so copies may chain; the
     * ECHO here is removed even if the neighbor is off-grid.
     */
    private void triggerEcho(TileState tile, Deposit incoming) {
        if (incoming.kind() == Kind.ECHO) return;
        Surface echo = tile.surfaces.get(Kind.ECHO);
        if (echo == null || echo.intensity <= 0) return;
        int direction = Math.floorMod(mix(tile.row, tile.col, incoming.kind().ordinal(), echo.intensity), 4);
        int[][] beam = {{1, 0}, {0, 1}, {-1, 0}, {0, -1}};
        int row = tile.row + beam[direction][1];
        int col = tile.col + beam[direction][0];
        removeSurface(tile, Kind.ECHO);
        deposit(new Deposit(incoming.kind(), row, col, Math.max(6, incoming.intensity() / 2),
                Math.max(30, incoming.duration() / 2), 0, incoming.color(), incoming.shape(), incoming.hostile()));
    }

    private double affinity(int row, int col, Kind kind) {
        // Enum.valueOf throws IllegalArgumentException unless the substrate enum has a constant
        // with the same name as every Kind.
        WorldFloorSubstrate.SurfaceKind target = WorldFloorSubstrate.SurfaceKind.valueOf(kind.name());
        double value = 1.0;
        for (WorldFloorSubstrate.Property property : WorldFloorSubstrate.Property.values()) {
            if (!WorldFloorSubstrate.has(property, context.biome(), context.variant(row, col), row, col,
                    context.blocked(row, col))) continue;
            // Factors from every property present on the cell multiply: two factors of 1.5 give
            // 2.25, and two of 0.5 give 0.25, clamped below to 0.30.
            value *= WorldFloorSubstrate.spreadAffinity(property, target);
        }
        return Math.max(0.30, Math.min(2.25, value));
    }

    /**
     * Inert cells refuse both direct deposits and spreading into them.
     */
    private boolean isInert(int row, int col) {
        return WorldFloorSubstrate.has(WorldFloorSubstrate.Property.INERT, context.biome(),
                context.variant(row, col), row, col, context.blocked(row, col));
    }

    /**
     * Reads the context directly, so it relies on a non-null context.
     */
    private boolean open(int row, int col) {
        return row >= 0 && col >= 0 && row < context.rows() && col < context.cols()
                && !context.blocked(row, col);
    }

    int scheduledEventCount() { return events.size(); }

    /**
     * Clearing the handles lets later calls run again without effect.
     */
    private void cancelEvents(Surface surface) {
        if (surface.expiryEvent != null) events.remove(surface.expiryEvent);
        if (surface.spreadEvent != null) events.remove(surface.spreadEvent);
        surface.expiryEvent = null;
        surface.spreadEvent = null;
    }

    private void removeSurface(TileState tile, Kind kind) {
        Surface surface = tile.surfaces.remove(kind);
        if (surface != null) cancelEvents(surface);
    }

    private void removeTile(long key, TileState tile) {
        for (Surface surface : tile.surfaces.values()) cancelEvents(surface);
        tiles.remove(key);
        removeFromRowIndex(tile);
    }

    private void removeFromRowIndex(TileState tile) {
        if (tile == null || tile.row < 0 || tile.row >= tilesByRow.size()) return;
        Map<Integer, TileState> row = tilesByRow.get(tile.row);
        row.remove(tile.col);
        lookupRows[tile.row][tile.col] = null;
        // Dropping an empty row makes tileAt return null early; indexTile allocates the row again
        // when needed.
        if (row.isEmpty()) lookupRows[tile.row] = null;
    }

    private TileState tileAt(int row, int col) {
        // Coordinates outside the lookup arrays read as empty instead of throwing, which the
        // public query methods rely on.
        if (row < 0 || row >= lookupRows.length || col < 0 || col >= lookupColumns) return null;
        TileState[] rowValues = lookupRows[row];
        return rowValues == null ? null : rowValues[col];
    }

    private void indexTile(TileState tile) {
        TileState[] rowValues = lookupRows[tile.row];
        if (rowValues == null) {
            // Rows are created at the current lookup width, which expandToContext may have
            // increased.
            rowValues = new TileState[lookupColumns];
            lookupRows[tile.row] = rowValues;
        }
        rowValues[tile.col] = tile;
        tilesByRow.get(tile.row).put(tile.col, tile);
    }

    private int safeTick(int duration) {
        // Clamped so tick plus duration cannot overflow the int used for expiry and event due
        // ticks.
        return (int) Math.min(Integer.MAX_VALUE, tick + Math.max(1, duration));
    }

    /**
     * Only LATTICE follows its shape; TRIANGLE gives three directions and CIRCLE adds the four
     * diagonals. Entries are {column offset, row offset}.
     */
    private static int[][] directions(ShapeChoice shape, Kind kind) {
        if (kind != Kind.LATTICE) return new int[][] {{1, 0}, {0, 1}, {-1, 0}, {0, -1}};
        return switch (shape) {
            case SQUARE -> new int[][] {{1, 0}, {0, 1}, {-1, 0}, {0, -1}};
            case TRIANGLE -> new int[][] {{1, 0}, {-1, 1}, {-1, -1}};
            case CIRCLE -> new int[][] {{1, 0}, {0, 1}, {-1, 0}, {0, -1}, {1, 1}, {-1, 1}, {-1, -1}, {1, -1}};
        };
    }

    /**
     * Averages channels weighted by intensity, then snaps them: red 255 at 50 mixed with blue 255
     * at 50 gives (127, 0, 127), which quantizes to (119, 0, 119).
     */
    private static Color mixQuantized(Color base, int baseIntensity, Color incoming, int incomingIntensity) {
        Color next = incoming == null ? new Color(132, 231, 188) : incoming;
        if (base == null || baseIntensity <= 0) return quantize(next);
        int total = Math.max(1, baseIntensity + Math.max(1, incomingIntensity));
        return quantize(new Color(
                (base.getRed() * baseIntensity + next.getRed() * incomingIntensity) / total,
                (base.getGreen() * baseIntensity + next.getGreen() * incomingIntensity) / total,
                (base.getBlue() * baseIntensity + next.getBlue() * incomingIntensity) / total));
    }

    private static Color quantize(Color color) {
        return new Color(quantizeChannel(color.getRed()), quantizeChannel(color.getGreen()),
                quantizeChannel(color.getBlue()));
    }

    private static int quantizeChannel(int value) {
        // Rounds to a multiple of 17, leaving 16 levels from 0 to 255: 200 becomes 12 × 17 = 204.
        int step = (int) Math.round(value / 17.0) * 17;
        return Math.min(255, Math.max(0, step));
    }

    private static long key(int row, int col) {
        // Masking the column stops a negative column from sign-extending into the row bits.
        return (((long) row) << 32) ^ (col & 0xffffffffL);
    }

    /**
     * Integer hash whose overflow wraps; callers reduce it with floorMod so negative results still
     * give valid indexes.
     */
    private static int mix(int a, int b, int c, int d) {
        int value = a * 73856093 ^ b * 19349663 ^ c * 83492791 ^ d * 31337;
        value = (value ^ (value >>> 16)) * 0x7feb352d;
        return value ^ (value >>> 15);
    }

    /** Read-only view of an active tile. */
    static final class TileView {
        private final TileState state;
        TileView(TileState state) { this.state = state; }
        int row() { return state.row; }
        int col() { return state.col; }
        boolean has(Kind kind) { return state.surfaces.containsKey(kind); }
        int intensity(Kind kind) { Surface surface = state.surfaces.get(kind); return surface == null ? 0 : surface.intensity; }
        Color color(Kind kind) { Surface surface = state.surfaces.get(kind); return surface == null ? null : surface.color; }
    }

    private static final class TileState {
        final int row;
        final int col;
        /**
         * EnumMap iterates in Kind declaration order, which sets visit order within a tile.
         */
        final EnumMap<Kind, Surface> surfaces = new EnumMap<>(Kind.class);
        TileState(int row, int col) { this.row = row; this.col = col; }
    }

    private static final class Surface {
        final Kind kind;
        int intensity;
        int expiresAt;
        int spreadBudget;
        int generation;
        /**
         * Handles to queued events, kept so they can be removed from the set when the layer is
         * rescheduled or removed.
         */
        Event expiryEvent;
        Event spreadEvent;
        Color color;
        ShapeChoice shape = ShapeChoice.CIRCLE;
        boolean hostile;
        Surface(Kind kind) { this.kind = kind; }
    }

    /**
     * Events due on the same tick fire in the order they were created.
     */
    private record Event(int due, long sequence, long key, Kind kind, int generation, boolean expiry)
            implements Comparable<Event> {
        @Override
        public int compareTo(Event other) {
            int byDue = Integer.compare(due, other.due);
            return byDue != 0 ? byDue : Long.compare(sequence, other.sequence);
        }
    }
}
