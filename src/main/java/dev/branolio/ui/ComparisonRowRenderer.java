/*
 * Draws one comparison row: the delta right-aligned in bold and colored by its leading sign, and
 * the label to its left, ellipsized to leave 16 px before the delta. All drawing happens on a copy
 * of the graphics clipped to the row.
 */
package dev.branolio.ui;

import java.awt.Graphics2D;
import java.awt.Rectangle;

/** Shared abbreviation and tone policy for directional build deltas. */
public final class ComparisonRowRenderer {
    private ComparisonRowRenderer() {}

    /** Draws a label with a right-aligned, sign-colored delta without leaking graphics state. */
    public static void draw(Graphics2D graphics, Rectangle row, String label, String delta) {
        Graphics2D g = (Graphics2D) graphics.create();
        try {
            g.clip(row);
            g.setFont(UiTheme.BODY_STRONG);
            // Measured in the bold font because the delta is drawn in it.
            int reserved = g.getFontMetrics().stringWidth(delta);
            // Centers the font's line height vertically in the row, then drops to the ascent for
            // the baseline.
            int baseline = row.y + (row.height - g.getFontMetrics().getHeight()) / 2 + g.getFontMetrics().getAscent();
            // A leading "+" is positive, a leading "-" is danger, and anything else, such as "0",
            // is neutral.
            g.setColor(delta.startsWith("+") ? UiTheme.POSITIVE : delta.startsWith("-") ? UiTheme.DANGER : UiTheme.TEXT_SECONDARY);
            g.drawString(delta, row.x + row.width - reserved, baseline);
            g.setFont(UiTheme.BODY);
            g.setColor(UiTheme.TEXT_PRIMARY);
            g.drawString(fit(g, label, Math.max(0, row.width - reserved - 16)), row.x, baseline);
        } finally {
            g.dispose();
        }
    }

    private static String fit(Graphics2D g, String text, int width) {
        if (width <= 0) return "";
        if (g.getFontMetrics().stringWidth(text) <= width) return text;
        String ellipsis = "…";
        // Returns empty when even the ellipsis alone does not fit, rather than overflowing into
        // the delta.
        if (g.getFontMetrics().stringWidth(ellipsis) > width) return "";
        while (!text.isEmpty() && g.getFontMetrics().stringWidth(text + ellipsis) > width) {
            text = text.substring(0, text.length() - 1);
        }
        return text + ellipsis;
    }

}
