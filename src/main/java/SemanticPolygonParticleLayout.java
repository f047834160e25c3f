/** Distributes stable boundary and interior particles across an area polygon. */
final class SemanticPolygonParticleLayout {
    private static final int MINIMUM_BOUNDARY_PARTICLES = 12;
    private static final int MAXIMUM_BOUNDARY_PARTICLES = 40;
    private static final int MINIMUM_INTERIOR_PARTICLES = 12;
    private static final int MAXIMUM_INTERIOR_PARTICLES = 180;
    private SemanticPolygonParticleLayout() {}

    /**
     * Boundary count is perimeter / 26, rounded and clamped to 12..40; interior count is area /
     * 480, clamped to 12..180. A 100 by 100 square gives 400 / 26 ≈ 15 boundary and 10000 / 480 ≈
     * 21 interior points. Arrays are sized for both counts, but areaParticleCount can be smaller:
     * interior sampling may stop early, and the boundary is skipped for a near-zero perimeter.
     * areaParticleBoundaryCount still stores the planned boundary count.
     */
    static void configure(SemanticActionEntity entity) {
        if (!SemanticAreaPolygonService.hasPolygon(entity)) return;
        double perimeter = perimeter(entity);
        double area = Math.abs(SemanticAreaPolygonService.signedArea(entity));
        int boundary = clamp((int) Math.round(perimeter / 26.0), MINIMUM_BOUNDARY_PARTICLES, MAXIMUM_BOUNDARY_PARTICLES);
        int interior = clamp((int) Math.round(area / 480.0), MINIMUM_INTERIOR_PARTICLES, MAXIMUM_INTERIOR_PARTICLES);
        double[] x = new double[boundary + interior];
        double[] y = new double[x.length];
        int count = appendBoundary(entity, x, y, boundary, perimeter);
        count = appendInterior(entity, x, y, count, interior);
        entity.areaParticleX = x;
        entity.areaParticleY = y;
        entity.areaParticleCount = count;
        entity.areaParticleBoundaryCount = boundary;
    }

    /**
     * Places points at equal arc-length steps around the closed outline, starting at vertex 0.
     * Targets only increase, so the edge walk moves forward through the edges only once in total.
     * For perimeter 400 and 15 points, each step is about 26.7 units.
     */
    private static int appendBoundary(SemanticActionEntity entity, double[] x, double[] y, int boundary, double perimeter) {
        if (perimeter <= 0.001) return 0;
        int count = 0;
        int edge = 0;
        double edgeStart = 0.0;
        double edgeLength = edgeLength(entity, edge);
        for (int i = 0; i < boundary; i++) {
            double target = perimeter * i / boundary;
            // Stopping at the last edge keeps rounding from stepping past it, and the modulo on
            // next makes that last edge the closing one back to vertex 0.
            while (edge < entity.areaPolygonCount - 1 && target > edgeStart + edgeLength) {
                edgeStart += edgeLength; edge++; edgeLength = edgeLength(entity, edge);
            }
            int next = (edge + 1) % entity.areaPolygonCount;
            double t = edgeLength <= 0.001 ? 0.0 : (target - edgeStart) / edgeLength;
            x[count] = lerp(entity.areaPolygonX[edge], entity.areaPolygonX[next], t);
            y[count] = lerp(entity.areaPolygonY[edge], entity.areaPolygonY[next], t);
            count++;
        }
        return count;
    }

    /**
     * Samples the polygon's bounding box with a fixed-step sequence on each axis, offset by
     * seed-derived starting values, and keeps only points that contains accepts. The same
     * simulation seed gives the same layout. Attempts stop at 20 times the wanted count, so thin
     * or concave shapes can end with fewer points.
     */
    private static int appendInterior(SemanticActionEntity entity, double[] x, double[] y, int count, int interior) {
        double minX = entity.areaPolygonX[0], maxX = minX, minY = entity.areaPolygonY[0], maxY = minY;
        for (int i = 1; i < entity.areaPolygonCount; i++) {
            minX = Math.min(minX, entity.areaPolygonX[i]); maxX = Math.max(maxX, entity.areaPolygonX[i]);
            minY = Math.min(minY, entity.areaPolygonY[i]); maxY = Math.max(maxY, entity.areaPolygonY[i]);
        }
        long seed = mix64(entity.simulationSeed() ^ 0x504f4c59474f4e4cL);
        double ux = unitInterval(seed), uy = unitInterval(mix64(seed + 0x9e3779b97f4a7c15L));
        int added = 0; int attempt = 0; int maximum = interior * 20;
        while (added < interior && attempt++ < maximum) {
            double sx = fractional(ux + attempt * 0.7548776662466927); double sy = fractional(uy + attempt * 0.5698402909980532);
            double px = lerp(minX, maxX, sx); double py = lerp(minY, maxY, sy);
            if (!SemanticAreaPolygonService.contains(entity, px, py)) continue;
            x[count] = px; y[count] = py; count++; added++;
        }
        return count;
    }

    private static double perimeter(SemanticActionEntity entity) {
        double total = 0.0;
        for (int i = 0; i < entity.areaPolygonCount; i++) total += edgeLength(entity, i);
        return total;
    }

    private static double edgeLength(SemanticActionEntity entity, int edge) {
        int next = (edge + 1) % entity.areaPolygonCount;
        return Math.hypot(entity.areaPolygonX[next] - entity.areaPolygonX[edge],
                entity.areaPolygonY[next] - entity.areaPolygonY[edge]);
    }

    /**
     * Scrambles bits with xor-shifts and multiplies, so nearby seeds give unrelated outputs.
     */
    private static long mix64(long value) {
        long result = value; result ^= result >>> 30; result *= 0xbf58476d1ce4e5b9L;
        result ^= result >>> 27; result *= 0x94d049bb133111ebL; return result ^ (result >>> 31);
    }

    /**
     * Keeps the top 53 bits and scales them by 2^-53, giving a value in [0, 1).
     */
    private static double unitInterval(long value) { return (value >>> 11) * 0x1.0p-53; }
    private static double fractional(double value) { return value - Math.floor(value); }
    private static double lerp(double start, double end, double amount) { return start + (end - start) * amount; }
    private static int clamp(int value, int minimum, int maximum) { return Math.max(minimum, Math.min(maximum, value)); }
}
