/*
 * Draws a connection status card: a border and icon coloured by connection state, a title, an
 * optional right-aligned fingerprint, and the status text wrapped below. Wrapping goes through
 * lines. The card keeps the last result and reuses it until the message, the width, the body font
 * or the graphics' font render context differs. Each instance holds one cache, so drawing
 * different messages on the same instance in turn lays them out again each time.
 */
package dev.branolio.multiplayer;

import dev.branolio.ui.UiTheme;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

/** Connection-status card that caches its wrapped text layout. */
public final class MultiplayerConnectionCard {
    /**
     * Cache key for cachedLines; previousMessage, previousFont and previousContext start null, so
     * the first call always lays out.
     */
    private String previousMessage;
    private int previousWidth;
    private Font previousFont;
    private FontRenderContext previousContext;
    private List<TextLayout> cachedLines = List.of();

    private List<TextLayout> cachedLines(Graphics2D g, String message, int width) {
        if (!Objects.equals(previousMessage, message) || previousWidth != width
                || !UiTheme.BODY.equals(previousFont)
                || !g.getFontRenderContext().equals(previousContext)) {
            cachedLines = lines(g, message, width);
            previousMessage = message;
            previousWidth = width;
            previousFont = UiTheme.BODY;
            previousContext = g.getFontRenderContext();
        }
        return cachedLines;
    }

    /** Translation key for a connection state and local-hosting flag. */
    public static String stateKey(MultiplayerMenuFrontend.ConnectionState state, boolean hosting) {
        // Hosting overrides the state, so a host always gets the hosting title key.
        if (hosting) return "network.card.hosting";
        return "network.card." + state.name();
    }

    /** Wraps each non-blank line of text into layouts no wider than the given width. */
    public static List<TextLayout> lines(Graphics2D graphics, String text, int width) {
        List<TextLayout> result = new ArrayList<>();
        // Null or blank text gives no lines.
        if (text == null || text.isBlank()) return result;
        for (String paragraph : text.split("\\R")) {
            // Blank paragraphs are dropped, so empty lines between paragraphs leave no gap.
            if (paragraph.isBlank()) continue;
            AttributedString content = new AttributedString(paragraph);
            content.addAttribute(TextAttribute.FONT, UiTheme.BODY);
            LineBreakMeasurer measurer = new LineBreakMeasurer(content.getIterator(),
                    graphics.getFontRenderContext());
            while (measurer.getPosition() < paragraph.length()) {
                // Each nextLayout call advances the measurer until the paragraph is used up; the
                // width is clamped to at least 1 px.
                result.add(measurer.nextLayout(Math.max(1, width)));
            }
        }
        return result;
    }

    public void draw(Graphics2D source, Rectangle bounds,
                     MultiplayerMenuFrontend.ConnectionState state, boolean host, String status,
                     String trustFingerprint, Function<String, String> text) {
        // Without a custom title, the title comes from stateKey through the text lookup.
        draw(source, bounds, state, host, status, trustFingerprint, text, null);
    }

    public void draw(Graphics2D source, Rectangle bounds,
                     MultiplayerMenuFrontend.ConnectionState state, boolean host, String status,
                     String trustFingerprint, Function<String, String> text,
                     String customTitle) {
        Graphics2D g = (Graphics2D) source.create();
        try {
            g.clip(bounds);
            // FAILED takes priority even when hosting. Otherwise hosting or CONNECTED is positive,
            // IDLE is secondary, and any other state gets the warning colour.
            Color accent = state == MultiplayerMenuFrontend.ConnectionState.FAILED
                    ? UiTheme.DANGER
                    : host || state == MultiplayerMenuFrontend.ConnectionState.CONNECTED
                    ? UiTheme.POSITIVE
                    : state == MultiplayerMenuFrontend.ConnectionState.IDLE
                    ? UiTheme.TEXT_SECONDARY : UiTheme.WARNING;
            g.setColor(UiTheme.SURFACE_LOW);
            g.fillRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 8, 8);
            g.setColor(accent);
            // The border is drawn 1 px smaller so its right and bottom edges stay inside the clip.
            g.drawRoundRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1, 8, 8);
            // A short bar with a block at each end forms the icon left of the title.
            g.drawLine(bounds.x + 12, bounds.y + 20, bounds.x + 30, bounds.y + 20);
            g.fillRect(bounds.x + 10, bounds.y + 17, 5, 7);
            g.fillRect(bounds.x + 27, bounds.y + 17, 5, 7);
            g.setFont(UiTheme.CONTROL);
            g.drawString(customTitle == null ? text.apply(stateKey(state, host)) : customTitle,
                    bounds.x + 42, bounds.y + 12 + g.getFontMetrics().getAscent());
            if (trustFingerprint != null && !trustFingerprint.isBlank()) {
                g.setFont(UiTheme.LABEL);
                g.setColor(UiTheme.TEXT_SECONDARY);
                g.drawString(trustFingerprint, bounds.x + bounds.width - 14
                                - g.getFontMetrics().stringWidth(trustFingerprint),
                        bounds.y + 12 + g.getFontMetrics().getAscent());
            }
            g.setColor(UiTheme.TEXT_PRIMARY);
            float y = bounds.y + 42;
            // The status wraps at the card width minus 14 px insets on each side and starts 42 px
            // down; lines below the card are cut off by the clip.
            for (TextLayout line : cachedLines(g, status, bounds.width - 28)) {
                float baseline = y + line.getAscent();
                line.draw(g, bounds.x + 14, baseline);
                // The next line's top is this baseline plus descent, leading and a 3 px gap.
                y = baseline + (line.getDescent() + line.getLeading() + 3);
            }
        } finally { g.dispose(); }
    }
}
