/*
 * Draws a two-pane status effect browser: a scrollable list of effect rows on the left and a
 * detail panel for the selected entry on the right, both inside a titled shell. The layout helpers
 * compute the same geometry that drawing uses, so callers can hit-test clicks, scroll to a row and
 * find the footer button. The caller narrows entries with filtered, then passes them to draw. draw
 * clamps the selection, paints the rows through a viewport cache keyed on everything that changes
 * their look, then draws the scrollbar and detail panel. Row pitch comes from rowHeight, which
 * grows with theme font sizes.
 */
import dev.branolio.ui.UiTheme;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class StatusEffectBrowserRenderer {
    /**
     * One effect as the browser shows it; remainingFrames is only used when active is true, and
     * inactive rows hand the icon -1 instead.
     */
    record Entry(PlayerStatusEffectService.Descriptor descriptor,
            boolean active,
            int remainingFrames,
            PlayerStatusEffectService.MagnitudeSnapshot magnitude) {
    }

    /**
     * Pitch is at least 76 pixels, else 28 plus the strong body size plus two caption sizes. Sizes
     * 16 and 12 give 68, so 76 wins; sizes 22 and 16 give 82. Rows are painted 8 pixels shorter
     * than this pitch, which leaves a gap between them.
     */
    private static int rowHeight() {
        return Math.max(76, 28 + UiTheme.BODY_STRONG.getSize()
                + (2 * UiTheme.CAPTION.getSize()));
    }

    /**
     * Shared by the list rows and the detail panel to paint effect icons.
     */
    private final StatusHudRenderer statusHudRenderer = new StatusHudRenderer();
    /**
     * Receives the list's painting callback together with a key built in draw, so any new input
     * that changes row appearance must also go into that key.
     */
    private final ScrollableViewportCache listCache = new ScrollableViewportCache();

    /**
     * Returns the same list instance when the query yields no terms, otherwise a new list. An
     * entry is kept only if every term matches, so terms fire plus the localized active word keep
     * only active entries whose text contains fire.
     */
    List<Entry> filtered(List<Entry> entries,
            String query) {
        List<String> terms = SearchMatcher.terms(query);
        if (terms.isEmpty()) return entries;
        List<Entry> matches = new ArrayList<>();
        for (Entry entry : entries) {
            PlayerStatusEffectService.Descriptor d = entry.descriptor();
            // Lowercased with Locale.ROOT so matching does not shift with the default locale;
            // terms are compared as SearchMatcher.terms returns them.
            String haystack = (d.name() + " " + d.description() + " "
                    + d.purpose() + " " + d.family().label() + " "
                    + d.searchAliases()).toLowerCase(Locale.ROOT);
            boolean matched = true;
            // The localized "active"/"inactive" words filter by state instead of text.
            for (String term : terms) {
                if (term.equals(Text.t("character.effects.active").toLowerCase(
                        Locale.ROOT)))
                    matched &= entry.active();
                else if (term.equals(Text.t("character.effects.inactive")
                        .toLowerCase(Locale.ROOT)))
                    matched &= !entry.active();
                else matched &= haystack.contains(term);
            }
            if (matched) matches.add(entry);
        }
        return matches;
    }

    /**
     * With no entries, draws a placeholder line and an empty detail frame and skips the scrollbar.
     * Otherwise the selection is clamped into range, e.g. 7 with three entries becomes 2 and -1
     * becomes 0.
     */
    void draw(Graphics2D graphics,
            Rectangle bounds,
            List<Entry> entries,
            int selectedIndex,
            int scrollOffset,
            ShapeChoice choice,
            Color accent,
            String target) {
        drawShell(graphics, bounds, accent);
        Rectangle viewport = listViewport(bounds);
        Rectangle detail = detailBounds(bounds);
        if (entries.isEmpty()) {
            graphics.setFont(UiTheme.BODY);
            graphics.setColor(UiTheme.TEXT_SECONDARY);
            graphics.drawString(Text.t("character.effects.none"),
                    viewport.x + 16, viewport.y + 30);
            drawDetailEmpty(graphics, detail, accent);
            return;
        }
        int selected = Math.max(0, Math.min(entries.size() - 1, selectedIndex));
        int contentHeight = contentHeight(entries.size());
        // The record's generated toString includes every component, so a change in active state,
        // remaining frames or magnitude produces a new key, as do selection, shape, accent,
        // accessibility version and text scale.
        String cacheKey = "effects|" + entries + "|selected=" + selected
                + "|shape=" + choice + "|accent=" + accent.getRGB()
                + "|access=" + AccessibilitySettings.version()
                + "|text=" + UiTheme.textScale();
        listCache.draw(graphics, viewport, scrollOffset, contentHeight,
                cacheKey, (g, area) -> {
                    // Rows are laid out in content coordinates starting at 0, with the callback's
                    // area width minus 10 leaving room for the scrollbar strip; the scroll offset
                    // goes to listCache rather than into these rectangles.
                    for (int i = 0; i < entries.size(); i++)
                        drawRow(g, new Rectangle(0, i * rowHeight(),
                                        area.width - 10, rowHeight() - 8),
                                entries.get(i), i == selected, choice, accent);
                });
        drawScrollbar(graphics, viewport, contentHeight, scrollOffset, accent);
        drawDetail(graphics, detail, entries.get(selected), choice, accent,
                target);
    }

    /**
     * The list takes 38 percent of the width but never less than 280, below a 78-pixel header,
     * with an 18-pixel bottom margin. Bounds of 1000 by 600 at the origin give x 18, y 78, width
     * 380, height 504.
     */
    Rectangle listViewport(Rectangle bounds) {
        int margin = 18;
        int width = Math.max(280, (int) Math.round(bounds.width * 0.38));
        return new Rectangle(bounds.x + margin, bounds.y + 78, width,
                bounds.height - 96);
    }

    /**
     * Starts 22 pixels right of the list and ends 18 pixels inside the right edge; with the
     * example above that is x 420, width 562, with the list's y and height.
     */
    Rectangle detailBounds(Rectangle bounds) {
        Rectangle viewport = listViewport(bounds);
        int x = viewport.x + viewport.width + 22;
        return new Rectangle(x, viewport.y,
                bounds.x + bounds.width - 18 - x, viewport.height);
    }

    /**
     * Treats bounds as the list area itself, unlike indexAt, which derives the viewport from the
     * outer bounds; the size matches what draw paints.
     */
    Rectangle rowBounds(Rectangle bounds, int index, int scrollOffset) {
        return new Rectangle(bounds.x, bounds.y + (index * rowHeight())
                - scrollOffset, bounds.width - 10, rowHeight() - 8);
    }

    int indexAt(Rectangle bounds,
            int x,
            int y,
            int scrollOffset,
            int count) {
        Rectangle viewport = listViewport(bounds);
        if (!viewport.contains(x, y)) return -1;
        // With pitch 76, viewport y 78 and scroll 40, a click at y 180 is 142 into the content,
        // giving row 1 with remainder 66, a hit; at y 186 the remainder is 72, beyond the 68-pixel
        // row, so -1.
        int row = (y - viewport.y + scrollOffset) / rowHeight();
        // Points in the gap between rows hit no row.
        return row >= 0 && row < count
                && ((y - viewport.y + scrollOffset) % rowHeight()) < rowHeight()
                - 8 ? row : -1;
    }

    int contentHeight(int count) { return count * rowHeight(); }

    /**
     * Top of a row in content coordinates, with negative indices clamped to 0, for scrolling a row
     * into view.
     */
    int rowOffset(int index) { return Math.max(0, index) * rowHeight(); }

    /**
     * Sets a 2-pixel stroke and the caption font on the caller's graphics and leaves them set;
     * drawRow sets its own stroke afterward.
     */
    private void drawShell(Graphics2D graphics, Rectangle bounds,
            Color accent) {
        graphics.setColor(UiTheme.withAlpha(UiTheme.SURFACE_LOW, 232));
        graphics.fillRoundRect(bounds.x, bounds.y, bounds.width,
                bounds.height, 8, 8);
        graphics.setColor(UiTheme.withAlpha(accent, 145));
        graphics.setStroke(new BasicStroke(2f));
        graphics.drawRoundRect(bounds.x, bounds.y, bounds.width,
                bounds.height, 8, 8);
        graphics.setFont(UiTheme.HEADING);
        graphics.setColor(UiTheme.TEXT_PRIMARY);
        graphics.drawString(Text.t("character.effects.title"), bounds.x + 20,
                bounds.y + 29);
        graphics.setFont(UiTheme.CAPTION);
        graphics.setColor(UiTheme.TEXT_SECONDARY);
        graphics.drawString(Text.t("character.effects.subtitle"),
                bounds.x + 20, bounds.y + 49);
    }

    /**
     * Bounds are in the cache callback's content coordinates. A selected row gets a surface tinted
     * by the effect colour and a thicker, effect-coloured border; others use the accent at low
     * alpha.
     */
    private void drawRow(Graphics2D graphics,
            Rectangle bounds,
            Entry entry,
            boolean selected,
            ShapeChoice choice,
            Color accent) {
        Color color = entry.descriptor().color();
        graphics.setColor(selected ? UiTheme.tintedRaisedSurface(color, 0.22, 238)
                : UiTheme.withAlpha(UiTheme.SURFACE, 210));
        graphics.fillRoundRect(bounds.x, bounds.y, bounds.width,
                bounds.height, 7, 7);
        graphics.setColor(UiTheme.withAlpha(selected ? color : accent,
                selected ? 230 : 90));
        graphics.setStroke(new BasicStroke(selected ? 2f : 1f));
        graphics.drawRoundRect(bounds.x, bounds.y, bounds.width,
                bounds.height, 7, 7);
        Rectangle iconBounds = new Rectangle(bounds.x + 9, bounds.y + 7, 46, 46);
        // Active entries pass remaining frames and a maximum kept at least 1; inactive entries
        // pass -1 and 0 so the icon shows no countdown.
        statusHudRenderer.drawIcon(graphics, iconBounds, color, color, "",
                PlayerStatusEffectService.iconId(entry.descriptor().effect()),
                entry.active() ? entry.remainingFrames() : -1,
                entry.active() ? Math.max(1, entry.descriptor().defaultMaxFrames())
                        : 0, choice);
        int textX = bounds.x + 66;
        graphics.setFont(UiTheme.BODY_STRONG);
        graphics.setColor(UiTheme.TEXT_PRIMARY);
        graphics.drawString(PresentationSupport.fitText(graphics,
                entry.descriptor().name(), Math.max(1, bounds.width - 78)),
                textX, bounds.y + 24);
        graphics.setFont(UiTheme.CAPTION);
        graphics.setColor(entry.active() ? color : UiTheme.TEXT_MUTED);
        // The purpose line sits one caption line height plus 2 below the name baseline, and the
        // state word sits on a baseline 5 pixels above the row bottom.
        graphics.drawString(PresentationSupport.fitText(graphics,
                entry.descriptor().purpose(), Math.max(1, bounds.width - 78)),
                textX, bounds.y + 24 + graphics.getFontMetrics().getHeight() + 2);
        graphics.drawString(Text.t(entry.active()
                ? "character.effects.active" : "character.effects.inactive"),
                textX, bounds.y + bounds.height - 5);
    }

    /**
     * Plain-text summary: name, then state and family, then purpose, then a blank line,
     * description, another blank line and the magnitude heading with one line per magnitude value.
     */
    static String inspection(Entry entry) {
        return entry.descriptor().name() + "\n"
                + Text.t(entry.active()
                        ? "character.effects.active"
                        : "character.effects.inactive") + " · "
                + entry.descriptor().family().label() + "\n"
                + entry.descriptor().purpose() + "\n\n"
                + entry.descriptor().description() + "\n\n"
                + entry.magnitude().heading() + "\n"
                + String.join("\n", entry.magnitude().lines());
    }

    /**
     * Same rectangle as the footer drawDetail paints, so a click here can open the full details.
     */
    Rectangle inspectBounds(Rectangle bounds) {
        Rectangle detail = detailBounds(bounds);
        return new Rectangle(detail.x + 16, detail.y + detail.height - 44,
                Math.max(1, detail.width - 32), 28);
    }

    private void drawDetail(Graphics2D source,
            Rectangle bounds,
            Entry entry,
            ShapeChoice choice,
            Color accent,
            String target) {
        // Works on a copy so the clip, font and colour changes stay local; the finally block
        // disposes it even if painting throws.
        Graphics2D graphics = (Graphics2D) source.create();
        try {
            graphics.clip(bounds);
            Color tint = entry.descriptor().color();
            graphics.setColor(UiTheme.withAlpha(UiTheme.SURFACE, 220));
            graphics.fillRoundRect(bounds.x, bounds.y, bounds.width,
                    bounds.height, 8, 8);
            graphics.setColor(tint);
            graphics.drawRoundRect(bounds.x, bounds.y, bounds.width - 1,
                    bounds.height - 1, 8, 8);
            Rectangle iconBounds = new Rectangle(bounds.x + 16, bounds.y + 16,
                    48, 48);
            statusHudRenderer.drawIcon(graphics, iconBounds, tint, tint, "",
                    PlayerStatusEffectService.iconId(entry.descriptor().effect()),
                    -1, 0, choice);
            graphics.setFont(UiTheme.BODY_STRONG);
            graphics.setColor(UiTheme.TEXT_PRIMARY);
            graphics.drawString(PresentationSupport.fitText(graphics,
                    entry.descriptor().name(), Math.max(1, bounds.width - 128)),
                    bounds.x + 80, bounds.y + 34);
            drawFamilyMark(graphics, entry.descriptor().family(),
                    bounds.x + bounds.width - 38, bounds.y + 17, tint);
            graphics.setFont(UiTheme.CAPTION);
            drawChip(graphics, Text.t(entry.active()
                    ? "character.effects.active"
                    : "character.effects.inactive") + " · "
                    + entry.descriptor().family().label(),
                    bounds.x + 80, bounds.y + 42,
                    Math.max(1, bounds.width - 96), tint);
            int textWidth = Math.max(1, bounds.width - 32);
            // Measured from BODY before that font is set, because the chip font is still active at
            // this point.
            int line = graphics.getFontMetrics(UiTheme.BODY).getHeight() + 4;
            graphics.setFont(UiTheme.BODY);
            graphics.setColor(UiTheme.TEXT_SECONDARY);
            drawWrapped(graphics, entry.descriptor().purpose(),
                    bounds.x + 16, bounds.y + 88, textWidth, line, 2);
            // Places the magnitude heading below the two wrapped purpose lines plus 12 pixels.
            int y = bounds.y + 100 + (line * 2);
            graphics.setFont(UiTheme.CAPTION);
            graphics.setColor(UiTheme.TEXT_SECONDARY);
            graphics.drawString(PresentationSupport.fitText(graphics,
                    entry.magnitude().heading(), textWidth), bounds.x + 16, y);
            y += 10;
            // Chip pitch is the caption height plus 14 while a chip is that height plus 8, leaving
            // 6 pixels between chips.
            line = graphics.getFontMetrics().getHeight() + 14;
            // Stop before the chips would overlap the footer.
            for (String value : entry.magnitude().lines()) {
                if (y + line > bounds.y + bounds.height - 54) break;
                drawChip(graphics, value, bounds.x + 16, y, textWidth, tint);
                y += line;
            }
            Rectangle footer = new Rectangle(bounds.x + 16,
                    bounds.y + bounds.height - 44, textWidth, 28);
            graphics.setColor(new Color(12, 25, 33));
            graphics.fill(footer);
            graphics.setColor(tint);
            graphics.draw(footer);
            // Drawn in the tint, the last colour set, and shortened to fit 16 pixels inside the
            // footer width.
            graphics.drawString(PresentationSupport.fitText(graphics,
                    "Full details · " + target, textWidth - 16),
                    footer.x + 8, footer.y + 19);
        } finally {
            graphics.dispose();
        }
    }

    /**
     * Paints a glyph for the family in a 24 by 18 box at x, y, clipped to that box on a copy of
     * the graphics; families without a case draw nothing.
     */
    static void drawFamilyMark(Graphics2D source,
            PlayerStatusEffectService.Family family,
            int x, int y, Color color) {
        Graphics2D graphics = (Graphics2D) source.create();
        try {
            graphics.translate(x, y);
            graphics.clipRect(0, 0, 24, 18);
            graphics.setColor(color);
            graphics.setStroke(new BasicStroke(1.4f));
            switch (family) {
                case KINETIC -> {
                    graphics.drawLine(1, 5, 18, 5);
                    graphics.drawLine(5, 12, 22, 12);
                    graphics.drawLine(18, 5, 14, 1);
                    graphics.drawLine(22, 12, 18, 16);
                }
                case STRUCTURAL -> {
                    graphics.drawRect(2, 2, 19, 13);
                    graphics.drawLine(12, 2, 9, 8);
                    graphics.drawLine(9, 8, 14, 8);
                    graphics.drawLine(14, 8, 11, 15);
                }
                case SIGNAL -> {
                    graphics.drawOval(1, 6, 5, 5);
                    graphics.drawLine(6, 8, 13, 8);
                    graphics.drawLine(13, 8, 13, 3);
                    graphics.drawLine(13, 3, 20, 3);
                    graphics.fillRect(19, 1, 4, 4);
                }
                case BIOLOGICAL -> {
                    graphics.drawLine(3, 16, 13, 8);
                    graphics.drawLine(13, 8, 19, 2);
                    graphics.drawLine(13, 8, 22, 14);
                    graphics.drawOval(16, 0, 5, 5);
                    graphics.drawOval(18, 12, 5, 5);
                }
                case CHROMATIC -> {
                    graphics.drawOval(1, 3, 12, 12);
                    graphics.drawOval(10, 3, 12, 12);
                    graphics.drawLine(11, 4, 11, 14);
                }
                case GEOMETRIC -> {
                    graphics.drawPolygon(new int[] { 2, 12, 22, 12 },
                            new int[] { 9, 1, 9, 17 }, 4);
                    graphics.drawLine(12, 1, 12, 17);
                }
                default -> {
                }
            }
        } finally {
            graphics.dispose();
        }
    }

    /**
     * Height follows the current font, the text baseline sits 4 pixels plus the ascent below the
     * top, and the text is shortened to fit 16 pixels inside the chip. It paints on the caller's
     * graphics and leaves the colour set.
     */
    static void drawChip(Graphics2D graphics, String text, int x, int y,
            int width, Color color) {
        int height = graphics.getFontMetrics().getHeight() + 8;
        graphics.setColor(new Color(12, 25, 33));
        graphics.fillRoundRect(x, y, width, height, 7, 7);
        graphics.setColor(color);
        graphics.drawRoundRect(x, y, width, height, 7, 7);
        graphics.drawString(PresentationSupport.fitText(graphics, text,
                Math.max(1, width - 16)), x + 8,
                y + 4 + graphics.getFontMetrics().getAscent());
    }

    /**
     * Frame shown when the list is empty, with no icon or text.
     */
    private void drawDetailEmpty(Graphics2D graphics, Rectangle bounds,
            Color accent) {
        graphics.setColor(UiTheme.withAlpha(UiTheme.SURFACE, 190));
        graphics.fillRoundRect(bounds.x, bounds.y, bounds.width,
                bounds.height, 8, 8);
        graphics.setColor(UiTheme.withAlpha(accent, 80));
        graphics.drawRoundRect(bounds.x, bounds.y, bounds.width,
                bounds.height, 8, 8);
    }

    /**
     * The thumb is proportional but at least 28 pixels. Viewport 504 with content 760 gives thumb
     * 334 and maximum offset 256, so scroll 128 puts the thumb at 85 pixels below the top.
     * Multiplication comes before division to keep integer precision.
     */
    private void drawScrollbar(Graphics2D graphics,
            Rectangle bounds,
            int contentHeight,
            int scrollOffset,
            Color accent) {
        if (contentHeight <= bounds.height) return;
        int thumbHeight = Math.max(28, bounds.height * bounds.height
                / contentHeight);
        int maxOffset = Math.max(1, contentHeight - bounds.height);
        int y = bounds.y + ((bounds.height - thumbHeight) * scrollOffset
                / maxOffset);
        graphics.setColor(UiTheme.withAlpha(accent, 55));
        graphics.fillRoundRect(bounds.x + bounds.width - 5, bounds.y, 4,
                bounds.height, 4, 4);
        graphics.setColor(UiTheme.withAlpha(accent, 190));
        graphics.fillRoundRect(bounds.x + bounds.width - 5, y, 4,
                thumbHeight, 4, 4);
    }

    /**
     * Greedy wrap on whitespace: a word goes to a new line only when the line already holds text,
     * so a single overlong word is still drawn on its own line. Text past maxLines is dropped
     * without an ellipsis, and empty text draws nothing.
     */
    private void drawWrapped(Graphics2D graphics, String text, int x, int y,
            int maxWidth, int lineHeight, int maxLines) {
        FontMetrics metrics = graphics.getFontMetrics();
        String[] words = text.split("\\s+");
        StringBuilder line = new StringBuilder();
        int rows = 0;
        for (String word : words) {
            String next = line.isEmpty() ? word : line + " " + word;
            if (!line.isEmpty() && metrics.stringWidth(next) > maxWidth) {
                graphics.drawString(line.toString(), x, y + (rows * lineHeight));
                rows++;
                if (rows >= maxLines) return;
                line.setLength(0);
                line.append(word);
            } else {
                line.setLength(0);
                line.append(next);
            }
        }
        if (!line.isEmpty() && rows < maxLines) {
            graphics.drawString(line.toString(), x, y + (rows * lineHeight));
        }
    }
}
