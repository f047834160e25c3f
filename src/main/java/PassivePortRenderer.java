/*
 * Draws one board port as a diamond centered at (cx, cy) and scaled by zoom, whose look depends on
 * the selected, hovered and active flags. Layers go from back to front: an optional pulsing halo,
 * an offset shadow, a translucent accent fill, the outline, a center dot and, when active, an
 * outer ring. The halo reads the system clock, so it animates only while the caller keeps
 * repainting.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;

final class PassivePortRenderer {
    private PassivePortRenderer() {
    }

    static void draw(Graphics2D g2d, int cx, int cy, Color accent, boolean selected, boolean hovered,
                     boolean active, double zoom) {
        // The half-diagonal has a floor of 5: zoom 1 gives 13, while zoom 0.2 gives round(2.6) =
        // 3, which is raised to 5.
        int r = Math.max(5, (int) Math.round(13 * zoom));
        if (zoom >= 0.30 && (hovered || active)) {
            // The phase lies in [0,1) and repeats every 1050 ms. The halo grows by (6 +
            // 5·sin)·zoom, at least 5. Active halos keep alpha 118, while hovered ones oscillate
            // between 62 and 100.
            double pulse = (System.currentTimeMillis() % 1050L) / 1050.0;
            int pulseRadius = r + Math.max(5, (int) Math.round((6.0 + 5.0 * Math.sin(pulse * Math.PI * 2.0)) * zoom));
            int alpha = active ? 118 : (int) Math.round(62 + 38 * (0.5 + 0.5 * Math.sin(pulse * Math.PI * 2.0)));
            g2d.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), Math.max(36, Math.min(140, alpha))));
            g2d.fillOval(cx - pulseRadius, cy - pulseRadius, pulseRadius * 2, pulseRadius * 2);
        }

        Polygon shadow = new Polygon(
                new int[]{cx + 2, cx + r + 2, cx + 2, cx - r + 2},
                new int[]{cy - r + 3, cy + 3, cy + r + 3, cy + 3},
                4);
        Polygon diamond = new Polygon(
                new int[]{cx, cx + r, cx, cx - r},
                new int[]{cy - r, cy, cy + r, cy},
                4);
        g2d.setColor(new Color(0, 0, 0, selected ? 178 : 135));
        g2d.fillPolygon(shadow);

        // Fill precedence is selected, then active, then hovered. The outline color ignores
        // active, which only thickens the stroke.
        int fill = selected ? 226 : (active ? 206 : (hovered ? 174 : 72));
        g2d.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), fill));
        g2d.fillPolygon(diamond);

        Color outline = selected ? new Color(255, 248, 220, 232)
                : (hovered ? new Color(230, 244, 238, 196) : new Color(124, 140, 156, 150));
        g2d.setColor(outline);
        g2d.setStroke(new BasicStroke(selected || active ? 3.0f : 2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g2d.drawPolygon(diamond);

        int inner = Math.max(3, r / 3);
        g2d.setColor(selected ? new Color(255, 248, 220, 210) : new Color(8, 12, 18, hovered ? 190 : 150));
        g2d.fillOval(cx - inner, cy - inner, inner * 2, inner * 2);

        // The ring is drawn with the 3.0 stroke set above, because the active flag always selects
        // that stroke.
        if (active && zoom >= 0.30) {
            int ringRadius = r + Math.max(4, (int) Math.round(5 * zoom));
            g2d.setColor(new Color(255, 255, 255, 112));
            g2d.drawOval(cx - ringRadius, cy - ringRadius, ringRadius * 2, ringRadius * 2);
        }
    }
}
