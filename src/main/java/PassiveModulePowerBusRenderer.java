/*
 * Paints a socket's power bus: a conductor line from each input point toward the centre of the
 * bounds, then a ring of arc segments, diamond nodes and an accent ring on top. draw works on a
 * copy of the Graphics2D, so the strokes, paints and hints the helpers set never reach the caller.
 * It paints every branch before the centre bus, so the bus covers the branch ends. Powered inputs
 * get a glow, a gradient line and diamond markers, while unpowered ones get only a shadow and a
 * faint grey line. The colour helpers lighten a colour toward a pale metal tone or replace its
 * alpha.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;
import java.util.List;

final class PassiveModulePowerBusRenderer {
    /**
     * An input point in the same coordinate space as the bounds passed to draw, with its own
     * colour and whether it carries power.
     */
    record Input(int x, int y, Color color, boolean powered) {}

    private PassiveModulePowerBusRenderer() { }

    static void draw(Graphics2D graphics, Rectangle bounds, List<Input> inputs, Color color, boolean selected, double scale) {
        // Null or empty arguments paint nothing, and the graphics copy is only made once these
        // checks pass.
        if (graphics == null || bounds == null || bounds.isEmpty() || inputs == null || inputs.isEmpty()) {
            return;
        }
        Graphics2D g = (Graphics2D) graphics.create();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int centerX = bounds.x + bounds.width / 2;
            int centerY = bounds.y + bounds.height / 2;
            // The radius has a floor of 18: for 24x30 bounds half the smaller side is 12, so 18 is
            // used.
            int radius = Math.max(18, Math.min(bounds.width, bounds.height) / 2);
            for (Input input : inputs) {
                drawInputBranch(g, input, centerX, centerY, radius, scale);
            }
            drawCenterBus(g, bounds, inputs, color, selected, scale);
        } finally {
            g.dispose();
        }
    }

    private static void drawInputBranch(Graphics2D g, Input input, int centerX, int centerY, int radius, double scale) {
        double dx = centerX - input.x;
        double dy = centerY - input.y;
        double distance = Math.hypot(dx, dy);
        // An input within 2 pixels of the centre has no usable direction, and skipping it keeps
        // the division below from using a near-zero length.
        if (distance < 2.0) {
            return;
        }
        double ux = dx / distance;
        double uy = dy / distance;

        // The link stops short of both the input and the center of the socket.
        double startInset = Math.max(8.0, 21.0 * scale);
        // Example: input at (0,0), centre (30,40), radius 20, scale 1 gives distance 50 and unit
        // (0.6,0.8). The start inset of 21 gives (13,17), and the end inset of 14.8 gives (21,28).
        double endInset = Math.max(8.0, radius * 0.74);
        int sx = (int) Math.round(input.x + ux * startInset);
        int sy = (int) Math.round(input.y + uy * startInset);
        int ex = (int) Math.round(centerX - ux * endInset);
        int ey = (int) Math.round(centerY - uy * endInset);
        int lineWidth = Math.max(1, (int) Math.round(2.4 * scale));

        // The drop shadow comes first, 4 pixels wider and offset by (1,2), so the conductor drawn
        // next sits on it.
        g.setStroke(new BasicStroke(lineWidth + 4, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setColor(new Color(2, 7, 12, 185));
        g.drawLine(sx + 1, sy + 2, ex + 1, ey + 2);

        // Unpowered inputs stop here, with no glow, gradient or markers.
        if (!input.powered) {
            g.setStroke(new BasicStroke(lineWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(new Color(68, 82, 98, 92));
            g.drawLine(sx, sy, ex, ey);
            return;
        }

        Color metal = metallic(input.color);
        // A wide translucent halo in the input colour is drawn under the conductor.
        g.setStroke(new BasicStroke(lineWidth + 5, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setColor(alpha(input.color, 45));
        g.drawLine(sx, sy, ex, ey);

        g.setStroke(new BasicStroke(lineWidth + 1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        // The gradient runs from the lightened tone at the input end to the plain input colour at
        // the centre end.
        g.setPaint(new GradientPaint(sx, sy, metal, ex, ey, input.color));
        g.drawLine(sx, sy, ex, ey);

        // Diamond markers at the start of the conductor and partway along it.
        drawDiamond(g, sx, sy, Math.max(3, lineWidth + 2), metal, new Color(3, 8, 14, 220));
        // The second marker sits at 58% of the way from start to end; with start (13,17) and end
        // (21,28) it lands at (18,23).
        int markerX = (int) Math.round(sx + (ex - sx) * 0.58);
        int markerY = (int) Math.round(sy + (ey - sy) * 0.58);
        drawDiamond(g, markerX, markerY, Math.max(2, lineWidth + 1), metallic(input.color), new Color(3, 8, 14, 210));
    }

    private static void drawCenterBus(Graphics2D g, Rectangle bounds, List<Input> inputs, Color color, boolean selected, double scale) {
        int margin = Math.max(2, (int) Math.round(3.0 * scale));
        // Example: a width of 100 gives an inset of 14, while any width up to 60 uses the floor of
        // 8.
        int ringInset = Math.max(8, (int) Math.round(bounds.width * 0.14));

        // Dark underlay behind the conductor.
        g.setColor(new Color(2, 7, 12, selected ? 205 : 154));
        g.fillOval(bounds.x, bounds.y, bounds.width, bounds.height);

        // One arc segment per input, facing the direction the input comes from.
        g.setStroke(new BasicStroke(Math.max(2.0f, (float) ((selected ? 5.2 : 3.2) * scale)),
                BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        for (Input input : inputs) {
            // Arc2D measures degrees counterclockwise with y pointing up, so the vertical
            // difference is taken as centre minus input. An input straight right of centre gives
            // 0, and its arc spans -25 to +25 degrees.
            double angle = Math.toDegrees(Math.atan2(bounds.y + bounds.height / 2 - input.y, input.x - (bounds.x + bounds.width / 2)));
            Color sourceColor = input.powered ? input.color : new Color(67, 79, 93);
            // Unpowered segments use a fixed grey and alpha 72 whether or not the socket is
            // selected.
            int segmentAlpha = input.powered ? (selected ? 238 : 188) : 72;
            g.setColor(alpha(metallic(sourceColor), segmentAlpha));
            g.draw(new Arc2D.Double(bounds.x + margin, bounds.y + margin,
                    bounds.width - margin * 2, bounds.height - margin * 2, angle - 25.0, 50.0, Arc2D.OPEN));

            int cx = bounds.x + bounds.width / 2;
            int cy = bounds.y + bounds.height / 2;
            double rx = bounds.width / 2.0 - margin;
            double ry = bounds.height / 2.0 - margin;
            // Unlike the arc angle, this uses screen orientation directly because cos and sin feed
            // pixel coordinates. The diamond sits on the inset ellipse in the input's direction,
            // with x and y scaled by the horizontal and vertical radii.
            double nodeAngle = Math.atan2(input.y - cy, input.x - cx);
            int nx = (int) Math.round(cx + Math.cos(nodeAngle) * rx);
            int ny = (int) Math.round(cy + Math.sin(nodeAngle) * ry);
            drawDiamond(g, nx, ny, Math.max(3, (int) Math.round((selected ? 5 : 4) * scale)), alpha(metallic(sourceColor), segmentAlpha), new Color(2, 7, 12, 220));
        }

        // A null accent colour falls back to a fixed grey-blue.
        Color accent = color == null ? new Color(160, 178, 196) : color;
        g.setStroke(new BasicStroke(Math.max(1.5f, (float) ((selected ? 3.4 : 1.8) * scale)),
                BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setColor(alpha(metallic(accent), selected ? 224 : 92));
        g.drawOval(bounds.x + ringInset, bounds.y + ringInset, bounds.width - ringInset * 2, bounds.height - ringInset * 2);

        // Only a selected socket gets the outer halo ring and its tick marks.
        if (selected) {
            int halo = Math.max(6, (int) Math.round(12.0 * scale));
            g.setStroke(new BasicStroke(Math.max(2.0f, (float) (3.0 * scale)), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(alpha(accent, 72));
            g.drawOval(bounds.x - halo, bounds.y - halo, bounds.width + halo * 2, bounds.height + halo * 2);

            // Eight short tick marks around the halo.
            g.setColor(alpha(metallic(accent), 178));
            for (int i = 0; i < 8; i++) {
                double angle = i * Math.PI / 4.0;
                // Tick radii use the width only. Example: width 40 at scale 1 gives halo 12, inner
                // radius 20+12-3=29 and outer radius 39, so each tick crosses the halo ring at
                // radius 32.
                int innerRadius = bounds.width / 2 + halo - Math.max(2, (int) Math.round(3.0 * scale));
                int outerRadius = innerRadius + Math.max(5, (int) Math.round(10.0 * scale));
                int ix = bounds.x + bounds.width / 2 + (int) Math.round(Math.cos(angle) * innerRadius);
                int iy = bounds.y + bounds.height / 2 + (int) Math.round(Math.sin(angle) * innerRadius);
                int ox = bounds.x + bounds.width / 2 + (int) Math.round(Math.cos(angle) * outerRadius);
                int oy = bounds.y + bounds.height / 2 + (int) Math.round(Math.sin(angle) * outerRadius);
                g.drawLine(ix, iy, ox, oy);
            }
        }
    }

    private static void drawDiamond(Graphics2D g, int cx, int cy, int radius, Color fill, Color shadow) {
        // The shadow diamond is one pixel larger and offset by (1,2). It is filled before the main
        // diamond so it shows below and to the right.
        Polygon shadowShape = diamond(cx + 1, cy + 2, radius + 1);
        g.setColor(shadow);
        g.fillPolygon(shadowShape);
        g.setColor(fill);
        g.fillPolygon(diamond(cx, cy, radius));
    }

    private static Polygon diamond(int cx, int cy, int radius) {
        // Vertices run top, right, bottom, left, and radius is the distance from the centre to
        // each vertex.
        return new Polygon(new int[] { cx, cx + radius, cx, cx - radius }, new int[] { cy - radius, cy, cy + radius, cy }, 4);
    }

    private static Color metallic(Color color) {
        // A null colour falls back to a grey-blue before being lightened 30% toward the pale tone;
        // red (255,0,0) becomes (245,70,72).
        Color base = color == null ? new Color(150, 168, 186) : color;
        return blend(base, new Color(220, 232, 240), 0.30);
    }

    private static Color blend(Color first, Color second, double amount) {
        // The amount is clamped to 0..1, and the result is always opaque because the
        // three-argument Color constructor sets alpha 255.
        double t = Math.max(0.0, Math.min(1.0, amount));
        return new Color(
                (int) Math.round(first.getRed() * (1.0 - t) + second.getRed() * t),
                (int) Math.round(first.getGreen() * (1.0 - t) + second.getGreen() * t),
                (int) Math.round(first.getBlue() * (1.0 - t) + second.getBlue() * t));
    }

    private static Color alpha(Color color, int value) {
        // Keeps the RGB and clamps the requested alpha into 0..255.
        return new Color(color.getRed(), color.getGreen(), color.getBlue(), Math.max(0, Math.min(255, value)));
    }
}
