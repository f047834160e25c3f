/*
 * Builds outline shapes centred at a point: triangles, regular polygons and rotated rectangles. It
 * can also cut damage bites out of a shape. translated is the common path. It snaps size and
 * rotation to coarse buckets, gets or builds an origin-centred shape through createCentered, and
 * keeps it in a cache shared by all calls on the instance. It then returns a moved copy. damaged
 * works separately on a shape already placed at (cx, cy).
 */
package dev.branolio.render;

import dev.branolio.cache.BoundedCache;

import java.awt.Polygon;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.Map;

public final class ShapeRenderGeometry {
    /**
     * Keyed by kind, width and height buckets, angle bucket and stroke. Callers only ever receive
     * translated copies of these origin-centred values.
     */
    private final Map<String, Shape> shapeGeometryCache = new BoundedCache<>("shapeGeometryCache", 4096);

    public Shape triangle(double cx, double cy, int width, int height, double angle, int stroke) {
        return translated("tri", cx, cy, width, height, angle, stroke);
    }

    public Shape regularPolygon(int sides, double cx, double cy, int width, int height, double angle, int stroke) {
        // Side counts below three become three. The count is encoded in the kind, and
        // createCentered parses it back from the text after "poly".
        return translated("poly" + Math.max(3, sides), cx, cy, width, height, angle, stroke);
    }

    public Shape orientedRectangle(double cx, double cy, int width, int height, double angle, int stroke) {
        // The quarter turn is added before bucketing, so the rectangle is rotated by angle plus 90
        // degrees.
        return translated("orect", cx, cy, width, height, angle + Math.PI / 2.0, stroke);
    }

    public Shape translated(String kind, double cx, double cy, int width, int height, double angle, int stroke) {
        // Sizes below 3 are raised to 3 before bucketing, so tiny or negative requests still
        // produce a shape.
        int safeWidth = Math.max(3, width);
        int safeHeight = Math.max(3, height);
        int widthBucket = dimensionBucket(safeWidth);
        int heightBucket = dimensionBucket(safeHeight);
        int angleBuckets = 16;
        // Rectangles and ovals are built axis-aligned, so every angle shares bucket 0. Other kinds
        // use 16 buckets of 22.5 degrees. For example, PI/3 (about 1.047) gives 1.047 / 6.283 * 16
        // = 2.67, which rounds to bucket 3.
        int angleBucket = kind.equals("rect") || kind.equals("oval") ? 0 : normalizedAngleBucket(angle, angleBuckets);
        // Stroke is used exactly, not bucketed, so each distinct stroke width gets its own
        // entries.
        String key = kind + "|" + widthBucket + "x" + heightBucket + "|a=" + angleBucket + "|i=" + stroke;
        Shape shape = shapeGeometryCache.get(key);
        if (shape == null) {
            // The shape is built from the bucketed angle, so bucket 3 is drawn at 3 * 2PI / 16,
            // about 1.178 radians, not at the exact request.
            double quantizedAngle = angleBucket * Math.PI * 2.0 / angleBuckets;
            shape = createCentered(kind, widthBucket, heightBucket, quantizedAngle, stroke);
            shapeGeometryCache.put(key, shape);
        }
        // Each call returns a new translated shape, and the cached origin-centred one is not
        // modified.
        return AffineTransform.getTranslateInstance(cx, cy).createTransformedShape(shape);
    }

    public Shape damaged(Shape source, double cx, double cy, int width, int height, double angle, double amount) {
        // amount is clamped to 0..0.72. At or below 0.01 the source comes back unchanged;
        // otherwise the result is a new Area.
        double safe = clamp(amount, 0.0, 0.72);
        if (safe <= 0.01) {
            return source;
        }
        Area area = new Area(source);
        double rx = width * 0.5;
        double ry = height * 0.5;
        // Bite count grows with damage: 0.5 gives 1 + floor(4.0) = 5 bites, and the clamp caps it
        // at 6.
        int bites = 1 + (int) Math.floor(safe * 8.0);
        for (int i = 0; i < bites; i++) {
            double t = i;
            // Angles come only from the loop index and angle, so the same inputs always give the
            // same pattern. Bites sit near 82% of the half-sizes from (cx, cy), in the same
            // coordinates as source.
            double localAngle = angle + 0.72 + t * 2.399963 + Math.sin(t * 1.7) * 0.18;
            double px = cx + Math.cos(localAngle) * rx * (0.82 + 0.08 * Math.sin(t));
            double py = cy + Math.sin(localAngle) * ry * (0.82 + 0.08 * Math.cos(t * 1.31));
            // Bite radius scales with the smaller side and the damage, cycles through three sizes
            // by i % 3, and never drops below 4.
            double bite = Math.max(4.0, Math.min(width, height) * (0.045 + safe * (0.055 + (i % 3) * 0.012)));
            area.subtract(new Area(new Ellipse2D.Double(px - bite, py - bite, bite * 2.0, bite * 2.0)));
        }
        // Above 0.42 a triangular wedge is also cut. It runs from near the centre out to 46% of
        // the size, along angle minus 0.45 radians.
        if (safe > 0.42) {
            double notch = Math.min(width, height) * (0.10 + safe * 0.05);
            double cut = angle - 0.45;
            double ux = Math.cos(cut);
            double uy = Math.sin(cut);
            Path2D.Double wedge = new Path2D.Double();
            wedge.moveTo(cx + ux * width * 0.08, cy + uy * height * 0.08);
            wedge.lineTo(cx + ux * width * 0.46 + -uy * notch, cy + uy * height * 0.46 + ux * notch);
            wedge.lineTo(cx + ux * width * 0.46 - -uy * notch, cy + uy * height * 0.46 - ux * notch);
            wedge.closePath();
            area.subtract(new Area(wedge));
        }
        return area;
    }

    private int dimensionBucket(int value) {
        // Rounds to the nearest multiple of a step that widens with size. For example, 47 becomes
        // (47 + 1) / 2 * 2 = 48, and 130 becomes (130 + 4) / 8 * 8 = 128.
        int step = value <= 48 ? 2 : value <= 128 ? 4 : 8;
        return Math.max(3, ((value + step / 2) / step) * step);
    }

    private int normalizedAngleBucket(double angle, int buckets) {
        double tau = Math.PI * 2.0;
        // Java's % keeps the dividend's sign, so negative angles are shifted into 0..2PI. floorMod
        // then folds a round-up to 16 back to bucket 0.
        double normalized = angle % tau;
        if (normalized < 0.0) {
            normalized += tau;
        }
        return Math.floorMod((int) Math.round(normalized / tau * buckets), buckets);
    }

    private Shape createCentered(String kind, int width, int height, double angle, int stroke) {
        if (kind.equals("rect")) {
            // Inset by the stroke on every side so an outline of that width stays within the
            // requested size, and never below 1 pixel.
            int w = Math.max(1, width - stroke * 2);
            int h = Math.max(1, height - stroke * 2);
            return new Rectangle2D.Double(-w / 2.0, -h / 2.0, w, h);
        }
        if (kind.equals("oval")) {
            int w = Math.max(1, width - stroke * 2);
            int h = Math.max(1, height - stroke * 2);
            return new Ellipse2D.Double(-w / 2.0, -h / 2.0, w, h);
        }
        if (kind.equals("tri")) {
            return createCenteredTriangle(width, height, angle, stroke);
        }
        if (kind.equals("orect")) {
            return createCenteredOrientedRectangle(width, height, angle, stroke);
        }
        if (kind.startsWith("poly")) {
            int sides = Integer.parseInt(kind.substring(4));
            return createCenteredRegularPolygon(sides, width, height, angle, stroke);
        }
        // Unknown kinds fall back to a full-size rectangle with no stroke inset.
        return new Rectangle2D.Double(-width / 2.0, -height / 2.0, width, height);
    }

    private Polygon createCenteredTriangle(int width, int height, double angle, int stroke) {
        int w = Math.max(3, width - stroke * 2);
        int h = Math.max(3, height - stroke * 2);
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        double px = -sin;
        double py = cos;
        // The apex lies two thirds of the height along angle and the base one third behind it, so
        // the centroid sits at the origin. (px, py) is the perpendicular that spreads the base
        // corners by half the width.
        double top = h * 2.0 / 3.0;
        double bottom = h / 3.0;
        double half = w / 2.0;
        Polygon polygon = new Polygon();
        polygon.addPoint((int) Math.round(cos * top), (int) Math.round(sin * top));
        polygon.addPoint((int) Math.round(-cos * bottom + px * half), (int) Math.round(-sin * bottom + py * half));
        polygon.addPoint((int) Math.round(-cos * bottom - px * half), (int) Math.round(-sin * bottom - py * half));
        return polygon;
    }

    private Polygon createCenteredOrientedRectangle(int width, int height, double angle, int stroke) {
        double halfW = Math.max(2.0, width / 2.0 - stroke);
        double halfH = Math.max(2.0, height / 2.0 - stroke);
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        // Corners are turned by the standard 2D rotation and rounded into an integer polygon.
        double[][] local = {{-halfW, -halfH}, {halfW, -halfH}, {halfW, halfH}, {-halfW, halfH}};
        Polygon polygon = new Polygon();
        for (double[] point : local) {
            double x = point[0] * cos - point[1] * sin;
            double y = point[0] * sin + point[1] * cos;
            polygon.addPoint((int) Math.round(x), (int) Math.round(y));
        }
        return polygon;
    }

    private Shape createCenteredRegularPolygon(int sides, int width, int height, double angle, int stroke) {
        int safeSides = Math.max(3, sides);
        double halfW = Math.max(2.0, width / 2.0 - stroke);
        double halfH = Math.max(2.0, height / 2.0 - stroke);
        Path2D.Double path = new Path2D.Double();
        for (int i = 0; i < safeSides; i++) {
            // Vertices lie on an ellipse with the inset half-sizes as radii, the first at angle
            // itself. Unequal width and height therefore stretch the polygon.
            double theta = angle + i * Math.PI * 2.0 / safeSides;
            double x = Math.cos(theta) * halfW;
            double y = Math.sin(theta) * halfH;
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        path.closePath();
        return path;
    }

    private double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
