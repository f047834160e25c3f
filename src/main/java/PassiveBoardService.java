/*
 * Rules for routes that link ports on board owners (region roots and module majors with external
 * ports). A route is a string of the form owner[port]->owner[port] in activatedRoutes, and
 * portRouteFromId turns it back into a spec. Reachability starts at the shape's root and spreads
 * through activated routes. computedPortRouteTo proposes the shortest clear route into a given
 * port, and computedPortRouteBetween checks a route between two given ports. Both need at least
 * three purchased MODULE_MAJOR nodes in the shape's region. ownerCanRouteOut and
 * starterMajorPurchasedCount read the purchased flags on majors, which refreshModuleActivations
 * derives from their sockets.
 */
import java.awt.Point;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class PassiveBoardService {
    /**
     * MAX_ROUTE_LENGTH caps the straight distance between two port points. PORT_ROUTE_CLEARANCE is
     * the closest any third owner's port may come to a route segment.
     */
    private static final double MAX_ROUTE_LENGTH = 1500.0;
    private static final double PORT_ROUTE_CLEARANCE = 34.0;

    private PassiveBoardService() {
    }

    static double maxRouteLength() {
        return MAX_ROUTE_LENGTH;
    }

    /**
     * Tries each port of each reachable owner that can route out, skipping routes already active
     * or not clear, and keeps the shortest by world length. Equal lengths keep the first one
     * found, which follows HashSet iteration order. The route takes the target's stat.
     */
    static PassivePortRouteSpec computedPortRouteTo(SkillNode[] nodes,
                                                    Set<String> activatedRoutes,
                                                    ShapeChoice shape,
                                                    SkillNode to,
                                                    int toPort) {
        // Returns null until three starter majors are purchased, or when the target or its port
        // index is invalid.
        if (starterMajorPurchasedCount(nodes, shape) < 3 || to == null || !isPortOwner(to)
                || toPort < 0 || toPort >= PassiveBoardGeometry.portCount(to)) {
            return null;
        }
        PassivePortRouteSpec best = null;
        double bestLength = Double.POSITIVE_INFINITY;
        for (String fromId : reachableOwners(nodes, activatedRoutes, shape)) {
            SkillNode from = nodeById(nodes, fromId);
            if (!ownerCanRouteOut(nodes, shape, from) || from == to) {
                continue;
            }
            // PassiveBoardGeometry.portCount bounds the port indices here and in every range check
            // below.
            for (int fromPort = 0; fromPort < PassiveBoardGeometry.portCount(from); fromPort++) {
                PassivePortRouteSpec candidate = new PassivePortRouteSpec(from.id, fromPort,
                        to.id, toPort, to.stat);
                if (activatedRoutes.contains(candidate.id())
                        || !portRouteClear(nodes, activatedRoutes, candidate)) {
                    continue;
                }
                double worldLength = portRouteWorldLength(nodes, candidate);
                if (worldLength < bestLength) {
                    bestLength = worldLength;
                    best = candidate;
                }
            }
        }
        return best;
    }

    static PassivePortRouteSpec computedPortRouteBetween(SkillNode[] nodes,
                                                         Set<String> activatedRoutes,
                                                         ShapeChoice shape,
                                                         SkillNode from,
                                                         int fromPort,
                                                         SkillNode to,
                                                         int toPort) {
        if (starterMajorPurchasedCount(nodes, shape) < 3 || !ownerCanRouteOut(nodes, shape, from)
                || to == null || !isPortOwner(to) || from == to
                || fromPort < 0 || fromPort >= PassiveBoardGeometry.portCount(from)
                || toPort < 0 || toPort >= PassiveBoardGeometry.portCount(to)) {
            return null;
        }
        // The route takes the shared stat when both owners match, and PRISMATIC otherwise.
        PassivePortRouteSpec spec = new PassivePortRouteSpec(from.id, fromPort,
                to.id, toPort, from.stat == to.stat ? from.stat : PrimaryStat.PRISMATIC);
        // A port that already ends any activated route is refused, so through this method each
        // port carries at most one route.
        if (activatedRoutes.contains(spec.id())
                || portHasActivatedRoute(nodes, activatedRoutes, from.id, fromPort)
                || portHasActivatedRoute(nodes, activatedRoutes, to.id, toPort)
                || !portRouteClear(nodes, activatedRoutes, spec)) {
            return null;
        }
        return spec;
    }

    /**
     * A region root can route out once purchased. The shape's own root (id shape name + ".root")
     * can also route out once three starter majors are purchased. A module major needs purchased;
     * any other role never routes out.
     */
    static boolean ownerCanRouteOut(SkillNode[] nodes, ShapeChoice shape, SkillNode node) {
        if (node == null) {
            return false;
        }
        if (node.passiveRole == PassiveNodeRole.REGION_ROOT) {
            return node.purchased
                    || (node.id.equals(shape.name() + ".root") && starterMajorPurchasedCount(nodes, shape) >= 3);
        }
        return node.passiveRole == PassiveNodeRole.MODULE_MAJOR && node.purchased;
    }

    static boolean isPortOwner(SkillNode node) {
        if (node == null) {
            return false;
        }
        // Every region root owns ports; a module major owns them only when its module is external
        // to its region.
        return node.passiveRole == PassiveNodeRole.REGION_ROOT
                || (node.passiveRole == PassiveNodeRole.MODULE_MAJOR && hasExternalModulePorts(node));
    }

    /**
     * A module is external when the region id is blank or the module id lacks the prefix region +
     * ".". Example: in region "circle", module "circle.a" is internal and "bridge.1" is external.
     */
    private static boolean hasExternalModulePorts(SkillNode node) {
        if (node.passiveModuleId == null || node.passiveModuleId.isBlank()) {
            return false;
        }
        String regionId = node.passiveRegionId == null ? "" : node.passiveRegionId;
        return regionId.isBlank() || !node.passiveModuleId.startsWith(regionId + ".");
    }

    static boolean portHasActivatedRoute(SkillNode[] nodes, Set<String> activatedRoutes,
                                         String nodeId, int port) {
        // Parses each activated route every call. Routes that fail to parse are ignored rather
        // than matched.
        for (String routeId : activatedRoutes) {
            PassivePortRouteSpec route = portRouteFromId(nodes, routeId);
            if (route != null
                    && (portEndpointMatches(nodeId, port, route.fromOwnerId, route.fromPort)
                    || portEndpointMatches(nodeId, port, route.toOwnerId, route.toPort))) {
                return true;
            }
        }
        return false;
    }

    static PassivePortRouteSpec portRouteFromId(SkillNode[] nodes, String routeId) {
        if (routeId == null || routeId.isBlank()) {
            return null;
        }
        // The -1 limit keeps empty trailing parts, so "a[0]->" yields an empty second token, which
        // parsePortEndpoint rejects; "a->b->c" gives three parts and is rejected.
        String[] parts = routeId.split("->", -1);
        if (parts.length != 2) {
            return null;
        }
        PassivePortEndpoint from = parsePortEndpoint(parts[0]);
        PassivePortEndpoint to = parsePortEndpoint(parts[1]);
        if (from == null || to == null) {
            return null;
        }
        SkillNode fromOwner = nodeById(nodes, from.ownerId);
        SkillNode toOwner = nodeById(nodes, to.ownerId);
        // Both owners must exist as port owners with in-range ports. Otherwise the route is
        // treated as absent by every caller.
        if (!isPortOwner(fromOwner) || !isPortOwner(toOwner)
                || from.port < 0 || from.port >= PassiveBoardGeometry.portCount(fromOwner)
                || to.port < 0 || to.port >= PassiveBoardGeometry.portCount(toOwner)) {
            return null;
        }
        return new PassivePortRouteSpec(from.ownerId, from.port, to.ownerId, to.port,
                fromOwner.stat == toOwner.stat ? fromOwner.stat : PrimaryStat.PRISMATIC);
    }

    /**
     * True when any reachable owner carries this module id.
     */
    static boolean moduleReachable(SkillNode[] nodes, Set<String> activatedRoutes,
                                   ShapeChoice shape, String moduleId) {
        if (moduleId == null || moduleId.isBlank()) {
            return false;
        }
        for (String reachableId : reachableOwners(nodes, activatedRoutes, shape)) {
            SkillNode owner = nodeById(nodes, reachableId);
            if (owner != null && moduleId.equals(owner.passiveModuleId)) {
                return true;
            }
        }
        return false;
    }

    static boolean ownerReachable(SkillNode[] nodes, Set<String> activatedRoutes,
                                  ShapeChoice shape, String nodeId) {
        return reachableOwners(nodes, activatedRoutes, shape).contains(nodeId);
    }

    /**
     * The root id is always in the result, even when no node has that id. Below three starter
     * majors, only the root is returned.
     */
    static Set<String> reachableOwners(SkillNode[] nodes, Set<String> activatedRoutes,
                                       ShapeChoice shape) {
        Set<String> reachable = new HashSet<>();
        reachable.add(shape.name() + ".root");
        if (starterMajorPurchasedCount(nodes, shape) < 3) {
            return reachable;
        }
        // Expand through activated routes until no new owner is added.
        boolean changed;
        do {
            changed = false;
            for (String routeId : activatedRoutes) {
                PassivePortRouteSpec route = portRouteFromId(nodes, routeId);
                if (route == null) {
                    continue;
                }
                // Routes are followed in both directions, but only out of an owner that is
                // reachable and can itself route out. Example: with root→A active and A purchased,
                // A is added; a later route A→B then adds B on the same or the next pass.
                boolean fromReachable = reachable.contains(route.fromOwnerId)
                        && ownerCanRouteOut(nodes, shape, nodeById(nodes, route.fromOwnerId));
                boolean toReachable = reachable.contains(route.toOwnerId)
                        && ownerCanRouteOut(nodes, shape, nodeById(nodes, route.toOwnerId));
                // add returns true only for a new id. Since the set only grows and is bounded by
                // route endpoints, the loop ends.
                if (fromReachable && reachable.add(route.toOwnerId)) {
                    changed = true;
                }
                if (toReachable && reachable.add(route.fromOwnerId)) {
                    changed = true;
                }
            }
        } while (changed);
        return reachable;
    }

    /**
     * Linear scan that returns the first match. Each element is dereferenced, so the array must
     * hold no null entries.
     */
    static SkillNode nodeById(SkillNode[] nodes, String id) {
        if (id == null || id.isBlank()) {
            return null;
        }
        for (SkillNode node : nodes) {
            if (node.id.equals(id)) {
                return node;
            }
        }
        return null;
    }

    static boolean regionRootPurchased(SkillNode[] nodes, String shapeId) {
        if (shapeId == null || shapeId.isBlank()) {
            return false;
        }
        // The first REGION_ROOT whose region id matches decides the answer; later matches are
        // never looked at.
        for (SkillNode node : nodes) {
            if (node.passiveRole == PassiveNodeRole.REGION_ROOT
                    && node.passiveRegionId.equals(shapeId)) {
                return node.purchased;
            }
        }
        return false;
    }

    static int starterMajorPurchasedCount(SkillNode[] nodes, ShapeChoice shape) {
        // The region id compared here is the lower-cased shape name.
        String regionId = shape.name().toLowerCase();
        int count = 0;
        for (SkillNode node : nodes) {
            if (node.passiveRole == PassiveNodeRole.MODULE_MAJOR
                    && node.passiveRegionId.equals(regionId)
                    && node.purchased) {
                count++;
            }
        }
        return count;
    }

    /**
     * The first pass counts sockets and purchased sockets per module id. The second pass
     * overwrites each major's purchased flag, making it true only when the module has at least one
     * socket and all are purchased. Example: 2 of 3 gives false, 3 of 3 gives true, and a module
     * with no sockets gives false.
     */
    static void refreshModuleActivations(SkillNode[] nodes) {
        Map<String, Integer> moduleSocketCounts = new HashMap<>();
        Map<String, Integer> purchasedSocketCounts = new HashMap<>();
        for (SkillNode node : nodes) {
            if (node.passiveRole == PassiveNodeRole.MODULE_SOCKET && !node.passiveModuleId.isBlank()) {
                moduleSocketCounts.put(node.passiveModuleId,
                        moduleSocketCounts.getOrDefault(node.passiveModuleId, 0) + 1);
                if (node.purchased) {
                    purchasedSocketCounts.put(node.passiveModuleId,
                            purchasedSocketCounts.getOrDefault(node.passiveModuleId, 0) + 1);
                }
            }
        }
        for (SkillNode node : nodes) {
            if (node.passiveRole == PassiveNodeRole.MODULE_MAJOR && !node.passiveModuleId.isBlank()) {
                int total = moduleSocketCounts.getOrDefault(node.passiveModuleId, 0);
                node.purchased = total > 0 && purchasedSocketCounts.getOrDefault(node.passiveModuleId, 0) >= total;
            }
        }
    }

    private static boolean portRouteClear(SkillNode[] nodes, Set<String> activatedRoutes,
                                          PassivePortRouteSpec spec) {
        SkillNode from = nodeById(nodes, spec.fromOwnerId);
        SkillNode to = nodeById(nodes, spec.toOwnerId);
        if (from == null || to == null || from == to) {
            return false;
        }
        Point fromPoint = PassiveBoardGeometry.portWorldPoint(from, spec.fromPort);
        Point toPoint = PassiveBoardGeometry.portWorldPoint(to, spec.toPort);
        // The cheap length and facing tests run before the scans over routes and nodes.
        if (Point.distance(fromPoint.x, fromPoint.y, toPoint.x, toPoint.y) > MAX_ROUTE_LENGTH) {
            return false;
        }
        // Both ports must point toward the other end of the route, as seen from their own owner's
        // centre.
        if (!portFacesOtherEndpoint(from, fromPoint, toPoint)
                || !portFacesOtherEndpoint(to, toPoint, fromPoint)) {
            return false;
        }
        for (String routeId : activatedRoutes) {
            PassivePortRouteSpec other = portRouteFromId(nodes, routeId);
            // Routes that share a port with this one are allowed to meet there and are not tested
            // for crossing.
            if (other == null || portRoutesShareEndpoint(spec, other)) {
                continue;
            }
            Point otherFrom = PassiveBoardGeometry.portWorldPoint(nodeById(nodes, other.fromOwnerId), other.fromPort);
            Point otherTo = PassiveBoardGeometry.portWorldPoint(nodeById(nodes, other.toOwnerId), other.toPort);
            if (segmentsCross(fromPoint.x, fromPoint.y, toPoint.x, toPoint.y,
                    otherFrom.x, otherFrom.y, otherTo.x, otherTo.y)) {
                return false;
            }
        }
        // Every other port owner blocks the route if its centre is within its block radius of the
        // segment, or if any of its ports is within PORT_ROUTE_CLEARANCE of it.
        for (SkillNode obstacle : nodes) {
            if (!isPortOwner(obstacle) || obstacle == from || obstacle == to) {
                continue;
            }
            double moduleDistance = pointSegmentDistance(obstacle.x, obstacle.y,
                    fromPoint.x, fromPoint.y, toPoint.x, toPoint.y);
            if (moduleDistance < portBlockRadius(obstacle)) {
                return false;
            }
            for (int port = 0; port < PassiveBoardGeometry.portCount(obstacle); port++) {
                Point portPoint = PassiveBoardGeometry.portWorldPoint(obstacle, port);
                if (pointSegmentDistance(portPoint.x, portPoint.y,
                        fromPoint.x, fromPoint.y, toPoint.x, toPoint.y) < PORT_ROUTE_CLEARANCE) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Cosine of the angle between owner→port and owner→other point; a positive value means less
     * than 90 degrees. Example: a port to the owner's right faces a point up and to the right, but
     * not one straight left.
     */
    private static boolean portFacesOtherEndpoint(SkillNode node, Point portPoint, Point otherPoint) {
        double aX = portPoint.x - node.x;
        double aY = portPoint.y - node.y;
        double bX = otherPoint.x - node.x;
        double bY = otherPoint.y - node.y;
        double aLength = Math.hypot(aX, aY);
        double bLength = Math.hypot(bX, bY);
        if (aLength == 0.0 || bLength == 0.0) {
            return false;
        }
        return (aX * bX + aY * bY) / (aLength * bLength) > 0.0;
    }

    /**
     * Missing owners give infinity, so such a candidate can never become the shortest.
     */
    private static double portRouteWorldLength(SkillNode[] nodes, PassivePortRouteSpec spec) {
        SkillNode from = nodeById(nodes, spec.fromOwnerId);
        SkillNode to = nodeById(nodes, spec.toOwnerId);
        if (from == null || to == null) {
            return Double.POSITIVE_INFINITY;
        }
        Point fromPoint = PassiveBoardGeometry.portWorldPoint(from, spec.fromPort);
        Point toPoint = PassiveBoardGeometry.portWorldPoint(to, spec.toPort);
        return Point.distance(fromPoint.x, fromPoint.y, toPoint.x, toPoint.y);
    }

    /**
     * Roots block a fixed radius of 145. Majors block their shape's half size plus 36.
     */
    private static double portBlockRadius(SkillNode owner) {
        if (owner.passiveRole == PassiveNodeRole.REGION_ROOT) {
            return 145.0;
        }
        return PassiveBoardGeometry.moduleHalfSize(PassiveBoardGeometry.ownerShape(owner)) + 36;
    }

    private static boolean portRoutesShareEndpoint(PassivePortRouteSpec a, PassivePortRouteSpec b) {
        return portEndpointMatches(a.fromOwnerId, a.fromPort, b.fromOwnerId, b.fromPort)
                || portEndpointMatches(a.fromOwnerId, a.fromPort, b.toOwnerId, b.toPort)
                || portEndpointMatches(a.toOwnerId, a.toPort, b.fromOwnerId, b.fromPort)
                || portEndpointMatches(a.toOwnerId, a.toPort, b.toOwnerId, b.toPort);
    }

    /**
     * ownerA is dereferenced, so it must not be null.
     */
    private static boolean portEndpointMatches(String ownerA, int portA, String ownerB, int portB) {
        return ownerA.equals(ownerB) && portA == portB;
    }

    /**
     * Example: "mod.a[2]" gives owner "mod.a" and port 2. The last '[' is used, and the token is
     * rejected on an empty owner, an empty index, text after ']' or a non-integer. Negative
     * numbers parse and are caught by the callers' range checks.
     */
    private static PassivePortEndpoint parsePortEndpoint(String token) {
        if (token == null) {
            return null;
        }
        int open = token.lastIndexOf('[');
        int close = token.lastIndexOf(']');
        if (open <= 0 || close <= open + 1 || close != token.length() - 1) {
            return null;
        }
        String ownerId = token.substring(0, open);
        try {
            return new PassivePortEndpoint(ownerId, Integer.parseInt(token.substring(open + 1, close)));
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Standard orientation test: the segments cross when each strictly straddles the other's line,
     * or when an endpoint is collinear with the other segment and lies within it.
     */
    private static boolean segmentsCross(double ax, double ay, double bx, double by,
                                         double cx, double cy, double dx, double dy) {
        double abC = direction(ax, ay, bx, by, cx, cy);
        double abD = direction(ax, ay, bx, by, dx, dy);
        double cdA = direction(cx, cy, dx, dy, ax, ay);
        double cdB = direction(cx, cy, dx, dy, bx, by);
        if (((abC > 0 && abD < 0) || (abC < 0 && abD > 0))
                && ((cdA > 0 && cdB < 0) || (cdA < 0 && cdB > 0))) {
            return true;
        }
        return (abC == 0 && onSegment(ax, ay, bx, by, cx, cy))
                || (abD == 0 && onSegment(ax, ay, bx, by, dx, dy))
                || (cdA == 0 && onSegment(cx, cy, dx, dy, ax, ay))
                || (cdB == 0 && onSegment(cx, cy, dx, dy, bx, by));
    }

    private static double direction(double ax, double ay, double bx, double by,
                                    double cx, double cy) {
        // Cross product of AB and AC. Its sign tells which side of line AB point C lies on, and
        // zero means the points are collinear.
        return (cx - ax) * (by - ay) - (cy - ay) * (bx - ax);
    }

    private static boolean onSegment(double ax, double ay, double bx, double by,
                                     double px, double py) {
        // A bounding-box check is enough here because callers use it only after the point was
        // found collinear.
        return px >= Math.min(ax, bx) && px <= Math.max(ax, bx)
                && py >= Math.min(ay, by) && py <= Math.max(ay, by);
    }

    private static double pointSegmentDistance(double px, double py, double ax, double ay,
                                               double bx, double by) {
        double abX = bx - ax;
        double abY = by - ay;
        double lengthSq = abX * abX + abY * abY;
        if (lengthSq == 0.0) {
            return Point.distance(px, py, ax, ay);
        }
        // t projects P onto AB and is clamped to [0, 1], so points past either end measure to the
        // nearer endpoint. Example: A(0,0), B(10,0), P(15,3) gives t = 1.5, clamped to 1, so the
        // distance is √34 ≈ 5.83.
        double t = Math.max(0.0, Math.min(1.0, ((px - ax) * abX + (py - ay) * abY) / lengthSq));
        return Point.distance(px, py, ax + abX * t, ay + abY * t);
    }

    /**
     * Owner id and port index parsed from one side of a route string.
     */
    private static final class PassivePortEndpoint {
        final String ownerId;
        final int port;

        PassivePortEndpoint(String ownerId, int port) {
            this.ownerId = ownerId;
            this.port = port;
        }
    }
}
