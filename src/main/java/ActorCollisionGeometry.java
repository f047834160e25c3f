/**
 * Precomputes unit vertex tables for bodies with 3 to 12 sides, each pre-rotated into 16 fixed
 * angle steps, and uses them to test overlap between bodies, circles, oriented boxes and tiles. A
 * body is a center, a radius, a side count and a rotation bucket, and any side count below 3 means
 * a circle. Each intersection test first compares the center distance against the summed bounding
 * radii, then runs an exact test: containment plus edge distance for a circle against a polygon,
 * separating axes for polygon pairs and for a polygon against a box, or closest-point clamping for
 * a circle against a box. Overloads without a bucket use bucket 0, and tile tests reuse the box
 * test with an x-aligned axis.
 */
final class ActorCollisionGeometry {
    /**
     * Side count for a round body; sides returns this for choices other than triangle or square,
     * and every test treats any count below 3 the same way.
     */
    static final int CIRCLE = 0;

    private static final int MIN_SIDES = 3;
    private static final int MAX_SIDES = 12;
    /**
     * Each bucket is one sixteenth of a turn, so body rotation is snapped to 22.5 degree steps.
     */
    private static final int ROTATION_BUCKETS = 16;
    /**
     * Indexed directly by side count, so rows 0 to 2 stay null and only 3 to 12 may be looked up.
     */
    private static final double[][] UNIT_X = new double[MAX_SIDES + 1][];
    private static final double[][] UNIT_Y = new double[MAX_SIDES + 1][];
    /**
     * Indexed as [sides][bucket][vertex]; each row is the unit table rotated by that bucket's
     * angle, so the tests never call sin or cos.
     */
    private static final double[][][] ROTATED_X = new double[MAX_SIDES + 1][ROTATION_BUCKETS][];
    private static final double[][][] ROTATED_Y = new double[MAX_SIDES + 1][ROTATION_BUCKETS][];

    static {
        for (int sides = MIN_SIDES; sides <= MAX_SIDES; sides++) {
            UNIT_X[sides] = new double[sides];
            UNIT_Y[sides] = new double[sides];
            // The triangle is hand-placed with one corner at (-1, 0) and a flat side at x = 1, so
            // two corners lie √2 from the center, not on the unit circle.
            if (sides == 3) {
                UNIT_X[sides][0] = -1;
                UNIT_Y[sides][0] = 0;
                UNIT_X[sides][1] = 1;
                UNIT_Y[sides][1] = -1;
                UNIT_X[sides][2] = 1;
                UNIT_Y[sides][2] = 1;
            } else if (sides == 4) {
                UNIT_X[sides][0] = -1;
                UNIT_Y[sides][0] = -1;
                UNIT_X[sides][1] = 1;
                UNIT_Y[sides][1] = -1;
                UNIT_X[sides][2] = 1;
                UNIT_Y[sides][2] = 1;
                UNIT_X[sides][3] = -1;
                UNIT_Y[sides][3] = 1;
            } else {
                // Other counts place vertices on the unit circle, evenly spaced from the start
                // angle; for 5 sides that is -90, -18, 54, 126 and 198 degrees.
                double stableAngle = stableAngle(sides);
                for (int vertex = 0; vertex < sides; vertex++) {
                    double angle = stableAngle + vertex * Math.PI * 2.0 / sides;
                    UNIT_X[sides][vertex] = Math.cos(angle);
                    UNIT_Y[sides][vertex] = Math.sin(angle);
                }
            }
            // Each bucket applies the standard 2D rotation matrix to every unit vertex; bucket 4
            // turns (1, 0) into about (0, 1).
            for (int bucket = 0; bucket < ROTATION_BUCKETS; bucket++) {
                ROTATED_X[sides][bucket] = new double[sides];
                ROTATED_Y[sides][bucket] = new double[sides];
                double bucketAngle = bucketAngle(bucket);
                double cos = Math.cos(bucketAngle);
                double sin = Math.sin(bucketAngle);
                for (int v = 0; v < sides; v++) {
                    ROTATED_X[sides][bucket][v] = UNIT_X[sides][v] * cos - UNIT_Y[sides][v] * sin;
                    ROTATED_Y[sides][bucket][v] = UNIT_X[sides][v] * sin + UNIT_Y[sides][v] * cos;
                }
            }
        }
    }

    private ActorCollisionGeometry() {
    }

    /**
     * An effective count of 3 or more wins and is capped at 12, so 20 gives 12; below 3 the shape
     * choice decides, so a count of 2 with SQUARE gives 4, and any other choice gives 0, which the
     * tests treat as a circle.
     */
    static int sides(ShapeChoice choice, int effectiveSides) {
        if (effectiveSides >= MIN_SIDES) {
            return Math.min(MAX_SIDES, effectiveSides);
        }
        if (choice == ShapeChoice.TRIANGLE) {
            return 3;
        }
        if (choice == ShapeChoice.SQUARE) {
            return 4;
        }
        return 0;
    }

    static boolean circleIntersectsBody(
            double pointX,
            double pointY,
            double pointRadius,
            double centerX,
            double centerY,
            double radius,
            int sides) {
        // Bucket 0 means the unrotated vertex table.
        return circleIntersectsBody(pointX, pointY, pointRadius, centerX, centerY, radius, sides, 0);
    }

    static boolean circleIntersectsBody(
            double pointX,
            double pointY,
            double pointRadius,
            double centerX,
            double centerY,
            double radius,
            int sides,
            int rotationBucket) {
        // Tests a circle of pointRadius at (pointX, pointY) against the body; the body's bounding
        // radius makes the first check a cheap reject.
        double dx = pointX - centerX;
        double dy = pointY - centerY;
        double reach = pointRadius + boundingRadius(radius, sides);
        if (dx * dx + dy * dy > reach * reach) {
            return false;
        }
        // For a round body, reach is just the two radii added, so passing the distance check is
        // already an exact circle-to-circle overlap.
        if (sides < MIN_SIDES) {
            return true;
        }
        // A circle center inside the polygon overlaps even when no edge lies within pointRadius,
        // for example a small circle deep inside.
        if (pointInRegularPolygon(pointX, pointY, centerX, centerY, radius, sides, rotationBucket)) {
            return true;
        }
        double[] xs = vertexXs(sides, rotationBucket);
        double[] ys = vertexYs(sides, rotationBucket);
        double radiusSq = pointRadius * pointRadius;
        // Otherwise they overlap exactly when some edge lies within pointRadius of the circle
        // center; prev starts at the last vertex so the closing edge is tested too.
        for (int vertex = 0, prev = sides - 1; vertex < sides; prev = vertex++) {
            if (pointSegmentDistanceSq(pointX, pointY,
                    centerX + xs[prev] * radius, centerY + ys[prev] * radius,
                    centerX + xs[vertex] * radius, centerY + ys[vertex] * radius) <= radiusSq) {
                return true;
            }
        }
        return false;
    }

    static boolean orientedBoxIntersectsBody(
            double centerX,
            double centerY,
            double axisX,
            double axisY,
            double headHalf,
            double halfLength,
            double bodyX,
            double bodyY,
            double bodyRadius,
            int sides) {
        // Bucket 0 means the unrotated vertex table.
        return orientedBoxIntersectsBody(centerX, centerY, axisX, axisY, headHalf, halfLength,
                bodyX, bodyY, bodyRadius, sides, 0);
    }

    static boolean orientedBoxIntersectsBody(
            double centerX,
            double centerY,
            double axisX,
            double axisY,
            double headHalf,
            double halfLength,
            double bodyX,
            double bodyY,
            double bodyRadius,
            int sides,
            int rotationBucket) {
        // headHalf and halfLength act as the box's full width and length, since every use halves
        // them; the half diagonal is the distance from box center to a corner, e.g. sides 6 and 8
        // give 5.
        double halfDiagonal = Math.hypot(headHalf, halfLength) * 0.5;
        double dx = bodyX - centerX;
        double dy = bodyY - centerY;
        double reach = halfDiagonal + boundingRadius(bodyRadius, sides);
        if (dx * dx + dy * dy > reach * reach) {
            return false;
        }
        // A near-zero axis falls back to +x, so the box is never built from a zero-length
        // direction.
        double hypot = Math.hypot(axisX, axisY);
        double unitAxisX = hypot <= 0.0001 ? 1.0 : axisX / hypot;
        double unitAxisY = hypot <= 0.0001 ? 0.0 : axisY / hypot;
        // For a round body, the offset is moved into the box frame and clamped to the box, giving
        // the closest box point; with halfLength 10, along 7 and across 0, the clamp gives 5 and a
        // radius of 2 or more touches.
        if (sides < MIN_SIDES) {
            double along = dx * unitAxisX + dy * unitAxisY;
            double across = dx * -unitAxisY + dy * unitAxisX;
            double clampedAlong = clamp(along, -halfLength * 0.5, halfLength * 0.5);
            double clampedAcross = clamp(across, -headHalf * 0.5, headHalf * 0.5);
            double deltaAlong = along - clampedAlong;
            double deltaAcross = across - clampedAcross;
            return deltaAlong * deltaAlong + deltaAcross * deltaAcross
                    <= bodyRadius * bodyRadius;
        }
        // Polygon bodies go through separating-axis tests against the box.
        return regularPolygonIntersectsBox(bodyX, bodyY, bodyRadius, sides, rotationBucket,
                centerX, centerY, unitAxisX, unitAxisY, headHalf, halfLength);
    }

    static boolean bodyIntersectsTile(
            double centerX,
            double centerY,
            double radius,
            int sides,
            double tileX,
            double tileY,
            double tileSize) {
        // Bucket 0 means the unrotated vertex table.
        return bodyIntersectsTile(centerX, centerY, radius, sides, 0, tileX, tileY, tileSize);
    }

    static boolean bodyIntersectsTile(
            double centerX,
            double centerY,
            double radius,
            int sides,
            int rotationBucket,
            double tileX,
            double tileY,
            double tileSize) {
        // The tile is a square box of side tileSize centered at (tileX, tileY) and aligned with
        // the x axis.
        return orientedBoxIntersectsBody(tileX, tileY, 1.0, 0.0, tileSize, tileSize,
                centerX, centerY, radius, sides, rotationBucket);
    }

    static boolean bodiesIntersect(
            double firstX,
            double firstY,
            double firstRadius,
            int firstSides,
            double secondX,
            double secondY,
            double secondRadius,
            int secondSides) {
        // Bucket 0 on both sides means both use unrotated tables.
        return bodiesIntersect(firstX, firstY, firstRadius, firstSides, 0,
                secondX, secondY, secondRadius, secondSides, 0);
    }

    static boolean bodiesIntersect(
            double firstX,
            double firstY,
            double firstRadius,
            int firstSides,
            int firstRotationBucket,
            double secondX,
            double secondY,
            double secondRadius,
            int secondSides,
            int secondRotationBucket) {
        double dx = secondX - firstX;
        double dy = secondY - firstY;
        double reach = boundingRadius(firstRadius, firstSides) + boundingRadius(secondRadius, secondSides);
        if (dx * dx + dy * dy > reach * reach) {
            return false;
        }
        // Two circles that pass the reach check already overlap, since reach is then exactly the
        // radii added.
        if (firstSides < MIN_SIDES && secondSides < MIN_SIDES) {
            return true;
        }
        // With one circle and one polygon, the polygon becomes the body for the circle test,
        // keeping its own bucket.
        if (firstSides < MIN_SIDES) {
            return circleIntersectsBody(firstX, firstY, firstRadius, secondX, secondY, secondRadius,
                    secondSides, secondRotationBucket);
        }
        if (secondSides < MIN_SIDES) {
            return circleIntersectsBody(secondX, secondY, secondRadius, firstX, firstY, firstRadius,
                    firstSides, firstRotationBucket);
        }
        // For two convex polygons only the edge normals of each need checking; a gap on any of
        // them means no overlap, so both orders must find none.
        return !polygonsSeparated(
                firstX, firstY, firstRadius, firstSides, firstRotationBucket,
                secondX, secondY, secondRadius, secondSides, secondRotationBucket)
                && !polygonsSeparated(
                secondX, secondY, secondRadius, secondSides, secondRotationBucket,
                firstX, firstY, firstRadius, firstSides, firstRotationBucket);
    }

    /**
     * Returns a unit vector pointing from the body's surface toward the point; for a circle that
     * is just the direction from the center.
     */
    static double[] regularPolygonSurfaceNormal(
            double centerX,
            double centerY,
            double radius,
            int sides,
            int rotationBucket,
            double pointX,
            double pointY) {
        if (sides < MIN_SIDES) {
            return normalized(pointX - centerX, pointY - centerY);
        }
        double[] xs = vertexXs(sides, rotationBucket);
        double[] ys = vertexYs(sides, rotationBucket);
        // Tracks the nearest point on any edge; the offset from it to the point is the normal when
        // the point lies off the surface.
        double bestDistSq = Double.POSITIVE_INFINITY;
        double bestX = pointX - centerX;
        double bestY = pointY - centerY;
        for (int vertex = 0, prev = sides - 1; vertex < sides; prev = vertex++) {
            double prevVX = centerX + xs[prev] * radius;
            double prevVY = centerY + ys[prev] * radius;
            double vX = centerX + xs[vertex] * radius;
            double vY = centerY + ys[vertex] * radius;
            double edgeX = vX - prevVX;
            double edgeY = vY - prevVY;
            double edgeLenSq = edgeX * edgeX + edgeY * edgeY;
            // t is the clamped projection onto the edge, so the closest point stays between the
            // two vertices; a degenerate edge uses its first vertex.
            double t = edgeLenSq <= 0.0001 ? 0.0
                    : clamp(((pointX - prevVX) * edgeX + (pointY - prevVY) * edgeY) / edgeLenSq, 0.0, 1.0);
            double closestX = prevVX + edgeX * t;
            double closestY = prevVY + edgeY * t;
            double deltaX = pointX - closestX;
            double deltaY = pointY - closestY;
            double distSq = deltaX * deltaX + deltaY * deltaY;
            if (distSq < bestDistSq) {
                bestDistSq = distSq;
                bestX = deltaX;
                bestY = deltaY;
                // On contact the offset shrinks to nearly zero and gives no direction, so the
                // edge's perpendicular is used instead.
                if (distSq <= 0.0001) {
                    // Exact contact: use the selected edge's outward normal.
                    bestX = -edgeY;
                    bestY = edgeX;
                    double midpointX = (prevVX + vX) * 0.5;
                    double midpointY = (prevVY + vY) * 0.5;
                    // The perpendicular is flipped if it points toward the center, judged by the
                    // edge midpoint, so the normal always faces out.
                    if (bestX * (midpointX - centerX) + bestY * (midpointY - centerY) < 0.0) {
                        bestX = -bestX;
                        bestY = -bestY;
                    }
                }
            }
        }
        // A zero result falls back to (1, 0) inside normalized.
        return normalized(bestX, bestY);
    }

    /**
     * Reports true when some edge normal of the first polygon separates the two; the caller runs
     * it both ways to cover both edge sets.
     */
    private static boolean polygonsSeparated(
            double firstX,
            double firstY,
            double firstRadius,
            int firstSides,
            int firstRotationBucket,
            double secondX,
            double secondY,
            double secondRadius,
            int secondSides,
            int secondRotationBucket) {
        double[] firstVertexXs = vertexXs(firstSides, firstRotationBucket);
        double[] firstVertexYs = vertexYs(firstSides, firstRotationBucket);
        for (int vertex = 0, prev = firstSides - 1; vertex < firstSides; prev = vertex++) {
            // Axis directions come from the unit table, since scaling by radius does not change an
            // edge's direction.
            double axisX = -(firstVertexYs[vertex] - firstVertexYs[prev]);
            double axisY = firstVertexXs[vertex] - firstVertexXs[prev];
            double hypot = Math.hypot(axisX, axisY);
            if (hypot <= 0.0001) {
                continue;
            }
            axisX /= hypot;
            axisY /= hypot;
            // Each polygon is the projection of its center plus its front and back reach from
            // polygonExtent; front and back differ for the triangle, which is not symmetric.
            double firstProjection = firstX * axisX + firstY * axisY;
            double secondProjection = secondX * axisX + secondY * axisY;
            double firstExtent = polygonExtent(firstRadius, firstSides, firstRotationBucket, axisX, axisY);
            double firstBackExtent = polygonExtent(firstRadius, firstSides, firstRotationBucket, -axisX, -axisY);
            double secondExtent = polygonExtent(secondRadius, secondSides, secondRotationBucket, axisX, axisY);
            double secondBackExtent = polygonExtent(secondRadius, secondSides, secondRotationBucket, -axisX, -axisY);
            // A gap on either side of the axis is enough to separate them.
            if (firstProjection + firstExtent < secondProjection - secondBackExtent
                    || secondProjection + secondExtent < firstProjection - firstBackExtent) {
                return true;
            }
        }
        return false;
    }

    /**
     * Farthest reach of a polygon centered at the origin along the axis direction; pass the
     * negated axis for the opposite side, since the shapes need not be symmetric.
     */
    private static double polygonExtent(double radius, int sides, int rotationBucket, double axisX,
            double axisY) {
        double[] xs = vertexXs(sides, rotationBucket);
        double[] ys = vertexYs(sides, rotationBucket);
        // Starting at 0 keeps the result non-negative; every table shape contains its center, so
        // this matches the true maximum.
        double extent = 0.0;
        for (int vertex = 0; vertex < sides; vertex++) {
            extent = Math.max(extent, (xs[vertex] * axisX + ys[vertex] * axisY) * radius);
        }
        return extent;
    }

    /**
     * Even-odd ray cast toward +x: each edge the ray crosses flips the inside flag.
     */
    private static boolean pointInRegularPolygon(
            double pointX,
            double pointY,
            double centerX,
            double centerY,
            double radius,
            int sides,
            int rotationBucket) {
        double[] xs = vertexXs(sides, rotationBucket);
        double[] ys = vertexYs(sides, rotationBucket);
        boolean inside = false;
        for (int vertex = 0, prev = sides - 1; vertex < sides; prev = vertex++) {
            double vX = centerX + xs[vertex] * radius;
            double vY = centerY + ys[vertex] * radius;
            double prevX = centerX + xs[prev] * radius;
            double prevY = centerY + ys[prev] * radius;
            // The half-open y test counts a vertex lying on the ray once, and it also makes prevY
            // differ from vY so the division is safe.
            boolean crosses = (vY > pointY) != (prevY > pointY)
                    && pointX < (prevX - vX) * (pointY - vY) / (prevY - vY) + vX;
            if (crosses) {
                inside = !inside;
            }
        }
        return inside;
    }

    /**
     * Separating-axis test for a polygon against a box: the box's own two axes first, then each
     * polygon edge normal; no gap on any of them means overlap.
     */
    private static boolean regularPolygonIntersectsBox(
            double centerX,
            double centerY,
            double radius,
            int sides,
            int rotationBucket,
            double boxX,
            double boxY,
            double axisX,
            double axisY,
            double headHalf,
            double halfLength) {
        double perpendicularX = -axisY;
        double perpendicularY = axisX;
        if (separatedOnAxis(centerX, centerY, radius, sides, rotationBucket, boxX, boxY,
                axisX, axisY, headHalf, halfLength, axisX, axisY)) {
            return false;
        }
        if (separatedOnAxis(centerX, centerY, radius, sides, rotationBucket, boxX, boxY,
                axisX, axisY, headHalf, halfLength, perpendicularX, perpendicularY)) {
            return false;
        }
        double[] xs = vertexXs(sides, rotationBucket);
        double[] ys = vertexYs(sides, rotationBucket);
        for (int vertex = 0, prev = sides - 1; vertex < sides; prev = vertex++) {
            // Edges come from the unit table, since the radius scales them without changing their
            // direction.
            double edgeX = xs[vertex] - xs[prev];
            double edgeY = ys[vertex] - ys[prev];
            double normalX = -edgeY;
            double normalY = edgeX;
            double hypot = Math.hypot(normalX, normalY);
            if (hypot <= 0.0001) {
                continue;
            }
            if (separatedOnAxis(centerX, centerY, radius, sides, rotationBucket, boxX, boxY,
                    axisX, axisY, headHalf, halfLength, normalX / hypot, normalY / hypot)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Projects the polygon's world vertices onto the test axis for its [min, max] range, and the
     * box onto it as a center plus a half extent.
     */
    private static boolean separatedOnAxis(
            double centerX,
            double centerY,
            double radius,
            int sides,
            int rotationBucket,
            double boxX,
            double boxY,
            double axisX,
            double axisY,
            double headHalf,
            double halfLength,
            double testAxisX,
            double testAxisY) {
        double[] xs = vertexXs(sides, rotationBucket);
        double[] ys = vertexYs(sides, rotationBucket);
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        for (int vertex = 0; vertex < sides; vertex++) {
            double projection = (centerX + xs[vertex] * radius) * testAxisX
                    + (centerY + ys[vertex] * radius) * testAxisY;
            min = Math.min(min, projection);
            max = Math.max(max, projection);
        }
        double boxProjection = boxX * testAxisX + boxY * testAxisY;
        // The box half extent adds each box axis's projection onto the test axis, weighted by half
        // the length or half the width; on the box's own axis it is just halfLength/2.
        double boxExtent = Math.abs(axisX * testAxisX + axisY * testAxisY) * halfLength * 0.5
                + Math.abs(-axisY * testAxisX + axisX * testAxisY) * headHalf * 0.5;
        return max < boxProjection - boxExtent || boxProjection + boxExtent < min;
    }

    private static double pointSegmentDistanceSq(
            double pointX,
            double pointY,
            double firstX,
            double firstY,
            double secondX,
            double secondY) {
        // Squared distance from the point to the segment; t is clamped to [0, 1] so the nearest
        // point stays on the segment, and a near-zero segment uses the first endpoint.
        double vectorX = secondX - firstX;
        double vectorY = secondY - firstY;
        double lengthSq = vectorX * vectorX + vectorY * vectorY;
        double t = lengthSq <= 0.0001 ? 0.0
                : clamp(((pointX - firstX) * vectorX + (pointY - firstY) * vectorY) / lengthSq,
                0.0, 1.0);
        double deltaX = pointX - (firstX + vectorX * t);
        double deltaY = pointY - (firstY + vectorY * t);
        return deltaX * deltaX + deltaY * deltaY;
    }

    private static double[] normalized(double x, double y) {
        // Near-zero input returns (1, 0) rather than dividing by almost nothing.
        double hypot = Math.hypot(x, y);
        if (hypot <= 0.0001) {
            return new double[]{1.0, 0.0};
        }
        return new double[]{x / hypot, y / hypot};
    }

    private static double stableAngle(int sides) {
        // For six sides both start angles give the same vertex set, 30 degrees apart from each
        // other's first vertex, so this only changes which vertex has index 0.
        if (sides == 6) {
            return Math.PI / 6.0;
        }
        return -Math.PI / 2.0;
    }

    /**
     * Reads the unrotated unit table; sides must be 3 to 12 and vertex below sides, since lower
     * rows are null.
     */
    static double vertexX(int sides, int vertex) {
        return UNIT_X[sides][vertex];
    }

    static double vertexY(int sides, int vertex) {
        return UNIT_Y[sides][vertex];
    }

    static int rotationBucket(double rotation) {
        // Rounds to the nearest of 16 steps and wraps with floorMod, so π/2 gives 4 and -π/8 gives
        // -1, which wraps to 15.
        return Math.floorMod((int) Math.round(rotation / (Math.PI * 2.0) * ROTATION_BUCKETS),
                ROTATION_BUCKETS);
    }

    static double bucketAngle(int rotationBucket) {
        // Inverse of rotationBucket after wrapping: bucket 4 gives π/2 and bucket 20 also gives
        // π/2.
        return Math.floorMod(rotationBucket, ROTATION_BUCKETS) * Math.PI * 2.0 / ROTATION_BUCKETS;
    }

    private static double[] vertexXs(int sides, int rotationBucket) {
        // floorMod lets callers pass any bucket integer, including negatives.
        return ROTATED_X[sides][Math.floorMod(rotationBucket, ROTATION_BUCKETS)];
    }

    private static double[] vertexYs(int sides, int rotationBucket) {
        return ROTATED_Y[sides][Math.floorMod(rotationBucket, ROTATION_BUCKETS)];
    }

    static double boundingRadius(double radius, int sides) {
        // Triangle and square corners sit at ±1 on both axes, so their farthest vertex is radius
        // times √2; generated polygons and circles reach only the radius.
        return sides == 3 || sides == 4 ? radius * Math.sqrt(2.0) : radius;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
