/*
 * Places corridor fixtures along the paths between rooms, using only the layout, the tile grid and
 * a seed, so the same inputs always give the same list. For each connection, corridorCandidates
 * samples open, room-free points on the corridor path. plan then picks up to three evenly spaced
 * anchors with a seeded offset, and nearestAvailable shifts each anchor to the closest candidate
 * that keeps its distance from every fixture placed so far, including those on earlier
 * connections. Each placed fixture takes its kind, size, orientation, infection and substrate from
 * a per-anchor seed and the tile it lands on.
 */
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/**
 * Deterministically distributes device clusters along each connection's corridor path.
 */
final class WorldCorridorDressingPlanService {
    /**
     * Candidates must stay this many tiles outside every room rectangle.
     */
    private static final double ROOM_CLEARANCE_TILES = 0.75;
    /**
     * Minimum gap between any two placed fixtures, in tiles, across all connections.
     */
    private static final double MINIMUM_SPACING_TILES = 4.0;

    private WorldCorridorDressingPlanService() {}

    static List<WorldCorridorDressing> plan(WorldMapGenerator.LayoutPlan plan,
                                            boolean[][] blocked,
                                            int[][] materialRuns,
                                            MapBiome biome,
                                            long traversalSeed,
                                            int tileSize) {
        // Missing or empty inputs, or a non-positive tile size, give an empty list instead of an
        // exception.
        if (plan == null || plan.connections().isEmpty() || tileSize <= 0
                || blocked == null || blocked.length == 0 || materialRuns == null || materialRuns.length == 0) {
            return List.of();
        }
        List<WorldCorridorDressing> out = new ArrayList<>();
        List<Rectangle> roomBounds = plan.roomBounds();
        for (int connection = 0; connection < plan.connections().size(); connection++) {
            List<Candidate> candidates = corridorCandidates(
                    plan.connections().get(connection), roomBounds, blocked, tileSize);
            // Corridors with fewer than three sample points get no fixtures.
            if (candidates.size() < 3) continue;

            // One anchor per twelve candidates, plus one, capped at three: 11 candidates give 1,
            // 12 give 2, and 24 or more give 3.
            int anchorCount = Math.max(1, Math.min(3, 1 + candidates.size() / 12));
            // The seeded start only shifts the anchors slightly (it is divided by anchorCount + 1
            // below), so they stay spread along the corridor.
            int deterministicStart = Math.floorMod(mix(
                            traversalSeed, connection, candidates.size()),
                    candidates.size());
            for (int anchor = 0; anchor < anchorCount; anchor++) {
                // Anchors sit at even fractions of the candidate list, pushed by the seeded
                // offset. With 30 candidates, 3 anchors and a start of 8, the requests are 7+2=9,
                // 15+2=17 and 22+2=24.
                int requested = Math.floorMod(
                        ((anchor + 1) * candidates.size() / (anchorCount + 1))
                                + deterministicStart / Math.max(2, anchorCount + 1),
                        candidates.size());
                Candidate chosen = nearestAvailable(
                        candidates, requested, out, tileSize * MINIMUM_SPACING_TILES);
                // If every candidate is too close to an earlier fixture, this anchor places
                // nothing.
                if (chosen == null) continue;
                long seed = mix(traversalSeed, connection, anchor, 4850185837071322962L);
                WorldCorridorDressing.Kind kind = kindFor(connection, anchor, seed);
                int orientation = orientation(chosen, seed);
                WorldFloorSubstrate.Property substrate = WorldMaterialTopology.materialAt(
                        blocked, materialRuns, biome, tileIndex(chosen.y(), tileSize), tileIndex(chosen.x(), tileSize));
                // The size grows with tile size plus a seeded jitter and is clamped per kind. With
                // tileSize 48, a TERMINAL is 60 plus 0..8, inside its 52..72 range.
                int size = switch (kind) {
                    case TERMINAL -> Math.min(72, Math.max(52, tileSize + 12 + Math.floorMod((int) seed, 9)));
                    case LED_ASSEMBLY -> Math.min(72, Math.max(54, tileSize + 15 + Math.floorMod((int) seed, 9)));
                    case CAPACITOR_BANK -> Math.min(82, Math.max(62, tileSize + 22 + Math.floorMod((int) seed, 11)));
                    case DIODE_BANK -> Math.min(76, Math.max(56, tileSize + 18 + Math.floorMod((int) seed, 9)));
                };
                // The variant folds the seed's high and low halves together; the record wraps it
                // into 0..3.
                out.add(new WorldCorridorDressing(chosen.x(), chosen.y(), size, kind, substrate,
                        motifFor(biome), infectionFor(seed), orientation, (int) (seed ^ (seed >>> 32)), seed));
            }
        }
        return List.copyOf(out);
    }

    /**
     * Samples each path segment at whole-tile intervals, skipping the endpoints, and keeps points
     * that are on open tiles and clear of rooms.
     */
    private static List<Candidate> corridorCandidates(WorldMapGenerator.Connection connection,
                                                      List<Rectangle> roomBounds,
                                                      boolean[][] blocked,
                                                      int tileSize) {
        List<Candidate> candidates = new ArrayList<>();
        List<WorldCircuitNetwork.Point> path = WorldCircuitNetworkGenerator.corridorPath(connection, tileSize);
        for (int i = 1; i < path.size(); i++) {
            WorldCircuitNetwork.Point a = path.get(i - 1);
            WorldCircuitNetwork.Point b = path.get(i);
            double dx = b.x() - a.x();
            double dy = b.y() - a.y();
            double length = Math.hypot(dx, dy);
            // Segments shorter than one tile give no samples.
            if (length < tileSize) continue;
            // A segment five tiles long yields points at 1/5, 2/5, 3/5 and 4/5 of its length.
            int inset = Math.max(1, (int) Math.floor(length / tileSize));
            for (int step = 1; step < inset; step++) {
                double u = step / (double) inset;
                double x = a.x() + dx * u;
                double y = a.y() + dy * u;
                if (!open(blocked, x, y, tileSize)
                        || insideRoom(roomBounds, x, y, tileSize, tileSize * ROOM_CLEARANCE_TILES)) continue;
                // Marked horizontal when the segment runs at least as far in x as in y, ties
                // included.
                Candidate candidate = new Candidate(x, y, Math.abs(dx) >= Math.abs(dy));
                // A point within 0.8 tile of the last kept candidate is dropped, so corner joins
                // do not produce near-duplicates. Only the most recent candidate is compared.
                if (candidates.isEmpty() || distance(candidates.get(candidates.size() - 1), candidate)
                        >= tileSize * 0.8) {
                    candidates.add(candidate);
                }
            }
        }
        return candidates;
    }

    /**
     * Searches outward from the preferred index, trying +radius then -radius and wrapping around
     * the list. It returns the first candidate at least minimumSpacing from every existing
     * fixture, or null if none qualifies.
     */
    private static Candidate nearestAvailable(List<Candidate> candidates,
                                              int preferred,
                                              List<WorldCorridorDressing> existing,
                                              double minimumSpacing) {
        for (int radius = 0; radius < candidates.size(); radius++) {
            for (int direction : new int[] { preferred + radius, preferred - radius }) {
                Candidate candidate = candidates.get(Math.floorMod(direction, candidates.size()));
                boolean clear = true;
                for (WorldCorridorDressing other : existing) {
                    if (Math.hypot(candidate.x() - other.x(), candidate.y() - other.y()) < minimumSpacing) {
                        clear = false;
                        break;
                    }
                }
                if (clear) return candidate;
            }
        }
        return null;
    }

    private static WorldCorridorDressing.Kind kindFor(int connection, int anchor, long seed) {
        WorldCorridorDressing.Kind[] kinds = {
                WorldCorridorDressing.Kind.TERMINAL,
                WorldCorridorDressing.Kind.LED_ASSEMBLY,
                WorldCorridorDressing.Kind.CAPACITOR_BANK,
                WorldCorridorDressing.Kind.DIODE_BANK
        };
        // Kinds rotate with connection + anchor, and the seed's lowest bit shifts the choice by
        // one.
        return kinds[Math.floorMod(connection + anchor + (int) (seed & 1L), kinds.length)];
    }

    private static int orientation(Candidate candidate, long seed) {
        // 0 or 1 for horizontal or vertical runs, plus 2 when the seed is odd, giving 0..3.
        return Math.floorMod((candidate.horizontal() ? 0 : 1) + ((seed & 1L) == 0L ? 0 : 2), 4);
    }

    private static WorldCorridorDressing.Infection infectionFor(long seed) {
        // Rolls 0-5 give NONE (six in ten), 6-7 ALKALINE_CONSUMPTION, 8 RUPTURE_SCAR and 9
        // FUNGAL_COLONY.
        int roll = Math.floorMod((int) (seed ^ (seed >>> 29)), 10);
        if (roll < 6) return WorldCorridorDressing.Infection.NONE;
        if (roll < 8) return WorldCorridorDressing.Infection.ALKALINE_CONSUMPTION;
        if (roll == 8) return WorldCorridorDressing.Infection.RUPTURE_SCAR;
        return WorldCorridorDressing.Infection.FUNGAL_COLONY;
    }

    /**
     * Points outside the grid, or on a null row, count as blocked.
     */
    private static boolean open(boolean[][] blocked, double x, double y, int tileSize) {
        int row = tileIndex(y, tileSize);
        int col = tileIndex(x, tileSize);
        return row >= 0 && row < blocked.length && blocked[row] != null
                && col >= 0 && col < blocked[row].length && !blocked[row][col];
    }

    private static boolean insideRoom(List<Rectangle> rooms,
                                      double x,
                                      double y,
                                      int tileSize,
                                      double clearance) {
        for (Rectangle room : rooms) {
            // Room rectangles are in tiles; they are converted to pixels and grown by the
            // clearance on every side.
            double left = room.x * (double) tileSize - clearance;
            double top = room.y * (double) tileSize - clearance;
            double right = (room.x + room.width) * (double) tileSize + clearance;
            double bottom = (room.y + room.height) * (double) tileSize + clearance;
            if (x >= left && x <= right && y >= top && y <= bottom) return true;
        }
        return false;
    }

    /**
     * Math.floor keeps negative pixels on negative tile indices rather than rounding them toward
     * zero.
     */
    private static int tileIndex(double pixel, int tileSize) {
        return (int) Math.floor(pixel / tileSize);
    }

    private static double distance(Candidate a, Candidate b) {
        return Math.hypot(a.x() - b.x(), a.y() - b.y());
    }

    private static WorldCorridorDressing.BiomeMotif motifFor(MapBiome biome) {
        // A null biome uses the PRISM_GALLERY motif.
        return switch (biome == null ? MapBiome.PRISM_GALLERY : biome) {
            case PRISM_GALLERY, ECHO_NEXUS -> WorldCorridorDressing.BiomeMotif.OPTICAL_CALIBRATION;
            case VERDANT_MOSAIC -> WorldCorridorDressing.BiomeMotif.ROOT_MEMBRANE;
            case ASHEN_VECTOR -> WorldCorridorDressing.BiomeMotif.EXHAUST_SCAR;
            case GILDED_FRACTAL -> WorldCorridorDressing.BiomeMotif.RECURSION_INLAY;
            case VIOLET_DEPTHS -> WorldCorridorDressing.BiomeMotif.NULL_SEAL;
        };
    }

    /**
     * Folds each value into the state with shifts, an add and a multiply, then applies a final
     * xor-shift. Equal inputs always give equal output, and value order matters.
     */
    private static long mix(long seed, long... values) {
        long state = seed ^ 0x9E3779B97F4A7C15L;
        for (long value : values) {
            state ^= value + 0x9E3779B97F4A7C15L + (state << 6) + (state >>> 2);
            state = (state ^ (state >>> 29)) * 0xBF58476D1CE4E5B9L;
        }
        return state ^ (state >>> 31);
    }

    private record Candidate(double x, double y, boolean horizontal) {}
}
