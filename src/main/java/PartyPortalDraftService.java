/*
 * Keeps one party-wide portal draft: prepare or proposeNode picks a base portal for a
 * recursion-board node, selectRoute rebuilds it around an offered route's depth and modifiers, and
 * apply layers player modifier contributions on top after a risk/reward check. Every accepted
 * change bumps revision, which feeds the View objects, readinessToken and the HUD_STATE entity
 * that multiplayerSnapshot builds. The static view(List) reads such an entity back into a View by
 * decoding the comma-separated and base-36 text that encode and encodeRoutes write. opened and
 * clear both drop the draft; only clear also forgets the depth it was prepared from.
 */
import dev.branolio.simulation.DynamicWorldSnapshot;
import dev.branolio.simulation.EntityId;
import dev.branolio.simulation.PartyNexusProgression;

import java.awt.Color;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/** Holds the party's shared portal draft, its selected route and the modifiers players have added. */
final class PartyPortalDraftService {
    record View(
            long revision,
            int recursionNodeId,
            MapItemStack portal,
            int builtInModifierTotal,
            Color color,
            List<PartyNexusProgression.RouteOption> routes,
            String selectedRouteId) {
        /**
         * Null routes become an empty list and a null selection becomes the empty string, so
         * consumers never null-check them; List.copyOf also rejects null elements.
         */
        View {
            routes = routes == null ? List.of() : List.copyOf(routes);
            selectedRouteId = selectedRouteId == null ? "" : selectedRouteId;
        }

        /**
         * Counts modifiers beyond those the base portal and route brought; e.g. totalMods 7 with a
         * built-in total of 4 gives 3, and a total below the built-in count clamps to 0.
         */
        int contributedModifierTotal() {
            return Math.max(0, portal.totalMods() - builtInModifierTotal);
        }
    }

    /**
     * failure is empty on acceptance and holds the player-facing reason on rejection.
     */
    record ApplyResult(boolean changed, String failure) {
        static ApplyResult accepted() { return new ApplyResult(true, ""); }
        static ApplyResult rejected(String failure) { return new ApplyResult(false, failure); }
    }

    /**
     * Fixed id shared by the snapshot entity and the readinessToken base, so the HUD entity keeps
     * one identity across revisions.
     */
    private static final long ENTITY_ID = 0x2296D725888000L;
    private MapItemStack portal;
    /**
     * Portal before route and contributions; rebuildPortal starts each rebuild from it.
     */
    private MapItemStack basePortal;
    /**
     * Summed tier per modifier type added through apply; rebuildPortal reapplies these after the
     * route modifiers.
     */
    private final Map<MapItemType, Integer> contributions = new EnumMap<>(MapItemType.class);
    private List<PartyNexusProgression.RouteOption> routes = List.of();
    private String selectedRouteId = "";
    private int recursionNodeId = -1;
    /**
     * -1 until prepare succeeds; prepare refuses a second draft for the same depth until clear
     * resets it.
     */
    private int preparedFromDepth = -1;
    /**
     * Modifier total the portal had before any player contribution; contributedModifierTotal
     * subtracts it.
     */
    private int builtInModifierTotal;
    /**
     * Bumped on every accepted change, including opened and clear, so readers can detect a new
     * draft state.
     */
    private long revision;

    boolean active() { return portal != null; }

    boolean prepare(PortalSubsystem portalSubsystem, int depth) {
        return prepare(portalSubsystem, depth, List.of());
    }

    /**
     * Drafts the portal for the unlocked trunk node one depth below depth, e.g. depth 3 targets
     * the trunk node at depth 4. It returns false without changing anything when already prepared
     * for this depth, the node is missing or locked, that node is already drafted, or the replay
     * service yields no valid candidate index.
     */
    boolean prepare(PortalSubsystem portalSubsystem, int depth, List<PartyNexusProgression.RouteOption> offeredRoutes) {
        if (portalSubsystem == null || preparedFromDepth == depth) return false;
        RecursionBoard.Node node = portalSubsystem.board.trunkNodeAtDepth(depth + 1);
        if (node == null || !portalSubsystem.board.unlocked(node)) return false;
        if (portal != null && recursionNodeId == node.id) return false;
        List<MapItemStack> candidates = new ArrayList<>();
        int prepared = PortalReplayService.selectOrPrepare(
                node, candidates, portalSubsystem.board::applyAttemptState);
        if (prepared < 0 || prepared >= candidates.size()) return false;
        // count is forced to 1 so the draft holds a single portal.
        basePortal = candidates.get(prepared).singleCopy();
        basePortal.count = 1;
        routes = offeredRoutes == null ? List.of() : List.copyOf(offeredRoutes);
        // The first offered route is selected by default; with no routes the draft keeps the base
        // portal's own depth.
        selectedRouteId = routes.isEmpty() ? "" : routes.getFirst().optionId();
        // Contributions are cleared before rebuilding so a new draft starts with no player
        // modifiers.
        contributions.clear();
        rebuildPortal();
        recursionNodeId = node.id;
        preparedFromDepth = depth;
        revision++;
        return true;
    }

    /**
     * Lets a party pick any unlocked node instead of the trunk, but only while nobody has
     * contributed a modifier. For a cleared node a rare portal at that node's depth tier is put
     * into the candidate list before the replay service chooses. Routes are dropped and
     * preparedFromDepth is left as it was.
     */
    boolean proposeNode(RecursionBoard board, RecursionBoard.Node node) {
        if (node == null || !board.unlocked(node) || !contributions.isEmpty()) return false;
        List<MapItemStack> candidates = new ArrayList<>();
        if (node.cleared) {
            MapItemStack parity = new MapItemStack(MapItemType.PORTAL, Rarity.RARE, 1);
            parity.portalTier = PortalService.tierForDepth(node.depth);
            candidates.add(parity);
        }
        int profileIndex = PortalReplayService.selectOrPrepare(
                node, candidates, board::applyAttemptState);
        if (profileIndex < 0) return false;
        portal = candidates.get(profileIndex).singleCopy();
        basePortal = portal.singleCopy();
        recursionNodeId = node.id;
        routes = List.of();
        selectedRouteId = "";
        // Everything on the chosen candidate counts as built-in, since no route or contribution
        // applies here.
        builtInModifierTotal = portal.totalMods();
        revision++;
        return true;
    }

    boolean preparedForDepth(int depth) { return preparedFromDepth == depth; }

    /**
     * Rejects null, unknown or already-selected ids. After rebuilding around the new route the
     * draft must still pass the risk/reward check at the prepared depth (at least 1); if not, the
     * previous route, portal and built-in total are restored and revision stays unchanged.
     */
    boolean selectRoute(String optionId) {
        if (portal == null || optionId == null || optionId.equals(selectedRouteId)
                || routes.stream().noneMatch(option -> option.optionId().equals(optionId))) {
            return false;
        }
        String previousRoute = selectedRouteId;
        MapItemStack previousPortal = portal;
        int previousBuiltIn = builtInModifierTotal;
        selectedRouteId = optionId;
        rebuildPortal();
        if (!PortalService.isRiskRewardAllowed(portal, Math.max(1, preparedFromDepth))) {
            selectedRouteId = previousRoute;
            portal = previousPortal;
            builtInModifierTotal = previousBuiltIn;
            return false;
        }
        revision++;
        return true;
    }

    /**
     * Checks run in order: draft present, a modifier type with positive tier, tessera and biome
     * depth rules, then risk/reward on a trial copy. The draft is replaced only when every check
     * passes, so a rejection leaves portal and contributions untouched.
     */
    ApplyResult apply(MapItemType type, int tier, int currentDepth) {
        if (portal == null) return ApplyResult.rejected("The party portal is no longer available");
        if (!PortalService.isModifier(type) || tier <= 0) {
            return ApplyResult.rejected("No usable portal modifier was selected");
        }
        if (type == MapItemType.TESSERA_MOD
                && !PortalService.canApplyTesseraModifier(portal, currentDepth)) {
            return ApplyResult.rejected(Text.f(
                    "map.modFail.tesseraDepth", 5));
        }
        if (PortalService.isBiomeModifier(type)
                && !PortalService.canApplyBiomeModifier(portal, currentDepth)) {
            return ApplyResult.rejected(Text.t("map.modFail.biomeBoss"));
        }
        MapItemStack candidate = portal.singleCopy();
        PortalService.applyModifierPower(candidate, type, tier);
        if (!PortalService.isRiskRewardAllowed(candidate, currentDepth)) {
            return ApplyResult.rejected(Text.f("map.modFail.riskReward",
                    PortalService.risk(candidate, currentDepth),
                    PortalService.reward(candidate, currentDepth)));
        }
        portal = candidate;
        // Repeated applications of one type add up, e.g. tier 2 then tier 3 stores 5, which
        // rebuildPortal later reapplies as a single power.
        contributions.merge(type, tier, Integer::sum);
        revision++;
        return ApplyResult.accepted();
    }

    View view(Color color) {
        return portal == null ? null : new View(
                revision, recursionNodeId, portal.singleCopy(), builtInModifierTotal,
                color, routes, selectedRouteId);
    }

    /**
     * Returns the portal without ending the draft; opened is what clears it afterward.
     */
    MapItemStack takeForOpening() { return portal == null ? null : portal.singleCopy(); }
    /**
     * Requires the draft to belong to node. Without a route the replay service decides; with one,
     * the portal must be a PORTAL whose base depth equals both the route target and the node
     * depth, whose normalized tier matches that depth's tier, and a cleared node cannot be opened
     * with a free attempt.
     */
    boolean eligibleForOpening(RecursionBoard.Node node) {
        if (portal == null || node == null || node.id != recursionNodeId) return false;
        PartyNexusProgression.RouteOption route = selectedRoute();
        if (route == null) return PortalReplayService.eligibleForOpen(node, portal);
        return portal.type == MapItemType.PORTAL
                && node.depth == route.targetDepth() && route.targetDepth() == portal.baseDepth
                && PortalService.normalizedTier(portal, route.targetDepth())
                        == PortalService.tierForDepth(route.targetDepth())
                && (!node.cleared || !portal.freeNodeAttempt);
    }

    int recursionNodeId() { return recursionNodeId; }
    String selectedRouteId() { return selectedRouteId; }
    /**
     * Shifts bind tighter than XOR, so this is ENTITY_ID ^ (revision << 17) ^ (recursionNodeId <<
     * 1); it changes with each revision or node, and Long.MIN_VALUE marks no draft.
     */
    long readinessToken() {
        return portal == null ? Long.MIN_VALUE
                : ENTITY_ID ^ revision << 17 ^ ((long) recursionNodeId << 1);
    }

    /**
     * Unlike clear, keeps preparedFromDepth, so prepare for the same depth still returns false
     * after the portal opens.
     */
    void opened() { portal = null; basePortal = null; routes = List.of(); selectedRouteId = ""; contributions.clear(); recursionNodeId = -1; builtInModifierTotal = 0; revision++; }
    void clear() { portal = null; basePortal = null; routes = List.of(); selectedRouteId = ""; contributions.clear(); recursionNodeId = -1; preparedFromDepth = -1; builtInModifierTotal = 0; revision++; }

    /**
     * Packs the draft into a HUD_STATE entity: modifier counts via encode, the selected route id
     * or "none", offered routes via encodeRoutes or "none", and depth, risk and built-in total as
     * numbers. color must be non-null because its RGB is read.
     */
    DynamicWorldSnapshot.EntityState multiplayerSnapshot(Color color) {
        if (portal == null) return null;
        // Destination falls back to "Next Portal" and is cut to 96 characters by safe.
        String name = safe(portal.destinationName, "Next Portal");
        String details = encode(portal);
        String active = selectedRouteId.isBlank() ? "none" : selectedRouteId;
        String offered = routes.isEmpty() ? "none" : encodeRoutes(routes);
        return new DynamicWorldSnapshot.EntityState(new EntityId(ENTITY_ID),
                DynamicWorldSnapshot.Kind.HUD_STATE, "PARTY_PORTAL_DRAFT", 0, revision, 0, 0, 0, 0, 0, 0, 0, 1,
                new DynamicWorldSnapshot.EntityPresentation(name, Integer.toString(recursionNodeId),
                        "PORTAL_DRAFT", details, active, offered, color.getRGB(),
                        color.getRGB(), Math.max(1, portal.baseDepth),
                        Math.max(0, PortalService.risk(portal, Math.max(1, portal.baseDepth - 1))),
                        1, 1, Math.max(0, builtInModifierTotal), -1, -1, 1));
    }

    /**
     * Reads the first PARTY_PORTAL_DRAFT HUD entity back into a View, taking revision from x() and
     * the node id from componentId(). Route text "none" or "rift" means no routes, and selection
     * "none" or "party" means no selection. Parse failures raising IllegalArgumentException or a
     * subclass such as NumberFormatException yield null instead of trying later entities.
     */
    static View view(List<DynamicWorldSnapshot.EntityState> entities) {
        if (entities == null) return null;
        for (DynamicWorldSnapshot.EntityState entity : entities) {
            if (entity.kind() != DynamicWorldSnapshot.Kind.HUD_STATE
                    || !"PARTY_PORTAL_DRAFT".equals(entity.typeId())) continue;
            try {
                var presentation = entity.presentation();
                MapItemStack decoded = decode(presentation.material(), presentation.width(), presentation.actionId());
                java.util.List<PartyNexusProgression.RouteOption> offeredRoutes =
                        "none".equals(presentation.particleFactory()) || "rift".equals(presentation.particleFactory())
                                ? List.of()
                                : decodeRoutes(presentation.particleFactory());
                String selected = "none".equals(presentation.visualRole())
                        || "party".equals(presentation.visualRole())
                        ? "" : presentation.visualRole();
                return new View(Math.max(0L, Math.round(entity.x())),
                        Integer.parseInt(presentation.componentId()), decoded,
                        Math.max(0, presentation.delay()), new Color(presentation.primaryArgb(), true),
                        offeredRoutes, selected);
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Order matters: start from basePortal, retarget depth, tier and name to the selected route,
     * add that route's objective modifiers, record the built-in total, then reapply contributions
     * so they stay out of that total. With no basePortal the draft is emptied.
     */
    private void rebuildPortal() {
        if (basePortal == null) { portal = null; builtInModifierTotal = 0; return; }
        portal = basePortal.singleCopy();
        PartyNexusProgression.RouteOption selected = selectedRoute();
        if (selected != null) {
            portal.baseDepth = selected.targetDepth();
            portal.portalTier = PortalService.tierForDepth(portal.baseDepth);
            portal.destinationName = selected.label();
            for (PartyNexusPortalProfiles.Modifier modifier
                    : PartyNexusPortalProfiles.modifiers(selected.objectiveId())) {
                PortalService.applyModifierPower(
                        portal, modifier.type(), modifier.power());
            }
        }
        builtInModifierTotal = portal.totalMods();
        contributions.forEach((type, tier) ->
                PortalService.applyModifierPower(portal, type, tier));
    }

    private PartyNexusProgression.RouteOption selectedRoute() {
        return routes.stream()
                .filter(option -> option.optionId().equals(selectedRouteId))
                .findFirst().orElse(null);
    }

    /**
     * Each route becomes five base-36 numbers joined by dots, routes joined by commas; the
     * objective is its index in objectiveDefinitions, with 9 reserved for PRISM_ASCENT. E.g.
     * PRISM_ASCENT at depth 12, danger 3, reward 4, progress 10 encodes as "9.c.3.4.a". An
     * objective id missing from the definitions makes orElseThrow throw NoSuchElementException.
     */
    private static String encodeRoutes(List<PartyNexusProgression.RouteOption> routes) {
        List<PartyNexusProgression.ObjectiveDefinition> definitions =
                PartyNexusProgression.objectiveDefinitions();
        return routes.stream().map(route -> {
            int objective = "PRISM_ASCENT".equals(route.objectiveId())
                    ? 9
                    : IntStream.range(0, definitions.size())
                            .filter(index -> definitions.get(index).id().equals(route.objectiveId()))
                            .findFirst().orElseThrow();
            return Integer.toString(objective, 36) + '.'
                    + Integer.toString(route.targetDepth(), 36) + '.'
                    + Integer.toString(route.dangerRating(), 36) + '.'
                    + Integer.toString(route.rewardRating(), 36) + '.'
                    + Integer.toString(route.progress(), 36);
        }).collect(Collectors.joining(","));
    }

    /**
     * Reverses encodeRoutes; an entry without exactly five dot-separated parts throws. Option ids
     * are rebuilt as the objective id, or "ASCENT" for index 9, plus "_" and the depth, and the
     * last argument is the next multiple of 3 above progress, e.g. progress 9, 10 or 11 all give
     * 12.
     */
    private static List<PartyNexusProgression.RouteOption> decodeRoutes(String encoded) {
        if (encoded == null || encoded.isBlank()) return List.of();
        List<PartyNexusProgression.RouteOption> routes = new ArrayList<>();
        for (String entry : encoded.split(",")) {
            String[] parts = entry.split("\\.", -1);
            if (parts.length != 5) throw new IllegalArgumentException("invalid party Nexus route");
            int objectiveIndex = Integer.parseInt(parts[0], 36);
            String objectiveId = objectiveIndex == 9
                    ? "PRISM_ASCENT"
                    : PartyNexusProgression.objectiveDefinitions().get(objectiveIndex).id();
            PartyNexusProgression.ObjectiveDefinition definition = PartyNexusProgression.definition(objectiveId);
            // Without a definition the route gets fixed Prism Ascent label and description text.
            String label = definition == null ? "Prism Ascent" : definition.label();
            String description = definition == null
                    ? "Continue the shared path toward the Prism Warden."
                    : definition.description();
            int depth = Integer.parseInt(parts[1], 36);
            routes.add(new PartyNexusProgression.RouteOption(
                    (objectiveIndex == 9 ? "ASCENT" : objectiveId) + "_" + depth, objectiveId, label,
                    description, depth, Integer.parseInt(parts[2], 36),
                    Integer.parseInt(parts[3], 36), Integer.parseInt(parts[4], 36),
                    (Integer.parseInt(parts[4], 36) / 3 + 1) * 3));
        }
        return List.copyOf(routes);
    }

    /**
     * Eleven comma-separated fields: ten modifier counts in a fixed order, then the biome name or
     * "-" for none; decode reads the same order.
     */
    private static String encode(MapItemStack portal) {
        return String.join(",", Integer.toString(portal.eliteMods), Integer.toString(portal.packMods),
                Integer.toString(portal.rarityMods), Integer.toString(portal.hazardMods),
                Integer.toString(portal.sizeMods), Integer.toString(portal.clutterMods),
                Integer.toString(portal.tesseraMods), Integer.toString(portal.eventMods),
                Integer.toString(portal.environmentMods), Integer.toString(portal.minibossMods),
                portal.biomeOverride == null ? "-" : portal.biomeOverride.name());
    }

    /**
     * Builds a rare PORTAL from encode's layout, clamping depth to at least 1 and each count to at
     * least 0; an unknown biome name makes MapBiome.valueOf throw.
     */
    private static MapItemStack decode(String details, int depth, String destination) {
        String[] parts = details.split(",", -1);
        if (parts.length != 11) throw new IllegalArgumentException("invalid party portal draft");
        MapItemStack decoded = new MapItemStack(MapItemType.PORTAL, Rarity.RARE, 1);
        decoded.baseDepth = Math.max(1, depth);
        decoded.portalTier = PortalService.tierForDepth(decoded.baseDepth);
        decoded.destinationName = destination;
        decoded.eliteMods = nonNegative(parts[0]); decoded.packMods = nonNegative(parts[1]);
        decoded.rarityMods = nonNegative(parts[2]); decoded.hazardMods = nonNegative(parts[3]);
        decoded.sizeMods = nonNegative(parts[4]); decoded.clutterMods = nonNegative(parts[5]);
        decoded.tesseraMods = nonNegative(parts[6]); decoded.eventMods = nonNegative(parts[7]);
        decoded.environmentMods = nonNegative(parts[8]); decoded.minibossMods = nonNegative(parts[9]);
        decoded.biomeOverride = "-".equals(parts[10]) ? null : MapBiome.valueOf(parts[10]);
        return decoded;
    }

    private static int nonNegative(String value) { return Math.max(0, Integer.parseInt(value)); }
    private static String safe(String value, String fallback) {
        String identifier = value == null || value.isBlank() ? fallback : value;
        // Longer names keep only their first 96 characters.
        return identifier.length() <= 96 ? identifier : identifier.substring(0, 96);
    }
}
