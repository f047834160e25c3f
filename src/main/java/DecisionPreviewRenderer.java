/*
 * Paints a DecisionPreview (tone, title, change list, detail text) into a caller-given rectangle
 * in one of three layouts: a shadowed card, an expanded panel with a chip grid, and a flat inline
 * row. Each entry point first turns the preview's tone into an accent colour, falling back to the
 * caller's tint, then draws the background, the title and the change chips. The shared helpers
 * measure text, truncate it with an ellipsis, and tint each chip by a signed number in its text.
 * The helpers leave the Graphics2D font, colour and stroke changed; only drawExpanded restores the
 * clip it narrows.
 */
import dev.branolio.ui.UiTheme;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;

/** Paints decision previews without owning any UI state. */
final class DecisionPreviewRenderer {
    private DecisionPreviewRenderer() {
    }

    static void draw(Graphics2D g, Rectangle bounds, DecisionPreview preview, Color fallbackTint) {
        // Nothing is drawn for a null preview or an empty rectangle. Past this point the preview's
        // changes and detail are used without null checks; a null title is handled by fit.
        if (preview == null || bounds == null || bounds.width <= 0 || bounds.height <= 0) return;
        Color accent = accent(preview.tone, fallbackTint);
        g.setColor(UiTheme.SHADOW);
        // The shadow is offset 3 px right and 4 px down and painted first, so the card drawn next
        // covers all of it except the offset edge.
        g.fillRoundRect(bounds.x + 3, bounds.y + 4, bounds.width, bounds.height, 6, 6);
        g.setColor(UiTheme.tintedSurface(accent, 0.12, 246));
        g.fillRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 6, 6);
        g.setColor(UiTheme.withAlpha(accent, 205));
        g.setStroke(new BasicStroke(2f));
        g.drawRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 6, 6);

        int x = bounds.x + 12;
        g.setFont(UiTheme.LABEL);
        g.setColor(UiTheme.withAlpha(accent, 235));
        String badge = Text.t("decision.preview").toUpperCase();
        g.drawString(badge, x, bounds.y + 14);
        // The title is truncated to 210 px or a third of the card, whichever is smaller; a 600 px
        // card gives 200.
        int titleW = Math.min(210, bounds.width / 3);
        g.setFont(UiTheme.BODY_STRONG);
        g.setColor(UiTheme.TEXT_PRIMARY);
        g.drawString(fit(g, preview.title, titleW), x, bounds.y + 29);

        // The chips start after the full, untruncated title width plus 20 px, measured in the
        // still-active BODY_STRONG font and clamped to 130..220. A title 80 px wide gives 130; one
        // 300 px wide gives 220.
        int changesX = x + Math.min(220, Math.max(130, g.getFontMetrics().stringWidth(preview.title) + 20));
        int chipRight = bounds.x + bounds.width - 12;
        for (String change : preview.changes) {
            // textWidth switches the font to LABEL. Each chip is its text width plus 16, clamped
            // to 54..150.
            int w = Math.min(150, Math.max(54, textWidth(g, change) + 16));
            // The first chip that would pass the right edge ends the row, so later changes are
            // dropped even if they are shorter.
            if (changesX + w > chipRight) break;
            drawChangeChip(g, change, changesX, bounds.y + 8, w, bounds.height - 16, accent);
            changesX += w + 8;
        }
        // The detail is drawn only when at least 40 px remain after the chips.
        if (!preview.detail.isBlank() && changesX < chipRight - 40) {
            g.setFont(UiTheme.CAPTION);
            g.setColor(UiTheme.TEXT_SECONDARY);
            g.drawString(fit(g, preview.detail, chipRight - changesX), changesX, bounds.y + 24);
        }
    }

    /**
     * Expanded variant that adapts its fonts and chip grid to the available height.
     */
    static void drawExpanded(Graphics2D g, Rectangle bounds, DecisionPreview preview, Color fallbackTint) {
        if (preview == null || bounds == null || bounds.width <= 0 || bounds.height <= 0) return;
        Color accent = accent(preview.tone, fallbackTint);
        g.setColor(UiTheme.tintedSurface(accent, 0.08, 198));
        g.fillRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 6, 6);
        g.setColor(UiTheme.withAlpha(accent, 165));
        g.setStroke(new BasicStroke(1.6f));
        g.drawRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 6, 6);
        g.setColor(UiTheme.withAlpha(accent, 210));
        g.fillRoundRect(bounds.x + 1, bounds.y + 4, 4, Math.max(1, bounds.height - 8), 4, 4);

        int x = bounds.x + 12;
        int right = bounds.x + bounds.width - 12;
        // Cards under 170 px tall use smaller fonts and higher baselines.
        boolean compact = bounds.height < 170;
        g.setFont(compact ? UiTheme.CAPTION : UiTheme.LABEL);
        g.setColor(UiTheme.withAlpha(accent, 235));
        g.drawString(Text.t("decision.preview").toUpperCase(), x, bounds.y + (compact ? 16 : 19));
        g.setFont(compact ? UiTheme.BODY_STRONG : UiTheme.SUBHEADING);
        g.setColor(UiTheme.TEXT_PRIMARY);
        g.drawString(fit(g, preview.title, right - x), x, bounds.y + (compact ? 35 : 43));

        // Cap the column count so the change chips stay readable.
        int columns = preview.changes.isEmpty() ? 1 : Math.min(preview.changes.size(),
                bounds.width >= 360 ? 4 : 3);
        // This is ceiling division. For example, 7 changes in a 400 px wide panel give 4 columns
        // and 2 rows.
        int rows = preview.changes.isEmpty() ? 0 : (preview.changes.size() + columns - 1) / columns;
        int gap = preview.changes.size() > 8 ? 3 : 8;
        // This estimate assumes 14 px per row and is used only to decide how many detail lines
        // fit; the real chip height is computed later from the space that is left.
        int chipsHeight = rows == 0 ? 0 : rows * 14 + Math.max(0, rows - 1) * gap;
        int textTop = bounds.y + (compact ? 51 : 64);
        if (!preview.detail.isBlank()) {
            g.setFont(compact ? UiTheme.CAPTION : UiTheme.BODY);
            g.setColor(UiTheme.TEXT_SECONDARY);
            // The detail gets two lines only if the space between textTop and the reserved chip
            // area holds two font heights plus 8 px.
            int lines = bounds.y + bounds.height - 8 - chipsHeight - textTop >= g.getFontMetrics().getHeight() * 2 + 8 ? 2 : 1;
            // textTop moves to the last detail baseline plus padding, so the chips start below the
            // text.
            textTop = drawWrappedText(g, preview.detail, x, textTop, right - x, lines) + (compact ? 4 : 8);
        }
        if (!preview.changes.isEmpty()) {
            int availableH = Math.max(1, bounds.y + bounds.height - 8 - textTop);
            // The chip height is the remaining height, minus the row gaps, split evenly across the
            // rows and clamped to 12..24. With 100 px, 2 rows and an 8 px gap, (100-8)/2 = 46,
            // which becomes 24.
            int chipH = Math.min(24, Math.max(12, (availableH - gap * Math.max(0, rows - 1)) / rows));
            // The 48 px minimum width can push chips past the right margin; the clip to bounds
            // keeps them inside the rectangle.
            int chipW = Math.max(48, (right - x - gap * Math.max(0, columns - 1)) / columns);
            Shape saveClip = g.getClip();
            g.clip(bounds);
            for (int i = 0; i < preview.changes.size(); i++) {
                int col = i % columns, row = i / columns;
                drawChangeChip(g, preview.changes.get(i),
                        x + col * (chipW + gap), textTop + row * (chipH + gap), chipW, chipH, accent);
            }
            // Restoring the saved clip keeps the caller's later painting from being cut to this
            // rectangle.
            g.setClip(saveClip);
        }
    }

    /**
     * A lighter row-sized variant: change chips are laid out from the right,
     * the title fills the remaining space on the left.
     */
    static void drawInline(Graphics2D g, Rectangle bounds, DecisionPreview preview, Color fallbackTint) {
        if (preview == null || bounds == null || bounds.width <= 0 || bounds.height <= 0) return;
        Color accent = accent(preview.tone, fallbackTint);
        g.setColor(UiTheme.tintedSurface(accent, 0.055, 112));
        g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
        g.setColor(UiTheme.withAlpha(accent, 76));
        g.drawLine(bounds.x, bounds.y, bounds.x + bounds.width, bounds.y);
        g.drawLine(bounds.x, bounds.y + bounds.height - 1, bounds.x + bounds.width, bounds.y + bounds.height - 1);
        g.setColor(UiTheme.withAlpha(accent, 190));
        g.fillRect(bounds.x, bounds.y, 3, bounds.height);

        int x = bounds.x + 12;
        int right = bounds.x + bounds.width - 12;
        // A 40 px row gives chips 16 px tall; the height is capped at 26 in taller rows.
        int chipH = Math.min(26, bounds.height - 24);
        int chipY = bounds.y + (bounds.height - chipH) / 2;
        int chipRight = right;
        g.setFont(UiTheme.LABEL);
        // Walking backwards fills the row from the right while the chips still read in list order
        // from left to right.
        for (int i = preview.changes.size() - 1; i >= 0; i--) {
            String change = preview.changes.get(i);
            int w = Math.min(142, Math.max(54, textWidth(g, change) + 16));
            // At least 150 px from the left edge stays free for the title; the first chip that
            // would intrude stops the loop.
            if (chipRight - w < x + 150) break;
            chipRight -= w;
            drawChangeChip(g, change, chipRight, chipY, w, chipH, accent);
            chipRight -= 8;
        }
        g.setFont(UiTheme.BODY_STRONG);
        g.setColor(UiTheme.TEXT_PRIMARY);
        // The title keeps at least 80 px even if the chips left less room.
        int titleW = Math.max(80, chipRight - x - 8);
        g.drawString(fit(g, preview.title, titleW), x, bounds.y + bounds.height / 2 + 5);
    }

    private static void drawChangeChip(Graphics2D g, String text, int x, int y, int w, int h, Color accent) {
        // A chip counts as positive or negative when its text has whitespace followed by +digit or
        // -digit, as in "Gold +5". A leading "+5" has no whitespace before it and keeps the accent
        // colour.
        boolean positive = text.matches(".*\\s\\+\\d.*"), negative = text.matches(".*\\s-\\d.*");
        Color chipAccent = positive ? UiTheme.POSITIVE : negative ? UiTheme.DANGER : accent;
        g.setColor(UiTheme.withAlpha(chipAccent, 36));
        g.fillRoundRect(x, y, w, h, 4, 4);
        g.setColor(UiTheme.withAlpha(chipAccent, 145));
        g.drawRoundRect(x, y, w, h, 4, 4);
        // Chips under 21 px tall switch to the smaller caption font.
        g.setFont(h < 21 ? UiTheme.CAPTION : UiTheme.LABEL);
        g.setColor(UiTheme.TEXT_PRIMARY);
        // The truncated text is centred horizontally, leaving 5 px of padding on each side.
        int tx = x + (w - g.getFontMetrics().stringWidth(fit(g, text, w - 10))) / 2;
        g.drawString(fit(g, text, w - 10), tx, y + h / 2 + 4);
    }

    private static Color accent(DecisionPreview.Tone tone, Color fallback) {
        return switch (tone) {
            case POSITIVE -> UiTheme.POSITIVE;
            case WARNING -> UiTheme.WARNING;
            case BLOCKED -> UiTheme.DANGER;
            // Any tone not listed here uses the caller's fallback tint.
            default -> fallback;
        };
    }

    /**
     * This leaves LABEL as the current font, which the following drawing relies on or replaces.
     */
    private static int textWidth(Graphics2D g, String text) {
        g.setFont(UiTheme.LABEL);
        return g.getFontMetrics().stringWidth(text);
    }

    /** Wraps text into at most maxLines lines and returns the baseline of the last drawn line. */
    private static int drawWrappedText(Graphics2D g, String text, int x, int y, int width, int maxLines) {
        String rest = text == null ? "" : text.trim();
        int line = 0, lineH = g.getFontMetrics().getHeight();
        while (!rest.isEmpty() && line < maxLines) {
            String chunk = rest;
            // For a line that is too wide, the cut point shrinks until the prefix fits, then moves
            // back to the last space before it. If no space is found it breaks mid-word, keeping
            // at least one character so the loop always advances.
            if (g.getFontMetrics().stringWidth(chunk) > width) {
                int cut = chunk.length();
                while (cut > 0 && g.getFontMetrics().stringWidth(chunk.substring(0, cut)) > width) cut--;
                int space = chunk.lastIndexOf(' ', Math.max(0, cut - 1));
                if (space > 0) cut = space;
                chunk = chunk.substring(0, Math.max(1, cut)).trim();
            }
            // The drawn chunk is removed from the remainder by length, and leading spaces are
            // trimmed for the next line.
            rest = rest.substring(Math.min(rest.length(), chunk.length())).trim();
            // On the last allowed line, the chunk and everything left after it are joined and
            // truncated with fit, so overflow shows as an ellipsis instead of being silently
            // dropped.
            if (line == maxLines - 1 && !rest.isEmpty()) {
                // On the last allowed line, fit the remainder in with an ellipsis.
                chunk = fit(g, chunk + " " + rest, width);
                rest = "";
            }
            g.drawString(chunk, x, y + line * lineH);
            line++;
        }
        // If nothing was drawn, the starting y is returned.
        return y + Math.max(0, line - 1) * lineH;
    }

    private static String fit(Graphics2D g, String text, int width) {
        // Text that already fits, blank text, or a non-positive width is returned unchanged, with
        // null turned into "".
        if (text == null || text.isBlank() || width <= 0 || g.getFontMetrics().stringWidth(text) <= width) {
            return text == null ? "" : text;
        }
        String ellipsis = "...";
        int ellipsisW = g.getFontMetrics().stringWidth(ellipsis);
        StringBuilder out = new StringBuilder();
        // Characters are added while the prefix, the next character and the ellipsis together
        // still fit. If even the ellipsis alone is too wide, only "..." is returned.
        for (int i = 0; i < text.length() && g.getFontMetrics().stringWidth(out.toString())
                + g.getFontMetrics().charWidth(text.charAt(i)) + ellipsisW <= width; i++) {
            out.append(text.charAt(i));
        }
        return out + ellipsis;
    }
}
