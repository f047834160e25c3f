/*
 * Draws a status message as a dark rounded badge in the bottom-right corner of the given bounds,
 * with reddish text for errors and greenish text otherwise.
 */
package dev.branolio.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;

public final class PersistenceStatusRenderer {
    private static final Font FONT = new Font(Font.SANS_SERIF, Font.PLAIN, 14);

    private PersistenceStatusRenderer() {
    }

    public static void draw(Graphics2D graphics, Rectangle bounds, String text, boolean error) {
        // Draws on a copy so the font and colour changes never reach the caller's graphics, and
        // the finally block disposes of the copy even if drawing throws.
        Graphics2D scratch = (Graphics2D) graphics.create();
        try {
            scratch.setFont(FONT);
            // The width is the text width plus 12 px on each side, and the right edge sits 12 px
            // inside the bounds. For example, bounds x=0 and width=800 with text 100 px wide give
            // width 124 and x=664.
            int width = scratch.getFontMetrics().stringWidth(text) + 24;
            int x = bounds.x + bounds.width - width - 12;
            int y = bounds.y + bounds.height - 42;
            scratch.setColor(new Color(20, 24, 32, 230));
            scratch.fillRoundRect(x, y, width, 30, 10, 10);
            scratch.setColor(error ? new Color(255, 150, 150) : new Color(175, 225, 205));
            scratch.drawString(text, x + 12, y + 20);
        } finally {
            scratch.dispose();
        }
    }
}
