/*
 * Draws one nexus station sprite centered on its world position minus the camera offset, using
 * images from the injected sprite renderer. When the station is selected, it also draws prompt
 * text above it on a rounded backing with a one-pixel drop shadow.
 */
import dev.branolio.ui.UiTheme;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

final class NexusStationWorldRenderer {
    private static final Font PROMPT_FONT = new Font("Arial", Font.BOLD, 12);
    private final WorldObjectSpriteRenderer spriteRenderer;

    NexusStationWorldRenderer(WorldObjectSpriteRenderer spriteRenderer) {
        this.spriteRenderer = spriteRenderer;
    }

    void drawStation(Graphics2D graphics, String kind, Color color, double centerX, double centerY,
            double cameraX, double cameraY, boolean selected, int size, int spriteSize,
            int labelPixels, String promptText) {
        // World to screen: subtract the camera and round to whole pixels.
        int screenX = (int) Math.round(centerX - cameraX);
        int screenY = (int) Math.round(centerY - cameraY);
        BufferedImage sprite = spriteRenderer.nexusStationSprite(
                kind, color, selected, spriteSize, labelPixels);
        // Offsets by half the sprite's own size so any sprite size stays centered on the station.
        graphics.drawImage(sprite, screenX - sprite.getWidth() / 2,
                screenY - sprite.getHeight() / 2, null);
        if (selected) {
            // The baseline sits 10 px above the station's top edge (size / 2). The text is
            // centered in a band 2 * size wide that starts one size left of center; for size 40
            // and screenX 200 the band is 160 to 240, centered on 200.
            drawCenteredText(graphics, promptText, screenY - size / 2 - 10,
                    UiTheme.scaledFont(PROMPT_FONT), new Color(230, 238, 245),
                    screenX - size, size * 2);
        }
    }

    private void drawCenteredText(Graphics2D g, String text, int baseline, Font font,
            Color color, int left, int width) {
        if (text == null || text.isEmpty()) {
            return;
        }
        g.setFont(font);
        FontMetrics metrics = g.getFontMetrics();
        int x = left + (width - metrics.stringWidth(text)) / 2;
        g.setColor(UiTheme.SURFACE_LOW);
        g.fillRoundRect(x - 10, baseline - metrics.getAscent() - 6,
                metrics.stringWidth(text) + 20, metrics.getHeight() + 12, 10, 10);
        g.setColor(new Color(0, 0, 0, 170));
        // The dark copy goes down first, offset by one pixel, so the colored text sits on top of
        // its shadow.
        g.drawString(text, x + 1, baseline + 1);
        g.setColor(color);
        g.drawString(text, x, baseline);
    }
}
