/**
 * Stores a simplified polygon on an action entity and answers geometry queries about it. configure
 * copies the raw vertices, drops a closing vertex that repeats the first, and removes the flattest
 * vertices until the count fits the cap, then writes the arrays and the count to the entity.
 * hasPolygon guards every query: contains uses even-odd ray crossing, intersectsCircle adds an
 * edge-distance test, and signedArea sums the shoelace terms.
 */
final class SemanticAreaPolygonService {
    private SemanticAreaPolygonService() {
    }

    static void configure(SemanticActionEntity entity, double[] rawX,
                          double[] rawY, int rawCount, int maxVertices) {
        // Fewer than three raw points leaves the entity's existing polygon fields unchanged.
        if (entity == null || rawX == null || rawY == null || rawCount < 3) {
            return;
        }
        // The count is clipped to the shorter array; if either array holds fewer than 3 entries,
        // the stored count is below 3 and hasPolygon reports false.
        int safeCount = Math.min(rawCount, Math.min(rawX.length, rawY.length));
        int cap = Math.max(3, maxVertices);
        double[] x = new double[safeCount];
        double[] y = new double[safeCount];
        System.arraycopy(rawX, 0, x, 0, safeCount);
        System.arraycopy(rawY, 0, y, 0, safeCount);
        // A last vertex within 0.001 of the first is treated as a closing duplicate and dropped,
        // but only above 3 vertices, so a triangle keeps all three.
        if (safeCount > 3
                && Math.abs(x[0] - x[safeCount - 1]) < 0.001
                && Math.abs(y[0] - y[safeCount - 1]) < 0.001) {
            safeCount--;
        }
        // Each pass removes one vertex by shifting the later entries left; for example, with 5
        // vertices, a cap of 4 and index 2 removed, moveCount is 2.
        while (safeCount > cap) {
            int remove = leastSignificantVertex(x, y, safeCount);
            // A result of -1 means no cross value compared below infinity, as with NaN
            // coordinates, so the loop stops instead of spinning.
            if (remove < 0) {
                break;
            }
            int moveCount = safeCount - remove - 1;
            if (moveCount > 0) {
                System.arraycopy(x, remove + 1, x, remove, moveCount);
                System.arraycopy(y, remove + 1, y, remove, moveCount);
            }
            safeCount--;
        }
        entity.areaPolygonX = new double[safeCount];
        entity.areaPolygonY = new double[safeCount];
        System.arraycopy(x, 0, entity.areaPolygonX, 0, safeCount);
        System.arraycopy(y, 0, entity.areaPolygonY, 0, safeCount);
        entity.areaPolygonCount = safeCount;
    }

    static boolean hasPolygon(SemanticActionEntity entity) {
        return entity != null
                && entity.areaPolygonCount >= 3
                && entity.areaPolygonX != null
                && entity.areaPolygonY != null
                && entity.areaPolygonX.length >= entity.areaPolygonCount
                && entity.areaPolygonY.length >= entity.areaPolygonCount;
    }

    static boolean intersectsCircle(SemanticActionEntity entity,
                                    double circleX, double circleY,
                                    double radius) {
        if (!hasPolygon(entity)) {
            return false;
        }
        // A circle whose centre lies inside the polygon intersects it, whatever the radius.
        if (contains(entity, circleX, circleY)) {
            return true;
        }
        // A negative radius is clamped to 0, so the test then only catches a centre lying on an
        // edge.
        double maxDistanceSq = Math.max(0.0, radius) * Math.max(0.0, radius);
        for (int i = 0; i < entity.areaPolygonCount; i++) {
            int next = (i + 1) % entity.areaPolygonCount;
            double distanceSq = pointSegmentDistanceSq(circleX, circleY,
                    entity.areaPolygonX[i], entity.areaPolygonY[i],
                    entity.areaPolygonX[next], entity.areaPolygonY[next]);
            if (distanceSq <= maxDistanceSq) {
                return true;
            }
        }
        return false;
    }

    static boolean contains(SemanticActionEntity entity, double pointX,
                            double pointY) {
        if (!hasPolygon(entity)) {
            return false;
        }
        boolean inside = false;
        // j trails i, so the pairs cover every edge, including the closing edge from the last
        // vertex back to the first.
        for (int i = 0, j = entity.areaPolygonCount - 1;
             i < entity.areaPolygonCount; j = i++) {
            double firstX = entity.areaPolygonX[i];
            double firstY = entity.areaPolygonY[i];
            double secondX = entity.areaPolygonX[j];
            double secondY = entity.areaPolygonY[j];
            // An edge counts when it straddles the horizontal line through the point and crosses
            // that line to the right of the point; the straddle test rules out horizontal edges,
            // so the division never uses a zero denominator.
            boolean crosses = ((firstY > pointY) != (secondY > pointY))
                    && pointX < ((secondX - firstX)
                    * (pointY - firstY)
                    / (secondY - firstY) + firstX);
            if (crosses) {
                inside = !inside;
            }
        }
        return inside;
    }

    /**
     * The result is positive when the vertices run counterclockwise in y-up axes and negative when
     * they run clockwise.
     */
    static double signedArea(SemanticActionEntity entity) {
        if (!hasPolygon(entity)) {
            return 0.0;
        }
        double area = 0.0;
        for (int i = 0; i < entity.areaPolygonCount; i++) {
            int next = (i + 1) % entity.areaPolygonCount;
            area += entity.areaPolygonX[i] * entity.areaPolygonY[next]
                    - entity.areaPolygonX[next] * entity.areaPolygonY[i];
        }
        return area * 0.5;
    }

    /**
     * The cross product magnitude is twice the area of the triangle a vertex forms with its
     * neighbours, so the smallest marks the flattest vertex, with ties going to the earliest
     * index; for example, (0,0), (1,0), (2,0) gives 0.
     */
    private static int leastSignificantVertex(double[] x, double[] y,
                                              int count) {
        int removeIndex = -1;
        double smallest = Double.POSITIVE_INFINITY;
        for (int i = 0; i < count; i++) {
            int previous = Math.floorMod(i - 1, count);
            int next = (i + 1) % count;
            double cross = Math.abs((x[i] - x[previous]) * (y[next] - y[previous])
                    - (y[i] - y[previous]) * (x[next] - x[previous]));
            if (cross < smallest) {
                smallest = cross;
                removeIndex = i;
            }
        }
        return removeIndex;
    }

    private static double pointSegmentDistanceSq(double pointX, double pointY,
                                                 double startX, double startY,
                                                 double endX, double endY) {
        double deltaX = endX - startX;
        double deltaY = endY - startY;
        double lengthSq = deltaX * deltaX + deltaY * deltaY;
        // A near-zero-length edge is treated as a single point, so the projection never divides by
        // zero.
        if (lengthSq <= 0.000001) {
            double offsetX = pointX - startX;
            double offsetY = pointY - startY;
            return offsetX * offsetX + offsetY * offsetY;
        }
        double factor = ((pointX - startX) * deltaX
                + (pointY - startY) * deltaY) / lengthSq;
        // The projection factor is clamped to 0..1 so the closest point stays on the segment,
        // falling back to the nearer endpoint.
        factor = Math.max(0.0, Math.min(1.0, factor));
        double closestX = startX + deltaX * factor;
        double closestY = startY + deltaY * factor;
        double offsetX = pointX - closestX;
        double offsetY = pointY - closestY;
        return offsetX * offsetX + offsetY * offsetY;
    }
}
