/**
 * Builds a closed boundary polygon around an action entity and answers point-in-shape,
 * nearest-boundary-point, arc-length sampling and perimeter queries against it. The polygon is
 * built lazily by ensureConfigured on the first query and cached on the entity as vertices
 * relative to action.x and action.y, with a vertex count and a cached perimeter. Shape sources are
 * tried in a fixed order: the entity's area polygon, then a width by depth rectangle turned to the
 * dx/dy heading, then a regular polygon for a named visual primitive at action.radius. Every
 * public query except supportsPath calls ensureConfigured first and returns false, null or 0 when
 * no shape can be built. A safety margin pushes each vertex outward from the center before edges
 * are measured, so nearest, sample and perimeter can follow a path wider than the stored shape.
 */
final class SemanticBoundaryPathService {
    /**
     * A point on the boundary in world coordinates, the unit direction of its edge in vertex
     * order, and its arc-length distance from vertex 0.
     */
    record Sample(double x, double y, double tangentX, double tangentY, double distance) {}

    private SemanticBoundaryPathService() {
    }

    /**
     * Checks the same sources, in the same order, that ensureConfigured uses to build a shape, but
     * neither reads nor fills the cache.
     */
    static boolean supportsPath(SemanticActionEntity action) {
        if (action == null) {
            return false;
        }
        if (SemanticAreaPolygonService.hasPolygon(action)) {
            return true;
        }
        if (action.width > 0 && action.depth > 0) {
            return true;
        }
        // A null primitive becomes an empty string because a string switch on null throws
        // NullPointerException.
        return switch (action.visualPrimitive == null ? "" : action.visualPrimitive) {
            case "TRIANGLE", "SQUARE", "DIAMOND", "HEXAGON", "HEPTAGON" -> true;
            default -> false;
        };
    }

    /**
     * Even-odd ray casting in local coordinates against the raw stored vertices, so the safety
     * margin has no effect here; j starts at the last vertex so the first edge tested is the
     * closing edge.
     */
    static boolean contains(SemanticActionEntity action, double px, double py) {
        if (!ensureConfigured(action)) {
            return false;
        }
        boolean inside = false;
        double localX = px - action.x;
        double localY = py - action.y;
        int j = action.boundaryShapeCount - 1;
        for (int i = 0; i < action.boundaryShapeCount; j = i++) {
            double xi = action.boundaryShapeLocalX[i];
            double yi = action.boundaryShapeLocalY[i];
            double xj = action.boundaryShapeLocalX[j];
            double yj = action.boundaryShapeLocalY[j];
            // The straddle test must pass before the division runs, so yj - yi is never zero
            // there; horizontal edges are skipped entirely.
            boolean intersect = ((yi > localY) != (yj > localY))
                    && (localX < (xj - xi) * (localY - yi) / (yj - yi) + xi);
            if (intersect) {
                inside = !inside;
            }
        }
        return inside;
    }

    /**
     * Projects the point onto each margin-expanded edge, clamps t to [0, 1] and keeps the closest
     * projection. The strict comparison keeps the earlier edge on ties. Example: edge (0,0) to
     * (10,0) with point (4,3) gives t = 0.4, sample (4,0), distance traversed + 4.
     */
    static Sample nearest(SemanticActionEntity action, double px, double py, double safetyMargin) {
        if (!ensureConfigured(action)) {
            return null;
        }
        Sample best = null;
        double bestDistanceSq = Double.POSITIVE_INFINITY;
        double traversed = 0;
        for (int i = 0; i < action.boundaryShapeCount; i++) {
            int j = (i + 1) % action.boundaryShapeCount;
            double ax = vertexX(action, i, safetyMargin);
            double ay = vertexY(action, i, safetyMargin);
            double bx = vertexX(action, j, safetyMargin);
            double by = vertexY(action, j, safetyMargin);
            double dx = bx - ax;
            double dy = by - ay;
            // The 0.001 floor avoids dividing by zero when two vertices coincide.
            double length = Math.max(0.001, Math.hypot(dx, dy));
            double t = Math.max(0, Math.min(1, ((px - ax) * dx + (py - ay) * dy) / (length * length)));
            double sx = ax + dx * t;
            double sy = ay + dy * t;
            double ddx = px - sx;
            double ddy = py - sy;
            double distanceSq = ddx * ddx + ddy * ddy;
            if (distanceSq < bestDistanceSq) {
                bestDistanceSq = distanceSq;
                best = new Sample(sx, sy, dx / length, dy / length, traversed + length * t);
            }
            traversed += length;
        }
        return best;
    }

    static Sample sample(SemanticActionEntity action, double distanceAlongPath, double safetyMargin) {
        if (!ensureConfigured(action)) {
            return null;
        }
        double total = perimeter(action, safetyMargin);
        if (total <= 0.001) {
            return null;
        }
        // Java's % keeps the dividend's sign, so -1 on a perimeter of 10 gives -1, and adding
        // total wraps it to 9.
        double distance = distanceAlongPath % total;
        if (distance < 0) {
            distance += total;
        }
        double traversed = 0;
        for (int i = 0; i < action.boundaryShapeCount; i++) {
            int j = (i + 1) % action.boundaryShapeCount;
            double ax = vertexX(action, i, safetyMargin);
            double ay = vertexY(action, i, safetyMargin);
            double bx = vertexX(action, j, safetyMargin);
            double by = vertexY(action, j, safetyMargin);
            double dx = bx - ax;
            double dy = by - ay;
            double length = Math.max(0.001, Math.hypot(dx, dy));
            // The last edge always answers, which catches distances that rounding pushes past the
            // summed edge lengths.
            if (distance <= traversed + length || i == action.boundaryShapeCount - 1) {
                double t = Math.max(0, Math.min(1, (distance - traversed) / length));
                return new Sample(ax + dx * t, ay + dy * t, dx / length, dy / length, distance);
            }
            traversed += length;
        }
        return null;
    }

    /**
     * When the margin is 0.001 or less, the cached perimeter of the unexpanded shape is returned.
     * Otherwise the expanded edges are summed again on every call.
     */
    static double perimeter(SemanticActionEntity action, double safetyMargin) {
        if (!ensureConfigured(action)) {
            return 0;
        }
        if (safetyMargin <= 0.001) {
            return action.boundaryShapePerimeter;
        }
        double total = 0;
        for (int i = 0; i < action.boundaryShapeCount; i++) {
            int j = (i + 1) % action.boundaryShapeCount;
            total += Math.hypot(vertexX(action, j, safetyMargin) - vertexX(action, i, safetyMargin),
                    vertexY(action, j, safetyMargin) - vertexY(action, i, safetyMargin));
        }
        return total;
    }

    /**
     * A shape already cached with three or more vertices is reused. Otherwise world-space area
     * polygon points are made local by subtracting the entity position.
     */
    private static boolean ensureConfigured(SemanticActionEntity action) {
        if (!supportsPath(action)) {
            return false;
        }
        if (action.boundaryShapeCount >= 3 && action.boundaryShapeLocalX != null && action.boundaryShapeLocalY != null) {
            return true;
        }
        if (SemanticAreaPolygonService.hasPolygon(action)) {
            action.boundaryShapeLocalX = new double[action.areaPolygonCount];
            action.boundaryShapeLocalY = new double[action.areaPolygonCount];
            for (int i = 0; i < action.areaPolygonCount; i++) {
                action.boundaryShapeLocalX[i] = action.areaPolygonX[i] - action.x;
                action.boundaryShapeLocalY[i] = action.areaPolygonY[i] - action.y;
            }
            finish(action, action.areaPolygonCount);
            return true;
        }
        if (action.width > 0 && action.depth > 0) {
            double halfWidth = action.width / 2.0;
            double halfDepth = action.depth / 2.0;
            // Depth lies along local x and width along local y, so after rotation by atan2(dy, dx)
            // the depth runs along the heading.
            double[] xs = { -halfDepth, halfDepth, halfDepth, -halfDepth };
            double[] ys = { -halfWidth, -halfWidth, halfWidth, halfWidth };
            configureRegular(action, xs, ys, Math.atan2(action.dy, action.dx));
            return true;
        }
        int sides;
        switch (action.visualPrimitive == null ? "" : action.visualPrimitive) {
            case "TRIANGLE" -> sides = 3;
            case "SQUARE", "DIAMOND" -> sides = 4;
            case "HEXAGON" -> sides = 6;
            case "HEPTAGON" -> sides = 7;
            default -> sides = 0;
        }
        if (sides < 3) {
            return false;
        }
        // A diamond starts at 45 degrees, a square at the heading angle, and every other shape at
        // -90 degrees. For a square, this puts a corner on the heading.
        double base = "DIAMOND".equals(action.visualPrimitive)
                ? Math.PI / 4.0
                : "SQUARE".equals(action.visualPrimitive)
                ? Math.atan2(action.dy, action.dx)
                : -Math.PI / 2.0;
        double[] xs = new double[sides];
        double[] ys = new double[sides];
        for (int i = 0; i < sides; i++) {
            double angle = base + i * Math.PI * 2.0 / sides;
            xs[i] = Math.cos(angle) * action.radius;
            ys[i] = Math.sin(angle) * action.radius;
        }
        // The rotation is 0 because the base angle already carries the orientation.
        configureRegular(action, xs, ys, 0);
        return true;
    }

    /**
     * Applies the standard 2D rotation matrix to each vertex; if the arrays differ in length, only
     * the shorter length is used.
     */
    private static void configureRegular(SemanticActionEntity action, double[] localX, double[] localY, double rotation) {
        int count = Math.min(localX.length, localY.length);
        action.boundaryShapeLocalX = new double[count];
        action.boundaryShapeLocalY = new double[count];
        double sin = Math.sin(rotation);
        double cos = Math.cos(rotation);
        for (int i = 0; i < count; i++) {
            action.boundaryShapeLocalX[i] = localX[i] * cos - localY[i] * sin;
            action.boundaryShapeLocalY[i] = localX[i] * sin + localY[i] * cos;
        }
        finish(action, count);
    }

    /**
     * Sets the vertex count and caches the closed-loop perimeter, including the edge from the last
     * vertex back to the first.
     */
    private static void finish(SemanticActionEntity action, int count) {
        action.boundaryShapeCount = count;
        action.boundaryShapePerimeter = 0;
        for (int i = 0; i < count; i++) {
            int j = (i + 1) % count;
            action.boundaryShapePerimeter += Math.hypot(action.boundaryShapeLocalX[j] - action.boundaryShapeLocalX[i],
                    action.boundaryShapeLocalY[j] - action.boundaryShapeLocalY[i]);
        }
    }

    /**
     * Moves the vertex radially away from the center by safetyMargin. Example: local (3,4) with
     * margin 5 becomes (6,8) before action.x is added. A vertex at the center barely moves because
     * of the 0.001 floor.
     */
    private static double vertexX(SemanticActionEntity action, int index, double safetyMargin) {
        double lx = action.boundaryShapeLocalX[index];
        double ly = action.boundaryShapeLocalY[index];
        double len = Math.max(0.001, Math.hypot(lx, ly));
        return action.x + lx + (lx / len) * safetyMargin;
    }

    private static double vertexY(SemanticActionEntity action, int index, double safetyMargin) {
        double lx = action.boundaryShapeLocalX[index];
        double ly = action.boundaryShapeLocalY[index];
        double len = Math.max(0.001, Math.hypot(lx, ly));
        return action.y + ly + (ly / len) * safetyMargin;
    }
}
