/*
 * Draws a single caption as a translucent dark rounded box centered in the safe bounds, with white
 * text centered inside it; nothing is drawn when any input is null or the caption is blank.
 */
import dev.branolio.ui.UiTheme;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

final class AudioCaptionHudRenderer {
    private AudioCaptionHudRenderer() {
    }

    static void draw(Graphics2D graphics, Rectangle safeBounds, String caption) {
        if (graphics == null || safeBounds == null || caption == null || caption.isBlank()) {
            return;
        }
        Font font = UiTheme.BODY_STRONG;
        graphics.setFont(font);
        // The width is the text width plus 34 pixels, at least 170 and at most the bounds width;
        // 100 pixels of text give 170, and 200 give 234.
        int width = Math.min(safeBounds.width, Math.max(170,
                graphics.getFontMetrics().stringWidth(caption) + 34));
        int x = safeBounds.x + (safeBounds.width - width) / 2;
        // The box is 30 pixels high and centered vertically; the text baseline sits 21 pixels
        // below its top.
        int y = safeBounds.y + (safeBounds.height - 30) / 2;
        graphics.setColor(new Color(5, 8, 13, 208));
        graphics.fillRoundRect(x, y, width, 30, 7, 7);
        graphics.setColor(new Color(230, 238, 245, 190));
        graphics.drawRoundRect(x, y, width, 30, 7, 7);
        drawCenteredText(graphics, caption, y + 21, font, Color.WHITE, x, width);
    }

    private static void drawCenteredText(Graphics2D graphics, String text, int y, Font font,
            Color color, int x, int availableWidth) {
        graphics.setFont(font);
        FontMetrics metrics = graphics.getFontMetrics();
        graphics.setColor(color);
        // Centers the text horizontally within availableWidth; text wider than the box starts left
        // of x.
        graphics.drawString(text, x + (availableWidth - metrics.stringWidth(text)) / 2, y);
    }
}
