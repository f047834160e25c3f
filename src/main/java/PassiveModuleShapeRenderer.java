/*
 * Turns a shape key into an outline fitted to a rectangle and fills or strokes it, and also draws
 * node badges. The circle, triangle, diamond, pentagon and hexagon outlines are built from the
 * bounds, and any other key yields a copy of the rectangle itself. Both badge methods paint four
 * faint rays first and then hand the node symbol to PassiveSymbolRenderer. They leave the caller's
 * colour and stroke as the rays set them.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;

final class PassiveModuleShapeRenderer {
    private PassiveModuleShapeRenderer() { }

    static void drawBadge(Graphics2D g, Rectangle bounds, String shapeKey, SkillNode node, Color color, boolean emphasized, double scale) {
        // Null arguments or empty bounds paint nothing.
        if (g == null || bounds == null || node == null || color == null || bounds.isEmpty()) {
            return;
        }
        drawSigilRays(g, bounds, color, emphasized, scale);
        PassiveSymbolRenderer.drawNodeSymbol(g, node, bounds, color, emphasized, scale);
    }

    static void drawKeystoneBadge(Graphics2D g, Rectangle bounds, String shapeKey, SkillNode node, Color color, boolean emphasized, double scale) {
        if (g == null || bounds == null || node == null || color == null || bounds.isEmpty()) {
            return;
        }
        drawSigilRays(g, bounds, color, emphasized, scale);
        PassiveSymbolRenderer.drawKeystoneSymbol(g, node, bounds, color, emphasized, scale);
    }

    static Shape silhouette(Rectangle bounds, String shapeKey) {
        // Keys are matched case-sensitively and shapeKey must not be null; "circle" gives an
        // ellipse when the bounds are not square.
        if (shapeKey.equals("circle")) {
            return new Ellipse2D.Double(bounds.x, bounds.y, bounds.width, bounds.height);
        }
        if (shapeKey.equals("triangle")) {
            return triangle(bounds);
        }
        if (shapeKey.equals("diamond") || shapeKey.equals("pentagon") || shapeKey.equals("hexagon")) {
            return regionShape(bounds, shapeKey);
        }
        // A new Rectangle is returned, so callers cannot alter the passed bounds through it.
        return new Rectangle(bounds);
    }

    static void fill(Graphics2D g, Rectangle bounds, String shapeKey) {
        g.fill(silhouette(bounds, shapeKey));
    }

    static void draw(Graphics2D g, Rectangle bounds, String shapeKey) {
        g.draw(silhouette(bounds, shapeKey));
    }

    private static void drawSigilRays(Graphics2D g, Rectangle b, Color color, boolean emphasized, double scale) {
        int cx = b.x + b.width / 2;
        int cy = b.y + b.height / 2;
        int maximum = Math.min(b.width, b.height) / 2;
        // Rays run between 78% and 96% of half the smaller side; 40x40 bounds give 20, so the rays
        // span 16 to 19. Very small bounds are held to an inner radius of 4 and a length of at
        // least 2 pixels.
        int innerRadius = Math.max(4, (int) Math.round(maximum * 0.78));
        int outerRadius = Math.max(innerRadius + 2, (int) Math.round(maximum * 0.96));
        // Emphasized badges draw the rays at alpha 88, others at 42.
        g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), emphasized ? 88 : 42));
        g.setStroke(new BasicStroke(Math.max(1.0f, (float) (1.4 * scale)), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        for (int i = 0; i < 4; i++) {
            // Angles of 0, 90, 180 and 270 degrees place one ray to the right of, below, to the
            // left of and above the centre.
            double angle = i * Math.PI / 2.0;
            int sx = (int) Math.round(cx + Math.cos(angle) * innerRadius);
            int sy = (int) Math.round(cy + Math.sin(angle) * innerRadius);
            int ex = (int) Math.round(cx + Math.cos(angle) * outerRadius);
            int ey = (int) Math.round(cy + Math.sin(angle) * outerRadius);
            g.drawLine(sx, sy, ex, ey);
        }
    }

    private static Shape regionShape(Rectangle b, String shapeKey) {
        double cx = b.x + b.width / 2.0;
        double cy = b.y + b.height / 2.0;
        if (shapeKey.equals("diamond")) {
            // A 0 degree start puts the corners at the midpoints of the edges of the bounds.
            return regularPolygonShape(4, cx, cy, b.width, b.height, 0.0);
        }
        if (shapeKey.equals("pentagon")) {
            // Starting at -90 degrees puts the first pentagon vertex at the top centre, since y
            // grows downward.
            return regularPolygonShape(5, cx, cy, b.width, b.height, -Math.PI / 2.0);
        }
        // The hexagon starts at 30 degrees, so vertices sit at the top and bottom centres and the
        // left and right sides are vertical.
        return regularPolygonShape(6, cx, cy, b.width, b.height, Math.PI / 6.0);
    }

    private static Shape regularPolygonShape(int sides, double cx, double cy, int width, int height, double rotation) {
        // Vertices lie on the ellipse inscribed in the bounds, so non-square bounds stretch the
        // polygon.
        double rx = width / 2.0;
        double ry = height / 2.0;
        Path2D.Double path = new Path2D.Double();
        for (int i = 0; i < sides; i++) {
            double angle = rotation + Math.PI * 2.0 * i / sides;
            double x = cx + Math.cos(angle) * rx;
            double y = cy + Math.sin(angle) * ry;
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        path.closePath();
        return path;
    }

    private static Polygon triangle(Rectangle b) {
        Polygon p = new Polygon();
        // The apex is at the top middle and the base runs along the bottom edge; integer halving
        // puts the apex of a width-7 triangle at x+3.
        p.addPoint(b.x + b.width / 2, b.y);
        p.addPoint(b.x, b.y + b.height);
        p.addPoint(b.x + b.width, b.y + b.height);
        return p;
    }

}
