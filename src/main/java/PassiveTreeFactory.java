/*
 * Builds the passive skill tree as an array of SkillNode objects, either from hard-coded
 * blueprints or from a saved layout file. createSkillTree reads the layout first; it then either
 * rebuilds the tree from the saved nodes and links alone, or lays out the board blueprint (starter
 * regions, satellite, center, build-diversity and travel modules) and overlays saved positions and
 * custom node text by id. Blueprints are lists of PassiveNodeSpec and PassiveLinkSpec, and string
 * ids tie nodes, links, port routes and saved entries together, so renaming an id breaks every
 * lookup that uses it. A second, grid-based builder, passiveTreeBlueprint, places nodes on integer
 * cells, walks travel paths between them, hangs rooms off anchor nodes and then prunes dead-end
 * travel nodes. All state is either constant data or local maps handed down the helper calls.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Node ids follow dotted patterns that later code parses: SHAPE.root, SHAPE.region.key.major and
 * .socket.n on the board, board.namespace.id.major and .socket.n for board modules, and on the
 * grid SHAPE.grammar.b.travel.s, prefix.large and prefix.minor.n. Helpers such as
 * minorLinkAllowed, parentLargeRoomId and isBlueprintTravelNode classify nodes purely by these
 * substrings, so a new id must keep to the patterns to be linked and pruned as expected.
 */
class PassiveTreeFactory {
    /**
     * The four orthogonal unit offsets tried, in this order, for a room's minor nodes around its
     * large node. The order fixes minor numbering: for a room built in direction (1,0), the offset
     * (1,0) becomes .minor.1, (0,1) .minor.2 and (0,-1) .minor.3, while (-1,0) is skipped because
     * it points back at the anchor; a blocked cell is skipped without using up a number.
     */
    private static final int[][] ROOM_NODE_POINTS =
            {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    /**
     * The class only offers static factory methods, so it is never instantiated.
     */
    private PassiveTreeFactory() {
    }

    /**
     * Builds the default tree with the square as the selected starting shape.
     */
    static SkillNode[] createSkillTree() {
        return createSkillTree(ShapeChoice.SQUARE);
    }

    /**
     * Returns the nodes in blueprint order with each node's links stored in its prerequisites
     * array as indices into the returned array.
     */
    static SkillNode[] createSkillTree(ShapeChoice selectedShape) {
        // The layout file is read again on every call, so changes to it take effect at the next
        // build without any cached copy.
        PassiveTreeLayout layout = loadPassiveTreeLayout();
        // In replace mode the generated blueprint is not built at all; only nodes and links from
        // the file make up the tree.
        if (layout.replaceGenerated) {
            return createReplacementSkillTree(layout);
        }
        // The selected shape's starter region is added first, and its root is the first node it
        // adds, so that root always ends up at index 0 of the returned array.
        PassiveTreeBlueprint blueprint = passiveBoardBlueprint(selectedShape);
        List<SkillNode> nodes = new ArrayList<>();
        // Maps each node id to its index in the nodes list; if an id repeats, put overwrites the
        // earlier index, so links then resolve to the last node added under that id.
        HashMap<String, Integer> ids = new HashMap<>();
        for (PassiveNodeSpec spec : blueprint.nodes) {
            // A saved custom node replaces the blueprint node's id, text, position, stat, size and
            // effect, but role, region and module always come from the blueprint spec so module
            // grouping stays as generated.
            PassiveTreeCustomNode customNode = layout.nodes.get(spec.id);
            if (customNode != null) {
                addNode(nodes, ids, layout, customNode.id, customNode.name, customNode.description,
                        customNode.x, customNode.y, customNode.stat, customNode.statAmount,
                        customNode.effect, customNode.large, spec.passiveRole, spec.passiveRegionId,
                        spec.passiveModuleId);
            } else {
                // Without a custom entry the blueprint values are used; addNode still moves the
                // node to any saved point recorded under the same id.
                addNode(nodes, ids, layout, spec.id, spec.name, spec.description, spec.x, spec.y,
                        spec.stat, spec.statAmount, spec.effect, spec.large, spec.passiveRole, spec.passiveRegionId,
                        spec.passiveModuleId);
            }
        }
        // Links are resolved only after every node exists, because the adjacency lists are indexed
        // by final list positions.
        applyBlueprintLinks(nodes, ids, blueprint);
        // Socket arrangement runs on the complete, linked list, after all saved positions have
        // been applied.
        PassiveBoardGeometry.arrangeModuleSockets(nodes);
        // Copies the list into a fresh array sized by toArray.
        return nodes.toArray(new SkillNode[0]);
    }

    /**
     * Builds the tree only from nodes saved in the layout file; node indices follow the iteration
     * order of layout.nodes, and each node keeps its saved role, region and module.
     */
    private static SkillNode[] createReplacementSkillTree(PassiveTreeLayout layout) {
        List<SkillNode> nodes = new ArrayList<>();
        HashMap<String, Integer> ids = new HashMap<>();
        for (PassiveTreeCustomNode customNode : layout.nodes.values()) {
            addNode(nodes, ids, layout, customNode.id, customNode.name, customNode.description,
                    customNode.x, customNode.y, customNode.stat, customNode.statAmount,
                    customNode.effect, customNode.large, customNode.passiveRole, customNode.passiveRegionId,
                    customNode.passiveModuleId);
        }
        // When the file holds no links, every node keeps the empty prerequisite array that addNode
        // gave it.
        if (layout.hasLinks()) {
            applySavedLinks(nodes, ids, layout);
        }
        PassiveBoardGeometry.arrangeModuleSockets(nodes);
        return nodes.toArray(new SkillNode[0]);
    }

    /**
     * Returns the port-to-port routes for the board, as a new list each call so callers can change
     * it without touching the loaded layout.
     */
    static List<PassivePortRouteSpec> createPortRoutes() {
        PassiveTreeLayout layout = loadPassiveTreeLayout();
        // In replace mode the saved routes are returned even when the list is empty; defaults are
        // never mixed in.
        if (layout.replaceGenerated) {
            return new ArrayList<>(layout.portRoutes);
        }
        // Outside replace mode any saved route list fully replaces the defaults; an empty saved
        // list falls back to them.
        return layout.portRoutes.isEmpty() ? defaultPortRoutes() : new ArrayList<>(layout.portRoutes);
    }

    /**
     * Builds the 23 fixed routes: three chains run from SQUARE.root to TRIANGLE.root, from
     * SQUARE.root to CIRCLE.root, and from TRIANGLE.root to CIRCLE.root through the travel
     * modules, and each root also fans out to its own satellite and center modules. Port numbers
     * are passed through unchanged, and the ids must equal the major ids that addBoardModule
     * creates.
     */
    private static List<PassivePortRouteSpec> defaultPortRoutes() {
        ArrayList<PassivePortRouteSpec> routes = new ArrayList<>();
        // The three square satellites all leave SQUARE.root from port 3; an id such as
        // board.square.bulk.major is what BoardModuleSpec.majorId returns for boardModule(...,
        // "square.bulk", ...).
        addPortRoute(routes, "SQUARE.root", 3, "board.square.bulk.major", 1, PrimaryStat.GREEN);
        addPortRoute(routes, "SQUARE.root", 3, "board.square.mark.major", 1, PrimaryStat.RED);
        addPortRoute(routes, "SQUARE.root", 3, "board.square.engine.major", 1, PrimaryStat.BLUE);
        // The center movement module hangs off the square root and then fans out to the dash and
        // recovery center modules.
        addPortRoute(routes, "SQUARE.root", 0,
                "board.center.movement.major", 3, PrimaryStat.YELLOW);
        addPortRoute(routes, "board.center.movement.major", 0,
                "board.center.dash.major", 2, PrimaryStat.BLUE);
        addPortRoute(routes, "board.center.movement.major", 1,
                "board.center.recovery.major", 3, PrimaryStat.GREEN);
        // The square-to-triangle chain passes cornerLift and apexGate, whose ids carry the
        // square.triangle namespace added by addTravelModules.
        addPortRoute(routes, "SQUARE.root", 1,
                "board.square.triangle.cornerLift.major", 3, PrimaryStat.YELLOW);
        addPortRoute(routes, "board.square.triangle.cornerLift.major", 0,
                "board.square.triangle.apexGate.major", 2, PrimaryStat.BLUE);
        addPortRoute(routes, "board.square.triangle.apexGate.major", 0,
                "TRIANGLE.root", 2, PrimaryStat.BLUE);
        // The square-to-circle chain passes foldedCurrent, centralFlow and softGate before
        // reaching CIRCLE.root.
        addPortRoute(routes, "SQUARE.root", 1,
                "board.square.circle.foldedCurrent.major", 3, PrimaryStat.GREEN);
        addPortRoute(routes, "board.square.circle.foldedCurrent.major", 1,
                "board.square.circle.centralFlow.major", 3, PrimaryStat.BLUE);
        addPortRoute(routes, "board.square.circle.centralFlow.major", 1,
                "board.square.circle.softGate.major", 3, PrimaryStat.GREEN);
        addPortRoute(routes, "board.square.circle.softGate.major", 1,
                "CIRCLE.root", 3, PrimaryStat.GREEN);
        // The triangle root feeds its three satellites, fork, chain and edge, from ports 0 and 1.
        addPortRoute(routes, "TRIANGLE.root", 0,
                "board.triangle.fork.major", 2, PrimaryStat.YELLOW);
        addPortRoute(routes, "TRIANGLE.root", 0,
                "board.triangle.chain.major", 3, PrimaryStat.BLUE);
        addPortRoute(routes, "TRIANGLE.root", 1,
                "board.triangle.edge.major", 2, PrimaryStat.RED);
        // The triangle-to-circle chain passes splitSignal, viralLens and roundingGate before
        // reaching CIRCLE.root.
        addPortRoute(routes, "TRIANGLE.root", 1,
                "board.triangle.circle.splitSignal.major", 2, PrimaryStat.RED);
        addPortRoute(routes, "board.triangle.circle.splitSignal.major", 1,
                "board.triangle.circle.viralLens.major", 3, PrimaryStat.BLUE);
        addPortRoute(routes, "board.triangle.circle.viralLens.major", 1,
                "board.triangle.circle.roundingGate.major", 3, PrimaryStat.YELLOW);
        addPortRoute(routes, "board.triangle.circle.roundingGate.major", 1,
                "CIRCLE.root", 2, PrimaryStat.YELLOW);
        // The circle root feeds its three satellites, viral, recovery and tide.
        addPortRoute(routes, "CIRCLE.root", 2,
                "board.circle.viral.major", 0, PrimaryStat.BLUE);
        addPortRoute(routes, "CIRCLE.root", 1,
                "board.circle.recovery.major", 3, PrimaryStat.GREEN);
        addPortRoute(routes, "CIRCLE.root", 1,
                "board.circle.tide.major", 3, PrimaryStat.RED);
        return routes;
    }

    /**
     * Appends one route; the helper keeps the default table above short and in a single argument
     * order.
     */
    private static void addPortRoute(List<PassivePortRouteSpec> routes, String fromId, int fromPort,
                                     String toId, int toPort, PrimaryStat stat) {
        routes.add(new PassivePortRouteSpec(fromId, fromPort, toId, toPort, stat));
    }

    /**
     * Returns a blueprint holding only the square's starter region and its six region modules.
     */
    static PassiveTreeBlueprint squareRegionBlueprint() {
        return regionBlueprint(ShapeChoice.SQUARE);
    }

    /**
     * Builds one shape's starter region with no board modules and no links.
     */
    static PassiveTreeBlueprint regionBlueprint(ShapeChoice shape) {
        PassiveTreeBlueprint blueprint = new PassiveTreeBlueprint();
        addStarterRegion(blueprint, shape);
        return blueprint;
    }

    /**
     * Builds the full board: every starter region followed by every board module, as nodes only
     * with absolute world positions.
     */
    static PassiveTreeBlueprint passiveBoardBlueprint(ShapeChoice selectedShape) {
        PassiveTreeBlueprint blueprint = new PassiveTreeBlueprint();
        // The selected shape goes first so that its root takes index 0 in createSkillTree.
        addStarterRegion(blueprint, selectedShape);
        // The remaining shapes follow in ShapeChoice declaration order.
        for (ShapeChoice shape : ShapeChoice.values()) {
            if (shape != selectedShape) {
                addStarterRegion(blueprint, shape);
            }
        }
        // The traversal modules come after all starter regions, so their nodes follow the region
        // nodes in the list.
        addBoardTraversalModules(blueprint, selectedShape);
        return blueprint;
    }

    /**
     * Adds one shape's root node and its six region modules at fixed world coordinates around the
     * shape's region center.
     */
    private static void addStarterRegion(PassiveTreeBlueprint blueprint, ShapeChoice shape) {
        // The lowercase shape name, for example "square", becomes the region id of every node
        // added here and the prefix of each module id.
        String region = shape.name().toLowerCase();
        // The root carries stat amount 0, is large, and has an empty module id, which keeps it
        // outside every module.
        addRegionNode(blueprint, shape.name() + ".root", shapeRootName(shape),
                shapeRootDescription(shape), shapeRootEffect(shape), regionCenterX(shape),
                regionCenterY(shape), rootStat(shape), 0, true, PassiveNodeRole.REGION_ROOT,
                region, "");

        // The six square modules sit around the square center at (-2300, 1450); the coordinates
        // are world positions, not grid cells.
        if (shape == ShapeChoice.SQUARE) {
            addRegionModule(blueprint, shape, -2780, 970, "shield", PrimaryStat.GREEN,
                    "Guard", "Guardian Barrier",
                    "Guard stacks last 8% longer.",
                    "Guard stacks become orbiting armor plates that reflect nearby projectiles and shove enemies away.");
            addRegionModule(blueprint, shape, -1820, 970, "area", PrimaryStat.BLUE,
                    "Area", "Tremor Engine",
                    "Increases area effect size by 4%.",
                    "Skill hits leave delayed tremors that erupt, damage nearby enemies, and shake the screen.");
            addRegionModule(blueprint, shape, -3100, 1450, "mark", PrimaryStat.RED,
                    "Mass", "Quarry Heart",
                    "Projectile size is increased by 6%.",
                    "Repeated hits carve orbiting fragments from enemies. At full fragments, the target releases four outward shrapnel projectiles.");
            addRegionModule(blueprint, shape, -1500, 1450, "fork", PrimaryStat.YELLOW,
                    "Recovery", "Seismic Debt",
                    "Increases Shape regeneration by 0.8 per second.",
                    "Damage taken is stored as seismic debt and released as a pulsing square quake aura. High-charge pulses shed fault plates.");
            addRegionModule(blueprint, shape, -2780, 1930, "regenSpeed", PrimaryStat.GREEN,
                    "Wake", "Iron Wake",
                    "Skill hits knock enemies back 8% harder.",
                    "Dashing leaves damaging raised geometry that reacts like other Square structures.");
            addRegionModule(blueprint, shape, -1820, 1930, "colorRegen", PrimaryStat.BLUE,
                    "Color Flow", "Prismatic Foundry",
                    "Increases Color regeneration by 0.48 per second.",
                    "While you have Guard, restore Color once per second and whenever Guard refreshes. Spending Color while Guarded refunds some Color and leaves prismatic slag plates that behave like Square terrain.");
            // Returning here keeps the square from also receiving the circle modules in the else
            // branch below.
            return;
        }
        // The triangle modules sit around the triangle center at (600, -1700).
        if (shape == ShapeChoice.TRIANGLE) {
            addRegionModule(blueprint, shape, 600, -2260, "ricochet", PrimaryStat.BLUE,
                    "Mass", "Kinetic Apex",
                    "Projectile size is increased by 4%.",
                    "Every fourth hit creates a charged refraction apex. Projectiles crossing one are copied from every other charged apex. Each additional Ricochet adds a mirror charge and can add a launch needle.");
            addRegionModule(blueprint, shape, 370, -1780, "movement", PrimaryStat.YELLOW,
                    "Momentum", "Evasive Angles",
                    "On hit, gain 2% movement speed for 2 seconds.",
                    "Dashing creates paired refraction anchors. Enemy projectiles caught by the anchors become friendly needles, and your dash still fires a triangle needle.");
            addRegionModule(blueprint, shape, 830, -1780, "duration", PrimaryStat.BLUE,
                    "Color Flow", "Prismatic Compressor",
                    "Increases Color regeneration by 0.48 per second.",
                    "While Color is full, compress Color into up to 3 prism blades. Spending Color consumes a blade to refund Color and fire a two-needle volley.");
            addRegionModule(blueprint, shape, 250, -1200, "speed", PrimaryStat.YELLOW,
                    "Velocity", "Needle Velocity",
                    "Projectiles move 4% faster.",
                    "Every third hit opens a short-lived refraction rail through the target and fires a tight needle volley along it.");
            addRegionModule(blueprint, shape, 950, -1200, "leech", PrimaryStat.GREEN,
                    "Leech", "Mirage Siphon",
                    "Shape leech effects are 5% stronger.",
                    "Hits restore Shape and Color. If both are full afterward, create Mirage Overflow. While overflowing, projectiles can Fork, Chain, Ricochet, and Pierce one additional time.");
            addRegionModule(blueprint, shape, 600, -1010, "chain", PrimaryStat.BLUE,
                    "Parallax", "Parallax Gate",
                    "Movement speed is increased by 4%. Dash cooldown recovers 8% faster.",
                    "Every third hit stores a Parallax Gate charge. Place it at a nearby aimed location, then dash through or interact with a gate to traverse the network.");
        } else {
            // Any shape other than SQUARE and TRIANGLE receives the circle modules, centered on
            // (3500, 1450).
            addRegionModule(blueprint, shape, 3500, 930, "healing", PrimaryStat.GREEN,
                    "Boundary", "Living Boundary",
                    "Skill hits knock enemies back 8% harder.",
                    "Your field edges become living borders. Enemies crossing borders are slowed and knocked outward.");
            addRegionModule(blueprint, shape, 3950, 1190, "area", PrimaryStat.BLUE,
                    "Area", "Mycelial Map",
                    "Increases area effect size by 4%.",
                    "Spending Color plants Mycelium nodes. Nodes pulse Fungal damage and become stronger when connected to nearby nodes.");
            addRegionModule(blueprint, shape, 3050, 1190, "duration", PrimaryStat.BLUE,
                    "Duration", "Spore Choir",
                    "Duration-based effects last 4% longer. Area effects last 4% longer.",
                    "At 3 or more active friendly fields, all fields pulse together with Fungal damage and slow.");
            addRegionModule(blueprint, shape, 3950, 1710, "slowDamage", PrimaryStat.RED,
                    "Seed Force", "Germination Debt",
                    "Skill hits deal 4% increased damage.",
                    "Damage dealt inside your fields stores seed debt. At full debt, seeds expel from you as projectiles.");
            addRegionModule(blueprint, shape, 3050, 1710, "shield", PrimaryStat.GREEN,
                    "Shield", "Symbiotic Ward",
                    "Increases Shield capacity by 5%.",
                    "Ripple Shield regrows while you stand in your fields. Taking damage while shielded sheds spores through your fields.");
            addRegionModule(blueprint, shape, 3500, 1970, "colorLeech", PrimaryStat.BLUE,
                    "Color Flow", "Bloom Rotation",
                    "Increases Color regeneration by 0.48 per second.",
                    "Color-spending skills rotate Seed, Growth, Flower, and Rot. Seed restores Color, Growth grants shield, Flower pulses friendly fields, and Rot erupts Fungal damage and slow.");
        }
    }

    /**
     * Adds one region module: a large major node at the stem point plus one small socket node per
     * offset from the shape's socket layout. For the square with key "shield" the module id is
     * square.shield, the major id is SQUARE.region.shield.major and the sockets are
     * SQUARE.region.shield.socket.1, .socket.2 and so on.
     */
    private static void addRegionModule(PassiveTreeBlueprint blueprint, ShapeChoice shape,
                                        int stemX, int stemY, String key, PrimaryStat stat,
                                        String stemName, String majorName, String stemEffect,
                                        String majorEffect) {
        String region = shape.name().toLowerCase();
        String moduleId = region + "." + key;
        String base = shape.name() + ".region." + key;
        // The major node has an empty description, stat amount 5 and an effect that starts with
        // "+Large. ".
        addRegionNode(blueprint, base + ".major", majorName, "",
                "+Large. " + majorEffect, stemX, stemY, stat, 5, true,
                PassiveNodeRole.MODULE_MAJOR, region, moduleId);
        // The number of sockets and their positions come entirely from PassiveBoardGeometry with
        // the region flag set to true.
        int[][] offsets = regionSocketOffsets(shape);
        for (int i = 0; i < offsets.length; i++) {
            // Sockets are numbered from 1, each gives stat amount 1, and all of them share the
            // stem name and stem effect.
            addRegionNode(blueprint, base + ".socket." + (i + 1), stemName,
                    "Complete the set to activate the major effect.", stemEffect,
                    stemX + offsets[i][0], stemY + offsets[i][1], stat, 1, false,
                    PassiveNodeRole.MODULE_SOCKET, region, moduleId);
        }
    }

    /**
     * Region modules use the socket layout named after the shape, with the region flag true.
     */
    private static int[][] regionSocketOffsets(ShapeChoice shape) {
        return PassiveBoardGeometry.moduleSocketOffsets(shape.name(), true);
    }

    /**
     * Adds satellites for all three shapes, then the center trio, the build-diversity set and the
     * three travel groups, in that order.
     */
    private static void addBoardTraversalModules(PassiveTreeBlueprint blueprint, ShapeChoice selectedShape) {
        addShapeSatelliteModules(blueprint, ShapeChoice.SQUARE);
        addShapeSatelliteModules(blueprint, ShapeChoice.TRIANGLE);
        addShapeSatelliteModules(blueprint, ShapeChoice.CIRCLE);
        addCenterModules(blueprint);
        addBuildDiversityModules(blueprint);

        // The travel namespace is inserted into the ids, so cornerLift becomes
        // board.square.triangle.cornerLift, which the default port routes name directly.
        addTravelModules(blueprint, "square.triangle", new BoardModuleSpec[]{
                boardModule("hexagon", -1120, 360, "cornerLift", PrimaryStat.YELLOW,
                        "Corner Lift", "Angled Traverse",
                        "Increases movement speed by 2%.",
                        "Increases movement speed by 6%. Projectiles last 8% longer."),
                boardModule("triangle", -140, -720, "apexGate", PrimaryStat.BLUE,
                        "Apex Gate", "Vector Gate",
                        "Projectiles last 5% longer.",
                        "Projectiles last 16% longer. Projectile size is increased by 6%.")
        });
        // The three square-to-circle travel modules, joined in order by the default port routes.
        addTravelModules(blueprint, "square.circle", new BoardModuleSpec[]{
                boardModule("diamond", -620, 920, "foldedCurrent", PrimaryStat.GREEN,
                        "Folded Current", "Living Circuit",
                        "Shape leech effects are 5% stronger.",
                        "Shape leech effects are 15% stronger. Shape leech effects happen 10% faster."),
                boardModule("pentagon", 900, 940, "centralFlow", PrimaryStat.BLUE,
                        "Central Flow", "Prismatic Current",
                        "Increases Color regeneration by 0.48 per second.",
                        "Increases Color regeneration by 1.6 per second. Duration-based effects last 8% longer."),
                boardModule("circle", 2380, 1180, "softGate", PrimaryStat.GREEN,
                        "Soft Gate", "Orbital Gate",
                        "Healing effects from skills restore 3% more Shape.",
                        "Healing effects from skills restore 12% more Shape. Area effects last 8% longer.")
        });
        // The three triangle-to-circle travel modules, joined in order by the default port routes.
        addTravelModules(blueprint, "triangle.circle", new BoardModuleSpec[]{
                boardModule("hexagon", 1540, -980, "splitSignal", PrimaryStat.RED,
                        "Split Signal", "Status Relay",
                        "Duration-based effects last 4% longer.",
                        "Duration-based effects last 12% longer. Critical hits against Marked enemies deal increased damage."),
                boardModule("diamond", 2480, -240, "viralLens", PrimaryStat.BLUE,
                        "Viral Lens", "Contagion Relay",
                        "Damage-over-time effects deal 4% increased damage.",
                        "Damage-over-time effects deal 15% increased damage. Viral spreads 12% farther."),
                boardModule("pentagon", 3260, 420, "roundingGate", PrimaryStat.YELLOW,
                        "Rounding Gate", "Curve Gate",
                        "Increases critical chance by 3%.",
                        "Increases critical chance by 8%. Critical hits deal 12% increased damage.")
        });
    }

    /**
     * Adds three satellite modules for the given shape; any shape other than SQUARE and TRIANGLE
     * gets the circle set.
     */
    private static void addShapeSatelliteModules(PassiveTreeBlueprint blueprint, ShapeChoice shape) {
        if (shape == ShapeChoice.SQUARE) {
            addBoardModule(blueprint, boardModule("hexagon", -3820, 820, "square.bulk", PrimaryStat.GREEN,
                    "Bulk", "Load Bearing Frame",
                    "Increases Shield capacity by 5%.",
                    "Increases Shield capacity by 15%. Gives a 5% chance when hit to negate all damage from that hit."));
            addBoardModule(blueprint, boardModule("pentagon", -3920, 1450, "square.mark", PrimaryStat.RED,
                    "Mark", "Impact Mark",
                    "Mark effects last 6% longer.",
                    "Mark effects last 18% longer. Hits deal 8% increased damage to Marked enemies."));
            addBoardModule(blueprint, boardModule("diamond", -3820, 2080, "square.engine", PrimaryStat.BLUE,
                    "Engine", "Field Engine",
                    "Increases area effect size by 4%.",
                    "Increases area effect size by 12%. Area effects last 8% longer."));
        } else if (shape == ShapeChoice.TRIANGLE) {
            addBoardModule(blueprint, boardModule("pentagon", -180, -2850, "triangle.fork", PrimaryStat.YELLOW,
                    "Velocity", "Distance Manifold",
                    "Projectiles move 4% faster.",
                    "Projectiles move 14% faster. Projectiles deal up to 16% increased damage by distance traveled."));
            addBoardModule(blueprint, boardModule("hexagon", 600, -3180, "triangle.chain", PrimaryStat.BLUE,
                    "Trajectory", "Pierce Manifold",
                    "Projectiles last 5% longer.",
                    "Projectiles last 18% longer. Projectiles pierce 1 additional enemy."));
            addBoardModule(blueprint, boardModule("diamond", 1380, -2850, "triangle.edge", PrimaryStat.RED,
                    "Edge", "Splinter Mark",
                    "Mark effects last 6% longer.",
                    "Mark effects last 18% longer. Hits deal 8% increased damage to Marked enemies."));
        } else {
            addBoardModule(blueprint, boardModule("hexagon", 2520, 420, "circle.viral", PrimaryStat.BLUE,
                    "Viral", "Deep Viral Relay",
                    "Damage-over-time effects deal 4% increased damage.",
                    "Damage-over-time effects deal 15% increased damage. Viral spreads 12% farther."));
            addBoardModule(blueprint, boardModule("pentagon", 4480, 420, "circle.recovery", PrimaryStat.GREEN,
                    "Recovery", "Recovery Relay",
                    "Healing effects from skills restore 3% more Shape.",
                    "Healing effects from skills restore 12% more Shape. Gives Shape regeneration ticks a 5% chance to crit for 4x Shape healing."));
            addBoardModule(blueprint, boardModule("diamond", 4480, 2480, "circle.tide", PrimaryStat.RED,
                    "Tide", "Tidal Relay",
                    "Slow effects are 6% stronger.",
                    "Slow effects are 10% stronger. Slow reduces enemy action speed by 10%."));
        }
    }

    /**
     * The three center modules are built first and added in the order movement, dash, recovery,
     * which is the order of their nodes in the blueprint.
     */
    private static void addCenterModules(PassiveTreeBlueprint blueprint) {
        BoardModuleSpec movement = boardModule("hexagon", 280, 120, "center.movement",
                PrimaryStat.YELLOW, "Movement", "Vector Drive",
                "Increases movement speed by 2%.",
                "Increases movement speed by 8%. Incoming debuffs last 8% less time.");
        BoardModuleSpec dash = boardModule("diamond", 600, -220, "center.dash",
                PrimaryStat.BLUE, "Dash", "Slip Window",
                "Reduces dash cooldown by 3%.",
                "Reduces dash cooldown by 10%. Dash invulnerability lasts 8% longer.");
        BoardModuleSpec recovery = boardModule("pentagon", 920, 120, "center.recovery",
                PrimaryStat.GREEN, "Recovery", "Return Circuit",
                "Shape regeneration ticks restore 4% more Shape.",
                "Shape regeneration ticks restore 12% more Shape. Shape leech effects happen 10% faster.");
        addBoardModule(blueprint, movement);
        addBoardModule(blueprint, dash);
        addBoardModule(blueprint, recovery);
    }

    /**
     * Adds the 30 build-diversity modules; each id gets the board namespace, so
     * "global.echoChance" becomes board.global.echoChance.
     */
    private static void addBuildDiversityModules(PassiveTreeBlueprint blueprint) {
        BoardModuleSpec[] modules = {
                boardModule("circle", -740, -1680, "global.echoChance", PrimaryStat.BLUE,
                        "Echo", "Echo Aperture",
                        "Gives a 2% chance for active skills to echo.",
                        "Gives a 6% chance for active skills to echo. Echoed skills are 20% more effective."),
                boardModule("diamond", 200, -1680, "global.echoPower", PrimaryStat.BLUE,
                        "Echo Power", "Resonance Amplifier",
                        "Echoed skills are 5% more effective.",
                        "Echoed skills are 24% more effective. Gives a 3% chance for active skills to echo."),
                boardModule("hexagon", 1140, -1680, "global.critMulti", PrimaryStat.YELLOW,
                        "Critical", "Critical Lattice",
                        "Critical hits deal 4% increased damage.",
                        "Critical hits deal 16% increased damage. Increases critical chance by 5%."),
                boardModule("pentagon", 1900, -1540, "global.critMulti2", PrimaryStat.RED,
                        "Critical", "Rupture Calculus",
                        "Critical hits deal 4% increased damage.",
                        "Critical hits deal 16% increased damage. Skill hits deal 6% increased damage."),
                boardModule("triangle", -1680, -540, "global.fork", PrimaryStat.YELLOW,
                        "Velocity", "Distance Relay",
                        "Projectiles move 4% faster.",
                        "Projectiles move 14% faster. Projectiles deal up to 16% increased damage by distance traveled."),
                boardModule("hexagon", -1680, 240, "global.chain", PrimaryStat.BLUE,
                        "Trajectory", "Pierce Relay",
                        "Projectiles last 5% longer.",
                        "Projectiles last 18% longer. Projectiles pierce 1 additional enemy."),
                boardModule("diamond", -1680, 1020, "global.ricochet", PrimaryStat.BLUE,
                        "Mass", "Kinetic Relay",
                        "Projectile size is increased by 4%.",
                        "Projectile size is increased by 14%. Projectile hits knock enemies back 18% harder."),
                boardModule("pentagon", -1680, 1800, "global.projectileSpeed", PrimaryStat.YELLOW,
                        "Velocity", "Velocity Relay",
                        "Projectiles move 4% faster.",
                        "Projectiles move 14% faster. Projectiles last 8% longer."),
                boardModule("pentagon", -2640, -640, "global.forkKeystone", PrimaryStat.YELLOW,
                        "Velocity", "Fork Engine",
                        "Projectiles move 4% faster.",
                        "Projectiles can Fork one additional time and move 6% faster."),
                boardModule("hexagon", -2640, 240, "global.chainKeystone", PrimaryStat.BLUE,
                        "Trajectory", "Chain Engine",
                        "Projectiles last 5% longer.",
                        "Projectiles can Chain to one additional enemy and last 6% longer."),
                boardModule("diamond", -2640, 1120, "global.ricochetKeystone", PrimaryStat.BLUE,
                        "Mass", "Ricochet Engine",
                        "Projectile size is increased by 4%.",
                        "Projectiles can Ricochet one additional time and are 6% larger."),
                boardModule("circle", 1720, 1040, "global.duration", PrimaryStat.BLUE,
                        "Duration", "Long Pattern",
                        "Duration-based effects last 4% longer.",
                        "Duration-based effects last 12% longer. Area effects last 8% longer."),
                boardModule("diamond", 2160, 1780, "global.duration2", PrimaryStat.BLUE,
                        "Reservoir", "Deep Pattern",
                        "Duration-based effects last 4% longer.",
                        "Duration-based effects last 12% longer. Viral spreads 8% farther."),
                boardModule("hexagon", 2540, 1040, "global.area", PrimaryStat.BLUE,
                        "Area", "Wide Pattern",
                        "Increases area effect size by 4%.",
                        "Increases area effect size by 12%. Area effects last 8% longer."),
                boardModule("pentagon", 2960, 1780, "global.area2", PrimaryStat.RED,
                        "Blast", "Impact Pattern",
                        "Increases area effect size by 4%.",
                        "Increases area effect size by 12%. Skill hits deal 6% increased damage."),
                boardModule("circle", 520, 1680, "global.healing", PrimaryStat.GREEN,
                        "Healing", "Restoration Well",
                        "Healing effects from skills restore 3% more Shape.",
                        "Healing effects from skills restore 12% more Shape. Shape leech effects are 8% stronger."),
                boardModule("diamond", 1180, 2140, "global.shield", PrimaryStat.GREEN,
                        "Shield", "Shield Capacitor",
                        "Increases Shield capacity by 5%.",
                        "Increases Shield capacity by 15%. Healing effects from skills restore 6% more Shape."),
                boardModule("hexagon", -180, 2140, "global.colorLeech", PrimaryStat.BLUE,
                        "Color Leech", "Color Siphon",
                        "1% of damage dealt leeches as Color.",
                        "3% of damage dealt leeches as Color. Color regeneration ticks restore 8% more Color."),
                boardModule("pentagon", -880, 1680, "global.shapeLeech", PrimaryStat.GREEN,
                        "Shape Leech", "Shape Siphon",
                        "1% of damage dealt leeches as Shape.",
                        "3% of damage dealt leeches as Shape. Shape leech effects happen 10% faster."),
                boardModule("diamond", -2480, 3600, "global.contactGeometry", PrimaryStat.RED,
                        "Contact", "Contact Geometry",
                        "Contact geometry deals 5% increased damage.",
                        "Contact geometry deals 18% increased damage. Contact geometry pushes enemies back 12% harder."),
                boardModule("circle", -520, 3660, "global.orbitingFacets", PrimaryStat.BLUE,
                        "Facet", "Orbiting Facets",
                        "Killing a debuffed enemy has a 2% chance to summon an orbiting facet for 4 seconds. Orbiting facets last 2% longer.",
                        "Killing a debuffed enemy has a 10% chance to summon an orbiting facet for 6 seconds. Orbiting facets deal contact damage and push enemies back."),
                boardModule("hexagon", 1460, 3660, "global.facetRetaliation", PrimaryStat.YELLOW,
                        "Retaliation", "Retaliation Lattice",
                        "Retaliation shards deal 4% increased damage.",
                        "When you or an orbiting facet takes damage, release retaliation shards. Retaliation shards inherit fork, chain, and ricochet."),
                boardModule("triangle", 1760, -2060, "global.contactGeometry2", PrimaryStat.RED,
                        "Contact", "Kinetic Contact",
                        "Contact geometry pushes enemies back 4% harder.",
                        "Contact geometry pushes enemies back 14% harder. Contact geometry deals 10% increased damage."),
                boardModule("diamond", 2860, -1040, "global.orbitingFacets2", PrimaryStat.BLUE,
                        "Facet", "Debuff Orbit",
                        "Killing a debuffed enemy has a 1% chance to summon an orbiting facet for 5 seconds. Orbiting facets last 2% longer.",
                        "Killing a debuffed enemy has a 6% chance to summon an orbiting facet for 8 seconds. Orbiting facets deal contact damage."),
                boardModule("hexagon", 2860, -1880, "global.facetKeystone", PrimaryStat.BLUE,
                        "Facet", "Facet Engine",
                        "Killing a debuffed enemy has a 2% chance to summon an orbiting facet for 5 seconds. Orbiting facets last 3% longer.",
                        "Orbiting facet duration is doubled. Killing a debuffed enemy has a 6% chance to summon an orbiting facet for 8 seconds."),
                boardModule("pentagon", 3660, 2860, "global.facetRetaliation2", PrimaryStat.YELLOW,
                        "Retaliation", "Reactive Orbit",
                        "Retaliation shards deal 3% increased damage.",
                        "When an orbiting facet expires or takes damage, release retaliation shards. Retaliation shards inherit fork, chain, and ricochet."),
                boardModule("circle", -2520, 2860, "global.regenSpeed", PrimaryStat.GREEN,
                        "Regen Value", "Faster Clock",
                        "Shape regeneration ticks restore 4% more Shape.",
                        "Shape regeneration ticks restore 8% more Shape. Gives Shape regeneration ticks a 5% chance to crit for 4x Shape healing."),
                boardModule("diamond", -1740, 2860, "global.colorRegen", PrimaryStat.BLUE,
                        "Color Flow", "Color Dynamo",
                        "Increases Color regeneration by 0.48 per second.",
                        "Increases Color regeneration by 1.6 per second."),
                boardModule("hexagon", 1880, 2860, "global.slowDamage", PrimaryStat.RED,
                        "Slow", "Tidal Snare",
                        "Slow effects are 6% stronger.",
                        "Slow effects are 10% stronger. Slow reduces enemy action speed by 10%."),
                boardModule("pentagon", 2660, 2860, "global.momentum", PrimaryStat.YELLOW,
                        "Momentum", "Momentum Drive",
                        "On hit, gain 2% movement speed for 2 seconds.",
                        "On hit, gain 8% movement speed for 2 seconds. Increases movement speed by 4%.")
        };
        // Each module adds its major node followed by its sockets, so the list keeps the array
        // order.
        for (BoardModuleSpec module : modules) {
            addBoardModule(blueprint, module);
        }
    }

    /**
     * Adds each module under the given travel namespace; withPath returns a new spec, so the array
     * entries stay unchanged.
     */
    private static void addTravelModules(PassiveTreeBlueprint blueprint, String namespace,
                                         BoardModuleSpec[] modules) {
        for (BoardModuleSpec module : modules) {
            addBoardModule(blueprint, module.withPath(namespace));
        }
    }

    /**
     * Adds a board module's large major node and its sockets; the socket layout name, for example
     * "hexagon", is also passed as the region id of every node in the module.
     */
    private static void addBoardModule(PassiveTreeBlueprint blueprint, BoardModuleSpec module) {
        addRegionNode(blueprint, module.majorId(), module.majorName, "",
                "+Large. " + module.majorEffect, module.x, module.y, module.stat, 5, true,
                PassiveNodeRole.MODULE_MAJOR, module.shapeId, module.moduleId());
        // Board modules ask PassiveBoardGeometry for the socket layout named by shapeId with the
        // region flag false, unlike region modules.
        int[][] offsets = boardSocketOffsets(module.shapeId);
        for (int i = 0; i < offsets.length; i++) {
            // Socket ids count from 1, for example board.global.echoChance.socket.1.
            addRegionNode(blueprint, module.socketId(i + 1), module.socketName,
                    "Complete the set to activate the major effect.", module.socketEffect,
                    module.x + offsets[i][0], module.y + offsets[i][1], module.stat, 1, false,
                    PassiveNodeRole.MODULE_SOCKET, module.shapeId, module.moduleId());
        }
    }

    private static int[][] boardSocketOffsets(String shape) {
        return PassiveBoardGeometry.moduleSocketOffsets(shape, false);
    }

    /**
     * Wraps the module data in a spec under the root namespace "board"; travel modules extend that
     * namespace later with withPath.
     */
    private static BoardModuleSpec boardModule(String shapeId, int x, int y,
                                               String moduleId, PrimaryStat stat,
                                               String socketName, String majorName,
                                               String socketEffect, String majorEffect) {
        return new BoardModuleSpec("board", moduleId, shapeId, x, y, stat, socketName, majorName,
                socketEffect, majorEffect);
    }

    /**
     * World x of each starter region center: square -2300, circle 3500, and 600 for the remaining
     * shape.
     */
    private static int regionCenterX(ShapeChoice shape) {
        if (shape == ShapeChoice.SQUARE) return -2300;
        if (shape == ShapeChoice.CIRCLE) return 3500;
        return 600;
    }

    /**
     * World y of each starter region center: -1700 for the triangle and 1450 for the others.
     */
    private static int regionCenterY(ShapeChoice shape) {
        if (shape == ShapeChoice.TRIANGLE) return -1700;
        return 1450;
    }

    /**
     * Appends a node spec with world coordinates only; grid coordinates are left at 0,0 because
     * board nodes are never placed on the grid.
     */
    private static void addRegionNode(PassiveTreeBlueprint blueprint, String id, String name,
                                      String description, String effect, int x, int y,
                                      PrimaryStat stat, int statAmount, boolean large,
                                      PassiveNodeRole role, String regionId, String moduleId) {
        blueprint.nodes.add(new PassiveNodeSpec(id, name, description, effect, x, y, 0, 0,
                stat, statAmount, large, role, regionId, moduleId));
    }

    /**
     * Builds the grid-based tree. Every node sits on an integer cell spaced 260 world units apart
     * around a hub at cell (0,0), and links only join neighbouring cells. The order of steps
     * matters: connectors look up grammar travel ids and hub.shared ids and throw if they are
     * missing, and pruning runs last so it sees every link.
     */
    static PassiveTreeBlueprint passiveTreeBlueprint() {
        PassiveTreeBlueprint blueprint = new PassiveTreeBlueprint();
        // Maps each node id to its grid cell; it serves for occupancy checks, reuse of existing
        // cells and the coordinates of link ends.
        HashMap<String, GridPoint> grid = new HashMap<>();

        // The hub center sits at cell (0,0), which gridWorldX and gridWorldY map to world (600,
        // 180).
        addGridNode(blueprint, grid, "hub.center", Text.t("passive.hub.center.name"),
                Text.t("passive.hub.center.desc"), Text.t("passive.hub.center.effect"), 0, 0,
                PrimaryStat.PRISMATIC, 1, true);

        // The square region uses its scaffold with the root at (-10,5); the circle and triangle
        // pass their root cells (7,5) and (0,-6) directly.
        addGrammarRegion(blueprint, grid, ShapeChoice.SQUARE,
                squareShapeScaffold(), squareGrammarBranches());
        addGrammarRegion(blueprint, grid, ShapeChoice.CIRCLE,
                7, 5, circleGrammarBranches(),
                circleGrammarPaths(), circleRoomDirections());
        addGrammarRegion(blueprint, grid, ShapeChoice.TRIANGLE,
                0, -6, triangleGrammarBranches(),
                triangleGrammarPaths(), triangleRoomDirections());
        // Inter-region connectors must follow all three grammar regions because they start and end
        // on grammar travel ids.
        addInterRegionGridConnectors(blueprint, grid);

        // Bridge paths step from the hub toward each root through the listed cells. Tracing the
        // square: the first step toward (-1,1) is forced straight to (-1,0) as hub.SQUARE.1, then
        // cells (-1,1) through (-6,5) become .2 to .7, with (-5,5) as .6, then .8 to .10 walk from
        // (-7,5) to (-9,5), and the last node links to SQUARE.root at (-10,5); this assumes none
        // of these cells is already occupied.
        addBridgePath(blueprint, grid, "hub.SQUARE", "hub.center", "SQUARE.root",
                PrimaryStat.PRISMATIC, points(-1, 1, -2, 2, -3, 3, -4, 4, -5, 5, -6, 5));
        addBridgePath(blueprint, grid, "hub.CIRCLE", "hub.center", "CIRCLE.root",
                PrimaryStat.PRISMATIC, points(1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 5));
        addBridgePath(blueprint, grid, "hub.TRIANGLE", "hub.center", "TRIANGLE.root",
                PrimaryStat.PRISMATIC, points(0, -1, 0, -2, 0, -3, 0, -4, 0, -5));

        // Shared rooms must exist before the lower confluence connectors, which end at
        // hub.shared.south.15.
        addSharedGridRooms(blueprint, grid);
        addLowerConfluenceConnectors(blueprint, grid);
        // Pruning runs last so that it sees every node and link added above.
        pruneDeadTravelEnds(blueprint);
        return blueprint;
    }

    /**
     * Appends a SkillNode and records its index; a saved point for the id overrides the given
     * coordinates, and the prerequisites start empty until adjacency is applied.
     */
    private static int addNode(List<SkillNode> nodes, Map<String, Integer> ids, PassiveTreeLayout layout,
                               String id, String name, String description, int gridX, int gridY,
                               PrimaryStat stat, int statAmount, String effect, boolean large,
                               PassiveNodeRole role, String regionId, String moduleId) {
        PassiveTreePoint point = layout.points.get(id);
        int x = point == null ? gridX : point.x;
        int y = point == null ? gridY : point.y;
        nodes.add(new SkillNode(id, name, description, x, y, stat, statAmount, effect, large,
                role, regionId, moduleId, new int[0]));
        // The new node is always the last in the list, so its index is size minus one.
        int index = nodes.size() - 1;
        ids.put(id, index);
        return index;
    }

    /**
     * Reads the layout file line by line into a PassiveTreeLayout. Header lines set the generator
     * check and replace mode; "portlink", "link" and "node" lines fill the routes, links, points
     * and custom nodes; any other line with at least four fields records a position. A missing
     * file, an IOException or a generator header that does not match yields a fresh, empty layout.
     */
    private static PassiveTreeLayout loadPassiveTreeLayout() {
        PassiveTreeLayout layout = new PassiveTreeLayout();
        Path path = passiveTreeLayoutPath();
        // With no file the fresh layout is returned as it is.
        if (!SaveManager.exists(path)) {
            return layout;
        }
        // Stays false unless a generator header matches, so a file without that header is
        // discarded in full at the end.
        boolean currentGenerator = false;
        try (BufferedReader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            String line;
            while ((line = reader.readLine()) != null) {
                // If the file holds several generator headers, the last one decides.
                if (line.startsWith("# generator|")) {
                    currentGenerator = PassiveTreeLayoutFormat.VERSION.equals(
                            line.substring("# generator|".length()).trim());
                    continue;
                }
                // The replace flag only affects node lines read after it, so it must come before
                // them in the file.
                if (line.startsWith("# replaceGenerated|")) {
                    layout.replaceGenerated = Boolean.parseBoolean(
                            line.substring("# replaceGenerated|".length()).trim());
                    continue;
                }
                // Blank lines and any other comment lines are skipped.
                if (line.isBlank() || line.startsWith("#")) continue;
                // The limit -1 keeps trailing empty fields, so "a|b|" splits into three parts and
                // empty text or id fields at the end still count toward the field totals checked
                // below.
                String[] parts = line.split("\\|", -1);
                try {
                    // A portlink line reads fromId, fromPort, toId, toPort and stat from fields 1
                    // to 5; the seventh field is required by the length check but is not read.
                    if (parts.length >= 7 && parts[0].equals("portlink")) {
                        // A bad port number becomes 0 and an unknown stat becomes PRISMATIC, so a
                        // portlink line never throws here.
                        layout.portRoutes.add(new PassivePortRouteSpec(parts[1],
                                parsePassiveTreeInt(parts[2], 0), parts[3],
                                parsePassiveTreeInt(parts[4], 0),
                                parsePassiveTreeStat(parts[5], PrimaryStat.PRISMATIC)));
                    } else if (parts.length >= 4 && parts[0].equals("link")) {
                        // A link line needs four fields, but only fields 1 and 2, the two node
                        // ids, are read.
                        layout.links.add(new PassiveTreeLink(parts[1], parts[2]));
                    } else if (parts.length >= 11 && parts[0].equals("node")) {
                        // A node line holds id, name, description, effect, x, y, stat, statAmount,
                        // large and a custom flag in fields 1 to 10, with optional role, region
                        // and module ids in fields 11 to 13; an unknown stat falls back to COMMON.
                        PrimaryStat stat = parsePassiveTreeStat(parts[7], PrimaryStat.COMMON);
                        // All three integers are parsed before anything is stored, so a malformed
                        // number skips the whole line, including its position.
                        int x = Integer.parseInt(parts[5]);
                        int y = Integer.parseInt(parts[6]);
                        int statAmount = Integer.parseInt(parts[8]);
                        boolean large = Boolean.parseBoolean(parts[9]);
                        // The position is always recorded, even when the node is not kept as a
                        // custom node.
                        layout.points.put(parts[1],
                                new PassiveTreePoint(x, y));
                        // Only lines whose custom flag is "true" (in any letter case) become
                        // custom nodes, unless replace mode is already on, in which case every
                        // node line is kept.
                        if (!Boolean.parseBoolean(parts[10]) && !layout.replaceGenerated) {
                            continue;
                        }
                        // Missing or unknown roles fall back to GRAPH; a missing region or module
                        // id becomes the empty string.
                        PassiveNodeRole role = parts.length >= 12
                                ? parsePassiveTreeRole(parts[11], PassiveNodeRole.GRAPH)
                                : PassiveNodeRole.GRAPH;
                        String regionId = parts.length >= 13 ? parts[12] : "";
                        String moduleId = parts.length >= 14 ? parts[13] : "";
                        layout.nodes.put(parts[1],
                                new PassiveTreeCustomNode(parts[1], parts[2], parts[3], parts[4],
                                        x, y, stat, statAmount, large, role, regionId, moduleId));
                    } else if (parts.length >= 4) {
                        // Any other line with at least four fields is read as a position: the
                        // first field is the id and the last two are x and y, so
                        // "SQUARE.root|note|-2300|1450" stores (-2300, 1450) for SQUARE.root.
                        int xIndex = parts.length - 2;
                        int yIndex = parts.length - 1;
                        layout.points.put(parts[0],
                                new PassiveTreePoint(Integer.parseInt(parts[xIndex]),
                                        Integer.parseInt(parts[yIndex])));
                    }
                } catch (NumberFormatException ignored) {
                    // Skip lines with malformed numbers and keep reading.
                }
            }
        } catch (IOException ignored) {
            // A read error discards everything parsed so far.
            return new PassiveTreeLayout();
        }
        // A layout saved by another generator version is ignored as a whole, including its replace
        // flag.
        if (!currentGenerator) {
            return new PassiveTreeLayout();
        }
        return layout;
    }

    /**
     * Maps an enum name to PrimaryStat; valueOf is case-sensitive and throws for an unknown name
     * or null, and both cases return the fallback.
     */
    private static PrimaryStat parsePassiveTreeStat(String raw, PrimaryStat fallback) {
        try {
            return PrimaryStat.valueOf(raw);
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Same fallback rule as the stat parser, applied to node roles.
     */
    private static PassiveNodeRole parsePassiveTreeRole(String raw, PassiveNodeRole fallback) {
        try {
            return PassiveNodeRole.valueOf(raw);
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * The layout file name is resolved through RuntimeDataPaths; the same path is used whether the
     * file exists or not.
     */
    static Path passiveTreeLayoutPath() {
        return RuntimeDataPaths.expected("passive_tree_layout.txt");
    }

    /**
     * Turns blueprint links into undirected adjacency between node indices and stores it on the
     * nodes.
     */
    private static void applyBlueprintLinks(List<SkillNode> nodes, Map<String, Integer> ids, PassiveTreeBlueprint blueprint) {
        // One empty set per node, so every node gets an array even when it has no links.
        List<Set<Integer>> adjacency = emptyAdjacency(nodes.size());
        for (PassiveLinkSpec link : blueprint.links) {
            Integer from = ids.get(link.fromId);
            Integer to = ids.get(link.toId);
            // Links that name an id missing from the node list are dropped without error.
            if (from != null && to != null) {
                // Both directions are added; the sets drop repeated links and a link given in both
                // directions.
                adjacency.get(from).add(to);
                adjacency.get(to).add(from);
            }
        }
        applyAdjacency(nodes, adjacency);
    }

    /**
     * Same procedure as applyBlueprintLinks, fed from the links saved in the layout file.
     */
    private static void applySavedLinks(List<SkillNode> nodes, Map<String, Integer> ids, PassiveTreeLayout layout) {
        List<Set<Integer>> adjacency = emptyAdjacency(nodes.size());
        for (PassiveTreeLink link : layout.links) {
            Integer from = ids.get(link.fromId);
            Integer to = ids.get(link.toId);
            if (from != null && to != null) {
                adjacency.get(from).add(to);
                adjacency.get(to).add(from);
            }
        }
        applyAdjacency(nodes, adjacency);
    }

    /**
     * Returns nodeCount empty, independent hash sets indexed by node position.
     */
    private static List<Set<Integer>> emptyAdjacency(int nodeCount) {
        List<Set<Integer>> adjacency = new ArrayList<>();
        for (int i = 0; i < nodeCount; i++) {
            adjacency.add(new HashSet<>());
        }
        return adjacency;
    }

    /**
     * Writes each node's neighbour indices into its prerequisites array, replacing any earlier
     * array. The array holds every neighbour, whichever end of the link it was, and its order
     * follows hash set iteration rather than the order of the links.
     */
    private static void applyAdjacency(List<SkillNode> nodes, List<Set<Integer>> adjacency) {
        for (int i = 0; i < nodes.size(); i++) {
            int[] links = new int[adjacency.get(i).size()];
            int n = 0;
            for (int neighbor : adjacency.get(i)) {
                links[n++] = neighbor;
            }
            nodes.get(i).prerequisites = links;
        }
    }

    /**
     * Each verb has a small name, a large name, a minor, a large and a support effect in the
     * switches below; because those switch expressions have no default, a new constant must get a
     * case in each of them or the code will not compile.
     */
    private enum PassiveVerb {
        MARK, SUNDER, SLOW, LEECH, REGEN, ABSORB,
        FORK, CHAIN, RICOCHET, VIRUS, CRIT, DURATION, AREA, MOVEMENT, DASH
    }

    /**
     * Decides how grammarCluster names a room and which support text its large effect gets.
     */
    private enum PassiveRoomKind {
        ACCESS, BRIDGE, KEYSTONE
    }

    /**
     * One room on a grammar branch: kind picks the naming and text rule, primary drives the name
     * and main effects, secondary adds support text for bridge and keystone rooms only, and stat
     * is the stat of all the room's nodes.
     */
    private static final class PassiveGrammarRoom {
        final PassiveRoomKind kind;
        final PassiveVerb primary;
        final PassiveVerb secondary;
        final PrimaryStat stat;

        PassiveGrammarRoom(PassiveRoomKind kind, PassiveVerb primary, PassiveVerb secondary,
                           PrimaryStat stat) {
            this.kind = kind;
            this.primary = primary;
            this.secondary = secondary;
            this.stat = stat;
        }
    }

    /**
     * One branch of a grammar region: the three stats color its travel steps (steps 1-2, 3-5 and 6
     * onward), and the rooms are used in order at steps 2, 5 and 8.
     */
    private static final class PassiveGrammarBranch {
        final PrimaryStat primaryStat;
        final PrimaryStat secondaryStat;
        final PrimaryStat tertiaryStat;
        final PassiveGrammarRoom[] rooms;

        PassiveGrammarBranch(PrimaryStat primaryStat, PrimaryStat secondaryStat,
                             PrimaryStat tertiaryStat, PassiveGrammarRoom[] rooms) {
            this.primaryStat = primaryStat;
            this.secondaryStat = secondaryStat;
            this.tertiaryStat = tertiaryStat;
            this.rooms = rooms;
        }
    }

    /**
     * Bundles a root cell with the per-branch travel cells and per-branch room directions, indexed
     * [branch][step or room][x or y].
     */
    private static final class PassiveShapeScaffold {
        final int rootGX;
        final int rootGY;
        final int[][][] branchPaths;
        final int[][][] roomDirections;

        PassiveShapeScaffold(int rootGX, int rootGY, int[][][] branchPaths,
                             int[][][] roomDirections) {
            this.rootGX = rootGX;
            this.rootGY = rootGY;
            this.branchPaths = branchPaths;
            this.roomDirections = roomDirections;
        }
    }

    /**
     * Unpacks a scaffold into the general grammar region builder.
     */
    private static void addGrammarRegion(PassiveTreeBlueprint blueprint, Map<String, GridPoint> grid,
                                         ShapeChoice shape, PassiveShapeScaffold scaffold,
                                         PassiveGrammarBranch[] branches) {
        addGrammarRegion(blueprint, grid, shape, scaffold.rootGX, scaffold.rootGY, branches,
                scaffold.branchPaths, scaffold.roomDirections);
    }

    /**
     * Adds a shape root and, for each branch, a chain of travel nodes through the given cells,
     * linked one after another from the root, with a room attached at steps 2, 5 and 8. The
     * branches and roomDirections arrays must have at least as many entries as branchPaths, and
     * each direction row needs an entry for every room placed.
     */
    private static void addGrammarRegion(PassiveTreeBlueprint blueprint, Map<String, GridPoint> grid,
                                         ShapeChoice shape, int rootGX, int rootGY,
                                         PassiveGrammarBranch[] branches, int[][][] branchPaths,
                                         int[][][] roomDirections) {
        // On the grid the root gives stat amount 1, unlike the board root, which gives 0.
        addGridNode(blueprint, grid, shape.name() + ".root", shapeRootName(shape),
                shapeRootDescription(shape), shapeRootEffect(shape), rootGX, rootGY,
                rootStat(shape), 1, true);
        // Every cell of every branch path is reserved up front, so a room attached early on one
        // branch cannot take a cell that a later travel step still needs.
        Set<String> occupiedTravel = reservedTraversalCells(branchPaths);
        for (int branchIndex = 0; branchIndex < branchPaths.length; branchIndex++) {
            PassiveGrammarBranch branch = branches[branchIndex];
            int[][] cells = branchPaths[branchIndex];
            int fromGX = rootGX;
            int fromGY = rootGY;
            String fromId = shape.name() + ".root";
            // Steps count from 1, so the travel ids end in .travel.1 to .travel.8 for an
            // eight-cell path.
            for (int step = 1; step <= cells.length; step++) {
                int targetGX = cells[step - 1][0];
                int targetGY = cells[step - 1][1];
                // For the first square branch (RED, YELLOW, BLUE), steps 1-2 are RED, steps 3-5
                // YELLOW and steps 6-8 BLUE.
                PrimaryStat routeStat = grammarTravelStat(branch, step);
                String id = shape.name() + ".grammar." + branchIndex + ".travel." + step;
                // The first two steps give 1 stat point and every later step gives 2; the same
                // text fills both description and effect.
                String description = travelDescription(routeStat, step <= 2 ? 1 : 2);
                addGridNode(blueprint, grid, id, routeStat.label, description, description,
                        targetGX, targetGY, routeStat, step <= 2 ? 1 : 2, false);
                // Step 1 links to the root and each later step to the previous travel node;
                // connectGrid skips the link when the cells are not neighbours.
                connectGrid(blueprint, grid, fromId, id, fromGX, fromGY, targetGX, targetGY,
                        false);
                fromId = id;
                fromGX = targetGX;
                fromGY = targetGY;

                // Steps other than 2, 5 and 8 map to -1 and get no room.
                int roomIndex = grammarRoomIndexForStep(step);
                // Rooms beyond the branch's room array are skipped, so a branch may hold fewer
                // than three rooms.
                if (roomIndex >= 0 && roomIndex < branch.rooms.length) {
                    PassiveClusterSpec room = grammarCluster(shape, branch.rooms[roomIndex],
                            branchIndex, roomIndex);
                    int[] direction = roomDirections[branchIndex][roomIndex];
                    // The requested direction can be rotated if its cell is taken. For square
                    // branch 0 at step 5, cell (-13,2), the direction (1,0) points at (-12,2),
                    // already step 4, so the first rotation (0,-1) places the large node at
                    // (-13,1), which is neither occupied nor reserved.
                    attachGridRoom(blueprint, grid,
                            shape.name() + ".grammar." + branchIndex + ".room." + roomIndex,
                            id, targetGX, targetGY, direction[0], direction[1], room,
                            occupiedTravel);
                }
            }
        }
    }

    /**
     * Collects every path cell as a "gx,gy" key, so (-10,4) becomes "-10,4".
     */
    private static Set<String> reservedTraversalCells(int[][][] branchPaths) {
        Set<String> cells = new HashSet<>();
        for (int[][] path : branchPaths) {
            for (int[] point : path) {
                cells.add(cellKey(point[0], point[1]));
            }
        }
        return cells;
    }

    /**
     * Maps travel steps 2, 5 and 8 to room indices 0, 1 and 2 and every other step to -1.
     */
    private static int grammarRoomIndexForStep(int step) {
        if (step == 2) return 0;
        if (step == 5) return 1;
        if (step == 8) return 2;
        return -1;
    }

    /**
     * The square root sits at (-10,5) with three eight-cell branches, one rising along x = -10,
     * one falling along x = -10, and one heading right then up; each directions row gives the
     * (dx,dy) for rooms 0, 1 and 2.
     */
    private static PassiveShapeScaffold squareShapeScaffold() {
        return new PassiveShapeScaffold(-10, 5,
                new int[][][]{
                        points(-10, 4, -10, 3, -11, 2, -12, 2, -13, 2,
                                -13, 3, -13, 4, -13, 5),
                        points(-10, 6, -10, 7, -11, 8, -12, 8, -13, 8,
                                -13, 7, -13, 6, -12, 6),
                        points(-9, 5, -8, 5, -7, 5, -7, 4, -7, 3,
                                -8, 2, -9, 1, -10, 1)
                },
                new int[][][]{
                        directions(1, 0, 1, 0, -1, 0),
                        directions(1, 0, 0, 1, 0, 1),
                        directions(0, 1, 1, 0, 0, -1)
                });
    }

    /**
     * Circle branches start next to the root at (7,5), from (8,5), (7,6) and (7,4); cells must
     * chain as neighbours for links to form.
     */
    private static int[][][] circleGrammarPaths() {
        return new int[][][]{
                points(8, 5, 9, 5, 10, 6, 10, 7, 9, 8,
                        8, 9, 7, 9, 6, 8),
                points(7, 6, 8, 7, 8, 8, 9, 9, 10, 10,
                        11, 10, 12, 9, 13, 8),
                points(7, 4, 8, 3, 9, 2, 10, 1, 11, 0,
                        12, 0, 13, 1, 13, 2)
        };
    }

    /**
     * One (dx,dy) per room for each circle branch, used in room order.
     */
    private static int[][][] circleRoomDirections() {
        return new int[][][]{
                directions(0, -1, 0, -1, 0, 1),
                directions(-1, 0, 0, 1, 0, 1),
                directions(0, -1, 0, -1, 0, -1)
        };
    }

    /**
     * Triangle branches start next to the root at (0,-6): one straight up, one up-left and one
     * up-right.
     */
    private static int[][][] triangleGrammarPaths() {
        return new int[][][]{
                points(0, -7, 0, -8, 0, -9, 0, -10, 0, -11,
                        -1, -12, 0, -13, 1, -12),
                points(-1, -6, -2, -7, -3, -8, -4, -9, -5, -10,
                        -6, -10, -7, -9, -8, -8),
                points(1, -6, 2, -7, 3, -8, 4, -9, 5, -10,
                        6, -10, 7, -9, 8, -8)
        };
    }

    /**
     * One (dx,dy) per room for each triangle branch, used in room order.
     */
    private static int[][][] triangleRoomDirections() {
        return new int[][][]{
                directions(-1, 0, 1, 0, 1, 0),
                directions(0, 1, 0, -1, -1, 0),
                directions(0, 1, 0, -1, 1, 0)
        };
    }

    /**
     * Picks a travel step's stat: primary for steps up to 2, secondary for steps 3-5 and tertiary
     * after that.
     */
    private static PrimaryStat grammarTravelStat(PassiveGrammarBranch branch, int step) {
        if (step <= 2) return branch.primaryStat;
        if (step <= 5) return branch.secondaryStat;
        return branch.tertiaryStat;
    }

    /**
     * Three square branches, each naming three rooms: access, bridge and keystone, in the order
     * they appear along the path.
     */
    private static PassiveGrammarBranch[] squareGrammarBranches() {
        return new PassiveGrammarBranch[]{
                branch(PrimaryStat.RED, PrimaryStat.YELLOW, PrimaryStat.BLUE,
                        room(PassiveRoomKind.ACCESS, PassiveVerb.SUNDER, PassiveVerb.MOVEMENT, PrimaryStat.RED),
                        room(PassiveRoomKind.BRIDGE, PassiveVerb.MARK, PassiveVerb.FORK, PrimaryStat.YELLOW),
                        room(PassiveRoomKind.KEYSTONE, PassiveVerb.RICOCHET, PassiveVerb.DASH, PrimaryStat.BLUE)),
                branch(PrimaryStat.GREEN, PrimaryStat.BLUE, PrimaryStat.RED,
                        room(PassiveRoomKind.ACCESS, PassiveVerb.ABSORB, PassiveVerb.REGEN, PrimaryStat.GREEN),
                        room(PassiveRoomKind.BRIDGE, PassiveVerb.LEECH, PassiveVerb.MOVEMENT, PrimaryStat.GREEN),
                        room(PassiveRoomKind.KEYSTONE, PassiveVerb.SLOW, PassiveVerb.SUNDER, PrimaryStat.RED)),
                branch(PrimaryStat.BLUE, PrimaryStat.RED, PrimaryStat.YELLOW,
                        room(PassiveRoomKind.ACCESS, PassiveVerb.FORK, PassiveVerb.DURATION, PrimaryStat.BLUE),
                        room(PassiveRoomKind.BRIDGE, PassiveVerb.CHAIN, PassiveVerb.MARK, PrimaryStat.BLUE),
                        room(PassiveRoomKind.KEYSTONE, PassiveVerb.VIRUS, PassiveVerb.DASH, PrimaryStat.YELLOW))
        };
    }

    private static PassiveGrammarBranch[] circleGrammarBranches() {
        return new PassiveGrammarBranch[]{
                branch(PrimaryStat.BLUE, PrimaryStat.RED, PrimaryStat.YELLOW,
                        room(PassiveRoomKind.ACCESS, PassiveVerb.VIRUS, PassiveVerb.MOVEMENT, PrimaryStat.BLUE),
                        room(PassiveRoomKind.BRIDGE, PassiveVerb.SLOW, PassiveVerb.VIRUS, PrimaryStat.RED),
                        room(PassiveRoomKind.KEYSTONE, PassiveVerb.SUNDER, PassiveVerb.AREA, PrimaryStat.RED)),
                branch(PrimaryStat.GREEN, PrimaryStat.BLUE, PrimaryStat.RED,
                        room(PassiveRoomKind.ACCESS, PassiveVerb.REGEN, PassiveVerb.ABSORB, PrimaryStat.GREEN),
                        room(PassiveRoomKind.BRIDGE, PassiveVerb.LEECH, PassiveVerb.ABSORB, PrimaryStat.GREEN),
                        room(PassiveRoomKind.KEYSTONE, PassiveVerb.MARK, PassiveVerb.DASH, PrimaryStat.RED)),
                branch(PrimaryStat.YELLOW, PrimaryStat.BLUE, PrimaryStat.GREEN,
                        room(PassiveRoomKind.ACCESS, PassiveVerb.CHAIN, PassiveVerb.DURATION, PrimaryStat.BLUE),
                        room(PassiveRoomKind.BRIDGE, PassiveVerb.FORK, PassiveVerb.MOVEMENT, PrimaryStat.YELLOW),
                        room(PassiveRoomKind.KEYSTONE, PassiveVerb.RICOCHET, PassiveVerb.SLOW, PrimaryStat.YELLOW))
        };
    }

    private static PassiveGrammarBranch[] triangleGrammarBranches() {
        return new PassiveGrammarBranch[]{
                branch(PrimaryStat.RED, PrimaryStat.YELLOW, PrimaryStat.BLUE,
                        room(PassiveRoomKind.ACCESS, PassiveVerb.MARK, PassiveVerb.MOVEMENT, PrimaryStat.RED),
                        room(PassiveRoomKind.BRIDGE, PassiveVerb.FORK, PassiveVerb.CHAIN, PrimaryStat.YELLOW),
                        room(PassiveRoomKind.KEYSTONE, PassiveVerb.RICOCHET, PassiveVerb.MARK, PrimaryStat.BLUE)),
                branch(PrimaryStat.GREEN, PrimaryStat.RED, PrimaryStat.BLUE,
                        room(PassiveRoomKind.ACCESS, PassiveVerb.LEECH, PassiveVerb.REGEN, PrimaryStat.GREEN),
                        room(PassiveRoomKind.BRIDGE, PassiveVerb.SUNDER, PassiveVerb.DASH, PrimaryStat.RED),
                        room(PassiveRoomKind.KEYSTONE, PassiveVerb.SLOW, PassiveVerb.CHAIN, PrimaryStat.BLUE)),
                branch(PrimaryStat.BLUE, PrimaryStat.YELLOW, PrimaryStat.RED,
                        room(PassiveRoomKind.ACCESS, PassiveVerb.CHAIN, PassiveVerb.DURATION, PrimaryStat.BLUE),
                        room(PassiveRoomKind.BRIDGE, PassiveVerb.VIRUS, PassiveVerb.FORK, PrimaryStat.YELLOW),
                        room(PassiveRoomKind.KEYSTONE, PassiveVerb.ABSORB, PassiveVerb.REGEN, PrimaryStat.GREEN))
        };
    }

    /**
     * Packs three branch stats and exactly three rooms in path order.
     */
    private static PassiveGrammarBranch branch(PrimaryStat primary, PrimaryStat secondary, PrimaryStat tertiary,
                                               PassiveGrammarRoom first, PassiveGrammarRoom second,
                                               PassiveGrammarRoom third) {
        return new PassiveGrammarBranch(primary, secondary, tertiary, new PassiveGrammarRoom[]{first, second, third});
    }

    /**
     * Packs one room's kind, primary verb, secondary verb and stat.
     */
    private static PassiveGrammarRoom room(PassiveRoomKind kind, PassiveVerb primary,
                                           PassiveVerb secondary, PrimaryStat stat) {
        return new PassiveGrammarRoom(kind, primary, secondary, stat);
    }

    /**
     * Turns a grammar room into a cluster spec. The key joins shape, kind, branch, room and
     * primary verb, for example square.access.0.0.sunder. The large name is the delivery word plus
     * the verb name ("Impact Sunder", "Impact Mark Circuit" for a bridge, "Impact Ricochet Engine"
     * for a keystone), and the minor nodes take the plain verb name.
     */
    private static PassiveClusterSpec grammarCluster(ShapeChoice shape, PassiveGrammarRoom room,
                                                     int branchIndex, int roomIndex) {
        String key = shape.name().toLowerCase() + "."
                + room.kind.name().toLowerCase() + "."
                + branchIndex + "." + roomIndex + "." + room.primary.name().toLowerCase();
        String body = deliveryName(shape);
        String access = verbNodeName(room.primary, false);
        String name = switch (room.kind) {
            case ACCESS -> body + " " + verbNodeName(room.primary, false);
            case BRIDGE -> body + " " + verbNodeName(room.primary, false) + " Circuit";
            case KEYSTONE -> body + " " + verbNodeName(room.primary, true);
        };
        String small = minorEffect(room.primary);
        // Access rooms use only the primary large text; bridges append the secondary's support
        // text, and keystones append the secondary's support text plus any keystone extra.
        String large = switch (room.kind) {
            case ACCESS -> largeEffect(room.primary);
            case BRIDGE -> largeEffect(room.primary) + " " + supportEffect(room.secondary);
            case KEYSTONE -> largeEffect(room.primary) + " "
                    + keystoneSupportEffect(shape, room.primary, room.secondary);
        };
        // Order and side sign are both fixed at 1 for grammar rooms; the cluster's stat is the
        // room's own stat, not the branch stat.
        return new PassiveClusterSpec(key, 1, 1, room.stat, access, name, small, large);
    }

    /**
     * The word that prefixes every grammar room name for the shape.
     */
    private static String deliveryName(ShapeChoice shape) {
        return switch (shape) {
            case SQUARE -> "Impact";
            case CIRCLE -> "Orbit";
            case TRIANGLE -> "Vector";
        };
    }

    /**
     * Returns the verb's small name or, when large is true, its keystone name.
     */
    private static String verbNodeName(PassiveVerb verb, boolean large) {
        return switch (verb) {
            case MARK -> large ? "Broadcast Mark" : "Mark";
            case SUNDER -> large ? "Fracture" : "Sunder";
            case SLOW -> large ? "Snare" : "Slow";
            case LEECH -> large ? "Drain Engine" : "Leech";
            case REGEN -> large ? "Renewal Engine" : "Regen";
            case ABSORB -> large ? "Aegis Engine" : "Absorb";
            case FORK -> large ? "Fork Engine" : "Fork";
            case CHAIN -> large ? "Chain Engine" : "Chain";
            case RICOCHET -> large ? "Ricochet Engine" : "Ricochet";
            case VIRUS -> large ? "Viral Engine" : "Viral";
            case CRIT -> large ? "Critical Engine" : "Critical";
            case DURATION -> large ? "Long Pattern" : "Duration";
            case AREA -> large ? "Wide Pattern" : "Area";
            case MOVEMENT -> large ? "Swift Pattern" : "Movement";
            case DASH -> large ? "Dash Engine" : "Dash";
        };
    }

    /**
     * The effect of each minor node in a grammar room, keyed by the primary verb.
     */
    private static String minorEffect(PassiveVerb verb) {
        return switch (verb) {
            case MARK -> "Gives a 5% chance on hit to Mark for 2.5 seconds.";
            case SUNDER -> "Gives a 5% chance on hit to Sunder for 3 seconds.";
            case SLOW -> "Gives a 5% chance on hit to Slow by 60% for 2.5 seconds.";
            case LEECH -> "1% of damage dealt leeches as Shape.";
            case REGEN -> "Shape regeneration ticks restore 4% more Shape.";
            case ABSORB -> "Increases Shield capacity by 5%.";
            case FORK -> "Projectiles have a 3% chance to fork once.";
            case CHAIN -> "Projectiles have a 3% chance to chain once.";
            case RICOCHET -> "Projectiles have a 4% chance to ricochet once.";
            case VIRUS -> "Viral spreads 6% farther.";
            case CRIT -> "Increases critical chance by 3%.";
            case DURATION -> "Duration-based effects last 4% longer.";
            case AREA -> "Increases area effect size by 4%.";
            case MOVEMENT -> "Increases movement speed by 2%.";
            case DASH -> "Reduces dash cooldown by 4%.";
        };
    }

    /**
     * The large node's main effect, keyed by the primary verb; bridge and keystone rooms extend
     * it.
     */
    private static String largeEffect(PassiveVerb verb) {
        return switch (verb) {
            case MARK -> "Gives a 10% chance on hit to Mark for 2.5 seconds.";
            case SUNDER -> "Gives a 10% chance on hit to Sunder for 3 seconds. Sundered enemies take 14% more damage.";
            case SLOW -> "Gives a 10% chance on hit to Slow by 60% for 2.5 seconds.";
            case LEECH -> "3% of damage dealt leeches as Shape. Shape leech effects happen 12% faster.";
            case REGEN -> "Shape regeneration ticks restore 12% more Shape. Gives Shape regeneration ticks a 5% chance to crit for 4x Shape healing.";
            case ABSORB -> "Increases Shield capacity by 15%. Gives a 5% chance when hit to negate all damage from that hit.";
            case FORK -> "Projectiles have a 10% chance to fork once.";
            case CHAIN -> "Projectiles have a 10% chance to chain once.";
            case RICOCHET -> "Projectiles have a 12% chance to ricochet once.";
            case VIRUS -> "Viral spreads 18% farther. Viral contagion spreads 10% more often.";
            case CRIT -> "Increases critical chance by 8%. Critical hits deal 12% increased damage.";
            case DURATION -> "Duration-based effects last 12% longer. Projectiles last 8% longer.";
            case AREA -> "Increases area effect size by 12%. Area effects last 8% longer.";
            case MOVEMENT -> "Increases movement speed by 6%. Incoming debuffs last 8% less time.";
            case DASH -> "Reduces dash cooldown by 12%. Increases movement speed by 4%.";
        };
    }

    /**
     * The secondary verb's supporting text, appended to bridge and keystone effects.
     */
    private static String supportEffect(PassiveVerb verb) {
        return switch (verb) {
            case MARK -> "Gives a 5% chance on hit to Mark for 2.5 seconds.";
            case SUNDER -> "Gives a 5% chance on hit to Sunder for 3 seconds.";
            case SLOW -> "Gives a 5% chance on hit to Slow by 60% for 2.5 seconds.";
            case LEECH -> "Shape leech effects are 8% stronger.";
            case REGEN -> "Shape regeneration ticks restore 8% more Shape.";
            case ABSORB -> "Increases Shield capacity by 8%.";
            case FORK -> "Projectiles have a 6% chance to fork once.";
            case CHAIN -> "Projectiles have a 6% chance to chain once.";
            case RICOCHET -> "Projectiles have a 6% chance to ricochet once.";
            case VIRUS -> "Viral spreads 12% farther.";
            case CRIT -> "Increases critical chance by 5%.";
            case DURATION -> "Duration-based effects last 8% longer.";
            case AREA -> "Increases area effect size by 8%.";
            case MOVEMENT -> "Increases movement speed by 4%.";
            case DASH -> "Reduces dash cooldown by 8%.";
        };
    }

    /**
     * Keystone support text: MARK and VIRUS as primary verbs each add a fixed extra sentence,
     * ABSORB adds one only for the square, and every other primary gets just the secondary's
     * support text.
     */
    private static String keystoneSupportEffect(ShapeChoice shape, PassiveVerb primary, PassiveVerb secondary) {
        String support = supportEffect(secondary);
        if (primary == PassiveVerb.MARK) {
            return support + " Hitting Marked enemies can fork projectiles and spread debuffs.";
        }
        if (primary == PassiveVerb.VIRUS) {
            return support + " Damage-over-time effects deal 8% increased damage.";
        }
        if (primary == PassiveVerb.ABSORB && shape == ShapeChoice.SQUARE) {
            return support + " Shape leech effects are 8% stronger.";
        }
        return support;
    }

    /**
     * Lays out a root with straight lanes of seven travel nodes each, one lane per segment
     * direction, and hangs rooms from distances 3 and 6. Room specs come from passiveLaneSpecs
     * flattened in lane order, two per lane, so lane i uses slots 2i and 2i+1.
     */
    private static void addShapeGridRegion(PassiveTreeBlueprint blueprint, Map<String, GridPoint> grid,
                                           ShapeChoice shape, int rootGX, int rootGY,
                                           int[][] segmentDirections, int[][] clusterDirections) {
        addGridNode(blueprint, grid, shape.name() + ".root", shapeRootName(shape),
                shapeRootDescription(shape), shapeRootEffect(shape), rootGX, rootGY,
                rootStat(shape), 1, true);
        List<PassiveClusterSpec> groups = new ArrayList<>();
        // Flattens the lane clusters in order; with six lanes of two clusters this gives 12 room
        // specs.
        for (PassiveLaneSpec lane : passiveLaneSpecs(shape)) {
            groups.addAll(Arrays.asList(lane.clusters));
        }
        for (int laneIndex = 0; laneIndex < segmentDirections.length; laneIndex++) {
            int dx = segmentDirections[laneIndex][0];
            int dy = segmentDirections[laneIndex][1];
            int fromGX = rootGX;
            int fromGY = rootGY;
            String fromId = shape.name() + ".root";
            for (int distance = 1; distance <= 7; distance++) {
                // Each lane runs straight from the root, so lane direction (1,0) from root (7,5)
                // visits (8,5) through (14,5).
                int targetGX = rootGX + dx * distance;
                int targetGY = rootGY + dy * distance;
                // A lane's travel stat comes from its first room slot, capped at the last spec;
                // lane 1 reads slot 2.
                PrimaryStat stat = groups.get(Math.min(groups.size() - 1, laneIndex * 2)).stat;
                String id = shape.name() + ".grid." + laneIndex + ".travel." + distance;
                String description = travelDescription(stat, distance <= 2 ? 1 : 2);
                addGridNode(blueprint, grid, id, stat.label, description, description,
                        targetGX, targetGY, stat, distance <= 2 ? 1 : 2, false);
                connectGrid(blueprint, grid, fromId, id, fromGX, fromGY, targetGX, targetGY, false);
                fromId = id;
                fromGX = targetGX;
                fromGY = targetGY;
                // Distance 3 carries the lane's first room and distance 6 its second.
                if (distance == 3 || distance == 6) {
                    int groupSlot = laneIndex * 2 + (distance == 3 ? 0 : 1);
                    // Slots past the end of the spec list get no room.
                    if (groupSlot < groups.size()) {
                        // Each clusterDirections row holds two (dx,dy) pairs: items 0-1 for the
                        // distance-3 room and 2-3 for the distance-6 room.
                        int dirIndex = distance == 3 ? 0 : 2;
                        attachGridRoom(blueprint, grid,
                                shape.name() + ".cluster.grid." + laneIndex + "." + groupSlot,
                                id, targetGX, targetGY,
                                clusterDirections[laneIndex][dirIndex],
                                clusterDirections[laneIndex][dirIndex + 1],
                                groups.get(groupSlot));
                    }
                }
            }
        }
    }

    /**
     * Joins square branch 2's last step at (-10,1) to triangle branch 1's step 7 at (-7,-9); the
     * first cell (-11,1) and the last cell (-7,-8) are neighbours of those two ends, so both end
     * links form.
     */
    private static void addInterRegionGridConnectors(PassiveTreeBlueprint blueprint, Map<String, GridPoint> grid) {
        addConnectorPath(blueprint, grid, "connector.squareTriangle",
                "SQUARE.grammar.2.travel.8",
                "TRIANGLE.grammar.1.travel.7", PrimaryStat.GREEN, points(-11, 1, -12, 1, -12, 0, -11, -1, -10, -2, -9, -3, -8, -4, -8, -5, -8, -6, -8, -7, -7, -8));
        // The guard room anchors on the connector's third cell (-12,0), found by cell because the
        // node there may carry a reused id.
        attachGridRoomAtCell(blueprint, grid, "connector.squareTriangle.room.guard", -12, 0, -1, 0,
                cluster("northGuard", 1, -1, PrimaryStat.GREEN,
                        "North Guard", "Verdant Bastion",
                        "Gives a 4% chance when hit to negate all damage from that hit.",
                        "Gives an 8% chance when hit to negate all damage from that hit."));
        // The pressure room anchors on the connector cell (-8,-6).
        attachGridRoomAtCell(blueprint, grid, "connector.squareTriangle.room.pressure", -8, -6, -1, 0,
                cluster("northPressure", 1, -1, PrimaryStat.RED,
                        "Blood Channel", "Austere Channel",
                        "Shape leech effects are 5% stronger.",
                        "Shape leech effects are 15% stronger. Shape leech effects happen 10% faster."));
        // Runs from triangle branch 2's step 7 at (7,-9) to circle branch 2's step 8 at (13,2).
        // The first cell (8,-8) is already triangle step 8 and the last cell (13,1) is already
        // circle step 7, so both reuse those travel nodes instead of adding connector nodes.
        addConnectorPath(blueprint, grid, "connector.triangleCircle",
                "TRIANGLE.grammar.2.travel.7",
                "CIRCLE.grammar.2.travel.8", PrimaryStat.BLUE, points(8, -8, 9, -7, 10, -6, 11, -5, 12, -4, 13, -3, 13, -2, 13, -1, 13, 0, 13, 1));
        // Anchored on the connector's third cell (10,-6).
        attachGridRoomAtCell(blueprint, grid, "connector.triangleCircle.room.flow", 10, -6, 1, 0,
                cluster("northFlow", 1, 1, PrimaryStat.BLUE,
                        "Ricochet Current", "Lucid Ricochet",
                        "Projectiles last 5% longer.",
                        "Projectiles last 16% longer. Projectiles have a 6% chance to fork once."));
        // Anchored on the connector cell (13,0), which no grammar path uses.
        attachGridRoomAtCell(blueprint, grid, "connector.triangleCircle.room.fortune", 13, 0, 1, 0,
                cluster("northFortune", 1, 1, PrimaryStat.YELLOW,
                        "Contagion Glass", "Frosted Contagion",
                        "Viral spreads 6% farther.",
                        "Viral spreads 18% farther. Viral contagion spreads 10% more often."));
    }

    /**
     * Adds two southern connectors that meet near the shared hub column, each with one room.
     */
    private static void addLowerConfluenceConnectors(PassiveTreeBlueprint blueprint,
                                                     Map<String, GridPoint> grid) {
        // Starts at square branch 1's step 8 at (-12,6); the second cell (-12,8) is already that
        // branch's step 4, so it is reused and no connector.squareConfluence.2 node is created.
        addConnectorPath(blueprint, grid, "connector.squareConfluence",
                "SQUARE.grammar.1.travel.8",
                "hub.shared.south.15", PrimaryStat.GREEN, points(
                        -12, 7, -12, 8, -11, 9, -10, 10, -9, 11, -8, 12,
                        -7, 13, -6, 14, -5, 15, -4, 16, -3, 17, -2, 17, -1, 17, 0, 16));
        // The anchor is cell 12 of the path above, (-2,17); the room is asked to grow in direction
        // (0,1).
        attachGridRoom(blueprint, grid, "connector.squareConfluence.room.renewal",
                "connector.squareConfluence.12", -2, 17, 0, 1,
                cluster("lowerRenewal", 1, 1, PrimaryStat.GREEN,
                        "Lower Renewal", "Deep Verdancy",
                        "Shape regeneration ticks restore 4% more Shape.",
                        "Shape regeneration ticks restore 12% more Shape. Gives Shape regeneration ticks a 5% chance to crit for 4x Shape healing."));
        // Starts at circle branch 1's step 8 at (13,8) and ends on cell 7 of the square connector,
        // (-7,13), which the last cell (-7,14) touches.
        addConnectorPath(blueprint, grid, "connector.circleConfluence",
                "CIRCLE.grammar.1.travel.8",
                "connector.squareConfluence.7", PrimaryStat.BLUE, points(
                        13, 7, 12, 8, 11, 8, 10, 8, 9, 9, 8, 10,
                        7, 11, 6, 12, 5, 13, 4, 14, 3, 14, 2, 14,
                        1, 14, 0, 14, -1, 14, -2, 14, -3, 14, -4, 14, -5, 14, -6, 14, -7, 14));
        // The anchor is cell 3 of this connector, (11,8).
        attachGridRoom(blueprint, grid, "connector.circleConfluence.room.flow",
                "connector.circleConfluence.3", 11, 8, 0, 1,
                cluster("lowerFlow", 1, 1, PrimaryStat.BLUE,
                        "Lower Flow", "Deep Lucidity",
                        "Increases Color regeneration by 0.48 per second.",
                        "Increases Color regeneration by 1.6 per second. Restores Shape equal to 2% of Color spent by active skills."));
    }

    /**
     * Hangs extra rooms on lane nodes named SHAPE.grid.lane.travel.n and on bridge nodes
     * hub.SQUARE.6 and hub.CIRCLE.6. The anchor ids are taken as given; only the coordinates steer
     * where the room goes, so they must match the anchor's cell.
     */
    private static void addSupplementalPassiveRooms(PassiveTreeBlueprint blueprint, Map<String, GridPoint> grid) {
        attachGridRoom(blueprint, grid, "supplemental.square.inner.speed",
                "SQUARE.grid.2.travel.6", -7, -1, -1, 0, supplementalCluster("fleet", PrimaryStat.COMMON));
        attachGridRoom(blueprint, grid, "supplemental.square.outer.ward",
                "SQUARE.grid.0.travel.6", -13, 5, 0, -1, supplementalCluster("warding", PrimaryStat.COMMON));
        attachGridRoom(blueprint, grid, "supplemental.circle.inner.ward",
                "CIRCLE.grid.2.travel.6", 7, -1, 1, 0, supplementalCluster("warding", PrimaryStat.COMMON));
        attachGridRoom(blueprint, grid, "supplemental.circle.outer.speed",
                "CIRCLE.grid.0.travel.6", 13, 5, 0, -1, supplementalCluster("fleet", PrimaryStat.COMMON));
        attachGridRoom(blueprint, grid, "supplemental.square.inner.mark",
                "SQUARE.grid.1.travel.5", -7, 10, 1, 0, supplementalCluster("squareMark", PrimaryStat.RED));
        attachGridRoom(blueprint, grid, "supplemental.square.inner.slow",
                "SQUARE.grid.2.travel.4", -7, 1, 1, 0, supplementalCluster("squareSlow", PrimaryStat.YELLOW));
        attachGridRoom(blueprint, grid, "supplemental.circle.inner.sunder",
                "CIRCLE.grid.1.travel.5", 7, 10, -1, 0, supplementalCluster("circleSunder", PrimaryStat.RED));
        attachGridRoom(blueprint, grid, "supplemental.circle.inner.mark",
                "CIRCLE.grid.2.travel.4", 7, 1, -1, 0, supplementalCluster("circleMark", PrimaryStat.RED));
        attachGridRoom(blueprint, grid, "supplemental.triangle.upper.sunder",
                "TRIANGLE.grid.0.travel.4", 0, -10, 1, 0, supplementalCluster("triangleSunder", PrimaryStat.RED));
        attachGridRoom(blueprint, grid, "supplemental.triangle.upper.slow",
                "TRIANGLE.grid.0.travel.7", 0, -13, -1, 0, supplementalCluster("triangleSlow", PrimaryStat.BLUE));
        attachGridRoom(blueprint, grid, "supplemental.triangle.left.crit",
                "TRIANGLE.grid.1.travel.6", -6, -6, 0, -1, supplementalCluster("critEdge", PrimaryStat.YELLOW));
        attachGridRoom(blueprint, grid, "supplemental.triangle.right.fork",
                "TRIANGLE.grid.2.travel.6", 6, -6, 0, -1, supplementalCluster("critFork", PrimaryStat.YELLOW));
        attachGridRoom(blueprint, grid, "supplemental.triangle.inner.speed",
                "TRIANGLE.grid.0.travel.6", 0, -12, -1, 0, supplementalCluster("fleet", PrimaryStat.COMMON));
        attachGridRoom(blueprint, grid, "supplemental.triangle.inner.ward",
                "TRIANGLE.grid.0.travel.2", 0, -8, 1, 0, supplementalCluster("warding", PrimaryStat.COMMON));
        attachGridRoom(blueprint, grid, "supplemental.square.lower.find",
                "hub.SQUARE.6", -5, 5, 0, 1, supplementalCluster("treasure", PrimaryStat.YELLOW));
        attachGridRoom(blueprint, grid, "supplemental.circle.lower.crit",
                "hub.CIRCLE.6", 5, 5, 0, 1, supplementalCluster("critFind", PrimaryStat.YELLOW));
    }

    /**
     * Adds one node per cell from the start node to the end node, reusing any node already on a
     * cell, and links each hop as a bridge. Both ends must already be on the grid; a missing start
     * or end throws IllegalStateException naming the connector prefix.
     */
    private static void addConnectorPath(PassiveTreeBlueprint blueprint, Map<String, GridPoint> grid,
                                         String prefix, String startId, String endId, PrimaryStat stat,
                                         int[][] cells) {
        String previousId = startId;
        GridPoint previous = grid.get(startId);
        if (previous == null) {
            throw new IllegalStateException("Missing passive connector start '" + startId + "' for " + prefix);
        }
        for (int i = 0; i < cells.length; i++) {
            String id = prefix + "." + (i + 1);
            // The same bridge effect text, built from the connector's stat label, is used for
            // every node on the path.
            String effect = Text.f("passive.bridge.interRegion.effect", stat.label, new Object[0]);
            // Returns the existing id when the cell is taken, so the numbered id for that cell may
            // never exist.
            String nodeId = addOrReuseGridNode(blueprint, grid, id,
                    Text.t("passive.bridge.name"), Text.t("passive.bridge.interRegion.desc"),
                    effect, cells[i][0], cells[i][1], stat, 1, false);
            // The link is added only when the two cells are neighbours, so each listed cell must
            // touch the one before it.
            connectGrid(blueprint, grid, previousId, nodeId, previous.x, previous.y,
                    cells[i][0], cells[i][1], true);
            previousId = nodeId;
            // Reads the position back from the grid, which also covers a reused node.
            previous = grid.get(nodeId);
        }
        GridPoint end = grid.get(endId);
        if (end == null) {
            throw new IllegalStateException("Missing passive connector target '" + endId + "' for " + prefix);
        }
        // The end link is silently skipped unless the last cell touches the end node.
        connectGrid(blueprint, grid, previousId, endId, previous.x, previous.y, end.x, end.y, true);
    }

    /**
     * Adds a straight column of 15 prismatic bridge nodes south of the hub, from (0,1) to (0,15),
     * with a pair of rooms on opposite sides at distances 3, 6, 9, 12 and 15.
     */
    private static void addSharedGridRooms(PassiveTreeBlueprint blueprint, Map<String, GridPoint> grid) {
        String fromId = "hub.center";
        int fromX = 0;
        int fromY = 0;
        for (int distance = 1; distance <= 15; distance++) {
            String id = "hub.shared.south." + distance;
            addGridNode(blueprint, grid, id, Text.t("passive.bridge.name"),
                    Text.t("passive.bridge.shared.desc"), Text.t("passive.bridge.shared.effect"),
                    0, distance, PrimaryStat.PRISMATIC, 1, false);
            // Each node links to the one above it, starting from hub.center at (0,0).
            connectGrid(blueprint, grid, fromId, id, fromX, fromY, 0, distance, true);
            fromId = id;
            fromX = 0;
            fromY = distance;
        }

        // Each pair asks for directions (-1,0) and (1,0) from the same anchor, so the two rooms
        // face away from each other across the column.
        attachGridRoom(blueprint, grid, "hub.room.tempo", "hub.shared.south.3", 0, 3, -1, 0,
                cluster("tempo", 1, -1, PrimaryStat.BLUE,
                        "Center Vector", "Confluence Vector",
                        "Projectiles last 5% longer.",
                        "Projectiles last 15% longer. Duration-based effects last 8% longer."));
        attachGridRoom(blueprint, grid, "hub.room.echo", "hub.shared.south.3", 0, 3, 1, 0,
                cluster("echo", 1, 1, PrimaryStat.BLUE,
                        "Center Resonance", "Prismatic Resonance",
                        "Increases Color regeneration by 0.48 per second.",
                        "Increases Color regeneration by 1.6 per second."));
        attachGridRoom(blueprint, grid, "hub.room.force", "hub.shared.south.6", 0, 6, -1, 0,
                cluster("force", 1, -1, PrimaryStat.RED,
                        "Center Rupture", "Convergent Rupture",
                        "Critical hits deal 6% increased damage.",
                        "Critical hits deal 18% increased damage. Gives a 6% chance on hit to Sunder for 3 seconds."));
        attachGridRoom(blueprint, grid, "hub.room.critical", "hub.shared.south.6", 0, 6, 1, 0,
                cluster("critical", 1, 1, PrimaryStat.YELLOW,
                        "Center Criticality", "Critical Confluence",
                        "Increases critical chance by 3%.",
                        "Increases critical chance by 8%."));
        attachGridRoom(blueprint, grid, "hub.room.renewal", "hub.shared.south.9", 0, 9, -1, 0,
                cluster("renewal", 1, 1, PrimaryStat.GREEN,
                        "Center Renewal", "Prismatic Renewal",
                        "Gives Shape regeneration ticks a 5% chance to crit for 4x Shape healing.",
                        "Gives Shape regeneration ticks a 10% chance to crit for 4x Shape healing."));
        attachGridRoom(blueprint, grid, "hub.room.reservoir", "hub.shared.south.9", 0, 9, 1, 0,
                cluster("reservoir", 1, 1, PrimaryStat.GREEN,
                        "Center Bulwark", "Shared Bulwark",
                        "Increases Shield capacity by 5%.",
                        "Increases Shield capacity by 15%. Gives a 5% chance when hit to negate all damage from that hit."));
        attachGridRoom(blueprint, grid, "hub.room.fortune", "hub.shared.south.12", 0, 12, -1, 0,
                cluster("fortune", 1, 1, PrimaryStat.YELLOW,
                        "Center Fork", "Prismatic Fork",
                        "Projectiles have a 3% chance to fork once.",
                        "Projectiles have a 10% chance to fork once. Critical hits deal 8% increased damage."));
        attachGridRoom(blueprint, grid, "hub.room.abundance", "hub.shared.south.12", 0, 12, 1, 0,
                cluster("abundance", 1, -1, PrimaryStat.YELLOW,
                        "Center Chain", "Abundant Chain",
                        "Viral contagion spreads 4% more often.",
                        "Viral contagion spreads 12% more often. Viral spreads 12% farther."));
        attachGridRoom(blueprint, grid, "hub.room.debuff", "hub.shared.south.15", 0, 15, -1, 0,
                cluster("debuff", 1, -1, PrimaryStat.RED,
                        "Debuff Potency", "Crippling Spectrum",
                        "Duration-based effects last 4% longer. Damage-over-time effects deal 4% increased damage.",
                        "Duration-based effects last 12% longer. Damage-over-time effects deal 15% increased damage."));
        attachGridRoom(blueprint, grid, "hub.room.leech", "hub.shared.south.15", 0, 15, 1, 0,
                cluster("leech", 1, 1, PrimaryStat.GREEN,
                        "Color Leech", "Drinking Spectrum",
                        "Restores Shape equal to 1% of Color spent by active skills.",
                        "Restores Shape equal to 4% of Color spent by active skills."));
    }

    /**
     * Attaches a room with no reserved cells.
     */
    private static void attachGridRoom(PassiveTreeBlueprint blueprint, Map<String, GridPoint> grid,
                                       String prefix, String anchorId, int anchorGX, int anchorGY,
                                       int dirX, int dirY, PassiveClusterSpec group) {
        attachGridRoom(blueprint, grid, prefix, anchorId, anchorGX, anchorGY, dirX, dirY,
                group, Set.of());
    }

    /**
     * Places a room next to an anchor: one large node in the first free direction, linked to the
     * anchor, and up to three minor nodes around it, each linked only to the large node.
     */
    private static void attachGridRoom(PassiveTreeBlueprint blueprint, Map<String, GridPoint> grid,
                                       String prefix, String anchorId, int anchorGX, int anchorGY,
                                       int dirX, int dirY, PassiveClusterSpec group,
                                       Set<String> reservedCells) {
        // The requested direction may be rotated or reversed when its cell is taken or reserved.
        int[] realDirection = availableRoomDirection(grid, anchorGX, anchorGY, dirX, dirY,
                reservedCells);
        dirX = realDirection[0];
        dirY = realDirection[1];
        int largeGX = anchorGX + dirX;
        int largeGY = anchorGY + dirY;
        String largeId = prefix + ".large";
        // The large node gives stat amount 5, uses the large effect as its description and
        // prefixes the effect with "+Large. ".
        addGridNode(blueprint, grid, largeId, group.largeName, group.largeEffect,
                "+Large. " + group.largeEffect, largeGX, largeGY, group.stat, 5, true);
        // connectGrid can refuse the link, for example when the anchor is a minor node or both
        // nodes land on the same cell; ensureLink then adds it, and skips it when connectGrid
        // already did.
        connectGrid(blueprint, grid, anchorId, largeId, anchorGX, anchorGY, largeGX, largeGY, false);
        ensureLink(blueprint, anchorId, largeId, false);

        int index = 1;
        for (int[] point : ROOM_NODE_POINTS) {
            // The offset that points back toward the anchor gets no minor.
            if (point[0] == -dirX && point[1] == -dirY) continue;
            String minorId = prefix + ".minor." + index;
            int minorGX = largeGX + point[0];
            int minorGY = largeGY + point[1];
            // A minor cell must be empty, unreserved and have no travel node on or beside it,
            // which keeps rooms off travel paths.
            if (!isMinorRoomCellClear(blueprint, grid, minorGX, minorGY, reservedCells)) continue;
            addGridNode(blueprint, grid, minorId, group.minorName, group.minorEffect, group.minorEffect,
                    minorGX, minorGY, group.stat, 1, false);
            connectGrid(blueprint, grid, largeId, minorId, largeGX, largeGY, minorGX, minorGY, false);
            // The index counts placed minors only, so minor ids stay consecutive from 1.
            index++;
        }
    }

    /**
     * Finds the node on the anchor cell and attaches a room to it; throws IllegalStateException
     * when the cell is empty.
     */
    private static void attachGridRoomAtCell(PassiveTreeBlueprint blueprint, Map<String, GridPoint> grid,
                                             String prefix, int anchorGX, int anchorGY,
                                             int dirX, int dirY, PassiveClusterSpec group) {
        String anchorId = idAtCell(grid, anchorGX, anchorGY);
        if (anchorId == null) {
            throw new IllegalStateException("Missing passive room anchor at " + anchorGX + "," + anchorGY + " for " + prefix);
        }
        attachGridRoom(blueprint, grid, prefix, anchorId, anchorGX, anchorGY, dirX, dirY, group);
    }

    /**
     * Adds a link unless both ends are the same or a link between the two ids already exists in
     * either direction; the check scans every link, so its cost grows with the link count.
     */
    private static void ensureLink(PassiveTreeBlueprint blueprint, String fromId, String toId, boolean bridge) {
        if (fromId.equals(toId)) return;
        for (PassiveLinkSpec link : blueprint.links) {
            if ((link.fromId.equals(fromId) && link.toId.equals(toId))
                    || (link.fromId.equals(toId) && link.toId.equals(fromId))) {
                return;
            }
        }
        blueprint.links.add(new PassiveLinkSpec(fromId, toId, bridge));
    }

    /**
     * Parses an integer and returns the fallback on any runtime failure, including null or
     * non-numeric text.
     */
    private static int parsePassiveTreeInt(String raw, int fallback) {
        try {
            return Integer.parseInt(raw);
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Adds a non-bridge link with the same duplicate check.
     */
    private static void ensureLink(PassiveTreeBlueprint blueprint, String fromId, String toId) {
        ensureLink(blueprint, fromId, toId, false);
    }

    /**
     * Chooses a room direction with no reserved cells.
     */
    private static int[] availableRoomDirection(Map<String, GridPoint> grid, int anchorGX, int anchorGY,
                                                int dirX, int dirY) {
        return availableRoomDirection(grid, anchorGX, anchorGY, dirX, dirY, Set.of());
    }

    /**
     * Tries the requested direction, then its two perpendiculars, then the reverse, and takes the
     * first whose cell is neither occupied nor reserved. For (1,0) the order is (1,0), (0,-1),
     * (0,1), (-1,0). If all four are blocked, the requested direction is returned even though its
     * cell is taken.
     */
    private static int[] availableRoomDirection(Map<String, GridPoint> grid, int anchorGX, int anchorGY,
                                                int dirX, int dirY, Set<String> reservedCells) {
        int[][] candidates = new int[][]{
                {dirX, dirY},
                {dirY, -dirX},
                {-dirY, dirX},
                {-dirX, -dirY}
        };
        for (int[] candidate : candidates) {
            // A zero candidate is skipped, so a (0,0) request falls through to the fallback and
            // puts the large node on the anchor's own cell.
            if (candidate[0] == 0 && candidate[1] == 0) continue;
            if (!isCellOccupied(grid, anchorGX + candidate[0], anchorGY + candidate[1])
                    && !reservedCells.contains(cellKey(anchorGX + candidate[0], anchorGY + candidate[1]))) {
                return candidate;
            }
        }
        return new int[]{dirX, dirY};
    }

    /**
     * Walks from fromId through each listed cell one step at a time, then on toward toId, adding
     * or reusing a bridge node per step and linking each hop. Both fromId and toId must already be
     * on the grid; a missing id makes the grid lookup null and the walk throws
     * NullPointerException.
     */
    private static void addBridgePath(PassiveTreeBlueprint blueprint, Map<String, GridPoint> grid,
                                      String prefix, String fromId, String toId, PrimaryStat stat,
                                      int[][] cells) {
        String fromIdName = fromId;
        GridPoint previous = grid.get(fromId);
        int serial = 1;
        for (int[] cell : cells) {
            // Each step moves at most one cell on each axis toward the target cell, so diagonal
            // moves are taken where both axes differ.
            while (previous.x != cell[0] || previous.y != cell[1]) {
                int nextX = previous.x + Integer.compare(cell[0], previous.x);
                int nextY = previous.y + Integer.compare(cell[1], previous.y);
                // The first step away from the start never moves diagonally.
                if (fromIdName.equals(fromId)
                        && Math.abs(nextX - previous.x) == 1
                        && Math.abs(nextY - previous.y) == 1) {
                    // Dropping the y move turns the first diagonal step into a purely horizontal
                    // one.
                    nextY = previous.y;
                }
                // The serial grows with every step, even when the cell is reused and the numbered
                // id is never created.
                String id = prefix + "." + serial++;
                String effect = bridgeAllFlowEffect(stat);
                String nodeId = addOrReuseGridNode(blueprint, grid, id,
                        Text.t("passive.bridge.name"), Text.t("passive.bridge.allFlow.desc"),
                        effect, nextX, nextY, stat, 1, false);
                connectGrid(blueprint, grid, fromIdName, nodeId, previous.x, previous.y,
                        nextX, nextY, true);
                fromIdName = nodeId;
                previous = grid.get(nodeId);
            }
        }
        GridPoint target = grid.get(toId);
        // Stops once the walk is on or beside the target cell, leaving the last hop to the link
        // below.
        while (Math.abs(previous.x - target.x) + Math.abs(previous.y - target.y) > 1) {
            int nextX = previous.x + Integer.compare(target.x, previous.x);
            int nextY = previous.y + Integer.compare(target.y, previous.y);
            // If the step would land on the target, or land beside it after a diagonal move, only
            // the x move is kept; from (1,1) toward a target at (2,2) this steps to (2,1), and the
            // last hop is then orthogonal.
            if (Math.abs(target.x - nextX) + Math.abs(target.y - nextY) == 0
                    || (Math.abs(target.x - nextX) + Math.abs(target.y - nextY) == 1
                    && Math.abs(nextX - previous.x) == 1
                    && Math.abs(nextY - previous.y) == 1)) {
                nextY = previous.y;
            }
            String id = prefix + "." + serial++;
            String effect = bridgeAllFlowEffect(stat);
            String nodeId = addOrReuseGridNode(blueprint, grid, id,
                    Text.t("passive.bridge.name"), Text.t("passive.bridge.allFlow.desc"),
                    effect, nextX, nextY, stat, 1, false);
            connectGrid(blueprint, grid, fromIdName, nodeId, previous.x, previous.y,
                    nextX, nextY, true);
            fromIdName = nodeId;
            previous = grid.get(nodeId);
        }
        // Links the last node to the target; when the walk already stands on the target cell,
        // connectGrid adds no link.
        connectGrid(blueprint, grid, fromIdName, toId, previous.x, previous.y,
                target.x, target.y, true);
    }

    /**
     * Prismatic bridges get the prismatic travel text with a fixed sentence added; other stats use
     * the formatted all-flow text with the stat's label.
     */
    private static String bridgeAllFlowEffect(PrimaryStat stat) {
        if (stat == PrimaryStat.PRISMATIC) {
            return Text.t("passive.travel.prismatic") + " Opens shared paths that can support any build.";
        }
        return Text.f("passive.bridge.allFlow.effect", stat.label, new Object[0]);
    }

    /**
     * Turns a flat list x1, y1, x2, y2, ... into rows of [x, y], so points(-1, 1, -2, 2) gives
     * {{-1,1},{-2,2}}. The count must be even: with an odd count the last x has no y and the loop
     * reaches past the result array, which throws ArrayIndexOutOfBoundsException.
     */
    private static int[][] points(int... coordinates) {
        int[][] result = new int[coordinates.length / 2][2];
        for (int i = 0; i < coordinates.length; i += 2) {
            result[i / 2][0] = coordinates[i];
            result[i / 2][1] = coordinates[i + 1];
        }
        return result;
    }

    /**
     * Reads the same pairs as (dx, dy) room directions, one row per room index.
     */
    private static int[][] directions(int... values) {
        return points(values);
    }

    /**
     * Records the cell and appends the node spec with world and grid coordinates. Nothing checks
     * whether the cell is already taken, and a repeated id overwrites its grid entry.
     */
    private static void addGridNode(PassiveTreeBlueprint blueprint, Map<String, GridPoint> grid,
                                    String id, String name, String description, String effect,
                                    int gx, int gy, PrimaryStat stat, int statAmount, boolean large) {
        grid.put(id, new GridPoint(gx, gy));
        blueprint.nodes.add(new PassiveNodeSpec(id, name, description, effect,
                gridWorldX(gx), gridWorldY(gy), gx, gy, stat, statAmount, large));
    }

    /**
     * Returns the id of any node already on the cell instead of adding one; if several ids share
     * the cell, HashMap iteration order decides which id comes back.
     */
    private static String addOrReuseGridNode(PassiveTreeBlueprint blueprint, Map<String, GridPoint> grid,
                                             String id, String name, String description, String effect,
                                             int gx, int gy, PrimaryStat stat, int statAmount, boolean large) {
        String existing = idAtCell(grid, gx, gy);
        if (existing != null) return existing;
        addGridNode(blueprint, grid, id, name, description, effect, gx, gy, stat, statAmount, large);
        return id;
    }

    /**
     * Links two cells only when they are neighbours in the 8-cell sense, are not the same cell,
     * are not a diagonal touching a large node, and pass the minor-room rule. Refused links are
     * dropped without a message, and there is no duplicate check, unlike ensureLink.
     */
    private static void connectGrid(PassiveTreeBlueprint blueprint, Map<String, GridPoint> grid,
                                    String a, String b, int ax, int ay, int bx, int by, boolean bridge) {
        int dx = Math.abs(ax - bx);
        int dy = Math.abs(ay - by);
        // For example (0,0) to (2,0) or (0,0) to (0,0) is refused, while (0,0) to (1,1) passes
        // this check.
        if (dx > 1 || dy > 1 || dx + dy == 0) return;
        // A diagonal link into or out of a large node is refused, so large nodes only join
        // orthogonal neighbours.
        if (dx == 1 && dy == 1 && (isLargeBlueprintNode(blueprint, a) || isLargeBlueprintNode(blueprint, b))) {
            return;
        }
        if (!minorLinkAllowed(a, b)) return;
        blueprint.links.add(new PassiveLinkSpec(a, b, bridge));
    }

    /**
     * Links between two non-minor nodes are allowed and links between two minor nodes are not; a
     * minor node may only link to its own large node, so X.minor.2 links to X.large and nothing
     * else.
     */
    private static boolean minorLinkAllowed(String a, String b) {
        boolean aMinor = isMinorRoomNode(a);
        boolean bMinor = isMinorRoomNode(b);
        if (!aMinor && !bMinor) return true;
        if (aMinor && bMinor) return false;
        String minor = aMinor ? a : b;
        String other = aMinor ? b : a;
        return parentLargeRoomId(minor).equals(other);
    }

    private static boolean isMinorRoomNode(String id) {
        return id.contains(".minor.");
    }

    /**
     * Drops the text from the last ".minor." onward and adds ".large", so "hub.room.echo.minor.3"
     * gives "hub.room.echo.large"; an id without the marker comes back unchanged.
     */
    private static String parentLargeRoomId(String minorId) {
        int split = minorId.lastIndexOf(".minor.");
        if (split < 0) return minorId;
        return minorId.substring(0, split) + ".large";
    }

    private static boolean isCellOccupied(Map<String, GridPoint> grid, int gx, int gy) {
        return idAtCell(grid, gx, gy) != null;
    }

    /**
     * Scans every grid entry, so each lookup costs time in proportion to the grid size.
     */
    private static String idAtCell(Map<String, GridPoint> grid, int gx, int gy) {
        for (Map.Entry<String, GridPoint> entry : grid.entrySet()) {
            GridPoint point = entry.getValue();
            if (point.x == gx && point.y == gy) return entry.getKey();
        }
        return null;
    }

    /**
     * Checks a minor cell with no reserved cells.
     */
    private static boolean isMinorRoomCellClear(PassiveTreeBlueprint blueprint, Map<String, GridPoint> grid,
                                                int gx, int gy) {
        return isMinorRoomCellClear(blueprint, grid, gx, gy, Set.of());
    }

    private static boolean isMinorRoomCellClear(PassiveTreeBlueprint blueprint, Map<String, GridPoint> grid,
                                                int gx, int gy, Set<String> reservedCells) {
        if (isCellOccupied(grid, gx, gy)) return false;
        if (reservedCells.contains(cellKey(gx, gy))) return false;
        // Any travel node on the cell or at Manhattan distance 1 blocks it; diagonal neighbours do
        // not count.
        for (Map.Entry<String, GridPoint> entry : grid.entrySet()) {
            GridPoint point = entry.getValue();
            if (Math.abs(point.x - gx) + Math.abs(point.y - gy) > 1) continue;
            if (isBlueprintTravelNode(blueprint, entry.getKey())) return false;
        }
        return true;
    }

    /**
     * Builds the key for reserved cells; it must match the form reservedTraversalCells uses.
     */
    private static String cellKey(int gx, int gy) {
        return gx + "," + gy;
    }

    /**
     * Returns the first spec with the id; an unknown id counts as not large.
     */
    private static boolean isLargeBlueprintNode(PassiveTreeBlueprint blueprint, String id) {
        for (PassiveNodeSpec spec : blueprint.nodes) {
            if (spec.id.equals(id)) return spec.large;
        }
        return false;
    }

    /**
     * Repeatedly removes travel nodes that have exactly one link whose other end is also a travel
     * node, together with their links, until a pass removes nothing. A dead-end chain T1-T2-T3
     * hanging off a root loses T3 in the first pass and T2 in the second; T1 stays because its
     * only remaining neighbour is the root.
     */
    private static void pruneDeadTravelEnds(PassiveTreeBlueprint blueprint) {
        boolean changed;
        do {
            changed = false;
            Map<String, Integer> degrees = blueprintDegrees(blueprint);
            // Holds the last neighbour seen for each id; it is only meaningful for nodes of degree
            // 1, which are the only ones it is read for.
            Map<String, String> singleNeighbors = blueprintOnlyNeighbors(blueprint);
            Set<String> remove = new HashSet<>();
            for (PassiveNodeSpec node : blueprint.nodes) {
                String neighbor = singleNeighbors.get(node.id);
                // Nodes with no links at all have degree 0 and are left in place.
                if (isBlueprintTravelNode(node)
                        && degrees.getOrDefault(node.id, 0) == 1
                        && neighbor != null
                        && isBlueprintTravelNode(blueprint, neighbor)) {
                    remove.add(node.id);
                }
            }
            if (!remove.isEmpty()) {
                // Nodes and links are removed in the same pass, so the next pass recounts degrees
                // on the trimmed graph.
                blueprint.nodes.removeIf(node -> remove.contains(node.id));
                blueprint.links.removeIf(link -> remove.contains(link.fromId) || remove.contains(link.toId));
                changed = true;
            }
        } while (changed);
    }

    /**
     * Counts link ends per id; a repeated link is counted each time it appears.
     */
    private static Map<String, Integer> blueprintDegrees(PassiveTreeBlueprint blueprint) {
        Map<String, Integer> result = new HashMap<>();
        for (PassiveLinkSpec link : blueprint.links) {
            result.put(link.fromId, result.getOrDefault(link.fromId, 0) + 1);
            result.put(link.toId, result.getOrDefault(link.toId, 0) + 1);
        }
        return result;
    }

    private static Map<String, String> blueprintOnlyNeighbors(PassiveTreeBlueprint blueprint) {
        Map<String, String> result = new HashMap<>();
        for (PassiveLinkSpec link : blueprint.links) {
            result.put(link.fromId, link.toId);
            result.put(link.toId, link.fromId);
        }
        return result;
    }

    /**
     * Looks the id up in the blueprint; an unknown id is not a travel node.
     */
    private static boolean isBlueprintTravelNode(PassiveTreeBlueprint blueprint, String id) {
        for (PassiveNodeSpec spec : blueprint.nodes) {
            if (spec.id.equals(id)) return isBlueprintTravelNode(spec);
        }
        return false;
    }

    /**
     * A travel node is any non-large node whose id marks a travel step, a hall, a shared hub
     * column or hub bridge, or a connector path cell; connector room nodes are excluded.
     */
    private static boolean isBlueprintTravelNode(PassiveNodeSpec node) {
        return !node.large && (node.id.contains(".travel.") || node.id.contains(".hall.")
                || node.id.startsWith("hub.shared.") || node.id.startsWith("hub.SQUARE.")
                || node.id.startsWith("hub.CIRCLE.") || node.id.startsWith("hub.TRIANGLE.")
                || (node.id.startsWith("connector.") && !node.id.contains(".room.")));
    }

    /**
     * Cells are 260 world units apart with the hub cell at world x 600, so gx = -10 maps to -2000.
     */
    private static int gridWorldX(int gx) {
        return passiveHubX() + gx * 260;
    }

    /**
     * With the hub at world y 180, gy = 5 maps to 1480.
     */
    private static int gridWorldY(int gy) {
        return passiveHubY() + gy * 260;
    }

    /**
     * The same centers as regionCenterX and regionCenterY; the lane angles are measured from
     * these.
     */
    private static int treeCenterX(ShapeChoice shape) {
        if (shape == ShapeChoice.SQUARE) return -2300;
        if (shape == ShapeChoice.CIRCLE) return 3500;
        return 600;
    }

    private static int treeCenterY(ShapeChoice shape) {
        if (shape == ShapeChoice.TRIANGLE) return -1700;
        return 1450;
    }

    private static int passiveHubX() {
        return 600;
    }

    private static int passiveHubY() {
        return 180;
    }

    /**
     * Builds the formatted base text for the given stat count and adds a stat-specific sentence;
     * any stat other than RED, GREEN and BLUE gets the yellow sentence.
     */
    private static String travelDescription(PrimaryStat stat, int stats) {
        String base = Text.f("passive.travel.base", stats, stat.label);
        if (stat == PrimaryStat.RED) return base + " " + Text.t("passive.travel.red");
        if (stat == PrimaryStat.GREEN) return base + " " + Text.t("passive.travel.green");
        if (stat == PrimaryStat.BLUE) return base + " " + Text.t("passive.travel.blue");
        return base + " " + Text.t("passive.travel.yellow");
    }

    /**
     * Returns six lanes per shape, four inner and two outer, each with two room clusters; the
     * order matters because addShapeGridRegion assigns lane i the clusters in slots 2i and 2i+1.
     */
    static PassiveLaneSpec[] passiveLaneSpecs(ShapeChoice shape) {
        // The angle, in radians, points from the shape's tree center toward the hub at (600, 180);
        // for the triangle at (600, -1700) it is atan2(1880, 0), a quarter turn, and for the
        // square it is atan2(-1270, 2900), about -0.41.
        double angle = Math.atan2(passiveHubY() - treeCenterY(shape), passiveHubX() - treeCenterX(shape));
        if (shape == ShapeChoice.SQUARE) {
            return new PassiveLaneSpec[]{
                    lane("impact", angle, -420, false,
                            stats(PrimaryStat.RED, PrimaryStat.GREEN, PrimaryStat.RED),
                            cluster("sunder", 1, -1, PrimaryStat.RED,
                                    "Sunder", "Crushing Bastion",
                                    "Gives a 5% chance on hit to Sunder for 3 seconds. Sundered enemies take 14% more damage.",
                                    "Gives a 10% chance on hit to Sunder for 3 seconds. Sundered enemies take 14% more damage. Critical hits deal 10% increased damage."),
                            cluster("force", 2, 1, PrimaryStat.RED,
                                    "Rupture", "Brutal Rupture",
                                    "Critical hits deal 6% increased damage.",
                                    "Critical hits deal 18% increased damage. Gives a 6% chance on hit to Sunder for 3 seconds.")),
                    lane("ward", angle, -140, false,
                            stats(PrimaryStat.GREEN, PrimaryStat.RED, PrimaryStat.GREEN),
                            cluster("aegis", 1, 1, PrimaryStat.GREEN,
                                    "Aegis", "Unbroken Frame",
                                    "Gives a 4% chance when hit to negate all damage from that hit.",
                                    "Gives an 8% chance when hit to negate all damage from that hit. Increases Shield capacity by 10%."),
                            cluster("vitality", 2, -1, PrimaryStat.GREEN,
                                    "Shield Engine", "Recovery Engine",
                                    "Increases Shield capacity by 5%.",
                                    "Increases Shield capacity by 15%. Shape regeneration ticks restore 8% more Shape.")),
                    lane("tempo", angle, 140, false,
                            stats(PrimaryStat.BLUE, PrimaryStat.GREEN, PrimaryStat.BLUE),
                            cluster("duration", 1, -1, PrimaryStat.BLUE,
                                    "Sustained Pattern", "Long Geometry",
                                    "Duration-based effects last 4% longer. Projectiles last 4% longer.",
                                    "Duration-based effects last 12% longer. Projectiles last 12% longer."),
                            cluster("absorb", 2, 1, PrimaryStat.BLUE,
                                    "Expanding Field", "Stored Radius",
                                    "Increases area effect size by 4%.",
                                    "Increases area effect size by 12%. Area effects last 8% longer.")),
                    lane("masonry", angle, 420, false,
                            stats(PrimaryStat.YELLOW, PrimaryStat.GREEN, PrimaryStat.YELLOW),
                            cluster("stagger", 1, 1, PrimaryStat.YELLOW,
                                    "Stagger", "Heavy Rhythm",
                                    "Gives a 5% chance on hit to Slow by 60% for 2.5 seconds.",
                                    "Gives a 12% chance on hit to Slow by 60% for 2.5 seconds. Duration-based effects last 8% longer."),
                            cluster("knockbackLoot", 2, -1, PrimaryStat.YELLOW,
                                    "Impact Leech", "Rewarded Impact",
                                    "Shape leech effects are 5% stronger.",
                                    "Shape leech effects are 15% stronger. Shape leech effects happen 10% faster.")),
                    lane("bulk", angle, -260, true,
                            stats(PrimaryStat.GREEN, PrimaryStat.BLUE, PrimaryStat.GREEN),
                            cluster("fortify", 1, -1, PrimaryStat.GREEN,
                                    "Bulwark", "Load Bearing Frame",
                                    "Increases Shield capacity by 5%.",
                                    "Increases Shield capacity by 15%."),
                            cluster("stoneRegen", 2, 1, PrimaryStat.GREEN,
                                    "Stone Renewal", "Stoneheart Renewal",
                                    "Shape regeneration ticks restore 4% more Shape.",
                                    "Shape regeneration ticks restore 12% more Shape. Gives Shape regeneration ticks a 5% chance to crit for 4x Shape healing.")),
                    lane("precision", angle, 260, true,
                            stats(PrimaryStat.RED, PrimaryStat.YELLOW, PrimaryStat.BLUE),
                            cluster("impactCrit", 1, 1, PrimaryStat.YELLOW,
                                    "Impact Criticality", "Crushing Criticality",
                                    "Increases critical chance by 3%.",
                                    "Increases critical chance by 8%. Critical hits deal 12% increased damage."),
                            cluster("groundedFlow", 2, -1, PrimaryStat.BLUE,
                                    "Grounded Flow", "Rooted Flow",
                                    "Increases Color regeneration by 0.48 per second.",
                                    "Increases Color regeneration by 1.6 per second. Restores Shape equal to 2% of Color spent by active skills."))
            };
        }
        if (shape == ShapeChoice.CIRCLE) {
            return new PassiveLaneSpec[]{
                    lane("tide", angle, -420, false,
                            stats(PrimaryStat.BLUE, PrimaryStat.RED, PrimaryStat.BLUE),
                            cluster("slow", 1, -1, PrimaryStat.RED,
                                    "Slow", "Tidal Bloom",
                                    "Gives a 5% chance on hit to Slow by 60% for 2.5 seconds.",
                                    "Gives a 10% chance on hit to Slow by 60% for 2.5 seconds. Damage-over-time effects deal 8% increased damage."),
                            cluster("dotForce", 2, 1, PrimaryStat.RED,
                                    "Viral Potency", "Deep Viral",
                                    "Damage-over-time effects deal 4% increased damage.",
                                    "Damage-over-time effects deal 15% increased damage. Viral spreads 12% farther.")),
                    lane("renewal", angle, -140, false,
                            stats(PrimaryStat.GREEN, PrimaryStat.BLUE, PrimaryStat.GREEN),
                            cluster("healingField", 1, 1, PrimaryStat.GREEN,
                                    "Field Renewal", "Moonlit Recovery",
                                    "Healing effects from skills restore 3% more Shape.",
                                    "Healing effects from skills restore 12% more Shape. Gives Shape regeneration ticks a 5% chance to crit for 4x Shape healing."),
                            cluster("areaDuration", 2, -1, PrimaryStat.GREEN,
                                    "Field Depth", "Deep Reservoir",
                                    "Area effects last 4% longer. Increases area effect size by 4%.",
                                    "Area effects last 12% longer. Increases area effect size by 12%.")),
                    lane("current", angle, 140, false,
                            stats(PrimaryStat.BLUE, PrimaryStat.YELLOW, PrimaryStat.BLUE),
                            cluster("extraPulse", 1, -1, PrimaryStat.BLUE,
                                    "Extra Pulse", "Pearl Bloom",
                                    "Increases area effect size by 4%.",
                                    "Increases area effect size by 12%. Area effects last 8% longer."),
                            cluster("fieldFlow", 2, 1, PrimaryStat.BLUE,
                                    "Field Flow", "Flow State",
                                    "Increases Color regeneration by 0.48 per second.",
                                    "Increases Color regeneration by 1.6 per second. Restores Shape equal to 2% of Color spent by active skills.")),
                    lane("orbit", angle, 420, false,
                            stats(PrimaryStat.YELLOW, PrimaryStat.BLUE, PrimaryStat.YELLOW),
                            cluster("afflictedFind", 1, 1, PrimaryStat.YELLOW,
                                    "Contagion Orbit", "Fortune Orbit",
                                    "Viral contagion spreads 4% more often.",
                                    "Viral contagion spreads 12% more often. Viral spreads 12% farther."),
                            cluster("slowCrit", 2, -1, PrimaryStat.YELLOW,
                                    "Slowed Criticality", "Spiral Criticality",
                                    "Increases critical chance by 3%.",
                                    "Increases critical chance by 8%. Critical hits deal 12% increased damage.")),
                    lane("undertow", angle, -260, true,
                            stats(PrimaryStat.RED, PrimaryStat.GREEN, PrimaryStat.BLUE),
                            cluster("mark", 1, 1, PrimaryStat.RED,
                                    "Mark", "Moon Mark",
                                    "Gives a 5% chance on hit to Mark for 2.5 seconds. Hitting Marked enemies can fork projectiles and spread debuffs.",
                                    "Gives a 10% chance on hit to Mark for 2.5 seconds. Marked hits spread debuffs more reliably. Damage-over-time effects deal 8% increased damage."),
                            cluster("healingTempo", 2, -1, PrimaryStat.BLUE,
                                    "Leeching Current", "Spiral Current",
                                    "Restores Shape equal to 1% of Color spent by active skills.",
                                    "Restores Shape equal to 4% of Color spent by active skills. Shape leech effects happen 10% faster.")),
                    lane("abundance", angle, 260, true,
                            stats(PrimaryStat.YELLOW, PrimaryStat.GREEN, PrimaryStat.RED),
                            cluster("dotSpoils", 1, -1, PrimaryStat.YELLOW,
                                    "Bloom Vector", "Full Bloom",
                                    "Viral spreads 6% farther.",
                                    "Viral spreads 18% farther. Damage-over-time effects deal 8% increased damage."),
                            cluster("fieldShell", 2, 1, PrimaryStat.GREEN,
                                    "Field Shell", "Soft Deflection",
                                    "Increases Shield capacity by 5%.",
                                    "Increases Shield capacity by 15%. Gives a 5% chance when hit to negate all damage from that hit."))
            };
        }
        return new PassiveLaneSpec[]{
                lane("apex", angle, -420, false,
                        stats(PrimaryStat.RED, PrimaryStat.YELLOW, PrimaryStat.RED),
                        cluster("mark", 1, -1, PrimaryStat.RED,
                                "Mark", "Splinter Apex",
                                "Gives a 5% chance on hit to Mark for 2.5 seconds. Hitting Marked enemies can fork projectiles and spread debuffs.",
                                "Gives a 10% chance on hit to Mark for 2.5 seconds. Marked criticals fork more aggressively. Critical hits deal 10% increased damage."),
                        cluster("force", 2, 1, PrimaryStat.RED,
                                "Needle Edge", "Needle Storm",
                                "Critical hits deal 6% increased damage.",
                                "Critical hits deal 18% increased damage. Projectiles last 8% longer.")),
                lane("evade", angle, -140, false,
                        stats(PrimaryStat.GREEN, PrimaryStat.YELLOW, PrimaryStat.GREEN),
                        cluster("phase", 1, 1, PrimaryStat.GREEN,
                                "Phase Angle", "Evasive Angles",
                                "Gives a 4% chance when hit to negate all damage from that hit.",
                                "Gives an 8% chance when hit to negate all damage from that hit. Increases movement speed by 6%."),
                        cluster("barbedVitality", 2, -1, PrimaryStat.GREEN,
                                "Razor Leech", "Barbed Leech",
                                "1% of damage dealt leeches as Shape.",
                                "3% of damage dealt leeches as Shape. Shape leech effects happen 12% faster.")),
                lane("prism", angle, 140, false,
                        stats(PrimaryStat.BLUE, PrimaryStat.RED, PrimaryStat.BLUE),
                        cluster("chain", 1, -1, PrimaryStat.BLUE,
                                "Chain", "Clear Prism",
                                "Projectiles have a 3% chance to fork once.",
                                "Projectiles have a 10% chance to fork once."),
                        cluster("missTempo", 2, 1, PrimaryStat.BLUE,
                                "Ricochet Line", "Cool Apex",
                                "Projectiles last 5% longer.",
                                "Projectiles last 16% longer. Projectiles have a 6% chance to fork once.")),
                lane("star", angle, 420, false,
                        stats(PrimaryStat.YELLOW, PrimaryStat.RED, PrimaryStat.YELLOW),
                        cluster("chainFind", 1, 1, PrimaryStat.YELLOW,
                                "Chain Reaction", "Star Point",
                                "Projectiles have a 3% chance to fork once.",
                                "Projectiles have a 10% chance to fork once. Critical hits deal 8% increased damage."),
                        cluster("forkCrit", 2, -1, PrimaryStat.YELLOW,
                                "Fork Criticality", "Critical Fork",
                                "Increases critical chance by 3%.",
                                "Increases critical chance by 8%. Critical hits deal 12% increased damage.")),
                lane("splinter", angle, -260, true,
                        stats(PrimaryStat.RED, PrimaryStat.BLUE, PrimaryStat.YELLOW),
                        cluster("sunder", 1, -1, PrimaryStat.RED,
                                "Sunder", "Serrated Split",
                                "Gives a 5% chance on hit to Sunder for 3 seconds. Sundered enemies take 14% more damage.",
                                "Gives a 10% chance on hit to Sunder for 3 seconds. Sundered enemies take 14% more damage. Projectiles last 8% longer."),
                        cluster("forkSpoils", 2, 1, PrimaryStat.YELLOW,
                                "Splinter Loop", "Forked Split",
                                "Projectiles have a 3% chance to fork once.",
                                "Projectiles have a 10% chance to fork once. Projectiles last 8% longer.")),
                lane("focus", angle, 260, true,
                        stats(PrimaryStat.BLUE, PrimaryStat.GREEN, PrimaryStat.RED),
                        cluster("rangeFlow", 1, 1, PrimaryStat.BLUE,
                                "Needle Flow", "Needle Flow",
                                "Projectiles last 5% longer.",
                                "Projectiles last 16% longer. Increases Color regeneration by 1.0 per second."),
                        cluster("markRenewal", 2, -1, PrimaryStat.GREEN,
                                "Marked Renewal", "Sharp Renewal",
                                "Restores Shape equal to 1% of Color spent by active skills.",
                                "Restores Shape equal to 4% of Color spent by active skills. Leech ticks have 8% chance to crit."))
        };
    }

    /**
     * Packs a lane with its angle, signed radius, outer flag, three segment stats and exactly two
     * clusters.
     */
    private static PassiveLaneSpec lane(String id, double angle, int radius, boolean outer,
                                        PrimaryStat[] segmentStats,
                                        PassiveClusterSpec group1, PassiveClusterSpec group2) {
        return new PassiveLaneSpec(id, angle, radius, outer, segmentStats,
                new PassiveClusterSpec[]{group1, group2});
    }

    /**
     * Returns the three segment stats in the order given.
     */
    private static PrimaryStat[] stats(PrimaryStat first, PrimaryStat second, PrimaryStat third) {
        return new PrimaryStat[]{first, second, third};
    }

    /**
     * Builds a cluster spec whose four texts are looked up under passive.cluster.<id>.minorName,
     * largeName, minorEffect and largeEffect, with the given literal passed alongside each key.
     */
    private static PassiveClusterSpec cluster(String id, int order, int sideSign, PrimaryStat stat,
                                              String minorName, String largeName,
                                              String minorEffect, String largeEffect) {
        String key = "passive.cluster." + id + ".";
        return new PassiveClusterSpec(id, order, sideSign, stat,
                Text.t(key + "minorName", minorName), Text.t(key + "largeName", largeName),
                Text.t(key + "minorEffect", minorEffect), Text.t(key + "largeEffect", largeEffect));
    }

    /**
     * Reads the four texts from passive.<id>.* and passes them as the literals for cluster's
     * passive.cluster.<id>.* keys; order and side sign are fixed at 1.
     */
    private static PassiveClusterSpec supplementalCluster(String id, PrimaryStat stat) {
        return cluster(id, 1, 1, stat, Text.t("passive." + id + ".minorName"),
                Text.t("passive." + id + ".largeName"), Text.t("passive." + id + ".minorEffect"),
                Text.t("passive." + id + ".largeEffect"));
    }

    /**
     * The root's stat comes from the shape template.
     */
    private static PrimaryStat rootStat(ShapeChoice shape) {
        return ShapeTemplates.get(shape).rootStat;
    }

    private static String shapeRootName(ShapeChoice shape) {
        return Text.t(ShapeTemplates.get(shape).passiveRootNameKey);
    }

    private static String shapeRootDescription(ShapeChoice shape) {
        return Text.t(ShapeTemplates.get(shape).passiveRootDescriptionKey);
    }

    /**
     * Every shape uses the same root effect text.
     */
    private static String shapeRootEffect(ShapeChoice shape) {
        return Text.t("passive.root.effect");
    }

    /**
     * Describes one board module before it becomes nodes: namespace and id form the module id,
     * shapeId names the socket layout and is reused as the region id, and x and y are the major
     * node's world position.
     */
    private static final class BoardModuleSpec {
        final String namespace;
        final String id;
        final String shapeId;
        final int x;
        final int y;
        final PrimaryStat stat;
        final String socketName;
        final String majorName;
        final String socketEffect;
        final String majorEffect;

        BoardModuleSpec(String namespace, String id, String shapeId, int x, int y,
                        PrimaryStat stat, String socketName, String majorName,
                        String socketEffect, String majorEffect) {
            this.namespace = namespace;
            this.id = id;
            this.shapeId = shapeId;
            this.x = x;
            this.y = y;
            this.stat = stat;
            this.socketName = socketName;
            this.majorName = majorName;
            this.socketEffect = socketEffect;
            this.majorEffect = majorEffect;
        }

        /**
         * Returns a copy with the path appended to the namespace, so "board" plus
         * "square.triangle" gives "board.square.triangle".
         */
        BoardModuleSpec withPath(String path) {
            return new BoardModuleSpec(namespace + "." + path, id, shapeId, x, y, stat,
                    socketName, majorName, socketEffect, majorEffect);
        }

        /**
         * The module id that every node of the module carries, for example board.global.chain.
         */
        String moduleId() {
            return namespace + "." + id;
        }

        /**
         * The major node's id, which the port routes refer to.
         */
        String majorId() {
            return moduleId() + ".major";
        }

        /**
         * The id of the numbered socket, counting from 1.
         */
        String socketId(int socket) {
            return moduleId() + ".socket." + socket;
        }
    }
}
