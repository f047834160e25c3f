/*
 * Builds, grows and saves a seeded progression graph: a trunk chain with one node per depth plus
 * side branches, each node carrying a kind, a terrain tile and a region biome. reset picks a
 * layout generator by layout version and then re-parents branches that were generated off gate
 * nodes, while growFrontier and ensureGeneratedDepth add deeper nodes as clears approach the
 * bottom. Clear records, preservation results, signal charge and pending attempt snapshots build
 * up on nodes, and unlocked and visible derive progression from whether parents are cleared.
 * Weather comes from a derived seed and a turn count made of recorded attempts plus elapsed
 * frames, cached per turn. encode and decode turn all of this into a semicolon-separated string,
 * and every change that affects appearance nulls staticVisualKey so it is rebuilt.
 */
import dev.branolio.progression.RecursionTerrain;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

/**
 * Each generator passes either nodes.size() or a running counter equal to it as the id, so a
 * node's id is its index in the node list; node(int) depends on this.
 */
final class RecursionBoard {
    /**
     * Shared service whose influence result adds extra environment modifiers in applyInfluence.
     */
    private static final RecursionConservationService CONSERVATION =
            new RecursionConservationService();
    /**
     * Frames per weather turn: currentWeatherCycle adds elapsed frames divided by this to the
     * attempt count, and weatherCycleProgress uses the remainder.
     */
    static final long WEATHER_EPOCH_FRAMES = 18_000L;
    /**
     * New boards take the final else branch in reset (grid V5 generator); values of 6 or more also
     * stop addPlannedGridBranches from placing branches at depths divisible by 10.
     */
    private static final int CURRENT_LAYOUT_VERSION = 6;
    /**
     * Written as the "v7" header prefix; decode treats this version strictly and throws on a
     * malformed header instead of falling back.
     */
    private static final int SAVE_VERSION = 7;
    /**
     * The first grid trunk node sits at (800, 230); each grid neighbour is one step of 170
     * horizontally and 150 vertically away.
     */
    private static final int GRID_ORIGIN_X = 800;
    private static final int GRID_ORIGIN_Y = 230;
    private static final int GRID_STEP_X = 170;
    private static final int GRID_STEP_Y = 150;
    /**
     * Eight neighbour offsets clockwise from straight up; entries with a negative y offset
     * (indexes 0, 1 and 7) point upward and are excluded for trunk steps.
     */
    private static final int[][] GRID_DIRECTIONS = {
            {0, -1}, {1, -1}, {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}
    };

    /**
     * Replaced on every reset; it assigns tiles to nodes and stores section edits that encode
     * writes out.
     */
    private RecursionTerrain terrain;
    /**
     * Never 0 after reset, which maps 0 to 1.
     */
    private long seed;
    private long weatherSeed;
    /**
     * Count of recorded portal attempts; it is added to frame-based turns to get the weather turn.
     */
    private int weatherPhase;
    private long weatherElapsedFrames;
    /**
     * At least 1; selects both the generator in reset and the extension strategy in
     * ensureGeneratedDepth.
     */
    private int layoutVersion;

    enum Kind { PORTAL, CACHE, AMPLIFIER, EVENT, TESSERA, MINIBOSS, GATE }
    /**
     * Modifier family that dominates a node's best record; residue(PortalRunRecord) groups the
     * record's counts into these three.
     */
    enum Residue { SOLVENT, FILAMENT, LATTICE }

    /**
     * weatherAt picks a constant by ordinal or returns null for stable conditions, so reordering
     * constants changes which weather every node gets for the same seed.
     */
    enum Weather {
        CHROMATIC_DRIFT("Chromatic Drift", "Directional pigment currents favor color deposits and displace opposing color."),
        SOLVENT_RAIN("Solvent Rain", "Resin and pigment decay faster; porous floors retain solvent pools."),
        RESIN_PRESSURE("Resin Pressure", "Deposits persist longer and movement through resin becomes more adhesive."),
        FILAMENT_BLOOM("Filament Bloom", "Filament spreads from overgrowth; minions and entities make stronger surface contact."),
        LATTICE_RESONANCE("Lattice Resonance", "Displaced geometry extends lattice and connected kinetic motion is amplified."),
        VIRAL_TIDE("Viral Tide", "Viral matter advances along porous routes and recedes from isolated hard floor."),
        FACET_STORM("Facet Storm", "Impacts, critical hits, and displaced geometry can temporarily facet the floor."),
        ECHO_STATIC("Echo Static", "Expired fields may repeat a weaker deposit pulse as an afterimage."),
        NULL_FRONT("Null Front", "A cleansing front suppresses deposits and environmental effects, creating safe routes."),
        PRISMATIC_SHEAR("Prismatic Shear", "Favored RGB chemistry rotates as portals are completed.");

        final String label;
        final String description;

        Weather(String label, String description) {
            this.label = label;
            this.description = description;
        }
    }

    /**
     * One graph vertex; its position, kind and uid are fixed at creation, while the progress
     * fields are filled by clears and restored by decode.
     */
    static final class Node {
        final int id;
        final int depth;
        final int graphX;
        final int graphY;
        /**
         * Mutable because repairBossBranches reassigns it; generatedParentId keeps the value from
         * generation so the repair can be rerun.
         */
        int parentId;
        final int generatedParentId;
        final Kind kind;
        /**
         * Derived only from seed, depth, position and kind, so regenerating the same seed and
         * layout reproduces it; saves of v3 and later find nodes by it.
         */
        final String uid;
        final boolean trunk;
        MapBiome regionBiome;
        RecursionTerrain.Tile terrainTile;
        boolean cleared;
        PortalRunRank bestRank;
        PortalRunRecord bestRecord;
        /**
         * Insertion-ordered map from condition key to the best record for that condition, kept at
         * 32 entries or fewer by rememberConditionRecord.
         */
        final Map<String, PortalRunRecord> conditionRecords = new LinkedHashMap<>();
        PortalPreservationResult bestPreservation = PortalPreservationResult.EMPTY;
        /**
         * Branch nodes need requiredSignalCharge (2) of this to unlock; addTransmittedSignal caps
         * it at 99.
         */
        int transmittedSignalCharge;
        int preservationRewardTier;
        String lastPreservationReceipt = "";
        String branchRewardChoice = "";
        /**
         * Player key to claimed reward; the TreeMap makes encode write claims in sorted key order.
         */
        final Map<String, String> partyRewards = new TreeMap<>();
        String viewerProfile = "";
        /**
         * Snapshot of the portal modifiers for an attempt in progress; written to saves and
         * reapplied by applyAttemptState.
         */
        AttemptState pendingAttempt;

        /**
         * The seed-derived biome is only a request to terrain.assign; regionBiome is then read
         * back from the returned tile, so the terrain decides the final biome.
         */
        Node(long seed, RecursionTerrain terrain, int id, int depth,
                int graphX, int graphY, int parentId, Kind kind, boolean trunk) {
            this.id = id;
            this.depth = depth;
            this.graphX = graphX;
            this.graphY = graphY;
            this.parentId = parentId;
            this.generatedParentId = parentId;
            this.kind = kind;
            this.trunk = trunk;
            uid = stableUid(seed, depth, graphX, graphY, kind);
            terrainTile = terrain.assign(graphX, graphY, depth,
                    regionBiome(seed, depth).name());
            regionBiome = MapBiome.valueOf(terrainTile.biomeId());
        }

        /**
         * Cache nodes show a route label here while name() keeps the cache label; every other kind
         * uses name().
         */
        String displayName() {
            if (kind == Kind.CACHE) {
                // The label number is id plus one padded to two digits, so id 4 becomes "05".
                return "Rarity Route " + String.format(Locale.ROOT, "%02d", id + 1);
            }
            return name();
        }

        String name() {
            return switch (kind) {
                case PORTAL -> "Signal " + String.format(Locale.ROOT, "%02d", id + 1);
                case CACHE -> "Memory Cache " + String.format(Locale.ROOT, "%02d", id + 1);
                case AMPLIFIER -> "Signal Amplifier " + String.format(Locale.ROOT, "%02d", id + 1);
                case EVENT -> "Event Junction " + String.format(Locale.ROOT, "%02d", id + 1);
                case TESSERA -> "Tessera Fault " + String.format(Locale.ROOT, "%02d", id + 1);
                case MINIBOSS -> "Hostile Junction " + String.format(Locale.ROOT, "%02d", id + 1);
                // Gates are the only kind whose name depends on clear state.
                case GATE -> cleared ? "Nexus Relay" : "Recursion Gate";
            };
        }
    }

    /**
     * Multiples of 20 give ASHEN_VECTOR and other multiples of 10 give PRISM_GALLERY; other depths
     * form groups of three (1-3, 4-6, ...) that step through the five-entry cycle from a seeded
     * base by a seeded step of 1 to 4. Example: base 2, step 3, depth 7 gives group 2 and index (2
     * + 6) mod 5 = 3, GILDED_FRACTAL.
     */
    private static MapBiome regionBiome(long seed, int depth) {
        int tier = Math.max(1, depth);
        if (tier % 20 == 0) return MapBiome.ASHEN_VECTOR;
        if (tier % 10 == 0) return MapBiome.PRISM_GALLERY;
        MapBiome[] cycle = {MapBiome.PRISM_GALLERY, MapBiome.VERDANT_MOSAIC,
                MapBiome.ASHEN_VECTOR, MapBiome.GILDED_FRACTAL, MapBiome.VIOLET_DEPTHS};
        int super_cycle = Math.floorDiv(tier - 1, 3);
        int base = Math.floorMod((int) mix64(seed ^ 0x42494f4d45524547L), cycle.length);
        // The step is 1 + (0..3), never 0, so consecutive groups never repeat the same biome.
        int step = 1 + Math.floorMod((int) (mix64(seed ^ 0x524547494f4e4d41L) >>> 17), cycle.length - 1);
        return cycle[Math.floorMod(base + super_cycle * step, cycle.length)];
    }

    /**
     * Plain copy of a portal stack's modifier counts and biome override, plus an optional weather
     * snapshot, so an attempt can be resumed with the same settings.
     */
    private static final class AttemptState {
        int eliteMods;
        int packMods;
        int rarityMods;
        int hazardMods;
        int sizeMods;
        int clutterMods;
        int tesseraMods;
        int eventMods;
        int environmentMods;
        int minibossMods;
        MapBiome biomeOverride;
        /**
         * Tells a recorded stable weather (weather null) apart from no weather record at all.
         */
        boolean weatherRecorded;
        Weather weather;

        static AttemptState from(MapItemStack stack) {
            AttemptState state = new AttemptState();
            state.eliteMods = stack.eliteMods;
            state.packMods = stack.packMods;
            state.rarityMods = stack.rarityMods;
            state.hazardMods = stack.hazardMods;
            state.sizeMods = stack.sizeMods;
            state.clutterMods = stack.clutterMods;
            state.tesseraMods = stack.tesseraMods;
            state.eventMods = stack.eventMods;
            state.environmentMods = stack.environmentMods;
            state.minibossMods = stack.minibossMods;
            state.biomeOverride = stack.biomeOverride;
            return state;
        }

        void applyTo(MapItemStack stack) {
            stack.eliteMods = eliteMods;
            stack.packMods = packMods;
            stack.rarityMods = rarityMods;
            stack.hazardMods = hazardMods;
            stack.sizeMods = sizeMods;
            stack.clutterMods = clutterMods;
            stack.tesseraMods = tesseraMods;
            stack.eventMods = eventMods;
            stack.environmentMods = environmentMods;
            stack.minibossMods = minibossMods;
            stack.biomeOverride = biomeOverride;
        }

        /**
         * Ten colon-separated counts, the biome name or an empty field, and an optional twelfth
         * field holding the weather name or STABLE; e.g. "1:0:2:0:0:0:0:0:0:0::STABLE".
         */
        String encode() {
            return eliteMods + ":" + packMods + ":" + rarityMods + ":" + hazardMods
                    + ":" + sizeMods + ":" + clutterMods + ":" + tesseraMods + ":"
                    + eventMods + ":" + environmentMods + ":" + minibossMods + ":"
                    + (biomeOverride == null ? "" : biomeOverride.name())
                    + (weatherRecorded ? ":" + (weather == null ? "STABLE" : weather.name()) : "");
        }

        /**
         * Returns null for blank input or fewer than ten fields; bad numbers or enum names throw
         * an IllegalArgumentException subtype that the node-line catch in decode absorbs.
         */
        static AttemptState decode(String value) {
            if (value == null || value.isBlank()) return null;
            // The -1 limit keeps trailing empty fields, so an empty biome field still counts
            // toward the length.
            String[] parts = value.split(":", -1);
            if (parts.length < 10) return null;
            AttemptState state = new AttemptState();
            state.eliteMods = nonNegative(parts[0]);
            state.packMods = nonNegative(parts[1]);
            state.rarityMods = nonNegative(parts[2]);
            state.hazardMods = nonNegative(parts[3]);
            state.sizeMods = nonNegative(parts[4]);
            state.clutterMods = nonNegative(parts[5]);
            state.tesseraMods = nonNegative(parts[6]);
            state.eventMods = nonNegative(parts[7]);
            state.environmentMods = nonNegative(parts[8]);
            state.minibossMods = nonNegative(parts[9]);
            if (parts.length > 10 && !parts[10].isBlank()) {
                state.biomeOverride = MapBiome.valueOf(parts[10]);
            }
            // A twelfth field of any value marks the weather as recorded, and STABLE maps back to
            // null.
            if (parts.length > 11) {
                state.weatherRecorded = true;
                state.weather = "STABLE".equals(parts[11]) ? null : Weather.valueOf(parts[11]);
            }
            return state;
        }

        private static int nonNegative(String value) {
            // Negative saved counts are clamped to 0.
            return Math.max(0, Integer.parseInt(value));
        }
    }

    /**
     * MIN_VALUE is never a real turn (turns are at least 0), so the first call always computes.
     */
    private long cachedWeatherTurn = Long.MIN_VALUE;
    private WeatherCycle cachedWeatherCycle;
    /**
     * List index equals node id; nodes are appended and only removed by reset.
     */
    private final List<Node> nodes = new ArrayList<>();

    RecursionBoard() {
        // A new board starts from seed 1 with the current layout.
        reset(1L);
    }

    void reset(long seed) {
        reset(seed, CURRENT_LAYOUT_VERSION, 1);
    }

    /**
     * Terrain must be assigned before a generator runs because the Node constructor calls
     * terrain.assign. Everything tied to the old graph (caches, capsules, resume uid, projection
     * state) is cleared first, then version 1 or below uses the legacy layout, 2 and 3 the
     * wandering layouts, 4 grid V4 and higher versions grid V5.
     */
    private void reset(long seed, int layoutVersion, int terrainVersion) {
        long resolved = seed == 0L ? 1L : seed;
        RecursionTerrain terrain = new RecursionTerrain(resolved, terrainVersion);
        this.seed = resolved;
        this.layoutVersion = Math.max(1, layoutVersion);
        this.terrain = terrain;
        // Weather draws from its own derived seed so weather does not repeat the layout hash
        // sequence.
        weatherSeed = mix64(this.seed ^ 0x574541544845524cL);
        weatherPhase = 0;
        weatherElapsedFrames = 0L;
        cachedWeatherTurn = Long.MIN_VALUE;
        cachedWeatherCycle = null;
        staticVisualKey = null;
        nodes.clear();
        rootCapsuleEarned = false;
        rootCapsules = 0;
        resumeUid = "";
        projectionState = "";
        if (this.layoutVersion <= 1) {
            generateLegacyLayout();
        } else if (this.layoutVersion == 2) {
            generateWanderingLayoutV2();
        } else if (this.layoutVersion == 3) {
            generateWanderingLayoutV3();
        } else if (this.layoutVersion == 4) {
            generateGridLayoutV4();
        } else {
            generateGridLayoutV5();
        }
        // Runs last so branches created off a gate by any generator hang from the gate's parent.
        repairBossBranches();
    }

    /**
     * Ten straight trunk nodes at x 800, y 110 + 150 per depth, ids 0-9 with a gate at depth 10;
     * four branches at depths 3, 5, 7 and 9; then five four-step routes fanning out from the gate
     * (id 9), of which only route 0 counts as trunk.
     */
    private void generateLegacyLayout() {
        Random random = new Random(seed);
        int id = 0;
        for (int depth = 1; depth <= 10; depth++) {
            nodes.add(new Node(seed, terrain, id, depth, 800, 110 + (depth - 1) * 150, id - 1,
                    depth == 10 ? Kind.GATE : Kind.PORTAL, true));
            id++;
        }
        int[] branchDepths = {3, 5, 7, 9};
        Kind[] branchKinds = {Kind.CACHE, Kind.EVENT, Kind.TESSERA, Kind.MINIBOSS};
        for (int b = 0; b < branchDepths.length; b++) {
            int depth = branchDepths[b];
            // A coin flip shifts the alternating pattern: (b + coin) even puts the branch left at
            // x 420, odd right at x 1180.
            int side = (b + (random.nextBoolean() ? 0 : 1)) % 2 == 0 ? -1 : 1;
            nodes.add(new Node(seed, terrain, id++, depth, 800 + side * 380,
                    110 + (depth - 1) * 150, depth - 2, branchKinds[b], false));
        }
        int[][] directions = {
                {0, 1}, {1, 0}, {-1, 0}, {1, 1}, {-1, 1}
        };
        for (int route = 0; route < directions.length; route++) {
            int parent = 9;
            for (int step = 1; step <= 4; step++) {
                int depth = 10 + step;
                // Route 1 runs (1,0): x grows 160 per step at y 1510, so its depth-12 node sits at
                // (1120, 1510).
                int x = 800 + directions[route][0] * step * 160;
                int y = 1510 + directions[route][1] * step * 170;
                // Fixed specials: route 1 step 2 is an amplifier, route 2 step 3 an event, route 3
                // step 4 a miniboss.
                Kind kind = step == 2 && route == 1 ? Kind.AMPLIFIER
                        : step == 3 && route == 2 ? Kind.EVENT
                        : step == 4 && route == 3 ? Kind.MINIBOSS : Kind.PORTAL;
                nodes.add(new Node(seed, terrain, id, depth, x, y, parent, kind, route == 0));
                parent = id++;
            }
        }
    }

    /**
     * Fourteen trunk nodes on the V2 wandering path with a gate at depth 10, one branch at each
     * fixed depth on a computed side, then a cache left and an amplifier right of the gate.
     */
    private void generateWanderingLayoutV2() {
        int parent = -1;
        for (int depth = 1; depth <= 14; depth++) {
            GraphPoint point = trunkPointForDepthV2(depth);
            int id = nodes.size();
            nodes.add(new Node(seed, terrain, id, depth, point.x, point.y, parent,
                    depth % 10 == 0 ? Kind.GATE : Kind.PORTAL, true));
            parent = id;
        }
        int[] branchDepths = {3, 5, 7, 9, 12, 13};
        Kind[] branchKinds = {Kind.CACHE, Kind.EVENT, Kind.TESSERA, Kind.MINIBOSS,
                Kind.AMPLIFIER, Kind.EVENT};
        for (int b = 0; b < branchDepths.length; b++) {
            // addBranch skips a depth that already has a branch.
            addBranch(branchDepths[b], branchKinds[b]);
        }
        addBranchOnSide(10, Kind.CACHE, -1);
        addBranchOnSide(10, Kind.AMPLIFIER, 1);
    }

    /**
     * Same structure as V2 but on the V3 path and with later branches at 13 and 14 instead of 12
     * and 13.
     */
    private void generateWanderingLayoutV3() {
        int parent = -1;
        for (int depth = 1; depth <= 14; depth++) {
            GraphPoint point = trunkPointForDepthV3(depth);
            int id = nodes.size();
            nodes.add(new Node(seed, terrain, id, depth, point.x, point.y, parent,
                    depth % 10 == 0 ? Kind.GATE : Kind.PORTAL, true));
            parent = id;
        }
        int[] depths = {3, 5, 7, 9, 13, 14};
        Kind[] kinds = {Kind.CACHE, Kind.EVENT, Kind.TESSERA, Kind.MINIBOSS,
                Kind.AMPLIFIER, Kind.EVENT};
        for (int branch = 0; branch < depths.length; branch++) {
            addBranch(depths[branch], kinds[branch]);
        }
        addBranchOnSide(10, Kind.CACHE, -1);
        addBranchOnSide(10, Kind.AMPLIFIER, 1);
    }

    /**
     * Interleaves: each new trunk depth is followed by branches for the previous depth, and depth
     * 14's branches come last, so branches compete for grid cells with trunk nodes placed after
     * them.
     */
    private void generateGridLayoutV4() {
        nodes.add(new Node(seed, terrain, 0, 1, GRID_ORIGIN_X, GRID_ORIGIN_Y, -1, Kind.PORTAL, true));
        for (int depth = 2; depth <= 14; depth++) appendGridDepthV4(depth);
        addPlannedGridBranches(14);
    }

    /**
     * All trunk depths first, then all branches; since placement checks existing nodes and edges,
     * V4 and V5 give different layouts for the same seed.
     */
    private void generateGridLayoutV5() {
        nodes.add(new Node(seed, terrain, 0, 1, GRID_ORIGIN_X, GRID_ORIGIN_Y, -1, Kind.PORTAL, true));
        for (int depth = 2; depth <= 14; depth++) appendGridDepth(depth);
        for (int depth = 2; depth <= 14; depth++) addPlannedGridBranches(depth);
    }

    private void appendGridDepthV4(int depth) {
        appendGridDepth(depth);
        addPlannedGridBranches(depth - 1);
    }

    /**
     * Trunk step from the previous depth's trunk node with slot -1 (downward or sideways only); no
     * free cell throws, which stops reset or ensureGeneratedDepth.
     */
    private void appendGridDepth(int depth) {
        Node parent = node(centralNodeId(depth - 1));
        if (parent == null) return;
        GraphPoint point = chooseGridNeighbor(parent, depth, -1);
        if (point == null) throw new IllegalStateException("Unable to extend recursion grid at depth " + depth);
        int id = nodes.size();
        nodes.add(new Node(seed, terrain, id, depth, point.x, point.y, parent.id,
                depth % 10 == 0 ? Kind.GATE : Kind.PORTAL, true));
    }

    /**
     * Fixed kinds at 3, 5, 7, 9, 13 and 14; multiples of 10 get a cache and an amplifier unless
     * layout version 6 or later skips them; beyond 14 a seeded one-in-three chance adds one kind
     * chosen with weatherSeed. Branches already present at the depth fill the first slots, so a
     * second call adds nothing.
     */
    private void addPlannedGridBranches(int depth) {
        if (depth <= 1 || (layoutVersion >= 6 && depth % 10 == 0)) return;
        List<Kind> branches = new ArrayList<>(2);
        Kind fixed = switch (depth) {
            case 3 -> Kind.CACHE;
            case 5 -> Kind.EVENT;
            case 7 -> Kind.TESSERA;
            case 9 -> Kind.MINIBOSS;
            case 13 -> Kind.AMPLIFIER;
            case 14 -> Kind.EVENT;
            default -> null;
        };
        if (fixed != null) branches.add(fixed);
        if (depth % 10 == 0) {
            branches.add(Kind.CACHE);
            branches.add(Kind.AMPLIFIER);
        } else if (depth > 14 && fixed == null
                && Math.floorMod((int) mix64(seed ^ depth), 3) == 0) {
            Kind[] dynamic = {Kind.CACHE, Kind.AMPLIFIER, Kind.EVENT, Kind.TESSERA, Kind.MINIBOSS};
            // Chosen with weatherSeed rather than seed so kind and presence come from independent
            // hashes.
            branches.add(dynamic[Math.floorMod((int) mix64(weatherSeed ^ depth), dynamic.length)]);
        }
        int existing = 0;
        for (Node node : nodes) if (!node.trunk && node.depth == depth) existing++;
        // Slot i is passed on as a salt so each branch at a depth tries directions in its own
        // order; e.g. at depth 10 in layout 5 the cache gets slot 0 and the amplifier slot 1.
        for (int i = existing; i < branches.size(); i++) addGridBranch(depth, branches.get(i), i);
    }

    /**
     * Branches hang from the trunk node at the same depth; if no valid cell exists the branch is
     * silently left out and a later call retries it.
     */
    private void addGridBranch(int depth, Kind kind, int slot) {
        Node parent = node(centralNodeId(depth));
        if (parent == null) return;
        GraphPoint point = chooseGridNeighbor(parent, depth, slot);
        if (point == null) return;
        nodes.add(new Node(seed, terrain, nodes.size(), depth, point.x, point.y,
                parent.id, kind, false));
    }

    // Trunk steps (slot < 0) never go upward and prefer cells with the most onward exits.
    private GraphPoint chooseGridNeighbor(Node parent, int depth, int slot) {
        // Branch slots may use all eight directions; trunk steps keep only offsets with y 0 or
        // more.
        List<Integer> directions = new ArrayList<>(GRID_DIRECTIONS.length);
        for (int i = 0; i < GRID_DIRECTIONS.length; i++) {
            if (slot >= 0 || GRID_DIRECTIONS[i][1] >= 0) directions.add(i);
        }
        // A separate salt per slot, and one for the trunk, keeps different placements from sharing
        // one direction order.
        long salt = slot < 0 ? 6076012642035322702L : 4778953958985583694L + slot;
        // Trunk candidates sort by onward exit count, highest first (invalid cells score -1 and
        // sink); all ties, and every branch comparison, fall back to a seeded hash, so the order
        // is deterministic for a seed.
        directions.sort((left, right) -> {
            if (slot < 0) {
                int futureRoutes = Integer.compare(gridExitCount(parent, depth, right),
                        gridExitCount(parent, depth, left));
                if (futureRoutes != 0) return futureRoutes;
            }
            return Long.compareUnsigned(
                    mix64(seed ^ salt ^ depth * -7046029254386353131L ^ left * 7146057691288625177L),
                    mix64(seed ^ salt ^ depth * -7046029254386353131L ^ right * 7146057691288625177L));
        });
        // The first candidate cell that passes placement rules wins; null means every direction is
        // blocked.
        for (int direction : directions) {
            int[] offset = GRID_DIRECTIONS[direction];
            GraphPoint point = new GraphPoint(
                    parent.graphX + offset[0] * GRID_STEP_X,
                    parent.graphY + offset[1] * GRID_STEP_Y);
            if (validGridPlacement(parent, point, depth)) return point;
        }
        return null;
    }

    /**
     * Returns -1 when the candidate cell itself is invalid; otherwise counts up to seven
     * neighbours of that cell that would be valid at depth + 1, skipping the way back to the
     * parent. The candidate is not added to the list during the check.
     */
    private int gridExitCount(Node parent, int depth, int direction) {
        int[] offset = GRID_DIRECTIONS[direction];
        int x = parent.graphX + offset[0] * GRID_STEP_X;
        int y = parent.graphY + offset[1] * GRID_STEP_Y;
        if (!validGridPlacement(parent.graphX, parent.graphY, x, y, depth)) return -1;
        int exits = 0;
        for (int[] next : GRID_DIRECTIONS) {
            int nextX = x + next[0] * GRID_STEP_X;
            int nextY = y + next[1] * GRID_STEP_Y;
            if (nextX == parent.graphX && nextY == parent.graphY) continue;
            if (validGridPlacement(x, y, nextX, nextY, depth + 1)) exits++;
        }
        return exits;
    }

    private boolean validGridPlacement(Node parent, GraphPoint point, int depth) {
        return validGridPlacement(parent.graphX, parent.graphY, point.x, point.y, depth);
    }

    /**
     * A cell must lie within x 120 to 1480 and y 80 to 180 + depth * 150 (depth 5 allows y up to
     * 930), must not hold a node, and its edge from the parent must not cross any existing
     * parent-child edge.
     */
    private boolean validGridPlacement(int parentX, int parentY, int x, int y, int depth) {
        if (x < 120 || x > 1480 || y < 80 || y > 180 + depth * GRID_STEP_Y) return false;
        for (Node node : nodes) {
            if (node.graphX == x && node.graphY == y) return false;
            // Root nodes have no incoming edge to test.
            if (node.parentId < 0) continue;
            Node otherParent = node(node.parentId);
            if (otherParent == null) continue;
            if (properGridEdgeIntersection(parentX, parentY, x, y,
                    otherParent.graphX, otherParent.graphY, node.graphX, node.graphY)) return false;
        }
        return true;
    }

    /**
     * Edges that share an endpoint never count as crossing, which lets several edges leave the
     * same parent; otherwise each segment's endpoints must get different orientation signs
     * relative to the other segment.
     */
    private static boolean properGridEdgeIntersection(int ax, int ay, int bx, int by,
            int cx, int cy, int dx, int dy) {
        if (samePoint(ax, ay, cx, cy) || samePoint(ax, ay, dx, dy)
                || samePoint(bx, by, cx, cy) || samePoint(bx, by, dx, dy)) return false;
        long d1 = orientation(ax, ay, bx, by, cx, cy);
        long d2 = orientation(ax, ay, bx, by, dx, dy);
        long d3 = orientation(cx, cy, dx, dy, ax, ay);
        long d4 = orientation(cx, cy, dx, dy, bx, by);
        return Long.signum(d1) != Long.signum(d2) && Long.signum(d3) != Long.signum(d4);
    }

    private static boolean samePoint(int ax, int ay, int bx, int by) {
        return ax == bx && ay == by;
    }

    /**
     * Cross product of ab and ac; its sign tells which side of line ab point c lies on and zero
     * means collinear. The long casts keep products of grid coordinates from overflowing int.
     */
    private static long orientation(int ax, int ay, int bx, int by, int cx, int cy) {
        return (long) (bx - ax) * (cy - ay) - (long) (by - ay) * (cx - ax);
    }

    /**
     * Grid layouts (version 4 and up) link nodes to adjacent cells.
     */
    boolean usesDirectGridRoutes() {
        return layoutVersion >= 4;
    }

    /**
     * Read-only view backed by the live list, so it reflects later growth.
     */
    List<Node> nodes() {
        return Collections.unmodifiableList(nodes);
    }

    /**
     * Direct index lookup that depends on id equalling list position; out-of-range ids, including
     * -1 for roots, give null.
     */
    Node node(int id) {
        return id >= 0 && id < nodes.size() ? nodes.get(id) : null;
    }

    /**
     * Linear scan; blank or null uids match nothing.
     */
    Node node(String uid) {
        if (uid == null || uid.isBlank()) return null;
        for (Node node : nodes) if (uid.equals(node.uid)) return node;
        return null;
    }

    long seed() {
        return seed;
    }

    /**
     * Returns the day of the current weather cycle derived from the turn count, not the raw
     * weatherPhase field.
     */
    int weatherPhase() {
        return currentWeatherCycle().day;
    }

    int weatherTurnsRemaining() {
        return currentWeatherCycle().turnsRemaining;
    }

    /**
     * Fraction through the current frame epoch in [0, 1); e.g. 27,000 elapsed frames gives 0.5.
     * Attempts do not affect it.
     */
    double weatherCycleProgress() {
        return (weatherElapsedFrames % WEATHER_EPOCH_FRAMES)
                / (double) WEATHER_EPOCH_FRAMES;
    }

    /**
     * Zero or negative frame counts are ignored, and the sum is clamped at 0.
     */
    void advanceWeatherTime(long frames) {
        if (frames > 0L) {
            weatherElapsedFrames = Math.max(0L, weatherElapsedFrames + frames);
        }
    }

    /**
     * Each recorded attempt advances the weather turn by one.
     */
    void recordPortalAttempt() {
        weatherPhase = Math.min(Integer.MAX_VALUE, weatherPhase + 1);
    }

    /**
     * Cached visual key; null means stale and the next staticVisualKey call rebuilds it.
     */
    private String staticVisualKey;

    /**
     * Hashes seed, max depth, node count, terrain version and edits, then folds in each node that
     * has any progress; untouched nodes are skipped so they do not change the key. The result is
     * base-36 hash, a colon and max depth. Pending attempts, condition records and weather are not
     * part of it.
     */
    String staticVisualKey() {
        if (staticVisualKey != null) return staticVisualKey;
        long hash = mix64(seed ^ maxDepth() ^ nodes.size()
                ^ ((long) terrain.version() << 48) ^ terrain.edits().hashCode());
        for (Node node : nodes) {
            if (!node.cleared && node.bestRank == null && node.bestRecord == null
                    && node.bestPreservation.totalCapacityPermille() <= 0
                    && node.transmittedSignalCharge <= 0
                    && node.preservationRewardTier <= 0) continue;
            hash = mix64(hash ^ node.uid.hashCode());
            hash = mix64(hash ^ (node.cleared ? 1L : 0L));
            hash = mix64(hash ^ (node.bestRank == null ? 0L : node.bestRank.ordinal() + 1L));
            hash = mix64(hash ^ (node.bestRecord == null ? 0L : node.bestRecord.encode().hashCode()));
            hash = mix64(hash ^ node.bestPreservation.encode().hashCode());
            hash = mix64(hash ^ node.transmittedSignalCharge);
            hash = mix64(hash ^ node.preservationRewardTier);
        }
        staticVisualKey = Long.toUnsignedString(hash, 36) + ":" + maxDepth();
        return staticVisualKey;
    }

    /**
     * Starts at 1, so an empty list still reports depth 1.
     */
    int maxDepth() {
        int result = 1;
        for (Node node : nodes) result = Math.max(result, node.depth);
        return result;
    }

    /**
     * The first ten depths are always shown; deeper nodes appear once they or their current parent
     * are cleared.
     */
    boolean visible(Node node) {
        if (node == null) return false;
        if (node.depth <= 10 || node.cleared) return true;
        Node parent = node(node.parentId);
        return parent != null && parent.cleared;
    }

    int visibleMaxDepth() {
        int depth = 1;
        for (Node node : nodes) if (visible(node)) depth = Math.max(depth, node.depth);
        return depth;
    }

    /**
     * Returns the first trunk node at the depth that is unlocked but not yet cleared, or null.
     */
    Node unlockedTrunkNodeAtDepth(int depth) {
        for (Node node : nodes) {
            if (node.depth == depth && node.trunk && unlocked(node) && !node.cleared) {
                return node;
            }
        }
        return null;
    }

    Node trunkNodeAtDepth(int depth) {
        for (Node node : nodes) if (node.depth == depth && node.trunk) return node;
        return null;
    }

    /**
     * Roots and cleared nodes count as unlocked; trunk nodes need a cleared parent, and branches
     * also need enough transmitted signal charge.
     */
    boolean unlocked(Node node) {
        if (node == null) return false;
        if (node.parentId < 0 || node.cleared) return true;
        Node parent = node(node.parentId);
        return parent != null && parent.cleared
                && (node.trunk || node.transmittedSignalCharge >= requiredSignalCharge(node));
    }

    void markBranchRewardClaimed(Node node, String rewardKey) {
        node.branchRewardChoice = rewardKey;
        staticVisualKey = null;
    }

    /**
     * Trunk kinds pick one of the first four channels from the uid hash, so the choice is stable
     * across saves; floorMod keeps negative hashes in range. Null gives YELLOW.
     */
    ChromaticNode.Channel requiredSignalChannel(Node node) {
        if (node == null) return ChromaticNode.Channel.YELLOW;
        return switch (node.kind) {
            case PORTAL, GATE -> ChromaticNode.Channel.values()[Math.floorMod(node.uid.hashCode(), 4)];
            case CACHE -> ChromaticNode.Channel.YELLOW;
            case AMPLIFIER, TESSERA -> ChromaticNode.Channel.BLUE;
            case EVENT -> ChromaticNode.Channel.GREEN;
            case MINIBOSS -> ChromaticNode.Channel.RED;
        };
    }

    /**
     * Trunk nodes need no charge; every branch kind needs 2.
     */
    int requiredSignalCharge(Node node) {
        return node == null || node.trunk ? 0 : 2;
    }

    /**
     * Reports a change only for a first clear or a strictly higher tier; an equal tier leaves
     * everything as is.
     */
    boolean recordClear(int nodeId, PortalRunRank rank) {
        Node node = node(nodeId);
        if (node == null || rank == null) return false;
        boolean changed = !node.cleared || node.bestRank == null || rank.tier > node.bestRank.tier;
        node.cleared = true;
        if (node.bestRank == null || rank.tier > node.bestRank.tier) node.bestRank = rank;
        if (changed) staticVisualKey = null;
        return changed;
    }

    boolean recordClear(int nodeId, PortalRunRecord record) {
        return recordClearOutcome(nodeId, record).changed();
    }

    /**
     * Every improvement test compares against the old bests before anything is written, and each
     * best is replaced on its own, so bestRank and bestRecord can come from different runs. The
     * outcome carries integrity before and after so callers can show the gain.
     */
    ClearOutcome recordClearOutcome(int nodeId, PortalRunRecord record) {
        Node node = node(nodeId);
        if (node == null || record == null) return ClearOutcome.NONE;
        // The per-condition record is kept even when no overall best improves.
        rememberConditionRecord(node, record);
        boolean previousCleared = node.cleared;
        boolean improvedRank = node.bestRank == null || record.rank.tier > node.bestRank.tier;
        boolean improvedScore = node.bestRecord == null
                || PortalRunScoreService.totalScore(record) > PortalRunScoreService.totalScore(node.bestRecord);
        PortalPreservationResult candidate = record.chromaticPreservation();
        int previousIntegrity = node.bestPreservation.integrityPermille();
        boolean improvedPreservation = isBetterPreservation(candidate, node.bestPreservation);
        node.cleared = true;
        if (improvedRank) node.bestRank = record.rank;
        if (improvedScore) node.bestRecord = record;
        if (improvedPreservation) node.bestPreservation = candidate;
        // Uses the record's depth and runs on every clear, so clearing near the bottom can add
        // nodes even with no improvement.
        growFrontier(record.depth);
        boolean changed = !previousCleared || improvedRank || improvedScore || improvedPreservation;
        if (changed) staticVisualKey = null;
        return new ClearOutcome(changed, !previousCleared, improvedRank, improvedScore,
                improvedPreservation, previousIntegrity, node.bestPreservation.integrityPermille());
    }

    /**
     * Keeps the better record per condition key, then evicts the key inserted earliest until 32
     * remain; updating an existing key keeps its original position, so an improved old condition
     * is still evicted first.
     */
    private static void rememberConditionRecord(Node node, PortalRunRecord record) {
        if (record == null) return;
        String key = record.conditionKey();
        if (record.isBetterThan(node.conditionRecords.get(key))) {
            node.conditionRecords.put(key, record);
        }
        while (node.conditionRecords.size() > 32) {
            node.conditionRecords.remove(node.conditionRecords.keySet().iterator().next());
        }
    }

    /**
     * Extends the graph to the deepest record's depth (at least 14, at most 4096), then fills the
     * trunk node at each record's depth only if it has no best record, so later records for the
     * same depth are skipped. E.g. depths 3, 3 and 20 on a fresh board apply 2.
     */
    int backfillTrunkRecords(List<PortalRunRecord> records) {
        if (records == null || records.isEmpty()) return 0;
        int world_depth = 1;
        for (PortalRunRecord record : records) {
            if (record != null) world_depth = Math.max(world_depth, record.depth);
        }
        ensureGeneratedDepth(Math.min(4096, Math.max(14, world_depth)));
        int applied = 0;
        for (PortalRunRecord record : records) {
            if (record == null) continue;
            Node node = node(centralNodeId(record.depth));
            if (node == null || node.bestRecord != null) continue;
            node.cleared = true;
            node.bestRecord = record;
            if (node.bestRank == null || record.rank.tier > node.bestRank.tier) {
                node.bestRank = record.rank;
            }
            PortalPreservationResult candidate = record.chromaticPreservation();
            if (isBetterPreservation(candidate, node.bestPreservation)) {
                node.bestPreservation = candidate;
            }
            applied++;
        }
        if (applied > 0) staticVisualKey = null;
        return applied;
    }

    Residue residue(Node node) {
        return node == null ? null : residue(node.bestRecord);
    }

    int residueStrength(Node node) {
        return node == null ? 0 : residueStrength(node.bestRecord);
    }

    /**
     * Own residue strength if the node's residue matches, plus a quarter (at least 1) of each
     * direct parent or child with the same residue, capped at 100; e.g. own 54 and a child at 42
     * give 54 + 10 = 64.
     */
    int influence(Node node, Residue residue) {
        if (node == null || residue == null) return 0;
        int total = node.bestRecord != null && residue(node) == residue ? residueStrength(node) : 0;
        for (Node other : nodes) {
            if (other == node || other.bestRecord == null || residue(other) != residue) continue;
            if (other.parentId == node.id || node.parentId == other.id) {
                total += Math.max(1, residueStrength(other) / 4);
            }
        }
        return Math.min(100, total);
    }

    int bestIntegrityPermille(Node node) {
        return node == null ? 0 : node.bestPreservation.integrityPermille();
    }

    /**
     * Adds up to the cap of 99 and returns the amount actually added; 98 plus 5 gives 99 and
     * returns 1.
     */
    int addTransmittedSignal(Node node, int amount) {
        if (node == null || amount <= 0) return 0;
        int previous = node.transmittedSignalCharge;
        node.transmittedSignalCharge = Math.min(99,
                previous + amount);
        if (node.transmittedSignalCharge != previous) staticVisualKey = null;
        return node.transmittedSignalCharge - previous;
    }

    /**
     * Only raises the charge, clamps the new value to 0..4 and returns the difference.
     */
    int setTransmittedSignalAtLeast(Node node, int charge) {
        if (node == null || charge <= node.transmittedSignalCharge) return 0;
        int previous = node.transmittedSignalCharge;
        node.transmittedSignalCharge = Math.min(4, Math.max(0, charge));
        if (node.transmittedSignalCharge != previous) staticVisualKey = null;
        return node.transmittedSignalCharge - previous;
    }

    /**
     * Only raises the tier, clamped to 0..4, and leaves the visual key alone when nothing changes.
     */
    void markPreservationRewardTier(Node node, int tier) {
        if (node == null) return;
        int clamped = Math.max(node.preservationRewardTier, Math.min(4, Math.max(0, tier)));
        if (clamped == node.preservationRewardTier) return;
        node.preservationRewardTier = clamped;
        staticVisualKey = null;
    }

    /**
     * Weather for the current cycle day; null means stable.
     */
    Weather weatherAt(Node node) {
        return weatherAt(node, 0);
    }

    /**
     * Weather for the next cycle day at this node.
     */
    Weather forecastAt(Node node) {
        return weatherAt(node, 1);
    }

    /**
     * Builds text such as "Solvent Rain · 2 turns left  ·  Filament 40%  ·  Next: Stable": the
     * current weather or stable signal with turns left, each residue with nonzero influence, and
     * the forecast when it differs.
     */
    String environmentalSummary(Node node) {
        if (node == null) return "No environmental signal";
        List<String> parts = new ArrayList<>();
        Weather current = weatherAt(node);
        if (current != null) {
            parts.add(current.label + " · " + turnLabel(weatherTurnsRemaining()));
        } else {
            parts.add("Stable signal · " + turnLabel(weatherTurnsRemaining()));
        }
        for (Residue residue : Residue.values()) {
            int value = influence(node, residue);
            if (value > 0) parts.add(title(residue) + " " + value + "%");
        }
        Weather next = forecastAt(node);
        if (next != current) parts.add(next == null ? "Next: Stable" : "Next: " + next.label);
        return parts.isEmpty() ? "Signal environment stable" : String.join("  ·  ", parts);
    }

    /**
     * Applies to portal stacks only: any active weather adds one environment modifier plus the
     * conservation amplification, and a dominant residue of 20% or more adds one modifier of its
     * family.
     */
    void applyInfluence(Node node, MapItemStack portal) {
        if (node == null || portal == null || portal.type != MapItemType.PORTAL) return;
        if (weatherAt(node) != null) {
            portal.environmentMods++;
            portal.environmentMods += CONSERVATION.influence(this, node).faultAmplification();
        }
        Residue dominant = null;
        int strongest = 0;
        for (Residue residue : Residue.values()) {
            int value = influence(node, residue);
            // Strict comparison means ties go to the earlier residue in enum order (SOLVENT, then
            // FILAMENT, then LATTICE).
            if (value > strongest) {
                strongest = value;
                dominant = residue;
            }
        }
        if (dominant == null || strongest < 20) return;
        switch (dominant) {
            case SOLVENT -> portal.hazardMods++;
            case FILAMENT -> portal.packMods++;
            case LATTICE -> portal.sizeMods++;
        }
    }

    /**
     * A remembered attempt is applied last and overwrites the counts the first two steps set, so a
     * resumed attempt gets exactly its saved modifiers.
     */
    void applyAttemptState(Node node, MapItemStack portal) {
        PortalReplayService.applyAmplification(this, node, portal);
        applyInfluence(node, portal);
        if (node != null && node.pendingAttempt != null) node.pendingAttempt.applyTo(portal);
    }

    void rememberPendingAttempt(Node node, MapItemStack portal) {
        if (node == null || portal == null || portal.type != MapItemType.PORTAL) return;
        // Read before replacing pendingAttempt, because attemptWeather prefers an existing
        // snapshot; remembering again keeps the earlier recorded weather.
        Weather snapshot = attemptWeather(node);
        node.pendingAttempt = AttemptState.from(portal);
        node.pendingAttempt.weatherRecorded = true;
        node.pendingAttempt.weather = snapshot;
    }

    void clearPendingAttempt(Node node) {
        if (node != null) node.pendingAttempt = null;
    }

    boolean hasPendingAttempt(Node node) {
        return node != null && node.pendingAttempt != null;
    }

    private String resumeUid = "";
    private boolean rootCapsuleEarned;
    private int rootCapsules;

    /**
     * Resolves only while the saved uid exists and that node still has a pending attempt.
     */
    Node resumeNode() {
        Node node = node(resumeUid);
        return node != null && hasPendingAttempt(node) ? node : null;
    }

    /**
     * A recorded snapshot, including a recorded stable null, wins over live weather.
     */
    Weather attemptWeather(Node node) {
        return node != null && node.pendingAttempt != null && node.pendingAttempt.weatherRecorded
                ? node.pendingAttempt.weather : weatherAt(node);
    }

    /**
     * Requires a non-null node; resumeUid is set even when rememberPendingAttempt skipped a
     * non-portal stack, and resumeNode then returns null.
     */
    void beginPartyAttempt(Node node, MapItemStack portal) {
        rememberPendingAttempt(node, portal);
        resumeUid = node.uid;
    }

    void finishPartyAttempt(Node node) {
        if (node == null) return;
        clearPendingAttempt(node);
        // The resume pointer is cleared only when it points at this node.
        if (node.uid.equals(resumeUid)) resumeUid = "";
    }

    /**
     * Marks trunk nodes strictly shallower than the given depth as cleared; e.g. 8 clears trunk
     * depths 1 to 7, which includes depth 6 and so earns the capsule.
     */
    void restoreLegacyProgress(int cleared_depth) {
        ensureGeneratedDepth(Math.min(4096, Math.max(14, cleared_depth)));
        for (Node node : nodes) {
            if (node.trunk && node.depth < cleared_depth) node.cleared = true;
        }
        awardRootCapsule();
        staticVisualKey = null;
    }

    int rootCapsules() {
        return rootCapsules;
    }

    /**
     * Granted at most once per board and only after some trunk node at depth 6 or deeper is
     * cleared; the count is set to 1, not incremented.
     */
    boolean awardRootCapsule() {
        if (rootCapsuleEarned || nodes.stream().noneMatch(node ->
                node.trunk && node.depth >= 6 && node.cleared)) return false;
        rootCapsuleEarned = true;
        rootCapsules = 1;
        return true;
    }

    /**
     * Returns an empty string when placement is allowed, otherwise the first failing reason.
     * Checks cover the whole terrain section of the chosen node: sections 0 and 1 are refused, as
     * are sections with a gate, already-edited tiles, or a pending or reserved portal.
     */
    String terrainPlacementFailure(Node node, Set<Integer> reserved_nodes) {
        if (node == null || !visible(node)) return "Select a visible section.";
        if (rootCapsules < 1) return "No Root Capsule available. Complete Signal depth 6 to earn one per world.";
        int section = node.terrainTile.section();
        if (section < 2) return "The starter sections are protected.";
        List<Node> nodes_in_section = nodes.stream()
                .filter(candidate -> candidate.terrainTile.section() == section).toList();
        if (nodes_in_section.stream().anyMatch(candidate -> candidate.kind == Kind.GATE)) {
            return "Relay sections are protected.";
        }
        // An edited tile blocks placement except on terrain version 0 where that node's biome is
        // PRISM_GALLERY.
        if (nodes_in_section.stream().anyMatch(candidate -> !candidate.terrainTile.unedited()
                && (terrain.version() != 0
                || candidate.regionBiome != MapBiome.PRISM_GALLERY))) {
            return "Choose an unedited Prism section.";
        }
        if (nodes_in_section.stream().anyMatch(candidate ->
                candidate.pendingAttempt != null || reserved_nodes.contains(candidate.id))) {
            return "A portal in this section is active or prepared. Finish or discard it first.";
        }
        return "";
    }

    /**
     * Turns the section into VERDANT_MOSAIC, reapplies edits to every node's tile and spends the
     * capsule.
     */
    boolean placeRootCapsule(Node node, Set<Integer> reserved_nodes) {
        if (!terrainPlacementFailure(node, reserved_nodes).isEmpty()) return false;
        terrain.restoreEdit(node.terrainTile.section(), MapBiome.VERDANT_MOSAIC.name());
        refreshTerrain();
        rootCapsules--;
        staticVisualKey = null;
        return true;
    }

    /**
     * Must follow any terrain edit so each node's tile and biome reflect the edits.
     */
    private void refreshTerrain() {
        for (Node node : nodes) {
            node.terrainTile = terrain.edited(node.terrainTile);
            node.regionBiome = MapBiome.valueOf(node.terrainTile.biomeId());
        }
    }

    /**
     * Stores the same profile on every node; null becomes empty.
     */
    void viewAs(String profile) {
        for (Node node : nodes) node.viewerProfile = profile == null ? "" : profile;
    }

    /**
     * Only nodes with a branch reward qualify; participants must be 36 characters of hex digits
     * and hyphens, and putIfAbsent keeps any claim already recorded.
     */
    void qualifyPartyReward(Node node, Collection<String> participants) {
        if (node == null || !PortalReplayService.hasBranchReward(node)) return;
        for (String player : participants) {
            if (player != null && player.matches("[0-9a-fA-F-]{36}")) {
                node.partyRewards.putIfAbsent(player, "");
            }
        }
    }

    /**
     * Deepest cleared trunk depth, or 0 when none is cleared.
     */
    int partyFrontierDepth() {
        return nodes.stream().filter(node -> node.trunk && node.cleared)
                .mapToInt(node -> node.depth).max().orElse(0);
    }

    /**
     * Header "v7|seed|weatherPhase|maxDepth|elapsedFrames|layout|terrainVersion", e.g.
     * "v7|42|3|17|36000|6|1". Then one line per node with progress, then tagged lines for the
     * active uid, capsules, terrain edits, condition records and claims. Untouched nodes are left
     * out because decode rebuilds them from the seed.
     */
    String encode() {
        StringBuilder result = new StringBuilder("v").append(SAVE_VERSION).append('|')
                .append(seed).append('|')
                .append(weatherPhase).append('|').append(maxDepth()).append('|')
                .append(weatherElapsedFrames).append('|').append(layoutVersion)
                .append('|').append(terrain.version());
        for (Node node : nodes) {
            if (node.cleared || node.bestRank != null || node.pendingAttempt != null
                    || node.bestPreservation.totalCapacityPermille() > 0
                    || node.transmittedSignalCharge > 0
                    || node.preservationRewardTier > 0) {
                // Node line fields: uid, cleared flag, rank, Base64 record, attempt, preservation,
                // charge, reward tier, then the optional receipt and choice; URL-safe Base64
                // without padding cannot contain the comma, semicolon or pipe separators.
                result.append(';').append(node.uid).append(',').append(node.cleared ? 1 : 0).append(',')
                        .append(node.bestRank == null ? "" : node.bestRank.name()).append(',')
                        .append(node.bestRecord == null ? "" : Base64.getUrlEncoder().withoutPadding()
                                .encodeToString(node.bestRecord.encode().getBytes(StandardCharsets.UTF_8)))
                        .append(',')
                        .append(node.pendingAttempt == null ? "" : node.pendingAttempt.encode())
                        .append(',')
                        .append(node.bestPreservation.totalCapacityPermille() <= 0
                                ? "" : node.bestPreservation.encode())
                        .append(',').append(node.transmittedSignalCharge)
                        .append(',').append(node.preservationRewardTier);
                // The receipt field is written, even empty, whenever a choice follows, so the
                // choice stays at field 9.
                if (!node.lastPreservationReceipt.isEmpty() || !node.branchRewardChoice.isEmpty()) {
                    result.append(',').append(Base64.getUrlEncoder().withoutPadding().encodeToString(
                            node.lastPreservationReceipt.getBytes(StandardCharsets.UTF_8)));
                }
                if (!node.branchRewardChoice.isEmpty()) {
                    result.append(',').append(node.branchRewardChoice);
                }
            }
        }
        if (!resumeUid.isEmpty()) result.append(";@active,").append(resumeUid);
        result.append(";@capsule,").append(rootCapsuleEarned ? 1 : 0)
                .append(',').append(rootCapsules);
        for (Map.Entry<Integer, String> edit : terrain.edits().entrySet()) {
            result.append(";@terrain,").append(edit.getKey()).append(',').append(edit.getValue());
        }
        for (Node node : nodes) {
            for (PortalRunRecord record : node.conditionRecords.values()) {
                result.append(";@record,").append(node.uid).append(',')
                        .append(Base64.getUrlEncoder().withoutPadding().encodeToString(
                                record.encode().getBytes(StandardCharsets.UTF_8)));
            }
        }
        for (Node node : nodes) {
            for (Map.Entry<String, String> claim : node.partyRewards.entrySet()) {
                result.append(";@claim,").append(node.uid).append(',')
                        .append(claim.getKey()).append(',').append(claim.getValue());
            }
        }
        return result.toString();
    }

    /**
     * Last merged save with the weather phase and frame fields removed; used to detect snapshots
     * that differ only in weather time.
     */
    private String projectionState = "";

    /**
     * Expects the seven-field v7 header. Fields 2 and 4 (weather phase and frames) are removed
     * before comparing; if the rest matches, only those two are updated and false is returned
     * without rebuilding nodes. Otherwise the board is fully decoded with fallback seed 0 and the
     * viewer profile is applied.
     */
    boolean mergeProjection(String data, String viewer_profile) {
        int header_end = data.indexOf(';');
        String header = header_end < 0 ? data : data.substring(0, header_end);
        String[] parts = header.split("\\|", -1);
        if (parts.length != 7) return false;
        String stable_state = parts[0] + "|" + parts[1] + "|" + parts[3] + "|"
                + parts[5] + "|" + parts[6] + (header_end < 0 ? "" : data.substring(header_end));
        if (stable_state.equals(projectionState)) {
            weatherPhase = Integer.parseInt(parts[2]);
            weatherElapsedFrames = Long.parseLong(parts[4]);
            return false;
        }
        decode(data, 0L);
        viewAs(viewer_profile);
        projectionState = stable_state;
        return true;
    }

    /**
     * Blank data or an unknown version prefix resets to the fallback seed. The header seed and
     * layout regenerate the graph, then weather, depth and frames are restored, and later lines
     * overlay progress on the regenerated nodes, found by uid or index.
     */
    void decode(String data, long fallback_seed) {
        if (data == null || data.isBlank()) {
            reset(fallback_seed);
            return;
        }
        String[] lines = data.split(";", -1);
        try {
            boolean v7 = lines[0].startsWith("v" + SAVE_VERSION + "|");
            boolean v6 = lines[0].startsWith("v6|");
            boolean v5 = lines[0].startsWith("v5|");
            boolean v4 = lines[0].startsWith("v4|");
            boolean v3 = lines[0].startsWith("v3|");
            if (!v7 && !v6 && !v5 && !v4 && !v3 && !lines[0].startsWith("v2|")) {
                reset(fallback_seed);
                return;
            }
            String[] header = lines[0].split("\\|", -1);
            // Only a v7 header must have exactly seven fields; older headers may be shorter.
            if (v7 && header.length != 7) {
                throw new IllegalArgumentException("Invalid recursion terrain header");
            }
            // Saves older than v5 do not store a layout, so they regenerate with the legacy layout
            // 1.
            int saved_layout = (v7 || v6 || v5) && header.length > 5
                    ? Math.max(1, Integer.parseInt(header[5])) : 1;
            // Saves before v7 use terrain version 0.
            int saved_terrain = v7 ? Integer.parseInt(header[6]) : 0;
            reset(Long.parseLong(header[1]), saved_layout, saved_terrain);
            if ((v7 || v6 || v5 || v4 || v3) && header.length > 2) {
                weatherPhase = Math.max(0, Integer.parseInt(header[2]));
            }
            if ((v7 || v6 || v5 || v4 || v3) && header.length > 3) {
                // Regrows to the saved depth so node lines for deep nodes find their uid; clamped
                // to 14..4096.
                ensureGeneratedDepth(Math.min(4096, Math.max(14, Integer.parseInt(header[3]))));
            }
            if ((v7 || v6 || v5 || v4) && header.length > 4) {
                weatherElapsedFrames = Math.max(0L, Long.parseLong(header[4]));
            }
        } catch (NumberFormatException exception) {
            // A bad number in a current-version header throws instead of quietly discarding the
            // save; older versions fall back to a fresh board.
            if (lines[0].startsWith("v" + SAVE_VERSION + "|")) {
                throw new IllegalArgumentException("Invalid recursion terrain save", exception);
            }
            reset(fallback_seed);
            return;
        }
        for (int i = 1; i < lines.length; i++) {
            // Tagged lines are matched by tag and exact field count; a wrong count falls through
            // to node handling.
            String[] fields = lines[i].split(",", -1);
            if (fields.length == 2 && fields[0].equals("@active")) {
                resumeUid = fields[1];
                continue;
            }
            // Records with bad Base64 or content are dropped one at a time without failing the
            // load.
            if (fields.length == 3 && fields[0].equals("@record")) {
                try {
                    Node node = node(fields[1]);
                    if (node != null) {
                        rememberConditionRecord(node, PortalRunRecord.decode(new String(
                                Base64.getUrlDecoder().decode(fields[2]), StandardCharsets.UTF_8)));
                    }
                } catch (IllegalArgumentException ignored) {
                }
                continue;
            }
            if (fields.length == 3 && fields[0].equals("@capsule")) {
                rootCapsuleEarned = "1".equals(fields[1]);
                // The capsule count is read as 0 or 1.
                rootCapsules = "1".equals(fields[2]) ? 1 : 0;
                continue;
            }
            if (fields.length == 3 && fields[0].equals("@terrain")) {
                // Edits are stored here; refreshTerrain after the loop applies them to node tiles.
                terrain.restoreEdit(Integer.parseInt(fields[1]), fields[2]);
                continue;
            }
            if (fields.length == 4 && fields[0].equals("@claim")) {
                Node node = node(fields[1]);
                // Same player format as qualifyPartyReward; reward values must be 0 to 32
                // uppercase letters or underscores.
                if (node != null && fields[2].matches("[0-9a-fA-F-]{36}")
                        && fields[3].matches("[A-Z_]{0,32}")) {
                    node.partyRewards.put(fields[2], fields[3]);
                }
                continue;
            }
            if (fields.length < 2) continue;
            // v3 and later saves key nodes by uid; older saves by list index.
            try {
                Node node = lines[0].startsWith("v" + SAVE_VERSION + "|") || lines[0].startsWith("v6|")
                        || lines[0].startsWith("v5|") || lines[0].startsWith("v4|")
                        || lines[0].startsWith("v3|")
                        ? node(fields[0]) : node(Integer.parseInt(fields[0]));
                if (node == null) continue;
                // A parse error in any later field drops the rest of this line, but fields already
                // set stay.
                node.cleared = "1".equals(fields[1]);
                if (fields.length > 2 && !fields[2].isBlank()) {
                    node.bestRank = PortalRunRank.valueOf(fields[2]);
                }
                if (fields.length > 3 && !fields[3].isBlank()) {
                    node.bestRecord = PortalRunRecord.decode(new String(
                            Base64.getUrlDecoder().decode(fields[3]), StandardCharsets.UTF_8));
                    // A stored record with a higher tier raises the rank, so rank is at least the
                    // record's.
                    if (node.bestRecord != null && (node.bestRank == null
                            || node.bestRecord.rank.tier > node.bestRank.tier)) {
                        node.bestRank = node.bestRecord.rank;
                    }
                }
                if (fields.length > 4 && !fields[4].isBlank()) {
                    node.pendingAttempt = AttemptState.decode(fields[4]);
                }
                if (fields.length > 5 && !fields[5].isBlank()) {
                    node.bestPreservation = PortalPreservationResult.decode(fields[5]);
                } else if (node.bestRecord != null) {
                    node.bestPreservation = node.bestRecord.chromaticPreservation();
                }
                if (fields.length > 6 && !fields[6].isBlank()) {
                    // Charge is clamped to 0..99, matching addTransmittedSignal.
                    node.transmittedSignalCharge = Math.max(0,
                            Math.min(99, Integer.parseInt(fields[6])));
                }
                if (fields.length > 7 && !fields[7].isBlank()) {
                    node.preservationRewardTier = Math.max(0, Math.min(4, Integer.parseInt(fields[7])));
                }
                if (fields.length > 8 && !fields[8].isBlank()) {
                    String receipt = new String(Base64.getUrlDecoder().decode(fields[8]),
                            StandardCharsets.UTF_8);
                    // Receipts over 320 characters are ignored.
                    if (receipt.length() <= 320) node.lastPreservationReceipt = receipt;
                }
                if (fields.length > 9 && !fields[9].isBlank()) {
                    // Any malformed choice becomes "UNKNOWN", so the claim still counts as made.
                    node.branchRewardChoice = fields[9].matches("[A-Z_]{1,32}")
                            ? fields[9] : "UNKNOWN";
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
        // Any terrain edit means a capsule was spent, which overrides the saved capsule line.
        if (!terrain.edits().isEmpty()) {
            rootCapsuleEarned = true;
            rootCapsules = 0;
        }
        // Saves without condition records seed them from the best record.
        for (Node node : nodes) {
            if (node.conditionRecords.isEmpty() && node.bestRecord != null) {
                rememberConditionRecord(node, node.bestRecord);
            }
        }
        // Order matters: parents are fixed before terrain refresh and capsule award, and signal
        // restoration runs on the finished graph.
        repairBossBranches();
        refreshTerrain();
        awardRootCapsule();
        new RecursionSignalPropagationService().restoreEarnedSignal(this);
        staticVisualKey = null;
    }

    /**
     * A candidate with no capacity never wins and any capacity beats an empty current; then
     * integrity, stabilized nodes and saved colour are compared in that order, and a full tie is
     * not an improvement.
     */
    private static boolean isBetterPreservation(PortalPreservationResult candidate,
            PortalPreservationResult current) {
        if (candidate == null || candidate.totalCapacityPermille() <= 0) return false;
        if (current == null || current.totalCapacityPermille() <= 0) return true;
        if (candidate.integrityPermille() != current.integrityPermille()) {
            return candidate.integrityPermille() > current.integrityPermille();
        }
        if (candidate.stabilizedNodes() != current.stabilizedNodes()) {
            return candidate.stabilizedNodes() > current.stabilizedNodes();
        }
        return candidate.savedColorPermille() > current.savedColorPermille();
    }

    /**
     * Result of a clear: which bests improved and the integrity before and after. NONE is returned
     * for a missing node or record.
     */
    record ClearOutcome(boolean changed, boolean newlyCleared, boolean rankImproved,
            boolean scoreImproved, boolean preservationImproved,
            int previousIntegrityPermille, int bestIntegrityPermille) {
        static final ClearOutcome NONE = new ClearOutcome(
                false, false, false, false, false, 0, 0);
    }

    // Branches generated off a gate hang from the gate's parent instead.
    private void repairBossBranches() {
        // Uses generatedParentId, so running again gives the same parents.
        for (Node node : nodes) {
            Node source_gate = node(node.generatedParentId);
            if (node.trunk || source_gate == null || source_gate.kind != Kind.GATE) continue;
            node.parentId = source_gate.parentId;
            // A branch under a cleared gate gets the charge it needs, so it unlocks together with
            // the gate's parent.
            if (source_gate.cleared) node.transmittedSignalCharge =
                    Math.max(node.transmittedSignalCharge, requiredSignalCharge(node));
        }
    }

    /**
     * Clearing the deepest or second-deepest depth adds three depths; e.g. max 14 and a clear at
     * 13 grow the graph to 17.
     */
    private void growFrontier(int clearedDepth) {
        int maximumDepth = maxDepth();
        if (clearedDepth >= maximumDepth - 1) ensureGeneratedDepth(maximumDepth + 3);
    }

    private void ensureGeneratedDepth(int targetDepth) {
        int maximumDepth = maxDepth();
        // Layouts 5 and up add all trunk depths first, then their branches, as
        // generateGridLayoutV5 does.
        if (layoutVersion >= 5) {
            for (int depth = maximumDepth + 1; depth <= targetDepth; depth++) {
                appendGridDepth(depth);
            }
            for (int depth = maximumDepth + 1; depth <= targetDepth; depth++) {
                addPlannedGridBranches(depth);
            }
            repairBossBranches();
            staticVisualKey = null;
            return;
        }
        // Layout 4 interleaves as at generation, so the deepest new depth's branches wait for the
        // next extension.
        if (layoutVersion == 4) {
            for (int depth = maximumDepth + 1; depth <= targetDepth; depth++) {
                appendGridDepthV4(depth);
            }
            repairBossBranches();
            staticVisualKey = null;
            return;
        }
        // Older layouts continue the chain from the current deepest trunk node; without one
        // nothing is added.
        int parentId = centralNodeId(maximumDepth);
        if (parentId < 0) return;
        for (int depth = maximumDepth + 1; depth <= targetDepth; depth++) {
            // The legacy layout continues straight down; the wandering layouts replay their path
            // functions.
            GraphPoint point = layoutVersion <= 1
                    ? new GraphPoint(800, graphY(depth))
                    : layoutVersion == 2 ? trunkPointForDepthV2(depth)
                    : trunkPointForDepthV3(depth);
            int id = nodes.size();
            nodes.add(new Node(seed, terrain, id, depth, point.x, point.y, parentId,
                    depth % 10 == 0 ? Kind.GATE : Kind.PORTAL, true));
            parentId = id;
            // Gates in layouts 2 and 3 get a cache left and an amplifier right.
            if (layoutVersion > 1 && depth % 10 == 0) {
                addBranchOnSide(depth, Kind.CACHE, -1);
                addBranchOnSide(depth, Kind.AMPLIFIER, 1);
            }
            boolean branch = Math.floorMod((int) mix64(seed ^ depth), 3) == 0;
            // Layout 3 skips the seeded branch where the trunk is mid-way through a horizontal
            // run.
            if (branch && (layoutVersion <= 2 || safeV3BranchDepth(depth))) {
                Kind[] dynamic = {Kind.CACHE, Kind.AMPLIFIER, Kind.EVENT, Kind.TESSERA,
                        Kind.MINIBOSS};
                Kind kind = dynamic[Math.floorMod((int) mix64(weatherSeed ^ depth), dynamic.length)];
                if (layoutVersion <= 1) {
                    // A seeded coin chooses the side; the legacy branch sits 380 from centre and
                    // hangs from the new trunk node.
                    int side = ((mix64(seed + depth * 31L)) & 1L) == 0L ? -1 : 1;
                    nodes.add(new Node(seed, terrain, nodes.size(), depth,
                            800 + side * 380, graphY(depth), id, kind, false));
                } else {
                    addBranch(depth, kind);
                }
            }
        }
        repairBossBranches();
    }

    /**
     * First trunk node at the depth, or -1; each layout creates one trunk node per depth.
     */
    private int centralNodeId(int depth) {
        for (Node node : nodes) if (node.depth == depth && node.trunk) return node.id;
        return -1;
    }

    /**
     * At most one branch per depth; the side comes from preferredBranchSide.
     */
    private void addBranch(int depth, Kind kind) {
        Node trunk = node(centralNodeId(depth));
        if (trunk == null) return;
        for (Node node : nodes) if (!node.trunk && node.depth == depth) return;
        addBranchOnSide(depth, kind, preferredBranchSide(depth, trunk.graphX));
    }

    /**
     * Places the branch 340 to one side of the trunk node on the same row, at most one per side
     * per depth; side 0 is refused.
     */
    private void addBranchOnSide(int depth, Kind kind, int side) {
        Node trunk = node(centralNodeId(depth));
        if (trunk == null || side == 0) return;
        side = Integer.signum(side);
        for (Node node : nodes) {
            if (!node.trunk && node.depth == depth
                    && Integer.signum(node.graphX - trunk.graphX) == side) return;
        }
        int offset = side * 340;
        nodes.add(new Node(seed, terrain, nodes.size(), depth,
                trunk.graphX + offset, trunk.graphY, trunk.id, kind, false));
    }

    /**
     * Avoids a side taken by another trunk node on the same row (horizontal trunk runs share y);
     * otherwise points away from the edges (x 680 or less goes right, 920 or more goes left), else
     * a seeded coin.
     */
    private int preferredBranchSide(int depth, int x) {
        Node trunkNode = node(centralNodeId(depth));
        boolean leftOccupied = false;
        boolean rightOccupied = false;
        if (trunkNode != null) {
            for (Node other : nodes) {
                if (!other.trunk || other == trunkNode || other.graphY != trunkNode.graphY) continue;
                leftOccupied |= other.graphX < trunkNode.graphX;
                rightOccupied |= other.graphX > trunkNode.graphX;
            }
        }
        if (leftOccupied && !rightOccupied) return 1;
        if (rightOccupied && !leftOccupied) return -1;
        if (x <= 680) return 1;
        if (x >= 920) return -1;
        return ((mix64(seed ^ depth * -7046029254386353131L) & 1L) == 0L ? -1 : 1);
    }

    /**
     * Replays the path from depth 2 on each call. Multiples of 10 recentre at x 800 one row down;
     * a depth moves sideways on its row when the previous depth had no planned branch and this one
     * does or a seeded one-in-four check passes; otherwise it steps down 150. E.g. depth 3 is
     * planned, so from (800, 260) it moves to 620 or 980 on y 260.
     */
    private GraphPoint trunkPointForDepthV2(int targetDepth) {
        int x = 800;
        int y = 110;
        int lastDirection = 0;
        for (int d = 2; d <= targetDepth; d++) {
            if (d % 10 == 0) {
                x = 800;
                y += 150;
                lastDirection = 0;
                continue;
            }
            boolean move = !plannedBranchDepthV2(d - 1) && (plannedBranchDepthV2(d)
                    || Math.floorMod((int) mix64(seed ^ d * 7146057691288625177L), 4) == 0);
            if (!move) {
                y += 150;
                lastDirection = 0;
                continue;
            }
            int direction = ((mix64(seed ^ d * -7046029254386353131L) & 1L) == 0L ? -1 : 1);
            // The path never reverses straight back, and it bounces off the 440..1160 bounds.
            if (lastDirection != 0 && direction == -lastDirection) direction = lastDirection;
            int next_x = x + direction * 180;
            if (next_x < 440 || next_x > 1160) {
                direction = -direction;
                next_x = x + direction * 180;
            }
            x = Math.max(440, Math.min(1160, next_x));
            lastDirection = direction;
        }
        return new GraphPoint(x, y);
    }

    /**
     * Same depths as V2's fixed branches, plus gates and the seeded one-in-three depths beyond 14
     * used by ensureGeneratedDepth.
     */
    private boolean plannedBranchDepthV2(int depth) {
        if (depth <= 0) return false;
        return depth == 3 || depth == 5 || depth == 7 || depth == 9
                || depth == 12 || depth == 13
                || depth % 10 == 0 || (depth > 14
                && Math.floorMod((int) mix64(seed ^ depth), 3) == 0);
    }

    /**
     * Phases use depth mod 10: 0 recentres one row down, 4-6 step down 160, and 1-3 and 7-9 move
     * 140 sideways on the row. Depth 2 therefore already shifts to x 660 or 940 on y 110.
     */
    private GraphPoint trunkPointForDepthV3(int targetDepth) {
        int x = 800;
        int y = 110;
        int lastDirection = 0;
        for (int d = 2; d <= targetDepth; d++) {
            int phase = Math.floorMod(d, 10);
            if (phase == 0) {
                x = 800;
                y += 160;
                lastDirection = 0;
                continue;
            }
            if (phase > 3 && phase < 7) {
                y += 160;
                lastDirection = 0;
                continue;
            }
            if (lastDirection == 0) {
                // A new direction is drawn at the start of each sideways run, salted by decade and
                // half, then forced toward the centre when x is at 600 or below or 1000 or above.
                long salt = (d / 10L) * 4L + (phase >= 7 ? 2L : 1L);
                lastDirection = ((mix64(seed ^ salt * -7046029254386353131L) & 1L) == 0L ? -1 : 1);
                if (x <= 600) lastDirection = 1;
                if (x >= 1000) lastDirection = -1;
            }
            int next_x = x + lastDirection * 140;
            if (next_x < 380 || next_x > 1220) {
                lastDirection = -lastDirection;
                next_x = x + lastDirection * 140;
            }
            x = Math.max(380, Math.min(1220, next_x));
        }
        return new GraphPoint(x, y);
    }

    /**
     * Allows a branch only where the trunk enters or leaves this depth vertically, so a side
     * branch does not sit on a row the trunk crosses sideways; three path replays per call.
     */
    private boolean safeV3BranchDepth(int depth) {
        GraphPoint current = trunkPointForDepthV3(depth);
        GraphPoint previous = trunkPointForDepthV3(Math.max(1, depth - 1));
        GraphPoint next = trunkPointForDepthV3(depth + 1);
        return previous.y != current.y || next.y != current.y;
    }

    /**
     * Legacy row spacing: depth 1 at 110, depth 11 at 1610.
     */
    private static int graphY(int depth) {
        return 110 + (depth - 1) * 150;
    }

    private record GraphPoint(int x, int y) {
    }

    /**
     * Depths group in threes, and branches add -1 or +1 by which side of their parent they sit.
     * The parity of group + side + day + seed makes about half the combinations stable (null); the
     * rest pick a weather from a seeded offset. E.g. group 2, trunk, day 3 and an even seed give
     * odd parity, so stable.
     */
    private Weather weatherAt(Node node, int dayOffset) {
        if (node == null) return null;
        int day = currentWeatherCycle().day + dayOffset;
        int gate = Math.floorDiv(Math.max(0, node.depth - 1), 3);
        Node parent = node(node.parentId);
        int direction = node.trunk ? 0 : Integer.compare(node.graphX,
                parent == null ? 800 : parent.graphX);
        if (Math.floorMod(gate + direction + day + (int) weatherSeed, 2) != 0) return null;
        int selector = Math.floorMod((int) (weatherSeed >>> 17) + gate + direction * 2 + day,
                Weather.values().length);
        return Weather.values()[selector];
    }

    /**
     * Walks the seeded day durations, subtracting each until the turn falls inside one; e.g.
     * durations 3, 2, 4 and turn 4 give day 1 with 1 turn left. Cached until the turn changes; the
     * walk grows with the day count.
     */
    private WeatherCycle currentWeatherCycle() {
        long turn = Math.max(0L, weatherPhase
                + weatherElapsedFrames / WEATHER_EPOCH_FRAMES);
        if (turn == cachedWeatherTurn && cachedWeatherCycle != null) {
            return cachedWeatherCycle;
        }
        long elapsed = turn;
        for (int day = 0; day < Integer.MAX_VALUE; day++) {
            int duration = weatherDuration(day);
            if (elapsed < duration) {
                cachedWeatherTurn = turn;
                cachedWeatherCycle =
                        new WeatherCycle(day, duration - (int) elapsed);
                return cachedWeatherCycle;
            }
            elapsed -= duration;
        }
        cachedWeatherTurn = turn;
        cachedWeatherCycle =
                new WeatherCycle(Integer.MAX_VALUE, 1);
        return cachedWeatherCycle;
    }

    private int weatherDuration(int cycle_day) {
        // Each cycle day lasts 2 to 4 turns.
        return 2 + Math.floorMod((int) mix64(weatherSeed
                ^ cycle_day * -7046029254386353131L), 3);
    }

    private static String turnLabel(int turns) {
        return turns == 1 ? "1 turn left" : Math.max(0, turns) + " turns left";
    }

    private record WeatherCycle(int day, int turnsRemaining) {
    }

    /**
     * Solvent counts hazards, clutter and environment; filament counts packs and events; lattice
     * counts elite, size, tessera and miniboss. Ties prefer solvent, then filament; a record with
     * no modifiers has none.
     */
    private static Residue residue(PortalRunRecord record) {
        if (record == null || record.modTotal() <= 0) return null;
        int solvent = record.hazardMods + record.clutterMods + record.environmentMods;
        int filament = record.packMods + record.eventMods;
        int lattice = record.eliteMods + record.sizeMods + record.tesseraMods + record.minibossMods;
        if (solvent >= filament && solvent >= lattice) return Residue.SOLVENT;
        return filament >= lattice ? Residue.FILAMENT : Residue.LATTICE;
    }

    private static int residueStrength(PortalRunRecord record) {
        if (record == null || record.modTotal() <= 0) return 0;
        // E.g. 3 modifiers at tier 2 give 18 + 36 + 8 = 62, capped at 100.
        return Math.min(100, 18 + record.modTotal() * 12 + record.rank.tier * 4);
    }

    private static String title(Residue residue) {
        String value = residue.name().toLowerCase(Locale.ROOT);
        // "SOLVENT" becomes "Solvent".
        return Character.toUpperCase(value.charAt(0)) + value.substring(1);
    }

    private static String stableUid(long seed, int depth, int graphX, int graphY, Kind kind) {
        // Depth, x and kind are shifted to separate bit ranges before mixing; the uid is "n" plus
        // the unsigned base-36 hash.
        long value = mix64(seed ^ ((long) depth << 48)
                ^ ((long) graphX << 24) ^ graphY ^ ((long) kind.ordinal() << 56));
        return "n" + Long.toUnsignedString(value, 36);
    }

    // SplitMix64 finalizer.
    private static long mix64(long value) {
        value ^= (value >>> 30);
        value *= 0xBF58476D1CE4E5B9L;
        value ^= (value >>> 27);
        value *= 0x94D049BB133111EBL;
        return value ^ (value >>> 31);
    }
}
