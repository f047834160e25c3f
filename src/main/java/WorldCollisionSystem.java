/*
 * Resolves movement and placement of bodies against a tile map and a list of solid entities that
 * Context supplies, and steers moving agents around them. Player motion goes through movePlayer,
 * which tries the full step, then a slide along a solid body's surface, then separate x and y
 * steps, and finally a perpendicular nudge. movePlayerSwept splits long moves into such steps and
 * reports a contact normal. Navigation runs a tile A* search whose buffers and current route live
 * in a caller-owned RouteState that updateRouteDirection refreshes, while updateLocalAvoidance
 * fans out steering directions. The recovery helpers search rings of points to pull a body out of
 * overlap.
 */
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.PriorityQueue;

final class WorldCollisionSystem {
    /**
     * Supplies the map grid, the world size in pixels and the live solid entities; every collision
     * query in this class reads them fresh on each call.
     */
    interface Context {
        int mapCols();
        int mapRows();
        int tileSize();
        int worldWidth();
        int worldHeight();
        /**
         * Called with column and row values already clamped to the grid by tileCol and tileRow,
         * and also by the grid scans in nearestOpenPoint.
         */
        boolean isBlockedTile(int col, int row);
        /**
         * An empty list by default, so a context without entities collides with tiles only.
         */
        default List<SemanticActionEntity> solidBodies() { return List.of(); }
    }

    /**
     * The position is read through x() and y() after each setPosition, so movePlayer's later steps
     * start from wherever the earlier ones left the body.
     */
    interface PlayerBody {
        double x();
        double y();
        /**
         * Zero sides is passed straight through to the geometry helpers; steeringRotation also
         * treats it as meaning the body does not turn to face its motion.
         */
        default int collisionSides() { return 0; }
        default int collisionRotationBucket() { return 0; }
        void setPosition(double x, double y);
    }

    /**
     * The normal components are each 0 or a unit vector pointing against the blocked axes of
     * motion; the field collided is true exactly when either axis fell short by more than half a
     * pixel.
     */
    record SweptMovement(double movedX, double movedY, boolean collided, double normalX, double normalY) {}

    /**
     * The result of recoverBodyOverlap: the position to use, the unit direction from the origin to
     * it, and how far it is.
     */
    record BodyRecovery(
            boolean moved,
            double x,
            double y,
            double normalX,
            double normalY,
            double distance) {
        /**
         * Used when no move is needed or none was found; the normal and distance are zero, so
         * callers must check moved before they use the normal.
         */
        static BodyRecovery unchanged(double x, double y) {
            return new BodyRecovery(false, x, y, 0.0, 0.0, 0.0);
        }
    }

    private final Context context;

    WorldCollisionSystem(Context context) {
        this.context = context;
    }

    /**
     * Each stage is tried only if the one before it fails, and the x and y fallbacks can both
     * apply in one call. Positions are clamped to [margin, world - margin] before any test.
     * Example: a body moving diagonally into a wall that runs along y keeps its x step and loses
     * the y step.
     */
    void movePlayer(PlayerBody body, double dx, double dy, double margin, double maxStep) {
        double startX = body.x();
        double startY = body.y();
        double nextX = clamp(body.x() + dx, margin, context.worldWidth() - margin);
        double nextY = clamp(body.y() + dy, margin, context.worldHeight() - margin);
        int sides = body.collisionSides();
        int rotationBucket = body.collisionRotationBucket();
        // Tests only the destination, plus the escape-from-overlap rule in canMoveBody; the space
        // between the start and the destination is not sampled, which is why movePlayerSwept
        // splits long moves.
        if (canMoveBody(startX, startY, nextX, nextY, margin, sides, rotationBucket)) {
            body.setPosition(nextX, nextY);
            return;
        }
        if (slidePlayerAlongSolidSurface(body, dx, dy, margin, nextX, nextY, sides, rotationBucket)) {
            return;
        }
        // The x step is tried first, and the y step that follows reads the updated body.x(), so a
        // successful x step changes where the y step starts.
        if (canMoveBody(body.x(), body.y(), nextX, body.y(), margin, sides, rotationBucket)) {
            body.setPosition(nextX, body.y());
        }
        if (canMoveBody(body.x(), body.y(), body.x(), nextY, margin, sides, rotationBucket)) {
            body.setPosition(body.x(), nextY);
        }
        // Compared against the start of the whole call, so the nudge runs only when every earlier
        // stage left the body within 0.01 px of where it began.
        if (Math.hypot(body.x() - startX, body.y() - startY) <= 0.01) {
            slidePlayerAlongGeometry(body, dx, dy, margin, maxStep);
        }
    }

    /**
     * Reusable per-agent navigation scratch space. The three arrays are indexed by cell (row *
     * mapCols + col) and are only meaningful where visitRevision equals the current revision,
     * which lets buildRoute skip clearing them on each search. directionX and directionY are the
     * outputs written by updateRouteDirection and updateLocalAvoidance.
     */
    static final class RouteState {
        private int[] cameFrom = new int[0];
        private double[] scores = new double[0];
        private int[] visitRevision = new int[0];
        /**
         * Starts at 0, so the first search moves it to 1, and that triggers the one full reset of
         * visitRevision.
         */
        private int revision;
        /**
         * The resolved goal cell of the last search, or -1 when there is no route.
         */
        private int goalCol = -1;
        private int goalRow = -1;
        /**
         * Decremented on each obstructed updateRouteDirection call; the route is rebuilt when it
         * reaches zero or below.
         */
        private int repathTimer;
        /**
         * Cell indices from just after the start cell up to the goal, or to the best reachable
         * cell; routeIndex points at the next waypoint not yet reached.
         */
        private List<Integer> route = List.of();
        private int routeIndex;
        private boolean obstructed;
        double directionX;
        double directionY;

        /**
         * Grows the arrays only, never shrinks them; new arrays are zero-filled, which revision 0
         * never matches once a search has run, so stale entries cannot pass as visited.
         */
        private void ensureCapacity(int count) {
            if (cameFrom.length >= count) {
                return;
            }
            cameFrom = new int[count];
            scores = new double[count];
            visitRevision = new int[count];
        }

        /**
         * Leaves the arrays and revision alone, so the next search can still reuse them; only the
         * route and the outputs are reset.
         */
        void clear() {
            goalCol = -1;
            goalRow = -1;
            repathTimer = 0;
            route = List.of();
            routeIndex = 0;
            directionX = 0.0;
            directionY = 0.0;
            obstructed = false;
        }

        boolean obstructed() {
            return obstructed;
        }

        /**
         * A single-line state summary with the direction formatted to two decimals; the
         * Locale.ROOT in format keeps the decimal point a '.' in every locale.
         */
        String diagnostic() {
            return "obstructed=" + obstructed
             + ",goal=" + goalCol + "," + goalRow
             + ",waypoint=" + routeIndex + "/" + route.size()
             + ",dir=" + format(directionX) + "," + format(directionY);
        }

        private static String format(double value) {
            return String.format(Locale.ROOT, "%.2f", value);
        }
    }

    /**
     * A priority queue entry: score is the cost so far plus the straight-line heuristic, so the
     * queue pops the most promising cell first.
     */
    private record RouteNode(int index, double score) {}

    /**
     * Sub-steps are at most max(4, 0.3 * margin) long. Example: dx=30, dy=40 and margin 20 give a
     * length of 50 and a step of 6, so ceil(8.33) = 9 sub-steps of (3.33, 4.44).
     */
    SweptMovement movePlayerSwept(PlayerBody body, double dx, double dy, double margin, double maxStep) {
        double startX = body.x();
        double startY = body.y();
        int samples = Math.max(1, (int) Math.ceil(Math.hypot(dx, dy) / Math.max(4.0, margin * 0.3)));
        double sampleDx = dx / samples;
        double sampleDy = dy / samples;
        for (int i = 0; i < samples; i++) {
            double beforeX = body.x();
            double beforeY = body.y();
            movePlayer(body, sampleDx, sampleDy, margin, maxStep);
            // Stops as soon as one sub-step makes no progress, because later identical sub-steps
            // would hit the same obstacle.
            if (Math.hypot(body.x() - beforeX, body.y() - beforeY) <= 0.01) {
                break;
            }
        }
        double movedX = body.x() - startX;
        double movedY = body.y() - startY;
        // An axis counts as blocked when the real motion differs from the request by more than 0.5
        // px; clamping at the world edge counts too.
        boolean xBlocked = Math.abs(movedX - dx) > 0.5;
        boolean yBlocked = Math.abs(movedY - dy) > 0.5;
        if (!xBlocked && !yBlocked) {
            return new SweptMovement(movedX, movedY, false, 0.0, 0.0);
        }
        // The normal opposes the requested direction on each blocked axis and is then normalised.
        // Example: dx>0 and dy>0 with both axes blocked give (-1, -1) / sqrt(2), about (-0.707,
        // -0.707).
        double normalX = xBlocked ? -Math.signum(dx) : 0.0;
        double normalY = yBlocked ? -Math.signum(dy) : 0.0;
        double length = Math.hypot(normalX, normalY);
        if (length > 0.0) {
            normalX /= length;
            normalY /= length;
        }
        return new SweptMovement(movedX, movedY, true, normalX, normalY);
    }

    /**
     * A single destination test with no fallbacks; the position is left untouched when the test
     * fails.
     */
    boolean tryMovePlayerBy(PlayerBody body, double dx, double dy, double margin) {
        double nextX = clamp(body.x() + dx, margin, context.worldWidth() - margin);
        double nextY = clamp(body.y() + dy, margin, context.worldHeight() - margin);
        if (!canMoveBody(body.x(), body.y(), nextX, nextY, margin,
                body.collisionSides(), body.collisionRotationBucket())) {
            return false;
        }
        body.setPosition(nextX, nextY);
        return true;
    }

    /**
     * Returns true only if it moved the body. The current spot is tested with the body's real
     * shape, but nearestOpenPoint searches with zero sides, so its answer is tested again with the
     * real shape before it is used.
     */
    boolean ensureOpenPosition(PlayerBody body, double maxDim, double maxMargin, double margin) {
        int sides = body.collisionSides();
        int rotationBucket = body.collisionRotationBucket();
        if (!isBlockedWorld(body.x(), body.y(), margin, sides, rotationBucket)) {
            return false;
        }
        // The current position, clamped into the world, is tried as a fallback point before the
        // spiral search around the current position.
        double fallbackX = clamp(body.x(), margin, context.worldWidth() - margin);
        double fallbackY = clamp(body.y(), margin, context.worldHeight() - margin);
        if (!isBlockedWorld(fallbackX, fallbackY, margin, sides, rotationBucket)) {
            body.setPosition(fallbackX, fallbackY);
            return true;
        }
        double[] safePosition = nearestOpenPoint(body.x(), body.y(), margin);
        if (!isBlockedWorld(safePosition[0], safePosition[1], margin, sides, rotationBucket)) {
            body.setPosition(safePosition[0], safePosition[1]);
            return true;
        }
        return false;
    }

    /**
     * Last resort for a stuck body: it steps sideways by min(0.65 * length, 0.75 * maxStep).
     * Example: a request of (4, 0) with maxStep 10 gives a step of 2.6, trying (0, 2.6) first and
     * then (0, -2.6).
     */
    private void slidePlayerAlongGeometry(PlayerBody body, double dx, double dy, double margin, double maxStep) {
        double length = Math.sqrt(dx * dx + dy * dy);
        if (length <= 0.01) {
            return;
        }
        double step = Math.min(length * 0.65, maxStep * 0.75);
        // (-dy, dx) is the motion turned 90 degrees counter-clockwise in maths axes; the negated
        // vector tried below is the other side.
        double perpendicularX = -dy / length * step;
        double perpendicularY = dx / length * step;
        if (tryMovePlayerBy(body, perpendicularX, perpendicularY, margin)) {
            return;
        }
        tryMovePlayerBy(body, -perpendicularX, -perpendicularY, margin);
    }

    /**
     * Slides along the first solid entity that the destination overlaps, as long as the motion
     * points into it. The motion's component along that entity's outward normal is removed,
     * leaving the tangent. Example: d = (3, 4) and n = (0, -1) give incoming = -4 and tangent (3,
     * 0).
     */
    private boolean slidePlayerAlongSolidSurface(PlayerBody body,
            double dx,
            double dy,
            double margin,
            double nextX,
            double nextY,
            int sides,
            int rotationBucket) {
        for (SemanticActionEntity entity : context.solidBodies()) {
            if (entity == null || entity.life <= 0 || !entity.solidBody) {
                continue;
            }
            // Only entities that actually block the destination are used; other entities in the
            // list cannot steer the slide.
            if (!SemanticKineticBodyPose.intersectsBody(entity, nextX, nextY, margin, sides, rotationBucket)) {
                continue;
            }
            SemanticKineticBodyPose.SurfaceNormal normal = SemanticKineticBodyPose.outwardSurfaceNormal(
                    entity, body.x(), body.y());
            double incoming = dx * normal.x() + dy * normal.y();
            // Zero or positive means moving along or away from the surface; the small negative
            // tolerance stops rounding noise from counting as contact.
            if (incoming >= -0.0001) {
                continue;
            }
            double tangentX = dx - incoming * normal.x();
            double tangentY = dy - incoming * normal.y();
            // Motion straight into the surface leaves no tangent worth trying, so the next entity
            // is checked.
            if (Math.hypot(tangentX, tangentY) <= 0.01) {
                continue;
            }
            // The 0.05 px outward push keeps the slid position just off the surface so that it
            // passes the overlap test. If the full tangent is blocked, half of it is tried next.
            if (tryMovePlayerBy(body,
                    tangentX + normal.x() * 0.05,
                    tangentY + normal.y() * 0.05,
                    margin)) {
                return true;
            }
            if (tryMovePlayerBy(body,
                    tangentX * 0.5 + normal.x() * 0.05,
                    tangentY * 0.5 + normal.y() * 0.05,
                    margin)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Zero sides and rotation bucket are used by default; the full overload checks tiles and then
     * every live solid entity.
     */
    boolean isBlockedWorld(double x, double y, double margin) {
        return isBlockedWorld(x, y, margin, 0);
    }

    boolean isBlockedWorld(double x, double y, double margin, int sides) {
        return isBlockedWorld(x, y, margin, sides, 0);
    }

    boolean isBlockedWorld(double x, double y, double margin, int sides, int rotationBucket) {
        if (isBlockedStaticWorld(x, y, margin, sides, rotationBucket)) {
            return true;
        }
        for (SemanticActionEntity entity : context.solidBodies()) {
            if (entity == null || entity.life <= 0 || !entity.solidBody) {
                continue;
            }
            if (SemanticKineticBodyPose.intersectsBody(entity, x, y, margin, sides, rotationBucket)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A public entry point to the tile-only test; solid entities are ignored.
     */
    boolean isBlockedStaticWorldPoint(double x, double y, double margin, int sides, int rotationBucket) {
        return isBlockedStaticWorld(x, y, margin, sides, rotationBucket);
    }

    /**
     * Covers the tiles under the square of side 2 * boundingRadius around the point and then runs
     * the exact shape-against-tile test on each blocked tile. Because tileCol and tileRow clamp, a
     * point outside the map is tested against the edge tiles.
     */
    private boolean isBlockedStaticWorld(double x, double y, double margin, int sides, int rotationBucket) {
        double radius = ActorCollisionGeometry.boundingRadius(margin, sides);
        int minCol = tileCol(x - radius);
        int maxCol = tileCol(x + radius);
        int minRow = tileRow(y - radius);
        int maxRow = tileRow(y + radius);
        for (int row = minRow; row <= maxRow; row++) {
            for (int col = minCol; col <= maxCol; col++) {
                if (!context.isBlockedTile(col, row)) {
                    continue;
                }
                double tileCenterX = tileCenterX(col);
                double tileCenterY = tileCenterY(row);
                if (ActorCollisionGeometry.bodyIntersectsTile(x, y, margin, sides, rotationBucket,
                        tileCenterX, tileCenterY, context.tileSize())) {
                    return true;
                }
            }
        }
        return false;
    }

    // Besides blocked tiles, only stable solid bodies count as navigation obstacles.
    private boolean isBlockedNavigationWorld(double x, double y, double margin, int sides) {
        // The rotation bucket is fixed at 0, so navigation tests ignore which way a polygon body
        // faces.
        if (isBlockedStaticWorld(x, y, margin, sides, 0)) {
            return true;
        }
        for (SemanticActionEntity entity : context.solidBodies()) {
            if (!isStableNavigationBody(entity)) {
                continue;
            }
            if (SemanticKineticBodyPose.intersectsBody(entity, x, y, margin, sides, 0)) {
                return true;
            }
        }
        return false;
    }

    boolean isBlockedNavigationPoint(double x, double y, double margin, int sides) {
        return isBlockedNavigationWorld(x, y, margin, sides);
    }

    /**
     * An entity is stable if it is hostile and not readily displaceable, or if it is persistent,
     * not clearable and in the "worldGeometry" runtime group. Stable bodies are routed around,
     * while others are handled only by short-range steering in canSteerBody.
     */
    private static boolean isStableNavigationBody(SemanticActionEntity entity) {
        if (entity == null || entity.life <= 0 || !entity.solidBody) {
            return false;
        }
        if (entity.hostileToPlayer && !SemanticGeometryImpactService.isReadilyDisplaceableGeometry(entity)) {
            return true;
        }
        return entity.persistentDuration
                && !SemanticGeometryImpactService.isClearableSolidGeometry(entity)
                && "worldGeometry".equals(entity.runtimeGroup);
    }

    /**
     * Leaves the direction at zero when the target is close or in plain sight, leaving movement to
     * local steering. Otherwise it follows a tile route, and the output is a unit vector toward
     * the next waypoint, or zero when the route is used up.
     */
    void updateRouteDirection(RouteState state,
            double originX,
            double originY,
            double targetX,
            double targetY,
            double margin,
            int sides) {
        // A non-finite target leaves the state unchanged, including the previous direction.
        if (state == null || !Double.isFinite(targetX) || !Double.isFinite(targetY)) {
            return;
        }
        // Within 0.45 of a tile of the target counts as arrived. Example: with 32 px tiles that is
        // 14.4 px.
        if (Math.hypot(targetX - originX, targetY - originY) <= context.tileSize() * 0.45) {
            state.clear();
            return;
        }
        if (segmentOpen(originX, originY, targetX, targetY, margin, sides)) {
            state.clear();
            return;
        }

        state.obstructed = true;
        int goalCol = tileCol(targetX);
        int goalRow = tileRow(targetY);
        // The route is rebuilt when the timer runs out, the target moves to another cell, the
        // waypoints are used up, or the next waypoint has become blocked; otherwise the old route
        // is reused for up to 45 calls.
        if (--state.repathTimer <= 0 || state.goalCol != goalCol || state.goalRow != goalRow
                || state.routeIndex >= state.route.size()
                || currentWaypointBlocked(state, margin, sides)) {
            buildRoute(state, tileCol(originX), tileRow(originY), goalCol, goalRow, margin, sides);
            state.repathTimer = 45;
        }

        // Waypoints within 0.34 of a tile (10.88 px for 32 px tiles) count as reached and are
        // skipped, so the body heads for the first waypoint that is still ahead of it.
        while (state.routeIndex < state.route.size()) {
            int index = state.route.get(state.routeIndex);
            double waypointX = tileCenterX(index % context.mapCols());
            double waypointY = tileCenterY(index / context.mapCols());
            double distance = Math.hypot(waypointX - originX, waypointY - originY);
            if (!(distance <= context.tileSize() * 0.34)) {
                state.directionX = (waypointX - originX) / distance;
                state.directionY = (waypointY - originY) / distance;
                return;
            }
            state.routeIndex++;
        }
        state.directionX = 0.0;
        state.directionY = 0.0;
    }

    /**
     * An index out of range reports not blocked, which leaves the decision to rebuild to the size
     * check in updateRouteDirection.
     */
    private boolean currentWaypointBlocked(RouteState state, double margin, int sides) {
        if (state.routeIndex < 0 || state.routeIndex >= state.route.size()) {
            return false;
        }
        int index = state.route.get(state.routeIndex);
        int col = index % context.mapCols();
        int row = index / context.mapCols();
        return !openCell(col, row, margin, sides);
    }

    /**
     * A* over 8-connected cells with Euclidean heuristic and costs of 1 for straight steps and
     * sqrt(2) for diagonal ones. If the blocked goal cell is not open, the nearest open cell
     * stands in for it. When the goal is not reached within the work limit, the route leads to the
     * visited cell closest in a straight line to the goal.
     */
    private void buildRoute(RouteState state, int startCol, int startRow,
            int goalCol, int goalRow, double margin, int sides) {
        int cols = context.mapCols();
        int total = cols * context.mapRows();
        state.ensureCapacity(total);
        // Stamps this search with a new revision so values left over from earlier searches count
        // as unvisited. When the counter wraps back to 1, all stamps are wiped so that an old
        // revision-1 stamp cannot match.
        state.revision = state.revision == Integer.MAX_VALUE ? 1 : state.revision + 1;
        if (state.revision == 1) {
            Arrays.fill(state.visitRevision, 0);
        }
        int startIndex = startRow * cols + startCol;
        int nearestGoal = nearestOpenCell(goalCol, goalRow, margin, sides);
        int resolvedGoalCol = nearestGoal % cols;
        int resolvedGoalRow = nearestGoal / cols;
        state.goalCol = resolvedGoalCol;
        state.goalRow = resolvedGoalRow;
        state.route = List.of();
        state.routeIndex = 0;
        // Starting on the goal cell leaves an empty route, and updateRouteDirection then sets a
        // zero direction.
        if (startIndex == nearestGoal) {
            return;
        }

        PriorityQueue<RouteNode> queue = new PriorityQueue<>(Comparator.comparingDouble(RouteNode::score));
        state.visitRevision[startIndex] = state.revision;
        state.scores[startIndex] = 0.0;
        state.cameFrom[startIndex] = -1;
        queue.add(new RouteNode(startIndex, heuristic(startCol, startRow, resolvedGoalCol, resolvedGoalRow)));
        int best = startIndex;
        double bestHeuristic = heuristic(startCol, startRow, resolvedGoalCol, resolvedGoalRow);
        int explored = 0;
        // Polls are capped at min(cell count, 8000). Improved scores add new queue entries without
        // removing old ones, so a cell can be polled more than once, and each poll counts toward
        // the cap.
        while (!queue.isEmpty() && explored++ < Math.min(total, 8000)) {
            int current = queue.poll().index();
            int currentCol = current % cols;
            int currentRow = current / cols;
            double currentHeuristic = heuristic(currentCol, currentRow, resolvedGoalCol, resolvedGoalRow);
            if (currentHeuristic < bestHeuristic) {
                best = current;
                bestHeuristic = currentHeuristic;
            }
            if (current == nearestGoal) {
                break;
            }
            for (int rowOffset = -1; rowOffset <= 1; rowOffset++) {
                for (int colOffset = -1; colOffset <= 1; colOffset++) {
                    if (colOffset == 0 && rowOffset == 0) {
                        continue;
                    }
                    int col = currentCol + colOffset;
                    int row = currentRow + rowOffset;
                    if (!openCell(col, row, margin, sides)) {
                        continue;
                    }
                    // A diagonal step needs both of the cells beside it to be open, so routes
                    // never cut a blocked corner.
                    if (colOffset != 0 && rowOffset != 0
                            && (!openCell(currentCol + colOffset, currentRow, margin, sides)
                            || !openCell(currentCol, currentRow + rowOffset, margin, sides))) {
                        continue;
                    }
                    int neighbor = row * cols + col;
                    double moveCost = colOffset != 0 && rowOffset != 0 ? 1.41421356237 : 1.0;
                    double score = state.scores[current] + moveCost;
                    // A neighbour already reached in this search is only updated when the new path
                    // is strictly cheaper.
                    if (state.visitRevision[neighbor] == state.revision && score >= state.scores[neighbor]) {
                        continue;
                    }
                    state.visitRevision[neighbor] = state.revision;
                    state.scores[neighbor] = score;
                    state.cameFrom[neighbor] = current;
                    queue.add(new RouteNode(neighbor, score + heuristic(col, row, resolvedGoalCol, resolvedGoalRow)));
                }
            }
        }
        // Reaching the goal at all, even if it was never polled, takes priority over the
        // closest-by-heuristic cell.
        if (state.visitRevision[nearestGoal] == state.revision) {
            best = nearestGoal;
        }
        if (best == startIndex) {
            return;
        }
        ArrayList<Integer> reversed = new ArrayList<>();
        // Walks the cameFrom links back to the start, stopping at the -1 that marks the start's
        // own link, so the start cell is not in the route.
        for (int index = best; index != startIndex && index >= 0; index = state.cameFrom[index]) {
            reversed.add(index);
        }
        Collections.reverse(reversed);
        state.route = List.copyOf(reversed);
    }

    boolean clearRouteSegment(double x1, double y1, double x2, double y2, double margin, int sides) {
        return segmentOpen(x1, y1, x2, y2, margin, sides);
    }

    /**
     * The same sampling as segmentOpen, but checked against tiles only, with rotation 0.
     */
    boolean clearStaticSegment(double x1, double y1, double x2, double y2, double margin, int sides) {
        double distance = Math.hypot(x2 - x1, y2 - y1);
        int samples = Math.max(1, (int) Math.ceil(
                distance / Math.max(12.0, context.tileSize() * 0.45)));
        for (int i = 1; i <= samples; i++) {
            double ratio = i / (double) samples;
            if (isBlockedStaticWorld(x1 + (x2 - x1) * ratio, y1 + (y2 - y1) * ratio,
                    margin, sides, 0)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Searches square rings of Chebyshev radius 1 to 8 around the cell, row by row from the top.
     * If nothing is open, it returns the cell holding world point (tileSize, tileSize), which is
     * column 1, row 1 on maps at least two cells wide and tall.
     */
    private int nearestOpenCell(int col, int row, double margin, int sides) {
        if (openCell(col, row, margin, sides)) {
            return row * context.mapCols() + col;
        }
        for (int radius = 1; radius <= 8; radius++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dx = -radius; dx <= radius; dx++) {
                    if (Math.max(Math.abs(dx), Math.abs(dy)) != radius) {
                        continue;
                    }
                    int checkCol = col + dx;
                    int checkRow = row + dy;
                    if (openCell(checkCol, checkRow, margin, sides)) {
                        return checkRow * context.mapCols() + checkCol;
                    }
                }
            }
        }
        return tileRow(context.tileSize()) * context.mapCols() + tileCol(context.tileSize());
    }

    /**
     * Cells outside the grid are closed. An open cell is judged only by its centre point, using
     * the navigation obstacle set.
     */
    private boolean openCell(int col, int row, double margin, int sides) {
        if (col < 0 || col >= context.mapCols() || row < 0 || row >= context.mapRows()) {
            return false;
        }
        return !isBlockedNavigationWorld(tileCenterX(col), tileCenterY(row), margin, sides);
    }

    /**
     * Samples are spaced at most max(12, 0.45 * tileSize) apart, from the first step up to and
     * including the end point; the start point itself is not tested. Example: 100 px with 32 px
     * tiles gives a spacing of 14.4 and 7 samples.
     */
    private boolean segmentOpen(double x1, double y1, double x2, double y2, double margin, int sides) {
        double distance = Math.hypot(x2 - x1, y2 - y1);
        int samples = Math.max(1, (int) Math.ceil(
                distance / Math.max(12.0, context.tileSize() * 0.45)));
        for (int i = 1; i <= samples; i++) {
            double ratio = i / (double) samples;
            if (isBlockedNavigationWorld(x1 + (x2 - x1) * ratio,
                    y1 + (y2 - y1) * ratio, margin, sides)) {
                return false;
            }
        }
        return true;
    }

    private static double heuristic(int col, int row, int goalCol, int goalRow) {
        return Math.hypot(goalCol - col, goalRow - row);
    }

    void updateLocalAvoidance(RouteState state, double originX, double originY,
            double desiredDx, double desiredDy, double margin, int sides, long entityKey) {
        updateLocalAvoidance(state, originX, originY, desiredDx, desiredDy,
                margin, sides, 0, entityKey);
    }

    /**
     * Keeps the desired heading when its lookahead point is clear; otherwise it fans out candidate
     * headings turned by k * pi/8 for k = 1..7 to both sides. The direction magnitude is min(1,
     * desired length), so slow requests stay slow.
     */
    void updateLocalAvoidance(RouteState state, double originX, double originY,
            double desiredDx, double desiredDy, double margin, int sides,
            int rotationBucket, long entityKey) {
        double length = Math.hypot(desiredDx, desiredDy);
        if (state == null || length <= 0.001) {
            if (state != null) {
                state.directionX = 0.0;
                state.directionY = 0.0;
            }
            return;
        }
        double unitX = desiredDx / length;
        double unitY = desiredDy / length;
        double speedRatio = Math.min(1.0, length);
        // The lookahead is margin + 10 to margin + 20 px, with up to 1.25 tiles in between.
        // Example: margin 12 and 32 px tiles give max(22, min(40, 32)) = 32.
        double lookahead = Math.max(margin + 10.0, Math.min(context.tileSize() * 1.25, margin + 20.0));
        if (canSteerBody(originX, originY, unitX, unitY, lookahead, margin, sides,
                steeringRotation(sides, unitX, unitY, rotationBucket))) {
            state.directionX = unitX * speedRatio;
            state.directionY = unitY * speedRatio;
            return;
        }

        // The low bit of entityKey picks which side is tried first and gets a small bonus, so
        // different agents tend to break ties to different sides instead of mirroring each other.
        int sign = (entityKey & 1L) == 0L ? 1 : -1;
        double bestX = 0.0;
        double bestY = 0.0;
        double bestScore = Double.NEGATIVE_INFINITY;
        double fallbackX = 0.0;
        double fallbackY = 0.0;
        double fallbackScore = Double.NEGATIVE_INFINITY;
        for (int step = 1; step <= 7; step++) {
            double angle = step * Math.PI / 8.0;
            for (int branch = 0; branch < 2; branch++) {
                int turnSign = branch == 0 ? sign : -sign;
                double rotatedAngle = angle * turnSign;
                double candidateX = unitX * Math.cos(rotatedAngle) - unitY * Math.sin(rotatedAngle);
                double candidateY = unitX * Math.sin(rotatedAngle) + unitY * Math.cos(rotatedAngle);
                if (canSteerBody(originX, originY, candidateX, candidateY, lookahead, margin, sides,
                        steeringRotation(sides, candidateX, candidateY, rotationBucket))) {
                    double forward = candidateX * unitX + candidateY * unitY;
                    // Progress along the desired heading is weighted most, with a smaller term for
                    // turning less. Example: k = 1 on the preferred side gives 0.924 * 1.4 + 0.875
                    // * 0.35 + 0.015, about 1.62.
                    double score = forward * 1.4
                            + (1.0 - angle / Math.PI) * 0.35
                            + (turnSign == sign ? 0.015 : 0.0);
                    if (score > fallbackScore) {
                        fallbackScore = score;
                        fallbackX = candidateX;
                        fallbackY = candidateY;
                    }
                    // Headings at 90 degrees or more to the desired one (k >= 4, forward <= 0.05)
                    // may only be used as the fallback, so a heading that makes progress wins
                    // whenever one is clear.
                    if (forward <= 0.05) {
                        continue;
                    }
                    if (score > bestScore) {
                        bestScore = score;
                        bestX = candidateX;
                        bestY = candidateY;
                    }
                }
            }
        }
        if (bestScore > Double.NEGATIVE_INFINITY) {
            state.directionX = bestX * speedRatio;
            state.directionY = bestY * speedRatio;
            return;
        }
        if (fallbackScore > Double.NEGATIVE_INFINITY) {
            state.directionX = fallbackX * speedRatio;
            state.directionY = fallbackY * speedRatio;
            return;
        }
        state.directionX = 0.0;
        state.directionY = 0.0;
    }

    /**
     * Tiles are probed at the full lookahead. Stable bodies are probed at the full lookahead as
     * well, while other live solid bodies are probed only nearProbe ahead, between 4 and 8 px (for
     * example 5.6 for margin 12), so movable bodies block only when they are very close.
     */
    private boolean canSteerBody(double originX, double originY, double directionX, double directionY,
            double distance, double margin, int sides, int rotationBucket) {
        if (isBlockedStaticWorld(originX + directionX * distance, originY + directionY * distance,
                margin, sides, rotationBucket)) {
            return false;
        }

        double nearProbe = Math.min(distance, Math.max(4.0, Math.min(8.0, margin * 0.3 + 2.0)));
        for (SemanticActionEntity entity : context.solidBodies()) {
            if (entity == null || entity.life <= 0 || !entity.solidBody) {
                continue;
            }
            double probeDistance = isStableNavigationBody(entity) ? distance : nearProbe;
            double probeX = originX + directionX * probeDistance;
            double probeY = originY + directionY * probeDistance;
            if (!SemanticKineticBodyPose.intersectsBody(entity, probeX, probeY, margin, sides, rotationBucket)) {
                continue;
            }
            boolean alreadyOverlapping = SemanticKineticBodyPose.intersectsBody(
                    entity, originX, originY, margin, sides, rotationBucket);
            // A probe that overlaps a body the agent already overlaps is allowed if it moves away
            // from that body's centre, so agents can steer out of overlap instead of freezing.
            if (alreadyOverlapping
                    && Math.hypot(probeX - entity.x, probeY - entity.y)
                    > Math.hypot(originX - entity.x, originY - entity.y) + 0.01) {
                continue;
            }
            return false;
        }
        return true;
    }

    /**
     * A body with zero sides, or with no usable direction, keeps the caller's bucket; a polygon
     * body is tested turned to face the candidate heading.
     */
    private static int steeringRotation(int sides, double directionX, double directionY,
            int fallbackRotationBucket) {
        if (sides == 0 || Math.hypot(directionX, directionY) <= 0.001) {
            return fallbackRotationBucket;
        }
        return ActorCollisionGeometry.rotationBucket(Math.atan2(directionY, directionX));
    }

    /**
     * Tries the preferred point first and then rings of candidate points every 2.5 px out to
     * max(12, min(0.9 * tileSize, 0.65 * radius + 6)). Example: radius 20 and 32 px tiles give 19,
     * so there are seven rings from 2.5 to 17.5 px.
     */
    BodyRecovery recoverBodyOverlap(double originX, double originY, double preferredX,
            double preferredY, double radius, int sides, int rotationBucket) {
        if (!isBlockedWorld(originX, originY, radius, sides, rotationBucket)) {
            return BodyRecovery.unchanged(originX, originY);
        }

        double validX = clamp(preferredX, radius, context.worldWidth() - radius);
        double validY = clamp(preferredY, radius, context.worldHeight() - radius);
        double preferredDistance = Math.hypot(validX - originX, validY - originY);
        if (preferredDistance > 0.01
                && !isBlockedWorld(validX, validY, radius, sides, rotationBucket)) {
            return recovery(originX, originY, validX, validY);
        }

        double preferredAngle = preferredDistance > 0.01
                ? Math.atan2(validY - originY, validX - originX)
                : 0.0;
        double maxDistance = Math.max(12.0,
                Math.min(context.tileSize() * 0.9, radius * 0.65 + 6.0));
        for (double distance = 2.5; distance <= maxDistance + 0.01; distance += 2.5) {
            // Rays alternate around the preferred angle: ray 0 points at it, then +1, -1, +2, -2
            // angular steps of 2*pi/rays, so the free point closest in angle to the preference is
            // found first.
            int rays = distance < 10.0 ? 16 : 24;
            for (int ray = 0; ray < rays; ray++) {
                int steps = ray == 0 ? 0 : (ray + 1) / 2;
                double angle = preferredAngle + steps
                        * ((ray & 1) == 0 ? -1 : 1) * Math.PI * 2.0 / rays;
                double candidateX = clamp(originX + Math.cos(angle) * distance,
                        radius, context.worldWidth() - radius);
                double candidateY = clamp(originY + Math.sin(angle) * distance,
                        radius, context.worldHeight() - radius);
                if (!isBlockedWorld(candidateX, candidateY, radius, sides, rotationBucket)) {
                    return recovery(originX, originY, candidateX, candidateY);
                }
            }
        }
        return BodyRecovery.unchanged(originX, originY);
    }

    /**
     * The 0.001 floor on the distance keeps the division finite when the chosen point is the
     * origin itself.
     */
    private BodyRecovery recovery(double originX, double originY, double x, double y) {
        double dx = x - originX;
        double dy = y - originY;
        double distance = Math.max(0.001, Math.hypot(dx, dy));
        return new BodyRecovery(true, x, y, dx / distance, dy / distance, distance);
    }

    /**
     * Tests the entity's own shape against blocked tiles only, choosing the polygon test or the
     * oriented-box test according to the entity. In the box test, each tile is modelled as a
     * square body of half-size tileSize/2 with 4 sides and rotation 0.
     */
    boolean isBlockedWorld(SemanticActionEntity entity, double x, double y) {
        if (entity == null) {
            return false;
        }
        double radius = SemanticKineticBodyPose.broadRadius(entity);
        int minCol = tileCol(x - radius);
        int maxCol = tileCol(x + radius);
        int minRow = tileRow(y - radius);
        int maxRow = tileRow(y + radius);
        for (int row = minRow; row <= maxRow; row++) {
            for (int col = minCol; col <= maxCol; col++) {
                if (!context.isBlockedTile(col, row)) {
                    continue;
                }
                double tileX = tileCenterX(col);
                double tileY = tileCenterY(row);
                if (SemanticKineticBodyPose.usesPolygonBody(entity)) {
                    if (ActorCollisionGeometry.bodyIntersectsTile(
                            x,
                            y,
                            SemanticKineticBodyPose.polygonCollisionRadius(entity),
                            SemanticKineticBodyPose.polygonSides(entity),
                            SemanticKineticBodyPose.rotationBucket(entity),
                            tileX,
                            tileY,
                            context.tileSize())) {
                        return true;
                    }
                } else if (ActorCollisionGeometry.orientedBoxIntersectsBody(
                        x,
                        y,
                        SemanticKineticBodyPose.directionX(entity),
                        SemanticKineticBodyPose.directionY(entity),
                        SemanticKineticBodyPose.width(entity),
                        SemanticKineticBodyPose.depth(entity),
                        tileX,
                        tileY,
                        context.tileSize() * 0.5,
                        4,
                        0)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean canMoveBody(double fromX, double fromY, double toX, double toY, double margin, int sides) {
        return canMoveBody(fromX, fromY, toX, toY, margin, sides, 0);
    }

    /**
     * The destination is blocked by any blocked tile. It is also blocked by any live solid entity
     * it overlaps, unless the body already overlapped that entity and the move takes it more than
     * 0.01 px farther from the entity's centre, which lets trapped bodies escape.
     */
    private boolean canMoveBody(double fromX, double fromY, double toX, double toY, double margin, int sides, int rotationBucket) {
        if (isBlockedStaticWorld(toX, toY, margin, sides, rotationBucket)) {
            return false;
        }
        for (SemanticActionEntity entity : context.solidBodies()) {
            if (entity == null || entity.life <= 0 || !entity.solidBody) {
                continue;
            }
            if (!SemanticKineticBodyPose.intersectsBody(entity, toX, toY, margin, sides, rotationBucket)) {
                continue;
            }
            boolean alreadyOverlapping = SemanticKineticBodyPose.intersectsBody(entity, fromX, fromY, margin, sides, rotationBucket);
            if (alreadyOverlapping
                    && Math.hypot(toX - entity.x, toY - entity.y)
                    > Math.hypot(fromX - entity.x, fromY - entity.y) + 0.01) {
                continue;
            }
            return false;
        }
        return true;
    }

    /**
     * Tests points with zero sides and stays 2 px inside the clamped world bounds. The rings are
     * 18 px apart, out to 36 rings (648 px), with max(12, 10 * ring) samples each. The first ring
     * with any open sample returns its closest one.
     */
    double[] nearestOpenPoint(double fromX, double fromY, double margin) {
        double startX = clamp(fromX, margin + 2.0, context.worldWidth() - margin - 2.0);
        double startY = clamp(fromY, margin + 2.0, context.worldHeight() - margin - 2.0);
        if (!isBlockedWorld(startX, startY, margin)) {
            return new double[] {startX, startY};
        }

        double closestX = startX;
        double closestY = startY;
        double bestDistance = Double.MAX_VALUE;
        for (int ring = 1; ring <= 36; ring++) {
            double radius = ring * 18.0;
            int samples = Math.max(12, ring * 10);
            for (int sample = 0; sample < samples; sample++) {
                double angle = sample * Math.PI * 2.0 / samples;
                double candidateX = clamp(startX + Math.cos(angle) * radius, margin + 2.0, context.worldWidth() - margin - 2.0);
                double candidateY = clamp(startY + Math.sin(angle) * radius, margin + 2.0, context.worldHeight() - margin - 2.0);
                if (!isBlockedWorld(candidateX, candidateY, margin)) {
                    double dx = candidateX - startX;
                    double dy = candidateY - startY;
                    double distanceSq = dx * dx + dy * dy;
                    if (distanceSq < bestDistance) {
                        bestDistance = distanceSq;
                        closestX = candidateX;
                        closestY = candidateY;
                    }
                }
            }
            if (bestDistance < Double.MAX_VALUE) {
                return new double[] {closestX, closestY};
            }
        }

        // If no ring is free, every interior tile centre is scanned, skipping the border tiles.
        // When nothing is open, the clamped start point is returned even though it is blocked, so
        // callers must test the result again.
        for (int row = 1; row < context.mapRows() - 1; row++) {
            for (int col = 1; col < context.mapCols() - 1; col++) {
                double candidateX = tileCenterX(col);
                double candidateY = tileCenterY(row);
                if (isBlockedWorld(candidateX, candidateY, margin)) {
                    continue;
                }
                double dx = candidateX - startX;
                double dy = candidateY - startY;
                double distanceSq = dx * dx + dy * dy;
                if (distanceSq < bestDistance) {
                    bestDistance = distanceSq;
                    closestX = candidateX;
                    closestY = candidateY;
                }
            }
        }
        return new double[] {closestX, closestY};
    }

    /**
     * Truncates toward zero and clamps into the grid, so any coordinate maps to a valid column,
     * with out-of-world values landing on the edge tile.
     */
    int tileCol(double worldX) {
        return Math.max(0, Math.min(context.mapCols() - 1, (int) (worldX / context.tileSize())));
    }

    int tileRow(double worldY) {
        return Math.max(0, Math.min(context.mapRows() - 1, (int) (worldY / context.tileSize())));
    }

    /**
     * Not clamped, so columns outside the grid give centres outside the world.
     */
    double tileCenterX(int col) {
        return col * context.tileSize() + context.tileSize() / 2.0;
    }

    double tileCenterY(int row) {
        return row * context.tileSize() + context.tileSize() / 2.0;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
