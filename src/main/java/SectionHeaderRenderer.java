/*
 * Paints a section header: a textured band and a frame, an accent bar on the left edge, a title at
 * the left with an optional upper-cased count right-aligned on the same baseline, an optional
 * subtitle below, and a faint rule along the bottom. Text that doesn't fit its width is cut short
 * with "..." by fit. allocatedSummaryWidth limits the count so that up to half the content width
 * stays reserved for the title. The short overload passes no shape and no color identities.
 * Stroke, color and font on the given graphics are changed and not restored.
 */
import dev.branolio.ui.UiTheme;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.Collection;
import java.util.List;

final class SectionHeaderRenderer {

    private SectionHeaderRenderer() {
    }

    static void draw(Graphics2D g2, Rectangle b, String title, String subtitle, String count, Color accent) {
        draw(g2, b, title, subtitle, count, accent, null, List.of());
    }

    static void draw(
        Graphics2D g2,
        Rectangle b,
        String title,
        String subtitle,
        String count,
        Color accent,
        ShapeChoice shape,
        Collection<ShapeColorUiGrammar.ColorIdentity> colorIdentities
    ) {
        // Nothing is drawn for missing graphics or bounds, or for an empty area.
        if (g2 == null || b == null || b.width <= 0 || b.height <= 0) {
            return;
        }
        Color safeAccent = accent == null ? UiTheme.TEXT_SECONDARY : accent;
        // Text and the bottom rule are inset 8 px from each side.
        int left = b.x + 8;
        int right = b.x + b.width - 8;
        ShapeColorUiGrammar.drawTexture(
            g2,
            new Rectangle(left, b.y + b.height - 10, Math.max(1, right - left), 9),
            shape,
            colorIdentities,
            42
        );
        ShapeColorUiGrammar.drawFrame(
            g2,
            new Rectangle(b.x, b.y + 1, b.width - 1, b.height - 3),
            shape,
            colorIdentities,
            safeAccent,
            78
        );
        g2.setStroke(new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g2.setColor(UiTheme.withAlpha(safeAccent, 210));
        // The accent bar runs from y + 3 down to at most y + 35: a height of 48 gives min(41, 35)
        // = 35.
        g2.drawLine(b.x, b.y + 3, b.x, b.y + Math.min(b.height - 7, 35));

        String safeCount = count == null ? "" : count.toUpperCase();
        g2.setFont(UiTheme.LABEL);
        // Each text is measured in the font it is drawn with, LABEL for the count and SUBHEADING
        // for the title, so the font is switched before each measurement.
        int countWidth = safeCount.isBlank() ? 0 : g2.getFontMetrics().stringWidth(safeCount);
        g2.setFont(UiTheme.SUBHEADING);
        int titleWidth = g2.getFontMetrics().stringWidth(title == null ? "" : title);
        int contentWidth = Math.max(1, right - left);
        int titleCountGap = safeCount.isBlank() ? 0 : 16;
        // Example: content 300, title 200, count 80 and gap 16 reserve min(200, 150) = 150 for the
        // title, leaving 134, so the count keeps 80 and the title gets 300 - 80 - 16 = 204; a
        // count of 200 would be capped at 134.
        int countWidthMaximum = allocatedSummaryWidth(contentWidth, titleWidth, countWidth, titleCountGap);
        g2.setColor(UiTheme.TEXT_PRIMARY);
        int titleWidthAvailable = Math.max(1, contentWidth - countWidthMaximum - titleCountGap);
        g2.drawString(
            fit(g2, title, titleWidthAvailable),
            left,
            b.y + 17
        );
        if (!safeCount.isBlank()) {
            g2.setFont(UiTheme.LABEL);
            g2.setColor(UiTheme.withAlpha(safeAccent, 235));
            String safeCountText = fit(g2, safeCount, countWidthMaximum);
            // Right-aligned by the width of the fitted text, not of the original count.
            int countX = right - g2.getFontMetrics().stringWidth(safeCountText);
            g2.drawString(safeCountText, countX, b.y + 17);
        }
        if (subtitle != null && !subtitle.isBlank()) {
            g2.setFont(UiTheme.CAPTION);
            g2.setColor(UiTheme.TEXT_SECONDARY);
            g2.drawString(fit(g2, subtitle, Math.max(1, right - left)), left, b.y + 36);
        }
        g2.setStroke(new BasicStroke(1f));
        g2.setColor(UiTheme.withAlpha(safeAccent, 54));
        g2.drawLine(left, b.y + b.height - 1, right, b.y + b.height - 1);
    }

    /**
     * Greedily keeps characters while the kept prefix, the next character and the ellipsis still
     * fit, so the result can be just "..." when not even one character fits. Text that already
     * fits, blank text and a non-positive width come back unchanged.
     */
    private static String fit(Graphics2D g2, String value, int width) {
        String safe = value == null ? "" : value;
        if (safe.isBlank() || width <= 0 || g2.getFontMetrics().stringWidth(safe) <= width) {
            return safe;
        }
        String ellipsis = "...";
        int ellipsisWidth = g2.getFontMetrics().stringWidth(ellipsis);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < safe.length(); i++) {
            char character = safe.charAt(i);
            int candidateWidth = g2.getFontMetrics().stringWidth(out.toString())
                + g2.getFontMetrics().charWidth(character);
            if (candidateWidth + ellipsisWidth > width) {
                break;
            }
            out.append(character);
        }
        return out + ellipsis;
    }

    /**
     * Negative inputs are treated as 0 and the content width as at least 1; the result never
     * exceeds the summary's own width and is 0 when the summary width is 0.
     */
    static int allocatedSummaryWidth(int contentWidth, int titleWidth, int summaryWidth, int titleSummaryGap) {
        int safeContentWidth = Math.max(1, contentWidth);
        int titleReserve = Math.min(Math.max(0, titleWidth), safeContentWidth / 2);
        int availableForSummary = Math.max(1, safeContentWidth - titleReserve - Math.max(0, titleSummaryGap));
        return Math.min(Math.max(0, summaryWidth), availableForSummary);
    }
}
