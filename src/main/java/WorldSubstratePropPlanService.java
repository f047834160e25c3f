/*
 * Plans deterministic decorative props for one room on a tile grid and returns a Plan of
 * pixel-positioned Placements. plan samples open cells on a spaced grid inside the room and
 * buckets them by floor material. The one or two best-represented materials each get a family
 * group: an anchor, a ring of satellites and scattered residue. Seeded rolls may then add an
 * overgrown group on any material and, once overgrowth is present, overgrown colonies joined by
 * curved chains of mycelial fans. One used-cell set threads through every step so no cell holds
 * two props, and every random choice comes from mix over the seed and room geometry.
 */
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Builds deterministic substrate dressing families for a room. */
final class WorldSubstratePropPlanService {
    /**
     * Model ids are MODEL_BASE plus ordinal, so the 25 families take ids 20 to 44.
     */
    private static final int MODEL_BASE = 20;

    /**
     * Five families per substrate, declared in the same order as the arrays families() returns;
     * organicFamilyForCluster relies on the overgrown ones being consecutive from PUSTULE_COLONY.
     * Reordering or inserting constants shifts every later model id.
     */
    enum Family {
        SERVICE_PLINTH(WorldFloorSubstrate.Property.INERT),
        BALLAST_BLOCKS(WorldFloorSubstrate.Property.INERT),
        DEAD_CABLE_LOOM(WorldFloorSubstrate.Property.INERT),
        SEALED_DRUMS(WorldFloorSubstrate.Property.INERT),
        SURVEY_STAKES(WorldFloorSubstrate.Property.INERT),
        ARMORED_RIBS(WorldFloorSubstrate.Property.HARD),
        HEAT_SINK_BANK(WorldFloorSubstrate.Property.HARD),
        PRESSURE_HOUSING(WorldFloorSubstrate.Property.HARD),
        RIVETED_BRACE(WorldFloorSubstrate.Property.HARD),
        CONDUIT_TRENCH(WorldFloorSubstrate.Property.HARD),
        HONEYCOMB_MANIFOLD(WorldFloorSubstrate.Property.POROUS),
        VENT_CHIMNEYS(WorldFloorSubstrate.Property.POROUS),
        SINTERED_FOAM(WorldFloorSubstrate.Property.POROUS),
        FILTER_STACK(WorldFloorSubstrate.Property.POROUS),
        MINERAL_LATTICE(WorldFloorSubstrate.Property.POROUS),
        PUSTULE_COLONY(WorldFloorSubstrate.Property.OVERGROWN),
        MYCELIAL_FAN(WorldFloorSubstrate.Property.OVERGROWN),
        FRUITING_STALKS(WorldFloorSubstrate.Property.OVERGROWN),
        SHED_MEMBRANE(WorldFloorSubstrate.Property.OVERGROWN),
        VASCULAR_RESIDUE(WorldFloorSubstrate.Property.OVERGROWN),
        GEODE_FAN(WorldFloorSubstrate.Property.FACETED),
        SHARD_ROSETTE(WorldFloorSubstrate.Property.FACETED),
        RESONATOR_CAGE(WorldFloorSubstrate.Property.FACETED),
        CLEAVAGE_DEBRIS(WorldFloorSubstrate.Property.FACETED),
        MACHINE_PRISM(WorldFloorSubstrate.Property.FACETED);

        private final WorldFloorSubstrate.Property substrate;
        Family(WorldFloorSubstrate.Property substrate) { this.substrate = substrate; }
        WorldFloorSubstrate.Property substrate() { return substrate; }
        int model() { return MODEL_BASE + ordinal(); }
    }

    /**
     * NETWORK comes only from addMycelialNetwork; the other kinds come from the anchor, satellite
     * and residue rings of each group.
     */
    enum Kind { ANCHOR, SATELLITE, RESIDUE, NETWORK }

    record Placement(double x, double y, int size, Family family, Kind kind, int variant, long seed) {
        Placement {
            // Whatever formula produced them, size ends in 12..76 and variant in 0..3, with
            // floorMod turning a negative value such as -5 into 3.
            size = Math.max(12, Math.min(76, size));
            variant = Math.floorMod(variant, 4);
        }
        /**
         * Residue pieces and every overgrown family are never destructible; an ARMORED_RIBS
         * satellite, for instance, is.
         */
        boolean destructible() {
            return kind != Kind.RESIDUE && family.substrate() != WorldFloorSubstrate.Property.OVERGROWN;
        }
    }

    record Plan(List<Placement> placements) {
        static Plan empty() { return new Plan(List.of()); }
        /**
         * Null becomes empty, and List.copyOf gives an unmodifiable snapshot, so later changes to
         * the builder list do not reach the plan.
         */
        Plan { placements = placements == null ? List.of() : List.copyOf(placements); }
    }

    private WorldSubstratePropPlanService() {}

    static Plan plan(Rectangle bounds, WorldCircuitNetwork.RoomRole role, long seed,
                     int tileSize, int spacing, boolean[][] blocked, int[][] adapters, MapBiome biome) {
        // Rooms narrower than 8 or shorter than 7 get nothing, as do missing grids; with the
        // two-cell margin a minimum room still samples a 4 by 3 interior.
        if (bounds == null || bounds.width < 8 || bounds.height < 7 || tileSize <= 0
                || blocked == null || blocked.length == 0 || adapters == null || adapters.length == 0) {
            return Plan.empty();
        }
        WorldCircuitNetwork.RoomRole safeRole = role == null
                ? WorldCircuitNetwork.RoomRole.TRANSIT_JUNCTION : role;
        EnumMap<WorldFloorSubstrate.Property, List<Tile>> candidates =
                collectCandidates(bounds, Math.max(1, spacing), blocked, adapters, biome);
        List<WorldFloorSubstrate.Property> ranked = new ArrayList<>(List.of(
                WorldFloorSubstrate.Property.values()));
        // Properties ordered by candidate count, most first; ties go to the lower ordinal because
        // reversed() applies only to the count key.
        ranked.sort(Comparator.comparingInt((WorldFloorSubstrate.Property property) ->
                candidates.get(property).size()).reversed().thenComparingInt(Enum::ordinal));
        int mapped = 0;
        for (List<Tile> tiles : candidates.values()) mapped += tiles.size();
        if (mapped == 0) return Plan.empty();

        // Large rooms get a second group: with spacing 2 the threshold is 1200 cells, so a 40 by
        // 30 room qualifies and a 39 by 30 room does not.
        int groupCount = bounds.width * bounds.height >= spacing * spacing * 300 ? 2 : 1;
        List<Placement> placements = new ArrayList<>();
        Set<Long> used = new HashSet<>();
        for (int i = 0; i < groupCount && i < ranked.size(); i++) {
            WorldFloorSubstrate.Property substrate = ranked.get(i);
            List<Tile> pool = candidates.get(substrate);
            // The top material needs one cell, which it has because mapped is positive; the
            // runner-up needs max(5, mapped/9), for example 10 of 90 sampled cells, or is skipped.
            int minimum = i == 0 ? 1 : Math.max(5, mapped / 9);
            if (pool.size() < minimum) continue;
            // Mixing in the group index and substrate ordinal gives the two groups different start
            // tiles and families.
            long groupSeed = mix(seed, bounds.x, bounds.y, i, substrate.ordinal());
            Family family = familyFor(substrate, safeRole, groupSeed);
            // used is shared by all groups, the intrusion and the encroachment, so each cell gets
            // at most one prop.
            addFamilyGroup(placements, pool, family, groupSeed, tileSize, used);
        }

        // An intrusion is only considered when no overgrown family was chosen; its pool spans
        // every material, so overgrowth can appear on any floor.
        if (!placements.stream().anyMatch(placement -> placement.family().substrate()
                == WorldFloorSubstrate.Property.OVERGROWN)
                && shouldAddOrganicIntrusion(seed, biome, bounds.width * bounds.height)) {
            List<Tile> pool = new ArrayList<>();
            for (WorldFloorSubstrate.Property substrate : WorldFloorSubstrate.Property.values()) {
                pool.addAll(candidates.get(substrate));
            }
            // A fixed salt keeps this seed apart from the group seeds built from the same seed and
            // position.
            long intrusionSeed = mix(seed, bounds.x, bounds.y, 5715709222898451276L);
            addFamilyGroup(placements, pool, familyFor(WorldFloorSubstrate.Property.OVERGROWN,
                    safeRole, intrusionSeed), intrusionSeed, tileSize, used);
        }
        // This check runs after the intrusion, so a freshly added intrusion can itself enable
        // encroachment.
        if (placements.stream().anyMatch(placement -> placement.family().substrate()
                == WorldFloorSubstrate.Property.OVERGROWN)
                && shouldExpandOrganicEncroachment(seed, biome, bounds.width * bounds.height)) {
            List<Tile> pool = new ArrayList<>();
            for (WorldFloorSubstrate.Property substrate : WorldFloorSubstrate.Property.values()) {
                pool.addAll(candidates.get(substrate));
            }
            addOrganicEncroachment(placements, pool, bounds, safeRole,
                    mix(seed, bounds.x, bounds.y, 4994003057596515144L), tileSize, used);
        }
        return new Plan(placements);
    }

    /**
     * Rooms under 96 cells never get one; otherwise the chance is 42 percent, 72 in
     * VERDANT_MOSAIC, plus 10 from 420 cells up, so 82 for a large verdant room. The roll uses
     * seed and area only, not position.
     */
    private static boolean shouldAddOrganicIntrusion(long seed, MapBiome biome, int area) {
        if (area < 96) return false;
        int chance = biome == MapBiome.VERDANT_MOSAIC ? 72 : 42;
        if (area >= 420) chance += 10;
        return Math.floorMod((int) mix(seed, area, 4776436068969306444L), 100) < chance;
    }

    /**
     * Needs 260 cells; the chance is 42 percent, 58 in VERDANT_MOSAIC, plus 14 from 560 cells up,
     * so 72 for a large verdant room.
     */
    private static boolean shouldExpandOrganicEncroachment(long seed, MapBiome biome, int area) {
        if (area < 260) return false;
        int chance = biome == MapBiome.VERDANT_MOSAIC ? 58 : 42;
        if (area >= 560) chance += 14;
        return Math.floorMod((int) mix(seed, area, 4850179227201917517L), 100) < chance;
    }

    /**
     * Places two colonies, three from 760 cells, then threads a mycelial chain from the first
     * anchor to each other anchor; with fewer than two anchors no chain is drawn.
     */
    private static void addOrganicEncroachment(List<Placement> placements, List<Tile> pool,
                                               Rectangle bounds, WorldCircuitNetwork.RoomRole role,
                                               long seed, int tileSize, Set<Long> used) {
        if (pool.isEmpty()) return;
        int clusterCount = bounds.width * bounds.height >= 760 ? 3 : 2;
        List<Tile> anchors = new ArrayList<>();
        // Targets sit at evenly spaced angles from a seed-chosen start, 0.28 of the width and 0.25
        // of the height from the room centre in cell units, so two clusters face each other.
        double startAngle = Math.floorMod(seed, 360L) * Math.PI / 180.0;
        for (int i = 0; i < clusterCount; i++) {
            double angle = startAngle + i * Math.PI * 2.0 / clusterCount;
            Tile anchor = nearestUnused(pool, bounds.getCenterX() + Math.cos(angle) * bounds.width * 0.28,
                    bounds.getCenterY() + Math.sin(angle) * bounds.height * 0.25, used, seed + i * 211L);
            if (anchor == null) continue;
            Family family = organicFamilyForCluster(role, seed, i);
            addOrganicColonyAt(placements, pool, family, anchor, seed + i * 307L, tileSize, used);
            anchors.add(anchor);
        }
        for (int i = 1; i < anchors.size(); i++) {
            addMycelialNetwork(placements, pool, anchors.get(0), anchors.get(i),
                    seed + i * 401L, tileSize, used);
        }
    }

    private static Family organicFamilyForCluster(WorldCircuitNetwork.RoomRole role, long seed, int index) {
        Family[] organic = families(WorldFloorSubstrate.Property.OVERGROWN);
        Family base = familyFor(WorldFloorSubstrate.Property.OVERGROWN, role, seed);
        // Base's index in the overgrown array plus two per cluster, wrapped: base FRUITING_STALKS
        // (2) gives 2, 4, then 6 mod 5 = 1, MYCELIAL_FAN.
        int offset = base.ordinal() - Family.PUSTULE_COLONY.ordinal() + index * 2;
        return organic[Math.floorMod(offset, organic.length)];
    }

    private static void addOrganicColonyAt(List<Placement> placements, List<Tile> pool, Family family,
                                           Tile anchor, long seed, int tileSize, Set<Long> used) {
        // Marked used before the rings so no satellite or residue can land on the anchor.
        used.add(tileKey(anchor));
        // Colony anchors are larger than addFamilyGroup's, 60..72 against 48..64.
        placements.add(placement(anchor, family, Kind.ANCHOR,
                60 + Math.floorMod((int) seed, 13), seed, tileSize));
        // 4 to 6 satellites spaced evenly around the anchor at reaches cycling 2.3, 3.15 and 4.0
        // cells, each snapped to the nearest free cell.
        int satellites = 4 + Math.floorMod((int) (seed >>> 9), 3);
        for (int i = 0; i < satellites; i++) {
            double angle = Math.floorMod(seed, 360L) * Math.PI / 180.0
                    + i * Math.PI * 2.0 / satellites;
            double reach = 2.3 + (i % 3) * 0.85;
            Tile satellite = nearestUnused(pool, anchor.col + Math.cos(angle) * reach,
                    anchor.row + Math.sin(angle) * reach, used, seed + i * 43L);
            if (satellite == null) continue;
            used.add(tileKey(satellite));
            placements.add(placement(satellite, family, Kind.SATELLITE,
                    32 + Math.floorMod((int) (seed + i * 17L), 13), seed + i * 73L, tileSize));
        }
        // 6 to 9 residue pieces at seed-scattered angles and reaches of 1.4..5.6 cells, sized
        // 27..48.
        int residue = 6 + Math.floorMod((int) (seed >>> 17), 4);
        for (int i = 0; i < residue; i++) {
            double angle = Math.floorMod(seed + i * 79L, 360L) * Math.PI / 180.0;
            double reach = 1.4 + Math.floorMod(seed + i * 31L, 43L) / 10.0;
            Tile added = nearestUnused(pool, anchor.col + Math.cos(angle) * reach,
                    anchor.row + Math.sin(angle) * reach, used, seed + i * 103L);
            if (added == null) continue;
            used.add(tileKey(added));
            placements.add(placement(added, family, Kind.RESIDUE,
                    27 + Math.floorMod((int) (seed + i * 19L), 22), seed + i * 127L, tileSize));
        }
    }

    /**
     * Lays waypoints along a sine-bowed arc between the anchors, excluding both endpoints, each
     * turned along the arc's tangent.
     */
    private static void addMycelialNetwork(List<Placement> placements, List<Tile> pool, Tile start,
                                           Tile end, long seed, int tileSize, Set<Long> used) {
        double dx = end.col - start.col;
        double dy = end.row - start.row;
        double length = Math.hypot(dx, dy);
        // About one waypoint per 1.45 cells: length 7.25 gives 5 steps and 4 waypoints; coincident
        // anchors still give one.
        int steps = Math.max(2, (int) Math.ceil(length / 1.45));
        // The low seed bit picks the bow side; its magnitude is 1.05..1.65 cells.
        double bend = ((seed & 1L) == 0 ? 1.0 : -1.0) * (1.05 + Math.floorMod(seed >>> 11, 7L) / 10.0);
        for (int i = 1; i < steps; i++) {
            double progress = i / (double) steps;
            // The offset runs along the unit normal (-dy, dx)/length, zero at both ends and full
            // bend at the midpoint; max(1.0, length) keeps the division finite for coincident
            // anchors.
            double arc = Math.sin(progress * Math.PI) * bend;
            Tile waypoint = nearestUnused(pool,
                    start.col + dx * progress - dy / Math.max(1.0, length) * arc,
                    start.row + dy * progress + dx / Math.max(1.0, length) * arc,
                    used, seed + i * 149L);
            if (waypoint == null) continue;
            used.add(tileKey(waypoint));
            // Derivative of the offset with respect to progress; added along the normal to (dx,
            // dy) it gives the curve's tangent.
            double derivative = Math.cos(progress * Math.PI) * Math.PI * bend;
            double tx = dx - dy / Math.max(1.0, length) * derivative;
            double ty = dy + dx / Math.max(1.0, length) * derivative;
            // The tangent angle rounds to a 45-degree octant, folded mod 4 so opposite directions
            // share a variant: +y gives 2, while -x gives 4, hence 0 like +x.
            int variant = Math.floorMod((int) Math.round(Math.atan2(ty, tx) / (Math.PI / 4.0)), 4);
            // Network fans sit exactly on cell centres without placement()'s jitter and always use
            // MYCELIAL_FAN, whatever the colony families.
            placements.add(new Placement((waypoint.col + 0.5) * tileSize,
                    (waypoint.row + 0.5) * tileSize,
                    60 + Math.floorMod((int) (seed + i * 11L), 11),
                    Family.MYCELIAL_FAN, Kind.NETWORK, variant, seed + i * 163L));
        }
    }

    /**
     * Picks one of the substrate's five families from the room role, moved by the seed at most one
     * step either way.
     */
    static Family familyFor(WorldFloorSubstrate.Property substrate, WorldCircuitNetwork.RoomRole role,
                            long seed) {
        WorldFloorSubstrate.Property resolved = substrate == null
                ? WorldFloorSubstrate.Property.INERT : substrate;
        WorldCircuitNetwork.RoomRole safeRole = role == null
                ? WorldCircuitNetwork.RoomRole.TRANSIT_JUNCTION : role;
        Family[] group = families(resolved);
        int roleOffset = switch (safeRole) {
            case PROCESSING_CENTER -> 0;
            case TRANSIT_JUNCTION -> 1;
            case SIGNAL_ROUTER -> 2;
            case ENERGY_STORAGE -> 3;
            case CHROMATIC_CONTAINMENT -> 4;
        };
        // XOR-folding the high half into the low half before the cast lets both halves of the seed
        // affect the pick.
        long diversity = Math.floorMod((int) (seed ^ (seed >>> 32)), 3); // 0, 1 or 2; shifted to -1..+1 below.
        // SIGNAL_ROUTER (2) with diversity 0 picks index 1; PROCESSING_CENTER with diversity 0
        // wraps -1 to index 4.
        return group[Math.floorMod(roleOffset + (int) diversity - 1, group.length)];
    }

    static boolean isFamilyModel(int model) {
        return model >= MODEL_BASE && model < MODEL_BASE + Family.values().length;
    }

    /**
     * Inverse of Family.model(); null for any id outside 20..44.
     */
    static Family familyForModel(int model) {
        return isFamilyModel(model) ? Family.values()[model - MODEL_BASE] : null;
    }

    /**
     * Every property gets a list up front, so plan can call get(property).size() for materials
     * absent from the room.
     */
    private static EnumMap<WorldFloorSubstrate.Property, List<Tile>> collectCandidates(
            Rectangle bounds, int spacing, boolean[][] blocked, int[][] adapters, MapBiome biome) {
        EnumMap<WorldFloorSubstrate.Property, List<Tile>> result =
                new EnumMap<>(WorldFloorSubstrate.Property.class);
        for (WorldFloorSubstrate.Property property : WorldFloorSubstrate.Property.values()) {
            result.put(property, new ArrayList<>());
        }
        // Rows and columns are clipped to both grids, and negative indices from rooms reaching
        // past the map edge are skipped.
        int rows = Math.min(blocked.length, adapters.length);
        // Sampling starts two cells inside each edge and steps by spacing: bounds.x 10, width 8,
        // spacing 1 samples columns 12..15.
        for (int row = bounds.y + 2; row < bounds.y + bounds.height - 2; row += spacing) {
            if (row < 0 || row >= rows) continue;
            int columns = Math.min(blocked[row].length, adapters[row].length);
            for (int col = bounds.x + 2; col < bounds.x + bounds.width - 2; col += spacing) {
                // Only open cells, whose blocked flag is false, become candidates.
                if (col < 0 || col >= columns || blocked[row][col]) continue;
                // Each open cell goes under whatever material WorldMaterialTopology.materialAt
                // reports.
                result.get(WorldMaterialTopology.materialAt(blocked, adapters, biome, row, col))
                        .add(new Tile(col, row));
            }
        }
        return result;
    }

    private static void addFamilyGroup(List<Placement> placements, List<Tile> pool, Family family,
                                       long seed, int tileSize, Set<Long> used) {
        if (pool.isEmpty()) return;
        // The folded seed chooses a start tile; if it is taken, nearestUnused moves to the closest
        // free cell.
        Tile start = pool.get(Math.floorMod((int) (seed ^ (seed >>> 32)), pool.size()));
        Tile anchor = nearestUnused(pool, start.col, start.row, used, seed);
        if (anchor == null) return;
        used.add(tileKey(anchor));
        placements.add(placement(anchor, family, Kind.ANCHOR, 48 + Math.floorMod((int) seed, 17),
                seed, tileSize));

        // Satellites grow with pool size, clamped to 2..5: 36 tiles give round(6 / 2.1) = 3, plus
        // 1, so 4, at reaches 1.8, 2.45 and 3.1 cells.
        int satellites = Math.max(2, Math.min(5, 1 + (int) Math.round(Math.sqrt(pool.size()) / 2.1)));
        for (int i = 0; i < satellites; i++) {
            double angle = Math.floorMod(seed, 360L) * Math.PI / 180.0
                    + i * Math.PI * 2.0 / satellites;
            double reach = 1.8 + (i % 3) * 0.65;
            Tile tile = nearestUnused(pool, anchor.col + Math.cos(angle) * reach,
                    anchor.row + Math.sin(angle) * reach, used, seed + i * 37L);
            if (tile == null) continue;
            used.add(tileKey(tile));
            placements.add(placement(tile, family, Kind.SATELLITE,
                    25 + Math.floorMod((int) (seed + i * 13L), 13), seed + i * 71L, tileSize));
        }

        // Residue is 2 + pool/12 clamped to 3..7, so 36 tiles give 5, at reaches of 1.1..4.7
        // cells.
        int residue = Math.max(3, Math.min(7, 2 + pool.size() / 12));
        for (int i = 0; i < residue; i++) {
            double angle = Math.floorMod(seed + i * 97L, 360L) * Math.PI / 180.0;
            double reach = 1.1 + Math.floorMod(seed + i * 29L, 37L) / 10.0;
            Tile tile = nearestUnused(pool, anchor.col + Math.cos(angle) * reach,
                    anchor.row + Math.sin(angle) * reach, used, seed + i * 101L);
            if (tile == null) continue;
            used.add(tileKey(tile));
            placements.add(placement(tile, family, Kind.RESIDUE,
                    24 + Math.floorMod((int) (seed + i * 17L), 25), seed + i * 113L, tileSize));
        }
    }

    /**
     * Converts a cell to its pixel centre, (col + 0.5) * tileSize, plus seed jitter; the Placement
     * constructor reduces the folded seed variant to 0..3.
     */
    private static Placement placement(Tile tile, Family family, Kind kind, int size, long seed,
                                       int tileSize) {
        // Jitter is -8..8 pixels, scaled for tiles under 28 pixels: with tileSize 14 it is at most
        // 4 either way.
        double jitterX = (Math.floorMod(seed, 17L) - 8L) * Math.min(1.0, tileSize / 28.0);
        double jitterY = (Math.floorMod(seed >>> 7, 17L) - 8L) * Math.min(1.0, tileSize / 28.0);
        return new Placement((tile.col + 0.5) * tileSize + jitterX,
                (tile.row + 0.5) * tileSize + jitterY, size, family, kind,
                (int) (seed ^ (seed >>> 32)), seed);
    }

    /**
     * Linear scan for the free cell with the smallest squared distance; null once every pool cell
     * is used. The pool must be non-empty, as the offset is taken modulo its size.
     */
    private static Tile nearestUnused(List<Tile> pool, double preferredCol, double preferredRow,
                                      Set<Long> used, long seed) {
        Tile best = null;
        double bestDistance = Double.POSITIVE_INFINITY;
        // Scanning from a seed-chosen offset with strict < gives a tie to the first equal cell
        // after the offset, so ties break differently per seed yet reproducibly.
        int offset = Math.floorMod((int) seed, pool.size());
        for (int i = 0; i < pool.size(); i++) {
            Tile candidate = pool.get((offset + i) % pool.size());
            if (used.contains(tileKey(candidate))) continue;
            double dx = candidate.col - preferredCol;
            double dy = candidate.row - preferredRow;
            double distance = dx * dx + dy * dy;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = candidate;
            }
        }
        return best;
    }

    private static Family[] families(WorldFloorSubstrate.Property substrate) {
        return switch (substrate) {
            case INERT -> new Family[]{Family.SERVICE_PLINTH, Family.BALLAST_BLOCKS,
                    Family.DEAD_CABLE_LOOM, Family.SEALED_DRUMS, Family.SURVEY_STAKES};
            case HARD -> new Family[]{Family.ARMORED_RIBS, Family.HEAT_SINK_BANK,
                    Family.PRESSURE_HOUSING, Family.RIVETED_BRACE, Family.CONDUIT_TRENCH};
            case POROUS -> new Family[]{Family.HONEYCOMB_MANIFOLD, Family.VENT_CHIMNEYS,
                    Family.SINTERED_FOAM, Family.FILTER_STACK, Family.MINERAL_LATTICE};
            case OVERGROWN -> new Family[]{Family.PUSTULE_COLONY, Family.MYCELIAL_FAN,
                    Family.FRUITING_STALKS, Family.SHED_MEMBRANE, Family.VASCULAR_RESIDUE};
            case FACETED -> new Family[]{Family.GEODE_FAN, Family.SHARD_ROSETTE,
                    Family.RESONATOR_CAGE, Family.CLEAVAGE_DEBRIS, Family.MACHINE_PRISM};
        };
    }

    /**
     * Row fills the upper 32 bits and col the lower; masking col stops a negative column from
     * sign-extending over the row bits, keeping keys distinct.
     */
    private static long tileKey(Tile tile) { return ((long) tile.row << 32) ^ (tile.col & 0xffff_ffffL); }

    /**
     * Each value is folded in with the golden-ratio constant and scrambled by splitmix64-style
     * finalizer steps, so the result depends on value order and identical inputs always give the
     * same long.
     */
    private static long mix(long seed, long... values) {
        long value = seed ^ 0x9E3779B97F4A7C15L;
        for (long item : values) {
            value ^= item + 0x9E3779B97F4A7C15L + (value << 6) + (value >>> 2);
            value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
            value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
            value ^= value >>> 31;
        }
        return value;
    }

    private record Tile(int col, int row) {}
}
