/*
 * Draws a summary strip for one action slot into a rectangle, on a copy of the caller's
 * Graphics2D. It paints the background and a three-pixel accent bar, then the name and the
 * input/inspect line from the top, then the availability and socket lines pinned to the bottom.
 * The description is word-wrapped into whatever height remains between them. The bottom lines are
 * placed before the description so that the number of description lines follows from the leftover
 * gap.
 */
package dev.branolio.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * Compact summary strip for an action slot: name, input and inspect hint, a wrapped description,
 * and availability and socket lines at the bottom, with one color accent.
 */
public final class ActionSelectionSummaryRenderer {
    /** Presentation snapshot for one action slot. */
    public record Summary(String name, String description, String input,
                          String availability, String sockets, String inspect) {
    }

    /** Draws without taking ownership of the caller's graphics or clip state. */
    public static void draw(Graphics2D source, Rectangle bounds, Summary summary, Color retinalColor) {
        // Clip, font and color changes land on this copy and are discarded by dispose in the
        // finally block.
        Graphics2D g = (Graphics2D) source.create();
        try {
            g.clip(bounds);
            g.setColor(UiTheme.SURFACE_LOW);
            g.fillRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 8, 8);
            g.setColor(retinalColor);
            g.fillRect(bounds.x, bounds.y, 3, bounds.height);

            int x = bounds.x + 12;
            int width = bounds.width - 24;
            int y = bounds.y + 5;

            g.setFont(UiTheme.BODY_STRONG);
            g.setColor(UiTheme.TEXT_PRIMARY);
            y += g.getFontMetrics().getAscent();
            g.drawString(fit(g, summary.name(), width), x, y);

            g.setFont(UiTheme.CAPTION);
            g.setColor(UiTheme.TEXT_SECONDARY);
            y += g.getFontMetrics().getHeight() + 4;
            g.drawString(fit(g, summary.input() + "  /  " + summary.inspect(), width), x, y);

            int captionHeight = g.getFontMetrics().getHeight();
            // The socket line sits 7 px above the bottom edge, and availability sits one caption
            // height above it.
            int lastBaseline = bounds.y + bounds.height - 7;
            int socketBaseline = lastBaseline;
            int stateBaseline = socketBaseline - captionHeight;
            g.drawString(fit(g, summary.sockets(), width), x, socketBaseline);
            g.setColor(retinalColor);
            g.drawString(fit(g, summary.availability(), width), x, stateBaseline);

            g.setFont(UiTheme.BODY);
            g.setColor(UiTheme.TEXT_PRIMARY);
            int descriptionTop = y + g.getFontMetrics().getHeight() + 3;
            int descriptionBottom = stateBaseline - captionHeight - g.getFontMetrics().getDescent() - 6;
            // Counts the baselines that fit from descriptionTop to descriptionBottom inclusive,
            // hence the +1. For example, top 60, bottom 100 and line height 16 give 40/16 = 2,
            // plus 1, so 3 lines.
            int maxLines = Math.max(0, (descriptionBottom - descriptionTop) / g.getFontMetrics().getHeight() + 1);
            // Newlines are flattened so that wrapping only ever breaks at spaces.
            String remaining = summary.description().replace('\n', ' ').trim();
            int drawY = descriptionTop;
            for (int line = 0; line < maxLines && !remaining.isEmpty(); line++) {
                // The last allowed line takes all the remaining text and lets fit add an ellipsis.
                if (line == maxLines - 1) {
                    g.drawString(fit(g, remaining, width), x, drawY);
                    break;
                }
                int cut = remaining.length();
                // Shortens the prefix one character at a time until it fits the width.
                while (cut > 0 && g.getFontMetrics().stringWidth(remaining.substring(0, cut)) > width) {
                    cut--;
                }
                if (cut < remaining.length()) {
                    // Backs off to the last space at or before the cut so words stay whole; with
                    // no usable space, the character cut stands.
                    int word = remaining.lastIndexOf(' ', cut);
                    if (word > 0) cut = word;
                }
                // A cut of zero means not even one character fits, and remaining could never
                // shrink.
                if (cut == 0) break;
                g.drawString(remaining.substring(0, cut), x, drawY);
                remaining = remaining.substring(cut).trim();
                drawY += g.getFontMetrics().getHeight();
            }
        } finally {
            g.dispose();
        }
    }

    /**
     * Returns the text unchanged if it fits; otherwise trims from the end until text plus ellipsis
     * fits, possibly leaving only the ellipsis.
     */
    private static String fit(Graphics2D g, String text, int width) {
        if (g.getFontMetrics().stringWidth(text) <= width) return text;
        String ellipsis = "…";
        while (!text.isEmpty() && g.getFontMetrics().stringWidth(text + ellipsis) > width) {
            text = text.substring(0, text.length() - 1);
        }
        return text + ellipsis;
    }
}
