/*
 * Draws a small material icon centred on a point: first a translucent halo disc, then a shape
 * chosen by an integer kind. draw sets the fill colour and a round-capped stroke that every shape
 * helper inherits, then dispatches. Each helper fills with the caller's colour first and then
 * switches to a translucent white or dark colour for highlights, so it relies on draw having set
 * the base colour beforehand. Polygon and star outlines come from two shared path builders that
 * place vertices by angle around the centre.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;

final class CraftingMaterialIconRenderer {
    private CraftingMaterialIconRenderer() {}

    static void draw(Graphics2D g, int kind, int cx, int cy, int radius, Color color) {
        // The halo padding is a third of the radius but never below 4 px; radius 12 gives pad 4,
        // so the halo disc is 32 px across, centred on (cx, cy).
        int pad = Math.max(4, radius / 3);
        // Alpha 82 of 255 gives a faint tint of the same hue; the opaque colour is set back on the
        // next step so the shape itself is not drawn translucent.
        g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 82));
        g.fillOval(cx - radius - pad, cy - radius - pad, (radius + pad) * 2, (radius + pad) * 2);
        g.setColor(color);
        // Stroke width scales as radius/7 with a floor of 1.4; radius 14 gives 2.0, and radius 7
        // gives 1.4 from the floor.
        g.setStroke(new BasicStroke(Math.max(1.4f, radius / 7f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        switch (kind) {
            case 0 -> drawDust(g, cx, cy, radius);
            case 1 -> drawShard(g, cx, cy, radius);
            case 2 -> drawPrism(g, cx, cy, radius);
            case 3 -> drawCore(g, cx, cy, radius);
            case 4 -> drawMosaicGlass(g, cx, cy, radius);
            case 5 -> drawBossFragment(g, cx, cy, radius);
            case 6 -> drawLatticeStick(g, cx, cy, radius);
            case 7 -> drawMinibossComponent(g, cx, cy, radius);
            // Any kind outside 0 to 7, negatives included, falls back to the generic outlined box.
            default -> drawGeneric(g, cx, cy, radius);
        }
    }

    private static void drawDust(Graphics2D g, int cx, int cy, int r) {
        g.fillOval(cx - r, cy - r, r * 2, r * 2);
        g.setColor(new Color(255, 255, 255, 115));
        g.drawOval(cx - r / 2, cy - r / 2, r, r);
        // The highlight dot keeps at least 2 px so it stays visible at small radii.
        g.fillOval(cx + r / 4, cy - r / 3, Math.max(2, r / 3), Math.max(2, r / 3));
    }

    private static void drawShard(Graphics2D g, int cx, int cy, int r) {
        Polygon cap = new Polygon();
        // The top and bottom tips reach 4 px past the radius, so the shard overshoots the circle
        // vertically while its side points stay inside it.
        cap.addPoint(cx, cy - r - 4);
        cap.addPoint(cx + r, cy - 2);
        cap.addPoint(cx + r / 3, cy + r + 4);
        cap.addPoint(cx - r, cy + 2);
        g.fillPolygon(cap);
        g.setColor(new Color(255, 255, 255, 120));
        g.drawLine(cx, cy - r, cx + r / 3, cy + r);
    }

    private static void drawPrism(Graphics2D g, int cx, int cy, int r) {
        // A rotation of -π/2 puts the first vertex straight above the centre, so the four vertices
        // form an upright diamond, 3 px larger than the radius.
        Shape prism = regularPolygon(4, cx, cy, r + 3, -Math.PI / 2.0);
        g.fill(prism);
        g.setColor(new Color(255, 255, 255, 135));
        g.draw(prism);
        g.drawLine(cx - r / 2, cy, cx + r / 2, cy);
    }

    private static void drawCore(Graphics2D g, int cx, int cy, int r) {
        // With a π/6 start the vertices sit at 30°, 90°, 150° and so on, giving points at top and
        // bottom and vertical flat sides.
        Shape hex = regularPolygon(6, cx, cy, r + 2, Math.PI / 6.0);
        g.fill(hex);
        g.setColor(new Color(20, 26, 34, 150));
        // The dark inner disc is 0.9 r across, centred on the icon, leaving a coloured hexagonal
        // rim.
        g.fill(new Ellipse2D.Double(cx - r * 0.45, cy - r * 0.45, r * 0.9, r * 0.9));
        g.setColor(new Color(255, 255, 255, 130));
        g.draw(hex);
    }

    private static void drawMosaicGlass(Graphics2D g, int cx, int cy, int r) {
        for (int i = 0; i < 4; i++) {
            // The sign patterns place the four diamonds in the quadrants: i=0 top-left, 1
            // top-right, 2 bottom-left, 3 bottom-right. Integer division makes r=5 give offsets of
            // ±2.
            int ox = (i % 2 == 0 ? -1 : 1) * r / 2;
            int oy = (i < 2 ? -1 : 1) * r / 2;
            Polygon diamond = new Polygon();
            diamond.addPoint(cx + ox, cy + oy - r / 2);
            diamond.addPoint(cx + ox + r / 2, cy + oy);
            diamond.addPoint(cx + ox, cy + oy + r / 2);
            diamond.addPoint(cx + ox - r / 2, cy + oy);
            g.fillPolygon(diamond);
        }
        g.setColor(new Color(255, 255, 255, 115));
        g.drawOval(cx - r, cy - r, r * 2, r * 2);
    }

    private static void drawBossFragment(Graphics2D g, int cx, int cy, int r) {
        // Outer points reach 4 px past the radius; the inner radius is half the radius, floored at
        // 3, so small icons keep a visible star.
        Shape star = star(cx, cy, r + 4, Math.max(3, r / 2), 5);
        g.fill(star);
        g.setColor(new Color(255, 255, 255, 135));
        g.draw(star);
    }

    private static void drawLatticeStick(Graphics2D g, int cx, int cy, int r) {
        // Two diagonals plus the horizontal and vertical axes, all drawn with the stroke set in
        // draw and all crossing at the centre.
        g.drawLine(cx - r, cy - r, cx + r, cy + r);
        g.drawLine(cx + r, cy - r, cx - r, cy + r);
        g.drawLine(cx - r, cy, cx + r, cy);
        g.drawLine(cx, cy - r, cx, cy + r);
        g.setColor(new Color(255, 255, 255, 130));
        g.fillOval(cx - r / 3, cy - r / 3, r * 2 / 3, r * 2 / 3);
    }

    private static void drawMinibossComponent(Graphics2D g, int cx, int cy, int r) {
        Shape hex = regularPolygon(6, cx, cy, r + 3, Math.PI / 6.0);
        g.fill(hex);
        g.setColor(new Color(28, 12, 40, 150));
        // The dark inset star scales with the radius, with floors of 4 and 2; r=10 gives an outer
        // radius of 6.2 and an inner radius of 2.8.
        g.fill(star(cx, cy, Math.max(4, r * 0.62), Math.max(2, r * 0.28), 5));
        g.setColor(new Color(255, 255, 255, 135));
        g.draw(hex);
    }

    private static void drawGeneric(Graphics2D g, int cx, int cy, int r) {
        // The corner arc is a fixed 5 px, so it does not scale with the radius.
        g.drawRoundRect(cx - r, cy - r, r * 2, r * 2, 5, 5);
        g.drawLine(cx - r, cy, cx + r, cy);
        g.drawLine(cx, cy - r, cx, cy + r);
    }

    /**
     * Vertices are spaced 2π/sides apart starting at rotation; because screen y points down,
     * increasing angles go clockwise.
     */
    private static Shape regularPolygon(int sides, double cx, double cy, double radius, double rotation) {
        Path2D.Double path = new Path2D.Double();
        for (int i = 0; i < sides; i++) {
            double angle = rotation + i * Math.PI * 2.0 / sides;
            double x = cx + Math.cos(angle) * radius;
            double y = cy + Math.sin(angle) * radius;
            if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
        }
        path.closePath();
        return path;
    }

    /**
     * Alternates the outer and inner radius over 2·points vertices spaced π/points apart, starting
     * straight up; 5 points gives 10 vertices 36° apart.
     */
    private static Shape star(double cx, double cy, double outer, double inner, int points) {
        Path2D.Double path = new Path2D.Double();
        for (int i = 0; i < points * 2; i++) {
            double radius = i % 2 == 0 ? outer : inner;
            double angle = -Math.PI / 2.0 + i * Math.PI / points;
            double x = cx + Math.cos(angle) * radius;
            double y = cy + Math.sin(angle) * radius;
            if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
        }
        path.closePath();
        return AffineTransform.getRotateInstance(0, cx, cy).createTransformedShape(path);
    }
}
