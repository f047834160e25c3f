/*
 * Draws a death recap panel: a heading, a list of damage summary rows clipped to a fixed viewport
 * that can scroll, a scrollbar when the rows overflow, and a hint card below. The scroll position
 * is a pixel offset kept in this instance. draw clamps it against the current row count before
 * painting. scrollAt and scrollBy move it and report whether it changed. viewportBounds and
 * hintBounds are exposed so input handling hit-tests the same rectangles that drawing uses.
 */
import dev.branolio.ui.UiTheme;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class DeathDamageRecapRenderer {
    /**
     * All layout values are pixel offsets from the given bounds: the viewport spans y+184 to y+352
     * and the hint card spans y+364 to y+446.
     */
    private static final int SIDE_INSET = 70;
    private static final int ROW_HEIGHT = 34;
    /**
     * A row is 34 px tall plus an 8 px gap, so each row starts 42 px below the previous one.
     */
    private static final int ROW_STRIDE = ROW_HEIGHT + 8;
    private static final int VIEWPORT_TOP = 184;
    private static final int VIEWPORT_HEIGHT = 168;
    private static final int HINT_TOP = 364;
    private static final int HINT_HEIGHT = 82;
    /**
     * Pixel offset kept between 0 and maxScroll; it can exceed the limit after the list shrinks,
     * which is why draw clamps it first.
     */
    private int scroll;

    void draw(Graphics2D g, Rectangle bounds, List<DeathDamageSummary> summaries, String hint,
                     Color accent) {
        if (g == null || bounds == null || summaries == null || accent == null) return;
        // Clamping before any painting keeps the row positions and the scrollbar thumb on a valid
        // offset.
        clampScroll(bounds, summaries.size());
        int left = bounds.x + SIDE_INSET;
        int innerWidth = bounds.width - SIDE_INSET * 2;
        g.setFont(new Font("Arial", Font.BOLD, 18));
        g.setColor(new Color(247, 205, 92));
        g.drawString(Text.t("gameover.damageRecap"), left, bounds.y + 148);
        g.setFont(new Font("Arial", Font.PLAIN, 13));
        g.setColor(new Color(188, 202, 216));
        g.drawString(Text.t("gameover.damageWindow"), left, bounds.y + 170);
        // The scroll label appears only when the rows are taller than the viewport.
        if (maxScroll(bounds, summaries.size()) > 0) {
            String scrollLabel = Text.t("gameover.damageScroll");
            g.setFont(new Font("Arial", Font.PLAIN, 11));
            g.setColor(UiTheme.TEXT_MUTED);
            g.drawString(scrollLabel, left + innerWidth - g.getFontMetrics().stringWidth(scrollLabel),
                    bounds.y + 170);
        }

        Rectangle viewport = viewportBounds(bounds);
        g.setColor(UiTheme.withAlpha(UiTheme.SURFACE_LOW, 190));
        g.fillRoundRect(viewport.x, viewport.y, viewport.width, viewport.height, 6, 6);
        // Rows are painted before the frame, so the frame lies over the row edges.
        drawRows(g, viewport, summaries);
        UiVisualLanguage.drawViewportFrame(
                g, viewport, UiVisualLanguage.Role.INFORMATION, accent);
        drawScrollbar(g, viewport, summaries.size(), accent);

        drawHint(g, hintBounds(bounds), hint, accent);
    }

    Rectangle viewportBounds(Rectangle bounds) {
        return new Rectangle(
                bounds.x + SIDE_INSET,
                bounds.y + VIEWPORT_TOP,
                bounds.width - SIDE_INSET * 2,
                VIEWPORT_HEIGHT);
    }

    Rectangle hintBounds(Rectangle bounds) {
        return new Rectangle(
                bounds.x + SIDE_INSET,
                bounds.y + HINT_TOP,
                bounds.width - SIDE_INSET * 2,
                HINT_HEIGHT);
    }

    boolean scrollAt(Rectangle bounds, int x, int y, double wheelRotation, int summaryCount) {
        if (!viewportBounds(bounds).contains(x, y)) return false;
        // One wheel notch scrolls one row stride; for example, a rotation of 1.5 rounds to 63 px.
        // A point outside the viewport returns false without scrolling.
        return scrollBy(bounds, summaryCount, (int) Math.round(wheelRotation * ROW_STRIDE));
    }

    boolean scrollBy(Rectangle bounds, int summaryCount, int deltaPixels) {
        int previous = scroll;
        // The result is true only when the clamped offset actually moved, so scrolling up from 0
        // returns false.
        scroll = Math.max(0, Math.min(maxScroll(bounds, summaryCount), scroll + deltaPixels));
        return previous != scroll;
    }

    void reset() { scroll = 0; }

    int scrollOffset() { return scroll; }

    int maxScroll(Rectangle bounds, int summaryCount) {
        // For example, 5 rows are 5*42-8 = 202 px tall, giving 202-168 = 34; 4 rows are 160 px
        // tall, giving 0.
        return Math.max(0, contentHeight(summaryCount) - viewportBounds(bounds).height);
    }

    private void drawRows(Graphics2D g, Rectangle bounds, List<DeathDamageSummary> summaries) {
        // Painting goes to a copy so the clip stays off the caller's context; the copy is disposed
        // on both return paths.
        Graphics2D clipped = (Graphics2D) g.create();
        clipped.clip(bounds);
        if (summaries.isEmpty()) {
            clipped.setFont(new Font("Arial", Font.BOLD, 14));
            clipped.setColor(new Color(218, 228, 238));
            clipped.drawString(Text.t("gameover.noDamageData"), bounds.x + 18, bounds.y + 36);
            clipped.dispose();
            return;
        }
        // Bars are scaled against the total damage, so each shows its share of the recap.
        int maxAmount = Math.max(1, summaries.stream().mapToInt(s -> s.amount).sum());
        // A 12 px strip is reserved for the scrollbar track under the same overflow condition that
        // drawScrollbar uses.
        boolean scrollbar = contentHeight(summaries.size()) > bounds.height;
        int rowWidth = bounds.width - (scrollbar ? 12 : 0);

        for (int i = 0; i < summaries.size(); i++) {
            DeathDamageSummary summary = summaries.get(i);
            Rectangle row = new Rectangle(
                    bounds.x + 2,
                    bounds.y + i * ROW_STRIDE - scroll + 2,
                    rowWidth - 4,
                    ROW_HEIGHT);
            // Rows entirely outside the viewport are skipped; rows that are only partly visible
            // are drawn and cut off by the clip.
            if (row.y + row.height < bounds.y || row.y > bounds.y + bounds.height) {
                continue;
            }
            // Index 0 is highlighted; when the list comes from DeathDamageRecapService.snapshot,
            // that is the row with the largest amount.
            clipped.setColor(i == 0 ? new Color(74, 38, 46, 214) : new Color(24, 31, 42, 210));
            clipped.fillRoundRect(row.x, row.y, row.width, row.height, 7, 7);
            // For example, a row 400 px wide showing 30 of 120 total damage gets round(396*0.25) =
            // 99 px; the next line keeps at least 8 px so small shares stay visible.
            int fillWidth = (int) Math.round((row.width - 4) * ((double) summary.amount / maxAmount));
            clipped.setColor(new Color(255, 142, 116, i == 0 ? 126 : 82));
            clipped.fillRoundRect(row.x + 2, row.y + 2, Math.max(8, fillWidth), row.height - 4, 6, 6);
            clipped.setColor(new Color(105, 119, 136, 170));
            clipped.setStroke(new BasicStroke(1f));
            clipped.drawRoundRect(row.x, row.y, row.width, row.height, 7, 7);

            clipped.setFont(new Font("Arial", Font.BOLD, 13));
            clipped.setColor(Color.WHITE);
            // The type column starts at x+14 and is cut to 124 px; the source column starts at
            // x+164.
            clipped.drawString(fit(clipped.getFontMetrics(), summary.type, 124),
                    row.x + 14, row.y + 22);

            // The text is the amount followed by a count whose wording key comes from
            // eventCountKey.
            String amount = summary.amount + "  " + Text.f(eventCountKey(summary), summary.hits);
            clipped.setFont(new Font("Arial", Font.BOLD, 12));
            int amountWidth = clipped.getFontMetrics().stringWidth(amount);
            int amountX = row.x + row.width - amountWidth - 14;
            clipped.drawString(amount, amountX, row.y + 22);

            clipped.setFont(new Font("Arial", Font.PLAIN, 12));
            clipped.setColor(new Color(218, 228, 238));
            // The source column ends 12 px before the amount text and never gets less than 24 px.
            clipped.drawString(fit(clipped.getFontMetrics(), summary.source,
                    Math.max(24, amountX - row.x - 176)), row.x + 164, row.y + 22);
        }
        clipped.dispose();
    }

    /**
     * Picks the ticks wording when the type is "Viral" or the source contains "field", both
     * ignoring case; otherwise, and for a null summary, it picks the hits wording.
     */
    static String eventCountKey(DeathDamageSummary summary) {
        if (summary == null) return "gameover.hits";
        String type = summary.type == null ? "" : summary.type;
        String source = summary.source == null ? "" : summary.source;
        return "Viral".equalsIgnoreCase(type) || source.toLowerCase(Locale.ROOT).contains("field")
                ? "gameover.ticks" : "gameover.hits";
    }

    private void drawHint(Graphics2D g, Rectangle bounds, String hint, Color accent) {
        PanelRenderer.drawSoftInfoCard(g, bounds.x, bounds.y, bounds.width, bounds.height, accent);
        g.setFont(new Font("Arial", Font.BOLD, 13));
        g.setColor(new Color(247, 205, 92));
        g.drawString(Text.t("gameover.hint.title"), bounds.x + 18, bounds.y + 22);
        // The card and its title are always drawn; a null or blank hint only leaves out the body.
        if (hint == null || hint.isBlank()) return;
        g.setFont(new Font("Arial", Font.PLAIN, 13));
        g.setColor(new Color(218, 228, 238));
        List<String> lines = wrap(g.getFontMetrics(), hint, bounds.width - 36);
        // At most three wrapped lines are drawn, 16 px apart, and any further lines are dropped.
        for (int i = 0; i < Math.min(3, lines.size()); i++) {
            g.drawString(lines.get(i), bounds.x + 18, bounds.y + 43 + i * 16);
        }
    }

    private void drawScrollbar(Graphics2D g, Rectangle bounds, int summaryCount, Color accent) {
        int maxScroll = Math.max(0, contentHeight(summaryCount) - bounds.height);
        if (maxScroll <= 0) return;
        int content = contentHeight(summaryCount);
        // The thumb is proportional to the visible fraction with a 28 px minimum; for example,
        // 168*168/202 = 139. At scroll 34 of 34 it reaches the bottom of the track.
        int thumb = Math.max(28, bounds.height * bounds.height / content);
        int thumbY = bounds.y + (bounds.height - thumb) * scroll / maxScroll;
        int trackX = bounds.x + bounds.width - 6;
        g.setColor(UiTheme.withAlpha(accent, 55));
        g.fillRoundRect(trackX, bounds.y + 3, 4, bounds.height - 6, 4, 4);
        g.setColor(UiTheme.withAlpha(accent, 190));
        g.fillRoundRect(trackX, thumbY, 4, thumb, 4, 4);
    }

    private void clampScroll(Rectangle bounds, int summaryCount) {
        scroll = Math.max(0, Math.min(maxScroll(bounds, summaryCount), scroll));
    }

    private int contentHeight(int summaryCount) {
        // The last row has no gap after it, so n rows take n*42-8 px, and zero rows take 0.
        return summaryCount <= 0 ? 0 : summaryCount * ROW_STRIDE - (ROW_STRIDE - ROW_HEIGHT);
    }

    /**
     * Returns the text unchanged if it fits. Otherwise it removes characters from the end until
     * the prefix plus "..." fits, returning "..." alone if none fit and "" for null or blank text.
     */
    private String fit(FontMetrics metrics, String text, int maxWidth) {
        if (text == null || text.isBlank()) return "";
        if (metrics.stringWidth(text) <= maxWidth) return text;
        int length = text.length();
        while (length > 0
                && metrics.stringWidth(text.substring(0, length) + "...") > maxWidth) length--;
        return length <= 0 ? "..." : text.substring(0, length).stripTrailing() + "...";
    }

    /**
     * Greedy word wrap on runs of whitespace; a single word wider than maxWidth is kept whole on
     * its own line.
     */
    private List<String> wrap(FontMetrics metrics, String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        for (String word : text.trim().split("\\s+")) {
            String next = current.isEmpty() ? word : current + " " + word;
            if (!current.isEmpty() && metrics.stringWidth(next) > maxWidth) {
                lines.add(current.toString());
                current.setLength(0);
                current.append(word);
            } else {
                current.setLength(0);
                current.append(next);
            }
        }
        if (!current.isEmpty()) lines.add(current.toString());
        return lines;
    }
}
