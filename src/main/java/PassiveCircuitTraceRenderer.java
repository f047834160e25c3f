/*
 * Draws one connection trace between two board points in layers. First comes an offset drop
 * shadow. A complete trace then gets a gradient glow, a metallic core and two junction dots; an
 * incomplete one gets flat gray strokes. A free end adds an amber overlay on top. Private helpers
 * interpolate positions and colors, and the stroke and paint are left set on the caller's
 * Graphics2D.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;

final class PassiveCircuitTraceRenderer {
    private PassiveCircuitTraceRenderer() {
    }

    static void draw(Graphics2D g, int x1, int y1, int x2, int y2, Color fromColor, Color toColor,
                     int baseWidth, boolean coreAllocated, boolean complete, boolean freeEnd) {
        // A null graphics context draws nothing.
        if (g == null) {
            return;
        }
        // Widths below 1 are raised to 1.
        int width = Math.max(1, baseWidth);
        g.setStroke(new BasicStroke(width + 3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setColor(new Color(0, 0, 0, coreAllocated ? 90 : 120));
        // The shadow is 3 pixels wider and offset by (2, 3), and fainter when the core is
        // allocated.
        g.drawLine(x1 + 2, y1 + 3, x2 + 2, y2 + 3);

        if (complete) {
            // A null fromColor falls back to green, and a null toColor reuses from so the gradient
            // is flat.
            Color from = fromColor == null ? new Color(154, 232, 185) : fromColor;
            Color to = toColor == null ? from : toColor;
            // Three passes go from widest and faintest to narrowest: width + 5 at alpha 56, width
            // + 1 at alpha 138, then the opaque metallic core.
            g.setStroke(new BasicStroke(width + 5, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setPaint(new GradientPaint(x1, y1, alpha(from, 56), x2, y2, alpha(to, 56)));
            g.drawLine(x1, y1, x2, y2);
            g.setStroke(new BasicStroke(width + 1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setPaint(new GradientPaint(x1, y1, alpha(from, 138), x2, y2, alpha(to, 138)));
            g.drawLine(x1, y1, x2, y2);
            g.setStroke(new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setPaint(new GradientPaint(x1, y1, metallic(from), x2, y2, metallic(to)));
            g.drawLine(x1, y1, x2, y2);
            // Junctions sit at 34% and 68% along the line, colored to match the gradient there;
            // e.g. (0,0) to (100,50) puts them at (34,17) and (68,34).
            drawJunction(g, lerp(x1, x2, 0.34), lerp(y1, y2, 0.34), blend(from, to, 0.34), width);
            drawJunction(g, lerp(x1, x2, 0.68), lerp(y1, y2, 0.68), blend(from, to, 0.68), width);
        } else {
            g.setStroke(new BasicStroke(width + 1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(new Color(36, 47, 60, coreAllocated ? 120 : 150));
            g.drawLine(x1, y1, x2, y2);
            g.setStroke(new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(new Color(92, 106, 123, coreAllocated ? 115 : 155));
            g.drawLine(x1, y1, x2, y2);
        }

        // Drawn last so the amber highlight covers both the complete and the incomplete styling.
        if (freeEnd) {
            g.setStroke(new BasicStroke(width + 2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(new Color(247, 205, 92, 130));
            g.drawLine(x1, y1, x2, y2);
        }
    }

    private static void drawJunction(Graphics2D g, int x, int y, Color color, int width) {
        // The radius is at least 2, and the dark ring extends 1 pixel beyond the metallic fill.
        int radius = Math.max(2, width + 1);
        g.setColor(new Color(4, 9, 15, 210));
        g.fillOval(x - radius - 1, y - radius - 1, radius * 2 + 2, radius * 2 + 2);
        g.setColor(metallic(color));
        g.fillOval(x - radius, y - radius, radius * 2, radius * 2);
    }

    private static int lerp(int start, int end, double t) {
        // Rounds to the nearest pixel rather than truncating.
        return (int) Math.round(start + (end - start) * t);
    }

    private static Color metallic(Color color) {
        // Moves the color 30% of the way toward a pale blue-gray.
        return blend(color, new Color(218, 231, 239), 0.30);
    }

    private static Color blend(Color a, Color b, double t) {
        // t is clamped to 0..1; the result is opaque because the three-argument Color constructor
        // ignores the inputs' alpha.
        double clamped = Math.max(0.0, Math.min(1.0, t));
        return new Color((int) Math.round(a.getRed() * (1.0 - clamped) + b.getRed() * clamped),
                (int) Math.round(a.getGreen() * (1.0 - clamped) + b.getGreen() * clamped),
                (int) Math.round(a.getBlue() * (1.0 - clamped) + b.getBlue() * clamped));
    }

    private static Color alpha(Color color, int alpha) {
        // Keeps the RGB values and replaces the alpha.
        return new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha);
    }
}
