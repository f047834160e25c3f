/*
 * Paints ProceduralIconRecipe layers into a square of side size at x,y. Here layer values are
 * fractions of size, not percentages: 0.5 means half the box. draw paints every layer in order,
 * taking its colour from the paint role and setting a round stroke for outline layers. It leaves
 * the last colour and stroke set on the Graphics2D. primaryShape turns only the first layer into a
 * Shape, using the same coordinate mapping.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;

final class ProceduralIconRenderer {
    Shape primaryShape(ProceduralIconRecipe recipe, int x, int y, int size) {
        // Only the first layer is used. LINE and ARC are rejected because they enclose no area.
        ProceduralIconRecipe.Layer layer = recipe.layers().get(0);
        double[] v = layer.values();
        return switch (layer.kind()) {
            case POLYGON -> polygon(v, x, y, size);
            case OVAL ->
                new Ellipse2D.Double(px(x, size, v[0]), px(y, size, v[1]), scaled(size, v[2]), scaled(size, v[3]));
            case RECT ->
                new Rectangle2D.Double(px(x, size, v[0]), px(y, size, v[1]), scaled(size, v[2]), scaled(size, v[3]));
            case CRESCENT -> crescent(v, x, y, size);
            default -> throw new IllegalArgumentException(
                "Primary icon shape must be filled geometry: " + layer.kind());
        };
    }

    void draw(Graphics2D g, ProceduralIconRecipe recipe, int x, int y, int size, Color accent) {
        for (ProceduralIconRecipe.Layer layer : recipe.layers()) {
            double[] v = layer.values();
            g.setColor(color(layer.paint(), accent));
            if (!layer.fill())
                g.setStroke(new BasicStroke(Math.max(1f, (float) (size * layer.stroke())),
                    BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            if (layer.kind() == ProceduralIconRecipe.Kind.POLYGON) {
                drawPolygon(g, layer.fill(), v, x, y, size);
            } else if (layer.kind() == ProceduralIconRecipe.Kind.OVAL) {
                drawOval(g, layer.fill(), v, x, y, size);
            } else if (layer.kind() == ProceduralIconRecipe.Kind.RECT) {
                drawRect(g, layer.fill(), v, x, y, size);
            } else if (layer.kind() == ProceduralIconRecipe.Kind.CRESCENT) {
                Shape shape = crescent(v, x, y, size);
                if (layer.fill()) g.fill(shape);
                else g.draw(shape);
            } else if (layer.kind() == ProceduralIconRecipe.Kind.LINE) {
                g.drawLine(px(x, size, v[0]), px(y, size, v[1]), px(x, size, v[2]), px(y, size, v[3]));
            } else if (layer.kind() == ProceduralIconRecipe.Kind.ARC) {
                // Arc angles are rounded to whole degrees because drawArc takes ints. Arcs are
                // always stroked, whatever the fill flag says.
                g.drawArc(px(x, size, v[0]), px(y, size, v[1]), scaled(size, v[2]), scaled(size, v[3]),
                    (int) Math.round(v[4]), (int) Math.round(v[5]));
            }
        }
    }

    /**
     * Builds a crescent by subtracting the second ellipse (values 4–7) from the first (values
     * 0–3).
     */
    private Shape crescent(double[] v, int x, int y, int size) {
        Area area = new Area(new Ellipse2D.Double(
            px(x, size, v[0]), px(y, size, v[1]), scaled(size, v[2]), scaled(size, v[3])));
        area.subtract(new Area(new Ellipse2D.Double(
            px(x, size, v[4]), px(y, size, v[5]), scaled(size, v[6]), scaled(size, v[7]))));
        return area;
    }

    private void drawPolygon(Graphics2D g, boolean fill, double[] v, int x, int y, int size) {
        Polygon polygon = polygon(v, x, y, size);
        if (fill) g.fillPolygon(polygon);
        else g.drawPolygon(polygon);
    }

    private Polygon polygon(double[] v, int x, int y, int size) {
        Polygon polygon = new Polygon();
        // Reads values as x,y pairs; Layer guarantees POLYGON values have an even length.
        for (int i = 0; i < v.length; i += 2)
            polygon.addPoint(px(x, size, v[i]), px(y, size, v[i + 1]));
        return polygon;
    }

    private void drawOval(Graphics2D g, boolean fill, double[] v, int x, int y, int size) {
        int left = px(x, size, v[0]);
        int top = px(y, size, v[1]);
        int w = scaled(size, v[2]);
        int h = scaled(size, v[3]);
        if (fill) g.fillOval(left, top, w, h);
        else g.drawOval(left, top, w, h);
    }

    private void drawRect(Graphics2D g, boolean fill, double[] v, int x, int y, int size) {
        int left = px(x, size, v[0]);
        int top = px(y, size, v[1]);
        int w = scaled(size, v[2]);
        int h = scaled(size, v[3]);
        if (fill) g.fillRect(left, top, w, h);
        else g.drawRect(left, top, w, h);
    }

    private int px(int origin, int size, double percent) {
        // Example: x 100, size 64, fraction 0.25 gives 100 + 16 = 116.
        return origin + (int) Math.round(size * percent);
    }

    private int scaled(int size, double percent) {
        // Sizes never round to zero. For example, 64 × 0.005 = 0.32 rounds to 0 and is raised to
        // 1.
        return Math.max(1, (int) Math.round(size * percent));
    }

    private Color color(ProceduralIconRecipe.PaintRole paint, Color accent) {
        return switch (paint) {
            case ACCENT -> accent;
            // HIGHLIGHT and DARK are fixed translucent colours; only ACCENT follows the caller's
            // colour.
            case HIGHLIGHT -> new Color(255, 248, 220, 175);
            case DARK -> new Color(40, 48, 58, 150);
        };
    }
}
