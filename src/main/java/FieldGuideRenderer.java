/*
 * Static drawing helpers for a field guide: list rows with an icon and two fitted text lines,
 * colour-coded category tiles with word-wrapped labels, and a scrollable article panel with a
 * scrollbar thumb. Each drawing method works on a copy made with create(), clips it to its own
 * bounds and disposes it in finally, so font, colour, stroke and clip changes stay off the
 * caller's Graphics2D. indexAt hit-tests rows spaced at rowHeight. maxScroll and article both
 * build their layout from readingBounds, lines and lineHeight, so a scroll limit worked out for
 * input matches what gets drawn. The Icon callback draws an entry's icon and returns the x where
 * text begins.
 */
import dev.branolio.ui.UiTheme;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.text.AttributedString;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class FieldGuideRenderer {
    /**
     * Measures with an identity transform, antialiasing and fractional metrics, so heights and
     * line breaks can be computed without a Graphics at hand.
     */
    private static final FontRenderContext METRICS =
            new FontRenderContext(null, true, true);

    /**
     * Draws the icon as a square of the given size at x,y and returns the x where text should
     * start; row and article place their text at that x.
     */
    interface Icon {
        int draw(Graphics2D g, FieldGuideCatalog.Entry entry,
                 int x, int y, int size);
    }

    /**
     * Adds the strong-body and caption line heights, rounds up and adds 30 px of padding, with a
     * floor of 66; e.g. heights 17.3 and 14.2 give 30 + 32 = 62, so 66 is used.
     */
    static int rowHeight() {
        return Math.max(66,
                30 + (int) Math.ceil(UiTheme.BODY_STRONG.getLineMetrics("Ag", METRICS).getHeight()
                        + UiTheme.CAPTION.getLineMetrics("Ag", METRICS).getHeight()));
    }

    /**
     * Returns -1 for a point outside the list, beyond the last entry, or in the top 3 or bottom 5
     * px of a row.
     */
    static int indexAt(Rectangle list, int scrollY, int entryCount,
                       int mouseX, int mouseY) {
        if (!list.contains(mouseX, mouseY)) {
            return -1;
        }
        // Converts to content coordinates by adding the scroll offset; e.g. list.y 100, scrollY
        // 40, mouseY 150 and row height 66 give listY 90, index 1, withinRow 24, so 1 is returned.
        int listY = mouseY - list.y + scrollY;
        int index = listY / rowHeight();
        if (index < 0 || index >= entryCount) {
            return -1;
        }
        int withinRow = listY % rowHeight();
        if (withinRow < 3 || withinRow >= rowHeight() - 5) {
            return -1;
        }
        return index;
    }

    static void row(Graphics2D source, Rectangle bounds,
                    FieldGuideCatalog.Entry entry, boolean selected,
                    Color accent, Icon icon) {
        Graphics2D g = (Graphics2D) source.create();
        try {
            g.clip(bounds);
            // A selected row is filled with the accent at alpha 58; other rows get a fixed
            // translucent dark fill.
            g.setColor(selected ? UiTheme.withAlpha(accent, 58) : new Color(11, 16, 23, 190));
            g.fillRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 8, 8);
            g.setColor(selected ? accent : new Color(84, 101, 118));
            g.setStroke(new BasicStroke(selected ? 2f : 1f));
            // Width and height are reduced by 1 so the right and bottom edges of the border stay
            // inside the clip.
            g.drawRoundRect(bounds.x, bounds.y, bounds.width - 1,
                    bounds.height - 1, 8, 8);
            // A 3 px bar, inset 8 px at top and bottom, marks the selection along the left edge.
            if (selected) {
                g.fillRect(bounds.x + 3, bounds.y + 8, 3,
                        bounds.height - 16);
            }
            int iconLeft = bounds.x + 16;
            int iconTop = bounds.y + 8;
            int textLeft = icon.draw(g, entry, iconLeft, iconTop, 42);
            g.setFont(UiTheme.BODY_STRONG);
            g.setColor(UiTheme.TEXT_PRIMARY);
            // The title and the category are both trimmed by fitText to the space from textLeft to
            // 12 px before the right edge, with a minimum of 1; the title baseline sits 10 px
            // below the top and the category baseline 10 px above the bottom.
            g.drawString(PresentationSupport.fitText(
                            g, entry.title(), Math.max(1, bounds.x + bounds.width - textLeft - 12)),
                    textLeft, bounds.y + 10 + g.getFontMetrics().getAscent());
            g.setFont(UiTheme.CAPTION);
            g.setColor(UiTheme.TEXT_MUTED);
            g.drawString(PresentationSupport.fitText(
                            g, entry.category().label, Math.max(1, bounds.x + bounds.width - textLeft - 12)),
                    textLeft, bounds.y + bounds.height - 10);
        } finally {
            g.dispose();
        }
    }

    static void category(Graphics2D source, Rectangle bounds, String label,
                         boolean selected, int categoryIndex, Color accent) {
        Graphics2D g = (Graphics2D) source.create();
        try {
            g.clip(bounds);
            // The palette repeats every seven indices, so index 9 takes the third colour.
            Color color = new Color[]{
                    new Color(104, 224, 234),
                    new Color(255, 208, 94),
                    new Color(253, 133, 173),
                    new Color(170, 146, 255),
                    new Color(125, 230, 179),
                    new Color(115, 182, 255),
                    new Color(232, 173, 255)
            }[categoryIndex % 7];
            // The tile fill uses the palette colour at alpha 55 when selected and 18 otherwise.
            g.setColor(UiTheme.withAlpha(color, selected ? 55 : 18));
            g.fillRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 12, 12);
            g.setColor(selected ? color : UiTheme.BORDER_SUBTLE);
            g.setStroke(new BasicStroke(selected ? 2f : 1f));
            g.drawRoundRect(bounds.x + 1, bounds.y + 1, bounds.width - 3,
                    bounds.height - 3, 12, 12);
            g.setColor(color);
            g.fillRoundRect(bounds.x + 12, bounds.y + 12, 6,
                    bounds.height - 24, 4, 4);
            g.setFont(UiTheme.LABEL);
            g.setColor(UiTheme.TEXT_PRIMARY);
            // Greedy wrap: words are added to the current line until it would be wider than
            // bounds.width - 40, and then the line is drawn and y moves down one font height; a
            // lone word wider than that limit is still drawn on its own line, and any lines past
            // the tile are cut off by the clip.
            String[] words = label.split(" ");
            String current = "";
            int y = bounds.y + 22;
            for (String word : words) {
                String candidate = current.isEmpty() ? word : current + " " + word;
                if (!current.isEmpty()
                        && g.getFontMetrics().stringWidth(candidate)
                        > bounds.width - 40) {
                    g.drawString(current, bounds.x + 28, y);
                    y += g.getFontMetrics().getHeight();
                    current = word;
                } else {
                    current = candidate;
                }
            }
            // Flushes the last pending line, which the loop never draws.
            g.drawString(current, bounds.x + 28, y);
        } finally {
            g.dispose();
        }
    }

    /**
     * One wrapped line of article body; lead marks lines from the first sentence, which are drawn
     * in the strong font and primary colour.
     */
    private record Line(String text, boolean lead) {}

    /**
     * Splits text at its first sentence boundary into a lead part and the rest, both stripped, and
     * skips a part that is empty; a blank line separates the two. Each part is split on newlines,
     * and each paragraph is wrapped to width with the font it will be drawn in, so the breaks
     * match the drawn widths.
     */
    private static List<Line> lines(String text, int width) {
        List<Line> result = new ArrayList<>();
        BreakIterator breaks = BreakIterator.getSentenceInstance(Locale.ROOT);
        breaks.setText(text);
        breaks.first();
        int boundary = breaks.next();
        // When no boundary follows the start, for example on empty text, the whole text becomes
        // the first part.
        if (boundary == BreakIterator.DONE) {
            boundary = text.length();
        }
        String[] parts = {text.substring(0, boundary).strip(),
                text.substring(boundary).strip()};
        for (int part = 0; part < parts.length; part++) {
            if (parts[part].isEmpty()) {
                continue;
            }
            if (!result.isEmpty()) {
                result.add(new Line("", false));
            }
            // The -1 limit keeps empty paragraphs, so "A\n\nB" produces a blank line between A and
            // B.
            for (String paragraph : parts[part].split("\\n", -1)) {
                if (paragraph.isEmpty()) {
                    result.add(new Line("", false));
                    continue;
                }
                Font font = part == 0 ? UiTheme.BODY_STRONG : UiTheme.BODY;
                AttributedString attributed = new AttributedString(paragraph);
                attributed.addAttribute(TextAttribute.FONT, font);
                LineBreakMeasurer measurer = new LineBreakMeasurer(
                        attributed.getIterator(), METRICS);
                while (measurer.getPosition() < paragraph.length()) {
                    int start = measurer.getPosition();
                    // Keeps the wrapping width positive even when the reading area collapses to 1
                    // px.
                    measurer.nextLayout(Math.max(1, width));
                    result.add(new Line(
                            paragraph.substring(start, measurer.getPosition()),
                            part == 0));
                }
            }
        }
        return result;
    }

    /**
     * Body line height rounded up plus 7 px of spacing; it is used for every line, lead and blank
     * ones included, so content height is the line count times this value.
     */
    private static int lineHeight() {
        return (int) Math.ceil(UiTheme.BODY.getLineMetrics("Ag", METRICS).getHeight()) + 7;
    }

    /**
     * The header reserves 78 px plus room for two heading lines, matching the most title lines
     * article draws; e.g. a heading height of 28.4 rounds up to 29, giving 78 + 58 = 136. Both
     * sizes are kept at 1 or more.
     */
    static Rectangle readingBounds(Rectangle panel) {
        int headerHeight = 78 + (int) Math.ceil(
                UiTheme.HEADING.getLineMetrics("Ag", METRICS).getHeight()) * 2;
        return new Rectangle(
                panel.x + 24,
                panel.y + headerHeight,
                Math.max(1, panel.width - 54),
                Math.max(1, panel.height - headerHeight - 22));
    }

    /**
     * Content height minus visible height, never below 0; e.g. 20 lines of 24 px in a 300 px area
     * give 180.
     */
    static int maxScroll(Rectangle panel, String body) {
        Rectangle reading = readingBounds(panel);
        return Math.max(0, lines(body, reading.width).size() * lineHeight()
                - reading.height);
    }

    static void detail(Graphics2D source, Rectangle panel,
                       FieldGuideCatalog.Entry entry, String body,
                       Color accent, int scrollY, Icon icon) {
        article(source, panel, entry.title(), entry.category().label, body,
                accent, scrollY, entry, icon);
    }

    /**
     * Draws the card, the category chip, the icon with up to two title lines, a divider, the
     * clipped and scrolled body, and a scrollbar thumb when the body overflows.
     */
    static void article(Graphics2D source, Rectangle panel,
                        String title, String category, String body,
                        Color accent, int scrollY,
                        FieldGuideCatalog.Entry entry, Icon icon) {
        Graphics2D g = (Graphics2D) source.create();
        try {
            g.clip(panel);
            PanelRenderer.drawSoftInfoCard(g, panel.x, panel.y, panel.width,
                    panel.height, accent);
            int x = panel.x + 18;
            int contentWidth = Math.max(1, panel.width - 36);
            int y = panel.y + 18;
            g.setFont(UiTheme.CAPTION);
            StatusEffectBrowserRenderer.drawChip(g, category, x, y,
                    contentWidth, accent);
            // The icon row starts one caption line plus 24 px below the top of the chip.
            y += g.getFontMetrics().getHeight() + 24;
            int titleX = icon.draw(g, entry, x, y, 48);
            g.setFont(UiTheme.HEADING);
            g.setColor(UiTheme.TEXT_PRIMARY);
            AttributedString heading = new AttributedString(title);
            heading.addAttribute(TextAttribute.FONT, g.getFont());
            LineBreakMeasurer headingMeasurer = new LineBreakMeasurer(
                    heading.getIterator(), METRICS);
            // The title wraps in the space from titleX to 18 px before the right edge, and at most
            // two lines are drawn; any remaining text is left out.
            for (int line = 0; line < 2
                    && headingMeasurer.getPosition() < title.length(); line++) {
                int start = headingMeasurer.getPosition();
                headingMeasurer.nextLayout(Math.max(1,
                        panel.x + panel.width - titleX - 18));
                g.drawString(title.substring(start, headingMeasurer.getPosition()),
                        titleX, y + g.getFontMetrics().getAscent());
                y += g.getFontMetrics().getHeight();
            }

            // The body's position comes from readingBounds and not from the running y, so a
            // one-line title leaves the body where a two-line title would.
            Rectangle reading = readingBounds(panel);
            g.setColor(UiTheme.withAlpha(accent, 100));
            g.drawLine(reading.x, reading.y - 12,
                    reading.x + reading.width, reading.y - 12);
            List<Line> lines = lines(body, reading.width);
            int totalHeight = lines.size() * lineHeight();
            int maximum = Math.max(0, totalHeight - reading.height);
            // Out-of-range scroll values from the caller are clamped to 0..maximum before use.
            int effectiveScroll = Math.clamp(scrollY, 0, maximum);
            // This clip intersects the panel clip, so lines scrolled outside the reading area are
            // cut off.
            g.clip(reading);
            int lineY = reading.y - effectiveScroll;
            for (Line line : lines) {
                g.setFont(line.lead ? UiTheme.BODY_STRONG : UiTheme.BODY);
                g.setColor(line.lead ? UiTheme.TEXT_PRIMARY : UiTheme.TEXT_SECONDARY);
                // Lines wholly outside the visible area are not drawn, but lineY still advances so
                // that later lines keep their positions.
                if (lineY + lineHeight() > reading.y
                        && lineY < reading.y + reading.height) {
                    g.drawString(line.text, reading.x,
                            lineY + g.getFontMetrics().getAscent());
                }
                lineY += lineHeight();
            }
            // Restores the caller's clip intersected with the panel, because the thumb is drawn to
            // the right of the reading area.
            g.setClip(source.getClip());
            g.clip(panel);
            if (maximum > 0) {
                // Thumb length is the visible share of the content, at least 18 px; e.g. height
                // 300, total 600 and scroll 150 of a maximum 300 give thumb 150 and thumbY
                // reading.y + 75. totalHeight is positive here because maximum > 0.
                int thumb = Math.max(18, reading.height * reading.height / totalHeight);
                int available = reading.height - thumb;
                int thumbY = reading.y + (available * effectiveScroll / maximum);
                g.setColor(UiTheme.withAlpha(accent, 150));
                g.fillRoundRect(panel.x + panel.width - 12, thumbY, 4, thumb, 4, 4);
            }
        } finally {
            g.dispose();
        }
    }
}
