/*
 * Builds a filled silhouette for each dash upgrade, scaled to fit a rectangle. Every shape is
 * written as fractions of the inset rectangle's width and height; polygon, stroke and roundRect
 * convert those fractions to pixels, and the results are combined with Area union and subtraction.
 * create chooses the shape from the choice's ordinal via identity.
 */
import java.awt.BasicStroke;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;

final class DashSilhouetteCatalog {
    private DashSilhouetteCatalog() {}

    static int identity(DashUpgradeChoice choice) {
        // A null choice counts as NONE. The result is the enum ordinal, so the case numbers in
        // create depend on the declaration order of DashUpgradeChoice.
        return (choice == null ? DashUpgradeChoice.NONE : choice).ordinal();
    }

    static Shape create(DashUpgradeChoice choice, Rectangle bounds, int inset) {
        // The inset is taken from each side, with width and height floored at 4; a 40×40 bounds
        // with inset 5 gives a 30×30 box offset by 5.
        Rectangle shape = new Rectangle(
                bounds.x + inset,
                bounds.y + inset,
                Math.max(4, bounds.width - inset * 2),
                Math.max(4, bounds.height - inset * 2));
        // Ordinals 1 to 4 match AEGIS_STEP through ECHO_REVERSAL; NONE (0) and anything else draw
        // the base dash.
        return switch (identity(choice)) {
            case 1 -> aegisStep(shape);
            case 2 -> razorWake(shape);
            case 3 -> phaseThread(shape);
            case 4 -> echoReversal(shape);
            default -> baseDash(shape);
        };
    }

    private static Shape baseDash(Rectangle r) {
        // A chevron-tailed arrow pointing right, plus two short speed lines above and below its
        // tail.
        return union(
                polygon(r, 0.10, 0.29, 0.58, 0.29, 0.58, 0.08, 0.96, 0.50,
                        0.58, 0.92, 0.58, 0.71, 0.10, 0.71, 0.27, 0.50),
                stroke(r, 0.00, 0.18, 0.26, 0.18, 0.080),
                stroke(r, 0.00, 0.82, 0.26, 0.82, 0.080)
        );
    }

    private static Shape aegisStep(Rectangle r) {
        Area shell = new Area(polygon(r, 0.08, 0.12, 0.54, 0.04, 0.94, 0.50,
                0.54, 0.96, 0.08, 0.88, 0.24, 0.50));
        // Subtracting the smaller inner polygon hollows the shell into a band, then a rounded tab
        // is added on its left side.
        shell.subtract(new Area(polygon(r, 0.25, 0.27, 0.51, 0.22, 0.76, 0.50,
                0.51, 0.78, 0.25, 0.73, 0.37, 0.50)));
        shell.add(new Area(roundRect(r, 0.03, 0.38, 0.25, 0.24, 0.080)));
        return shell;
    }

    private static Shape razorWake(Rectangle r) {
        // A single 12-vertex outline whose zig-zag back edge gives the jagged arrow.
        return polygon(r, 0.03, 0.13, 0.38, 0.31, 0.29, 0.02, 0.61, 0.27,
                0.60, 0.10, 0.98, 0.50, 0.60, 0.90, 0.61, 0.73, 0.29, 0.98,
                0.38, 0.69, 0.03, 0.87, 0.20, 0.50);
    }

    private static Shape phaseThread(Rectangle r) {
        Area shape = new Area(polygon(r, 0.01, 0.50, 0.72, 0.16, 0.99, 0.50,
                0.72, 0.84));
        // The inner cut hollows the arrowhead, and the thin horizontal stroke added afterwards
        // runs back across that hole.
        shape.subtract(new Area(polygon(r, 0.28, 0.50, 0.70, 0.31, 0.84, 0.50,
                0.70, 0.69)));
        shape.add(new Area(stroke(r, 0.04, 0.50, 0.93, 0.50, 0.055)));
        return shape;
    }

    private static Shape echoReversal(Rectangle r) {
        // Two arrows, an upper one pointing right and a lower one pointing left, joined into a
        // single area.
        return union(
                polygon(r, 0.06, 0.08, 0.67, 0.08, 0.67, 0.00, 0.96, 0.27,
                        0.67, 0.54, 0.67, 0.43, 0.30, 0.43, 0.30, 0.26,
                        0.06, 0.26),
                polygon(r, 0.94, 0.92, 0.33, 0.92, 0.33, 1.00, 0.04, 0.73,
                        0.33, 0.46, 0.33, 0.57, 0.70, 0.57, 0.70, 0.74,
                        0.94, 0.74)
        );
    }

    private static Shape polygon(Rectangle r, double... points) {
        Path2D path = new Path2D.Double();
        // Reads (x, y) pairs, and a trailing unpaired value is skipped; x = 0.5 in a rectangle at
        // x 10 with width 40 maps to 30.
        for (int i = 0; i + 1 < points.length; i += 2) {
            double x = r.x + r.width * points[i];
            double y = r.y + r.height * points[i + 1];
            if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
        }
        path.closePath();
        return path;
    }

    private static Shape stroke(
            Rectangle r,
            double ax,
            double ay,
            double bx,
            double by,
            double widthFactor) {
        // Stroke width is a fraction of the shorter side, with a minimum of 1; a 30×20 box with
        // factor 0.08 gives 1.6.
        BasicStroke stroke = new BasicStroke(
                (float) Math.max(1.0, Math.min(r.width, r.height) * widthFactor),
                BasicStroke.CAP_ROUND,
                BasicStroke.JOIN_ROUND);
        return stroke.createStrokedShape(new Line2D.Double(
                r.x + r.width * ax, r.y + r.height * ay,
                r.x + r.width * bx, r.y + r.height * by));
    }

    private static Shape roundRect(
            Rectangle r,
            double fx,
            double fy,
            double fw,
            double fh,
            double fArc) {
        // The arc width and height scale separately with the box, so the corners stretch on
        // non-square bounds.
        return new RoundRectangle2D.Double(
                r.x + r.width * fx,
                r.y + r.height * fy,
                r.width * fw,
                r.height * fh,
                r.width * fArc,
                r.height * fArc);
    }

    /**
     * With no shapes passed in, the result is an empty area.
     */
    private static Area union(Shape... shapes) {
        Area area = new Area();
        for (Shape shape : shapes) area.add(new Area(shape));
        return area;
    }
}
