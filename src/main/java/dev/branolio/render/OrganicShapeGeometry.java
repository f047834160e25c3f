/*
 * Rounds a shape's corners. It shrinks the shape about a centre point, then grows it back with a
 * round-jointed stroke, so the outline keeps roughly its size while corners turn into arcs.
 */
package dev.branolio.render;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;

public final class OrganicShapeGeometry {
    private OrganicShapeGeometry() {
    }

    public static Shape soften(Shape source, double centerX, double centerY,
                               int sourceWidth, int sourceHeight, double softness) {
        // A softness at or below 0.01 returns the source shape itself. Example: a 100x60 shape at
        // softness 1 gives band = 60*0.13 = 7.8, scaleX = 0.844 and scaleY = 0.74. The stroke,
        // 15.6 wide, adds back about 7.8 on each side. Neither scale can drop below 0.10.
        double clamped = Math.max(0.0, Math.min(1.0, softness));
        if (clamped <= 0.01) {
            return source;
        }
        double shortEdge = Math.min(sourceWidth, sourceHeight);
        double band = Math.max(1.0, shortEdge * 0.13 * clamped);
        double scaleX = Math.max(0.10, (sourceWidth - band * 2.0) / Math.max(1.0, sourceWidth));
        double scaleY = Math.max(0.10, (sourceHeight - band * 2.0) / Math.max(1.0, sourceHeight));
        AffineTransform transform = new AffineTransform();
        transform.translate(centerX, centerY);
        transform.scale(scaleX, scaleY);
        transform.translate(-centerX, -centerY);
        Shape contracted = transform.createTransformedShape(source);
        Area area = new Area(contracted);
        area.add(new Area(new BasicStroke((float) (band * 2.0),
            BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND).createStrokedShape(contracted)));
        return area;
    }

    /**
     * Rounds softness*3 and clamps the result to 0..3. For example, 0.5 gives round(1.5) = 2, and
     * 0.1 gives 0.
     */
    public static int bucket(double softness) {
        return Math.max(0, Math.min(3, (int) Math.round(softness * 3.0)));
    }
}
