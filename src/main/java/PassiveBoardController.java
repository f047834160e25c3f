/*
 * Buys and refunds nodes and port routes on a passive skill board whose live state comes from a
 * Source: the node array, a mutable set of activated route ids, and the selected shape. Purchases
 * pass canBuyNode, set a node's purchased flag, attune it and refresh module activations. Refunds
 * snapshot flags, routes and spent points, clear nodes, then either refresh modules or run
 * stabilizePurchasedBoard to cascade away unsupported nodes and routes, and report a diff against
 * the snapshot. Reachability, route geometry and module activation rules come from
 * PassiveBoardService; the methods here call it with the Source's current state.
 */
import java.util.HashSet;
import java.util.Set;

final class PassiveBoardController {
    /**
     * Counts taken by refundResult: the drop in spentAbilityPoints, the nodes other than module
     * majors whose purchased flag went from true to false, and the route ids that are no longer
     * active.
     */
    record RefundResult(int pointsRefunded, int nodesRefunded, int routesRefunded) {
        static final RefundResult NONE = new RefundResult(0, 0, 0);

        /**
         * True as soon as any one of the three counts is positive.
         */
        boolean changed() {
            return pointsRefunded > 0 || nodesRefunded > 0 || routesRefunded > 0;
        }
    }

    /**
     * NONE means canBuyNode refused, NODE means the node was bought, and MODULE_MAJOR means the
     * purchase also turned on its module's major node.
     */
    enum NodePurchaseResult {
        NONE,
        NODE,
        MODULE_MAJOR
    }

    /**
     * The controller changes the purchased flags on the returned nodes directly and calls add,
     * clear and removeIf on the returned route set, so that set must be mutable.
     */
    interface Source {
        SkillNode[] skillTree();
        Set<String> activatedPassivePortRoutes();
        ShapeChoice selectedShape();
    }

    NodePurchaseResult purchaseNode(Source source, int index, int points) {
        return purchaseNode(source, index, points, null);
    }

    /**
     * The major's purchased flag is read before the socket is bought and again after
     * refreshModuleActivations, so MODULE_MAJOR is returned only when that flag goes from false to
     * true within this call. The points argument only gates the purchase; nothing is deducted
     * here.
     */
    NodePurchaseResult purchaseNode(Source source, int index, int points, PrimaryStat attunedStat) {
        if (!canBuyNode(source, index, points)) {
            return NodePurchaseResult.NONE;
        }
        SkillNode node = source.skillTree()[index];
        boolean modulePreviouslyActive = moduleMajorActive(source, node.passiveModuleId);
        node.purchased = true;
        PassiveNodeAttunementService.attunePurchasedSocket(node, attunedStat);
        refreshModuleActivations(source);
        boolean moduleJustCompleted = !modulePreviouslyActive && moduleMajorActive(source, node.passiveModuleId);
        return moduleJustCompleted ? NodePurchaseResult.MODULE_MAJOR : NodePurchaseResult.NODE;
    }

    /**
     * Rejects out-of-range indices, points of zero or less, nodes already bought, and module
     * majors, which are never bought directly.
     */
    boolean canBuyNode(Source source, int index, int points) {
        SkillNode[] nodes = source.skillTree();
        if (index < 0 || index >= nodes.length || points <= 0) {
            return false;
        }
        SkillNode node = nodes[index];
        if (node.purchased || node.passiveRole == PassiveNodeRole.MODULE_MAJOR) {
            return false;
        }
        ShapeChoice choice = source.selectedShape();
        if (node.passiveRole == PassiveNodeRole.MODULE_SOCKET) {
            // A socket in the selected shape's own region opens once that region's root is bought
            // or any of its prerequisites is bought.
            if (isSelectedStarterRegion(node, choice)
                    && (regionRootPurchased(source, node.passiveRegionId)
                    || hasPurchasedPrerequisite(nodes, node))) {
                return true;
            }
            // Other sockets that belong to a module depend only on whether the module is
            // reachable; the region and prerequisite checks below are not reached.
            if (!node.passiveModuleId.isBlank()) {
                return moduleReachable(source, node.passiveModuleId);
            }
            if (node.passiveRegionId.equals(choice.name().toLowerCase())
                    || regionRootPurchased(source, node.passiveRegionId)) {
                return true;
            }
            return hasPurchasedPrerequisite(nodes, node);
        }
        if (node.id.equals(choice.name() + ".root")) {
            return true;
        }
        // A region root opens when its owner is reachable through activated routes, or when it has
        // a purchased prerequisite.
        if (node.passiveRole == PassiveNodeRole.REGION_ROOT) {
            return ownerReachable(source, node.id) || hasPurchasedPrerequisite(nodes, node);
        }
        // Ordinary nodes with no prerequisites are never buyable; only the selected root and
        // region roots can start a chain.
        if (node.prerequisites.length == 0) {
            return false;
        }

        return hasPurchasedPrerequisite(nodes, node);
    }

    private boolean isSelectedStarterRegion(SkillNode node, ShapeChoice choice) {
        return node.passiveRegionId != null
                && node.passiveRegionId.equals(choice.name().toLowerCase());
    }

    /**
     * Each activated route costs one point, and so does each purchased node except the selected
     * root, module majors, and region roots that an active route touches. Example: 2 routes, and 5
     * purchased nodes made up of the root, one major, one route-linked region root and two plain
     * nodes, give 2 + 2 = 4.
     */
    int spentAbilityPoints(Source source) {
        int spent = source.activatedPassivePortRoutes().size();
        String rootId = source.selectedShape().name() + ".root";
        for (SkillNode node : source.skillTree()) {
            if (node.purchased
                    && !node.id.equals(rootId)
                    && node.passiveRole != PassiveNodeRole.MODULE_MAJOR
                    && !(node.passiveRole == PassiveNodeRole.REGION_ROOT && regionRootLinkedByRoute(source, node.id))) {
                spent++;
            }
        }
        return spent;
    }

    boolean canRefundNode(Source source, int index) {
        SkillNode[] nodes = source.skillTree();
        if (index < 0 || index >= nodes.length) {
            return false;
        }
        SkillNode node = nodes[index];
        // The selected shape's root can never be refunded.
        return node.purchased && !node.id.equals(source.selectedShape().name() + ".root");
    }

    RefundResult refundNodeBranch(Source source, int index) {
        if (!canRefundNode(source, index)) {
            return RefundResult.NONE;
        }
        // All three snapshots are taken before anything changes, because refundResult diffs
        // against them.
        int spentBefore = spentAbilityPoints(source);
        boolean[] purchasedBefore = purchasedSnapshot(source.skillTree());
        Set<String> routesBefore = new HashSet<>(source.activatedPassivePortRoutes());
        SkillNode node = source.skillTree()[index];
        // Module nodes only refresh activations and skip the stabilize cascade, so dependants of a
        // refunded socket stay purchased.
        boolean refreshModules = node.passiveRole == PassiveNodeRole.MODULE_MAJOR
                || node.passiveRole == PassiveNodeRole.MODULE_SOCKET;
        if (node.passiveRole == PassiveNodeRole.MODULE_MAJOR) {
            // Refunding a major clears every socket of its module rather than the major itself.
            for (SkillNode candidate : source.skillTree()) {
                if (candidate.passiveRole == PassiveNodeRole.MODULE_SOCKET
                        && candidate.passiveModuleId.equals(node.passiveModuleId)) {
                    candidate.purchased = false;
                }
            }
        } else {
            node.purchased = false;
        }
        if (refreshModules) {
            refreshModuleActivations(source);
        } else {
            stabilizePurchasedBoard(source);
        }
        // Drops attunement from every node that is no longer purchased, whichever branch was
        // taken.
        PassiveNodeAttunementService.clearUnpurchased(source.skillTree());
        return refundResult(source, spentBefore, purchasedBefore, routesBefore);
    }

    RefundResult refundAll(Source source) {
        int spentBefore = spentAbilityPoints(source);
        boolean[] purchasedBefore = purchasedSnapshot(source.skillTree());
        Set<String> routesBefore = new HashSet<>(source.activatedPassivePortRoutes());
        String rootId = source.selectedShape().name() + ".root";
        // Leaves only the selected root purchased, and sets it purchased even if it was not
        // before.
        for (SkillNode node : source.skillTree()) {
            node.purchased = node.id.equals(rootId);
        }
        // spentBefore above already counted these routes, so clearing them shows up in
        // pointsRefunded.
        source.activatedPassivePortRoutes().clear();
        refreshModuleActivations(source);
        PassiveNodeAttunementService.clearUnpurchased(source.skillTree());
        return refundResult(source, spentBefore, purchasedBefore, routesBefore);
    }

    /**
     * Runs until one full pass changes nothing. Each pass re-buys the selected root if needed. It
     * then unbuys purchased nodes that are not supported, leaving majors and the root alone.
     * Finally it drops routes whose id cannot be parsed or whose ends are not both reachable.
     * Removing a route can strand owners and removing nodes can strand routes, which is why a
     * single pass is not enough.
     */
    private void stabilizePurchasedBoard(Source source) {
        SkillNode[] nodes = source.skillTree();
        String rootId = source.selectedShape().name() + ".root";
        boolean changed;
        // Repeat until no node or route loses its support.
        do {
            changed = false;
            SkillNode root = nodeById(source, rootId);
            if (root != null && !root.purchased) {
                root.purchased = true;
                changed = true;
            }
            // Activations are refreshed first so that the owner and support sets are computed from
            // the current module state.
            refreshModuleActivations(source);
            Set<String> owners = reachableOwners(source);
            Set<Integer> supported = supportedPurchasedNodes(source, owners);
            for (int idx = 0; idx < nodes.length; idx++) {
                SkillNode candidate = nodes[idx];
                if (candidate.purchased
                        && candidate.passiveRole != PassiveNodeRole.MODULE_MAJOR
                        && !candidate.id.equals(rootId)
                        && !supported.contains(idx)) {
                    candidate.purchased = false;
                    changed = true;
                }
            }
            // Refreshed again so that the route check sees the board without the nodes unbought
            // just above.
            refreshModuleActivations(source);
            Set<String> routeOwners = reachableOwners(source);
            // removeIf returns true only if it removed at least one route, and that result drives
            // another pass.
            if (source.activatedPassivePortRoutes().removeIf(routeId -> {
                PassivePortRouteSpec spec = portRouteFromId(source, routeId);
                return spec == null
                        || !routeOwners.contains(spec.fromOwnerId)
                        || !routeOwners.contains(spec.toOwnerId);
            })) {
                changed = true;
            }
        } while (changed);
        refreshModuleActivations(source);
    }

    /**
     * Seeds the set with the selected root's index and the index of each node whose id is a
     * reachable owner. It then adds purchased non-major nodes that have a supported prerequisite,
     * or that are sockets of a reachable module. Passes repeat because a prerequisite can sit
     * later in the array. Example: node 3 needs 7 and node 7 needs the root at 0. Pass one adds
     * only 7, pass two adds 3, and pass three changes nothing.
     */
    private Set<Integer> supportedPurchasedNodes(Source source, Set<String> owners) {
        SkillNode[] nodes = source.skillTree();
        Set<Integer> supported = new HashSet<>();
        String rootId = source.selectedShape().name() + ".root";
        for (int idx = 0; idx < nodes.length; idx++) {
            if (nodes[idx].id.equals(rootId) || owners.contains(nodes[idx].id)) {
                supported.add(idx);
            }
        }
        boolean changed;
        do {
            changed = false;
            for (int idx = 0; idx < nodes.length; idx++) {
                SkillNode node = nodes[idx];
                if (!node.purchased || supported.contains(idx) || node.passiveRole == PassiveNodeRole.MODULE_MAJOR) {
                    continue;
                }
                if (hasSupportedPrerequisite(node, supported)
                        || (node.passiveRole == PassiveNodeRole.MODULE_SOCKET
                        && moduleReachable(source, node.passiveModuleId))) {
                    supported.add(idx);
                    changed = true;
                }
            }
        } while (changed);
        return supported;
    }

    /**
     * Prerequisites are array indices; this is only a set lookup, so out-of-range values simply
     * never match.
     */
    private boolean hasSupportedPrerequisite(SkillNode node, Set<Integer> supported) {
        for (int prerequisite : node.prerequisites) {
            if (supported.contains(prerequisite)) {
                return true;
            }
        }
        return false;
    }

    private boolean[] purchasedSnapshot(SkillNode[] nodes) {
        boolean[] snapshot = new boolean[nodes.length];
        for (int idx = 0; idx < nodes.length; idx++) {
            snapshot[idx] = nodes[idx].purchased;
        }
        return snapshot;
    }

    private RefundResult refundResult(Source source, int spentBefore, boolean[] purchasedBefore, Set<String> routesBefore) {
        int nodesRefunded = 0;
        SkillNode[] nodes = source.skillTree();
        // Bounded by both lengths in case the tree array changed size since the snapshot.
        for (int idx = 0; idx < nodes.length && idx < purchasedBefore.length; idx++) {
            if (purchasedBefore[idx]
                    && !nodes[idx].purchased
                    && nodes[idx].passiveRole != PassiveNodeRole.MODULE_MAJOR) {
                nodesRefunded++;
            }
        }
        int routesRefunded = 0;
        for (String routeId : routesBefore) {
            if (!source.activatedPassivePortRoutes().contains(routeId)) {
                routesRefunded++;
            }
        }
        return new RefundResult(
                Math.max(0, spentBefore - spentAbilityPoints(source)),
                nodesRefunded,
                routesRefunded);
    }

    boolean canStartPortRoute(Source source, int index, int port) {
        SkillNode[] nodes = source.skillTree();
        if (index < 0 || index >= nodes.length) {
            return false;
        }
        SkillNode node = nodes[index];
        // A route can start only from an owner the service allows and from a port that no active
        // route already uses.
        return PassiveBoardService.ownerCanRouteOut(nodes, source.selectedShape(), node)
                && !portHasActivatedRoute(source, node.id, port);
    }

    boolean activatePortRoute(Source source, PassivePortRouteSpec spec, int points) {
        if (spec == null || points <= 0) {
            return false;
        }
        // The caller's spec is resolved again from its owner ids and ports. An unknown owner id
        // gives index -1, so computedPortRouteBetween returns null and nothing is activated. Only
        // the recomputed route's id is stored.
        PassivePortRouteSpec route = computedPortRouteBetween(source,
                passiveNodeIndex(source, nodeById(source, spec.fromOwnerId)),
                spec.fromPort,
                passiveNodeIndex(source, nodeById(source, spec.toOwnerId)),
                spec.toPort);
        if (route == null) {
            return false;
        }
        source.activatedPassivePortRoutes().add(route.id());
        openLinkedStarterRegionRoots(source, route);
        return true;
    }

    /**
     * For every active route, buys unpurchased region roots at either end, skipping the selected
     * root, and refreshes modules once if anything changed. Unparseable route ids are skipped.
     */
    boolean synchronizeLinkedStarterRegionRoots(Source source) {
        boolean changed = false;
        for (String routeId : source.activatedPassivePortRoutes()) {
            PassivePortRouteSpec spec = portRouteFromId(source, routeId);
            if (spec == null) {
                continue;
            }
            // Using |= rather than || makes sure both ends are opened, even when the first end
            // already changed something.
            changed |= openLinkedStarterRegionRoot(source, spec.fromOwnerId);
            changed |= openLinkedStarterRegionRoot(source, spec.toOwnerId);
        }
        if (changed) {
            refreshModuleActivations(source);
        }
        return changed;
    }

    PassivePortRouteSpec computedPortRouteTo(Source source, SkillNode node, int port) {
        return PassiveBoardService.computedPortRouteTo(
                source.skillTree(),
                source.activatedPassivePortRoutes(),
                source.selectedShape(),
                node,
                port);
    }

    /**
     * Out-of-range indices return null before the service is called.
     */
    PassivePortRouteSpec computedPortRouteBetween(Source source, int fromIndex, int fromPort, int toIndex, int toPort) {
        SkillNode[] nodes = source.skillTree();
        if (fromIndex < 0 || fromIndex >= nodes.length || toIndex < 0 || toIndex >= nodes.length) {
            return null;
        }
        return PassiveBoardService.computedPortRouteBetween(
                nodes,
                source.activatedPassivePortRoutes(),
                source.selectedShape(),
                nodes[fromIndex],
                fromPort,
                nodes[toIndex],
                toPort);
    }

    /**
     * Returns the first active route, in the set's iteration order, that uses this owner and port
     * at either end, or null if there is none.
     */
    PassivePortRouteSpec activatedPortRouteFor(Source source, String ownerId, int port) {
        for (String routeId : source.activatedPassivePortRoutes()) {
            PassivePortRouteSpec spec = portRouteFromId(source, routeId);
            if (spec != null && ((spec.fromOwnerId.equals(ownerId) && spec.fromPort == port)
                    || (spec.toOwnerId.equals(ownerId) && spec.toPort == port))) {
                return spec;
            }
        }
        return null;
    }

    boolean portHasActivatedRoute(Source source, String ownerId, int port) {
        return PassiveBoardService.portHasActivatedRoute(
                source.skillTree(),
                source.activatedPassivePortRoutes(),
                ownerId,
                port);
    }

    PassivePortRouteSpec portRouteFromId(Source source, String routeId) {
        return PassiveBoardService.portRouteFromId(source.skillTree(), routeId);
    }

    boolean moduleReachable(Source source, String moduleId) {
        return PassiveBoardService.moduleReachable(
                source.skillTree(),
                source.activatedPassivePortRoutes(),
                source.selectedShape(),
                moduleId);
    }

    boolean ownerReachable(Source source, String ownerId) {
        return PassiveBoardService.ownerReachable(
                source.skillTree(),
                source.activatedPassivePortRoutes(),
                source.selectedShape(),
                ownerId);
    }

    Set<String> reachableOwners(Source source) {
        return PassiveBoardService.reachableOwners(
                source.skillTree(),
                source.activatedPassivePortRoutes(),
                source.selectedShape());
    }

    SkillNode nodeById(Source source, String id) {
        return PassiveBoardService.nodeById(source.skillTree(), id);
    }

    boolean regionRootPurchased(Source source, String regionId) {
        return PassiveBoardService.regionRootPurchased(source.skillTree(), regionId);
    }

    int starterMajorPurchasedCount(Source source, ShapeChoice choice) {
        return PassiveBoardService.starterMajorPurchasedCount(source.skillTree(), choice);
    }

    void refreshModuleActivations(Source source) {
        PassiveBoardService.refreshModuleActivations(source.skillTree());
    }

    /**
     * A module counts as active when its major node is purchased; a blank id or a missing major
     * gives false.
     */
    boolean moduleMajorActive(Source source, String moduleId) {
        SkillNode node = moduleMajor(source, moduleId);
        return node != null && node.purchased;
    }

    /**
     * Returns the first MODULE_MAJOR in array order with a matching module id.
     */
    SkillNode moduleMajor(Source source, String moduleId) {
        if (moduleId == null || moduleId.isBlank()) {
            return null;
        }
        for (SkillNode node : source.skillTree()) {
            if (node.passiveRole == PassiveNodeRole.MODULE_MAJOR && moduleId.equals(node.passiveModuleId)) {
                return node;
            }
        }
        return null;
    }

    /**
     * True if any parseable active route has this owner at either end; the owner's role is not
     * checked.
     */
    boolean regionRootLinkedByRoute(Source source, String ownerId) {
        if (ownerId == null || ownerId.isBlank()) {
            return false;
        }
        for (String routeId : source.activatedPassivePortRoutes()) {
            PassivePortRouteSpec spec = portRouteFromId(source, routeId);
            if (spec != null
                    && (ownerId.equals(spec.fromOwnerId) || ownerId.equals(spec.toOwnerId))) {
                return true;
            }
        }
        return false;
    }

    private void openLinkedStarterRegionRoots(Source source, PassivePortRouteSpec spec) {
        boolean changed = false;
        changed |= openLinkedStarterRegionRoot(source, spec.fromOwnerId);
        changed |= openLinkedStarterRegionRoot(source, spec.toOwnerId);
        if (changed) {
            refreshModuleActivations(source);
        }
    }

    /**
     * Only an unpurchased REGION_ROOT other than the selected root is bought. Roots bought this
     * way cost nothing in spentAbilityPoints, because a route touches them.
     */
    private boolean openLinkedStarterRegionRoot(Source source, String ownerId) {
        SkillNode node = nodeById(source, ownerId);
        if (node == null
                || node.passiveRole != PassiveNodeRole.REGION_ROOT
                || node.purchased
                || node.id.equals(source.selectedShape().name() + ".root")) {
            return false;
        }
        node.purchased = true;
        return true;
    }

    /**
     * Matches by identity and returns -1 for null or for a node that is not in the array.
     */
    private int passiveNodeIndex(Source source, SkillNode node) {
        if (node == null) {
            return -1;
        }
        SkillNode[] nodes = source.skillTree();
        for (int idx = 0; idx < nodes.length; idx++) {
            if (nodes[idx] == node) {
                return idx;
            }
        }
        return -1;
    }

    /**
     * Prerequisite indices outside the array are ignored, and an empty prerequisite list gives
     * false.
     */
    private boolean hasPurchasedPrerequisite(SkillNode[] nodes, SkillNode node) {
        for (int prerequisite : node.prerequisites) {
            if (prerequisite >= 0 && prerequisite < nodes.length && nodes[prerequisite].purchased) {
                return true;
            }
        }
        return false;
    }
}
