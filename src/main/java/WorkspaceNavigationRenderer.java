/*
 * Paints the navigation chrome of workspace panels: two styles of search field, collection
 * buttons, an empty-state notice, a scroll indicator, highlight and dim overlays for search
 * results, and a full-window confirmation backdrop. Each method draws into the Graphics2D and
 * bounds the caller passes. The collection methods work on a copy made with g.create() and
 * disposed in finally, so their clip, colour and stroke changes never reach the caller's context.
 * The other methods set colour, font or stroke directly on the caller's context. Text that may be
 * too wide goes through fit, which trims it and appends "...".
 */
import dev.branolio.ui.UiControlState;
import dev.branolio.ui.UiTheme;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

final class WorkspaceNavigationRenderer {
    /**
     * The square's side is the height minus 4, capped at 28 and never below 0, and it sits 2 px in
     * from the top-right corner. Example: bounds (10, 20, 200, 30) give size 26 and the rectangle
     * (182, 22, 26, 26). It is static and needs only the bounds, so the clear square can be
     * computed without a renderer instance.
     */
    static Rectangle searchClearBounds(Rectangle bounds) {
        int size = Math.min(28, Math.max(0, bounds.height - 4));
        return new Rectangle(bounds.x + bounds.width - size - 2, bounds.y + 2, size, size);
    }

    /**
     * Draws the full, non-compact variant, which includes the match status on the right.
     */
    void drawSearchField(
            Graphics2D g,
            Rectangle bounds,
            String query,
            boolean focused,
            String placeholder,
            int matches,
            Color accent
    ) {
        drawSearchField(g, bounds, query, focused, placeholder, matches, accent, false);
    }

    void drawSearchField(
            Graphics2D g,
            Rectangle bounds,
            String query,
            boolean focused,
            String placeholder,
            int matches,
            Color accent,
            boolean compact
    ) {
        // A null query or placeholder is treated as empty. A null context, null bounds or
        // zero-area bounds draw nothing.
        if (g == null || bounds == null || bounds.width <= 0 || bounds.height <= 0) {
            return;
        }
        String text = query == null ? "" : query;
        String safePlaceholder = placeholder == null ? "" : placeholder;
        Color resolvedAccent = UiVisualLanguage.accent(UiVisualLanguage.Role.NAVIGATION, accent);
        UiVisualLanguage.drawCard(g, bounds, UiVisualLanguage.Role.NAVIGATION, resolvedAccent, focused ? UiControlState.FOCUSED : UiControlState.IDLE);
        g.setFont(UiTheme.LABEL);
        // A whitespace-only query counts as blank, so the placeholder is shown in the muted colour
        // instead.
        String shown = text.isBlank() ? safePlaceholder : text;
        g.setColor(text.isBlank() ? UiTheme.TEXT_MUTED : UiTheme.TEXT_PRIMARY);
        // Text starts 12 px in, with its baseline 22 px below the top. The full variant reserves
        // 86 px on the right for the 64 px status column that begins 76 px from the right edge,
        // and the compact variant reserves 24 px.
        g.drawString(fit(g, shown, bounds.width - (compact ? 24 : 86)), bounds.x + 12, bounds.y + 22);
        if (compact) {
            return;
        }
        // With no query the status is the "Ctrl+F" hint. Otherwise it is "1 hit" or, for example,
        // "3 hits". A zero or negative count with a non-blank query turns the status
        // DANGER-coloured, as in "0 hits".
        String status = text.isBlank() ? "Ctrl+F" : (matches + " hit" + (matches == 1 ? "" : "s"));
        Color statusColor = matches <= 0 && !text.isBlank() ? UiTheme.DANGER : UiTheme.WARNING;
        drawCentered(g, status, bounds.y + 22, statusColor, bounds.x + bounds.width - 76, 64);
    }

    /**
     * Dims the whole width by height with a translucent dark wash. It then fills an opaque rounded
     * 680 by 310 panel, centred horizontally at y 172, under NOTICE chrome. Example: a width of
     * 1280 puts the panel at x 300.
     */
    static void drawCraftConfirmationSurface(
            Graphics2D g,
            int width,
            int height,
            Color accent
    ) {
        g.setColor(new Color(2, 5, 9, 100));
        g.fillRect(0, 0, width, height);
        Rectangle surface = new Rectangle(width / 2 - 340, 172, 680, 310);
        g.setColor(new Color(11, 15, 21));
        g.fillRoundRect(surface.x, surface.y, surface.width, surface.height, 12, 12);
        NotificationChromeRenderer.drawSurface(g, surface, accent, NotificationChromeRenderer.Kind.NOTICE);
    }

    /**
     * Lays out the field from right to left: the clear square from searchClearBounds, then the
     * match count, then the query or placeholder text in whatever width is left.
     */
    void drawCollectionSearch(Graphics2D g, Rectangle bounds, String query, boolean focused, String placeholder, int matches, Color accent) {
        if (bounds.width <= 0 || bounds.height <= 0) {
            return;
        }
        Graphics2D field = (Graphics2D) g.create();
        try {
            field.clip(bounds);
            field.setColor(UiTheme.SURFACE_LOW);
            field.fillRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 6, 6);
            field.setColor(focused ? accent : UiTheme.BORDER_NEUTRAL);
            field.setStroke(new BasicStroke(focused ? 2f : 1f));
            // The border is inset by 1 px and shrunk by 3 px, so even the 2 px focused stroke
            // stays inside the clip.
            field.drawRoundRect(bounds.x + 1, bounds.y + 1, bounds.width - 3, bounds.height - 3, 6, 6);
            field.setFont(UiTheme.LABEL);
            String text = query == null ? "" : query;
            Rectangle clear = searchClearBounds(bounds);
            // The count is shown only for a non-blank query, and its slot adds 12 px of padding to
            // the measured digits.
            String count = text.isBlank() ? "" : Integer.toString(matches);
            int countWidth = count.isEmpty() ? 0 : field.getFontMetrics().stringWidth(count) + 12;
            // With an empty query the text may run to 10 px before the right edge. Otherwise it
            // stops 4 px left of the count slot. A whitespace-only query is not empty, so it still
            // leaves room for the clear square even though no count is shown.
            int textRight = text.isEmpty() ? bounds.x + bounds.width - 10 : clear.x - countWidth - 4;
            // Centres the font's line height vertically. Example: a height of 30 with a font
            // height of 16 and an ascent of 12 gives a baseline of y + 7 + 12 = y + 19.
            int baseline = bounds.y + (bounds.height - field.getFontMetrics().getHeight()) / 2 + field.getFontMetrics().getAscent();
            field.setColor(text.isBlank() ? UiTheme.TEXT_SECONDARY : UiTheme.TEXT_PRIMARY);
            field.drawString(fit(field, text.isBlank() ? placeholder : text, Math.max(0, textRight - bounds.x - 10)), bounds.x + 10, baseline);
            // The count and the cross appear for any non-empty query, and zero matches tint the
            // count WARNING. A whitespace-only query shows only the cross, because its count
            // string is "".
            if (!text.isEmpty()) {
                field.setColor(matches == 0 ? UiTheme.WARNING : UiTheme.TEXT_SECONDARY);
                field.drawString(count, clear.x - countWidth, baseline);
                field.setColor(UiTheme.TEXT_PRIMARY);
                // Draws an 8 by 8 cross of two diagonals, centred in the clear square.
                int cx = clear.x + clear.width / 2;
                int cy = clear.y + clear.height / 2;
                field.setStroke(new BasicStroke(2f));
                field.drawLine(cx - 4, cy - 4, cx + 4, cy + 4);
                field.drawLine(cx + 4, cy - 4, cx - 4, cy + 4);
            }
        } finally {
            field.dispose();
        }
    }

    /**
     * SELECTED and PRIMARY share the selected fill and the accent border, and HOVERED gets the
     * raised fill. FOCUSED keeps the plain fill but gets a 2 px accent border. DISABLED changes
     * only the text colour.
     */
    void drawCollectionButton(Graphics2D g, Rectangle bounds, String label, UiControlState state, Color accent) {
        Graphics2D button = (Graphics2D) g.create();
        try {
            button.clip(bounds);
            boolean active = state == UiControlState.SELECTED || state == UiControlState.PRIMARY;
            button.setColor(active ? UiTheme.SURFACE_SELECTED : state == UiControlState.HOVERED ? UiTheme.SURFACE_RAISED : UiTheme.SURFACE);
            button.fillRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 6, 6);
            button.setColor(state == UiControlState.FOCUSED || active ? accent : UiTheme.BORDER_NEUTRAL);
            button.setStroke(new BasicStroke(state == UiControlState.FOCUSED ? 2f : 1f));
            button.drawRoundRect(bounds.x + 1, bounds.y + 1, bounds.width - 3, bounds.height - 3, 6, 6);
            button.setFont(UiTheme.LABEL);
            button.setColor(state == UiControlState.DISABLED ? UiTheme.TEXT_SECONDARY : UiTheme.TEXT_PRIMARY);
            // The label is trimmed to the width minus 16 (8 px a side), then centred both
            // horizontally and vertically.
            String shown = fit(button, label, Math.max(0, bounds.width - 16));
            FontMetrics metrics = button.getFontMetrics();
            button.drawString(shown, bounds.x + (bounds.width - metrics.stringWidth(shown)) / 2,
                    bounds.y + (bounds.height - metrics.getHeight()) / 2 + metrics.getAscent());
        } finally {
            button.dispose();
        }
    }

    void drawCollectionEmptyState(Graphics2D g, Rectangle bounds, boolean noRecords, int recordCount, boolean filtered) {
        // Draws only when there are no records at all, or when a filter is active and matches zero
        // records. Example: noRecords false, filtered true and recordCount 0 show the noMatches
        // text, while filtered false returns. noRecords chooses the "collection.empty" message.
        if (!noRecords && (!filtered || recordCount > 0)) {
            return;
        }
        Graphics2D layer = (Graphics2D) g.create();
        try {
            layer.clip(bounds);
            String message = noRecords
                    ? Text.t("collection.empty")
                    : Text.t("collection.noMatches");
            layer.setFont(UiTheme.BODY_STRONG);
            String shown = fit(layer, message, Math.max(0, bounds.width - 32));
            // The pill is the text width plus 24 px (12 px padding a side), capped at the bounds
            // width minus 16, and one line height plus 20 px tall. It is centred in the bounds.
            int width = Math.min(bounds.width - 16, layer.getFontMetrics().stringWidth(shown) + 24);
            int height = layer.getFontMetrics().getHeight() + 20;
            int x = bounds.x + (bounds.width - width) / 2;
            int y = bounds.y + (bounds.height - height) / 2;
            layer.setColor(UiTheme.SURFACE_LOW);
            layer.fillRoundRect(x, y, width, height, 8, 8);
            layer.setColor(UiTheme.TEXT_PRIMARY);
            layer.drawString(shown, x + 12, y + 10 + layer.getFontMetrics().getAscent());
        } finally {
            layer.dispose();
        }
    }

    void drawScrollIndicator(Graphics2D g, Rectangle viewport, int scroll, int contentHeight) {
        // Draws nothing when the content fits in the viewport.
        if (g == null || viewport == null || contentHeight <= viewport.height || viewport.height <= 0) {
            return;
        }
        // The thumb length is the visible fraction of the track, and never less than 28 px.
        // Example: a viewport of 400 over content of 1600 gives a thumb of 100. The scroll range
        // is then 1200, and a scroll of 600 places the thumb at y + round(300 × 0.5) = y + 150.
        int thumbHeight = Math.max(28, (int) Math.round(viewport.height * ((double) viewport.height / contentHeight)));
        int range = Math.max(1, contentHeight - viewport.height);
        // The scroll is clamped to 0 through range, so overscroll pins the thumb to the ends of
        // the track. Range is at least 1 here because the content is taller than the viewport.
        int thumbY = viewport.y + (int) Math.round((viewport.height - thumbHeight) * ((double) Math.max(0, Math.min(scroll, range)) / range));
        // The track is 4 px wide and ends 1 px inside the viewport's right edge.
        int x = viewport.x + viewport.width - 5;
        g.setColor(UiTheme.withAlpha(UiTheme.SURFACE_LOW, 210));
        g.fillRoundRect(x, viewport.y, 4, viewport.height, 4, 4);
        g.setColor(UiTheme.withAlpha(UiTheme.TEXT_SECONDARY, 180));
        g.fillRoundRect(x, thumbY, 4, thumbHeight, 4, 4);
    }

    /**
     * The current match also gets a translucent WARNING fill inset 3 px. Every match gets a 3 px
     * pale outline drawn 2 px outside the bounds, so the outline extends past them. The caller's
     * stroke stays at 3 px afterwards.
     */
    void drawSearchMatch(Graphics2D g, Rectangle bounds, boolean current) {
        if (g == null || bounds == null) {
            return;
        }
        if (current) {
            g.setColor(UiTheme.withAlpha(UiTheme.WARNING, 54));
            g.fillRoundRect(bounds.x + 3, bounds.y + 3, Math.max(1, bounds.width - 6), Math.max(1, bounds.height - 6), 8, 8);
        }
        g.setColor(new Color(255, 248, 190, 230));
        g.setStroke(new BasicStroke(3f));
        g.drawRoundRect(bounds.x - 2, bounds.y - 2, bounds.width + 4, bounds.height + 4, 10, 10);
    }

    /**
     * Darkens the area 2 px inside the bounds with a translucent fill and a matching outline. The
     * inner width and height are kept at 1 px or more.
     */
    void drawSearchDim(Graphics2D g, Rectangle bounds) {
        if (g == null || bounds == null) {
            return;
        }
        g.setColor(new Color(2, 4, 8, 142));
        g.fillRoundRect(bounds.x + 2, bounds.y + 2, Math.max(1, bounds.width - 4), Math.max(1, bounds.height - 4), 8, 8);
        g.setColor(new Color(12, 16, 22, 130));
        g.drawRoundRect(bounds.x + 2, bounds.y + 2, Math.max(1, bounds.width - 4), Math.max(1, bounds.height - 4), 8, 8);
    }

    /**
     * Centres the text within the span x to x + width. Text wider than width starts left of x.
     */
    private void drawCentered(Graphics2D g, String text, int y, Color color, int x, int width) {
        g.setFont(UiTheme.LABEL);
        g.setColor(color);
        g.drawString(text, x + (width - g.getFontMetrics().stringWidth(text)) / 2, y);
    }

    /**
     * Returns the text unchanged when it fits. Returns "" when maxWidth is zero or less, or when
     * even "..." does not fit. Otherwise it drops one trailing character at a time, measuring each
     * time, until the rest plus "..." fits; this can leave just "...". A null text is treated as
     * empty.
     */
    private String fit(Graphics2D g, String text, int maxWidth) {
        String value = text == null ? "" : text;
        if (maxWidth <= 0 || g.getFontMetrics().stringWidth("...") > maxWidth) {
            return "";
        }
        if (g.getFontMetrics().stringWidth(value) <= maxWidth) {
            return value;
        }
        while (!value.isEmpty() && g.getFontMetrics().stringWidth(value + "...") > maxWidth) {
            value = value.substring(0, value.length() - 1);
        }
        return value + "...";
    }

}
