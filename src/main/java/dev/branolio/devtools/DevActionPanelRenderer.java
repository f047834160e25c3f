/*
 * Draws a developer panel of 25 action buttons grouped into five coloured sections stacked
 * vertically, each with a titled header and buttons in two columns. All geometry is derived from
 * fixed offsets inside the panel rectangle. buttonBounds maps an action index to its rectangle,
 * and drawing reuses it, so hit testing and painting always agree. Callers supply labels by index,
 * a predicate for selected actions, and the mouse position for hover shading.
 */
package dev.branolio.devtools;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.function.IntPredicate;

public final class DevActionPanelRenderer {
    public static final int ACTION_COUNT = 25;

    /**
     * STARTS and COUNTS must stay consistent: each start is the previous start plus its count (0,
     * 6, 8, 14, 19), and the counts sum to ACTION_COUNT (6+2+6+5+6 = 25). TITLES and COLORS are
     * indexed by the same section number.
     */
    private static final int[] STARTS = {0, 6, 8, 14, 19};
    private static final int[] COUNTS = {6, 2, 6, 5, 6};
    private static final String[] TITLES = {"PLAYER", "PORTALS", "ENCOUNTERS", "VISUALS", "SYSTEM"};
    private static final Color[] COLORS = {
            new Color(81, 185, 218),
            new Color(170, 124, 235),
            new Color(231, 133, 91),
            new Color(104, 205, 145),
            new Color(220, 190, 105)
    };

    private static final int HEADER_HEIGHT = 22;
    private static final int ROW_PITCH = 30;
    private static final int BUTTON_HEIGHT = 26;
    private static final int SECTION_GAP = 6;

    public Rectangle buttonBounds(Rectangle panel, int index) {
        if (index < 0 || index >= ACTION_COUNT) {
            // An out-of-range index yields an empty rectangle at the origin, which contains no
            // point, so hit tests against it never match.
            return new Rectangle();
        }
        int section = section(index);
        Rectangle area = actionArea(panel);
        int local = index - STARTS[section];
        // Buttons are laid out in two columns inside each section.
        int buttonWidth = (area.width - 8) / 2;
        // Even local positions go in the left column and odd ones in the right, with an 8 px
        // gutter. Example: index 9 is in section 2 (start 8), so local is 1, giving the right
        // column and row 0; with a 1000-wide panel the area is 374 wide, each button is 183 wide,
        // and x is area.x + 191.
        int x = area.x + (local % 2) * (buttonWidth + 8);
        int y = sectionY(panel, section) + HEADER_HEIGHT + (local / 2) * ROW_PITCH;
        return new Rectangle(x, y, buttonWidth, BUTTON_HEIGHT);
    }

    public void draw(Graphics2D g2, Rectangle panel, String[] labels, IntPredicate selected, int mouseX, int mouseY) {
        for (int section = 0; section < STARTS.length; section++) {
            drawSection(g2, panel, labels, selected, mouseX, mouseY, section);
        }
    }

    private void drawSection(Graphics2D g2, Rectangle panel, String[] labels,
                             IntPredicate selected, int mouseX, int mouseY, int section) {
        Rectangle area = actionArea(panel);
        int y = sectionY(panel, section);
        // Rounds up so an odd count still gets its last row: 5 buttons need 3 rows.
        int rows = (COUNTS[section] + 1) / 2;
        int height = HEADER_HEIGHT + rows * ROW_PITCH;
        Color color = COLORS[section];
        // The same accent is used at alpha 22 for the fill, 105 for the border and 235 for the
        // title.
        g2.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 22));
        g2.fillRoundRect(area.x - 6, y, area.width + 12, height, 8, 8);
        g2.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 105));
        g2.drawRoundRect(area.x - 6, y, area.width + 12, height, 8, 8);

        g2.setFont(new Font("Arial", Font.BOLD, 11));
        g2.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 235));
        g2.drawString(TITLES[section], area.x + 2, y + 15);

        for (int index = STARTS[section]; index < STARTS[section] + COUNTS[section]; index++) {
            // Labels are optional per index: a short array draws empty buttons rather than
            // failing.
            drawButton(g2, buttonBounds(panel, index),
                    index < labels.length ? labels[index] : "",
                    selected.test(index), mouseX, mouseY, color);
        }
    }

    private void drawButton(Graphics2D g2, Rectangle bounds, String label, boolean selected,
                            int mouseX, int mouseY, Color accent) {
        boolean hovered = bounds.contains(mouseX, mouseY);
        // Selected takes precedence over hovered, so a selected button keeps its strong fill under
        // the mouse.
        int alpha = selected ? 116 : hovered ? 86 : 48;
        g2.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), alpha));
        g2.fillRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 6, 6);
        g2.setColor(selected ? new Color(250, 231, 153)
                : new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 190));
        g2.setStroke(new BasicStroke(selected ? 1.8f : 1f));
        g2.drawRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 6, 6);
        g2.setFont(new Font("Arial", Font.BOLD, 11));
        g2.setColor(Color.WHITE);
        FontMetrics metrics = g2.getFontMetrics();
        String text = fit(metrics, label, bounds.width - 12);
        // Centres the text but never starts it closer than 6 px to the left edge.
        int textX = bounds.x + Math.max(6, (bounds.width - metrics.stringWidth(text)) / 2);
        g2.drawString(text, textX, bounds.y + 18);
    }

    private static Rectangle actionArea(Rectangle panel) {
        // Width never drops below 240, whatever the panel width; the y offset of 92 must match the
        // one in sectionY.
        return new Rectangle(panel.x + 322, panel.y + 92, Math.max(240, panel.width - 626), 494);
    }

    private static int sectionY(Rectangle panel, int section) {
        int y = panel.y + 92;
        for (int i = 0; i < section; i++) {
            // Each earlier section adds its header, its rows and a gap. Example: section 2 starts
            // at panel.y + 92 + (22+90+6) + (22+30+6) = panel.y + 268.
            y += HEADER_HEIGHT + ((COUNTS[i] + 1) / 2) * ROW_PITCH + SECTION_GAP;
        }
        return y;
    }

    private static int section(int index) {
        // Scans from the last section backwards, so the first start not above the index wins;
        // index 7 maps to section 1.
        for (int i = STARTS.length - 1; i >= 0; i--) {
            if (index >= STARTS[i]) {
                return i;
            }
        }
        return 0;
    }

    // Truncates the text with an ellipsis until it fits the given width.
    private static String fit(FontMetrics metrics, String text, int width) {
        if (metrics.stringWidth(text) <= width) {
            return text;
        }
        String suffix = "...";
        int end = text.length();
        // Shrinks one character at a time, remeasuring each time, and returns "..." alone when no
        // prefix fits.
        while (end > 0 && metrics.stringWidth(text.substring(0, end) + suffix) > width) {
            end--;
        }
        return text.substring(0, end) + suffix;
    }
}
