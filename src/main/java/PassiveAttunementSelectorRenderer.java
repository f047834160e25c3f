/*
 * Draws one selectable cell per colour stat, in the order PrimaryStat.colorValues returns, across
 * the full width of bounds. draw paints on a copy of the given Graphics2D and disposes it in
 * finally, so the caller's hints, paint and stroke are left as they were. choiceBounds computes
 * the same cell layout draw uses, so callers can use it to find which cell a point falls in, and
 * active brightens or dims every alpha.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;

/** Draws a row of attunement choices, one per colour stat, highlighting the selected one. */
final class PassiveAttunementSelectorRenderer {
    private PassiveAttunementSelectorRenderer() {}

    static void draw(
            Graphics2D graphics, Rectangle bounds, PrimaryStat selected, boolean active) {
        // Null graphics or bounds and empty bounds draw nothing.
        if (graphics == null || bounds == null || bounds.isEmpty()) return;
        Graphics2D g = (Graphics2D) graphics.create();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            PrimaryStat[] stats = PrimaryStat.colorValues();
            for (int index = 0; index < stats.length; index++) {
                drawChoice(g, choiceBounds(bounds, index, stats.length),
                        stats[index], stats[index] == selected, active);
            }
        } finally {
            g.dispose();
        }
    }

    /**
     * Splits the width into count equal cells with a gap of width/64 (at least 2); the last cell
     * also takes the rounding remainder. E.g. width 200, count 4: gap 3, cellWidth (200-9)/4 = 47,
     * cell 1 starts at x+50, cell 3 at x+150 and ends at x+200, 50 wide. A count below 1 acts as 1
     * and index is clamped into range.
     */
    static Rectangle choiceBounds(Rectangle bounds, int index, int count) {
        int safeCount = Math.max(1, count);
        int safeIndex = Math.max(0, Math.min(safeCount - 1, index));
        int gap = Math.max(2, bounds.width / 64);
        int cellWidth = (bounds.width - gap * (safeCount - 1)) / safeCount;
        int x = bounds.x + safeIndex * (cellWidth + gap);
        int right = safeIndex == safeCount - 1 ? bounds.x + bounds.width
                : x + cellWidth;
        return new Rectangle(x, bounds.y, Math.max(1, right - x), bounds.height);
    }

    /**
     * Layers: dark rounded base, a halo 2 px beyond the cell when selected, a chamfered gradient
     * face, its outline, and a centre diamond for the selected cell. Selected cells use a smaller
     * bevel so their face is larger; inactive mode lowers alpha throughout.
     */
    private static void drawChoice(Graphics2D g, Rectangle r, PrimaryStat stat,
            boolean selected, boolean active) {
        Color color = stat.color;
        int radius = Math.max(5, Math.min(10, r.height / 3));
        g.setColor(new Color(2, 7, 12, active ? 228 : 184));
        g.fillRoundRect(r.x, r.y, r.width, r.height, radius, radius);
        if (selected) {
            g.setColor(alpha(color, active ? 74 : 46));
            g.fillRoundRect(r.x - 2, r.y - 2, r.width + 4, r.height + 4,
                    radius + 2, radius + 2);
        }

        int bevel = selected ? 4 : 6;
        Rectangle inner = new Rectangle(r.x + bevel, r.y + bevel,
                Math.max(3, r.width - bevel * 2),
                Math.max(3, r.height - bevel * 2));
        Polygon face = chamfered(inner, Math.max(3, Math.min(6, inner.height / 3)));
        Color brightStop = blend(color, Color.WHITE, selected ? 0.30 : 0.16);
        Color shadowStop = blend(color, Color.BLACK, active ? 0.26 : 0.48);
        g.setPaint(new GradientPaint(inner.x, inner.y,
                alpha(brightStop, active ? 242 : 142),
                inner.x + inner.width, inner.y + inner.height,
                alpha(shadowStop, active ? 222 : 112)));
        g.fillPolygon(face);
        g.setColor(alpha(selected ? blend(color, Color.WHITE, 0.48) : color,
                active ? 218 : 104));
        g.setStroke(new BasicStroke(selected ? 2.2f : 1.1f,
                BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.drawPolygon(face);

        if (selected) {
            int centerX = r.x + r.width / 2;
            int centerY = r.y + r.height / 2;
            int size = Math.max(2, Math.min(r.width, r.height) / 10);
            g.setColor(new Color(238, 246, 250, active ? 220 : 132));
            g.fillPolygon(new Polygon(
                    new int[] {centerX, centerX + size, centerX, centerX - size},
                    new int[] {centerY - size, centerY, centerY + size, centerY}, 4));
        }
    }

    /**
     * Octagon made by cutting each corner of r by cut pixels, points listed clockwise starting at
     * the top edge's left end.
     */
    private static Polygon chamfered(Rectangle r, int cut) {
        return new Polygon(
                new int[] {r.x + cut, r.x + r.width - cut, r.x + r.width, r.x + r.width,
                        r.x + r.width - cut, r.x + cut, r.x, r.x},
                new int[] {r.y, r.y, r.y + cut, r.y + r.height - cut, r.y + r.height,
                        r.y + r.height, r.y + r.height - cut, r.y + cut}, 8);
    }

    /**
     * Linear mix per channel with amount clamped to 0..1 and an opaque result, e.g. 0.30 toward
     * white moves red 100 to 147.
     */
    private static Color blend(Color first, Color second, double amount) {
        double a = Math.max(0, Math.min(1, amount));
        return new Color(
                (int) Math.round(first.getRed() * (1 - a) + second.getRed() * a),
                (int) Math.round(first.getGreen() * (1 - a) + second.getGreen() * a),
                (int) Math.round(first.getBlue() * (1 - a) + second.getBlue() * a));
    }

    /**
     * Keeps the RGB and replaces alpha, clamped to 0..255.
     */
    private static Color alpha(Color color, int value) {
        return new Color(color.getRed(), color.getGreen(), color.getBlue(),
                Math.max(0, Math.min(255, value)));
    }
}
